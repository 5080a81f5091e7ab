// Part of the stand-in for the calling provider's servers: one SIP message as the provider's SIP server reads and writes it.
package provider;

import java.util.ArrayList;
import java.util.List;

/** A SIP request or response (RFC 3261 §7): the first line, the headers in order, the body. */
final class SipMessage {
	String firstLine;
	final List<String[]> headers = new ArrayList<String[]>();
	String body = "";

	SipMessage(String firstLine) {
		this.firstLine = firstLine;
	}

	/** The message in a datagram, or null when it is none (such as the app's keep-alive ping). */
	static SipMessage parse(String text) {
		int end = text.indexOf("\r\n\r\n");
		String head = end < 0 ? text : text.substring(0, end);
		String[] lines = head.split("\r?\n");
		if (!lines[0].contains("SIP/2.0"))
			return null;
		SipMessage m = new SipMessage(lines[0].trim());
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0)
				m.add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
		}
		if (end >= 0)
			m.body = text.substring(end + 4);
		return m;
	}

	boolean isRequest() {
		return !firstLine.startsWith("SIP/");
	}

	/** The request's method, or for a response the method in its CSeq. */
	String method() {
		return isRequest() ? firstLine.split(" ")[0] : header("CSeq").split("\\s+")[1];
	}

	String uri() {
		return firstLine.split(" ")[1];
	}

	int status() {
		return Integer.parseInt(firstLine.split(" ")[1]);
	}

	/** The first value of the header (name in any case), or null. */
	String header(String name) {
		for (String[] h : headers)
			if (h[0].equalsIgnoreCase(name))
				return h[1];
		return null;
	}

	void add(String name, String value) {
		headers.add(new String[] { name, value });
	}

	/** A response to this request carrying its Via, From, To (tagged), Call-ID and CSeq. */
	SipMessage response(int code, String reason, String toTag) {
		SipMessage r = new SipMessage("SIP/2.0 " + code + " " + reason);
		for (String[] h : headers) {
			String n = h[0];
			if (n.equalsIgnoreCase("To") && param(h[1], "tag") == null)
				r.add(n, h[1] + ";tag=" + toTag);
			else if (n.equalsIgnoreCase("Via") || n.equalsIgnoreCase("From") || n.equalsIgnoreCase("To")
					|| n.equalsIgnoreCase("Call-ID") || n.equalsIgnoreCase("CSeq"))
				r.add(n, h[1]);
		}
		return r;
	}

	/** The value of a ";name=value" or "name=\"value\"" parameter in a header value, or null. */
	static String param(String value, String name) {
		String low = value.toLowerCase();
		for (int i = low.indexOf(name + "="); i >= 0; i = low.indexOf(name + "=", i + 1)) {
			char c = i == 0 ? ' ' : low.charAt(i - 1);
			if (c != ';' && c != ',' && c != ' ')
				continue;
			String v = value.substring(i + name.length() + 1).trim();
			if (v.startsWith("\""))
				return v.substring(1, v.indexOf('"', 1));
			return v.split("[;,\\s>]", 2)[0];
		}
		return null;
	}

	/** The user part of the SIP URI in a name-address or URI, with the app's "%40" turned back into '@'. */
	static String user(String address) {
		int s = address.indexOf("sip:");
		int at = address.indexOf('@', s);
		if (s < 0 || at < 0)
			return null;
		return address.substring(s + 4, at).replace("%40", "@");
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(firstLine).append("\r\n");
		for (String[] h : headers)
			if (!h[0].equalsIgnoreCase("Content-Length"))
				sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
		int len = body.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
		return sb.append("Content-Length: ").append(len).append("\r\n\r\n").append(body).toString();
	}
}
