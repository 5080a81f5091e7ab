/*
 * Checks that the phone's own call going off hook puts an answered VoIP call on hold, and that
 * going back to idle resumes it.
 */
package com.alvavan.sip.activity;

import static org.junit.Assert.assertTrue;

import android.telephony.TelephonyManager;

import com.alvavan.sunno.R;

import org.junit.Test;

/** J11: a GSM call going off hook holds the VoIP call (PhoneStateReceiver), idle resumes it. */
public class PhoneStateTest extends CallJob {
	@Test
	public void gsmCallHoldsTheVoipCallAndIdleResumesIt() {
		signedIn("alice", "alice123");
		provider.sip.calls.answerMs = 0;
		InCallNew call = dial("6591230009");
		awaitStatus(call, "In call");
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		awaitStatus(call, "On hold");
		// The hold shows at the provider as a new INVITE to the dialled number whose SDP
		// connection address is 0.0.0.0.
		assertTrue(providerGot("INVITE sip:6591230009@", "c=IN IP4 0.0.0.0"));
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		awaitStatus(call, "In call");
		click(call, R.id.endButton);
		assertTrue(await(call::isFinishing));
	}
}
