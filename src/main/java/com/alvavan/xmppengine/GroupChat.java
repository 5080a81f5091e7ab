/*
 * Tracks a group chat's thread id and local participant list, and hands sending, chat states,
 * leaving and inviting to the GroupChatManager it was built with, passing itself so the manager
 * knows which chat is meant.
 */
package com.alvavan.xmppengine;

import java.util.ArrayList;

public class GroupChat{
	
	private String threadId;
	private ArrayList<String> participants;
	private GroupChatManager groupChatManager;
	
	public GroupChat(GroupChatManager groupChatManager, String threadId){
		this.groupChatManager = groupChatManager;
		this.threadId = threadId;
		this.participants = new ArrayList<String>();
	}
	
	public String getThreadId(){
		return threadId;
	}
	
	/**
	 * Returns the live list, so changes a caller makes alter this chat's participants.
	 */
	public ArrayList<String> getParticipants(){
		return participants;
	}
	
	/**
	 * Null and duplicate ids are skipped, so the list holds each participant at most once.
	 */
	public void addParticipant(String participant){
		if(participant != null && !participants.contains(participant))
			participants.add(participant);
	}
	
	public void removeParticipant(String participant){
		participants.remove(participant);
	}
	
	public void sendMessage(String text){
		groupChatManager.sendMessage(this, text);
	}
	
	public void sendChatStateComposing(){
		groupChatManager.sendChatStateComposing(this);
	}
	
	public void sendChatStateGone(){
		groupChatManager.sendChatStateGone(this);
	}
	
	public void leave(){
		groupChatManager.leaveGroupChat(this);
	}
	
	/**
	 * Participants are added locally first; then the whole passed list, including ids already
	 * present, goes to the manager.
	 */
	public void invite(ArrayList<String> newParticipants){
		for(String newParticipant: newParticipants)
			addParticipant(newParticipant);
		groupChatManager.inviteToGroupChat(this, newParticipants);
	}
	
	public void clearParticipants(){
		participants.clear();
	}
	
	/**
	 * Equality and hash code depend on threadId only, which must be non-null.
	 */
	public boolean equals(Object obj) {
		return (obj instanceof GroupChat) && threadId.equals(((GroupChat)obj).getThreadId());
    }

	public int hashCode() {
		return threadId.hashCode();
	}
	
}
