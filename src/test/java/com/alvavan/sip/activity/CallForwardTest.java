/*
 * Drives the call-forward screen, opened from row 3 of the Home list, through JobTest's host,
 * dialogs and provider. Each test types a number, a timeout or both, saves, and checks three
 * things: the dialog's texts, the provider's account store and Home's texts after a refresh. The
 * provider's replies decide which dialog appears, and confirming it closes the screen.
 */
package com.alvavan.sip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.alvavan.sunno.AppHost;
import com.alvavan.sunno.HomeActivity;
import com.alvavan.sunno.JobTest;
import com.alvavan.sunno.R;

import org.junit.Test;

public class CallForwardTest extends JobTest {
	private String homeTexts(HomeActivity home) {
		// Runs the host for three seconds so Home can refresh before its texts are collected.
		host.run(3000);
		return AppHost.texts(home.getWindow().getDecorView());
	}

	/** J16: nonce, then the setting; the next REGISTER brings it to the Home row. */
	@Test
	public void setsForwardingAndHomeShowsIt() {
		HomeActivity home = home("alice", "alice123");
		row(home, R.id.homeListView, 3);
		CallForward cf = host.runUntil(CallForward.class, 5000);
		((CheckBox) cf.findViewById(R.id.forwardCheckBox)).setChecked(true);
		// The forward number and the timeout are both typed, and the provider is expected to keep
		// the timeout as "15".
		type(cf, R.id.txtFwdNo, "6591238888");
		type(cf, R.id.txtFwdTimeout, "15");
		click(cf, R.id.btnSave);
		assertTrue(awaitDialog("Success", 10000).contains("Set Call Forward"));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		String texts = homeTexts(home);
		assertTrue(texts, texts.contains("Call Forwarding On") && texts.contains("15s") && texts.contains("6591238888"));
		assertEquals("15", provider.accounts.get("alice", "forward_timeout"));
	}

	/** A missing number is refused before sending; a refused status is shown as sent; clearing turns the row off. */
	@Test
	public void refusalsAndClearing() {
		HomeActivity home = home("bob", "bob123");
		row(home, R.id.homeListView, 3);
		CallForward cf = host.runUntil(CallForward.class, 5000);
		// With an empty number, dialogTexts is read at once with no waiting, because the refusal
		// comes before any request is sent.
		type(cf, R.id.txtFwdNo, "");
		click(cf, R.id.btnSave);
		assertTrue(dialogTexts().contains("Please provide number."));
		// "12" does reach the server, whose refusal appears in the same "Set Call Forward" dialog.
		type(cf, R.id.txtFwdNo, "12");
		click(cf, R.id.btnSave);
		assertTrue(awaitDialog("invalid number", 10000).contains("Set Call Forward"));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		// After the refusal, bob's stored number is still 6591239999 rather than 12, so Home still
		// shows forwarding on.
		assertEquals("6591239999", provider.accounts.get("bob", "forward"));
		assertTrue(homeTexts(home).contains("Call Forwarding On"));

		row(home, R.id.homeListView, 3);
		cf = host.runUntil(CallForward.class, 5000);
		((CheckBox) cf.findViewById(R.id.forwardCheckBox)).setChecked(false);
		click(cf, R.id.btnSave);
		assertTrue(awaitDialog("Success", 10000).contains("Disable Call Forward"));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(homeTexts(home).contains("Call Forwarding On"));
		assertEquals("0", provider.accounts.get("bob", "forward_timeout"));
	}

	/** Without the server the error stays on the screen until confirmed. */
	@Test
	public void networkFailureIsShownUntilConfirmed() {
		HomeActivity home = home("alice", "alice123");
		row(home, R.id.homeListView, 3);
		CallForward cf = host.runUntil(CallForward.class, 5000);
		((CheckBox) cf.findViewById(R.id.forwardCheckBox)).setChecked(true);
		type(cf, R.id.txtFwdNo, "6591238888");
		// With the provider stopped, the save gets no answer and ends in the timeout dialog.
		provider.stop();
		provider = null;
		click(cf, R.id.btnSave);
		assertTrue(awaitDialog("Request timed out.", 10000).contains("Set Call Forward"));
		// The screen stays open while the error is shown and finishes within two seconds of
		// confirming it.
		assertFalse(cf.isFinishing());
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(cf::isFinishing, 2000));
	}
}
