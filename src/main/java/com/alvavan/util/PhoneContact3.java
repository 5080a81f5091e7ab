/*
 * Narrows PhoneContact2's contact query to contacts flagged as having a phone number. It also
 * lists every distinct, non-empty number of a contact, whatever its type, so the caller can pick
 * one.
 */
package com.alvavan.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Vector;

/**
 * PhoneContact2 for picking a phone number: only contacts that have one, and every number of a
 * contact whatever its type.
 */
public class PhoneContact3 extends PhoneContact2 {

	/**
	 * The extra selection is joined to the name filter with AND, so the name-prefix rule still
	 * holds.
	 */
	public static ArrayList<String[]> getContacts(Context context, String nameFilter) {
		return getContacts(context, nameFilter, ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1");
	}

	public static Vector<String> getPhoneNumbers(Context context, String[] contact) {
		Vector<String> numbers = new Vector<String>();
		Cursor pCur = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
				Phone.CONTACT_ID + " = ?", new String[] { contact[0] }, null);
		if (pCur == null)
			return numbers;
		int numberColumn = pCur.getColumnIndex(Phone.NUMBER);
		while (pCur.moveToNext()) {
			String number = pCur.getString(numberColumn);
			// Duplicates are dropped by exact text only, so "+1 555" and "+1555" both stay.
			if (number != null && !number.equals("") && !numbers.contains(number))
				numbers.add(number);
		}
		pCur.close();
		return numbers;
	}
}
