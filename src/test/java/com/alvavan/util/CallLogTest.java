/*
 * Writes calls into a CallLog on the Robolectric application context and reads the phones back
 * through Cursors that project only the phone column. Rows come back newest first by the time
 * passed in. Each clear removes one type of row only.
 */
package com.alvavan.util;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The call log's queries and clears per type, newest first; a missed call turns its incoming row. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
	@Test
	public void queriesAndClearsKeepToTheirType() {
		// The times 1000 to 5000 order the rows, so bob's outgoing call at 5000 leads every list.
		CallLog log = new CallLog(RuntimeEnvironment.getApplication());
		log.outgoingCall("6591230001", 1000, 0);
		log.incomingCall("bob", 2000, 1);
		log.incomingCall("carol", 3000, 1);
		// missedCall takes only a time: it turns the incoming row at 3000, carol's, into a missed
		// one instead of adding a row.
		log.missedCall(3000);
		log.missedCallFromPN("6591230002", 4000, 0);
		log.outgoingCall("bob", 5000, 1);

		// Six calls but five rows, since carol's missed call is her incoming row.
		assertEquals(List.of("bob", "6591230002", "carol", "bob", "6591230001"), phones(log.getAllEvents(FROM)));
		assertEquals(List.of("bob", "6591230001"), phones(log.getOutgoingEvents(FROM)));
		assertEquals(List.of("6591230002", "carol"), phones(log.getMissedEvents(FROM)));

		// Removes carol's row and the pushed 6591230002 row, leaving the incoming and both
		// outgoing calls.
		log.clearMissedEvents();
		assertEquals(List.of("bob", "bob", "6591230001"), phones(log.getAllEvents(FROM)));
		log.clearOutgoingEvents();
		assertEquals(List.of("bob"), phones(log.getAllEvents(FROM)));
		log.clearAllEvents();
		assertEquals(0, log.getAllEvents(FROM).getCount());
	}

	/** A call logged while Call History's cursor is open leaves that cursor readable. */
	@Test
	public void loggingKeepsAnOpenCursorReadable() {
		CallLog log = new CallLog(RuntimeEnvironment.getApplication());
		log.outgoingCall("bob", 1000, 1);
		// The cursor is opened before the insert, yet it reads carol's new row as well as bob's.
		Cursor c = log.getAllEvents(FROM);
		log.incomingCall("carol", 2000, 1);
		assertEquals(List.of("carol", "bob"), phones(c));
	}

	private static final String[] FROM = { "phone" };

	/**
	 * Reads column 0, the only column FROM asks for, then closes the cursor, so each cursor can be
	 * read only once.
	 */
	private static List<String> phones(Cursor c) {
		List<String> l = new ArrayList<>();
		while (c.moveToNext())
			l.add(c.getString(0));
		c.close();
		return l;
	}
}
