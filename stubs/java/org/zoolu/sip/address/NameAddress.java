// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sip.address;

/** A SIP name-address, ["Display name"] <sip:...> or a bare SIP URI. */
public class NameAddress {
	private String name;
	private SipURL url;

	public NameAddress(String s) {
		s = s.trim();
		int lt = s.indexOf('<');
		if (lt >= 0) {
			int gt = s.indexOf('>', lt);
			url = new SipURL(s.substring(lt + 1, gt < 0 ? s.length() : gt));
			String n = s.substring(0, lt).trim();
			if (n.length() > 1 && n.startsWith("\"") && n.endsWith("\""))
				n = n.substring(1, n.length() - 1);
			name = n.length() > 0 ? n : null;
		} else
			url = new SipURL(s);
	}

	public NameAddress(String name, SipURL url) {
		this.name = name;
		this.url = url;
	}

	public SipURL getAddress() {
		return url;
	}

	/** The display name; without one, the URI's user part (or host). */
	public String getDisplayName() {
		if (name != null)
			return name;
		return url.getUser() != null ? url.getUser() : url.getHost();
	}

	public boolean hasDisplayName() {
		return name != null;
	}

	public String toString() {
		return (name != null ? "\"" + name + "\" " : "") + "<" + url + ">";
	}
}
