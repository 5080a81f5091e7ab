/*
 * Checks the in-call buttons on an answered outgoing call against what the provider received or
 * the device state. Hold and resume are seen as INVITEs, keypad digits as INFO requests and ending
 * as a BYE. The second test ends a ringing call for lack of balance, which brings up a top-up
 * dialog that leads to the buy-credit page. It then has a call refused as busy, which must not
 * bring up a new dialog.
 */
package com.alvavan.sip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.CompoundButton;

import com.alvavan.sunno.AppHost;
import com.alvavan.sunno.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J10: hold, mute, speaker, keypad and end through InCallTouchUi; the top-up prompt on cause 8304. */
public class InCallControlsTest extends CallJob {
	@Test
	public void holdResumeMuteSpeakerKeypadAndEnd() {
		signedIn("alice", "alice123");
		provider.sip.calls.answerMs = 0;
		InCallNew call = dial("6591230009");
		awaitStatus(call, "In call");
		click(call, R.id.holdButton);
		awaitStatus(call, "On hold");
		// Hold reaches the provider as a re-INVITE whose SDP connection address is 0.0.0.0.
		assertTrue(providerGot("INVITE sip:6591230009@", "c=IN IP4 0.0.0.0"));
		click(call, R.id.holdButton);
		awaitStatus(call, "In call");
		// Three INVITEs in all: the first call, the hold and the resume.
		assertTrue(await(() -> provider.sip.calls.requests.stream().filter(r -> r.startsWith("INVITE")).count() == 3));

		click(call, R.id.muteButton);
		assertTrue(((CompoundButton) call.findViewById(R.id.muteButton)).isChecked());
		click(call, R.id.speakerButton);
		assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		click(call, R.id.dialpadButton);
		assertEquals(View.VISIBLE, call.findViewById(R.id.dtmf_dialer).getVisibility());
		click(call, R.id.five);
		click(call, R.id.pound);
		// Each keypad digit reaches the provider as its own INFO request with a Signal line, and
		// the pound key is sent as #.
		assertTrue(providerGot("INFO", "Signal=5"));
		assertTrue(providerGot("INFO", "Signal=#"));

		click(call, R.id.dialpadButton);
		click(call, R.id.endButton);
		assertTrue(providerGot("BYE", ""));
		assertTrue(await(call::isFinishing));
	}

	@Test
	public void noBalanceOffersTopUpOtherFailuresJustClose() throws Exception {
		provider.accounts.set("bob", "balance", "0.00");
		signedIn("bob", "bob123");
		provider.sip.calls.answerMs = -1;
		InCallNew call = dial("6591230001");
		awaitStatus(call, "Ringing");
		// answerMs is switched to 0 only after Ringing has been seen. With bob's balance at 0.00,
		// the result the screen then shows is Insufficient balance.
		provider.sip.calls.answerMs = 0;
		awaitStatus(call, "Insufficient balance");
		assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog topUp = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AppHost.texts(topUp.getWindow().getDecorView()).contains("Your balance is too low"));
		topUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the prompt must produce a VIEW intent for the buy-credit page, found among the
		// intents the host records.
		assertTrue(await(() -> host.otherIntents().stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())
				&& i.getDataString().contains("type=buy-credit-wap"))));
		assertTrue(await(call::isFinishing));

		Peer carol = peer("carol");
		carol.register("carol123");
		assertTrue(await(() -> carol.events.contains("registered")));
		InCallNew busy = dial("carol");
		awaitStatus(busy, "Dialing");
		carol.call.busy();
		awaitStatus(busy, "Busy Here");
		assertTrue(await(busy::isFinishing));
		// The busy failure leaves the top-up dialog as the latest one, so it raised no prompt of
		// its own.
		assertEquals(topUp, ShadowAlertDialog.getLatestAlertDialog());
	}
}
