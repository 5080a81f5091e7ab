// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sdp;

/** An SDP connection field, "c=IN <addrType> <address>". */
public class ConnectionField {
	private String addrType;
	private String address;

	public ConnectionField(String addrType, String address) {
		this.addrType = addrType;
		this.address = address;
	}

	/** Parses "IN IP4 1.2.3.4" (the text after "c="); a "/ttl" suffix is dropped. */
	public ConnectionField(String field) {
		String[] t = field.trim().split("\\s+");
		addrType = (t.length > 1) ? t[1] : "IP4";
		address = t[t.length - 1].split("/")[0];
	}

	public String getAddress() {
		return address;
	}

	/** "IN IP4 address", without "c=". */
	public String toString() {
		return "IN " + addrType + " " + address;
	}
}
