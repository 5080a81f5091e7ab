-- Stand-in for the gateways (XEP-0100 transports) to the other IM networks (AIM, Google Talk,
-- ICQ, MSN, Yahoo) and for those networks themselves, as a prosody component module: each
-- component is one tiny legacy network whose accounts are the legacy names users register with it.
-- It answers service discovery as a gateway (option gateway_type), in-band registration (get, set,
-- remove), signs users in and out of their legacy account on their presence, pushes a user's legacy
-- contacts (XEP-0144) after registering, relays subscriptions, presence and messages between users
-- registered on the same gateway through their gateway addresses (escaped legacy name @ gateway),
-- and sends notices from its own address.

local st = require "util.stanza";
local jid = require "util.jid";

local gateway_type = module:get_option_string("gateway_type", "xmpp");
local network = module:get_option_string("name", gateway_type);
local host = module.host;

local store = module:open_store("legacy");
-- Users' bare JIDs -> { username =, password = }; legacy names -> list of contacts' legacy names.
local registered = store:get("registered") or {};
local contacts = store:get("contacts") or {};
-- Users' bare JIDs -> the full JID signed in to the legacy network, and its last presence.
local signed_in, shown = {}, {};

local function save()
	store:set("registered", registered);
	store:set("contacts", contacts);
end

local function address(legacy) return jid.escape(legacy) .. "@" .. host; end

-- The user (bare JID) registered under a legacy name.
local function user_of(legacy)
	for user, account in pairs(registered) do
		if account.username == legacy then return user; end
	end
end

local function is_contact(a, b)
	for _, name in ipairs(contacts[a] or {}) do
		if name == b then return true; end
	end
	return false;
end

local function add_contact(a, b)
	if not is_contact(a, b) then
		contacts[a] = contacts[a] or {};
		table.insert(contacts[a], b);
	end
end

local function notice(to, text)
	module:send(st.message({ from = host, to = to, type = "normal" }):tag("body"):text(text));
end

-- The legacy presence of one user, as seen by another through the gateway.
local function relay_presence(from_user, to_user, presence)
	local to = signed_in[to_user];
	if not to then return; end
	local copy = st.clone(presence or shown[from_user] or st.presence());
	copy.attr.from, copy.attr.to = address(registered[from_user].username), to;
	module:send(copy);
end

local function each_signed_in_contact(user, f)
	for _, name in ipairs(contacts[registered[user].username] or {}) do
		local other = user_of(name);
		if other and signed_in[other] then f(other); end
	end
end

local function sign_out(user)
	if not signed_in[user] then return; end
	local to = signed_in[user];
	signed_in[user], shown[user] = nil, nil;
	module:send(st.presence({ from = host, to = to, type = "unavailable" }));
	each_signed_in_contact(user, function (other)
		relay_presence(user, other, st.presence({ type = "unavailable" }));
	end);
end

module:hook("iq-get/host/http://jabber.org/protocol/disco#info:query", function (event)
	event.origin.send(st.reply(event.stanza):query("http://jabber.org/protocol/disco#info")
		:tag("identity", { category = "gateway", type = gateway_type, name = network }):up()
		:tag("feature", { var = "http://jabber.org/protocol/disco#info" }):up()
		:tag("feature", { var = "jabber:iq:register" }):up());
	return true;
end);

module:hook("iq-get/host/jabber:iq:register:query", function (event)
	local account = registered[jid.bare(event.stanza.attr.from)];
	local reply = st.reply(event.stanza):query("jabber:iq:register");
	if account then
		reply:tag("registered"):up():tag("username"):text(account.username):up():tag("password"):up();
	else
		reply:tag("instructions"):text("Enter your " .. network .. " name and password."):up()
			:tag("username"):up():tag("password"):up();
	end
	event.origin.send(reply);
	return true;
end);

module:hook("iq-set/host/jabber:iq:register:query", function (event)
	local stanza = event.stanza;
	local user = jid.bare(stanza.attr.from);
	local query = stanza.tags[1];
	if query:get_child("remove") then
		sign_out(user);
		registered[user] = nil;
		save();
		event.origin.send(st.reply(stanza));
		module:send(st.presence({ from = host, to = user, type = "unsubscribe" }));
		module:send(st.presence({ from = host, to = user, type = "unsubscribed" }));
		return true;
	end
	local username, password = query:get_child_text("username"), query:get_child_text("password");
	if not username or username == "" or not password or password == "" then
		event.origin.send(st.error_reply(stanza, "modify", "not-acceptable", "Name and password are needed"));
		return true;
	end
	local holder = user_of(username);
	if holder and holder ~= user then
		event.origin.send(st.error_reply(stanza, "cancel", "conflict", "This name belongs to someone else"));
		return true;
	end
	if registered[user] and registered[user].username ~= username then sign_out(user); end
	registered[user] = { username = username, password = password };
	save();
	event.origin.send(st.reply(stanza));
	module:send(st.presence({ from = host, to = user, type = "subscribe" }));
	-- The legacy account's contact list goes into the user's roster.
	if contacts[username] and #contacts[username] > 0 then
		local push = st.iq({ from = host, to = stanza.attr.from, type = "set", id = "rosterx" .. os.time() })
			:tag("x", { xmlns = "http://jabber.org/protocol/rosterx" });
		for _, name in ipairs(contacts[username]) do
			push:tag("item", { action = "add", jid = address(name), name = name }):up();
		end
		module:send(push);
	end
	notice(user, "You are registered with " .. network .. " as " .. username .. ".");
	return true;
end);

-- Presence to the gateway: subscriptions to it, and signing in to or out of the legacy network.
module:hook("presence/host", function (event)
	local stanza = event.stanza;
	local user, kind = jid.bare(stanza.attr.from), stanza.attr.type;
	if not registered[user] then
		if kind == nil or kind == "probe" or kind == "subscribe" then
			module:send(st.presence({ from = host, to = stanza.attr.from, type = kind == "subscribe" and "unsubscribed" or "unavailable" }));
		end
	elseif kind == "subscribe" then
		module:send(st.presence({ from = host, to = user, type = "subscribed" }));
	elseif kind == "probe" then
		module:send(st.presence({ from = host, to = stanza.attr.from, type = not signed_in[user] and "unavailable" or nil }));
	elseif kind == nil then
		local first = not signed_in[user];
		signed_in[user], shown[user] = stanza.attr.from, st.clone(stanza);
		module:send(st.presence({ from = host, to = stanza.attr.from }));
		each_signed_in_contact(user, function (other)
			relay_presence(user, other);
			if first then relay_presence(other, user); end
		end);
	elseif kind == "unavailable" then
		sign_out(user);
	end
	return true;
end);

-- Presence to a legacy contact: subscription requests and answers, and the user's presence changes.
module:hook("presence/bare", function (event)
	local stanza = event.stanza;
	local user, kind = jid.bare(stanza.attr.from), stanza.attr.type;
	local name = jid.unescape(jid.node(stanza.attr.to));
	local other = user_of(name);
	local account = registered[user];
	if not account then
		if kind == "subscribe" then
			module:send(st.presence({ from = stanza.attr.to, to = user, type = "unsubscribed" }));
		end
		return true;
	end
	if kind == "subscribe" or kind == "subscribed" or kind == "unsubscribe" or kind == "unsubscribed" then
		if not other then
			if kind == "subscribe" then
				module:send(st.presence({ from = stanza.attr.to, to = user, type = "unsubscribed" }));
			end
			return true;
		end
		local copy = st.clone(stanza);
		copy.attr.from, copy.attr.to = address(account.username), other;
		module:send(copy);
		if kind == "subscribed" then
			add_contact(account.username, name);
			add_contact(name, account.username);
			save();
			if signed_in[user] and signed_in[other] then
				relay_presence(user, other);
				relay_presence(other, user);
			end
		end
	elseif kind == "probe" then
		if other and signed_in[other] and is_contact(account.username, name) then
			relay_presence(other, user);
		end
	elseif kind == nil and other and signed_in[user] and is_contact(account.username, name) then
		shown[user] = st.clone(stanza);
		relay_presence(user, other);
	end
	return true;
end);

-- Messages to a legacy contact go to the user registered under that name, from the sender's
-- legacy address.
module:hook("message/bare", function (event)
	local stanza = event.stanza;
	local user = jid.bare(stanza.attr.from);
	local other = user_of(jid.unescape(jid.node(stanza.attr.to)));
	if not registered[user] or not signed_in[user] then
		if stanza:get_child("body") then notice(user, "You are not signed in to " .. network .. "."); end
	elseif not other or not signed_in[other] then
		if stanza:get_child("body") then
			module:send(st.error_reply(stanza, "cancel", "recipient-unavailable", "This contact is offline"));
		end
	else
		local copy = st.clone(stanza);
		copy.attr.from, copy.attr.to = address(registered[user].username), signed_in[other];
		module:send(copy);
	end
	return true;
end);
