package com.alvavan.xmppclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvavan.sunno.R;
import com.alvavan.sunno.Sunno;
import com.alvavan.xmppengine.XmppEngine;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

public class OnlineStatusTest extends ImTest {
	@Test
	public void imSignsInWithSipAndOutOnSignOut() throws Exception {
		XMPPConnection bob = buddy("bob", "alice");
		Sunno sunno = imSignIn("alice");
		until(() -> bob.getRoster().getPresence("alice@localhost").isAvailable(), 5000);
		assertTrue(texts(sunno), texts(sunno).contains("Online"));

		click(tab(sunno, "home"), R.id.signInOutButton);
		until(() -> !bob.getRoster().getPresence("alice@localhost").isAvailable(), 8000);
		until(() -> !texts(sunno).contains("Online"), 3000);
		assertFalse(XmppEngine.getInstance().isConnected());
	}
}
