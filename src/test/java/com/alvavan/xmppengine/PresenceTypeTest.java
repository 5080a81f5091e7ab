/*
 * Checks the engine's mapping between its own presence types and XMPP presence packets. Each type
 * survives a round trip, except the two hidden ones, which go out unavailable and come back as
 * offline; the note is carried either way. Shows set by other clients are folded in: chat counts
 * as available, xa as away, and an error or null presence as offline.
 */
package com.alvavan.xmppengine;

import static org.junit.Assert.assertEquals;

import com.alvavan.xmppengine.XmppEngine.PresenceType;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;

public class PresenceTypeTest {
	@Test
	public void ownTypesComeBackAsSentAndOtherClientsShowsAreMapped() {
		for (PresenceType type : PresenceType.values()) {
			Presence sent = XmppEngine.toPresence(type, "note");
			boolean hidden = type == PresenceType.PRESENCE_OFFLINE || type == PresenceType.PRESENCE_APPEAR_OFFLINE;
			assertEquals(type.name(), hidden ? Presence.Type.unavailable : Presence.Type.available, sent.getType());
			assertEquals(hidden ? PresenceType.PRESENCE_OFFLINE : type, XmppEngine.toPresenceType(sent));
			assertEquals("note", sent.getStatus());
		}
		Presence other = new Presence(Presence.Type.available);
		assertEquals(PresenceType.PRESENCE_AVAILABLE, XmppEngine.toPresenceType(other));
		other.setMode(Presence.Mode.chat);
		assertEquals(PresenceType.PRESENCE_AVAILABLE, XmppEngine.toPresenceType(other));
		other.setMode(Presence.Mode.xa);
		assertEquals(PresenceType.PRESENCE_AWAY, XmppEngine.toPresenceType(other));
		// DND with a null note still round-trips.
		assertEquals(PresenceType.PRESENCE_DND, XmppEngine.toPresenceType(XmppEngine.toPresence(PresenceType.PRESENCE_DND, null)));
		assertEquals(PresenceType.PRESENCE_OFFLINE, XmppEngine.toPresenceType(new Presence(Presence.Type.error)));
		assertEquals(PresenceType.PRESENCE_OFFLINE, XmppEngine.toPresenceType(null));
	}
}
