package com.alvavan.sunno;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import provider.Provider;

/**
 * Base of the job tests: a fresh data folder as a device has it, the provider stand-in in-process on
 * a copy of the seeded accounts, and the host that runs the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class JobTest {
	protected Provider provider;
	protected AppHost host;
	protected Path accounts;

	@Before
	public void startHost() throws Exception {
		for (File f : new File(AppHost.DATA_DIR).listFiles() == null ? new File[0] : new File(AppHost.DATA_DIR).listFiles())
			f.delete();
		accounts = Files.createTempFile("accounts", ".txt");
		Files.copy(Path.of("stubs/provider/accounts.txt"), accounts, StandardCopyOption.REPLACE_EXISTING);
		provider = Provider.start(accounts);
		host = new AppHost(System.out);
	}

	@After
	public void stopHost() {
		SunnoFactory.halt();
		if (provider != null)
			provider.stop();
	}

	/** Splash, then the sign-in form filled and sent; returns the screen the app reaches. */
	protected Activity signIn(String user, String password) {
		host.launch(SplashScreen.class);
		RegisterActivity register = host.runUntil(RegisterActivity.class, 8000);
		((EditText) register.findViewById(R.id.registerUsernameEditText)).setText(user);
		((EditText) register.findViewById(R.id.registerPasswordEditText)).setText(password);
		register.findViewById(R.id.registerSignInButton).performClick();
		return register;
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}
}
