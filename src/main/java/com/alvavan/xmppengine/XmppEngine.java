/*
 * Keeps a single XMPP session and the app's model of it. run() connects and logs in, then
 * discovers gateways and loads the own avatar, the stored group names and the roster, and finally
 * sends the saved presence. After that, Smack's listener thread feeds roster, presence, message
 * and roster-exchange packets into the handlers, which update the shared buddy table and group
 * list and notify the listener sets. Buddy and group data are guarded by the instance lock,
 * sign-in and sign-out by connectLock. Slow round trips such as vCard loads and group saves run on
 * the single worker thread, and outgoing packets are dropped while there is no connection.
 */
package com.alvavan.xmppengine;

import android.util.Log;

import com.alvavan.sip.User;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.RemoteRosterEntry;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The IM engine: one XMPP connection with its roster, buddies, groups, own presence and avatar,
 * one-to-one chats, the group chat manager and the gateways (transports). It is configured by
 * SunnoFactory.startIM and runs its sign-in on its own thread. Every getter also works while
 * signed out.
 */
public class XmppEngine implements Runnable {

	private static final String TAG = "XmppClient";
	private static final String RESOURCE = "android";
	/**
	 * The catch-all group: it always exists, is never sent as a roster group and can be neither
	 * renamed nor deleted.
	 */
	private static final String OTHERS = "Others";
	/**
	 * Transport name shown for buddies on our own domain.
	 */
	private static final String NATIVE_TRANSPORT = "XMPP";
	private static final String GROUPCHAT_NS = "mrtalk:msg:groupchat";
	/**
	 * Namespace of the private-storage element, named "mrtalk", that holds the group names.
	 */
	private static final String GROUPS_NS = "mrtalk:roster:groups";
	/**
	 * Marker extension for the presence types XMPP cannot express, busy and engaged.
	 */
	private static final String PRESENCE_NS = "mrtalk:presence";
	/**
	 * Avatar update extension; its "photo" value is the hash of the current picture.
	 */
	private static final String AVATAR_NS = "vcard-temp:x:update";
	private static final String CHATSTATES_NS = "http://jabber.org/protocol/chatstates";

	/**
	 * The ordinal is stored by OnlineStatus and read back at sign-in (default 1 = available), so
	 * the order must never change.
	 */
	public enum PresenceType {
		PRESENCE_OFFLINE,
		PRESENCE_AVAILABLE,
		PRESENCE_AWAY,
		PRESENCE_BUSY,
		PRESENCE_DND,
		PRESENCE_ENGAGED,
		PRESENCE_APPEAR_OFFLINE
	}

	/**
	 * Told of own presence changes at sign-in, sign-out and on a lost connection;
	 * onConnectionClosedWithError is always followed by onPresenceChanged.
	 */
	public interface PresenceListener {
		public void onPresenceChanged();

		public void onConnectionClosedWithError(String errorMessage);
	}

	/**
	 * Callbacks run on whichever thread made the change: the caller's, the sign-in thread, Smack's
	 * listener thread or the worker.
	 */
	public interface BuddyListener {
		public void onBuddyAdded(Buddy buddy);

		public void onBuddyDeleted(Buddy buddy);

		public void onBuddyUpdated(Buddy buddy);

		public void onPresenceChanged(Buddy buddy);

		/**
		 * Called once per sign-in, after the whole roster has been loaded and the saved presence
		 * sent.
		 */
		public void onBuddyListReceived();
	}

	public interface GroupsListener {
		public void onGroupAdded(String newGroup);

		public void onGroupRemoved(String removedGroup);

		public void onGroupRenamed(String oldGroup, String newGroup);
	}

	public interface ConversationListener {
		public void onMessageReceived(Conversation conversation);

		public void onMessageSent(Conversation conversation);

		public void onChatStateReceived(String buddyJid, ChatState chatState);

		/**
		 * Carries a message from a gateway itself, not a chat with one of the gateway's contacts.
		 */
		public void onMessageFromTransportReceived(String transportName, String message);
	}

	public interface PresenceSubscribeListener {
		/**
		 * message is the request's status text, which addBuddy fills with the greeting; it may be
		 * null.
		 */
		public void onPresenceSubscribe(String buddyJid, String message);
	}

	public interface TransportListener {
		public void onTransportRegistrationChanged(Transport transport);

		public void onTransportPresenceChanged(Transport transport);
	}

	static {
		// The package's own extensions, so Smack hands back these classes instead of
		// DefaultPacketExtension.
		ProviderManager providers = ProviderManager.getInstance();
		providers.addExtensionProvider("invite", GROUPCHAT_NS, new GroupChatExtension.Provider());
		providers.addExtensionProvider("remove", GROUPCHAT_NS, new GroupChatExtension.Provider());
		// Roster item exchanges pushed by gateways arrive as NewRosterExchange IQs, which
		// RosterExchangeHandler selects by their class.
		providers.addIQProvider("x", "http://jabber.org/protocol/rosterx", new NewRosterExchange.Provider());
		PrivateDataManager.addPrivateDataProvider("mrtalk", GROUPS_NS, new GroupsPrivateData.Provider());
	}

	private static XmppEngine instance;

	private String domain;
	private String server;
	private int port = 5222;
	private String username;
	private String password;

	private XMPPConnection connection;
	private GroupChatManager groupChatManager;
	/**
	 * Makes run and logout exclusive, so a sign-in and a sign-out never interleave; buddy and
	 * group data use the instance lock instead.
	 */
	private final Object connectLock = new Object();

	/**
	 * Offline whenever signed out; set to the saved presence at sign-in and changed by
	 * changePresence.
	 */
	private PresenceType presenceType = PresenceType.PRESENCE_OFFLINE;
	private String statusMessage;
	private byte[] avatar;
	/**
	 * Sent with every own presence when not null; null after a failed vCard load.
	 */
	private String avatarHash;

	/**
	 * Keyed by the bare JID in lower case (see key), so different resources or letter case never
	 * create a second buddy.
	 */
	private Hashtable<String, Buddy> buddies = new Hashtable<String, Buddy>();
	/**
	 * Holds a Group for each name in groupsPrivateData, which is what gets saved; the two are
	 * always changed together.
	 */
	private ArrayList<Group> groups = new ArrayList<Group>();
	private GroupsPrivateData groupsPrivateData = new GroupsPrivateData();
	/**
	 * Refilled at each sign-in by loadTransports and handed out live by getTransportList.
	 */
	private ArrayList<Transport> transports = new ArrayList<Transport>();

	/**
	 * Copy-on-write sets let listeners be added or removed on one thread while events are
	 * delivered on another.
	 */
	private Set<PresenceListener> presenceListeners = new CopyOnWriteArraySet<PresenceListener>();
	private Set<BuddyListener> buddyListeners = new CopyOnWriteArraySet<BuddyListener>();
	private Set<GroupsListener> groupsListeners = new CopyOnWriteArraySet<GroupsListener>();
	private Set<ConversationListener> conversationListeners = new CopyOnWriteArraySet<ConversationListener>();
	private Set<PresenceSubscribeListener> presenceSubscribeListeners = new CopyOnWriteArraySet<PresenceSubscribeListener>();
	private Set<TransportListener> transportListeners = new CopyOnWriteArraySet<TransportListener>();
	private Set<GroupChatListener> groupChatListeners = new CopyOnWriteArraySet<GroupChatListener>();

	/**
	 * Server round trips asked for on the UI thread or from Smack's listener thread run here, one
	 * after another.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "XmppEngine");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Created lazily, once; the constructor is private, so this is the only way to get the engine.
	 */
	public static synchronized XmppEngine getInstance() {
		if (instance == null) {
			instance = new XmppEngine();
		}
		return instance;
	}

	/**
	 * "Others" exists before any sign-in, so getGroupNames is never empty.
	 */
	private XmppEngine() {
		groupsPrivateData.addGroup(OTHERS);
		groups.add(new Group(OTHERS));
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * A missing or unreadable port keeps 5222.
	 */
	public void setPort(String port) {
		try {
			this.port = Integer.parseInt(port.trim());
		} catch (Exception e) {
			this.port = 5222;
		}
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Signs in and loads transports, groups, own avatar and the roster, then sends the presence
	 * saved for this user. A run while already signed in as the same user does nothing.
	 */
	public void run() {
		synchronized (connectLock) {
			// The user name is escaped into a node, e.g. "a@b" becomes "a\40b", the same form
			// getUsername reads from a live connection.
			String node = StringUtils.escapeNode(username);
			// Compared with the escaped node, since getUsername returns the node taken from the
			// connection's JID.
			if (isConnected() && getUsername().equals(node)) {
				return;
			}
			// Any older connection, whether live or dropped on error, is closed first; logout also
			// empties the buddy list, so the list is rebuilt from the new roster.
			if (connection != null) {
				logout();
			}
			// Manual mode stops Smack from answering subscription requests on its own, leaving the
			// decision to PresenceHandler.
			Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
			// Without a domain, the server host doubles as the service name.
			String serviceName = domain != null ? domain : server;
			ConnectionConfiguration config = new ConnectionConfiguration(server, port, serviceName);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			// No presence goes out at login; the saved one is sent only after the roster has been
			// loaded.
			config.setSendPresence(false);
			// A lost connection is taken up again by the next sign-in (network return).
			config.setReconnectionAllowed(false);
			XMPPConnection xmpp = new XMPPConnection(config);
			try {
				Log.v(TAG, "XmppEngine connecting to " + server + ":" + port + " as " + node + "@" + serviceName);
				xmpp.connect();
				xmpp.login(node, password, RESOURCE);
			} catch (Exception e) {
				Log.e(TAG, "XmppEngine sign-in failed: " + e.getMessage());
				// The failed connection is never stored, so connection stays null and isConnected
				// stays false.
				xmpp.disconnect();
				fireConnectionClosedWithError(e.getMessage());
				return;
			}
			// Must be set before the loads below, because loadTransports, loadOwnAvatar,
			// loadGroups and request all read this field.
			connection = xmpp;
			// The handler remembers this connection, so an error from an older one cannot mark the
			// current session offline.
			xmpp.addConnectionListener(new ConnectionHandler(xmpp));
			xmpp.addPacketListener(new MessageHandler(), new PacketTypeFilter(Message.class));
			xmpp.addPacketListener(new PresenceHandler(), new PacketTypeFilter(Presence.class));
			xmpp.addPacketListener(new RosterExchangeHandler(), new PacketTypeFilter(NewRosterExchange.class));
			groupChatManager = GroupChatManager.getInstance(xmpp);
			for (GroupChatListener listener : groupChatListeners) {
				groupChatManager.addGroupChatListener(listener);
			}

			// Transports are loaded before the roster, as updateBuddy uses them to mark gateway
			// contacts; groups are loaded before entries are placed into them.
			loadTransports();
			loadOwnAvatar();
			Roster roster = xmpp.getRoster();
			loadGroups(roster);
			// The roster listener is added only after this pass, so entries loaded here fire
			// onBuddyAdded from this loop, one per entry.
			synchronized (this) {
				for (RosterEntry entry : roster.getEntries()) {
					updateBuddy(entry);
				}
			}
			roster.addRosterListener(new RosterHandler());

			presenceType = savedPresenceType();
			sendOwnPresence();
			for (BuddyListener listener : buddyListeners) {
				listener.onBuddyListReceived();
			}
			firePresenceChanged();
		}
	}

	public boolean isConnected() {
		// Read once into a local, because logout may set connection to null at any moment.
		XMPPConnection xmpp = connection;
		return xmpp != null && xmpp.isConnected() && xmpp.isAuthenticated();
	}

	/**
	 * Signs out and empties the buddy list. Group names stay for the next sign-in.
	 */
	public void logout() {
		synchronized (connectLock) {
			XMPPConnection xmpp = connection;
			// Cleared first, so send and the packet handlers stop using this connection before it
			// is closed.
			connection = null;
			presenceType = PresenceType.PRESENCE_OFFLINE;
			if (groupChatManager != null) {
				groupChatManager.destroy();
				groupChatManager = null;
			}
			if (xmpp != null) {
				// Disconnects with an unavailable presence, so buddies see us go offline.
				xmpp.disconnect(new Presence(Presence.Type.unavailable));
			}
			synchronized (this) {
				buddies.clear();
				// The Group objects and their names are kept; only their members are removed.
				for (Group group : groups) {
					group.getBuddies().clear();
				}
				for (Transport transport : transports) {
					// Gateways stay in the list but all show as offline.
					transport.setOnline(false);
				}
			}
			firePresenceChanged();
		}
	}

	/**
	 * Our own node name, escaped as in our JID.
	 */
	public String getUsername() {
		// While signed in, the node comes from the connection's JID; otherwise it is the
		// configured name, escaped the same way.
		XMPPConnection xmpp = connection;
		if (xmpp != null && xmpp.getUser() != null) {
			return StringUtils.parseName(xmpp.getUser());
		}
		return username == null ? null : StringUtils.escapeNode(username);
	}

	/**
	 * The XMPP domain of our own buddies.
	 */
	public String getDomain() {
		// The connection's service name while a connection exists, otherwise the configured
		// domain, which is null until setDomain is called.
		XMPPConnection xmpp = connection;
		return xmpp != null ? xmpp.getServiceName() : domain;
	}

	/**
	 * Asks the server to stop push notifications for this user before signing out. Nothing waits
	 * for the answer.
	 */
	public void unBindNotification() {
		XMPPConnection xmpp = connection;
		if (xmpp == null || !isConnected()) {
			return;
		}
		// An anonymous IQ whose only child is the unbind element, addressed to the service itself.
		IQ unbind = new IQ() {
			public String getChildElementXML() {
				return "<unbind xmlns=\"mrtalk:notification\"/>";
			}
		};
		unbind.setType(IQ.Type.SET);
		unbind.setTo(xmpp.getServiceName());
		xmpp.sendPacket(unbind);
	}

	// ----- own presence, status message and avatar -----

	public PresenceType getPresenceType() {
		return presenceType;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * Only while signed in; offline is not a presence one can choose (sign-out does that).
	 */
	public void changePresence(PresenceType type, String statusMessage) {
		if (type == null || type == PresenceType.PRESENCE_OFFLINE || !isConnected()) {
			return;
		}
		// Appear-offline is allowed; it is stored here and sent as unavailable by toPresence.
		this.presenceType = type;
		this.statusMessage = statusMessage;
		sendOwnPresence();
		firePresenceChanged();
	}

	public byte[] getAvatar() {
		return avatar;
	}

	/**
	 * Stores the picture in our vCard. The next presence carries its hash.
	 */
	public void setAvatar(byte[] avatar) {
		XMPPConnection xmpp = connection;
		if (xmpp == null || !isConnected()) {
			return;
		}
		VCard vCard = new VCard();
		// The current vCard is loaded first so that saving the picture keeps its other fields; if
		// it cannot be loaded, a blank vCard is saved instead.
		try {
			vCard.load(xmpp);
		} catch (Exception e) {
			vCard = new VCard();
		}
		vCard.setAvatar(avatar, "image/png");
		try {
			vCard.save(xmpp);
			// Kept only after a successful save, so a failed save leaves the old picture and hash
			// in place.
			this.avatar = avatar;
			this.avatarHash = vCard.getAvatarHash();
		} catch (Exception e) {
			Log.e(TAG, "XmppEngine setAvatar: " + e.getMessage());
		}
	}

	/**
	 * BUSY and ENGAGED have no XMPP show value; they go as dnd with a marker naming them, so our
	 * own clients read back the same type. Appear-offline is sent as unavailable.
	 */
	static Presence toPresence(PresenceType type, String statusMessage) {
		Presence presence;
		if (type == PresenceType.PRESENCE_OFFLINE || type == PresenceType.PRESENCE_APPEAR_OFFLINE) {
			presence = new Presence(Presence.Type.unavailable);
		} else {
			presence = new Presence(Presence.Type.available);
			switch (type) {
			case PRESENCE_AWAY:
				presence.setMode(Presence.Mode.away);
				break;
			case PRESENCE_DND:
			case PRESENCE_BUSY:
			case PRESENCE_ENGAGED:
				presence.setMode(Presence.Mode.dnd);
				break;
			default:
				presence.setMode(Presence.Mode.available);
			}
			if (type == PresenceType.PRESENCE_BUSY || type == PresenceType.PRESENCE_ENGAGED) {
				DefaultPacketExtension marker = new DefaultPacketExtension("x", PRESENCE_NS);
				marker.setValue("type", type == PresenceType.PRESENCE_BUSY ? "busy" : "engaged");
				presence.addExtension(marker);
			}
		}
		// The status text is set for every type, unavailable included.
		presence.setStatus(statusMessage);
		return presence;
	}

	static PresenceType toPresenceType(Presence presence) {
		// Anything but an available presence, including null, counts as offline, so a buddy who
		// appears offline reads as offline.
		if (presence == null || presence.getType() != Presence.Type.available) {
			return PresenceType.PRESENCE_OFFLINE;
		}
		// The marker is read before the mode because busy and engaged arrive with mode dnd: dnd
		// with type "busy" gives BUSY, while dnd alone gives DND.
		PacketExtension marker = presence.getExtension("x", PRESENCE_NS);
		if (marker instanceof DefaultPacketExtension) {
			String type = ((DefaultPacketExtension) marker).getValue("type");
			if ("busy".equals(type)) {
				return PresenceType.PRESENCE_BUSY;
			} else if ("engaged".equals(type)) {
				return PresenceType.PRESENCE_ENGAGED;
			}
		}
		Presence.Mode mode = presence.getMode();
		// Extended away (xa) folds into away; chat and no mode at all give available.
		if (mode == Presence.Mode.away || mode == Presence.Mode.xa) {
			return PresenceType.PRESENCE_AWAY;
		} else if (mode == Presence.Mode.dnd) {
			return PresenceType.PRESENCE_DND;
		}
		return PresenceType.PRESENCE_AVAILABLE;
	}

	private void sendOwnPresence() {
		Presence presence = toPresence(presenceType, statusMessage);
		if (avatarHash != null) {
			DefaultPacketExtension update = new DefaultPacketExtension("x", AVATAR_NS);
			update.setValue("photo", avatarHash);
			presence.addExtension(update);
		}
		send(presence);
	}

	/**
	 * The presence OnlineStatus saved for this user; offline and engaged are never chosen there,
	 * so they count as available.
	 */
	private PresenceType savedPresenceType() {
		User user = SunnoFactory.getUser();
		// Without a signed-in user, the default is available.
		int saved = user != null ? user.getPresenceType() : PresenceType.PRESENCE_AVAILABLE.ordinal();
		// Out-of-range values are caught too: with 7 types, a saved 9 gives available and a saved
		// 2 gives AWAY.
		if (saved <= PresenceType.PRESENCE_OFFLINE.ordinal() || saved >= PresenceType.values().length
				|| saved == PresenceType.PRESENCE_ENGAGED.ordinal()) {
			return PresenceType.PRESENCE_AVAILABLE;
		}
		return PresenceType.values()[saved];
	}

	private void loadOwnAvatar() {
		VCard vCard = new VCard();
		try {
			vCard.load(connection);
			avatar = vCard.getAvatar();
			// A vCard without a picture gives an empty hash rather than null, so own presences
			// still carry the update element, which buddyPresenceChanged reads as no avatar.
			avatarHash = avatar != null ? vCard.getAvatarHash() : "";
		} catch (Exception e) {
			Log.v(TAG, "XmppEngine no vCard: " + e.getMessage());
			avatar = null;
			avatarHash = null;
		}
	}

	// ----- buddies -----

	public Collection<Buddy> getBuddies() {
		// A snapshot copy, so callers can iterate over it while packets change the table.
		return new ArrayList<Buddy>(buddies.values());
	}

	public Buddy locateBuddy(String jid) {
		// Any resource and letter case map to the same key, e.g. "Ann@host/android" finds the
		// buddy "ann@host".
		return jid == null ? null : buddies.get(key(jid));
	}

	/**
	 * Takes bare or full JIDs; a stranger shows as the unescaped node, never null.
	 */
	public String getBuddyDisplayName(String jid) {
		if (jid == null) {
			return "";
		}
		Buddy buddy = locateBuddy(jid);
		if (buddy != null) {
			return buddy.getDisplayName();
		}
		String node = StringUtils.parseName(jid);
		// A JID with no node, such as a gateway's, shows as its bare address.
		return node.length() > 0 ? StringUtils.unescapeNode(node) : StringUtils.parseBareAddress(jid);
	}

	/**
	 * The own-domain buddy whose user name is the SIP name of the other party of a call.
	 */
	public Buddy getBuddyInCall(String remoteName) {
		if (remoteName == null) {
			return null;
		}
		for (Buddy buddy : getBuddies()) {
			// Gateway contacts are skipped; the escaped node is unescaped and then compared, with
			// letter case, to the SIP name.
			if (!buddy.isTransportBuddy()
					&& remoteName.equals(StringUtils.unescapeNode(StringUtils.parseName(buddy.getRosterEntry().getUser())))) {
				return buddy;
			}
		}
		return null;
	}

	/**
	 * Adds the buddy to our roster in a group and asks for a subscription, with the greeting as
	 * the request's status. The roster push then adds the buddy to the list.
	 */
	public void addBuddy(String jid, String nickname, String groupName, String greeting) {
		// The roster item is sent first, so the entry is already filed in the chosen group when
		// the subscription request follows.
		sendRosterItem(jid, nickname, groupName);
		Presence subscribe = new Presence(Presence.Type.subscribe);
		subscribe.setTo(jid);
		// An empty greeting sends no status at all.
		if (greeting != null && greeting.length() > 0) {
			subscribe.setStatus(greeting);
		}
		send(subscribe);
	}

	/**
	 * The roster push that follows removes the buddy from the list.
	 */
	public void deleteBuddy(String jid) {
		RosterPacket packet = new RosterPacket();
		packet.setType(IQ.Type.SET);
		// The item carries no name or groups; its remove type alone asks the server to drop the
		// entry.
		RosterPacket.Item item = new RosterPacket.Item(jid, null);
		item.setItemType(RosterPacket.ItemType.remove);
		packet.addRosterItem(item);
		send(packet);
	}

	/**
	 * Approves the request and asks for the buddy's presence in return, unless already asked.
	 */
	public void acceptBuddy(String jid) {
		Presence subscribed = new Presence(Presence.Type.subscribed);
		subscribed.setTo(jid);
		send(subscribed);
		XMPPConnection xmpp = connection;
		RosterEntry entry = xmpp != null ? xmpp.getRoster().getEntry(jid) : null;
		// No counter-request is sent when we already get the buddy's presence (to or both) or have
		// asked and are still waiting; an unknown requester gets subscribed followed by subscribe.
		if (entry == null || (entry.getType() != RosterPacket.ItemType.to
				&& entry.getType() != RosterPacket.ItemType.both
				&& entry.getStatus() != RosterPacket.ItemStatus.SUBSCRIPTION_PENDING)) {
			Presence subscribe = new Presence(Presence.Type.subscribe);
			subscribe.setTo(jid);
			send(subscribe);
		}
	}

	public void rejectBuddy(String jid) {
		Presence unsubscribed = new Presence(Presence.Type.unsubscribed);
		unsubscribed.setTo(jid);
		send(unsubscribed);
	}

	/**
	 * Moves the buddy at once (the caller redraws right after) and files it on the server.
	 */
	public void changeBuddyGroup(Buddy buddy, String groupName) {
		synchronized (this) {
			placeBuddy(buddy, groupName);
		}
		// The roster entry keeps its nickname; only its group changes on the server.
		sendRosterItem(buddy.getRosterEntry().getUser(), buddy.getRosterEntry().getName(), groupName);
		for (BuddyListener listener : buddyListeners) {
			listener.onBuddyUpdated(buddy);
		}
	}

	private static String key(String jid) {
		return StringUtils.parseBareAddress(jid).toLowerCase();
	}

	/**
	 * Builds or refreshes the buddy of a roster entry. Entries without a node are gateways, not
	 * buddies.
	 */
	private void updateBuddy(RosterEntry entry) {
		String user = entry.getUser();
		if (StringUtils.parseName(user).length() == 0) {
			return;
		}
		Buddy buddy;
		boolean added;
		synchronized (this) {
			buddy = buddies.get(key(user));
			// One Buddy object per bare JID: a known buddy is refreshed in place, so screens
			// holding that object see the change.
			added = buddy == null;
			if (added) {
				buddy = new Buddy();
				buddies.put(key(user), buddy);
			}
			buddy.setRosterEntry(entry);
			String name = entry.getName();
			// Without a roster nickname, the display name is the unescaped node, e.g. "a\40b"
			// shows as "a@b".
			buddy.setDisplayName(name != null && name.length() > 0 ? name : StringUtils.unescapeNode(StringUtils.parseName(user)));
			// The domain of the JID decides the transport, so loadTransports must run before the
			// roster is read.
			Transport transport = locateTransport(StringUtils.parseServer(user));
			buddy.setTransportBuddy(transport != null);
			buddy.setTransportName(transport != null ? transport.getName() : NATIVE_TRANSPORT);
			buddy.setTransportImageResource(transport != null ? transport.getimageResource() : R.drawable.xmpp);
			Iterator<RosterGroup> rosterGroups = entry.getGroups().iterator();
			// Only the entry's first roster group is used; an entry with no group goes to
			// "Others".
			placeBuddy(buddy, rosterGroups.hasNext() ? rosterGroups.next().getName() : OTHERS);
			XMPPConnection xmpp = connection;
			// Only new buddies take their presence from the roster here; later changes arrive
			// through buddyPresenceChanged.
			if (added && xmpp != null) {
				Presence presence = xmpp.getRoster().getPresence(user);
				buddy.setPresenceType(toPresenceType(presence));
				buddy.setStatusMessage(presence.getStatus());
			}
		}
		// Listeners are called after the lock is released.
		for (BuddyListener listener : buddyListeners) {
			if (added) {
				listener.onBuddyAdded(buddy);
			} else {
				listener.onBuddyUpdated(buddy);
			}
		}
	}

	private void removeBuddy(String user) {
		Buddy buddy;
		synchronized (this) {
			buddy = buddies.remove(key(user));
			if (buddy == null) {
				return;
			}
			// The buddy is removed from its group by name, and group names match ignoring letter
			// case.
			Group group = locateGroup(buddy.getGroupName());
			if (group != null) {
				group.remove(buddy);
			}
		}
		for (BuddyListener listener : buddyListeners) {
			listener.onBuddyDeleted(buddy);
		}
	}

	private void buddyPresenceChanged(Presence presence) {
		final Buddy buddy = locateBuddy(presence.getFrom());
		final XMPPConnection xmpp = connection;
		if (buddy == null || xmpp == null) {
			return;
		}
		// The roster's presence for the bare JID, which combines all resources, is used instead of
		// this packet, so one resource going offline leaves the buddy online while another
		// remains.
		Presence best = xmpp.getRoster().getPresence(StringUtils.parseBareAddress(presence.getFrom()));
		buddy.setPresenceType(toPresenceType(best));
		buddy.setStatusMessage(best.getStatus());
		for (BuddyListener listener : buddyListeners) {
			listener.onPresenceChanged(buddy);
		}
		// XEP-0153: a changed photo hash means a new avatar in the buddy's vCard.
		PacketExtension update = presence.getExtension("x", AVATAR_NS);
		if (!(update instanceof DefaultPacketExtension)) {
			return;
		}
		final String photo = ((DefaultPacketExtension) update).getValue("photo");
		// An unchanged hash loads nothing. The hash is stored before the load starts, so repeats
		// of the same presence queue no further loads.
		if (photo == null || photo.equals(buddy.getAvatarHash())) {
			return;
		}
		buddy.setAvatarHash(photo);
		if (photo.length() == 0) {
			buddy.setAvatarByteArray(null);
			fireBuddyUpdated(buddy);
			return;
		}
		final String jid = buddy.getRosterEntry().getUser();
		// The vCard load waits on the server, so it runs on the worker instead of Smack's listener
		// thread.
		worker.execute(new Runnable() {
			public void run() {
				VCard vCard = new VCard();
				try {
					vCard.load(xmpp, jid);
					buddy.setAvatarByteArray(vCard.getAvatar());
					// Listeners hear of the new picture only if the buddy was not removed or
					// replaced while its vCard was loading.
					if (locateBuddy(jid) == buddy) {
						fireBuddyUpdated(buddy);
					}
				} catch (Exception e) {
					Log.e(TAG, "XmppEngine avatar of " + jid + ": " + e.getMessage());
				}
			}
		});
	}

	/**
	 * One roster item set, in the given group ("Others" is no roster group).
	 */
	private void sendRosterItem(String jid, String name, String groupName) {
		RosterPacket packet = new RosterPacket();
		packet.setType(IQ.Type.SET);
		RosterPacket.Item item = new RosterPacket.Item(jid, name);
		// A groupName of "others" in any letter case sends an item with no group, and the roster
		// push that follows places the buddy in "Others".
		if (groupName != null && !groupName.equalsIgnoreCase(OTHERS)) {
			item.addGroupName(groupName);
		}
		packet.addRosterItem(item);
		send(packet);
	}

	// ----- groups -----

	public synchronized Collection<Group> getGroups() {
		// A copy of the list; the Group objects in it are shared and live.
		return new ArrayList<Group>(groups);
	}

	/**
	 * The live list, always holding "Others"; screens redraw it on GroupsListener events.
	 */
	public ArrayList<String> getGroupNames() {
		return groupsPrivateData.getGroups();
	}

	public synchronized Group locateGroup(String name) {
		for (Group group : groups) {
			if (group.getName().equalsIgnoreCase(name)) {
				return group;
			}
		}
		return null;
	}

	public boolean hasGroup(String name) {
		return locateGroup(name) != null;
	}

	public void addGroup(String name) {
		synchronized (this) {
			// hasGroup takes the same lock again, which reentrant monitors allow. Names that
			// differ only in letter case count as the same group, so "work" after "Work" is
			// ignored.
			if (hasGroup(name)) {
				return;
			}
			groupsPrivateData.addGroup(name);
			groups.add(new Group(name));
		}
		// The save and the listener calls happen after the lock is released; the save itself runs
		// on the worker.
		saveGroups();
		for (GroupsListener listener : groupsListeners) {
			listener.onGroupAdded(name);
		}
	}

	public void renameGroup(String oldName, String newName) {
		ArrayList<Buddy> members;
		synchronized (this) {
			Group group = locateGroup(oldName);
			if (group == null || group.getName().equals(OTHERS)) {
				return;
			}
			// The stored name is the group's own spelling, which may differ in letter case from
			// oldName.
			groupsPrivateData.renameGroup(group.getName(), newName);
			group.setName(newName);
			members = new ArrayList<Buddy>(group.getBuddies());
			for (Buddy buddy : members) {
				buddy.setGroupName(newName);
			}
		}
		// Each member's roster entry is filed under the new name with one roster set per buddy;
		// the roster pushes that follow find the renamed Group.
		for (Buddy buddy : members) {
			sendRosterItem(buddy.getRosterEntry().getUser(), buddy.getRosterEntry().getName(), newName);
		}
		saveGroups();
		for (GroupsListener listener : groupsListeners) {
			listener.onGroupRenamed(oldName, newName);
		}
	}

	/**
	 * The group's buddies move to "Others", which cannot be deleted.
	 */
	public void deleteGroup(String name) {
		ArrayList<Buddy> members;
		synchronized (this) {
			Group group = locateGroup(name);
			if (group == null || group.getName().equals(OTHERS)) {
				return;
			}
			groupsPrivateData.removeGroup(group.getName());
			groups.remove(group);
			members = new ArrayList<Buddy>(group.getBuddies());
			// "Others" cannot be deleted, so it always exists and others is never null here.
			Group others = locateGroup(OTHERS);
			for (Buddy buddy : members) {
				buddy.setGroupName(OTHERS);
				others.add(buddy);
			}
		}
		for (Buddy buddy : members) {
			// Filing under "Others" sends items with no roster group.
			sendRosterItem(buddy.getRosterEntry().getUser(), buddy.getRosterEntry().getName(), OTHERS);
		}
		saveGroups();
		for (GroupsListener listener : groupsListeners) {
			listener.onGroupRemoved(name);
		}
	}

	/**
	 * Moves the buddy into the named group, which is created when unknown. Callers hold the lock.
	 */
	private void placeBuddy(Buddy buddy, String groupName) {
		// A group known only from the roster is created on the spot and then stored and saved,
		// e.g. when a gateway contact is filed in a new group.
		Group group = locateGroup(groupName);
		if (group == null) {
			group = new Group(groupName);
			groups.add(group);
			groupsPrivateData.addGroup(groupName);
			// saveGroups takes the lock the caller already holds; the write itself is handed to
			// the worker.
			saveGroups();
			for (GroupsListener listener : groupsListeners) {
				listener.onGroupAdded(groupName);
			}
		}
		Group old = buddy.getGroupName() != null ? locateGroup(buddy.getGroupName()) : null;
		// The buddy leaves its old group only when the group differs, so a refresh keeps it in
		// place in its list.
		if (old != null && old != group) {
			old.remove(buddy);
		}
		// The group's own spelling is stored, so a buddy placed in "WORK" when "Work" exists reads
		// as "Work".
		buddy.setGroupName(group.getName());
		group.add(buddy);
	}

	/**
	 * Group names live in private storage, as the roster keeps no empty groups. The stored names,
	 * the roster's groups and "Others" are merged.
	 */
	private void loadGroups(Roster roster) {
		GroupsPrivateData stored = null;
		try {
			// A failed read leaves stored null, which forces a save further down.
			stored = (GroupsPrivateData) new PrivateDataManager(connection).getPrivateData("mrtalk", GROUPS_NS);
		} catch (Exception e) {
			Log.e(TAG, "XmppEngine loadGroups: " + e.getMessage());
		}
		boolean changed;
		synchronized (this) {
			// Rebuilt from scratch at each sign-in: "Others" first, then the stored names in
			// stored order, then any roster group not yet present by a case-insensitive match.
			groupsPrivateData.clearGroups();
			groupsPrivateData.addGroup(OTHERS);
			if (stored != null) {
				for (String name : stored.getGroups()) {
					groupsPrivateData.addGroup(name);
				}
			}
			for (RosterGroup rosterGroup : roster.getGroups()) {
				if (!hasName(rosterGroup.getName())) {
					groupsPrivateData.addGroup(rosterGroup.getName());
				}
			}
			// The Group objects are made anew, empty; the roster pass in run then places the
			// members.
			groups.clear();
			for (String name : groupsPrivateData.getGroups()) {
				groups.add(new Group(name));
			}
			// E.g. a roster group missing from storage makes the two lists differ, so the merged
			// names are written back.
			changed = stored == null || !stored.getGroups().equals(groupsPrivateData.getGroups());
		}
		if (changed) {
			saveGroups();
		}
	}

	private boolean hasName(String name) {
		for (String group : groupsPrivateData.getGroups()) {
			if (group.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private void saveGroups() {
		final XMPPConnection xmpp = connection;
		if (xmpp == null) {
			return;
		}
		// A copy is sent, so later changes to the names cannot alter the list while the worker is
		// writing it.
		final GroupsPrivateData copy = new GroupsPrivateData();
		synchronized (this) {
			for (String name : groupsPrivateData.getGroups()) {
				copy.addGroup(name);
			}
		}
		// Queued on the single worker, so saves reach the server in the order they were asked for.
		worker.execute(new Runnable() {
			public void run() {
				try {
					new PrivateDataManager(xmpp).setPrivateData(copy);
				} catch (Exception e) {
					Log.e(TAG, "XmppEngine saveGroups: " + e.getMessage());
				}
			}
		});
	}

	// ----- one-to-one chat -----

	public void sendMessage(String buddyJid, String text) {
		XMPPConnection xmpp = connection;
		if (xmpp == null) {
			return;
		}
		Message message = new Message(buddyJid, Message.Type.chat);
		message.setBody(text);
		// Every message marks the chat as active, which ends any composing state the buddy was
		// shown.
		message.addExtension(new ChatStateExtension(ChatState.active));
		send(message);
		// Recorded as an outgoing conversation under the buddy's JID, with our full JID as the
		// other side.
		Conversation conversation = new Conversation(text, null, true, buddyJid, xmpp.getUser(), Conversation.Type.normal);
		Conversations.getInstance().addConversation(buddyJid, conversation);
		for (ConversationListener listener : conversationListeners) {
			listener.onMessageSent(conversation);
		}
	}

	public void sendChatStateComposing(String buddyJid) {
		sendChatState(buddyJid, ChatState.composing);
	}

	public void sendChatStateGone(String buddyJid) {
		sendChatState(buddyJid, ChatState.gone);
	}

	private void sendChatState(String buddyJid, ChatState state) {
		Message message = new Message(buddyJid, Message.Type.chat);
		message.addExtension(new ChatStateExtension(state));
		send(message);
	}

	// ----- group chat -----

	public GroupChatManager getGroupChatManager() {
		return groupChatManager;
	}

	/**
	 * Group chats reach participants as user@our-domain, so only own-domain buddies take part.
	 */
	public boolean isBuddyCapableOfGroupChat(String buddyJid) {
		Buddy buddy = locateBuddy(buddyJid);
		return buddy != null && !buddy.isTransportBuddy()
				&& StringUtils.parseServer(buddyJid).equalsIgnoreCase(getDomain());
	}

	/**
	 * A new list of the user names of online own-domain buddies with a two-way subscription.
	 */
	public ArrayList<String> getPossibleGroupChatParticipants() {
		ArrayList<String> participants = new ArrayList<String>();
		for (Buddy buddy : getBuddies()) {
			String jid = buddy.getRosterEntry().getUser();
			if (!buddy.isOffline() && isBuddyCapableOfGroupChat(jid)
					&& buddy.getRosterEntry().getType() == RosterPacket.ItemType.both) {
				participants.add(getGroupChatUsername(jid));
			}
		}
		return participants;
	}

	public String getGroupChatUsername(String jid) {
		return StringUtils.unescapeNode(StringUtils.parseName(jid));
	}

	/**
	 * Starts a group chat with the chat partner and the chosen buddies and returns its thread id.
	 */
	public String createGroupChat(String buddyJid, ArrayList<String> participants) {
		String threadId = StringUtils.randomString(12);
		// groupChatManager is null while signed out, so this may only be called after sign-in.
		GroupChat groupChat = groupChatManager.createGroupChat(threadId);
		ArrayList<String> invited = new ArrayList<String>();
		// The chat partner is always invited first, and duplicates among the participants are
		// dropped: partner "a" with participants ["a","b"] invites a and b.
		invited.add(getGroupChatUsername(buddyJid));
		for (String participant : participants) {
			if (!invited.contains(participant)) {
				invited.add(participant);
			}
		}
		groupChat.invite(invited);
		return threadId;
	}

	/**
	 * Kept here and handed to every group chat manager, so listeners added before sign-in hear
	 * group chats too.
	 */
	public void addGroupChatListener(GroupChatListener listener) {
		groupChatListeners.add(listener);
		if (groupChatManager != null) {
			groupChatManager.addGroupChatListener(listener);
		}
	}

	public void removeGroupChatListener(GroupChatListener listener) {
		groupChatListeners.remove(listener);
		if (groupChatManager != null) {
			groupChatManager.removeGroupChatListener(listener);
		}
	}

	// ----- transports (XEP-0100 gateways) -----

	public ArrayList<Transport> getTransportList() {
		// The live list; loadTransports clears and refills this same object at each sign-in.
		return transports;
	}

	public synchronized Transport locateTransport(String domain) {
		for (Transport transport : transports) {
			// Matching ignores letter case. Given the domain of a contact's JID it finds that
			// contact's gateway; a bare JID matches only the gateway itself.
			if (transport.getDomain().equalsIgnoreCase(domain)) {
				return transport;
			}
		}
		return null;
	}

	/**
	 * Registers with the gateway and subscribes to its presence. Nothing waits, as the sign-in
	 * toggle calls this on the UI thread; the stream keeps the login presence after it.
	 */
	public void registerTransport(Transport transport) {
		Registration registration = new Registration();
		registration.setType(IQ.Type.SET);
		registration.setTo(transport.getDomain());
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("username", transport.getUsername());
		attributes.put("password", transport.getPassword());
		registration.setAttributes(attributes);
		send(registration);
		Presence subscribe = new Presence(Presence.Type.subscribe);
		subscribe.setTo(transport.getDomain());
		send(subscribe);
		// Listeners hear of the change at once, before any answer from the gateway.
		fireTransportRegistrationChanged(transport);
	}

	/**
	 * Cancels the registration and removes the gateway and its contacts from the roster.
	 */
	public void unregisterTransport(Transport transport) {
		Registration registration = new Registration();
		registration.setType(IQ.Type.SET);
		registration.setTo(transport.getDomain());
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("remove", "");
		registration.setAttributes(attributes);
		send(registration);
		XMPPConnection xmpp = connection;
		if (xmpp != null) {
			// Every roster entry on the gateway's domain is removed, including the gateway's own
			// entry, whose domain matches too.
			for (RosterEntry entry : xmpp.getRoster().getEntries()) {
				if (StringUtils.parseServer(entry.getUser()).equalsIgnoreCase(transport.getDomain())) {
					deleteBuddy(entry.getUser());
				}
			}
		}
		fireTransportRegistrationChanged(transport);
	}

	public void loginTransport(Transport transport) {
		// Appear-offline would send unavailable and keep the gateway signed out, so a plain
		// available presence goes to it instead.
		Presence presence = presenceType == PresenceType.PRESENCE_APPEAR_OFFLINE
				? new Presence(Presence.Type.available) : toPresence(presenceType, statusMessage);
		presence.setTo(transport.getDomain());
		send(presence);
	}

	public void logoutTransport(Transport transport) {
		Presence presence = new Presence(Presence.Type.unavailable);
		presence.setTo(transport.getDomain());
		send(presence);
	}

	/**
	 * Finds the server's gateways by service discovery and whether we are registered with each.
	 */
	private void loadTransports() {
		ArrayList<Transport> found = new ArrayList<Transport>();
		try {
			ServiceDiscoveryManager discovery = ServiceDiscoveryManager.getInstanceFor(connection);
			// Smack may already hold a manager for this connection; one is created only when it
			// has none.
			if (discovery == null) {
				discovery = new ServiceDiscoveryManager(connection);
			}
			Iterator<DiscoverItems.Item> items = discovery.discoverItems(connection.getServiceName()).getItems();
			while (items.hasNext()) {
				String jid = items.next().getEntityID();
				Iterator<DiscoverInfo.Identity> identities = discovery.discoverInfo(jid).getIdentities();
				while (identities.hasNext()) {
					DiscoverInfo.Identity identity = identities.next();
					// Only gateway types that newTransport knows are kept, and the first known
					// identity ends the search for that item.
					Transport transport = "gateway".equals(identity.getCategory()) ? newTransport(identity.getType(), jid) : null;
					if (transport != null) {
						found.add(transport);
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "XmppEngine loadTransports: " + e.getMessage());
		}
		for (Transport transport : found) {
			Registration registration = new Registration();
			registration.setTo(transport.getDomain());
			// Sends a get of the registration form and waits up to Smack's reply timeout, one
			// gateway after another. The answer counts as registered when its attributes hold a
			// "registered" key, and its "username" becomes the transport's user name.
			IQ result = request(registration);
			if (result instanceof Registration && ((Registration) result).getAttributes() != null
					&& ((Registration) result).getAttributes().containsKey("registered")) {
				String user = ((Registration) result).getAttributes().get("username");
				// A registered gateway with no user name gets "", which AddBuddyActivity treats as
				// not registered.
				transport.setUsername(user != null ? user : "");
			}
		}
		synchronized (this) {
			// The same list object is refilled, so callers already holding it see the new
			// gateways.
			transports.clear();
			transports.addAll(found);
		}
	}

	private static Transport newTransport(String type, String jid) {
		if ("aim".equals(type)) {
			return new Transport("AIM", jid, R.drawable.aim, "Screen name");
		} else if ("icq".equals(type)) {
			return new Transport("ICQ", jid, R.drawable.icq, "ICQ number");
		} else if ("msn".equals(type)) {
			return new Transport("MSN", jid, R.drawable.msn, "name@hotmail.com");
		} else if ("yahoo".equals(type)) {
			return new Transport("Yahoo Messenger", jid, R.drawable.yahoo, "Yahoo! ID");
		} else if ("gtalk".equals(type) || "xmpp".equals(type)) {
			return new Transport("Google Talk", jid, R.drawable.googletalk, "name@gmail.com");
		}
		return null;
	}

	// ----- sending -----

	private void send(Packet packet) {
		XMPPConnection xmpp = connection;
		// Packets are dropped silently while signed out or disconnected.
		if (xmpp != null && xmpp.isConnected()) {
			xmpp.sendPacket(packet);
		}
	}

	/**
	 * Sends an IQ and waits for its answer; null when none came in time.
	 */
	private IQ request(IQ iq) {
		XMPPConnection xmpp = connection;
		if (xmpp == null || !xmpp.isConnected()) {
			return null;
		}
		// The collector is created before sending, so an answer that arrives at once is not
		// missed.
		PacketCollector collector = xmpp.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		xmpp.sendPacket(iq);
		IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// Cancelled after the wait, so the collector stops gathering packets.
		collector.cancel();
		return result;
	}

	// ----- incoming packets -----

	private class RosterHandler implements RosterListener {
		/**
		 * Added entries take the same path as changed ones; updateBuddy tells new buddies from
		 * known ones.
		 */
		public void entriesAdded(Collection<String> addresses) {
			entriesUpdated(addresses);
		}

		public void entriesUpdated(Collection<String> addresses) {
			XMPPConnection xmpp = connection;
			for (String address : addresses) {
				// An address the roster no longer knows is skipped.
				RosterEntry entry = xmpp != null ? xmpp.getRoster().getEntry(address) : null;
				if (entry != null) {
					updateBuddy(entry);
				}
			}
		}

		public void entriesDeleted(Collection<String> addresses) {
			for (String address : addresses) {
				removeBuddy(address);
			}
		}

		public void presenceChanged(Presence presence) {
			buddyPresenceChanged(presence);
		}
	}

	/**
	 * One-to-one messages, chat states and gateway notices. Group chat traffic is left to the
	 * GroupChatManager.
	 */
	private class MessageHandler implements PacketListener {
		public void processPacket(Packet packet) {
			Message message = (Message) packet;
			// Headline, error and group-chat-type messages are ignored.
			if (message.getType() != Message.Type.chat && message.getType() != Message.Type.normal) {
				return;
			}
			GroupChatManager manager = groupChatManager;
			if (message.getExtension(null, GROUPCHAT_NS) != null
					|| (message.getThread() != null && manager != null && manager.getGroupChat(message.getThread()) != null)) {
				return;
			}
			String from = StringUtils.parseBareAddress(message.getFrom());
			// A message from the gateway itself, rather than from one of its contacts, is a
			// gateway notice; a notice with no body is dropped.
			Transport transport = locateTransport(from);
			if (transport != null) {
				if (message.getBody() != null) {
					for (ConversationListener listener : conversationListeners) {
						listener.onMessageFromTransportReceived(transport.getName(), message.getBody());
					}
				}
				return;
			}
			if (message.getBody() != null) {
				XMPPConnection xmpp = connection;
				Conversation conversation = new Conversation(message.getBody(), message.getThread(), false, from,
						xmpp != null ? xmpp.getUser() : null, Conversation.Type.normal);
				Conversations.getInstance().addConversation(from, conversation);
				for (ConversationListener listener : conversationListeners) {
					listener.onMessageReceived(conversation);
				}
			}
			// Chat states are read whether or not the message has a body, e.g. a bare composing
			// notice.
			PacketExtension chatState = message.getExtension(CHATSTATES_NS);
			if (chatState != null) {
				try {
					// The element name is the state's name, so "composing" maps to
					// ChatState.composing.
					ChatState state = ChatState.valueOf(chatState.getElementName());
					for (ConversationListener listener : conversationListeners) {
						listener.onChatStateReceived(from, state);
					}
				} catch (IllegalArgumentException e) {
					Log.v(TAG, "XmppEngine unknown chat state " + chatState.getElementName());
				}
			}
		}
	}

	/**
	 * Subscription requests and the presence of gateways. Buddies' presence comes through the
	 * roster.
	 */
	private class PresenceHandler implements PacketListener {
		public void processPacket(Packet packet) {
			Presence presence = (Presence) packet;
			String from = StringUtils.parseBareAddress(presence.getFrom());
			Transport gateway = locateTransport(from);
			if (presence.getType() == Presence.Type.subscribe) {
				XMPPConnection xmpp = connection;
				RosterEntry entry = xmpp != null ? xmpp.getRoster().getEntry(from) : null;
				// Gateways and their contacts, and those we asked ourselves, are let in at once.
				if (locateTransport(StringUtils.parseServer(from)) != null
						|| (entry != null && (entry.getType() == RosterPacket.ItemType.to
						|| entry.getType() == RosterPacket.ItemType.both
						|| entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING))) {
					acceptBuddy(from);
				} else {
					// Any other request goes to the listeners with its status text, the greeting,
					// and gets no answer here.
					for (PresenceSubscribeListener listener : presenceSubscribeListeners) {
						listener.onPresenceSubscribe(from, presence.getStatus());
					}
				}
			} else if (gateway != null && (presence.getType() == Presence.Type.available
					|| presence.getType() == Presence.Type.unavailable)) {
				// Only available and unavailable update a gateway's online flag; any other
				// non-subscribe presence from a gateway changes nothing.
				gateway.setOnline(presence.getType() == Presence.Type.available);
				for (TransportListener listener : transportListeners) {
					listener.onTransportPresenceChanged(gateway);
				}
			}
		}
	}

	/**
	 * XEP-0144 roster items pushed by a gateway: its legacy contacts are added, changed or removed
	 * in our roster, then the gateway gets its answer.
	 */
	private class RosterExchangeHandler implements PacketListener {
		public void processPacket(Packet packet) {
			NewRosterExchange exchange = (NewRosterExchange) packet;
			if (exchange.getType() != IQ.Type.SET) {
				return;
			}
			// Items from a sender that is not a known gateway are ignored, but the set is still
			// acknowledged.
			if (locateTransport(StringUtils.parseBareAddress(exchange.getFrom())) != null) {
				for (RemoteRosterEntry entry : exchange.getAddedEntries()) {
					// Added contacts go through addBuddy with no greeting, so each gets a roster
					// set and a subscription request.
					addBuddy(entry.getUser(), entry.getName(), firstGroup(entry), null);
				}
				for (RemoteRosterEntry entry : exchange.getModifiedEntries()) {
					sendRosterItem(entry.getUser(), entry.getName(), firstGroup(entry));
				}
				for (RemoteRosterEntry entry : exchange.getDeletedEntries()) {
					deleteBuddy(entry.getUser());
				}
			}
			// Every set is answered with an empty result, whoever sent it.
			send(IQ.createResultIQ(exchange));
		}

		private String firstGroup(RemoteRosterEntry entry) {
			String[] names = entry.getGroupArrayNames();
			return names.length > 0 ? names[0] : OTHERS;
		}
	}

	private class ConnectionHandler implements ConnectionListener {
		private XMPPConnection xmpp;

		ConnectionHandler(XMPPConnection xmpp) {
			this.xmpp = xmpp;
		}

		/**
		 * An orderly close, such as the one logout makes, needs nothing here, because logout
		 * updates the state itself.
		 */
		public void connectionClosed() {
		}

		public void connectionClosedOnError(Exception e) {
			Log.e(TAG, "XmppEngine connection closed: " + e.getMessage());
			// Errors from an older connection are ignored. The connection field is left set, so
			// the next run logs it out before connecting again.
			if (connection == xmpp) {
				presenceType = PresenceType.PRESENCE_OFFLINE;
				fireConnectionClosedWithError(e.getMessage());
			}
		}

		public void reconnectingIn(int seconds) {
		}

		public void reconnectionSuccessful() {
		}

		public void reconnectionFailed(Exception e) {
		}
	}

	// ----- listeners -----

	private void firePresenceChanged() {
		for (PresenceListener listener : presenceListeners) {
			listener.onPresenceChanged();
		}
	}

	private void fireConnectionClosedWithError(String errorMessage) {
		for (PresenceListener listener : presenceListeners) {
			listener.onConnectionClosedWithError(errorMessage);
		}
		firePresenceChanged();
	}

	private void fireBuddyUpdated(Buddy buddy) {
		for (BuddyListener listener : buddyListeners) {
			listener.onBuddyUpdated(buddy);
		}
	}

	private void fireTransportRegistrationChanged(Transport transport) {
		for (TransportListener listener : transportListeners) {
			listener.onTransportRegistrationChanged(transport);
		}
	}

	public void addPresenceListener(PresenceListener listener) {
		presenceListeners.add(listener);
	}

	public void removePresenceListener(PresenceListener listener) {
		presenceListeners.remove(listener);
	}

	public void addBuddyListener(BuddyListener listener) {
		buddyListeners.add(listener);
	}

	public void removeBuddyListener(BuddyListener listener) {
		buddyListeners.remove(listener);
	}

	public void addGroupsListener(GroupsListener listener) {
		groupsListeners.add(listener);
	}

	public void removeGroupsListner(GroupsListener listener) {
		groupsListeners.remove(listener);
	}

	public void addConversationListener(ConversationListener listener) {
		conversationListeners.add(listener);
	}

	public void removeConversationListener(ConversationListener listener) {
		conversationListeners.remove(listener);
	}

	public void addPresenceSubscribeListener(PresenceSubscribeListener listener) {
		presenceSubscribeListeners.add(listener);
	}

	public void removePresenceSubscribeListener(PresenceSubscribeListener listener) {
		presenceSubscribeListeners.remove(listener);
	}

	public void addTransportListener(TransportListener listener) {
		transportListeners.add(listener);
	}

	public void removeTransportListener(TransportListener listener) {
		transportListeners.remove(listener);
	}
}
