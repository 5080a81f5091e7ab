// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sdp;

import java.util.Vector;

/** One SDP media block: its m= line, an optional c= line and its a= lines. */
public class MediaDescriptor {
	private String media;
	private int port;
	private String transport;
	private Vector<String> formats;
	private ConnectionField connection;
	private Vector<AttributeField> attributes = new Vector<AttributeField>();

	public MediaDescriptor(String media, int port, String transport, Vector<String> formats) {
		this.media = media;
		this.port = port;
		this.transport = transport;
		this.formats = formats;
	}

	/** Parses an m= value, e.g. "audio 21000 RTP/AVP 0 8". */
	public MediaDescriptor(String mline) {
		String[] t = mline.trim().split("\\s+");
		media = t[0];
		port = (t.length > 1) ? Integer.parseInt(t[1].split("/")[0]) : 0;
		transport = (t.length > 2) ? t[2] : "RTP/AVP";
		formats = new Vector<String>();
		for (int i = 3; i < t.length; i++)
			formats.add(t[i]);
	}

	public String getMedia() {
		return media;
	}

	public int getPort() {
		return port;
	}

	/** The payload formats in m= line order. */
	public Vector<String> getFormats() {
		return formats;
	}

	/** The media-level c= field, or null when only the session has one. */
	public ConnectionField getConnection() {
		return connection;
	}

	public void setConnection(ConnectionField c) {
		connection = c;
	}

	public void addAttribute(AttributeField a) {
		attributes.add(a);
	}

	public Vector<AttributeField> getAttributes() {
		return attributes;
	}

	/** The attributes with that name, in order (never null). */
	public Vector<AttributeField> getAttributes(String name) {
		Vector<AttributeField> v = new Vector<AttributeField>();
		for (AttributeField a : attributes)
			if (a.getAttributeName().equalsIgnoreCase(name))
				v.add(a);
		return v;
	}

	/** The block as SDP lines (CRLF-ended). */
	public String toString() {
		StringBuilder sb = new StringBuilder("m=" + media + " " + port + " " + transport);
		for (String f : formats)
			sb.append(' ').append(f);
		sb.append("\r\n");
		if (connection != null)
			sb.append("c=").append(connection).append("\r\n");
		for (AttributeField a : attributes)
			sb.append("a=").append(a).append("\r\n");
		return sb.toString();
	}
}
