// Part of the stand-in for the calling provider's servers: its SIP side for calls, a proxy between registered accounts and any SIP peer on this machine, and a PSTN gateway for numbers.
package provider;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Calls through the provider's SIP server (RFC 3261 §16, stateless). A new INVITE to a registered
 * account goes to where the account registered from, with this server on its Via and Record-Route,
 * so ACK, BYE, CANCEL, INFO and re-INVITEs pass through here too; responses go back by their Via.
 * An INVITE to a number that is no account reaches the PSTN side: it rings at once and answers after
 * answerMs with SDP (media towards the UDP-test echo, so what is sent comes back), or then refuses
 * with cause 8304 when the caller's balance is 0; with no offered codec it takes, it refuses at once
 * with 488. It answers CANCEL, BYE, INFO and re-INVITEs itself. An unknown name gets 404, an account
 * not registered 480.
 */
public final class Calls {
	static final String SELF = Provider.HOST + ":" + Provider.SIP_PORT;
	static final List<String> METHODS = Arrays.asList("INVITE", "ACK", "BYE", "CANCEL", "INFO");
	/** The payload types the PSTN side takes, in its order of preference. */
	static final List<String> PSTN_CODECS = Arrays.asList("0", "8", "18");

	/** How long the PSTN side rings before it answers (read while it rings), in ms; below 0 it rings on. */
	public volatile long answerMs = 1000;
	/** Each call request that reached the server, as received. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	private final Provider provider;
	private final SipServer sip;
	private final Map<String, Pstn> pstn = new ConcurrentHashMap<String, Pstn>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "provider-pstn");
		t.setDaemon(true);
		return t;
	});

	Calls(Provider provider, SipServer sip) {
		this.provider = provider;
		this.sip = sip;
	}

	void stop() {
		timer.shutdownNow();
	}

	/** Handles a call request; false when the method is none of a call's. */
	boolean request(SipMessage req, InetSocketAddress from) throws IOException {
		String method = req.method();
		if (!METHODS.contains(method))
			return false;
		requests.add(req.toString());
		Pstn call = pstn.get(req.header("Call-ID"));
		if (call != null) {
			call.request(req, from);
			return true;
		}
		String route = req.header("Route");
		if (route != null && sentBy(route.replaceAll("[<>]|sip:", "")).equals(SELF))
			remove(req, "Route");
		boolean initial = method.equals("INVITE") && SipMessage.param(req.header("To"), "tag") == null;
		String uri = req.uri();
		String target = sentBy(uri.substring(uri.indexOf('@') + 1).replaceFirst("^sip:", ""));
		InetSocketAddress to;
		if (target.equals(SELF)) {
			String user = SipMessage.user(uri);
			SipServer.Binding b = user == null ? null : sip.binding(user);
			if (b == null) {
				if (initial && !provider.accounts.exists(user) && user != null && user.matches("\\+?[0-9]+"))
					startPstn(req, from, user);
				else if (!method.equals("ACK"))
					sip.send(provider.accounts.exists(user) ? req.response(480, "Temporarily Unavailable", tag())
							: req.response(initial ? 404 : 481, initial ? "Not Found" : "Call Does Not Exist", tag()), from);
				return true;
			}
			req.firstLine = method + " " + b.contact.replaceAll("^.*<|>.*$", "") + " SIP/2.0";
			to = b.source;
		} else {
			to = address(target);
		}
		if (initial)
			req.headers.add(0, new String[] { "Record-Route", "<sip:" + SELF + ";lr>" });
		String branch = SipMessage.param(req.header("Via"), "branch");
		req.headers.add(0, new String[] { "Via", "SIP/2.0/UDP " + SELF + ";branch=z9hG4bK"
				+ SipServer.md5(String.valueOf(branch)).substring(0, 16) });
		sip.send(req, to);
		return true;
	}

	/** A response to a request this server relayed goes back to the next Via. */
	void response(SipMessage resp) throws IOException {
		String via = resp.header("Via");
		if (via == null || !sentBy(via.replaceFirst("^SIP/2.0/\\w+\\s+", "")).equals(SELF))
			return;
		remove(resp, "Via");
		String next = resp.header("Via");
		if (next == null)
			return;
		InetSocketAddress to = address(sentBy(next.replaceFirst("^SIP/2.0/\\w+\\s+", "")));
		String rport = SipMessage.param(next, "rport");
		sip.send(resp, rport == null || rport.isEmpty() ? to : new InetSocketAddress(to.getAddress(), Integer.parseInt(rport)));
	}

	private void startPstn(SipMessage invite, InetSocketAddress from, String number) throws IOException {
		String sdp = answer(invite.body);
		if (sdp == null) {
			sip.send(invite.response(488, "Not Acceptable Here", tag()), from);
			return;
		}
		Pstn call = new Pstn(invite, from, sdp);
		pstn.put(invite.header("Call-ID"), call);
		Provider.log("SIP: call " + SipMessage.user(invite.header("From")) + " -> " + number + " (PSTN) ringing");
		sip.send(call.reply(invite, 180, "Ringing", null), from);
		call.tick = timer.scheduleWithFixedDelay(call::tick, 50, 50, TimeUnit.MILLISECONDS);
	}

	/**
	 * The PSTN side's answer to an SDP offer: the first offered audio payload it takes, with the
	 * offer's rtpmap and fmtp lines for it and its x-mr lines; null when none fits.
	 */
	static String answer(String offer) {
		String pt = null;
		StringBuilder attrs = new StringBuilder();
		String[] lines = offer.split("\r?\n");
		for (String line : lines)
			if (line.startsWith("m=audio ") && pt == null) {
				String[] m = line.trim().split("\\s+");
				for (int i = 3; i < m.length && pt == null; i++)
					if (PSTN_CODECS.contains(m[i]))
						pt = m[i];
			}
		if (pt == null)
			return null;
		for (String line : lines)
			if (line.startsWith("a=rtpmap:" + pt + " ") || line.startsWith("a=fmtp:" + pt + " ") || line.startsWith("a=x-mr:"))
				attrs.append(line.trim()).append("\r\n");
		return "v=0\r\no=pstn 0 0 IN IP4 " + Provider.HOST + "\r\ns=-\r\nc=IN IP4 " + Provider.HOST + "\r\nt=0 0\r\nm=audio "
				+ Provider.UDP_TEST_PORT + " RTP/AVP " + pt + "\r\n" + attrs + "a=sendrecv\r\n";
	}

	/** One call to a number, as the PSTN side has it. */
	private final class Pstn {
		final SipMessage invite;
		final InetSocketAddress caller;
		final String sdp, tag = tag();
		final long start = System.currentTimeMillis();
		volatile boolean answered, ended;
		ScheduledFuture<?> tick;

		Pstn(SipMessage invite, InetSocketAddress caller, String sdp) {
			this.invite = invite;
			this.caller = caller;
			this.sdp = sdp;
		}

		/** Once answerMs has passed: the answer, or cause 8304 when the caller's balance is 0. */
		synchronized void tick() {
			if (!ended && (answerMs < 0 || System.currentTimeMillis() - start < answerMs))
				return;
			tick.cancel(false);
			if (ended)
				return;
			String balance = provider.accounts.get(SipMessage.user(invite.header("From")), "balance");
			if (balance != null && !balance.isEmpty() && new BigDecimal(balance).signum() <= 0) {
				SipMessage r = reply(invite, 402, "Payment Required", null);
				r.add("Reason", "SIP ;cause=8304 ;text=\"Insufficient balance\"");
				send(r);
				end("refused: no balance");
				return;
			}
			answered = true;
			Provider.log("SIP: PSTN " + SipMessage.user(invite.uri()) + " answered");
			send(reply(invite, 200, "OK", sdp));
		}

		synchronized void request(SipMessage req, InetSocketAddress from) throws IOException {
			String method = req.method();
			boolean reinvite = method.equals("INVITE") && SipMessage.param(req.header("To"), "tag") != null;
			if (reinvite) {
				String answer = Calls.answer(req.body);
				sip.send(answer == null ? req.response(488, "Not Acceptable Here", tag) : reply(req, 200, "OK", answer), from);
			} else if (method.equals("BYE") || method.equals("INFO") || method.equals("CANCEL")) {
				sip.send(req.response(200, "OK", tag), from);
				if (method.equals("CANCEL") && !answered && !ended) {
					send(reply(invite, 487, "Request Terminated", null));
					end("cancelled");
				} else if (method.equals("BYE"))
					end("ended");
			}
		}

		private void end(String how) {
			ended = true;
			Provider.log("SIP: PSTN " + SipMessage.user(invite.uri()) + " " + how);
			timer.schedule(() -> pstn.remove(invite.header("Call-ID")), 32, TimeUnit.SECONDS);
		}

		SipMessage reply(SipMessage req, int code, String phrase, String body) {
			SipMessage r = req.response(code, phrase, tag);
			if (code < 300)
				r.add("Contact", "<sip:" + SipMessage.user(invite.uri()) + "@" + SELF + ">");
			if (body != null) {
				r.add("Content-Type", "application/sdp");
				r.body = body;
			}
			return r;
		}

		private void send(SipMessage m) {
			try {
				sip.send(m, caller);
			} catch (IOException e) {
				Provider.log("SIP: PSTN: " + e);
			}
		}
	}

	/** "host:port" of a Via sent-by or URI host part (parameters dropped), port 5060 when none. */
	static String sentBy(String s) {
		String hostPort = s.split("[;>\\s,]", 2)[0];
		return hostPort.contains(":") ? hostPort : hostPort + ":5060";
	}

	private static InetSocketAddress address(String hostPort) {
		int colon = hostPort.lastIndexOf(':');
		return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
	}

	/** Drops the first value of the header; a value list loses only its first entry. */
	private static void remove(SipMessage m, String name) {
		for (int i = 0; i < m.headers.size(); i++)
			if (m.headers.get(i)[0].equalsIgnoreCase(name)) {
				String[] values = m.headers.get(i)[1].split(",(?=\\s*(<|SIP/))", 2);
				if (values.length > 1)
					m.headers.get(i)[1] = values[1].trim();
				else
					m.headers.remove(i);
				return;
			}
	}

	private static String tag() {
		return Long.toHexString(System.nanoTime());
	}
}
