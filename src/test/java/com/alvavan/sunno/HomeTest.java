/*
 * Drives the Home tab of the main tabs against the seeded accounts. The first test covers bob's
 * rows, his banner and the menu's About and Settings. The second covers the sign-in/out toggle,
 * with the Settings item enabled only while signed in. The third covers a refresh refused once
 * carol's password changes on the server. Rows are looked up by their label text, and options
 * menus are built directly on the activity.
 */
package com.alvavan.sunno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alvavan.sip.activity.Settings;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** J4: the Home tab's rows, advert, sign in/out toggle and menu. */
public class HomeTest extends JobTest {
	@Test
	public void showsTheAccount() {
		send(startApp(), "bob", "bob123");
		HomeActivity home = home(host.runUntil(Sunno.class, 20000));
		// The rows fill in after sign-in, so the test waits for the forwarding row before reading
		// any row.
		assertTrue(waitFor(() -> row(home, "Call Forwarding On") != null, 5000));
		TextView balance = row(home, "Balance").findViewById(R.id.genericListDetailTextView);
		assertEquals("USD 0.25", balance.getText().toString());
		// The balance detail is expected in red, rgb(200, 0, 0).
		assertEquals(Color.rgb(200, 0, 0), balance.getCurrentTextColor());
		View forward = row(home, "Call Forwarding On");
		assertEquals("20s", ((TextView) forward.findViewById(R.id.genericListDetailTextView)).getText().toString());
		assertEquals("6591239999", ((TextView) forward.findViewById(R.id.genericListInfoTextView)).getText().toString());
		WebView banner = home.findViewById(R.id.webkit);
		// The banner loads asynchronously; its URL carries the signed-in username.
		assertTrue(waitFor(() -> "http://127.0.0.1:8080/banner?username=bob".equals(shadowOf(banner).getLastLoadedUrl()), 5000));
		assertEquals(View.VISIBLE, banner.getVisibility());

		shadowOf(home).clickMenuItem(R.id.menu_home_about);
		assertTrue(AppHost.texts(host.runUntil(About.class, 2000).getWindow().getDecorView()).contains("Version 1.0.0"));
		// Finishing About makes the main tabs top() again, and the next step destroys About.
		host.top().finish();
		shadowOf(home).clickMenuItem(R.id.menu_home_settings);
		assertNotNull(host.runUntil(Settings.class, 2000));
	}

	@Test
	public void toggleSignsOutAndIn() throws IOException {
		// IM hidden: the toggle signs in only while no IM connection is up.
		provider.accounts.set("bob", "settings", "feature/im@display=hide");
		send(startApp(), "bob", "bob123");
		HomeActivity home = home(host.runUntil(Sunno.class, 20000));
		ToggleButton toggle = home.findViewById(R.id.signInOutButton);
		// A checked toggle stands for signed in, and the test waits for it before reading the
		// menu.
		assertTrue(waitFor(() -> toggle.isChecked(), 2000));
		assertTrue(settingsEnabled(home));
		toggle.performClick();
		// The first click must both drop bob's registration and uncheck the toggle.
		assertTrue(waitFor(() -> provider.sip.binding("bob") == null && !toggle.isChecked(), 3000));
		assertFalse(settingsEnabled(home));
		toggle.performClick();
		assertTrue(waitFor(() -> provider.sip.binding("bob") != null, 20000));
	}

	/** The password changed at the server: the next refresh is refused with cause 8250, which Home names. */
	@Test
	public void refusedRefreshShowsTheCause() throws IOException {
		// A short maxExpires brings the next refresh, the one the password change breaks, inside
		// the 5-second wait below.
		provider.maxExpires = 2;
		send(startApp(), "carol", "carol123");
		HomeActivity home = home(host.runUntil(Sunno.class, 20000));
		provider.accounts.set("carol", "password", "changed");
		// AppHost.texts joins the row's visible texts as "[text]" pieces, so the row ends with the
		// cause text followed by Failed.
		assertTrue(waitFor(() -> AppHost.texts(home.findViewById(R.id.homeRowOne)).endsWith("[Invalid password] [Failed]"), 5000));
	}

	/** The Home list's row with that label, or null. */
	private static View row(HomeActivity home, String label) {
		// Only laid-out child views are scanned, not every adapter item, so null can also mean the
		// row has not been drawn yet; waitFor at the first test relies on that.
		ListView list = home.findViewById(R.id.homeListView);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (label.equals(((TextView) row.findViewById(R.id.genericListTextView)).getText().toString()))
				return row;
		}
		return null;
	}

	private static boolean settingsEnabled(HomeActivity home) {
		// A fresh menu run through both create and prepare gives the enabled state
		// onPrepareOptionsMenu sets, without opening any menu.
		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menu_home_settings).isEnabled();
	}
}
