/*
 * Logs two calls and then checks the history screen's tabs. The first is an outgoing call ended
 * while still ringing. The second is an incoming call from carol that she hangs up before it is
 * answered. The tab at index 0 lists both calls and the tab at index 2 lists only the missed one.
 * Clearing from the missed tab leaves one event in the log, and tapping the single entry on the
 * tab at index 1 places the call again.
 */
package com.alvavan.sip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.TextView;

import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;

import org.junit.Test;

/** J14: the call history tabs from the call log, redial on tap, clear. */
public class HistoryTest extends CallJob {
	@Test
	public void tabsListCallsByTypeRedialOnTapAndClear() {
		signedIn("alice", "alice123");
		provider.sip.calls.answerMs = -1;
		InCallNew out = dial("6591230009");
		awaitStatus(out, "Ringing");
		click(out, R.id.endButton);
		assertTrue(await(out::isFinishing));
		// Runs the host for 2.5 s between the two calls so the second one starts after the first
		// screen has finished.
		host.run(2500);
		Peer carol = peer("carol");
		carol.call("alice", "0");
		// The check against out matters because the finishing screen of the outgoing call could
		// still be the top activity.
		assertTrue(await(() -> host.top() instanceof InCallNew && host.top() != out));
		InCallNew missed = (InCallNew) host.top();
		awaitStatus(missed, "Incoming call");
		carol.call.hangup();
		assertTrue(await(missed::isFinishing));
		host.run(2500);

		click(dialer(), R.id.CALLHISTORYButton);
		CallHistory history = host.runUntil(CallHistory.class, 5000);
		AllCallsHistory all = (AllCallsHistory) history.getLocalActivityManager().getCurrentActivity();
		assertEquals(2, all.getListAdapter().getCount());
		history.getTabHost().setCurrentTab(2);
		AllCallsHistory missedTab = (AllCallsHistory) history.getLocalActivityManager().getCurrentActivity();
		assertEquals(MissedCallsHistory.class, missedTab.getClass());
		assertEquals(1, missedTab.getListAdapter().getCount());
		// Clear is used from the missed tab, and one of the two logged events remains afterwards.
		shadowOf(missedTab).clickMenuItem(R.id.menu_clear);
		Cursor left = SunnoFactory.getCallMgr().getCallLog().getAllEvents(new String[] { "phone" });
		assertEquals(1, left.getCount());

		history.getTabHost().setCurrentTab(1);
		AllCallsHistory outgoing = (AllCallsHistory) history.getLocalActivityManager().getCurrentActivity();
		assertEquals(1, outgoing.getListAdapter().getCount());
		// Tapping the only outgoing entry dials the same number again, and the new screen's name
		// field must show it.
		shadowOf(outgoing.getListView()).performItemClick(0);
		assertTrue(await(() -> host.top() instanceof InCallNew));
		assertEquals("6591230009", ((TextView) host.top().findViewById(R.id.name)).getText().toString());
		click(host.top(), R.id.endButton);
	}
}
