package com.alvavan.xmppengine;

import java.util.Comparator;

/**
 * Comparator for buddylist items, which checks the buddy names. Online buddies get priority.
 */
public class BuddyListComparator implements Comparator<Buddy> {

  public BuddyListComparator() {
    super();
  }

  /**
   * Online buddies come before offline ones, then case-insensitive display name order. Both
   * display names must be non-null.
   */
  public int compare(Buddy buddy1, Buddy buddy2) {
    // First check precondition (e.g. error check)
    if (buddy1 == null || buddy2 == null) {
      return 0; // Otherwise just return "equal"
    }

    // Then check if one is offline and other online
    // This is done with a xor
    if (buddy1.isOffline() ^ buddy2.isOffline()) {
      // This is reached only when exactly one of the two is offline, and that one sorts last.
      if (buddy1.isOffline()) return 1;
      else return -1;
    }
    // Check just name - ignoring upper/lower cases too
    return buddy1.getDisplayName().compareToIgnoreCase(buddy2.getDisplayName());
  }

}
