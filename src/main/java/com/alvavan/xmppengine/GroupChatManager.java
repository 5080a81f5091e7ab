package com.alvavan.xmppengine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

/**
 * This class is used to manage the group chats of a user.
 */
public class GroupChatManager {

	private static final String TAG = "XmppClient";

	/**
	 * One manager per connection. A manager holds its connection, so destroy removes its entry,
	 * which lets both be reclaimed.
	 */
	private static final Map<XMPPConnection, GroupChatManager> managers = new WeakHashMap<XMPPConnection, GroupChatManager>();

	private XMPPConnection xmpp;
	private PacketListener packetListener;
	/**
	 * Copy-on-write set, so listeners can be added or removed while a packet is being dispatched
	 * without breaking the iteration.
	 */
	private Set<GroupChatListener> listeners = new CopyOnWriteArraySet<GroupChatListener>();
	/**
	 * Group chats keyed by thread ID. A message reaches a group chat only through its thread.
	 */
	private Hashtable<String, GroupChat> groupChats = new Hashtable<String, GroupChat>();

	private GroupChatManager(XMPPConnection xmppConnection) {

		this.xmpp = xmppConnection;

		PacketFilter groupChatFilter = new PacketFilter() {

			@Override
			public boolean accept(Packet packet) {
				// Accepts only messages with a thread that either matches a known group chat or
				// carries the group chat extension. Everything else is left to other packet
				// listeners.
				if (packet instanceof Message) {
					Message message = (Message) packet;
					Message.Type messageType = message.getType();
					// Groupchat and headline messages are never handled here, even when their
					// thread matches a known chat.
					if (messageType == Message.Type.groupchat
							|| messageType == Message.Type.headline) {
						return false;
					}
					String thread = message.getThread();
					if (thread != null) {
						GroupChat groupChat = groupChats.get(thread);
						// Unknown thread: accept only if the extension is present, so that an
						// invitation can create the chat.
						if (groupChat == null) {
							GroupChatExtension groupChatExtension = (GroupChatExtension) message
									.getExtension(null,
											"mrtalk:msg:groupchat");
							if (groupChatExtension != null) {
								Log
										.v(TAG,
												"packet filter: Message is a group chat!");
								return true;
							}
						} else {
							Log.v(TAG, "packet filter: Message is a group chat!");
							return true;
						}
					}
				}
				return false;
			}
		};

		xmpp.addPacketListener(packetListener = new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				// The filter passes only Message packets, so this cast holds.
				Message message = (Message) packet;
				String thread = message.getThread();
				if (thread != null) {
					GroupChat groupChat = null;
					GroupChatExtension groupChatExtension = (GroupChatExtension) message
							.getExtension(null, "mrtalk:msg:groupchat");
					groupChat = groupChats.get(thread);
					// Unknown thread: only an invite extension may create a group chat. Any other
					// message for that thread is dropped.
					if (groupChat == null) {
						// invitation from other user to group chat
						if (groupChatExtension == null
								|| groupChatExtension.getTask() != GroupChatExtension.Task.invite) {
							return;
						}
						// The chat is registered before listeners run, so they can already look it
						// up by thread.
						groupChat = createGroupChat(thread);
						String description = message.getBody();
						if (description == null) {
							description = "Join my group chat!";
						}
						ArrayList<String> myExistingParticipants = groupChat
								.getParticipants();
						// Names are stored unescaped. The local user and names already present are
						// skipped, so the list gets no duplicates.
						for (String newParticipant : groupChatExtension.getParticipants()) {
							if (!XmppEngine.getInstance().getUsername().equals(
									newParticipant)
									&& !myExistingParticipants
											.contains(StringUtils
													.unescapeNode(newParticipant))) {
								groupChat.addParticipant(StringUtils
										.unescapeNode(newParticipant));
							}
						}
						// The inviter is passed as the full from address, including the resource.
						for (GroupChatListener listener : listeners) {
							listener.onUserJoinedGroupChat(groupChat,
									description, message.getFrom());
						}
					} else {
						Log.v(TAG, "groupChat is not null");
						if (groupChatExtension != null) {
							// Sender is the unescaped node of the from address, e.g.
							// "a\20b@host/res" becomes "a b".
							String sender = StringUtils.unescapeNode(StringUtils
									.parseName(message.getFrom()));
							if (groupChatExtension.getTask() == GroupChatExtension.Task.invite) {
								// Invites for an existing chat are honoured only when the sender
								// is already a participant.
								if (!groupChat.getParticipants().contains(sender)) {
									return;
								}
								ArrayList<String> myExistingParticipants = groupChat
										.getParticipants();
								ArrayList<String> newParticipants = new ArrayList<String>();
								for (String newParticipant : groupChatExtension.getParticipants()) {
									if (!XmppEngine.getInstance().getUsername()
											.equals(newParticipant)
											&& !myExistingParticipants
													.contains(StringUtils
															.unescapeNode(newParticipant))) {
										newParticipants.add(StringUtils
												.unescapeNode(newParticipant));
									}
								}
								// Each new participant is added and announced to listeners one at
								// a time.
								for (String newParticipant : newParticipants) {
									groupChat.addParticipant(newParticipant);
									for (GroupChatListener listener : listeners) {
										listener.onBuddyJoinedGroupChat(
												groupChat, newParticipant);
									}
								}
							} else if (groupChatExtension.getTask() == GroupChatExtension.Task.remove) {
								String userLeft = StringUtils
										.unescapeNode(groupChatExtension
												.getUserJid());
								// A remove is honoured only when the leaving user is the sender,
								// so one participant cannot remove another.
								if (userLeft == null || !userLeft.equals(sender)) {
									return;
								}
								groupChat.removeParticipant(userLeft);
								for (GroupChatListener listener : listeners) {
									listener.onBuddyLeftGroupChat(groupChat,
											userLeft);
								}
							}
						} else {
							// Without the extension, a message may carry a body, a chat state, or
							// both. Each is handled on its own.
							if (message.getBody() != null) {
								deliverMessage(groupChat, message);
							}
							PacketExtension packetExtension = message.getExtension("http://jabber.org/protocol/chatstates");
							if (packetExtension != null) {
								ChatState chatState = null;
								try {
									// The extension's element name is the state name, e.g.
									// "composing". An unrecognised name ends processing without
									// notifying listeners; any body has already been delivered.
									chatState = ChatState.valueOf(packetExtension.getElementName());
								} catch (Exception e) {
									return;
								}
								for (GroupChatListener listener : listeners) {
									listener.onGroupChatChatStateReceived(groupChat, message.getFrom(), chatState);
								}
							}
						}
					}
				}
			}
		}, groupChatFilter);

	}

	/**
	 * Returns null for a null connection. Creation is synchronized so that concurrent callers for
	 * one connection share one manager and one packet listener.
	 */
	protected static GroupChatManager getInstance(XMPPConnection connection) {
		GroupChatManager groupChatManager;
		if (connection == null) {
			return null;
		}
		synchronized (managers) {
			groupChatManager = managers.get(connection);
			if (groupChatManager == null) {
				groupChatManager = new GroupChatManager(connection);
				managers.put(connection, groupChatManager);
			}
		}
		return groupChatManager;
	}

	/**
	 * Create a new group chat.
	 * 
	 * @param thread
	 *            thread ID for group chat
	 */
	public GroupChat createGroupChat(String thread) {
		// Replaces any existing chat with the same thread ID.
		GroupChat groupChat = new GroupChat(this, thread);
		groupChats.put(thread, groupChat);
		return groupChat;
	}

	/**
	 * Return existing group chat given its thread ID.
	 * 
	 * @param thread
	 *            thread ID for group chat
	 */
	public GroupChat getGroupChat(String thread) {
		return groupChats.get(thread);
	}

	/**
	 * Adds an GroupChatListener to the manager to listen for group chat events.
	 * 
	 * @param groupChatListener
	 */
	public void addGroupChatListener(GroupChatListener groupChatListener) {
		// Null and duplicate listeners are ignored.
		if (groupChatListener != null) {
			if (!listeners.contains(groupChatListener)) {
				listeners.add(groupChatListener);
			}
		}
	}

	/**
	 * Removes an GroupChatListener to the manager that was listening for group chat events.
	 * 
	 * @param groupChatListener
	 */
	public void removeGroupChatListener(GroupChatListener groupChatListener) {
		listeners.remove(groupChatListener);
	}

	/**
	 * Deliver an incoming message from somebody in group chat to GroupChatListeners.
	 * 
	 * @param groupChat
	 *            group chat
	 * @param message
	 *            message from the group chat
	 */
	private void deliverMessage(GroupChat groupChat, Message message) {
		// The sender is stored as a bare address, e.g. "bob@host/phone" becomes "bob@host".
		String originalFrom = StringUtils.parseBareAddress(message.getFrom());
		// add message to Conversations
		Conversation conversation = new Conversation(message.getBody(),
				groupChat.getThreadId(), false, originalFrom, xmpp.getUser(),
				Conversation.Type.group_chat);
		Conversations.getInstance().addConversation(groupChat.getThreadId(),
				conversation);
		for (GroupChatListener listener : listeners) {
			listener.onGroupChatMessageReceived(groupChat, conversation);
		}
	}

	/**
	 * Sends a message to all the participants of a group chat.
	 * 
	 * @param groupChat
	 *            group chat that message is to be sent
	 * @param text
	 *            mesage to be sent
	 */
	public void sendMessage(GroupChat groupChat, String text) {
		// Each participant gets a separate chat message carrying the thread ID. The address is the
		// escaped name plus the service name, e.g. "a b" becomes "a\20b@host".
		for (String participant : groupChat.getParticipants()) {
			String to = StringUtils.escapeNode(participant) + "@"
					+ xmpp.getServiceName();
			Message message = new Message(to, Message.Type.chat);
			message.setThread(groupChat.getThreadId());
			message.setBody(text);
			message.setFrom(xmpp.getUser());
			message.addExtension(new ChatStateExtension(ChatState.active));
			try {
				xmpp.sendPacket(message);
			} catch (IllegalStateException e) {
				// Not connected: the message is neither stored nor reported as sent.
				e.printStackTrace();
				return;
			}
		}
		// add message to Conversations
		Conversation conversation = new Conversation(text, groupChat
				.getThreadId(), true, groupChat.getThreadId(), xmpp.getUser(),
				Conversation.Type.group_chat);
		Conversations.getInstance().addConversation(groupChat.getThreadId(),
				conversation);
		for (GroupChatListener listener : listeners) {
			listener.onGroupChatMessageSent(groupChat, conversation);
		}
	}

	/**
	 * Sends a group chat state composing to all the participants of a group chat.
	 * 
	 * @param groupChat
	 *            group chat that composing messages sent to
	 */
	public void sendChatStateComposing(GroupChat groupChat) {
		for (String participant : groupChat.getParticipants()) {
			String to = StringUtils.escapeNode(participant) + "@"
					+ xmpp.getServiceName();
			Message message = new Message(to, Message.Type.chat);
			message.setThread(groupChat.getThreadId());
			message.setFrom(xmpp.getUser());
			message.addExtension(new ChatStateExtension(ChatState.composing));
			try {
				xmpp.sendPacket(message);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends a group chat state gone to all the participants of a group chat.
	 * 
	 * @param groupChat
	 *            group chat that gone messages sent to
	 */
	public void sendChatStateGone(GroupChat groupChat) {
		for (String participant : groupChat.getParticipants()) {
			String to = StringUtils.escapeNode(participant) + "@"
					+ xmpp.getServiceName();
			Message message = new Message(to, Message.Type.chat);
			message.setThread(groupChat.getThreadId());
			message.setFrom(xmpp.getUser());
			message.addExtension(new ChatStateExtension(ChatState.gone));
			try {
				xmpp.sendPacket(message);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/** 
	 * Leave group chat.
	 * 
	 * @param groupChat
	 *            group chat to be left
	 */
	public void leaveGroupChat(GroupChat groupChat) {
		GroupChatExtension groupChatExtension = new GroupChatExtension();
		groupChatExtension.setTask(GroupChatExtension.Task.remove);
		// Our own node name identifies who left. Receivers accept the remove only if it matches
		// the sender.
		groupChatExtension.setUserJid(StringUtils.parseName(xmpp.getUser()));
		for (String participant : groupChat.getParticipants()) {
			String to = StringUtils.escapeNode(participant) + "@"
					+ xmpp.getServiceName();
			Message message = new Message(to, Message.Type.chat);
			message.setThread(groupChat.getThreadId());
			message.setFrom(xmpp.getUser());
			message.addExtension(groupChatExtension);
			try {
				xmpp.sendPacket(message);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		// Listeners are notified before participants and the chat entry are cleared, so they can
		// still read both.
		for (GroupChatListener listener : listeners) {
			listener.onUserLeftGroupChat(groupChat);
		}
		// remove entry from Conversations
		Conversations.getInstance().removeConversation(groupChat.getThreadId());
		groupChat.clearParticipants();
		// After this the thread is unknown, and later messages for it are dropped unless they
		// carry an invite.
		groupChats.remove(groupChat.getThreadId());
	}

	/** 
	 * Send packet to invite new participants to an existing group chat.
	 * 
	 * @param groupChat
	 *            group chat that users are invited to
	 * @param newParticipants
	 *            new participants to be invited
	 */
	public void inviteToGroupChat(GroupChat groupChat, ArrayList<String> newParticipants) {
		ArrayList<String> participants = new ArrayList<String>();
		// The list sent is the inviter plus every current participant, escaped. Receivers skip
		// their own name.
		participants.add(StringUtils.parseName(xmpp.getUser()));
		for (String participant : groupChat.getParticipants()) {
			participants.add(StringUtils.escapeNode(participant));
		}
		// The chat's participants must already include newParticipants, since only current members
		// are messaged.
		for (String participant : groupChat.getParticipants()) {
			String to = StringUtils.escapeNode(participant) + "@"
					+ xmpp.getServiceName();
			// Each message gets its own extension, as it is written out only later.
			GroupChatExtension groupChatExtension = new GroupChatExtension();
			groupChatExtension.setTask(GroupChatExtension.Task.invite);
			groupChatExtension.setParticipants(participants);
			Message message = new Message(to, Message.Type.chat);
			message.setThread(groupChat.getThreadId());
			message.setFrom(xmpp.getUser());
			// Invitees get invite=true and their escaped name as user JID. Existing members get
			// invite=false and an empty JID.
			if (newParticipants.contains(participant)) {
				groupChatExtension.setInvite(true);
				groupChatExtension.setUserJid(StringUtils
						.escapeNode(participant));
			} else {
				groupChatExtension.setInvite(false);
				groupChatExtension.setUserJid("");
			}
			message.addExtension(groupChatExtension);
			message.setBody("Join my group chat!");
			try {
				xmpp.sendPacket(message);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		for (GroupChatListener listener : listeners) {
			for (String participant : newParticipants) {
				listener.onBuddyJoinedGroupChat(groupChat, participant);
			}
		}
	}

	/**
	 * Clears all listeners and group chats and releases the connection, so the next getInstance
	 * for it makes a new manager.
	 */
	public void destroy() {
		listeners.clear();
		groupChats.clear();
		xmpp.removePacketListener(packetListener);
		synchronized (managers) {
			managers.remove(xmpp);
		}
		// The send and leave methods dereference xmpp, so they must not be called after this.
		xmpp = null;
	}
}
