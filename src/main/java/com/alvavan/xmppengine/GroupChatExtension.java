/*
 * Builds and parses a small XML packet extension in the mrtalk:msg:groupchat namespace for group
 * chat invites and removals. The element name comes from the task: an invite element holds a
 * comma-separated participant list, and a remove element holds one user JID. The nested Provider
 * reads such an element back into a new instance, filling participants or userJid according to the
 * task its start tag names.
 */
package com.alvavan.xmppengine;

import java.util.ArrayList;
import java.util.Iterator;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class GroupChatExtension implements PacketExtension{
	
	public enum Task{
		invite,
		remove
	};
	
	private ArrayList<String> participants;
	private String userJid;
	private Task task;
	/**
	 * When true, toXML adds a to attribute holding userJid; the parser sets it only when an invite
	 * start tag carries a to attribute.
	 */
	private boolean invite;
	
	public GroupChatExtension(){
		participants = new ArrayList<String>();
		userJid = "";
		invite = false;
		task = Task.invite;
	}
	

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public boolean isInvite() {
		return invite;
	}

	public void setInvite(boolean invite) {
		this.invite = invite;
	}

	public ArrayList<String> getParticipants() {
		return participants;
	}

	public void setParticipants(ArrayList<String> participants) {
		this.participants = participants;
	}

	public String getUserJid() {
		return userJid;
	}

	public void setUserJid(String userJid) {
		this.userJid = userJid;
	}

	@Override
	public String getElementName() {
		// Because the name follows task, setTask must be called before toXML for the element to
		// match the content written.
		return task.name();
	}

	@Override
	public String getNamespace() {
		return "mrtalk:msg:groupchat";
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
        // For example, task invite with participants a@x and b@x writes an invite element whose
        // text is a@x,b@x; setting invite with userJid c@x also puts a to attribute equal to c@x
        // on the start tag.
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
        if(invite)
        	buf.append(" to=\"").append(StringUtils.escapeForXML(userJid)).append("\"");
        buf.append(">");
        switch(task){
	        case invite:
	        	for(Iterator<String> iterator = participants.iterator(); iterator.hasNext();){
	        		String participant = iterator.next();
	        		buf.append(StringUtils.escapeForXML(participant));
	        		if(iterator.hasNext())
	        			buf.append(",");
	        	}
	        	break;
	        case remove:
	        	buf.append(StringUtils.escapeForXML(userJid));
	        	break;
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
	}
	
	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			GroupChatExtension groupChatExtension = new GroupChatExtension();
			boolean done = false;
			int eventType = parser.getEventType();
			if(eventType == XmlPullParser.START_TAG && "invite".equals(parser.getName())){
				groupChatExtension.setTask(Task.invite);
				String invitedJid = parser.getAttributeValue("", "to");
				if(invitedJid != null)
					groupChatExtension.setInvite(true);
			}else if(eventType == XmlPullParser.START_TAG && "remove".equals(parser.getName())){
				groupChatExtension.setTask(Task.remove);
			}
			while(!done){
				eventType = parser.next();
				if(eventType == XmlPullParser.TEXT){
					switch(groupChatExtension.task){
						case invite:
							// Splits the comma-joined text written by toXML back into separate
							// ids, so a@x,b@x gives a@x and b@x.
							String[] allParticipants = parser.getText().split(",");
							for(String participant: allParticipants){
								groupChatExtension.participants.add(participant);
							}
							break;
						case remove:
							groupChatExtension.setUserJid(parser.getText());
							break;
					}
				}else if(eventType == XmlPullParser.END_TAG)
					done = true;
			}
			return groupChatExtension;
		}
		
	}

}
