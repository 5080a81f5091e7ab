package com.alvavan.sunno;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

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

	/** The launcher's splash, ended by a touch as a user would; returns the sign-in screen. */
	protected RegisterActivity startApp() {
		Activity splash = host.launch(SplashScreen.class);
		host.run(200);
		splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		return host.runUntil(RegisterActivity.class, 3000);
	}

	/** Fills the sign-in form and presses Sign in. */
	protected static void send(RegisterActivity register, String user, String password) {
		((EditText) register.findViewById(R.id.registerUsernameEditText)).setText(user);
		((EditText) register.findViewById(R.id.registerPasswordEditText)).setText(password);
		click(register, R.id.registerSignInButton);
	}

	/** Runs the host until the condition holds or the time is over; returns the condition. */
	protected boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			host.run(50);
		return condition.getAsBoolean();
	}

	/** The texts of the dialog shown last (title, message, buttons), or "". */
	protected static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : AppHost.texts(d.getWindow().getDecorView());
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the alert shown last. */
	protected static void clickDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
	}

	/** The Home tab's screen of the main tabs. */
	protected static HomeActivity home(Sunno tabs) {
		return (HomeActivity) tabs.getLocalActivityManager().getActivity("home");
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}
}
