/*
 * Reads contacts from the Android contacts provider into fixed rows of seven slots. One query on
 * the contacts table picks names by a case-insensitive prefix. For each contact, one more query
 * fetches its e-mail addresses and another its phone numbers to fill the row. Rows come back in
 * name order, ignoring case.
 */
package com.alvavan.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

/**
 * PhoneContact on the ContactsContract provider (API level 5 and later).
 */
public class PhoneContact2 implements IPhoneContact {

	/**
	 * Only the id and the display name are fetched; the id is the key for the e-mail and phone
	 * queries.
	 */
	private static final String[] CONTACT_PROJECTION = new String[] { ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME, };
	private static final String[] PHONE_PROJECTION = new String[] { Phone.TYPE, Phone.NUMBER, };

	public static ArrayList<String[]> getContacts(Context context, String hint) {
		return getContacts(context, hint, null);
	}

	/**
	 * Contacts whose name starts with hint (null = all), by name. extraSelection narrows the query
	 * further when not null.
	 */
	static ArrayList<String[]> getContacts(Context context, String hint, String extraSelection) {
		ArrayList<String[]> allContacts = new ArrayList<String[]>();

		StringBuilder selection = new StringBuilder();
		selection.append("UPPER(");
		selection.append(ContactsContract.Contacts.DISPLAY_NAME);
		selection.append(") GLOB ?");
		if (extraSelection != null)
			selection.append(" AND ").append(extraSelection);

		// GLOB on the upper-cased name, with the upper-cased hint plus "*", gives a
		// case-insensitive prefix match: hint "ann" becomes "ANN*" and matches "Anna". A null hint
		// gives "*", which matches every name.
		String[] selectionARGS = new String[] { hint == null ? "*"
				: new StringBuilder(hint.toUpperCase()).append("*").toString() };

		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION, selection.toString(),
				selectionARGS, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE");
		// A null cursor from the provider yields an empty list instead of an exception.
		if (cur == null)
			return allContacts;

		while (cur.moveToNext()) {
			String person = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
			String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			// Contacts without a display name are skipped, so every row has a name.
			if (name == null || name.equals(""))
				continue;

			ArrayList<String> emails = getEmail(context, person);
			String[] phones = getPhones(context, person);
			// Slots 3 to 6 stay null when the contact has no phone number, because getPhones then
			// returns null.
			String[] allNumbers = new String[7];
			int i = 0;
			allNumbers[i++] = person;
			allNumbers[i++] = name;
			allNumbers[i++] = emails.isEmpty() ? "" : emails.get(0);
			if (phones != null) {
				for (String phone : phones) {
					allNumbers[i++] = phone;
				}
			}
			allContacts.add(allNumbers);
		}
		cur.close();
		return allContacts;
	}

	/**
	 * The mobile, home, work and other number of a contact ("" for a missing one), or null when it
	 * has no number.
	 */
	private static String[] getPhones(Context context, String person) {
		Cursor pCur = context.getContentResolver().query(Phone.CONTENT_URI, PHONE_PROJECTION,
				Phone.CONTACT_ID + " = ?", new String[] { person }, null);
		if (pCur == null)
			return null;

		String[] phones = null;
		// An array is made only when the contact has at least one phone row; each slot starts as
		// "", so a type with no number reads as empty.
		if (pCur.getCount() > 0) {
			phones = new String[] { "", "", "", "" };
			int typeColumn = pCur.getColumnIndex(Phone.TYPE);
			int numberColumn = pCur.getColumnIndex(Phone.NUMBER);
			// When a contact has two numbers of the same type, the later row overwrites the
			// earlier one; numbers of any other type are dropped.
			while (pCur.moveToNext()) {
				switch (pCur.getInt(typeColumn)) {
				case Phone.TYPE_MOBILE: phones[0] = pCur.getString(numberColumn); break;
				case Phone.TYPE_HOME: phones[1] = pCur.getString(numberColumn); break;
				case Phone.TYPE_WORK: phones[2] = pCur.getString(numberColumn); break;
				case Phone.TYPE_OTHER: phones[3] = pCur.getString(numberColumn); break;
				}
			}
		}
		pCur.close();
		return phones;
	}

	public static ArrayList<String> getEmail(Context context, final String person) {
		ArrayList<String> emails = new ArrayList<String>();
		Cursor emailCur = context.getContentResolver().query(Email.CONTENT_URI, new String[] { Email.DATA },
				Email.CONTACT_ID + " = ?", new String[] { person }, null);
		if (emailCur == null)
			return emails;
		int index = emailCur.getColumnIndex(Email.DATA);
		// Every address is kept in the provider's order; getContacts uses only the first.
		while (emailCur.moveToNext()) {
			emails.add(emailCur.getString(index));
		}
		emailCur.close();
		return emails;
	}

	public static ArrayList<String> getAllNames(ArrayList<String[]> allContacts) {
		return PhoneContact.getAllNames(allContacts);
	}
}
