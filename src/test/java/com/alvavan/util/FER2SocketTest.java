/*
 * Sets a FER2Socket, built from an options text, against a plain loopback socket far and checks
 * the bytes on the wire. The key's first len bytes are XORed into the start of each datagram, both
 * sent and received. With port-start, a Command 0 goes to that port before the data, and once its
 * ACK comes back, data goes out alone. Both sockets read with a 2 s limit, so a missing datagram
 * fails instead of hanging.
 */
package com.alvavan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FER2Socket: the x-mr key, XOR of each datagram's first bytes, and Command 0 with its ACK. */
@RunWith(RobolectricTestRunner.class)
public class FER2SocketTest {
	/**
	 * The far end, on an ephemeral loopback port.
	 */
	private DatagramSocket far;
	private FER2Socket socket;

	@Before
	public void setUp() throws Exception {
		far = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		far.setSoTimeout(2000);
	}

	@After
	public void tearDown() {
		far.close();
		if (socket != null)
			socket.close();
	}

	@Test
	public void keyBytesUpToLenAreXoredIntoEachDatagramBothWays() throws Exception {
		// Key 01 02 03 with len 3 changes only bytes 0 to 2: 10^01=11, 20^02=22, 30^03=33. The
		// bytes 40 and 50 pass unchanged.
		socket = new FER2Socket(0, "audio-crypto key=0102030405060708 len=3");
		send(new byte[] { 0x10, 0x20, 0x30, 0x40, 0x50 });
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33, 0x40, 0x50 }, receive());
		// The incoming direction too: byte 3, 44, is beyond len and stays.
		reply(new byte[] { 0x11, 0x22, 0x33, 0x44 });
		assertArrayEquals(new byte[] { 0x10, 0x20, 0x30, 0x44 }, fromFar());

		socket.close();
		// A 2-byte key with len 8: XOR stops at the key's end, so only 0a and 0b appear on zero
		// bytes.
		socket = new FER2Socket(0, "audio-crypto key=0a0b len=8");
		send(new byte[] { 0, 0, 0, 0 });
		assertArrayEquals(new byte[] { 0x0a, 0x0b, 0, 0 }, receive());
	}

	@Test
	public void command0GoesFirstToPortStartUntilItsAckComesBack() throws Exception {
		// The data is addressed to port 4000, yet both the command and the data arrive at far, the
		// port-start port. The 4000 travels inside the command.
		socket = new FER2Socket(0, "audio-crypto key=01020304 len=4 port-start=" + far.getLocalPort());
		byte[] rtp = rtp();
		send(rtp.clone(), 4000);
		byte[] command = xor(receive());
		// Layout as checked: byte 0 is 0, byte 4 is payload type 18 from RTP byte 1, bytes 5 to 8
		// are the SSRC from RTP bytes 8 to 11, bytes 9 and 10 are the port big-endian (4000 = 0f
		// a0), and byte 11 is Receive_Format.
		assertEquals(12, command.length);
		assertEquals(0, command[0]);
		assertEquals(18, command[4]);
		assertArrayEquals(Arrays.copyOfRange(rtp, 8, 12), Arrays.copyOfRange(command, 5, 9));
		assertEquals(4000, ((command[9] & 0xff) << 8) | (command[10] & 0xff));
		assertEquals(FER2Socket.Receive_Format, command[11]);
		assertArrayEquals(rtp, xor(receive()));

		// The ACK has byte 0 zero, byte 1 0x80 and bytes 2 and 3 copied from the command, and is
		// XORed like any datagram.
		reply(xor(new byte[] { 0, (byte) 0x80, command[2], command[3], 0 }));
		reply(xor(rtp.clone()));
		// The socket takes the ACK in and hands back only the RTP datagram that follows.
		assertArrayEquals(rtp, fromFar());
		// After the ACK, a send goes straight out with no command first.
		send(rtp.clone(), 4000);
		assertArrayEquals(rtp, xor(receive()));
	}

	/** The key 01 02 03 04 on the first four bytes. */
	private static byte[] xor(byte[] d) {
		// XOR is its own inverse, so one call both encodes and decodes. It changes d in place,
		// which is why callers pass clones.
		for (int i = 0; i < 4 && i < d.length; i++)
			d[i] ^= i + 1;
		return d;
	}

	private void send(byte[] d) throws Exception {
		send(d, far.getLocalPort());
	}

	private void send(byte[] d, int port) throws Exception {
		socket.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), port));
	}

	private byte[] receive() throws Exception {
		DatagramPacket d = new DatagramPacket(new byte[1500], 1500);
		far.receive(d);
		return Arrays.copyOf(d.getData(), d.getLength());
	}

	private void reply(byte[] d) throws Exception {
		far.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), socket.getLocalPort()));
	}

	private byte[] fromFar() throws Exception {
		socket.setSoTimeout(2000);
		DatagramPacket d = new DatagramPacket(new byte[1500], 1500);
		socket.receive(d);
		return Arrays.copyOf(d.getData(), d.getLength());
	}

	/** A 12-byte RTP header with payload type 18 and SSRC 0a0b0c0d, and 4 payload bytes. */
	private static byte[] rtp() {
		// 0x80 is RTP version 2, byte 1 is payload type 18, and bytes 8 to 11 are the SSRC.
		return new byte[] { (byte) 0x80, 18, 0, 1, 0, 0, 0, 80, 0x0a, 0x0b, 0x0c, 0x0d, 1, 2, 3, 4 };
	}
}
