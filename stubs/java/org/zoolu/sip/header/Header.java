// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sip.header;

/** One SIP header, "Name: value". */
public class Header {
	protected String name;
	protected String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	/** The text after the colon, trimmed. */
	public String getValue() {
		return value;
	}

	/** The value of ";param=..." (or "param=..." in a comma list), unquoted; null if absent. */
	public String getParameter(String param) {
		String v = value;
		int i = -1;
		while ((i = v.toLowerCase().indexOf(param.toLowerCase() + "=", i + 1)) >= 0) {
			char c = i == 0 ? ',' : v.charAt(i - 1);
			if (c != ';' && c != ',' && c != ' ')
				continue;
			v = v.substring(i + param.length() + 1).trim();
			if (v.startsWith("\""))
				return v.substring(1, Math.max(1, v.indexOf('"', 1)));
			return v.split("[;,\\s]", 2)[0];
		}
		return null;
	}

	public String toString() {
		return name + ": " + value + "\r\n";
	}
}
