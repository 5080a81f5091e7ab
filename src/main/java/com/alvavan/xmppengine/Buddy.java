package com.alvavan.xmppengine;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Buddy list entries.
 */
public class Buddy {

  private RosterEntry rosterEntry; // Smack entry to the roster
  private XmppEngine.PresenceType presenceType; // Presence of buddy (online, offline, busy, etc.)
  private String displayName;   // display text in buddylist
  private String transportName; // transport name
  private int transportImageResource; // image resource id of transport logo
  private String groupName; // name of group where stored
  private String statusMessage; // status message of contact
  private byte[] avatarByteArray; // byte array the avatar as image
  private String avatarHash; // hash of avatar as image
  private boolean transportBuddy; // true if contact is a transport contact

  /**
   * A new buddy starts offline, with no status message, not a transport contact and an empty
   * avatar hash. transportName and displayName stay null until set, and getDisplayName and
   * getUsernameForDisplay call equals on transportName.
   */
  public Buddy() {
    presenceType = XmppEngine.PresenceType.PRESENCE_OFFLINE;
    statusMessage = null;
    transportBuddy = false;
    avatarHash = "";
  }

  /**
   * Return roster entry.
   *
   * @return rosterEntry
   */
  public RosterEntry getRosterEntry() {
    return rosterEntry;
  }

  public void setRosterEntry(RosterEntry rosterEntry) {
    this.rosterEntry = rosterEntry;
  }

  /**
   * Get display name of buddy to be shown in buddy list.
   */
  public String getDisplayName() {
    // Special case: For Yahoo Messenger, only the part after the first "/" is shown
    if (transportName.equals("Yahoo Messenger")) {
      // Only the first "/" counts, so "abc/def/ghi" shows as "def/ghi". A name with no "/" is
      // shown whole.
      int index = displayName.indexOf("/");
      if (index != -1) {
        return displayName.substring(index + 1);
      }
    }
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getTransportName() {
    return transportName;
  }

  public void setTransportName(String transportName) {
    this.transportName = transportName;
  }

  public int getTransportImageResource() {
    return transportImageResource;
  }

  public void setTransportImageResource(int transportImageResource) {
    this.transportImageResource = transportImageResource;
  }

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public XmppEngine.PresenceType getPresenceType() {
    return presenceType;
  }

  public void setPresenceType(XmppEngine.PresenceType presenceType) {
    this.presenceType = presenceType;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  public void setStatusMessage(String statusMessage) {
    this.statusMessage = statusMessage;
  }

  public String getAvatarHash() {
    return avatarHash;
  }

  public void setAvatarHash(String avatarHash) {
    this.avatarHash = avatarHash;
  }

  public boolean isTransportBuddy() {
    return transportBuddy;
  }

  public void setTransportBuddy(boolean transportBuddy) {
    this.transportBuddy = transportBuddy;
  }

  public String toString() {
    // This returns the raw name, not the Yahoo-trimmed form from getDisplayName.
    return displayName;
  }

  /**
   * Change nickname for this buddy.
   *
   * @param nickname New nickname
   */
  public void changeNickname(String nickname) {
    // Change nickname
    rosterEntry.setName(nickname);
    // Update list
    displayName = nickname;
  }

  /**
   * Change group for this buddy.
   *
   * @param groupName New group
   */
  public void changeGroup(String groupName) {
    // This method does not touch the local groupName field.
    XmppEngine.getInstance().changeBuddyGroup(this, groupName);
  }

  public boolean isOffline() {
    // Appear-offline counts as offline, so it sorts with offline buddies.
    return presenceType == XmppEngine.PresenceType.PRESENCE_OFFLINE || presenceType == XmppEngine.PresenceType.PRESENCE_APPEAR_OFFLINE;
  }

  /**
   * If user has an avatar, avatarByteArray isn't null.
   *
   * @return the byte array of this avatar
   */
  public byte[] getAvatarByteArray() {
    return avatarByteArray;
  }

  public void setAvatarByteArray(byte[] avatarByteArray) {
    this.avatarByteArray = avatarByteArray;
  }

  public String getUsernameForDisplay() {
    // Special case: Handle transport special cases
    if (transportName.equals("Yahoo Messenger")) {
      // "\\2f" is the JID-escaped form of "/". index + 3 skips those three characters, parseName
      // keeps the part before "@", and unescapeNode turns any remaining escapes back into plain
      // characters.
      int index = rosterEntry.getUser().indexOf("\\2f");
      if (index != -1) {
        return StringUtils.unescapeNode(StringUtils.parseName(rosterEntry.getUser().substring(index + 3)));
      }
    }

    // Use normal case
    return StringUtils.unescapeNode(StringUtils.parseName(rosterEntry.getUser()));
  }
}
