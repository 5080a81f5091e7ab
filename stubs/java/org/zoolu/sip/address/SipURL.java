// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sip.address;

/** A SIP URI, "sip:[user@]host[:port][;params]". */
public class SipURL {
	private String user;
	private String host;
	private int port = -1;
	private String params = "";

	public SipURL(String url) {
		String s = url.trim();
		if (s.regionMatches(true, 0, "sips:", 0, 5))
			s = s.substring(5);
		else if (s.regionMatches(true, 0, "sip:", 0, 4))
			s = s.substring(4);
		int i = s.indexOf('?');
		if (i >= 0)
			s = s.substring(0, i);
		i = s.indexOf(';');
		if (i >= 0) {
			params = s.substring(i);
			s = s.substring(0, i);
		}
		i = s.lastIndexOf('@');
		if (i >= 0) {
			user = s.substring(0, i);
			s = s.substring(i + 1);
		}
		i = s.lastIndexOf(':');
		if (i >= 0 && s.indexOf(']') < i) {
			port = Integer.parseInt(s.substring(i + 1));
			s = s.substring(0, i);
		}
		host = s;
	}

	public SipURL(String user, String host, int port) {
		this.user = user;
		this.host = host;
		this.port = port;
	}

	/** The user part, or null. */
	public String getUser() {
		return user;
	}

	public String getHost() {
		return host;
	}

	/** The port, 5060 when the URI has none. */
	public int getPort() {
		return port > 0 ? port : 5060;
	}

	public boolean hasPort() {
		return port > 0;
	}

	public String toString() {
		return "sip:" + (user != null ? user + "@" : "") + host + (port > 0 ? ":" + port : "") + params;
	}
}
