package com.alvavan.sip.activity;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.alvavan.sunno.About;
import com.alvavan.sunno.JobTest;
import com.alvavan.sunno.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends JobTest {
	private static Intent explicit(Class<?> cls) {
		return new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
	}

	/** J38: the legacy Home's menu opens About and Settings, calls and exits; SimpleDialer calls what is typed. */
	@Test
	public void legacyScreensWork() {
		home("alice", "alice123");
		Home home = (Home) host.start(explicit(Home.class));
		menu(home, 3); // About
		host.runUntil(About.class, 5000).finish();
		menu(home, 2); // Settings
		host.runUntil(Settings.class, 5000).finish();
		menu(home, 4); // recent calls: a SIP call
		assertTrue(awaitCall("sampleacct", 5000));

		SimpleDialer dialer = (SimpleDialer) host.start(explicit(SimpleDialer.class));
		type(dialer, R.id.phoneEditText, "6591230002");
		click(dialer, R.id.btnCall);
		assertTrue(awaitCall("6591230002", 5000));
		dialer.finish();

		menu(home, 6); // Exit
		assertTrue(home.isFinishing());
	}
}
