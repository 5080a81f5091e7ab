/*
 * Signs carol in with account settings that set the IM feature's display, then reads each tab's
 * label and view class. With disable, the Buddies and Chats tabs stay but are greyed. With hide,
 * they are absent. Signing out also greys Dialer.
 */
package com.alvavan.sunno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J3: the main tabs, greyed or hidden by the registration and the IM feature. */
public class TabsTest extends JobTest {
	@Test
	public void tabsFollowRegistrationAndIm() throws IOException {
		provider.accounts.set("carol", "settings", "feature/im@display=disable");
		send(startApp(), "carol", "carol123");
		Sunno tabs = host.runUntil(Sunno.class, 20000);
		assertEquals("Home TabView, Dialer TabView, Buddies DisableTabView, Chats DisableTabView", tabs(tabs));
		click(home(tabs), R.id.signInOutButton);
		// After sign out only Home stays usable. Only the start of the string is compared.
		assertTrue(waitFor(() -> tabs(tabs).startsWith("Home TabView, Dialer DisableTabView,"), 3000));
	}

	@Test
	public void hiddenImHasNoImTabs() throws IOException {
		provider.accounts.set("carol", "settings", "feature/im@display=hide");
		send(startApp(), "carol", "carol123");
		assertEquals("Home TabView, Dialer TabView", tabs(host.runUntil(Sunno.class, 20000)));
	}

	/** Each tab's label and whether it is usable (TabView) or greyed (DisableTabView). */
	private static String tabs(Sunno s) {
		// Builds entries such as "Home TabView" from the label text and the tab view's simple
		// class name.
		TabWidget w = s.getTabHost().getTabWidget();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < w.getTabCount(); i++) {
			View v = w.getChildTabViewAt(i);
			l.add(((TextView) v.findViewById(R.id.tabTextView)).getText() + " " + v.getClass().getSimpleName());
		}
		return String.join(", ", l);
	}
}
