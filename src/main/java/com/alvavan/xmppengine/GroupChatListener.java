/*
 * Callbacks for group chat events, each naming the GroupChat concerned: messages sent and
 * received, the user and buddies joining or leaving, and buddies' chat states.
 */
package com.alvavan.xmppengine;

import org.jivesoftware.smackx.ChatState;

public interface GroupChatListener {

	public void onGroupChatMessageReceived(GroupChat groupChat, Conversation conversation);
	
	public void onGroupChatMessageSent(GroupChat groupChat, Conversation conversation);
	
	public void onUserJoinedGroupChat(GroupChat groupChat, String message, String inviterJid);
	
	public void onUserLeftGroupChat(GroupChat groupChat);
	
	public void onBuddyJoinedGroupChat(GroupChat groupChat, String userJid);
	
	public void onBuddyLeftGroupChat(GroupChat groupChat, String userJid);
	
	public void onGroupChatChatStateReceived(GroupChat groupchat, String userJid, ChatState chatState);
	
}
