/*
 * Signs alice in to IM through ImTest helpers and drives the Buddies tab and the screens it opens.
 * Each result is checked both in the views and on the XMPP connections of the other users. buddy
 * gives alice a roster entry for another user, optionally in a group, and returns that user's
 * connection. other returns a connection for a user with no such entry. Helpers such as until,
 * texts and pickItem poll the views or pick from the latest dialog.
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
import android.widget.ImageView;
import android.widget.ListView;

import com.alvavan.sip.activity.InCallNew;
import com.alvavan.sip.activity.Peer;
import com.alvavan.sunno.R;
import com.alvavan.sunno.Sunno;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Test;

public class BuddiesTest extends ImTest {
	@Test
	public void listsBuddiesFlatAndGroupedWithSearchAndPresence() throws Exception {
		buddy("bob", "alice", "Friends");
		// Carol's connection is closed so she shows offline while bob stays online.
		buddy("carol", "alice").disconnect();
		Sunno sunno = imSignIn("alice");
		Activity buddies = tab(sunno, "buddies");
		until(() -> texts(buddies).contains("carol"), 3000);
		assertEquals(R.drawable.list_status_online, presenceIcon(buddies, "bob"));
		assertEquals(R.drawable.list_status_offline, presenceIcon(buddies, "carol"));
		((EditText) buddies.findViewById(R.id.searchBuddyListView)).setText("Bo");
		// Gives the filter time to run before the list is read.
		host.run(300);
		assertTrue(texts(buddies).contains("bob"));
		assertFalse(texts(buddies).contains("carol"));
		((EditText) buddies.findViewById(R.id.searchBuddyListView)).setText("");

		shadowOf(buddies).clickMenuItem(R.id.menuManageGroups);
		Activity groups = host.runUntil(ManageGroupsActivity.class, 3000);
		// Checking the box turns on grouping. Carol, added with no group, falls under Others.
		click(groups, R.id.manageGroupsCheckBox);
		host.back();
		String grouped = texts(buddies);
		// Each group header comes before its buddy, and Friends comes before Others.
		assertTrue(grouped, grouped.indexOf("Friends") < grouped.indexOf("bob") && grouped.indexOf("Others") < grouped.indexOf("carol")
				&& grouped.indexOf("Friends") < grouped.indexOf("Others"));
	}

	@Test
	public void buddyInfoCallsChatsRenamesMovesAndDeletes() throws Exception {
		buddy("bob", "alice");
		buddy("carol", "alice", "Work");
		// A SIP peer for bob registers so the call from the info screen has someone to ring.
		Peer bobPhone = new Peer("bob");
		bobPhone.register("bob123");
		Sunno sunno = imSignIn("alice");
		Activity buddies = tab(sunno, "buddies");
		until(() -> texts(buddies).contains("bob"), 3000);
		BuddyInfoActivity info = openInfo(buddies, "bob");

		// The info list rows by position: 0 calls, 1 opens a chat, 2 moves to a group.
		shadowOf((ListView) info.findViewById(R.id.buddyInfoListView)).performItemClick(0);
		Activity call = host.runUntil(InCallNew.class, 5000);
		until(() -> bobPhone.events.contains("incoming"), 5000);
		click(call, R.id.endButton);
		until(call::isFinishing, 5000);
		// Once the call screen has closed, bob's SIP side is stopped.
		bobPhone.sip.halt();
		shadowOf((ListView) info.findViewById(R.id.buddyInfoListView)).performItemClick(1);
		// The chat row opens ChatActivity with bob's full JID.
		assertEquals("bob@localhost", host.runUntil(ChatActivity.class, 3000).getIntent().getStringExtra("buddyJid"));
		host.back();

		click(info, R.id.buddyInfoDisplayName);
		Activity rename = host.runUntil(BuddyDisplayNameActivity.class, 3000);
		((EditText) rename.findViewById(R.id.editBuddyDisplayNameEditText)).setText("Bobby");
		click(rename, R.id.editBuddyDisplayNameSaveButton);
		// Saving the name returns to the info screen.
		host.runUntil(BuddyInfoActivity.class, 3000);
		shadowOf((ListView) info.findViewById(R.id.buddyInfoListView)).performItemClick(2);
		pickItem("Work");
		assertTrue(texts(info), texts(info).contains("Work"));
		// A second connection as alice reads the roster from the server, so the rename and the
		// move must have been sent, not only shown.
		XMPPConnection alice = other("alice");
		until(() -> "Bobby".equals(alice.getRoster().getEntry("bob@localhost").getName())
				&& alice.getRoster().getEntry("bob@localhost").getGroups().iterator().next().getName().equals("Work"), 5000);

		click(info, R.id.buddyInfoDeleteButton);
		// Delete asks first; the positive button confirms, and the entry must leave both the
		// server roster and the list.
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		host.run(300);
		until(() -> alice.getRoster().getEntry("bob@localhost") == null, 5000);
		until(() -> !texts(buddies).contains("Bobby"), 3000);
	}

	@Test
	public void addsBuddyWithGreetingInGroup() throws Exception {
		buddy("bob", "alice", "Friends");
		XMPPConnection carol = other("carol");
		// Collects every presence reaching carol, from which the subscribe request is picked.
		PacketCollector requests = collect(carol, new PacketTypeFilter(Presence.class));
		Sunno sunno = imSignIn("alice");
		Activity buddies = tab(sunno, "buddies");
		shadowOf(buddies).clickMenuItem(R.id.menuAddBuddy);
		Activity add = host.runUntil(AddBuddyActivity.class, 3000);
		((EditText) add.findViewById(R.id.addBuddyUsernameEditText)).setText("carol");
		((EditText) add.findViewById(R.id.addBuddyGreetingEditText)).setText("Hi Carol");
		click(add, R.id.addBuddyGroupNameView);
		pickItem("Friends");
		assertTrue(texts(add), texts(add).contains("Friends"));
		click(add, R.id.addBuddyButton);
		Presence request;
		// Skips presences that are not subscribe. If none comes within 5 s, nextResult returns
		// null and getType throws, failing the test.
		do
			request = (Presence) requests.nextResult(5000);
		while (request.getType() != Presence.Type.subscribe);
		// The greeting travels as the subscribe presence's status.
		assertEquals("Hi Carol", request.getStatus());
		// Carol accepts and then asks back, so the subscription becomes mutual and alice sees her
		// online.
		send(carol, new Presence(Presence.Type.subscribed), "alice@localhost");
		send(carol, new Presence(Presence.Type.subscribe), "alice@localhost");
		until(() -> texts(buddies).contains("carol") && presenceIcon(buddies, "carol") == R.drawable.list_status_online, 5000);
		until(() -> carol.getRoster().getEntry("alice@localhost") != null
				&& carol.getRoster().getEntry("alice@localhost").getType() == RosterPacket.ItemType.both, 5000);
		// The group chosen on the add form is stored on the engine's buddy.
		assertEquals("Friends", com.alvavan.xmppengine.XmppEngine.getInstance().locateBuddy("carol@localhost").getGroupName());
	}

	@Test
	public void acceptsAndRejectsBuddyRequests() throws Exception {
		XMPPConnection carol = other("carol"), bob = other("bob");
		imSignIn("alice");
		// Made before the request, so alice's answer to carol cannot be missed.
		PacketCollector toCarol = collect(carol, new PacketTypeFilter(Presence.class));
		Presence request = new Presence(Presence.Type.subscribe);
		request.setStatus("Let's talk");
		send(carol, request, "alice@localhost");
		until(() -> notified("carol wants to add you."), 5000);
		tapNotification("carol wants to add you.");
		host.runUntil(DialogActivity.class, 3000);
		// The request's status text appears on its own line after the notice.
		assertTrue(dialogTexts(), dialogTexts().contains("carol wants to add you to his/her buddylist.\nLet's talk"));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		host.run(300);
		Presence answer;
		// Accepting answers carol with subscribed.
		do
			answer = (Presence) toCarol.nextResult(5000);
		while (answer.getType() != Presence.Type.subscribed);

		PacketCollector toBob = collect(bob, new PacketTypeFilter(Presence.class));
		send(bob, new Presence(Presence.Type.subscribe), "alice@localhost");
		until(() -> notified("bob wants to add you."), 5000);
		tapNotification("bob wants to add you.");
		host.runUntil(DialogActivity.class, 3000);
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		host.run(300);
		do
			answer = (Presence) toBob.nextResult(5000);
		while (answer.getType() != Presence.Type.unsubscribed);
	}

	/**
	 * The name's TextView sits two levels below the list row, so its grandparent is the row view
	 * that performItemClick needs.
	 */
	private BuddyInfoActivity openInfo(Activity buddies, String name) {
		View row = viewWithText(buddies.getWindow().getDecorView(), name);
		ListView list = (ListView) buddies.findViewById(R.id.buddyListView);
		list.performItemClick((View) row.getParent().getParent(), list.getPositionForView(row), 0);
		return host.runUntil(BuddyInfoActivity.class, 3000);
	}

	/**
	 * Finds the same row and reads which drawable resource set its presence icon.
	 */
	static int presenceIcon(Activity a, String name) {
		View row = (View) viewWithText(a.getWindow().getDecorView(), name).getParent().getParent();
		return shadowOf(((ImageView) row.findViewById(R.id.presenceImage)).getDrawable()).getCreatedFromResId();
	}
}
