package com.alvavan.sunno;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest extends JobTest {
	@Test
	public void signsInAndShowsHome() {
		signIn("alice", "alice123");
		Sunno home = host.runUntil(Sunno.class, 20000);
		assertNotNull(home);
		host.run(3000);
		assertNotNull(provider.sip.binding("alice"));
		assertTrue(AppHost.texts(home.getWindow().getDecorView()), AppHost.texts(home.getWindow().getDecorView()).contains("25.50"));
	}
}
