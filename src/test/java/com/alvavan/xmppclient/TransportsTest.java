/*
 * Walks a gateway registration at msn.localhost through the app's transport screens from start to
 * finish. bob registers with the gateway himself on a plain client. alice registers through the
 * form, sees the transport signed in, adds bob by his gateway address and gets his message as a
 * notification. She then signs the transport out and back in, and finally deletes the
 * registration, which must also remove the gateway buddy. register reads the gateway's
 * registration fields so state can be checked from outside the app.
 */
package com.alvavan.xmppclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alvavan.sunno.R;
import com.alvavan.sunno.Sunno;
import com.alvavan.xmppengine.XmppEngine;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.junit.Test;

public class TransportsTest extends ImTest {
	/**
	 * Gateway addresses: the legacy account name with its @ escaped as \40, at the gateway domain.
	 */
	private static final String ALICE_MSN = "alice\\40hotmail.com@msn.localhost", BOB_MSN = "bob\\40hotmail.com@msn.localhost";

	@Test
	public void registersSignsInAndOutAddsBuddyChatsAndUnregisters() throws Exception {
		XMPPConnection bob = other("bob");
		// A registered key in the follow-up query shows the gateway accepted bob.
		assertTrue(register(bob, "bob@hotmail.com", "pw").containsKey("registered"));
		send(bob, new Presence(Presence.Type.available), "msn.localhost");
		// Opened before alice acts, so no presence sent to bob is missed.
		PacketCollector toBob = collect(bob, new PacketTypeFilter(Presence.class));
		Sunno sunno = imSignIn("alice");
		Activity buddies = tab(sunno, "buddies");
		shadowOf(buddies).clickMenuItem(R.id.menuTransports);
		Activity list = host.runUntil(TransportsActivity.class, 3000);
		for (String name : new String[] { "AIM", "Google Talk", "ICQ", "MSN", "Yahoo Messenger" })
			assertTrue(texts(list), texts(list).contains("[" + name + "]"));

		tapRow(list, "MSN");
		Activity form = host.runUntil(RegisterTransportActivity.class, 3000);
		((EditText) form.findViewById(R.id.registerTransportUsernameEditText)).setText("alice@hotmail.com");
		((EditText) form.findViewById(R.id.registerTransportPasswordEditText)).setText("secret");
		click(form, R.id.registerTransportSaveButton);
		// The registration result comes in a dialog activity; its neutral button closes it.
		host.runUntil(DialogActivity.class, 5000);
		assertTrue(dialogTexts(), dialogTexts().contains("[MSN] [You are registered with MSN as alice@hotmail.com.]"));
		dialogButton(DialogInterface.BUTTON_NEUTRAL);
		host.run(300);
		// Waits for the engine's own transport state first, then for the list row to say Signed
		// in.
		until(() -> XmppEngine.getInstance().locateTransport("msn.localhost").isOnline(), 5000);
		until(() -> texts(list).contains("[MSN] [alice@hotmail.com] [Signed in]"), 3000);

		shadowOf(buddies).clickMenuItem(R.id.menuAddBuddy);
		Activity add = host.runUntil(AddBuddyActivity.class, 3000);
		click(add, R.id.addBuddyTransportView);
		pickItem("MSN");
		((EditText) add.findViewById(R.id.addBuddyUsernameEditText)).setText("bob@hotmail.com");
		click(add, R.id.addBuddyButton);
		// Skips the other presences bob receives until the subscription request arrives.
		Presence request;
		while ((request = (Presence) toBob.nextResult(5000)).getType() != Presence.Type.subscribe)
			;
		// The request comes from alice's gateway address, since bob was added through the gateway.
		assertEquals(ALICE_MSN, request.getFrom());
		// bob accepts and subscribes back, so presence flows both ways and alice's list can show
		// him online.
		send(bob, new Presence(Presence.Type.subscribed), ALICE_MSN);
		send(bob, new Presence(Presence.Type.subscribe), ALICE_MSN);
		until(() -> texts(buddies).contains("bob@hotmail.com")
				&& BuddiesTest.presenceIcon(buddies, "bob@hotmail.com") == R.drawable.list_status_online, 5000);

		Message hi = new Message(ALICE_MSN, Message.Type.chat);
		hi.setBody("Hi from MSN");
		bob.sendPacket(hi);
		until(() -> notified("bob@hotmail.com has a message for you."), 5000);

		// The sign-in/out button sits in the row two levels above the name text view, the same row
		// tapRow clicks.
		View toggle = ((View) viewWithText(list.getWindow().getDecorView(), "MSN").getParent().getParent()).findViewById(R.id.transportListSignInOutButton);
		toggle.performClick();
		// Sign-out must both make alice's gateway address unavailable to bob and mark the engine's
		// transport offline.
		until(() -> !bob.getRoster().getPresence(ALICE_MSN).isAvailable() && !XmppEngine.getInstance().locateTransport("msn.localhost").isOnline(), 5000);
		toggle.performClick();
		until(() -> bob.getRoster().getPresence(ALICE_MSN).isAvailable(), 5000);

		tapRow(list, "MSN");
		form = host.runUntil(RegisterTransportActivity.class, 3000);
		click(form, R.id.registerTransportDeleteButton);
		XMPPConnection alice = other("alice");
		// A second alice client polls the gateway until it no longer reports a registration.
		until(() -> !register(alice, null, null).containsKey("registered"), 5000);
		until(() -> !texts(buddies).contains("bob@hotmail.com"), 5000);
		assertFalse(texts(list).contains("alice@hotmail.com"));
	}

	private void tapRow(Activity list, String name) {
		View row = viewWithText(list.getWindow().getDecorView(), name);
		ListView view = (ListView) list.findViewById(R.id.transportListView);
		// The row is the grandparent of its name text view; the position comes from the list, so
		// the click hits that adapter item.
		view.performItemClick((View) row.getParent().getParent(), view.getPositionForView(row), 0);
	}

	/** Registers with the MSN gateway, or (null name) asks for the registration; returns its fields. */
	private static Map<String, String> register(XMPPConnection c, String name, String password) {
		Registration r = new Registration();
		r.setTo("msn.localhost");
		// A set carries username and password; without a name the request keeps the IQ's default
		// get type.
		if (name != null) {
			r.setType(IQ.Type.SET);
			Map<String, String> fields = new HashMap<String, String>();
			fields.put("username", name);
			fields.put("password", password);
			r.setAttributes(fields);
		}
		// Made before sending and keyed by packet ID, so only this request's answer is taken.
		PacketCollector answer = c.createPacketCollector(new PacketIDFilter(r.getPacketID()));
		c.sendPacket(r);
		IQ result = (IQ) answer.nextResult(5000);
		// After a set the fields are read back with a get, so both forms return the gateway's
		// current state.
		if (name != null)
			return register(c, null, null);
		// An error answer, or none within 5 seconds, gives an empty map, which reads as not
		// registered.
		return result instanceof Registration ? ((Registration) result).getAttributes() : new HashMap<String, String>();
	}
}
