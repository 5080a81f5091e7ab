/*
 * Signs alice in, opens the invite screen from the buddies tab menu and sends one message to two
 * comma-separated addresses. It then checks the result line for each address, that no progress
 * dialog is left showing, and what the test provider recorded for alice.
 */
package com.alvavan.xmppclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.alvavan.sunno.R;
import com.alvavan.sunno.Sunno;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InviteFriendTest extends ImTest {
	@Test
	public void invitesFriendsByMail() {
		Sunno sunno = imSignIn("alice");
		shadowOf(tab(sunno, "buddies")).clickMenuItem(R.id.menuInviteFriends);
		Activity invite = host.runUntil(InviteFriendActivity.class, 3000);
		((EditText) invite.findViewById(R.id.to)).setText("dan@example.com, eve@example.com");
		((EditText) invite.findViewById(R.id.message)).setText("Join me on Sunno");
		click(invite, R.id.send_button);
		// Waits on the second address, then only asserts the first, since both results appear in
		// the same dialog text.
		until(() -> dialogTexts().contains("eve@example.com :Sent"), 5000);
		assertTrue(dialogTexts(), dialogTexts().contains("dan@example.com :Sent"));
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown instanceof ProgressDialog && shown.isShowing());
		// The provider keeps the addresses joined by commas, without the space that followed the
		// comma in the field.
		assertEquals("dan@example.com,eve@example.com", provider.accounts.get("alice", "invited"));
	}
}
