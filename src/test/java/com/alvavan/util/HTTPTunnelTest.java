/*
 * Runs HTTPTunnel's UDP test and a DatagramSocketWithTunnel against the provider JobTest starts:
 * an echo on UDP 5070 and a tunnel relay on 8081. The tunnel's settings are static fields on
 * HTTPTunnel and are set here before the socket is made.
 */
package com.alvavan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvavan.sunno.JobTest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

/** The UDP test and the HTTP tunnel against the provider's UDP-test echo and tunnel relay. */
public class HTTPTunnelTest extends JobTest {
	@Test
	public void udpTestPassesOnlyWhereTheEchoAnswers() throws Exception {
		// Only the provider's echo answers. A bound socket that never replies fails, and so does a
		// null host.
		assertTrue(HTTPTunnel.testUdp("127.0.0.1", 5070));
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			assertFalse(HTTPTunnel.testUdp("127.0.0.1", silent.getLocalPort()));
		}
		assertFalse(HTTPTunnel.testUdp(null, 0));
	}

	@Test
	public void tunnelCarriesDatagramsBothWays() throws Exception {
		HTTPTunnel.default_addr = "127.0.0.1";
		HTTPTunnel.default_port = 8081;
		// Cleared so the test can see the tunnel fill it in with the relay's address after the
		// first send.
		HTTPTunnel.firewallIP = null;
		try (DatagramSocket far = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				DatagramSocketWithTunnel socket = new DatagramSocketWithTunnel(0)) {
			far.setSoTimeout(2000);
			socket.setSoTimeout(2000);
			socket.useTunnel(true);
			byte[] out = { 1, 2, 3 };
			socket.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), far.getLocalPort()));
			DatagramPacket got = new DatagramPacket(new byte[100], 100);
			far.receive(got);
			assertArrayEquals(out, Arrays.copyOf(got.getData(), got.getLength()));
			// The datagram arrives from the relay's port, not from the socket's own, so it went
			// through the tunnel.
			assertTrue(got.getPort() != socket.getLocalPort());
			assertEquals("127.0.0.1", HTTPTunnel.firewallIP);

			// Replies to the address it came from, the relay, which carries it back through the
			// tunnel.
			far.send(new DatagramPacket(new byte[] { 9, 8 }, 2, got.getSocketAddress()));
			// The one-byte buffer cuts the two-byte datagram to its first byte, as a plain
			// DatagramSocket would. The reported source is far's port, not the relay's.
			DatagramPacket back = new DatagramPacket(new byte[1], 1);
			socket.receive(back);
			assertArrayEquals(new byte[] { 9 }, Arrays.copyOf(back.getData(), back.getLength()));
			assertEquals(far.getLocalPort(), back.getPort());
		}
	}
}
