/*
 * Broadcasts boot-completed twice. The first, before launch at startup is ticked, leaves no
 * activity running. The second, after alice signed in with the box ticked and then exited, reopens
 * the sign-in form with her name filled in, and its Sign in registers her again.
 */
package com.alvavan.sunno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J6: start at boot when launch at startup is set. */
public class BootTest extends JobTest {
	@Test
	public void bootOpensSignInWhenLaunchIsSet() {
		boot();
		// No activity is on top, so the first boot opened nothing.
		assertNull(host.top());
		RegisterActivity register = startApp();
		((CheckBox) register.findViewById(R.id.startupCheckBox)).setChecked(true);
		send(register, "alice", "alice123");
		shadowOf(home(host.runUntil(Sunno.class, 20000))).clickMenuItem(R.id.menu_home_exit);
		// The second boot must start from an empty stack with alice unregistered, so the test
		// waits for both.
		assertTrue(waitFor(() -> provider.sip.binding("alice") == null && host.top() == null, 3000));
		boot();
		RegisterActivity again = host.runUntil(RegisterActivity.class, 3000);
		assertEquals("alice", ((EditText) again.findViewById(R.id.registerUsernameEditText)).getText().toString());
		click(again, R.id.registerSignInButton);
		assertTrue(waitFor(() -> provider.sip.binding("alice") != null, 20000));
	}

	/**
	 * Sends the boot broadcast, then runs the host so that any activity it starts is created by
	 * AppHost.step.
	 */
	private void boot() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.run(300);
	}
}
