// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sdp;

import java.util.Vector;

/** An SDP session description (RFC 4566): v, o, s, c, t, session a= lines and media blocks. */
public class SessionDescriptor {
	private String owner = "- 0 0 IN IP4 0.0.0.0";
	private String session = "-";
	private ConnectionField connection;
	private String time = "0 0";
	private Vector<AttributeField> attributes = new Vector<AttributeField>();
	private Vector<MediaDescriptor> media = new Vector<MediaDescriptor>();

	/** A new local description; the o= user name is the user part of owner ("sip:user@host"). */
	public SessionDescriptor(String owner, String address) {
		String user = owner;
		if (user.startsWith("sip:"))
			user = user.substring(4);
		if (user.indexOf('@') >= 0)
			user = user.substring(0, user.indexOf('@'));
		if (user.length() == 0)
			user = "-";
		long id = System.currentTimeMillis() / 1000;
		this.owner = user + " " + id + " " + id + " IN IP4 " + address;
		connection = new ConnectionField("IP4", address);
	}

	/** Parses SDP text; null or empty text gives a description without media. */
	public SessionDescriptor(String sdp) {
		if (sdp == null)
			return;
		MediaDescriptor md = null;
		for (String line : sdp.split("\r?\n")) {
			if (line.length() < 2 || line.charAt(1) != '=')
				continue;
			char type = line.charAt(0);
			String value = line.substring(2).trim();
			if (type == 'm') {
				md = new MediaDescriptor(value);
				media.add(md);
			} else if (type == 'a') {
				if (md != null)
					md.addAttribute(new AttributeField(value));
				else
					attributes.add(new AttributeField(value));
			} else if (type == 'c') {
				if (md != null)
					md.setConnection(new ConnectionField(value));
				else
					connection = new ConnectionField(value);
			} else if (md == null) {
				if (type == 'o')
					owner = value;
				else if (type == 's')
					session = value;
				else if (type == 't')
					time = value;
			}
		}
	}

	/** The first media block of that type, or null. */
	public MediaDescriptor getMediaDescriptor(String type) {
		for (MediaDescriptor md : media)
			if (md.getMedia().equalsIgnoreCase(type))
				return md;
		return null;
	}

	public Vector<MediaDescriptor> getMediaDescriptors() {
		return media;
	}

	public void addMediaDescriptor(MediaDescriptor md) {
		media.add(md);
	}

	/** Removes every media block of that type. */
	public void removeMediaDescriptor(String type) {
		for (int i = media.size() - 1; i >= 0; i--)
			if (media.get(i).getMedia().equalsIgnoreCase(type))
				media.remove(i);
	}

	/** Adds 1 to the o= session version, as each new offer needs (RFC 3264). */
	public void incrementOLine() {
		String[] t = owner.split(" ");
		if (t.length > 2) {
			t[2] = String.valueOf(Long.parseLong(t[2]) + 1);
			owner = String.join(" ", t);
		}
	}

	/** The session-level c= field, or null. */
	public ConnectionField getConnection() {
		return connection;
	}

	public void setConnection(ConnectionField c) {
		connection = c;
	}

	public Vector<AttributeField> getAttributes() {
		return attributes;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("v=0\r\no=" + owner + "\r\ns=" + session + "\r\n");
		if (connection != null)
			sb.append("c=").append(connection).append("\r\n");
		sb.append("t=").append(time).append("\r\n");
		for (AttributeField a : attributes)
			sb.append("a=").append(a).append("\r\n");
		for (MediaDescriptor md : media)
			sb.append(md);
		return sb.toString();
	}
}
