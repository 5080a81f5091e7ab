/*
 * Checks how GIPS_AudioLauncher groups RTP packets into UDP datagrams by sending hand-built
 * packets through sendRTP and reading what arrives on a loopback socket. setUp loads the
 * configurations, processes settings and initialises SunnoFactory, in that order, before any
 * launcher is built; tearDown halts the factory and closes the socket. Each launcher sends to the
 * test socket's port.
 */
package com.alvavan.gips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alvavan.sunno.AppHost;
import com.alvavan.sunno.SettingsServer;
import com.alvavan.sunno.SunnoFactory;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher packs the engine's RTP packets into datagrams: codec 0 one frame each, codec 18 three. */
@RunWith(RobolectricTestRunner.class)
public class GIPS_AudioLauncherTest {
	/**
	 * Receiving end for every launcher; its two-second timeout makes a missing datagram fail
	 * receive() instead of hanging.
	 */
	private DatagramSocket far;

	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		new File(AppHost.DATA_DIR).mkdirs();
		SunnoFactory.loadConfigurations(app);
		SettingsServer.getInstance().processSettings(app, false);
		SunnoFactory.getInstance().initialise(app);
		// Port 0 takes any free port, which launcher() reads back through getLocalPort().
		far = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		far.setSoTimeout(2000);
	}

	@After
	public void tearDown() {
		SunnoFactory.halt();
		far.close();
	}

	@Test
	public void oneFramePacketsGoOutUnchanged() throws Exception {
		byte[] p = rtp(7, 160);
		// A clone is sent, so p stays as it was for the comparison.
		launcher(0).sendRTP(p.clone());
		assertArrayEquals(p, receive());
	}

	@Test
	public void threeFramesShareTheFirstHeaderWithConsecutiveSequenceNumbers() throws Exception {
		GIPS_AudioLauncher l = launcher(18);
		// Six packets, sequence numbers 100 to 105, each with 20 payload bytes; codec 18 groups
		// them into two datagrams of three.
		for (int seq = 100; seq < 106; seq++)
			l.sendRTP(rtp(seq, 20));
		for (int n = 0; n < 2; n++) {
			byte[] d = receive();
			assertEquals(12 + 3 * 20, d.length);
			// Datagram n carries sequence number 101 + n, so 101 and then 102.
			assertEquals(101 + n, ((d[2] & 0xff) << 8) | (d[3] & 0xff));
			// Offset 12 + 20f is the first payload byte of frame f, and rtp fills it with that
			// frame's sequence number: n = 1, f = 2 expects 105 at offset 52.
			for (int f = 0; f < 3; f++)
				assertEquals(100 + 3 * n + f, d[12 + 20 * f]);
		}
	}

	@Test
	public void anotherLengthFlushesThePendingFramesFirst() throws Exception {
		GIPS_AudioLauncher l = launcher(18);
		l.sendRTP(rtp(1, 20));
		// A 5-byte frame after a 20-byte one sends the single pending frame alone (12 + 20 = 32
		// bytes), then the new one (12 + 5 = 17).
		l.sendRTP(rtp(2, 5));
		byte[] first = receive(), second = receive();
		assertEquals(32, first.length);
		assertEquals(1, first[12]);
		assertEquals(17, second.length);
		assertEquals(2, second[12]);
		// The low sequence byte goes up by one, masked so that 255 wraps to 0.
		assertEquals(((first[3] & 0xff) + 1) & 0xff, second[3] & 0xff);
	}

	private GIPS_AudioLauncher launcher(int payload) {
		return new GIPS_AudioLauncher(0, "", "127.0.0.1", far.getLocalPort(), GIPS_AudioLauncherAdapter.SENDRECV, payload);
	}

	/** An RTP packet: version 2, payload type 18, sequence number seq, payload bytes all seq. */
	static byte[] rtp(int seq, int payloadLength) {
		// The fill is done before the header, so only payload bytes keep the low byte of seq.
		byte[] p = new byte[12 + payloadLength];
		Arrays.fill(p, (byte) seq);
		p[0] = (byte) 0x80;
		p[1] = 18;
		// Big-endian sequence number: seq 100 gives bytes 0 and 100.
		p[2] = (byte) (seq >> 8);
		p[3] = (byte) seq;
		return p;
	}

	private byte[] receive() throws Exception {
		DatagramPacket d = new DatagramPacket(new byte[1500], 1500);
		far.receive(d);
		// The 1500-byte buffer is cut to the datagram's real length.
		return Arrays.copyOf(d.getData(), d.getLength());
	}
}
