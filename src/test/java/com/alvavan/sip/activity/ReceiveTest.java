/*
 * Has peers call alice through the provider and checks how the in-call screen handles each call.
 * The cases are answer, reject, no common codec, a GSM call in progress, a cancel before answer,
 * and a second caller while a call is up. The call log's missed events are checked at the end of
 * the second and third tests.
 */
package com.alvavan.sip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.view.View;

import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;

import org.junit.Test;

/** J9: calls from a peer through the provider ring the in-call screen; answer, reject, busy, cancel, 488. */
public class ReceiveTest extends CallJob {
	@Test
	public void ringsIsAnsweredWithTheFirstOfferedCodecWeHaveAndEndsByTheCaller() {
		signedIn("alice", "alice123");
		Peer carol = peer("carol");
		// Offers payloads 3, 18 and 0 in that order. The answer must carry 18 alone, the first of
		// them the app takes, since 3 by itself is refused below.
		carol.call("alice", "3 18 0");
		InCallNew call = host.runUntil(InCallNew.class, 5000);
		awaitStatus(call, "Incoming call");
		assertEquals(View.VISIBLE, call.findViewById(R.id.incomingCallControls).getVisibility());
		assertTrue(await(() -> carol.events.contains("ringing")));
		click(call, R.id.answerButton);
		assertTrue(await(() -> carol.events.contains("accepted")));
		// The whole SDP is the assertion message, so a failure shows what was actually answered.
		assertTrue(carol.sdp, carol.sdp.contains("m=audio 21000 RTP/AVP 18\r\n"));
		awaitStatus(call, "In call");
		carol.call.hangup();
		assertTrue(await(call::isFinishing));
	}

	@Test
	public void rejectedBusyCancelledOrNoCommonCodec() {
		signedIn("alice", "alice123");
		Peer carol = peer("carol");
		carol.call("alice", "0");
		InCallNew call = host.runUntil(InCallNew.class, 5000);
		awaitStatus(call, "Incoming call");
		click(call, R.id.rejectButton);
		assertTrue(await(() -> carol.events.contains("refused 603")));
		assertTrue(await(call::isFinishing));

		// A new Peer is made for each call, all as carol, because a Peer holds a single call.
		Peer gsmOnly = peer("carol");
		gsmOnly.call("alice", "3");
		// Payload 3 alone shares no codec with the app, so the call is refused with 488.
		assertTrue(await(() -> gsmOnly.events.contains("refused 488")));

		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		Peer whileGsm = peer("carol");
		whileGsm.call("alice", "0");
		assertTrue(await(() -> whileGsm.events.contains("refused 486")));
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);

		Peer cancels = peer("carol");
		cancels.call("alice", "0");
		assertTrue(await(() -> host.top() instanceof InCallNew && host.top() != call));
		Activity second = host.top();
		awaitStatus(second, "Incoming call");
		cancels.call.hangup();
		assertTrue(await(second::isFinishing));
		// The count of two covers all four calls above, one of which was cancelled by the caller
		// before answer.
		assertTrue(SunnoFactory.getCallMgr().missedCall);
		Cursor missed = SunnoFactory.getCallMgr().getCallLog().getMissedEvents(new String[] { "phone" });
		assertEquals(2, missed.getCount());
	}

	@Test
	public void secondCallerIsBusyWhileInACall() {
		signedIn("alice", "alice123");
		provider.sip.calls.answerMs = 0;
		InCallNew call = dial("6591230009");
		awaitStatus(call, "In call");
		Peer carol = peer("carol");
		carol.call("alice", "0");
		assertTrue(await(() -> carol.events.contains("refused 486")));
		// Runs 500 ms more so the status read below sees the first call after the refusal has been
		// handled.
		host.run(500);
		assertEquals("In call", status(call));
		Cursor missed = SunnoFactory.getCallMgr().getCallLog().getMissedEvents(new String[] { "phone" });
		assertTrue(missed.moveToFirst());
		// The refused second caller is still logged as a missed call from carol.
		assertEquals("carol", missed.getString(0));
		click(call, R.id.endButton);
	}
}
