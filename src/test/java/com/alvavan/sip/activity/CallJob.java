package com.alvavan.sip.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alvavan.sunno.JobTest;
import com.alvavan.sunno.R;
import com.alvavan.sunno.Sunno;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the call job tests: a user signed in on the main tabs, the dialer pad, the in-call screen,
 * second parties (Peer) and the phone's own call state, as the host sends it.
 */
public abstract class CallJob extends JobTest {
	private static final int[] KEYS = { R.id.Button00, R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04,
			R.id.Button05, R.id.Button06, R.id.Button07, R.id.Button08, R.id.Button09 };
	protected Sunno home;
	private final List<Peer> peers = new ArrayList<>();

	@After
	public void stopPeers() {
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		for (Peer p : peers)
			p.sip.halt();
	}

	protected Sunno signedIn(String user, String password) {
		signIn(user, password);
		home = host.runUntil(Sunno.class, 20000);
		assertNotNull(home);
		host.run(1000);
		return home;
	}

	protected Peer peer(String user) {
		Peer p = new Peer(user);
		peers.add(p);
		return p;
	}

	/** The Dialer tab, as a tap on it opens it. */
	protected DialerPadActivity dialer() {
		home.getTabHost().setCurrentTab(1);
		return (DialerPadActivity) home.getLocalActivityManager().getCurrentActivity();
	}

	/** Types the number on the dialer's keys (a name in its field), presses Call; the in-call screen. */
	protected InCallNew dial(String number) {
		DialerPadActivity pad = dialer();
		if (!number.matches("[0-9]+"))
			((EditText) pad.findViewById(R.id.Number)).setText(number);
		else
			for (char c : number.toCharArray())
				click(pad, KEYS[c - '0']);
		click(pad, R.id.CALLButton);
		InCallNew call = host.runUntil(InCallNew.class, 5000);
		assertNotNull(call);
		return call;
	}

	protected static String status(Activity call) {
		return ((TextView) call.findViewById(R.id.upperTitle)).getText().toString();
	}

	/** Runs the host until the condition holds (at most 10 s) and says whether it did. */
	protected boolean await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			host.run(50);
		return condition.getAsBoolean();
	}

	protected void awaitStatus(Activity call, String text) {
		assertTrue("status " + status(call) + ", not " + text, await(() -> status(call).equals(text)));
	}

	/** A request the provider got that starts with method and holds the text. */
	protected boolean providerGot(String method, String text) {
		return await(() -> provider.sip.calls.requests.stream().anyMatch(r -> r.startsWith(method) && r.contains(text)));
	}

	/** The phone's own (GSM) call state, as the system broadcasts it. */
	protected void phoneState(String state) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state));
		if (host != null)
			host.run(100);
	}
}
