/*
 * Signs alice in against the local provider, then drives registration refresh, connectivity
 * broadcasts, sign out and Exit while watching the provider's binding for alice.
 * provider.maxExpires caps the expiry the registrar grants, so a small cap makes refreshes fall
 * inside the test's run time. network sends the same connectivity broadcast the system would.
 */
package com.alvavan.sunno;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J5: refresh, network loss and return, sign out and exit. */
public class StayRegisteredTest extends JobTest {
	@Test
	public void staysRegisteredWhileOnline() {
		// Caps each grant at 2 s.
		provider.maxExpires = 2;
		send(startApp(), "alice", "alice123");
		Sunno tabs = host.runUntil(Sunno.class, 20000);
		long granted = provider.sip.binding("alice").expiresAt;
		// Refreshed at half the granted 2 s: still bound after 3 s, and for longer.
		host.run(3000);
		assertTrue(provider.sip.binding("alice").expiresAt > granted);
		// Back to a long grant, so once the next refresh lands, a lost binding can only come from
		// the app un-registering.
		provider.maxExpires = 3600;
		host.run(1500);
		network(false);
		assertTrue(waitFor(() -> provider.sip.binding("alice") == null, 3000));
		network(true);
		assertTrue(waitFor(() -> provider.sip.binding("alice") != null, 5000));
		shadowOf(home(tabs)).clickMenuItem(R.id.menu_home_exit);
		assertTrue(waitFor(() -> provider.sip.binding("alice") == null, 3000));
	}

	/** Signed out stays signed out through network changes; Exit then frees the app's SIP port. */
	@Test
	public void signedOutStaysOut() throws IOException {
		send(startApp(), "alice", "alice123");
		Sunno tabs = host.runUntil(Sunno.class, 20000);
		// The UDP port alice registered from, checked at the end to be free again.
		int port = provider.sip.binding("alice").source.getPort();
		click(home(tabs), R.id.signInOutButton);
		assertTrue(waitFor(() -> provider.sip.binding("alice") == null, 3000));
		// A network-up broadcast must not sign a user back in after an explicit sign out.
		network(true);
		host.run(2000);
		assertNull(provider.sip.binding("alice"));
		shadowOf(home(tabs)).clickMenuItem(R.id.menu_home_exit);
		host.run(500);
		assertNull(host.top());
		// Binding that port succeeds only if Exit closed the app's SIP socket; otherwise the
		// constructor throws.
		new DatagramSocket(new InetSocketAddress("127.0.0.1", port)).close();
	}

	/**
	 * EXTRA_NO_CONNECTIVITY means no network, so up=false sends true.
	 */
	private static void network(boolean up) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
	}
}
