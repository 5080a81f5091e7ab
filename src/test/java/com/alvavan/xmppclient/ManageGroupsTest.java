/*
 * Drives the group management screen, opened from the buddies tab menu, and checks each change
 * against the group list a second plain client reads back from the account's server-side private
 * storage. The first test adds, renames and deletes a group and then toggles the show-groups
 * preference. The second feeds names that must be refused and checks both the toast and that the
 * engine's list stays at the default group. The stored lists checked here come back sorted, with
 * Others in each.
 */
package com.alvavan.xmppclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.alvavan.sunno.R;
import com.alvavan.sunno.Sunno;
import com.alvavan.xmppengine.GroupsPrivateData;
import com.alvavan.xmppengine.XmppEngine;

import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.PrivateDataManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ManageGroupsTest extends ImTest {
	@Test
	public void addsRenamesDeletesAndShowsGroupsKeptInPrivateStorage() throws Exception {
		ManageGroupsActivity groups = open();
		// A plain client on the same account, used only to read back what the app stored on the
		// server.
		XMPPConnection alice = other("alice");
		addGroup(groups, "Work");
		until(() -> stored(alice).equals(Arrays.asList("Others", "Work")), 5000);

		View row = viewWithText(groups.getWindow().getDecorView(), "Work");
		ListView list = (ListView) groups.findViewById(R.id.manageGroupsListView);
		// The row is the parent of the text view; its position comes from the list, so the click
		// matches that adapter item and opens the rename dialog.
		list.performItemClick((View) row.getParent(), list.getPositionForView(row), 0);
		dialogEditText().setText("Job");
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		host.run(300);
		until(() -> stored(alice).equals(Arrays.asList("Job", "Others")), 5000);
		// Each added group shows its name and a Delete button, while the Others row has no button.
		assertTrue(texts(groups), texts(groups).contains("[Job] [Delete] [Others]"));

		((View) viewWithText(groups.getWindow().getDecorView(), "Job").getParent()).findViewById(R.id.manageGroupsListItemButton).performClick();
		until(() -> stored(alice).equals(Arrays.asList("Others")), 5000);
		host.run(300);
		// With only Others left, the whole screen text is the title, the checkbox, that row and
		// the add button.
		assertEquals("[Sunno] [Show groups] [Others] [Add group]", texts(groups));

		click(groups, R.id.manageGroupsCheckBox);
		// The key is the user name followed by showGroups, so each account keeps its own setting.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(groups).getBoolean("aliceshowGroups", false));
	}

	@Test
	public void refusesInvalidAndDuplicateGroupNames() {
		ManageGroupsActivity groups = open();
		// Each pair is a name and the start of the toast it must produce: empty, containing &,
		// parentheses or a backslash, and a differently cased duplicate of Others.
		String[][] refused = { { "", "Please input group name." }, { "a&b", "The group name cannot contain" },
				{ "x(y)", "The group name cannot contain" }, { "back\\slash", "The group name cannot contain" },
				{ "others", "others is already in your groups." } };
		for (String[] name : refused) {
			addGroup(groups, name[0]);
			assertTrue(name[0], ShadowToast.getTextOfLatestToast().startsWith(name[1]));
			// Checked after every attempt, so no refused name can reach the engine's list
			// unnoticed.
			assertEquals(Arrays.asList("Others"), XmppEngine.getInstance().getGroupNames());
		}
	}

	private ManageGroupsActivity open() {
		Sunno sunno = imSignIn("alice");
		shadowOf(tab(sunno, "buddies")).clickMenuItem(R.id.menuManageGroups);
		return host.runUntil(ManageGroupsActivity.class, 3000);
	}

	private void addGroup(ManageGroupsActivity groups, String name) {
		click(groups, R.id.manageGroupsAddButton);
		dialogEditText().setText(name);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		host.run(300);
	}

	private static List<String> stored(XMPPConnection c) {
		try {
			// Checked exceptions become assertion errors so this can run inside the lambda
			// conditions.
			return ((GroupsPrivateData) new PrivateDataManager(c).getPrivateData("mrtalk", "mrtalk:roster:groups")).getGroups();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
