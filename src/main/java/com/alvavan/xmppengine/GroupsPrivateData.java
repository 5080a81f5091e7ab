/*
 * Keeps the names of a user's roster groups as private data under the mrtalk:roster:groups
 * namespace. addGroup and renameGroup keep the list sorted case-insensitively and free of exact
 * duplicates. toXML writes each name as an escaped group element. The nested Provider reads that
 * XML back by passing every group's text through addGroup, so the parsed order and any repeats do
 * not matter.
 */
package com.alvavan.xmppengine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * PrivateData class that holds all the groups that a user belongs to.
 */
public class GroupsPrivateData implements PrivateData {

	private static final String TAG = "XmppClient";

	/**
	 * Sorts without regard to case, so adding "friends" to ["Family","Work"] gives
	 * ["Family","friends","Work"]; "work" and "Work" both stay, because contains is
	 * case-sensitive.
	 */
	private GroupsComparator comparator = new GroupsComparator();
	private ArrayList<String> groups = new ArrayList<String>();

	public void addGroup(String group) {
		if (group == null) {
			return;
		}
		if (!groups.contains(group)) {
			groups.add(group);
			Collections.sort(groups, comparator);
		}
	}

	public void renameGroup(String oldGroupName, String newGroupName) {
		int index = groups.indexOf(oldGroupName);
		if (index == -1) {
			return;
		}
		groups.remove(oldGroupName);
		// The sort that follows moves the new name away from the old index, so only its final
		// sorted position matters.
		groups.add(index, newGroupName);
		Collections.sort(groups, comparator);
	}

	public void removeGroup(String group) {
		Log.v(TAG, "removing group" + group);
		groups.remove(group);
	}

	public void clearGroups() {
		groups.clear();
	}

	/**
	 * Returns the backing list itself, so changes made through it skip the sort and the duplicate
	 * check.
	 */
	public ArrayList<String> getGroups() {
		return groups;
	}

	@Override
	public String getElementName() {
		return "mrtalk";
	}

	@Override
	public String getNamespace() {
		return "mrtalk:roster:groups";
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<mrtalk xmlns=\"mrtalk:roster:groups\">");
		for (String group : groups) {
			buf.append("<group>").append(StringUtils.escapeForXML(group)).append("</group>");
		}
		buf.append("</mrtalk>");
		return buf.toString();
	}

	public static class Provider implements PrivateDataProvider {
		@Override
		public PrivateData parsePrivateData(XmlPullParser parser) throws Exception {
			GroupsPrivateData groupsPrivateData = new GroupsPrivateData();
			boolean done = false;
			boolean itemName = false;
			// Reads until the closing mrtalk tag. The text of each group element is added as a
			// group name.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					itemName = "group".equals(parser.getName());
				}
				if (eventType == XmlPullParser.TEXT && itemName) {
					groupsPrivateData.addGroup(parser.getText());
				}
				if (eventType == XmlPullParser.END_TAG) {
					// Clearing the flag on every end tag stops text that comes after a closing
					// group tag, such as whitespace, from being taken as a name.
					itemName = false;
					if ("mrtalk".equals(parser.getName())) {
						done = true;
					}
				}
			}
			return groupsPrivateData;
		}
	}


	private class GroupsComparator implements Comparator<String> {

		@Override
		public int compare(String group1, String group2) {
			return group1.compareToIgnoreCase(group2);
		}
	}
}
