package com.alvavan.sip;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alvavan.sip.ua.IUserListener;
import com.alvavan.sunno.SettingsServer;
import com.alvavan.sunno.SunnoFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's rules: the version check and the balance kept from an answer. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {
	private static final Path SETTINGS = Path.of("/data/data/com.alvavan.sunno/settings.xml");
	private final Context app = RuntimeEnvironment.getApplication();
	private User user;

	/** The bundled settings as the sign-in screen first loads them, and its user. */
	@Before
	public void start() throws IOException {
		Files.createDirectories(SETTINGS.getParent());
		Files.deleteIfExists(SETTINGS);
		SunnoFactory.loadConfigurations(app);
		SettingsServer.getInstance().processSettings(app, false);
		SunnoFactory.getInstance().initialise(app);
		user = SunnoFactory.getUser();
	}

	@After
	public void halt() {
		SunnoFactory.halt();
	}

	/** The app is 1.0.0; versions compare by number, part by part. */
	@Test
	public void versionStatus() throws IOException {
		assertEquals(1, status("1.0.1", "2.0.0"));
		assertEquals(2, status("1.0.0", "1.0.10"));
		assertEquals(3, status("0.9.99", "1.0.0"));
	}

	/** Settings without the upgrade versions leave the app latest. */
	@Test
	public void versionStatusWithoutUpgradeVersions() throws IOException {
		settings("min_version=\"1.0.0\" max_version=\"1.0.0\"", "");
		user.checkVersion();
		assertEquals(3, user.versionStatus);
	}

	/** Settings with another codec list keep each codec's frame size. */
	@Test
	public void audioSizeFollowsThePayloadWhateverTheSettingsOrder() throws IOException {
		settings("<codec payload=\"0\" frame=\"1\" />", "");
		user.updateConfiguration();
		assertEquals(20, user.getAudioSize(18));
		assertEquals(160, user.getAudioSize(8));
	}

	@Test
	public void balanceKeepsTwoDecimals() {
		int[] heard = { 0 };
		user.addListener(new IUserListener() {
			public void onOnline(boolean online, int cause) {
			}

			public void onProfileChange() {
				heard[0]++;
			}
		});
		user.setBalance("12.3456");
		assertEquals("12.34", user.getBalance());
		user.setBalance("7");
		user.setBalance("7");
		assertEquals("7", user.getBalance());
		assertEquals(3, heard[0]);
	}

	/** The status after a settings document with these upgrade versions (1 force, 2 recommend, 3 latest). */
	private int status(String min, String max) throws IOException {
		settings("min_version=\"1.0.0\" max_version=\"1.0.0\"", "min_version=\"" + min + "\" max_version=\"" + max + "\"");
		user.checkVersion();
		return user.versionStatus;
	}

	/** The bundled settings with one text replaced, as the settings server hands them to the app. */
	private void settings(String text, String replacement) throws IOException {
		String doc = new String(app.getAssets().open("default-android.xml").readAllBytes());
		Files.writeString(SETTINGS, doc.replace(text, replacement));
		SettingsServer.getInstance().processSettings(app, false);
	}
}
