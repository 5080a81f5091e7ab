/*
 * Records call events (outgoing, incoming, missed) in a local SQLite table and reads them back as
 * cursors sorted newest first. Each row stores the call kind as the ordinal of the private STATE
 * enum, so inserts, the missed-call update, filtered queries and deletes agree only while that
 * enum keeps its order. Query methods leave their cursor open for the caller, while the clear
 * methods close the database after deleting.
 */
package com.alvavan.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallLog extends SQLiteOpenHelper {
	/**
	 * Raising this version runs onUpgrade, which drops the table and every stored event.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "call.db";
	private static final String TABLE_NAME = "events";
	public static final String TYPE = "type";
	public static final String ONNET = "onnet";
	public static final String PHONE = "phone";
	public static final String TIME = "time";

	SQLiteDatabase db;

	public CallLog(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The phone column is NOT NULL, so an insert with a null phone fails the constraint and
		// db.insert returns -1 instead of adding a row.
		String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + TYPE
				+ " INTEGER, " + ONNET + " INTEGER, " + PHONE + " TEXT NOT NULL, " + TIME + " INTEGER)";
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public void outgoingCall(String phone, long time, int onnet) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues(4);
		values.put(TYPE, STATE.OUTGOING.ordinal());
		values.put(ONNET, onnet);
		values.put(PHONE, phone);
		values.put(TIME, time);

		db.insert(TABLE_NAME, null, values);
	}

	public void incomingCall(String phone, long time, int onnet) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues(4);
		values.put(TYPE, STATE.INCOMING.ordinal());
		values.put(ONNET, onnet);
		values.put(PHONE, phone);
		values.put(TIME, time);

		db.insert(TABLE_NAME, null, values);
	}

	/**
	 * Adds no row: it changes every existing row whose time equals the given value to MISSED, so
	 * it has an effect only if an event was logged with that exact timestamp.
	 */
	public void missedCall(long time) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues(1);
		values.put(TYPE, STATE.MISSED.ordinal());

		db.update(TABLE_NAME, values, TIME + "=?", new String[] { String.valueOf(time) });
	}

	/**
	 * Inserts a complete row already typed as missed, rather than relabelling an existing row as
	 * missedCall does.
	 */
	public void missedCallFromPN(String phone, long time, int onnet) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues(4);
		values.put(TYPE, STATE.MISSED.ordinal());
		values.put(ONNET, onnet);
		values.put(PHONE, phone);
		values.put(TIME, time);

		db.insert(TABLE_NAME, null, values);
	}

	public Cursor getAllEvents(String[] from) {
		// Kept in the field rather than a local; the caller must close the returned cursor.
		db = this.getReadableDatabase();
		String ORDER_BY = TIME + " DESC";
		Cursor cursor = db.query(TABLE_NAME, from, null, null, null, null, ORDER_BY);

		return cursor;
	}

	public Cursor getOutgoingEvents(String[] from) {
		return getEvents(from, STATE.OUTGOING);
	}

	public Cursor getMissedEvents(String[] from) {
		return getEvents(from, STATE.MISSED);
	}

	public void clearAllEvents() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
		db.close();
	}

	public void clearOutgoingEvents() {
		clearEvents(STATE.OUTGOING);
	}

	public void clearMissedEvents() {
		clearEvents(STATE.MISSED);
	}

	/**
	 * Matches the enum ordinal passed as a string, e.g. MISSED selects type=2, newest time first.
	 */
	private Cursor getEvents(String[] from, STATE type) {
		db = this.getReadableDatabase();
		String ORDER_BY = TIME + " DESC";
		String[] parms = new String[] { String.valueOf(type.ordinal()) };
		Cursor cursor = db.query(TABLE_NAME, from, TYPE + "=?", parms, null, null, ORDER_BY);
		return cursor;
	}

	/**
	 * The next call to any method reopens the closed database through getWritableDatabase or
	 * getReadableDatabase.
	 */
	private void clearEvents(STATE type) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] parms = new String[] { String.valueOf(type.ordinal()) };
		db.delete(TABLE_NAME, TYPE + "=?", parms);
		db.close();
	}

	private static enum STATE {
		OUTGOING, INCOMING, MISSED
	}
}
