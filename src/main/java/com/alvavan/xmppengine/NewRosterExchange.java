package com.alvavan.xmppengine;

import java.util.ArrayList;
import java.util.Iterator;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.RemoteRosterEntry;
import org.xmlpull.v1.XmlPullParser;

/**
 * IQ in the rosterx namespace that keeps separate lists of entries to add, delete and modify.
 */
public class NewRosterExchange extends IQ
{

	private ArrayList<RemoteRosterEntry> addedEntries;
	private ArrayList<RemoteRosterEntry> deletedEntries;
	private ArrayList<RemoteRosterEntry> modifiedEntries;


	public NewRosterExchange()
	{

		this.addedEntries = new ArrayList<RemoteRosterEntry>();
		this.deletedEntries = new ArrayList<RemoteRosterEntry>();
		this.modifiedEntries = new ArrayList<RemoteRosterEntry>();

	}


	public ArrayList<RemoteRosterEntry> getAddedEntries()
	{

		return addedEntries;
	}


	public ArrayList<RemoteRosterEntry> getDeletedEntries()
	{

		return deletedEntries;
	}


	public ArrayList<RemoteRosterEntry> getModifiedEntries()
	{

		return modifiedEntries;
	}


	/**
	 * Adds an item to the roster exchange and marks the entry to be added. The entry will only be added if it does not exists already
	 * on the added list.
	 * 
	 * @param entry
	 *            a remote roster entry
	 */
	public void addToAddedEntries(RemoteRosterEntry entry)
	{

		// Null is ignored. Duplicates are judged by RemoteRosterEntry.equals.
		if (entry != null)
			if (!addedEntries.contains(entry))
				addedEntries.add(entry);
	}


	/**
	 * Adds an item to the roster exchange and marks the entry to be deleted. The entry will only be deleted if it does not exists
	 * already on the deleted list.
	 * 
	 * @param entry
	 *            a remote roster entry
	 */
	public void addToDeletedEntries(RemoteRosterEntry entry)
	{

		if (entry != null)
			if (!deletedEntries.contains(entry))
				deletedEntries.add(entry);
	}


	/**
	 * Adds an item to the roster exchange and marks the entry to be modified. The entry will only be modified if it does not exists
	 * already on the modified list.
	 * 
	 * @param entry
	 *            a remote roster entry
	 */
	public void addToModifiedEntries(RemoteRosterEntry entry)
	{

		if (entry != null)
			if (!modifiedEntries.contains(entry))
				modifiedEntries.add(entry);
	}


	public String getElementName()
	{

		return "x";
	}


	public String getNamespace()
	{

		return "http://jabber.org/protocol/rosterx";
	}


	/**
	 * Items are written grouped by action (all adds, then deletes, then modifies), whatever order
	 * they were added in. A null name omits the name attribute.
	 */
	public String getChildElementXML()
	{

		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");


		// Example item: <item action="add" jid="a@host" name="A"><group>G</group></item>.
		for (RemoteRosterEntry entry : addedEntries)
		{

			buf.append("<item action=\"add\" jid=\"").append(StringUtils.escapeForXML(entry.getUser())).append("\"");

			if (entry.getName() != null)
				buf.append(" name=\"").append(StringUtils.escapeForXML(entry.getName())).append("\"");
			buf.append(">");

			// Append the group names that the entry belongs to.
			for (Iterator<?> i = entry.getGroupNames(); i.hasNext(); /* do nothing */)
			{
				String groupName = (String) i.next();
				buf.append("<group>").append(StringUtils.escapeForXML(groupName)).append("</group>");
			}
			buf.append("</item>");
		}

		for (RemoteRosterEntry entry : deletedEntries)
		{

			buf.append("<item action=\"delete\" jid=\"").append(StringUtils.escapeForXML(entry.getUser())).append("\"");

			if (entry.getName() != null)
				buf.append(" name=\"").append(StringUtils.escapeForXML(entry.getName())).append("\"");
			buf.append(">");

			// Append the group names that the entry belongs to.
			for (Iterator<?> i = entry.getGroupNames(); i.hasNext(); /* do nothing */)
			{
				String groupName = (String) i.next();
				buf.append("<group>").append(StringUtils.escapeForXML(groupName)).append("</group>");
			}
			buf.append("</item>");
		}

		for (RemoteRosterEntry entry : modifiedEntries)
		{

			buf.append("<item action=\"modify\" jid=\"").append(StringUtils.escapeForXML(entry.getUser())).append("\"");

			if (entry.getName() != null)
				buf.append(" name=\"").append(StringUtils.escapeForXML(entry.getName())).append("\"");
			buf.append(">");

			// Append the group names that the entry belongs to.
			for (Iterator<?> i = entry.getGroupNames(); i.hasNext(); /* do nothing */)
			{
				String groupName = (String) i.next();
				buf.append("<group>").append(StringUtils.escapeForXML(groupName)).append("</group>");
			}
			buf.append("</item>");
		}

		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}


	public static class Provider implements IQProvider
	{

		public IQ parseIQ(XmlPullParser parser) throws Exception
		{

			NewRosterExchange newRosterExchange = new NewRosterExchange();
			boolean done = false;
			// These hold the current item's values. They are overwritten at each item start tag.
			String userJID = "";
			String name = "";
			String action = "";
			ArrayList<String> groupsName = new ArrayList<String>();

			while (!done)
			{
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG)
				{
					if (parser.getName().equalsIgnoreCase("item"))
					{
						// A fresh list for each item, so group names do not carry over from the
						// previous one.
						groupsName = new ArrayList<String>();
						userJID = parser.getAttributeValue("", "jid");
						name = parser.getAttributeValue("", "name");
						action = parser.getAttributeValue("", "action");
					}

					if (parser.getName().equals("group"))
					{
						// nextText consumes up to the group's end tag, so no END_TAG event is seen
						// for group.
						groupsName.add(parser.nextText());
					}
				}

				if (eventType == XmlPullParser.END_TAG)
				{
					if (parser.getName().equals("item"))
					{
						RemoteRosterEntry remoteRosterEntry = new RemoteRosterEntry(userJID, name, groupsName
							.toArray(new String[groupsName.size()]));

						// Items whose action is not add, delete or modify are dropped. An item
						// without an action is an add.
						if (action == null || action.equalsIgnoreCase("add"))
							newRosterExchange.addToAddedEntries(remoteRosterEntry);
						else if (action.equalsIgnoreCase("delete"))
							newRosterExchange.addToDeletedEntries(remoteRosterEntry);
						else if (action.equalsIgnoreCase("modify"))
							newRosterExchange.addToModifiedEntries(remoteRosterEntry);
					}

					// Parsing stops at the closing x tag. An IQ with no items yields three empty
					// lists.
					if (parser.getName().equals("x"))
					{
						done = true;
					}
				}
			}
			return newRosterExchange;
		}

	}

}
