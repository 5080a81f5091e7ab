/*
 * Holds one chat message as an immutable record: its text, thread id, direction flag, the two
 * participant ids and whether it belongs to a normal or group chat, plus the time the record was
 * made.
 */
package com.alvavan.xmppengine;

import java.sql.Timestamp;
import java.util.Date;

public class Conversation {
  public enum Type {
    normal,
    group_chat
  }
  ;

  private String message;
  private String threadId;
  private boolean outgoing;
  private String buddyJid;
  private String userId;
  private Type type;
  private Timestamp ctime;

  public Conversation(String message, String threadId, boolean outgoing, String buddyJid, String userId, Type type) {
    this.message = message;
    this.threadId = threadId;
    this.outgoing = outgoing;
    this.buddyJid = buddyJid;
    this.userId = userId;
    this.type = type;
    // The timestamp is taken from the device clock when this object is built, so it reflects local
    // creation time rather than any time passed in.
    Date cdate = new Date();
    this.ctime = new Timestamp(cdate.getTime());
  }

  public String getMessage() {
    return message;
  }

  public String getThreadId() {
    return threadId;
  }

  public boolean isOutgoing() {
    return outgoing;
  }

  public String getBuddyJid() {
    return buddyJid;
  }

  public String getUserId() {
    return userId;
  }

  public Type getType() {
    return type;
  }

  public Timestamp getTimeStamp() {
    return ctime;
  }

}
