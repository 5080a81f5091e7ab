/*
 * Keeps message lists keyed by chat id in one shared, lazily created instance, so every caller
 * works on the same table. Each getter creates an empty list for an unknown id, so it never
 * returns null. Each getter also returns the stored list itself, so changes a caller makes to it
 * alter the kept history.
 */
package com.alvavan.xmppengine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

public class Conversations{

 	private final static String TAG = "XmppClient";
 	private Hashtable<String, ArrayList<Conversation> > conversations;
 	
	
	private static Conversations ref;

	/**
	 * Synchronized so two threads calling this at once cannot each create a separate instance.
	 */
	public synchronized static Conversations getInstance() {
		if (ref == null) {
			ref = new Conversations();
		}
		return ref;
	}

	private Conversations() {
		conversations = new Hashtable<String, ArrayList<Conversation>>();
	}

	public ArrayList<Conversation> getConversationsWithChatId(String chatId){
		Log.e(TAG, "addConversation:"+chatId);
		if (conversations.get(chatId)==null) {
			conversations.put(chatId, new ArrayList<Conversation>());
		}
		return conversations.get(chatId);
	}
	public ArrayList<Conversation> getConversationsWithChatIdWithFilter(String chatId){
		Log.e(TAG, "addConversation:"+chatId);
		if (conversations.get(chatId)==null) {
			conversations.put(chatId, new ArrayList<Conversation>());
		}
		// The removal below acts on the stored list, not a copy, so the empty message is gone for
		// good; only one is dropped per call, so two leading empty messages need two calls.
		ArrayList<Conversation> filterConversations = conversations.get(chatId);
		// Drop a leading empty message
		if(filterConversations.size()!=0 && "".equals(filterConversations.get(0).getMessage()))
			filterConversations.remove(0);
		return filterConversations;
	}
	public void addConversation(String chatId, Conversation conversation){
		Log.e(TAG, "addConversation:"+chatId);
		if (conversations.get(chatId)==null) {
			conversations.put(chatId, new ArrayList<Conversation>());
		}
		ArrayList<Conversation> messages = conversations.get(chatId);
		if (messages==null) {
			Log.e(TAG, "ERROR Conversations - addConversation: no messages found. This shouldn't happen.");
		}
		messages.add(conversation);
	}
	
	public void removeConversation(String chatId){
		conversations.remove(chatId);
	}
	
	/**
	 * The outer list is new, but the inner lists are still the stored ones, and their order
	 * follows the Hashtable's iteration order, not the order chats were added.
	 */
	public ArrayList<ArrayList<Conversation>> getAllConversations(){
		return new ArrayList<ArrayList<Conversation>>(conversations.values());
	}
	
	public ArrayList<ArrayList<Conversation>> getAllSortedConversations(){
		return new ArrayList<ArrayList<Conversation>>(conversations.values());
	}
	
	public void clear(){
		conversations.clear();
	}
  
}
