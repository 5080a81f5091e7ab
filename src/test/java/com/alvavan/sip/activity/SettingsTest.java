/*
 * Signs in, opens Settings from the Home menu and checks the feature list against the screen or
 * page each row opens. Rows are chosen by position, so the tests depend on the list's order and on
 * hidden features moving later rows up. Web pages are checked through the intents the host
 * records, and one page is fetched over HTTP. The content-app test installs the package through
 * the package manager shadow and sends PACKAGE_ADDED itself, then taps the row again.
 */
package com.alvavan.sip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.ListView;

import com.alvavan.sunno.AppHost;
import com.alvavan.sunno.HomeActivity;
import com.alvavan.sunno.JobTest;
import com.alvavan.sunno.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends JobTest {
	/**
	 * Each call signs in afresh and waits up to 5 s for Settings to open from the Home menu.
	 */
	private Settings open(String user, String password) {
		menu(home(user, password), R.id.menu_home_settings);
		return host.runUntil(Settings.class, 5000);
	}

	/**
	 * Taps the row at the given position and waits up to 5 s for the expected activity.
	 */
	private <T extends Activity> T openRow(Settings settings, int position, Class<T> screen) {
		row(settings, R.id.listview_settings, position);
		return host.runUntil(screen, 5000);
	}

	/** The rows of a list, all of them, as AppHost.texts shows texts. */
	private static String rows(ListView list) {
		// Views come from the adapter with no recycled view, so rows off screen count too. The
		// result is space-joined, as in "[Call Plans] [Fund Transfer]".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(' ').append(AppHost.texts(list.getAdapter().getView(i, null, list)));
		return sb.toString().trim();
	}

	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A non-200 reply is read from the error stream, and the status code is put in front
		// either way, as in "200 ..." checked below.
		try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
			return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** J18, J19, J22: every feature in the code's order; each row opens its screen or its page. */
	@Test
	public void eachFeatureOpensItsScreenOrPage() throws Exception {
		Settings settings = open("alice", "alice123");
		assertEquals("[Call Plans] [Fund Transfer] [Recharge] [Buy Credit] [Replace Account] [Sign Up] [Streaming] "
				+ "[Content] [Settings] [Version Update] [Help]",
				rows((ListView) settings.findViewById(R.id.listview_settings)));

		CallPlanSetting plans = openRow(settings, 0, CallPlanSetting.class);
		row(plans, R.id.listview_settings, 0);
		// The call-plan URL from the intent is fetched over HTTP to check that the page knows the
		// signed-in user.
		String page = get(awaitIntent("type=prepaid-info-wap", 5000));
		assertTrue(page, page.startsWith("200") && page.contains("Signed in as alice"));
		row(plans, R.id.listview_settings, 1);
		assertNotNull(awaitIntent("type=sub-info-wap", 5000));
		plans.finish();

		openRow(settings, 1, FundTransfer.class).finish();
		openRow(settings, 2, Recharge.class).finish();
		openRow(settings, 6, Streaming.class).finish();
		openRow(settings, 8, SubSettings.class).finish();
		host.run(100);
		row(settings, R.id.listview_settings, 3);
		assertNotNull(awaitIntent("type=buy-credit-wap", 5000));
		row(settings, R.id.listview_settings, 5);
		assertNotNull(awaitIntent("/signup", 5000));
		row(settings, R.id.listview_settings, 10);
		assertNotNull(awaitIntent("/help", 5000));
		// Replace Account is tapped after the other rows because, 2 s later, alice's SIP binding
		// must be gone from the provider.
		row(settings, R.id.listview_settings, 4);
		assertNotNull(awaitIntent("type=replace-account", 5000));
		host.run(2000);
		assertNull(provider.sip.binding("alice"));
		row(settings, R.id.listview_settings, 9);
		assertNotNull(host.runUntil(Upgrade2.class, 5000));
	}

	/** Hidden features leave the list and the rows after them keep their own screens; a disabled one shows greyed. */
	@Test
	public void hiddenFeaturesLeaveTheList() throws Exception {
		// Hiding Fund Transfer and Buy Credit leaves nine rows. The disabled feature is the
		// Content row, at position 5 after the shift.
		provider.accounts.set("carol", "settings",
				"feature/fund/transfer@display=hide,feature/buycredit@display=hide,feature/s-bounty@display=disable");
		Settings settings = open("carol", "carol123");
		ListView list = (ListView) settings.findViewById(R.id.listview_settings);
		assertEquals("[Call Plans] [Recharge] [Replace Account] [Sign Up] [Streaming] [Content] [Settings] "
				+ "[Version Update] [Help]", rows(list));
		assertFalse(list.getAdapter().isEnabled(5));
		assertTrue(list.getAdapter().isEnabled(4));
		// Recharge has moved from position 2 to 1 and Streaming from 6 to 4, yet each still opens
		// its own screen.
		openRow(settings, 1, Recharge.class).finish();
		openRow(settings, 4, Streaming.class).finish();
	}

	/** J24: the content app is downloaded and handed to the installer when missing; once installed it is launched. */
	@Test
	public void contentAppInstallsThenLaunches() {
		Settings settings = open("alice", "alice123");
		row(settings, R.id.listview_settings, 7);
		// Row 7 is Content. With the app missing, the apk download is recorded, followed by an
		// intent with the package-archive MIME type.
		String apk = awaitIntent("yuuzoo.apk", 10000);
		assertNotNull(apk);
		Intent install = host.otherIntents().get(host.otherIntents().size() - 1);
		assertEquals("application/vnd.android.package-archive", install.getType());

		// The installer adds the package it was given (the apk's own) and tells the apps.
		PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageArchiveInfo(Uri.parse(apk).getPath(), 0);
		// A launcher activity named after the package plus ".Main" gives the second tap something
		// to launch.
		ActivityInfo main = new ActivityInfo();
		main.packageName = info.packageName;
		main.name = info.packageName + ".Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main.getComponentName());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main.getComponentName(),
				new android.content.IntentFilter(Intent.ACTION_MAIN) {
					{
						addCategory(Intent.CATEGORY_LAUNCHER);
					}
				});
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)));
		host.run(500);
		row(settings, R.id.listview_settings, 7);
		host.run(500);
		long launches = host.otherIntents().stream().filter(i -> i.getComponent() != null
				&& i.getComponent().getPackageName().equals(info.packageName)).count();
		assertEquals(2, launches);
		// Launching the content app also finishes Settings.
		assertTrue(settings.isFinishing());
	}
}
