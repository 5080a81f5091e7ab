/*
 * Drives the sign-in form against a local Provider that holds the accounts and runs a SIP
 * registrar, and checks each outcome by polling the provider's binding for the account. Some tests
 * stop the provider. One restarts it with a copy of the bundled settings that names an extra,
 * silent server first. Another puts a bare UDP registrar on port 5060 that challenges every
 * REGISTER. Account settings strings such as upgrade@min_version drive the version check after
 * sign-in.
 */
package com.alvavan.sunno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import provider.Provider;

/** J2: sign-in, remember me, the version check and the sign-in errors. */
public class SignInTest extends JobTest {
	@Test
	public void signsInAndIsRemembered() {
		// startApp returns the sign-in form, and send fills in the user ID and password and taps
		// Sign in.
		send(startApp(), "alice", "alice123");
		Sunno tabs = host.runUntil(Sunno.class, 20000);
		assertNotNull(tabs);
		// Waits up to 5 s for the text USD 25.50 to appear anywhere in the tabs' window.
		assertTrue(waitFor(() -> AppHost.texts(tabs.getWindow().getDecorView()).contains("USD 25.50"), 5000));
		assertNotNull(provider.sip.binding("alice"));
		// Exit from the home menu must drop the binding, not just close the screens.
		shadowOf(home(tabs)).clickMenuItem(R.id.menu_home_exit);
		assertTrue(waitFor(() -> provider.sip.binding("alice") == null, 5000));
		// Remember me was left on: the next start signs in without a tap.
		startApp();
		// With no tap, the binding returns only because Remember me kept the credentials.
		assertTrue(waitFor(() -> provider.sip.binding("alice") != null, 20000));
	}

	@Test
	public void refusesWithTheReason() {
		RegisterActivity register = startApp();
		send(register, "", "");
		// Empty fields are refused on the form itself, user ID first, before anything is sent.
		assertTrue(dialogTexts().contains("Please enter your user ID."));
		send(register, "alice", "");
		assertTrue(dialogTexts().contains("Please enter your password."));
		send(register, "alice", "wrong");
		// A wrong password shows the generic failure title together with the server's reason. An
		// unknown user gets Not authorized.
		assertTrue(waitFor(() -> dialogTexts().contains("Sign in failed") && dialogTexts().contains("Invalid password"), 15000));
		send(register, "nobody", "nobody1");
		assertTrue(waitFor(() -> dialogTexts().contains("Not authorized"), 15000));
		// None of the refused attempts left alice bound.
		assertNull(provider.sip.binding("alice"));
	}

	@Test
	public void timesOutWhenTheServerIsDown() {
		// With no provider, REGISTER gets no answer at all, so the form must give up with the
		// timeout message within 25 s.
		provider.stop();
		provider = null;
		send(startApp(), "alice", "alice123");
		assertTrue(waitFor(() -> dialogTexts().contains("Sign in timed out"), 25000));
	}

	/** The settings name two SIP servers and the first does not answer: sign-in goes on at the next. */
	@Test
	public void failsOverToTheNextServer() throws IOException {
		Path doc = Files.createTempFile("settings", ".xml");
		// Puts a server on 5062 ahead of the working 5060 one. Nothing answers on 5062, so sign-in
		// only succeeds by moving on to the next server.
		Files.writeString(doc, Files.readString(Path.of("src/main/assets/default-android.xml")).replace(
				"<server uri=\"127.0.0.1:5060\" />", "<server uri=\"127.0.0.1:5062\" /><server uri=\"127.0.0.1:5060\" />"));
		provider.stop();
		// The property points the restarted provider at the edited document. It is cleared in
		// finally so a failed start does not leave it set for later tests.
		System.setProperty("provider.settings", doc.toString());
		try {
			provider = Provider.start(accounts);
		} finally {
			System.clearProperty("provider.settings");
		}
		send(startApp(), "alice", "alice123");
		assertTrue(waitFor(() -> provider.sip.binding("alice") != null, 20000));
		assertNotNull(host.runUntil(Sunno.class, 5000));
	}

	/** A registrar that challenges every REGISTER: three answers, then failure; no un-REGISTER follows. */
	@Test
	public void digestAnswersAreCapped() throws IOException {
		provider.stop();
		provider = null;
		List<String> seen = new CopyOnWriteArrayList<String>();
		// Binds 5060 itself, the port the bundled settings name, so the app registers with this
		// socket. Closing it at the end of try makes receive throw, which ends the challenge
		// thread.
		try (DatagramSocket registrar = new DatagramSocket(new InetSocketAddress("127.0.0.1", 5060))) {
			new Thread(() -> challenge(registrar, seen)).start();
			RegisterActivity register = startApp();
			send(register, "alice", "alice123");
			assertTrue(waitFor(() -> dialogTexts().contains("Sign in failed"), 15000));
			// Four REGISTERs: the first, plus three that answer challenges. The fourth 401 ends in
			// failure with no further try.
			assertEquals(4, seen.size());
			send(register, "alice", "alice123");
			// A second sign-in sends four more, so the cap counts per attempt (4 + 4 = 8).
			assertTrue(waitFor(() -> seen.size() >= 8, 15000));
			// After a short wait, every REGISTER seen still asks for Expires: 3600, so no
			// un-REGISTER with Expires: 0 was sent after either failure.
			host.run(500);
			for (String m : seen)
				assertTrue(m, m.contains("Expires: 3600"));
		}
	}

	@Test
	public void forcesAnUpgrade() throws IOException {
		// The account's settings carry a min_version the app does not meet, so the upgrade is
		// forced.
		provider.accounts.set("alice", "settings", "upgrade@min_version=2.0.0");
		send(startApp(), "alice", "alice123");
		assertTrue(waitFor(() -> dialogTexts().contains("You need to upgrade to a new version"), 10000));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		host.run(500);
		// The positive button opens the upgrade URL in another app, closes every screen and leaves
		// alice unbound.
		assertEquals("http://127.0.0.1:8080/upgrade", host.otherIntents().get(0).getDataString());
		assertNull(host.top());
		assertNull(provider.sip.binding("alice"));
	}

	@Test
	public void recommendsAnUpgrade() throws IOException {
		// max_version only recommends, so the negative button lets sign-in carry on to a binding.
		provider.accounts.set("alice", "settings", "upgrade@max_version=2.0.0");
		send(startApp(), "alice", "alice123");
		assertTrue(waitFor(() -> dialogTexts().contains("New version is available"), 10000));
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(waitFor(() -> provider.sip.binding("alice") != null, 20000));
	}

	/** Answers each REGISTER with a fresh 401 challenge, and keeps what came. */
	private static void challenge(DatagramSocket registrar, List<String> seen) {
		// 65535 bytes is the largest UDP payload, so no REGISTER is cut short.
		byte[] buf = new byte[65535];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				registrar.receive(p);
				String m = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
				if (!m.startsWith("REGISTER"))
					continue;
				seen.add(m);
				StringBuilder r = new StringBuilder("SIP/2.0 401 Unauthorized\r\n");
				// Copies Via, From, To, Call-ID and CSeq so the client can match the 401 to its
				// request.
				for (String line : m.split("\r\n"))
					if (line.matches("(?i)(Via|From|To|Call-ID|CSeq):.*"))
						r.append(line).append("\r\n");
				// The nonce is numbered by the count seen: n1 for the first REGISTER, n2 for the
				// second. Each challenge is therefore fresh and cannot be answered from the last
				// one.
				r.append("WWW-Authenticate: Digest realm=\"127.0.0.1\", nonce=\"n" + seen.size() + "\", algorithm=MD5\r\n");
				byte[] b = r.append("Content-Length: 0\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8);
				registrar.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
			}
		} catch (IOException e) {
			// closed at the end of the test
		}
	}
}
