package com.alvavan.sunno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.google.android.gcm.GCMRegistrar;

/**
 * The host's part of Android under Robolectric, for the start command and the job tests: it runs the
 * main looper while the app's own threads work, starts each activity the app asks for, hands results
 * back to the activity that asked for them, destroys finished activities, and prints each screen
 * reached (the activity and the texts it shows).
 */
public class AppHost {
	/** The app's data folder as the device has it (SettingsServer.PATH). */
	public static final String DATA_DIR = "/data/data/com.alvavan.sunno/";

	private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
	private final List<Intent> otherIntents = new ArrayList<>();
	private final List<Activity> started = new ArrayList<>();
	/** Each started activity with the activity that started it and its request code (-1: no result). */
	private final List<Object[]> callers = new ArrayList<>();
	/** The app's services the host has created, by class name; each keeps running once started. */
	private final Map<String, Service> services = new HashMap<>();
	private final List<ActivityController<? extends Activity>> unstarted = new ArrayList<>();
	private int startId;
	private final PrintStream out;
	private String lastScreen = "";
	private Dialog lastDialog;

	public AppHost(PrintStream out) {
		this.out = out;
		new File(DATA_DIR).mkdirs();
		// sounds (the ringback) play as on a device
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	/** Starts the activity an intent names, as the launcher or the system would. */
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			running.add(controller);
			started.add(controller.get());
			// As on Android, an activity that finishes in onCreate is neither started nor resumed.
			if (controller.create().get().isFinishing())
				unstarted.add(controller);
			else
				controller.start().postCreate(null).resume().visible().topActivityResumed(true);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity launch(Class<? extends Activity> cls) {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls)));
	}

	/** Runs the main looper for about the given time, while the app's threads work for real. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs until the given activity class is on top, or the time is over; returns it or null. */
	public <T extends Activity> T runUntil(Class<T> cls, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			run(20);
			Activity top = top();
			if (cls.isInstance(top))
				return cls.cast(top);
		}
		return null;
	}

	public Activity top() {
		for (int i = running.size() - 1; i >= 0; i--) {
			Activity a = running.get(i).get();
			if (!a.isFinishing())
				return a;
		}
		return null;
	}

	/**
	 * GCM's part: a push message for a device token reaches the device that holds the token as a
	 * RECEIVE broadcast with the message's data (key, value, ...). Returns false when the token is
	 * not this device's.
	 */
	public boolean push(String token, String... data) {
		if (!token.equals(GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication())))
			return false;
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(RuntimeEnvironment.getApplication().getPackageName());
		for (int i = 0; i + 1 < data.length; i += 2)
			intent.putExtra(data[i], data[i + 1]);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		return true;
	}

	/** Whether the app has started an activity of this class, though it may have closed since. */
	public boolean started(Class<? extends Activity> cls) {
		for (Activity a : started)
			if (cls.isInstance(a))
				return true;
		return false;
	}

	/** Every activity started so far, in order (finished ones too). */
	public List<Activity> started() {
		return started;
	}

	/** Finishes and destroys every activity still running, as leaving the app does. */
	public void close() {
		for (ActivityController<? extends Activity> c : running)
			c.get().finish();
		step();
	}

	/** Leaves the top activity as the Back key does: it finishes, and the one below it resumes. */
	public void back() {
		running.get(running.size() - 1).get().finish();
		step();
		if (!running.isEmpty())
			running.get(running.size() - 1).pause().resume();
		run(300);
	}

	/** Intents for other apps (browser, dialer, installer ...) that the app sent. */
	public List<Intent> otherIntents() {
		return otherIntents;
	}

	private void step() {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			ComponentName c = next.getComponent() != null ? next.getComponent()
					: next.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
			if (c != null && c.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				Activity caller = top();
				// A tab screen's request comes from its tab shown, and Android hands the result back to that tab.
				if (caller instanceof ActivityGroup && ((ActivityGroup) caller).getLocalActivityManager().getCurrentActivity() != null)
					caller = ((ActivityGroup) caller).getLocalActivityManager().getCurrentActivity();
				int request = -1;
				if (caller != null) {
					ShadowActivity.IntentForResult forResult = shadowOf(caller).getNextStartedActivityForResult();
					if (forResult != null)
						request = forResult.requestCode;
				}
				Activity started = start(new Intent(next).setComponent(c));
				callers.add(new Object[] { started, caller, request });
			} else {
				otherIntents.add(next);
				out.println("-- intent for another app: " + next.getAction() + " " + next.getData());
			}
		}
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			startService(next);
		for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
			Activity a = c.get();
			// A tab's activity that finishes finishes the tab screen too, as a child's finish() does.
			Activity tab = a instanceof ActivityGroup ? ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity() : null;
			if (tab != null && tab.isFinishing())
				a.finish();
			if (a.isFinishing()) {
				running.remove(c);
				(unstarted.remove(c) ? c : c.pause().stop()).destroy();
				for (Object[] link : callers)
					if (link[0] == a && (Integer) link[2] >= 0 && !((Activity) link[1]).isFinishing()) {
						ShadowActivity s = shadowOf(a);
						shadowOf((Activity) link[1]).receiveResult(a.getIntent(), s.getResultCode(), s.getResultIntent());
					}
			}
		}
		print();
	}

	/** Starts a service the app asked for as the system would: created once, then handed each start. */
	private void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		Service service = services.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, service);
		}
		service.onStartCommand(intent, 0, ++startId);
	}

	private void print() {
		Activity top = top();
		if (top == null)
			return;
		String screen = "== " + top.getClass().getSimpleName() + ": " + texts(top.getWindow().getDecorView());
		if (!screen.equals(lastScreen)) {
			lastScreen = screen;
			out.println(screen);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d != lastDialog && d.isShowing()) {
			lastDialog = d;
			out.println("   dialog: " + texts(d.getWindow().getDecorView()));
		}
	}

	/** The texts a view tree shows, in order. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0)
				sb.append(" [").append(t).append(']');
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
