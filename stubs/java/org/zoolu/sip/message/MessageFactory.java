// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sip.message;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipStack;

/** Builds requests and responses (RFC 3261 §8), and digest answers to challenges (RFC 2617). */
public class MessageFactory {
	private static final SecureRandom random = new SecureRandom();

	/** A random token of len hex digits (Call-IDs, tags, cnonces). */
	public static String pickId(int len) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < len)
			sb.append(Integer.toHexString(random.nextInt(16)));
		return sb.toString();
	}

	/** A new Via branch with the RFC 3261 magic cookie. */
	public static String pickBranch() {
		return "z9hG4bK" + pickId(16);
	}

	/** A REGISTER to the host of to, with a new Call-ID and From tag, CSeq 1. */
	public static Message createRegisterRequest(SipProvider p, NameAddress to, NameAddress from, NameAddress contact) {
		SipURL t = to.getAddress();
		SipURL ruri = new SipURL(null, t.getHost(), t.hasPort() ? t.getPort() : -1);
		return createRequest(p, "REGISTER", ruri, to, from, contact, pickId(24), 1, pickId(10), null, null, null);
	}

	/** An out-of-dialog request to the URI of to, with a new Call-ID and From tag, CSeq 1. */
	public static Message createRequest(SipProvider p, String method, NameAddress to, NameAddress from, String type, String body) {
		return createRequest(p, method, to.getAddress(), to, from, null, pickId(24), 1, pickId(10), null, type, body);
	}

	/** A request; a contact URI without a port gets the provider's port, so peers can reach it. */
	public static Message createRequest(SipProvider p, String method, SipURL ruri, NameAddress to, NameAddress from,
			NameAddress contact, String callId, long cseq, String fromTag, String toTag, String type, String body) {
		Message m = new Message(method + " " + ruri + " SIP/2.0");
		m.addHeader("Via", "SIP/2.0/UDP " + p.getViaAddress() + ":" + p.getPort() + ";rport;branch=" + pickBranch());
		m.addHeader("Max-Forwards", "70");
		m.addHeader("To", to + (toTag != null ? ";tag=" + toTag : ""));
		m.addHeader("From", from + ";tag=" + fromTag);
		m.addHeader("Call-ID", callId);
		m.addHeader("CSeq", cseq + " " + method);
		if (contact != null)
			m.addHeader("Contact", completeContact(p, contact).toString());
		m.addHeader("User-Agent", SipStack.ua_info);
		m.setBody(type, body);
		return m;
	}

	/** An ACK (to a non-2xx) or CANCEL sharing the INVITE's branch, URI, From, Call-ID and CSeq number. */
	public static Message createRelated(Message invite, String method, Message resp) {
		Message m = new Message(method + " " + invite.getRequestUri() + " SIP/2.0");
		m.addHeader("Via", invite.getHeaderValue("Via"));
		m.addHeader("Max-Forwards", "70");
		m.addHeader("To", (resp != null ? resp : invite).getHeaderValue("To"));
		m.addHeader("From", invite.getHeaderValue("From"));
		m.addHeader("Call-ID", invite.getCallId());
		m.addHeader("CSeq", invite.getCSeqNumber() + " " + method);
		for (Header h : invite.getHeaders("Route"))
			m.addHeader("Route", h.getValue());
		return m;
	}

	/** A response to req, sent back where req came from; toTag is added to a To without a tag. */
	public static Message createResponse(SipProvider p, Message req, int code, String toTag, NameAddress contact,
			String type, String body) {
		Message m = new Message("SIP/2.0 " + code + " " + reasonOf(code));
		for (Header h : req.getHeaders("Via"))
			m.addHeader("Via", h.getValue());
		String to = req.getHeaderValue("To");
		if (toTag != null && code > 100 && req.getTag("To") == null)
			to += ";tag=" + toTag;
		m.addHeader("To", to);
		m.addHeader("From", req.getHeaderValue("From"));
		m.addHeader("Call-ID", req.getCallId());
		m.addHeader("CSeq", req.getHeaderValue("CSeq"));
		if (code > 100 && code < 300)
			for (Header h : req.getHeaders("Record-Route"))
				m.addHeader("Record-Route", h.getValue());
		if (contact != null)
			m.addHeader("Contact", completeContact(p, contact).toString());
		m.setBody(type, body);
		m.remoteAddress = req.remoteAddress;
		m.remotePort = req.remotePort;
		return m;
	}

	private static String reasonOf(int code) {
		switch (code) {
		case 100: return "Trying";
		case 180: return "Ringing";
		case 183: return "Session Progress";
		case 200: return "OK";
		case 401: return "Unauthorized";
		case 407: return "Proxy Authentication Required";
		case 480: return "Temporarily Unavailable";
		case 481: return "Call/Transaction Does Not Exist";
		case 486: return "Busy Here";
		case 487: return "Request Terminated";
		case 488: return "Not Acceptable Here";
		case 603: return "Decline";
		default: return code < 300 ? "OK" : "Error";
		}
	}

	/**
	 * Adds the digest answer to the challenge's WWW-Authenticate (as Authorization) or
	 * Proxy-Authenticate (as Proxy-Authorization); realm null takes the challenge's realm.
	 */
	public static void addAuthorization(Message req, Message challenge, String user, String realm, String passwd) {
		Header ch = challenge.getHeader("WWW-Authenticate");
		String name = "Authorization";
		if (ch == null) {
			ch = challenge.getHeader("Proxy-Authenticate");
			name = "Proxy-Authorization";
		}
		if (ch == null)
			return;
		if (realm == null)
			realm = ch.getParameter("realm");
		String nonce = ch.getParameter("nonce");
		String qop = ch.getParameter("qop");
		String opaque = ch.getParameter("opaque");
		String uri = req.getRequestUri();
		String ha1 = md5(user + ":" + realm + ":" + passwd);
		String ha2 = md5(req.getMethod() + ":" + uri);
		StringBuilder v = new StringBuilder("Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\""
				+ nonce + "\", uri=\"" + uri + "\", algorithm=MD5");
		String response;
		if (qop != null && qop.contains("auth")) {
			String cnonce = pickId(16);
			response = md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2);
			v.append(", qop=auth, nc=00000001, cnonce=\"").append(cnonce).append('"');
		} else
			response = md5(ha1 + ":" + nonce + ":" + ha2);
		v.append(", response=\"").append(response).append('"');
		if (opaque != null)
			v.append(", opaque=\"").append(opaque).append('"');
		req.setHeader(name, v.toString());
	}

	private static NameAddress completeContact(SipProvider p, NameAddress contact) {
		SipURL u = contact.getAddress();
		if (u.hasPort())
			return contact;
		return new NameAddress(contact.hasDisplayName() ? contact.getDisplayName() : null,
				new SipURL(u.getUser(), u.getHost(), p.getPort()));
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
