/*
 * Checks the call screen and XMPP presence together. Bob saves a 33 by 33 PNG avatar in his vCard
 * and announces its hash in an available presence. Alice then signs in to SIP and IM, and bob
 * calls her. The incoming screen must show the avatar and answering must give alice the engaged
 * marker. Hanging up must return her to plain available presence with no marker.
 */
package com.alvavan.sip.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alvavan.sunno.R;
import com.alvavan.xmppclient.ImTest;
import com.alvavan.xmppengine.Buddy;
import com.alvavan.xmppengine.XmppEngine;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;

/** J10 with IM: a buddy's call shows the buddy's avatar; own presence is engaged during the call, then restored. */
public class InCallPresenceTest extends ImTest {
	@Test
	public void buddySeesEngagedDuringCallAndCallScreenShowsItsAvatar() throws Exception {
		XMPPConnection bob = buddy("bob", "alice");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 33 by 33 image; its width is what the call screen's photo is later checked
		// against.
		ImageIO.write(new BufferedImage(33, 33, BufferedImage.TYPE_INT_RGB), "png", png);
		VCard card = new VCard();
		card.setAvatar(png.toByteArray(), "image/png");
		card.save(bob);
		// The vcard-temp:x:update element carries the avatar hash in presence, which lets contacts
		// know which photo to fetch.
		DefaultPacketExtension photo = new DefaultPacketExtension("x", "vcard-temp:x:update");
		photo.setValue("photo", card.getAvatarHash());
		Presence available = new Presence(Presence.Type.available);
		available.addExtension(photo);
		bob.sendPacket(available);
		imSignIn("alice");
		// Waits for both alice's SIP binding and the avatar bytes in the engine, so the call
		// cannot arrive before the photo is known.
		until(() -> provider.sip.binding("alice") != null
				&& Optional.ofNullable(XmppEngine.getInstance().getBuddyInCall("bob")).map(Buddy::getAvatarByteArray).isPresent(), 8000);

		Peer caller = new Peer("bob");
		try {
			caller.call("alice", "0");
			InCallNew call = host.runUntil(InCallNew.class, 5000);
			until(() -> CallJob.status(call).equals("Incoming call"), 5000);
			assertEquals(33, ((BitmapDrawable) ((ImageView) call.findViewById(R.id.photo)).getDrawable()).getBitmap().getWidth());
			click(call, R.id.answerButton);
			until(() -> "engaged".equals(marker(bob.getRoster().getPresence("alice@localhost"))), 5000);
			caller.call.hangup();
			until(() -> bob.getRoster().getPresence("alice@localhost").isAvailable() && !bob.getRoster().getPresence("alice@localhost").isAway()
					&& marker(bob.getRoster().getPresence("alice@localhost")) == null, 8000);
		} finally {
			// The peer's SIP stack is halted in finally, so it stops even when an assertion above
			// fails.
			caller.sip.halt();
		}
	}

	/** The app's own presence type marker (busy, engaged) in a presence, or null. */
	private static String marker(Presence p) {
		// A marker counts only when the mode is do-not-disturb and the mrtalk:presence element is
		// present. Any other presence gives null, which is what the restored state is checked for.
		Object x = p.getExtension("x", "mrtalk:presence");
		return p.getMode() == Presence.Mode.dnd && x instanceof DefaultPacketExtension ? ((DefaultPacketExtension) x).getValue("type") : null;
	}
}
