package com.alvavan.xmppclient;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvavan.sunno.AppHost;
import com.alvavan.sunno.JobTest;
import com.alvavan.sunno.Sunno;
import com.alvavan.xmppengine.Conversations;
import com.alvavan.xmppengine.XmppEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * IM job tests: a fresh prosody (stubs/prosody) for each test, the app signed in through its own
 * screens, and other users as plain XMPP clients on the same server.
 */
public abstract class ImTest extends JobTest {
	private final List<XMPPConnection> others = new ArrayList<XMPPConnection>();

	/** A fresh server, and the IM singletons as a newly started app process has them. */
	@Before
	public void startProsody() throws Exception {
		prosody("start");
		for (java.lang.reflect.Field f : new java.lang.reflect.Field[] { XmppEngine.class.getDeclaredField("instance"),
				Conversations.class.getDeclaredField("ref") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** The items of the list dialog shown last. */
	protected static List<String> dialogItems() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < d.getListView().getCount(); i++)
			items.add(String.valueOf(d.getListView().getItemAtPosition(i)));
		return items;
	}

	/** Picks the item with this text in the list dialog shown last. */
	protected void pickItem(String text) {
		assertTrue(dialogItems() + "", dialogItems().contains(text));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(dialogItems().indexOf(text));
		host.run(300);
	}

	@After
	public void closeClients() {
		for (XMPPConnection c : others)
			c.disconnect();
		host.close();
	}

	@AfterClass
	public static void stopProsody() throws Exception {
		prosody("stop");
	}

	private static void prosody(String command) throws Exception {
		assertTrue("prosody " + command, new ProcessBuilder("bash", "stubs/prosody/prosody.sh", command).inheritIO().start().waitFor() == 0);
	}

	/** Another user signed in with a plain XMPP client, available. */
	protected XMPPConnection other(String user) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSendPresence(false);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		c.login(user, provider.accounts.get(user, "password"), "test");
		others.add(c);
		c.getRoster();
		c.sendPacket(new Presence(Presence.Type.available));
		return c;
	}

	/** Makes two users each other's buddies on the server, b in a's groups. */
	protected void befriend(XMPPConnection a, XMPPConnection b, String... groups) throws Exception {
		a.getRoster().createEntry(bare(b), null, groups);
		b.getRoster().createEntry(bare(a), null, null);
		send(b, new Presence(Presence.Type.subscribed), bare(a));
		send(a, new Presence(Presence.Type.subscribed), bare(b));
		until(() -> a.getRoster().getPresence(bare(b)).isAvailable() && b.getRoster().getPresence(bare(a)).isAvailable(), 5000);
	}

	/** Makes the user a buddy of the one the app signs in as, before the app does. */
	protected XMPPConnection buddy(String user, String appUser, String... groups) throws Exception {
		XMPPConnection app = other(appUser);
		XMPPConnection c = other(user);
		befriend(app, c, groups);
		app.disconnect();
		return c;
	}

	protected static String bare(XMPPConnection c) {
		return org.jivesoftware.smack.util.StringUtils.parseBareAddress(c.getUser());
	}

	protected static void send(XMPPConnection c, Packet p, String to) {
		p.setTo(to);
		c.sendPacket(p);
	}

	protected static PacketCollector collect(XMPPConnection c, PacketFilter filter) {
		return c.createPacketCollector(filter);
	}

	/** Signs in from the splash screen and waits for IM to be signed in with the buddy list. */
	protected Sunno imSignIn(String user) {
		signIn(user, provider.accounts.get(user, "password"));
		Sunno sunno = host.runUntil(Sunno.class, 20000);
		until(() -> XmppEngine.getInstance().isConnected(), 15000);
		host.run(500);
		return sunno;
	}

	/** Shows a main tab (home, dialer, buddies, chats) and returns its activity. */
	protected Activity tab(Sunno sunno, String tag) {
		sunno.getTabHost().setCurrentTabByTag(tag);
		host.run(300);
		return sunno.getLocalActivityManager().getActivity(tag);
	}

	/** Runs the app until the condition holds; fails after the given time. */
	protected void until(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not met in " + millis + " ms", System.currentTimeMillis() < end);
			host.run(50);
		}
	}

	protected static String texts(Activity a) {
		return AppHost.texts(a.getWindow().getDecorView());
	}

	protected static String dialogTexts() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null ? "" : AppHost.texts(d.getWindow().getDecorView());
	}

	/** The first text field in the dialog shown last. */
	protected static EditText dialogEditText() {
		return editText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static EditText editText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (editText(((ViewGroup) v).getChildAt(i)) != null)
				return editText(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** The first view in the tree that shows exactly this text. */
	protected static View viewWithText(View v, String text) {
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static Notification notification(String words) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (String.valueOf(shadowOf(n).getContentText()).contains(words))
				return n;
		return null;
	}

	protected static boolean notified(String words) {
		return notification(words) != null;
	}

	/** Taps the notification whose text contains the given words. */
	protected void tapNotification(String words) throws Exception {
		notification(words).contentIntent.send();
		host.run(300);
	}
}
