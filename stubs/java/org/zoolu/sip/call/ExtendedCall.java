// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sip.call;

import org.zoolu.sip.provider.SipProvider;

/** A Call that answers 401/407 challenges with these credentials (realm null = the challenge's). */
public class ExtendedCall extends Call {
	public ExtendedCall(SipProvider provider, String from_url, String contact_url, String username, String realm,
			String passwd, CallListener listener) {
		super(provider, from_url, contact_url, listener);
		this.username = username;
		this.realm = realm;
		this.passwd = passwd;
	}
}
