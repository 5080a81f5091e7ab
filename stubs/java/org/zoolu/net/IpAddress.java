// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** A host name or IP address, and the local address the stack binds to. */
public class IpAddress {
	/** The local address; set by setLocalIpAddress(). */
	public static String localIpAddress = "127.0.0.1";

	private String address;

	public IpAddress(String address) {
		this.address = address;
	}

	/** Takes the local address from the system property "sip.local.address" (default 127.0.0.1). */
	public static void setLocalIpAddress() {
		localIpAddress = System.getProperty("sip.local.address", "127.0.0.1");
	}

	public InetAddress getInetAddress() throws UnknownHostException {
		return InetAddress.getByName(address);
	}

	public String toString() {
		return address;
	}
}
