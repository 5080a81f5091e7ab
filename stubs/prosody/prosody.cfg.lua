-- Stand-in for the provider's XMPP (IM) server: the configuration of Debian's prosody for this
-- machine. Started by stubs/prosody/prosody.sh, which sets PROSODY_DATA (data, pid and log) and
-- PROSODY_STUBS (this folder, for the gateway module). Domain "localhost", client connections on
-- 127.0.0.1:5222 without TLS, plain passwords allowed.

data_path = ENV_PROSODY_DATA
pidfile = ENV_PROSODY_DATA .. "/prosody.pid"
log = { info = ENV_PROSODY_DATA .. "/prosody.log" }
certificates = ENV_PROSODY_DATA
plugin_paths = { ENV_PROSODY_STUBS }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

modules_enabled = {
	"saslauth"; "legacyauth"; -- sign-in with the SIP username and password
	"roster"; -- buddies, their names and groups (presence and offline messages are always loaded)
	"disco"; -- lists the gateways below
	"private"; -- the app's group names (XEP-0049)
	"vcard"; -- avatars (vcard-temp)
	"posix";
}
modules_disabled = { "s2s" }

VirtualHost "localhost"

-- Gateways to the other IM networks the app lists, one tiny legacy network each (mod_gateway.lua).
Component "aim.localhost" "gateway"
	gateway_type = "aim"
	name = "AIM"
Component "gtalk.localhost" "gateway"
	gateway_type = "xmpp"
	name = "Google Talk"
Component "icq.localhost" "gateway"
	gateway_type = "icq"
	name = "ICQ"
Component "msn.localhost" "gateway"
	gateway_type = "msn"
	name = "MSN"
Component "yahoo.localhost" "gateway"
	gateway_type = "yahoo"
	name = "Yahoo Messenger"
