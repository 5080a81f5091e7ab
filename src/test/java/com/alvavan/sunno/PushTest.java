package com.alvavan.sunno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.ListView;

import java.io.IOException;

import com.alvavan.sip.activity.CallHistory;
import com.alvavan.sip.activity.InCallNew;
import com.alvavan.sip.ua.RegisterAgent;
import com.alvavan.util.CallLog;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends JobTest {
	/** Runs the host until the push server holds a token for alice (set) or none; returns it. */
	private String awaitToken(boolean set) {
		for (int i = 0; i < 100; i++) {
			String token = provider.accounts.get("alice", "token");
			if (token != null && token.isEmpty() != set)
				return token;
			host.run(100);
		}
		return provider.accounts.get("alice", "token");
	}

	private void awaitNotifyInfo(String value) {
		for (int i = 0; i < 200 && !value.equals(provider.sip.notifyInfo.get("alice")); i++)
			host.run(100);
		assertEquals(value, provider.sip.notifyInfo.get("alice"));
	}

	private void signedIn() {
		signIn("alice", "alice123");
		assertNotNull(host.runUntil(Sunno.class, 20000));
	}

	/**
	 * J7: signing in takes a GCM token to the push server; a VoIP push opens the call screen and the
	 * next REGISTER carries its extra; a MISSED push shows the Home row that opens the call history;
	 * signing out clears the token.
	 */
	@Test
	public void pushesOpenTheCallScreenAndTheMissedCallRow() {
		signedIn();
		String token = awaitToken(true);
		assertTrue(token, host.push(token, "pn_type", "VoIP", "pn_message", "Incoming call", "pn_extra", "call-42"));
		awaitNotifyInfo("call-42");
		assertTrue(host.started(InCallNew.class));

		assertTrue(host.push(token, "pn_type", "MISSED", "pn_message", "Missed call: bob"));
		assertNotNull(host.runUntil(SplashScreen.class, 5000));
		Sunno home = host.runUntil(Sunno.class, 30000);
		Activity tab = home.getLocalActivityManager().getActivity("home");
		ListView rows = (ListView) tab.findViewById(R.id.homeListView);
		int missed = -1;
		for (int i = 0; i < rows.getCount(); i++)
			if (AppHost.texts(rows.getAdapter().getView(i, null, rows)).contains("Missed Call"))
				missed = i;
		assertTrue(missed >= 0);
		rows.performItemClick(null, missed, missed);
		CallHistory history = host.runUntil(CallHistory.class, 5000);
		assertNotNull(history);
		assertTrue(AppHost.texts(history.getWindow().getDecorView()).contains("bob"));

		tab.findViewById(R.id.signInOutButton).performClick();
		assertEquals("", awaitToken(false));
	}

	/** A push server that does not answer leaves the device unmarked, so a later start sends the token again. */
	@Test
	public void unansweredPushServerLeavesTheDeviceUnregistered() throws IOException {
		provider.accounts.set("alice", "settings", "pushnotification@url=http://127.0.0.1:1");
		signedIn();
		assertTrue(waitFor(() -> !GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()).isEmpty(), 5000));
		host.run(1000);
		assertFalse(GCMRegistrar.isRegisteredOnServer(RuntimeEnvironment.getApplication()));
	}

	/** The caller is the message after its 13-character prefix, JID-unescaped. */
	@Test
	public void missedCallPushLogsTheUnescapedCaller() {
		signedIn();
		SunnoFactory.getInstance().setOpenFromPN(true);
		SunnoFactory.getInstance().setPNTypeMessage("MISSED", "Missed call: john\\20o\\27neil");
		host.launch(Sunno.class);
		Cursor c = new CallLog(RuntimeEnvironment.getApplication()).getMissedEvents(new String[] { CallLog.PHONE });
		assertTrue(c.moveToFirst());
		assertEquals("john o'neil", c.getString(0));
	}

	/** Notify-Info goes on the next REGISTER only, not on the refreshes after it. */
	@Test
	public void notifyInfoGoesOnOneRegister() {
		provider.maxExpires = 2;
		signedIn();
		SunnoFactory.getInstance().setPNExtra("call-7");
		RegisterAgent.addNotifyInfo(true);
		SunnoFactory.updateUser();
		awaitNotifyInfo("call-7");
		awaitNotifyInfo("");
	}
}
