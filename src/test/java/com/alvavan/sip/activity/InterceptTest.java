/*
 * Checks that calls started outside the app's dialer become VoIP calls. The native
 * NEW_OUTGOING_CALL broadcast, a CALL_PRIVILEGED tel: intent and a CALL sip: intent are each
 * expected to bring up the in-call screen with the right number, which is then hung up. With the
 * SIP call mode set to ASK, a native dial opens a two-item chooser on MakeCall, and picking the
 * first item places the call.
 */
package com.alvavan.sip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.alvavan.sunno.Define.CALL_MODES;
import com.alvavan.sunno.Define.CALL_OPTIONS;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J12: native dialing diverted (NEW_OUTGOING_CALL, CALL_PRIVILEGED) and sip: URIs, to VoIP calls. */
public class InterceptTest extends CallJob {
	/**
	 * Starts non-null, so the assertNull below shows that the final receiver ran and found the
	 * result data cleared.
	 */
	private String nativeNumber = "";

	@Test
	public void nativeDialsAndSipUrisBecomeVoipCalls() {
		signedIn("alice", "alice123");
		provider.sip.calls.answerMs = -1;
		dialNatively("6591230009");
		// A null result clears the number from the ordered broadcast, which stops the native call
		// from going ahead with it.
		assertNull(nativeNumber);
		hangUp("6591230009");

		Context app = RuntimeEnvironment.getApplication();
		// The tel: number is percent-encoded with spaces, and the screen must show it decoded and
		// without spaces, as +6591230008.
		host.start(new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:%2B65%209123%200008"))
				.setComponent(new ComponentName(app, CallInterceptActivity.class)));
		hangUp("+6591230008");

		host.start(new Intent(Intent.ACTION_CALL, Uri.parse("sip:6591230007")).setComponent(new ComponentName(app, MakeCall.class)));
		hangUp("6591230007");

		SunnoFactory.getUser().saveCallTypeMode(CALL_OPTIONS.SIP.ordinal(), CALL_MODES.ASK.ordinal());
		dialNatively("6591230006");
		assertTrue(await(() -> host.top() instanceof MakeCall && ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, chooser.getListView().getCount());
		chooser.getListView().performItemClick(null, 0, 0);
		hangUp("6591230006");
	}

	/** The phone's dialer placing a call: the ordered broadcast with the number as its result. */
	private void dialNatively(String number) {
		// Sent ordered, with the number as the initial result data, so receivers earlier in the
		// order can rewrite or clear it. The anonymous final receiver records whatever is left.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, number), null, new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						nativeNumber = getResultData();
					}
				}, null, Activity.RESULT_OK, number, null);
		// Gives the broadcast and anything it starts 200 ms to run before the caller checks.
		host.run(200);
	}

	private void hangUp(String name) {
		assertTrue(await(() -> host.top() instanceof InCallNew));
		InCallNew call = (InCallNew) host.top();
		assertEquals(name, ((TextView) call.findViewById(R.id.name)).getText().toString());
		awaitStatus(call, "Ringing");
		click(call, R.id.endButton);
		assertTrue(await(call::isFinishing));
		// Waits 2.5 s after each hang-up so the next call starts after this one has been torn
		// down.
		host.run(2500);
	}
}
