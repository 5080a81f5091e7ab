package com.alvavan.sunno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import com.alvavan.util.CallLog;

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

	/** Leaves the app as a user does, so no screen's timer outlives the test into the next one. */
	@After
	public void stopHost() {
		host.close();
		SunnoFactory.halt();
		if (provider != null)
			provider.stop();
	}

	/** Splash, then the sign-in form filled and sent; returns the screen the app reaches. */
	protected Activity signIn(String user, String password) {
		host.launch(SplashScreen.class);
		RegisterActivity register = host.runUntil(RegisterActivity.class, 8000);
		send(register, user, password);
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

	/** The Home tab's screen of the main tabs. */
	protected static HomeActivity home(Sunno tabs) {
		return (HomeActivity) tabs.getLocalActivityManager().getActivity("home");
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}

	/** Signs in and waits until registered; returns the Home tab. */
	protected HomeActivity home(String user, String password) {
		signIn(user, password);
		Sunno sunno = host.runUntil(Sunno.class, 20000);
		for (long end = System.currentTimeMillis() + 10000; provider.sip.binding(user) == null
				&& System.currentTimeMillis() < end;)
			host.run(100);
		host.run(500);
		return (HomeActivity) sunno.getLocalActivityManager().getActivity("home");
	}

	/** Chooses an item of an activity's options menu. */
	protected static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
	}

	/** Taps the row at position of a list. */
	protected static void row(Activity a, int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) a.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Enters text into a field. */
	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The dialog shown last, or null. */
	protected static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The texts of the dialog shown last ("" when none shows). */
	protected static String dialogTexts() {
		return dialog() == null ? "" : AppHost.texts(dialog().getWindow().getDecorView());
	}

	/** Taps a button (DialogInterface.BUTTON_POSITIVE ...) of the alert shown last. */
	protected static void dialogButton(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
	}

	/** Runs until the app sent another app an intent whose data contains text; returns that data or null. */
	protected String awaitIntent(String text, long millis) {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; host.run(50))
			for (android.content.Intent i : host.otherIntents())
				if (i.getDataString() != null && i.getDataString().contains(text))
					return i.getDataString();
		return null;
	}

	/**
	 * Runs until the app's call log shows number as the last call placed, as Call History lists it;
	 * then ends that call, if it still runs, and waits until the app is idle. True if it was placed.
	 */
	protected boolean awaitCall(String number, long millis) {
		boolean placed = false;
		for (long end = System.currentTimeMillis() + millis; !placed && System.currentTimeMillis() < end; host.run(100)) {
			android.database.Cursor c = SunnoFactory.getCallMgr().getCallLog().getAllEvents(new String[] { CallLog.PHONE });
			placed = c.moveToFirst() && number.equals(c.getString(0));
			c.close();
		}
		if (SunnoFactory.getCallMgr().getCall() != null)
			SunnoFactory.getCallMgr().getCall().hangup();
		for (long end = System.currentTimeMillis() + 10000; !SunnoFactory.getCallMgr().isIdle()
				&& System.currentTimeMillis() < end;)
			host.run(100);
		host.run(200);
		return placed;
	}

	/** Runs until the shown dialog's texts contain text, or the time is over; returns its texts. */
	protected String awaitDialog(String text, long millis) {
		for (long end = System.currentTimeMillis() + millis; !dialogTexts().contains(text)
				&& System.currentTimeMillis() < end;)
			host.run(50);
		return dialogTexts();
	}
}
