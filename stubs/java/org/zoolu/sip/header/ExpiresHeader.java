// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sip.header;

/** The Expires header. */
public class ExpiresHeader extends Header {
	public ExpiresHeader(int seconds) {
		super("Expires", String.valueOf(seconds));
	}

	public int getDeltaSeconds() {
		return Integer.parseInt(value.trim());
	}
}
