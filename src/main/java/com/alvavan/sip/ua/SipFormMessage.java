package com.alvavan.sip.ua;

import java.util.Vector;

import org.zoolu.sdp.AttributeField;
import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.SessionDescriptor;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;

/**
 * Prepares requests for sending again, adds headers and builds SDP media blocks.
 */
public class SipFormMessage {

	/** Adds "m=media port RTP/AVP payloads..." with one a= line per attribute ("a:" defaults unprefixed). */
	public static void addMediaDescriptor(SessionDescriptor sdp, String media, int port, int[] payloads,
			Vector<String> attrs) {
		Vector<String> formats = new Vector<String>();
		for (int p : payloads)
			formats.add(String.valueOf(p));
		MediaDescriptor md = new MediaDescriptor(media, port, "RTP/AVP", formats);
		if (attrs != null)
			for (String a : attrs)
				md.addAttribute(new AttributeField(a.startsWith("a:") ? a.substring(2) : a));
		sdp.addMediaDescriptor(md);
	}

	/**
	 * Makes a sent request new: CSeq + 1, a new Via branch. The last credentials stay, so a request
	 * whose challenge can no longer be answered (the un-REGISTER) still gets through.
	 */
	public static void updateForNextTransaction(Message req) {
		req.setCSeq(req.getCSeqNumber() + 1, req.getMethod());
		req.setHeader("Via", req.getHeaderValue("Via").replaceAll("branch=[^;,\\s]*",
				"branch=" + MessageFactory.pickBranch()));
	}

	public static void setExpiresHeader(Message req, int seconds) {
		req.setHeader("Expires", String.valueOf(seconds));
	}

	/** Sets a header of the server's own, e.g. Notify-Info. */
	public static void addProprietary(Message req, String name, String value) {
		req.setHeader(name, value);
	}

	/** Adds the digest answer (RFC 2617) to the challenge in resp (401 or 407) to req. */
	public static void generateRequestWithWwwAuthorizationheader(Message resp, Message req, String user,
			String passwd) {
		MessageFactory.addAuthorization(req, resp, user, null, passwd);
	}
}
