// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sip.message;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.header.ExpiresHeader;
import org.zoolu.sip.header.Header;

/** A SIP request or response: its first line, every header in order (unknown ones too) and a body. */
public class Message {
	private static final String[][] COMPACT = { { "v", "Via" }, { "f", "From" }, { "t", "To" },
			{ "i", "Call-ID" }, { "m", "Contact" }, { "l", "Content-Length" }, { "c", "Content-Type" },
			{ "k", "Supported" } };

	private String firstLine;
	private Vector<Header> headers = new Vector<Header>();
	private String body;
	/** Where a received message came from; where a response is sent. */
	public InetAddress remoteAddress;
	public int remotePort;

	public Message(String firstLine) {
		this.firstLine = firstLine;
	}

	/** Parses a datagram's text; null if it is no SIP message (e.g. a keep-alive). */
	public static Message parse(String text) {
		int end = text.indexOf("\r\n\r\n");
		int sep = 4;
		if (end < 0) {
			end = text.indexOf("\n\n");
			sep = 2;
		}
		String head = (end < 0) ? text : text.substring(0, end);
		String[] lines = head.split("\r?\n");
		if (lines[0].trim().length() == 0 || !lines[0].contains("SIP/2.0"))
			return null;
		Message m = new Message(lines[0].trim());
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			if ((line.startsWith(" ") || line.startsWith("\t")) && !m.headers.isEmpty()) {
				Header last = m.headers.lastElement();
				m.headers.set(m.headers.size() - 1, new Header(last.getName(), last.getValue() + " " + line.trim()));
				continue;
			}
			int colon = line.indexOf(':');
			if (colon <= 0)
				continue;
			String name = line.substring(0, colon).trim();
			for (String[] c : COMPACT)
				if (name.equalsIgnoreCase(c[0]))
					name = c[1];
			m.headers.add(new Header(name, line.substring(colon + 1).trim()));
		}
		if (end >= 0 && end + sep < text.length())
			m.body = text.substring(end + sep);
		return m;
	}

	public boolean isRequest() {
		return !firstLine.startsWith("SIP/");
	}

	/** The request method; for a response, the CSeq method. */
	public String getMethod() {
		return isRequest() ? firstLine.split(" ")[0] : getCSeqMethod();
	}

	public String getRequestUri() {
		return firstLine.split(" ")[1];
	}

	public int getStatusCode() {
		return isRequest() ? 0 : Integer.parseInt(firstLine.split(" ")[1]);
	}

	public String getReasonPhrase() {
		String[] t = firstLine.split(" ", 3);
		return t.length > 2 ? t[2] : "";
	}

	public boolean hasHeader(String name) {
		return getHeader(name) != null;
	}

	/** The first header with that name (case-insensitive), or null. */
	public Header getHeader(String name) {
		for (Header h : headers)
			if (h.getName().equalsIgnoreCase(name))
				return h;
		return null;
	}

	public Vector<Header> getHeaders(String name) {
		Vector<Header> v = new Vector<Header>();
		for (Header h : headers)
			if (h.getName().equalsIgnoreCase(name))
				v.add(h);
		return v;
	}

	public void addHeader(String name, String value) {
		headers.add(new Header(name, value));
	}

	/** Replaces the first header with that name (dropping any others), or adds it. */
	public void setHeader(String name, String value) {
		for (int i = 0; i < headers.size(); i++)
			if (headers.get(i).getName().equalsIgnoreCase(name)) {
				removeHeader(name);
				headers.insertElementAt(new Header(name, value), i);
				return;
			}
		addHeader(name, value);
	}

	public void removeHeader(String name) {
		for (int i = headers.size() - 1; i >= 0; i--)
			if (headers.get(i).getName().equalsIgnoreCase(name))
				headers.remove(i);
	}

	/** The value of the header, or null. */
	public String getHeaderValue(String name) {
		Header h = getHeader(name);
		return h == null ? null : h.getValue();
	}

	public boolean hasExpiresHeader() {
		return hasHeader("Expires");
	}

	public ExpiresHeader getExpiresHeader() {
		return new ExpiresHeader(Integer.parseInt(getHeaderValue("Expires").trim()));
	}

	/** The body, or null. */
	public String getBody() {
		return (body == null || body.length() == 0) ? null : body;
	}

	/** Sets the body and its Content-Type; a null body removes both. */
	public void setBody(String type, String body) {
		this.body = body;
		if (body == null)
			removeHeader("Content-Type");
		else
			setHeader("Content-Type", type);
	}

	public String getCallId() {
		return getHeaderValue("Call-ID");
	}

	public long getCSeqNumber() {
		return Long.parseLong(getHeaderValue("CSeq").trim().split("\\s+")[0]);
	}

	public String getCSeqMethod() {
		return getHeaderValue("CSeq").trim().split("\\s+")[1];
	}

	public void setCSeq(long n, String method) {
		setHeader("CSeq", n + " " + method);
	}

	/** The branch of the top Via. */
	public String getViaBranch() {
		Header via = getHeader("Via");
		return via == null ? null : new Header("Via", via.getValue().split(",")[0]).getParameter("branch");
	}

	/** The name-address of a From/To/Contact style header, without header parameters. */
	public NameAddress getNameAddress(String name) {
		String v = getHeaderValue(name);
		if (v == null)
			return null;
		int gt = v.indexOf('>');
		return new NameAddress(gt >= 0 ? v.substring(0, gt + 1) : v.split(";")[0]);
	}

	/** The tag parameter of the From or To header, or null. */
	public String getTag(String name) {
		String v = getHeaderValue(name);
		if (v == null)
			return null;
		int gt = v.indexOf('>');
		return new Header(name, gt >= 0 ? v.substring(gt + 1) : v).getParameter("tag");
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(firstLine).append("\r\n");
		for (Header h : headers)
			if (!h.getName().equalsIgnoreCase("Content-Length"))
				sb.append(h);
		byte[] b = (body == null) ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		sb.append("Content-Length: ").append(b.length).append("\r\n\r\n");
		if (body != null)
			sb.append(body);
		return sb.toString();
	}
}
