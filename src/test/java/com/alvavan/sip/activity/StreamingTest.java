/*
 * Signs alice in, opens the streaming screen from Settings row 6 and checks what number each of
 * its first two rows dials, reading the last placed call back from the app's call log through
 * awaitCall.
 */
package com.alvavan.sip.activity;

import static org.junit.Assert.assertTrue;

import com.alvavan.sunno.JobTest;
import com.alvavan.sunno.R;

import org.junit.Test;

public class StreamingTest extends JobTest {
	/** J23: the music and devotional rows dial their access numbers from the settings. */
	@Test
	public void rowsDialTheirAccessNumbers() throws Exception {
		// Only the devotional number is set here, to 2112; the music row at position 0 is expected
		// to dial 2101 with nothing set for it.
		provider.accounts.set("alice", "settings", "settings/streaming/devotional@accessnumber=2112");
		menu(home("alice", "alice123"), R.id.menu_home_settings);
		row(host.runUntil(Settings.class, 5000), R.id.listview_settings, 6);
		Streaming streaming = host.runUntil(Streaming.class, 5000);
		row(streaming, android.R.id.list, 0);
		// awaitCall also hangs this call up and waits for the call manager to go idle, so the
		// second tap starts a new call.
		assertTrue(awaitCall("2101", 5000));
		row(streaming, android.R.id.list, 1);
		assertTrue(awaitCall("2112", 5000));
	}
}
