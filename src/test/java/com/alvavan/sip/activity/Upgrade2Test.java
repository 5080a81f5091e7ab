/*
 * Checks the upgrade screen reached from Settings row 9. When carol's settings carry a max_version
 * above the app's 1.0.0, it offers the upgrade and sends another app an intent whose data contains
 * /upgrade. With alice's seeded settings it reports the latest version instead.
 */
package com.alvavan.sip.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.alvavan.sunno.JobTest;
import com.alvavan.sunno.R;
import com.alvavan.sunno.Sunno;

import org.junit.Test;

public class Upgrade2Test extends JobTest {
	/**
	 * Reaches Upgrade2 from an already signed-in app, going through the "home" tab's options menu
	 * and then Settings.
	 */
	private void openUpgrade2() {
		Sunno sunno = host.runUntil(Sunno.class, 20000);
		// Lets the tabs settle for two seconds before the Home tab is looked up.
		host.run(2000);
		menu(sunno.getLocalActivityManager().getActivity("home"), R.id.menu_home_settings);
		row(host.runUntil(Settings.class, 5000), R.id.listview_settings, 9);
		assertNotNull(host.runUntil(Upgrade2.class, 5000));
	}

	/** J26: a version below the settings' max_version is offered the upgrade page. */
	@Test
	public void offersTheUpgradePage() throws Exception {
		provider.accounts.set("carol", "settings", "upgrade@max_version=2.0.0");
		signIn("carol", "carol123");
		// Signing in shows its own new-version alert; dismissing it with the negative button
		// leaves the menu free to use.
		awaitDialog("New version is available", 10000);
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		openUpgrade2();
		assertTrue(dialogTexts().contains("New version is available. Please upgrade"));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		// awaitIntent looks only at intents aimed at other apps, so this passes only if the
		// positive button left the app.
		assertNotNull(awaitIntent("/upgrade", 2000));
	}

	/** At the latest version there is nothing to offer. */
	@Test
	public void saysLatestVersion() {
		signIn("alice", "alice123");
		openUpgrade2();
		assertTrue(dialogTexts().contains("You have the latest version 1.0.0"));
	}
}
