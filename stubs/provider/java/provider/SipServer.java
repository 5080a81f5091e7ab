// Part of the stand-in for the calling provider's servers: its SIP server on UDP (the registrar, and calls through Calls).
package provider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers SIP requests by method. REGISTER is challenged with a 401 digest (RFC 2617, MD5, qop "auth"
 * or none), then answered with the granted Expires and the account's headers, or refused with a
 * Reason cause (8250 wrong password, 8251 unknown user). Datagrams that are no SIP message (the
 * app's keep-alive ping) are ignored. Call requests and every response go to Calls.
 */
public final class SipServer implements Runnable {
	static final String REALM = Provider.HOST;
	/** A nonce is good for this long, so refreshes and un-REGISTERs may reuse the last answer. */
	static final long NONCE_LIFE_MS = 2 * 3600 * 1000L;
	/** Account field and the SIP header (the app's register_values) that carries it in a REGISTER 200. */
	static final String[][] ACCOUNT_HEADERS = { { "balance", "Balance" }, { "currency", "Currency" },
			{ "forward", "Forward-No" }, { "forward_timeout", "Forward-Timeout" }, { "hp", "HP-No" },
			{ "pid", "PID" }, { "sid", "SID" }, { "account", "Account" }, { "country", "Country" } };

	/** Where a user's registration points, and until when (ms). */
	public static final class Binding {
		public final String contact;
		public final InetSocketAddress source;
		public final long expiresAt;

		Binding(String contact, InetSocketAddress source, long expiresAt) {
			this.contact = contact;
			this.source = source;
			this.expiresAt = expiresAt;
		}
	}

	private final Provider provider;
	private final DatagramSocket socket;
	private final Thread thread = new Thread(this, "provider-sip");
	private final String secret = Long.toHexString(new SecureRandom().nextLong());
	final Map<String, Binding> bindings = new ConcurrentHashMap<String, Binding>();
	/** The Notify-Info header of each user's last accepted REGISTER ("" when it had none). */
	public final Map<String, String> notifyInfo = new ConcurrentHashMap<String, String>();
	/** Calls between accounts, peers and the PSTN side. */
	public final Calls calls;

	SipServer(Provider provider, int port) throws IOException {
		this.provider = provider;
		calls = new Calls(provider, this);
		socket = new DatagramSocket(new InetSocketAddress(Provider.HOST, port));
		thread.start();
	}

	/** The user's live registration, or null. */
	public Binding binding(String user) {
		Binding b = bindings.get(user);
		return b != null && b.expiresAt > System.currentTimeMillis() ? b : null;
	}

	/** Closes the socket and waits for the loop to end, so the port is free again. */
	void stop() {
		socket.close();
		calls.stop();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void run() {
		byte[] buf = new byte[65535];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
				SipMessage m = SipMessage.parse(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
				if (m != null && m.isRequest())
					handle(m, (InetSocketAddress) p.getSocketAddress());
				else if (m != null)
					calls.response(m);
			} catch (IOException e) {
				// closed by stop()
			} catch (RuntimeException e) {
				Provider.log("SIP: bad message: " + e);
			}
		}
	}

	private void handle(SipMessage req, InetSocketAddress from) throws IOException {
		switch (req.method()) {
		case "REGISTER":
			register(req, from);
			break;
		case "MESSAGE":
			Sms.handle(provider, this, req, from);
			break;
		default:
			if (!calls.request(req, from))
				send(req.response(501, "Not Implemented", tag()), from);
		}
	}

	private void register(SipMessage req, InetSocketAddress from) throws IOException {
		String user = SipMessage.user(req.header("To"));
		if (!provider.accounts.exists(user)) {
			refuse(req, from, 404, "Not Found", 8251, "Invalid User ID");
			return;
		}
		String auth = req.header("Authorization");
		String nonce = auth == null ? null : SipMessage.param(auth, "nonce");
		if (nonce == null || !nonceValid(nonce)) {
			SipMessage r = req.response(401, "Unauthorized", tag());
			r.add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + newNonce()
					+ "\", algorithm=MD5, qop=\"auth\"" + (nonce != null ? ", stale=true" : ""));
			send(r, from);
			return;
		}
		if (!user.equals(SipMessage.param(auth, "username"))
				|| !digestValid(auth, req.method(), provider.accounts.get(user, "password"))) {
			refuse(req, from, 403, "Forbidden", 8250, "Invalid password");
			return;
		}
		notifyInfo.put(user, req.header("Notify-Info") == null ? "" : req.header("Notify-Info"));
		String contact = req.header("Contact");
		String asked = req.header("Expires");
		if (asked == null && contact != null)
			asked = SipMessage.param(contact, "expires");
		int expires = Math.min(asked == null ? 3600 : Integer.parseInt(asked.trim()), provider.maxExpires);
		SipMessage r = req.response(200, "OK", tag());
		if (expires <= 0 || contact == null || contact.trim().equals("*")) {
			bindings.remove(user);
			r.add("Expires", "0");
			Provider.log("SIP: " + user + " unregistered");
		} else {
			bindings.put(user, new Binding(contact, from, System.currentTimeMillis() + expires * 1000L));
			r.add("Contact", contact.split(";expires=")[0] + ";expires=" + expires);
			r.add("Expires", String.valueOf(expires));
			for (String[] h : ACCOUNT_HEADERS) {
				String v = provider.accounts.get(user, h[0]);
				if (v != null && v.length() > 0)
					r.add(h[1], v);
			}
			if (r.header("Forward-Timeout") == null)
				r.add("Forward-Timeout", "0");
			r.add("SMS-Server", Provider.HOST + ":" + socket.getLocalPort());
			Provider.log("SIP: " + user + " registered from " + from + " for " + expires + " s");
		}
		send(r, from);
	}

	/** A failure with the cause the app shows: Reason: SIP ;cause=N ;text="...". */
	private void refuse(SipMessage req, InetSocketAddress from, int code, String phrase, int cause, String text)
			throws IOException {
		SipMessage r = req.response(code, phrase, tag());
		r.add("Reason", "SIP ;cause=" + cause + " ;text=\"" + text + "\"");
		Provider.log("SIP: " + req.method() + " refused: " + text);
		send(r, from);
	}

	private String newNonce() {
		String t = Long.toHexString(System.currentTimeMillis());
		return t + md5(secret + t).substring(0, 16);
	}

	private boolean nonceValid(String nonce) {
		if (nonce.length() <= 16)
			return false;
		String t = nonce.substring(0, nonce.length() - 16);
		try {
			return nonce.equals(t + md5(secret + t).substring(0, 16))
					&& System.currentTimeMillis() - Long.parseLong(t, 16) < NONCE_LIFE_MS;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** RFC 2617 §3.2.2: the response for qop "auth", or the RFC 2069 form without qop. */
	static boolean digestValid(String auth, String method, String password) {
		String user = SipMessage.param(auth, "username"), realm = SipMessage.param(auth, "realm");
		String nonce = SipMessage.param(auth, "nonce"), uri = SipMessage.param(auth, "uri");
		String qop = SipMessage.param(auth, "qop"), response = SipMessage.param(auth, "response");
		if (realm == null || uri == null || response == null)
			return false;
		String ha1 = md5(user + ":" + realm + ":" + password), ha2 = md5(method + ":" + uri);
		String expected = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
				: md5(ha1 + ":" + nonce + ":" + SipMessage.param(auth, "nc") + ":"
						+ SipMessage.param(auth, "cnonce") + ":" + qop + ":" + ha2);
		return expected.equalsIgnoreCase(response);
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String tag() {
		return Long.toHexString(System.nanoTime());
	}

	void send(SipMessage m, SocketAddress to) throws IOException {
		byte[] b = m.toString().getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(b, b.length, to));
	}
}
