/*
 * Sends and receives each datagram either through an HTTPTunnel or over plain UDP, chosen per call
 * by whether useTunnel(true) has set a tunnel. Only the tunnel field is read and changed under the
 * object lock; the I/O itself runs outside it.
 */
package com.alvavan.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * A datagram socket that, when asked, sends and receives through an HTTPTunnel to the default
 * tunnel server instead of over UDP.
 */
public class DatagramSocketWithTunnel extends DatagramSocket {
	private HTTPTunnel tunnel = null;

	public DatagramSocketWithTunnel(int port) throws SocketException {
		super(port);
	}

	/**
	 * Repeating the current setting changes nothing; turning the tunnel off closes it before
	 * dropping it.
	 */
	public synchronized void useTunnel(boolean use) {
		if (use && tunnel == null) {
			tunnel = new HTTPTunnel(HTTPTunnel.default_addr, HTTPTunnel.default_port);
		} else if (!use && tunnel != null) {
			tunnel.close();
			tunnel = null;
		}
	}

	private synchronized HTTPTunnel tunnel() {
		return tunnel;
	}

	@Override
	public void send(DatagramPacket pack) throws IOException {
		// Read once, so a concurrent useTunnel(false) cannot switch the path in the middle of this
		// call.
		HTTPTunnel t = tunnel();
		if (t != null)
			t.send(pack);
		else
			super.send(pack);
	}

	@Override
	public void receive(DatagramPacket pack) throws IOException {
		HTTPTunnel t = tunnel();
		if (t != null)
			t.receive(pack);
		else
			super.receive(pack);
	}

	@Override
	public void close() {
		useTunnel(false);
		super.close();
	}
}
