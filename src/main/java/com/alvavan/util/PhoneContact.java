/*
 * Reads the device address book through the legacy Contacts provider and flattens each person into
 * a 7-element string array: id, name, first email, then mobile, home, work and other numbers.
 * getContacts queries matching people, then runs one email query and one phone query per person;
 * getAllNames pulls the names back out of that list.
 */
package com.alvavan.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;

import java.util.ArrayList;

public class PhoneContact implements IPhoneContact {

	private static final String[] PEOPLE_PROJECTION = new String[] { Contacts.People._ID, Contacts.People.NAME, };
	private static final String[] PHONE_PROJECTION = new String[] { Contacts.Phones.PERSON_ID, Contacts.Phones.TYPE,
			Contacts.Phones.NUMBER, };

	public static ArrayList<String[]> getContacts(Context context, String hint) {
		ArrayList<String[]> allContacts = new ArrayList<String[]>();

		StringBuilder selection = new StringBuilder();
		selection.append("UPPER(");
		selection.append(Contacts.People.NAME);
		selection.append(") GLOB ?");

		// Builds a case-insensitive prefix match: hint "jo" becomes GLOB "JO*" against
		// UPPER(name), and a null hint matches every name.
		String[] selectionARGS = new String[] { hint == null ? "*"
				: new StringBuilder(hint.toUpperCase()).append("*").toString() };

		ContentResolver cr = context.getContentResolver();

		Cursor cur = cr.query(Contacts.People.CONTENT_URI, PEOPLE_PROJECTION, selection.toString(), selectionARGS,
				Contacts.People.NAME + " COLLATE NOCASE");
		if (cur != null && cur.getCount() > 0) {

			while (cur.moveToNext()) {
				String person = cur.getString(cur.getColumnIndex(Contacts.People._ID));

				String name = cur.getString(cur.getColumnIndex(Contacts.People.NAME));

				// People with a null or empty name are left out.
				if (name == null || name.equals(""))
					continue;

				String email = "";
				Cursor emails = cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, null,
						Contacts.ContactMethods.PERSON_ID + " = ?", new String[] { person }, null);
				// Takes at most the first email row; a column index of 0 or -1 leaves the email
				// empty.
				while (emails.moveToNext()) {
					int index = emails.getColumnIndex(Contacts.ContactMethods.DATA);
					if (index > 0) {
						email = emails.getString(index);
					}
					break;
				}
				emails.close();

				String[] phones = getPhones(context, person);
				// Three fixed fields plus the four numbers from getPhones fill exactly 7 slots;
				// when a person has no phone rows the last four stay null.
				String[] allNumbers = new String[7];
				int i = 0;
				allNumbers[i++] = person;
				allNumbers[i++] = name;
				allNumbers[i++] = email;
				if (phones != null) {
					for (String phone : phones) {
						allNumbers[i++] = phone;
					}
				}

				allContacts.add(allNumbers);
			}
			cur.close();
			return allContacts;
		} else {
			if (cur != null)
				cur.close();
			return allContacts;
		}
	}

	private static String[] getPhones(Context context, String person) {
		String[] phones = null;
		ContentResolver cr = context.getContentResolver();

		Cursor pCur = cr.query(Contacts.Phones.CONTENT_URI, PHONE_PROJECTION, Contacts.Phones.PERSON_ID + " = ?",
				new String[] { person }, null);

		if (pCur != null && pCur.getCount() > 0) {
			String mobile = "";
			String home = "";
			String company = "";
			String other = "";
			int typeColumn = pCur.getColumnIndex(Contacts.Phones.TYPE);
			int numberColumn = pCur.getColumnIndex(Contacts.Phones.NUMBER);
			// For each type the last matching row wins, types not found stay empty strings, and
			// other phone types are ignored.
			while (pCur.moveToNext()) {
				if (pCur.getInt(typeColumn) == Contacts.Phones.TYPE_MOBILE) {
					mobile = pCur.getString(numberColumn);
				}

				if (pCur.getInt(typeColumn) == Contacts.Phones.TYPE_HOME) {
					home = pCur.getString(numberColumn);
				}

				if (pCur.getInt(typeColumn) == Contacts.Phones.TYPE_WORK) {
					company = pCur.getString(numberColumn);
				}

				if (pCur.getInt(typeColumn) == Contacts.Phones.TYPE_OTHER) {
					other = pCur.getString(numberColumn);
				}
			}
			pCur.close();

			phones = new String[] { mobile, home, company, other, };

		} else if (pCur != null) {
			pCur.close();
		}
		// Null when the person has no phone rows at all.
		return phones;
	}

	public static ArrayList<String> getEmail(Context context, final String person) {

		ArrayList<String> emails = new ArrayList<String>();
		ContentResolver cr = context.getContentResolver();
		// Collects every email address of the person, in the order the provider returns them.
		Cursor emailCur = cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, null, Contacts.ContactMethods.PERSON_ID
				+ " = ?", new String[] { person }, null);
		int index = emailCur.getColumnIndex(Contacts.ContactMethods.DATA);
		while (emailCur.moveToNext()) {

			emails.add(emailCur.getString(index));
		}
		emailCur.close();

		return emails;
	}

	public static ArrayList<String> getAllNames(ArrayList<String[]> allContacts) {
		ArrayList<String> allNames = new ArrayList<String>();
		for (String[] contact : allContacts) {
			// Index 1 is the name slot filled by getContacts.
			allNames.add(contact[1]);
		}
		return allNames;
	}
}
