package com.alvavan.xmppengine;

import com.alvavan.sunno.Sunno;

import java.util.Comparator;

/**
 * Comparator for conversations, which checks whether the buddies have pending messages.
 */
public class ChatListComparator implements Comparator<Conversation> {

  public ChatListComparator() {
    super();
  }

  /**
   * The order depends on whether a pending message exists for each conversation's buddy JID.
   */
  public int compare(Conversation conv1, Conversation conv2) {
    // First check precondition (e.g. error check)
    if (conv1 == null || conv2 == null) {
      return 0; // Otherwise just return "equal"
    }

    // Then check if only one of them has a pending message
    // This is done with a xor
    if (Sunno.hasPendingMessage(conv1.getBuddyJid()) ^ Sunno.hasPendingMessage(conv2.getBuddyJid())) {
      // A conversation with a pending message sorts after one without.
      if (Sunno.hasPendingMessage(conv1.getBuddyJid())) return 1;
      else return -1;
    }
    return 0;
  }

}
