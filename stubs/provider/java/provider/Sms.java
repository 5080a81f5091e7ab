// Part of the stand-in for the calling provider's servers: its SMS server, which takes SIP MESSAGE requests and charges the sender's balance.
package provider;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A MESSAGE to sip:&lt;number&gt;@&lt;SMS server&gt; from a subscriber is one SMS to that number (the
 * body is the text). It is challenged with a 401 digest like REGISTER; then a number that is no
 * phone number is refused with err=3, a balance below the price with err=18 (in Error-Info, as
 * "&lt;sip:server&gt;;err=N-text"); otherwise the price is taken from the balance and the 200 OK
 * carries the new Balance.
 */
final class Sms {
	/** The price of one SMS, in the account's currency. */
	static final BigDecimal PRICE = new BigDecimal("0.30");
	static final long NONCE_LIFE_MS = 3600 * 1000L;

	private static final SecureRandom random = new SecureRandom();
	/** Nonces handed out in challenges, with the time they were made. */
	private static final Map<String, Long> nonces = new ConcurrentHashMap<String, Long>();

	private Sms() {
	}

	static void handle(Provider provider, SipServer sip, SipMessage req, InetSocketAddress from) throws IOException {
		String user = SipMessage.user(req.header("From"));
		String target = SipMessage.user(req.uri());
		String auth = req.header("Authorization");
		String nonce = auth == null ? null : SipMessage.param(auth, "nonce");
		Long made = nonce == null ? null : nonces.get(nonce);
		if (!provider.accounts.exists(user) || made == null || System.currentTimeMillis() - made > NONCE_LIFE_MS
				|| !user.equals(SipMessage.param(auth, "username"))
				|| !SipServer.digestValid(auth, req.method(), provider.accounts.get(user, "password"))) {
			nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			nonces.put(nonce, System.currentTimeMillis());
			SipMessage r = req.response(401, "Unauthorized", tag());
			r.add("WWW-Authenticate", "Digest realm=\"" + SipServer.REALM + "\", nonce=\"" + nonce
					+ "\", algorithm=MD5, qop=\"auth\"");
			sip.send(r, from);
			return;
		}
		SipMessage r;
		synchronized (provider.accounts) {
			BigDecimal balance = new BigDecimal(provider.accounts.get(user, "balance"));
			if (target == null || !target.matches("\\+?[0-9]{6,15}"))
				r = failure(req, 404, "Not Found", 3, "Invalid number");
			else if (balance.compareTo(PRICE) < 0)
				r = failure(req, 402, "Payment Required", 18, "Insufficient balance");
			else {
				String left = balance.subtract(PRICE).setScale(2, java.math.RoundingMode.DOWN).toPlainString();
				provider.accounts.set(user, "balance", left);
				r = req.response(200, "OK", tag());
				r.add("Balance", left);
				Provider.log("SMS: " + user + " -> " + target + ": " + req.body + " (balance " + left + ")");
			}
		}
		sip.send(r, from);
	}

	private static SipMessage failure(SipMessage req, int code, String phrase, int err, String text) {
		SipMessage r = req.response(code, phrase, tag());
		r.add("Error-Info", "<sip:" + Provider.HOST + ">;err=" + err + "-" + text);
		Provider.log("SMS: " + SipMessage.user(req.uri()) + " refused: " + text);
		return r;
	}

	private static String tag() {
		return Long.toHexString(System.nanoTime());
	}
}
