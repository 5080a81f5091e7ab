/*
 * Answers contact queries with fixed rows. The contacts URI lists Bob and Carol. The phone URI
 * returns the numbers of the contact whose id is the first selection argument: one for Bob and two
 * for Carol. Each column is filled by its name in the caller's projection, and writes change
 * nothing.
 */
package com.alvavan.sip.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/** The phone's contacts, as the device's contacts provider holds them: Bob with one number, Carol with two. */
public class PhoneBook extends ContentProvider {
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// The cursor takes the caller's projection, so an unmatched URI or id gives an empty
		// cursor with those columns.
		MatrixCursor c = new MatrixCursor(projection);
		if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
			c.addRow(row(projection, "1", "Bob", "6591230002"));
			c.addRow(row(projection, "2", "Carol", "6591230003"));
		} else if (uri.equals(Phone.CONTENT_URI) && "1".equals(args[0]))
			c.addRow(row(projection, "1", "Bob", "6591230002"));
		else if (uri.equals(Phone.CONTENT_URI) && "2".equals(args[0])) {
			c.addRow(row(projection, "2", "Carol", "6591230003"));
			c.addRow(row(projection, "2", "Carol", "6591230004"));
		}
		return c;
	}

	/**
	 * Fills each column by name: NUMBER gets the number, TYPE is mobile and DISPLAY_NAME gets the
	 * name, while any other column gets the id. For a projection of DISPLAY_NAME and NUMBER,
	 * Carol's second row is {"Carol", "6591230004"}.
	 */
	private static Object[] row(String[] projection, String id, String name, String number) {
		Object[] r = new Object[projection.length];
		for (int i = 0; i < r.length; i++)
			r[i] = projection[i].equals(Phone.NUMBER) ? number : projection[i].equals(Phone.TYPE)
					? Phone.TYPE_MOBILE : projection[i].equals(ContactsContract.Contacts.DISPLAY_NAME) ? name : id;
		return r;
	}

	public boolean onCreate() {
		return true;
	}

	public String getType(Uri uri) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
