/*
 * Checks what bob, on a plain client, sees of the app user's presence. bob is made alice's buddy
 * before the app signs in as alice. The tests then watch bob's roster for alice coming online and
 * going offline on sign-out, for away mode with a status note, and for the photo hash carried in
 * the vcard-temp:x:update extension of her presence. A small content provider defined here answers
 * a picture pick with only a display name column.
 */
package com.alvavan.xmppclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;

import com.alvavan.sunno.R;
import com.alvavan.sunno.Sunno;
import com.alvavan.xmppengine.XmppEngine;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OnlineStatusTest extends ImTest {
	@Test
	public void imSignsInWithSipAndOutOnSignOut() throws Exception {
		XMPPConnection bob = buddy("bob", "alice");
		Sunno sunno = imSignIn("alice");
		// alice's presence must reach bob, not just the app's own status text.
		until(() -> bob.getRoster().getPresence("alice@localhost").isAvailable(), 5000);
		assertTrue(texts(sunno), texts(sunno).contains("Online"));

		click(tab(sunno, "home"), R.id.signInOutButton);
		// bob must see alice unavailable before the app's text is checked for losing Online.
		until(() -> !bob.getRoster().getPresence("alice@localhost").isAvailable(), 8000);
		until(() -> !texts(sunno).contains("Online"), 3000);
		assertFalse(XmppEngine.getInstance().isConnected());
	}

	@Test
	public void buddySeesPresenceStatusAndAvatar() throws Exception {
		XMPPConnection bob = buddy("bob", "alice");
		Sunno sunno = imSignIn("alice");
		click(tab(sunno, "home"), R.id.homeRowOne);
		OnlineStatus status = host.runUntil(OnlineStatus.class, 3000);
		click(status, R.id.radioButtonAway);
		((EditText) status.findViewById(R.id.onlineStatusEditText)).setText("At lunch");
		click(status, R.id.onlineStatusSaveButton);
		// Mode and note are saved together, so one presence gives bob's roster both the away mode
		// and the status.
		until(() -> bob.getRoster().getPresence("alice@localhost").getMode() == Presence.Mode.away, 5000);
		assertEquals("At lunch", bob.getRoster().getPresence("alice@localhost").getStatus());
		until(() -> texts(sunno).contains("At lunch"), 3000);

		click(tab(sunno, "home"), R.id.homeRowOne);
		status = host.runUntil(OnlineStatus.class, 3000);
		click(status, R.id.onlineStatusAvatarImage);
		File png = File.createTempFile("avatar", ".png");
		// An 80 by 80 RGB image written as PNG gives the picker a real file to return.
		ImageIO.write(new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB), "png", png);
		// The avatar click starts a picker for result; its intent is answered with the file's URI
		// as if the user had chosen it.
		Intent pick = shadowOf(status).getNextStartedActivityForResult().intent;
		shadowOf(status).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		until(() -> photo(bob) != null, 8000);
		VCard card = new VCard();
		card.load(bob, "alice@localhost");
		// The hash in alice's presence must match the avatar hash of her vCard as loaded from the
		// server.
		assertEquals(card.getAvatarHash(), photo(bob));
	}

	@Test
	public void pickFromProviderWithoutFilePathKeepsTheAvatarAndPresence() throws Exception {
		XMPPConnection bob = buddy("bob", "alice");
		Sunno sunno = imSignIn("alice");
		Robolectric.buildContentProvider(Photos.class).create("photos");
		// Created before the pick so it catches the presence that goes out afterwards.
		PacketCollector presences = collect(bob, new PacketTypeFilter(Presence.class));
		click(tab(sunno, "home"), R.id.homeRowOne);
		OnlineStatus status = host.runUntil(OnlineStatus.class, 3000);
		click(status, R.id.onlineStatusAvatarImage);
		Intent pick = shadowOf(status).getNextStartedActivityForResult().intent;
		shadowOf(status).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/1")));
		// The current presence goes out again once the picture has been tried.
		until(() -> presences.pollResult() != null, 5000);
		// No photo hash for bob means no avatar was set from the unreadable pick.
		assertEquals(null, photo(bob));
	}

	/** A picture provider that, like many, has no file path column. */
	public static class Photos extends ContentProvider {
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has only the display name column, so no file path can be read from it.
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			c.addRow(new Object[] { "photo.png" });
			return c;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static String photo(XMPPConnection c) {
		Object x = c.getRoster().getPresence("alice@localhost").getExtension("x", "vcard-temp:x:update");
		String photo = x instanceof DefaultPacketExtension ? ((DefaultPacketExtension) x).getValue("photo") : null;
		// A missing extension, a missing photo element or an empty one all count as no photo.
		return photo == null || photo.isEmpty() ? null : photo;
	}
}
