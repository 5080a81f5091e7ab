package com.alvavan.xmppengine;

import java.util.ArrayList;

/**
 * A buddy group as shown in the grouped buddy list. The engine and the list adapters share the
 * same Group objects, so a buddy added here by one is seen by the other.
 */
public class Group {

	private String name;
	private ArrayList<Buddy> buddies = new ArrayList<Buddy>();

	public Group(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The live list, sorted in place by the adapter.
	 */
	public ArrayList<Buddy> getBuddies() {
		return buddies;
	}

	/**
	 * A buddy already in the group is not added again.
	 */
	public synchronized void add(Buddy buddy) {
		if (buddy != null && !buddies.contains(buddy)) {
			buddies.add(buddy);
		}
	}

	public synchronized void remove(Buddy buddy) {
		buddies.remove(buddy);
	}
}
