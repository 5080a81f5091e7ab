package com.alvavan.sip.ua;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.sdp.AttributeField;
import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.SessionDescriptor;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;

/**
 * Reads responses and SDP. The server's failure cause and text come in a Reason header such as
 * Reason: SIP ;cause=8250 ;text="Invalid password"
 */
public class SipExtractMessage {
	private static final Pattern CAUSE = Pattern.compile(";\\s*cause\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern TEXT = Pattern.compile(";\\s*text\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))",
			Pattern.CASE_INSENSITIVE);

	public static int getStatusCode(Message resp) {
		return resp.getStatusCode();
	}

	/** The Reason header's cause; without one, the status code. */
	public static int getReasonCause(Message resp) {
		Matcher m = reason(resp, CAUSE);
		return (m != null) ? Integer.parseInt(m.group(1)) : resp.getStatusCode();
	}

	/** The Reason header's text, or null. */
	public static String getReasonText(Message resp) {
		Matcher m = reason(resp, TEXT);
		if (m == null)
			return null;
		return (m.group(1) != null) ? m.group(1) : m.group(2).trim();
	}

	private static Matcher reason(Message resp, Pattern p) {
		for (Header h : resp.getHeaders("Reason")) {
			Matcher m = p.matcher(h.getValue());
			if (m.find())
				return m;
		}
		return null;
	}

	/** The payload numbers of that media's m= line, in offer order (empty if none). */
	public static int[] getSdpCodecs(String media, SessionDescriptor sdp) {
		MediaDescriptor md = sdp.getMediaDescriptor(media);
		Vector<Integer> v = new Vector<Integer>();
		if (md != null)
			for (String f : md.getFormats())
				if (f.matches("\\d+"))
					v.add(Integer.valueOf(f));
		int[] codecs = new int[v.size()];
		for (int i = 0; i < codecs.length; i++)
			codecs[i] = v.get(i);
		return codecs;
	}

	/** The first payload number of that media's m= line, or -1. */
	public static int getSdpCodec(String media, SessionDescriptor sdp) {
		int[] codecs = getSdpCodecs(media, sdp);
		return (codecs.length > 0) ? codecs[0] : -1;
	}

	/** That payload's rtpmap and fmtp attributes ("rtpmap:0 PCMU/8000"), in a new Vector. */
	public static Vector<String> getPayloadAttributes(int avp, SessionDescriptor sdp) {
		Vector<String> v = new Vector<String>();
		for (MediaDescriptor md : sdp.getMediaDescriptors())
			for (AttributeField a : md.getAttributes()) {
				String name = a.getAttributeName();
				String value = a.getAttributeValue();
				if ((name.equalsIgnoreCase("rtpmap") || name.equalsIgnoreCase("fmtp")) && value != null
						&& value.split("\\s+")[0].equals(String.valueOf(avp)))
					v.add(a.toString());
			}
		return v;
	}

	/** The values of that media's "a=name:value" lines (never null). */
	public static Vector<String> getSdpAttributes(String media, String name, SessionDescriptor sdp) {
		Vector<String> v = new Vector<String>();
		MediaDescriptor md = sdp.getMediaDescriptor(media);
		if (md != null)
			for (AttributeField a : md.getAttributes(name))
				if (a.getAttributeValue() != null)
					v.add(a.getAttributeValue());
		return v;
	}
}
