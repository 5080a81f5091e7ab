package com.alvavan.util;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Random;

/*
 * The UDP test, and a tunnel that carries datagrams over one TCP connection where UDP does not
 * pass. Wire forms:
 * - UDP test: the client sends the datagram "UDPTEST <16 hex digits>" (ASCII) to the UDP-test
 *   server, which sends the same bytes back to where they came from. An equal reply within 2 s,
 *   on one of 2 tries, means UDP works.
 * - Tunnel: a TCP connection to default_addr:default_port, opened by the client with
 *   "POST /tunnel HTTP/1.1\r\nHost: <addr>:<port>\r\nContent-Type: application/octet-stream\r\n\r\n".
 *   The server answers "HTTP/1.1 200 OK\r\nX-Client-Address: <ip>:<port>\r\n\r\n" (the client's
 *   address as the server sees it, kept in firewallIP); any other status refuses the tunnel.
 *   Then both ways carry frames: payload length (2 bytes, big-endian), IPv4 address (4 bytes),
 *   port (2 bytes, big-endian), payload. From the client the address is where the server sends
 *   the payload as a UDP datagram, from one UDP socket it keeps for this connection; from the
 *   server it is where a datagram that reached that socket came from. Closing the connection
 *   ends the tunnel.
 */
public class HTTPTunnel {
	/** The tunnel server, "host" and port of the profile's tunnel address. */
	public static String default_addr;
	public static int default_port;
	/** This client's address as the tunnel server last saw it, or null. */
	public static String firewallIP;

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int UDP_TEST_TIMEOUT = 2000;
	private static final int UDP_TEST_TRIES = 2;

	private String addr;
	private int port;
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private boolean closed = false;

	/** True when a datagram to the UDP-test server at ip:port comes back. */
	public static boolean testUdp(String ip, int port) {
		if (ip == null || port <= 0)
			return false;
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(UDP_TEST_TIMEOUT);
			byte[] probe = String.format("UDPTEST %016x", new Random().nextLong()).getBytes("US-ASCII");
			InetAddress address = InetAddress.getByName(ip);
			for (int i = 0; i < UDP_TEST_TRIES; i++) {
				socket.send(new DatagramPacket(probe, probe.length, address, port));
				DatagramPacket reply = new DatagramPacket(new byte[512], 512);
				try {
					socket.receive(reply);
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (Arrays.equals(probe, Arrays.copyOf(reply.getData(), reply.getLength())))
					return true;
			}
		} catch (IOException e) {
			Log.i("mediaring", "HTTPTunnel testUdp " + e);
		} finally {
			if (socket != null)
				socket.close();
		}
		Log.i("mediaring", "HTTPTunnel testUdp failed");
		return false;
	}

	/** A tunnel through the server at addr:port; it connects on its first use. */
	public HTTPTunnel(String addr, int port) {
		this.addr = addr;
		this.port = port;
	}

	private synchronized void connect() throws IOException {
		if (closed)
			throw new IOException("tunnel closed");
		if (socket != null)
			return;
		if (addr == null)
			throw new IOException("no tunnel server");

		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(addr, port), CONNECT_TIMEOUT);
			DataOutputStream o = new DataOutputStream(s.getOutputStream());
			DataInputStream i = new DataInputStream(s.getInputStream());
			o.write(("POST /tunnel HTTP/1.1\r\nHost: " + addr + ":" + port
					+ "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("US-ASCII"));
			o.flush();

			String status = i.readLine();
			if (status == null || !status.matches("HTTP/1\\.\\d 200( .*)?"))
				throw new IOException("tunnel refused: " + status);
			String line;
			while ((line = i.readLine()) != null && line.length() != 0) {
				if (line.toLowerCase().startsWith("x-client-address:"))
					firewallIP = StringUtil.getIP(line.substring("x-client-address:".length()));
			}
			Log.i("mediaring", "HTTPTunnel open, firewall IP " + firewallIP);
			socket = s;
			in = i;
			out = o;
		} catch (IOException e) {
			s.close();
			throw e;
		}
	}

	/** Sends the packet's data to its address and port through the tunnel. */
	public void send(DatagramPacket pack) throws IOException {
		connect();
		byte[] ip = pack.getAddress().getAddress();
		if (ip.length != 4)
			throw new IOException("the tunnel carries IPv4 only");
		synchronized (out) {
			out.writeShort(pack.getLength());
			out.write(ip);
			out.writeShort(pack.getPort());
			out.write(pack.getData(), pack.getOffset(), pack.getLength());
			out.flush();
		}
	}

	/**
	 * Waits for the next datagram from the tunnel; a payload longer than the packet's buffer is cut,
	 * as a datagram socket does.
	 */
	public void receive(DatagramPacket pack) throws IOException {
		connect();
		synchronized (in) {
			int len = in.readUnsignedShort();
			byte[] ip = new byte[4];
			in.readFully(ip);
			int from_port = in.readUnsignedShort();
			byte[] data = new byte[len];
			in.readFully(data);

			int n = Math.min(len, pack.getData().length - pack.getOffset());
			System.arraycopy(data, 0, pack.getData(), pack.getOffset(), n);
			pack.setLength(n);
			pack.setAddress(InetAddress.getByAddress(ip));
			pack.setPort(from_port);
		}
	}

	public synchronized void close() {
		closed = true;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}
}
