// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sip.call;

import java.util.Collections;
import java.util.Vector;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

/**
 * One INVITE dialog, as caller or callee. The methods return at once; the work and every
 * callback happen on the provider's thread.
 */
public class Call {
	private static final int IDLE = 0, OUTGOING = 1, INCOMING = 2, ACTIVE = 3, CLOSED = 4;
	private static final String SDP = "application/sdp";

	protected SipProvider provider;
	protected CallListener listener;
	protected String username, realm, passwd;
	private NameAddress contact;
	private NameAddress localAddr, remoteAddr;
	private String callId, localTag, remoteTag;
	private long localCSeq = 1;
	private SipURL remoteTarget;
	private Vector<String> routes = new Vector<String>();
	private Message invite, ack;
	private TransactionClient inviteTc;
	private volatile String localSdp;
	private int state = IDLE;
	private boolean provisional, cancelled, cancelSent;
	private int authAttempts;
	private TransactionClientListener tl = new Tl();

	public Call(SipProvider provider, String from_url, String contact_url, CallListener listener) {
		this.provider = provider;
		this.listener = listener;
		this.localAddr = new NameAddress(from_url);
		this.contact = new NameAddress(contact_url);
	}

	/** Makes this call the one that gets the next new INVITE. */
	public void listen() {
		provider.post(() -> provider.setListeningCall(this));
	}

	/** Sends an INVITE; each extra header is "Name value" (null entries are skipped). */
	public void call(String target, String sdp, String[] extraHeaders) {
		provider.post(() -> {
			remoteAddr = new NameAddress(target);
			remoteTarget = remoteAddr.getAddress();
			callId = MessageFactory.pickId(24);
			localTag = MessageFactory.pickId(10);
			localSdp = sdp;
			invite = request("INVITE", localCSeq++, SDP, sdp);
			if (extraHeaders != null)
				for (String h : extraHeaders)
					if (h != null) {
						int i = h.indexOf(' ');
						invite.addHeader(h.substring(0, i), h.substring(i + 1).trim());
					}
			provider.addCall(callId, this);
			state = OUTGOING;
			inviteTc = new TransactionClient(provider, invite, tl);
			inviteTc.request();
		});
	}

	/** Sends 180 Ringing with this SDP (null = no body) to the pending INVITE. */
	public void ring(String sdp) {
		provider.post(() -> {
			if (state == INCOMING)
				respond(180, sdp);
		});
	}

	/** Sends 200 OK with this SDP to the pending INVITE (repeated until ACK). */
	public void accept(String sdp) {
		provider.post(() -> {
			if (state == INCOMING) {
				localSdp = sdp;
				respond(200, sdp);
				state = ACTIVE;
			}
		});
	}

	public void busy() {
		refuse(486);
	}

	/** Sends a final failure with this code to the pending INVITE. */
	public void refuse(int code) {
		provider.post(() -> {
			if (state == INCOMING) {
				respond(code, null);
				close();
			}
		});
	}

	/** Ends the call: BYE when established, CANCEL when ours is unanswered, 603 when theirs is. */
	public void hangup() {
		provider.post(() -> {
			if (state == ACTIVE) {
				new TransactionClient(provider, request("BYE", localCSeq++, null, null), tl).request();
				close();
			} else if (state == OUTGOING && !cancelled) {
				cancelled = true;
				if (provisional)
					sendCancel();
			} else if (state == INCOMING) {
				respond(603, null);
				close();
			}
		});
	}

	/** Sends one DTMF digit in an INFO (application/dtmf-relay). */
	public void info(char c) {
		provider.post(() -> {
			if (state == ACTIVE)
				new TransactionClient(provider, request("INFO", localCSeq++, "application/dtmf-relay",
						"Signal=" + c + "\r\nDuration=250\r\n"), tl).request();
		});
	}

	/** Sends a re-INVITE with this SDP; its 2xx is ACKed. */
	public void modify(String contact_url, String sdp) {
		provider.post(() -> {
			if (state == ACTIVE) {
				if (contact_url != null)
					contact = new NameAddress(contact_url);
				localSdp = sdp;
				new TransactionClient(provider, request("INVITE", localCSeq++, SDP, sdp), tl).request();
			}
		});
	}

	/** The SDP used from now on, e.g. to answer a re-INVITE. */
	public void setLocalSessionDescriptor(String sdp) {
		localSdp = sdp;
	}

	// ---- from the provider ----

	/** A new INVITE while listening. */
	public void onInvite(Message inv) {
		invite = inv;
		callId = inv.getCallId();
		remoteTag = inv.getTag("From");
		localTag = MessageFactory.pickId(10);
		remoteAddr = inv.getNameAddress("From");
		localAddr = inv.getNameAddress("To");
		NameAddress c = inv.getNameAddress("Contact");
		remoteTarget = (c != null ? c : remoteAddr).getAddress();
		for (Header h : inv.getHeaders("Record-Route"))
			Collections.addAll(routes, h.getValue().split(",\\s*(?=<)"));
		state = INCOMING;
		provider.addCall(callId, this);
		provider.respond(inv, MessageFactory.createResponse(provider, inv, 100, null, null, null, null));
		listener.onCallIncoming(this, localAddr, remoteAddr, inv.getBody(), inv);
	}

	/** CANCEL of the pending INVITE (the CANCEL itself is already answered). */
	public void onCancel(Message inv, Message cancel) {
		if (state != INCOMING)
			return;
		respond(487, null);
		close();
		listener.onCallCanceling(this, cancel);
	}

	/** A request in this dialog. */
	public void onRequest(Message req) {
		String method = req.getMethod();
		boolean reinvite = method.equals("INVITE");
		provider.respond(req, MessageFactory.createResponse(provider, req, 200, localTag, reinvite ? contact : null,
				reinvite ? SDP : null, reinvite ? localSdp : null));
		if (method.equals("BYE") && state != CLOSED) {
			close();
			listener.onCallClosing(this, req);
		}
	}

	/** A response no transaction waits for: a repeated 2xx to our INVITE is ACKed again. */
	public void onStrayResponse(Message resp) {
		if (ack != null && resp.getStatusCode() >= 200 && resp.getStatusCode() < 300 && resp.getMethod().equals("INVITE"))
			provider.sendRequest(ack);
	}

	// ---- private ----

	private Message request(String method, long cseq, String type, String body) {
		Message m = MessageFactory.createRequest(provider, method, remoteTarget, remoteAddr, localAddr,
				method.equals("INVITE") ? contact : null, callId, cseq, localTag, remoteTag, type, body);
		for (String r : routes)
			m.addHeader("Route", r);
		return m;
	}

	private void respond(int code, String sdp) {
		provider.respond(invite, MessageFactory.createResponse(provider, invite, code, localTag,
				code < 300 ? contact : null, sdp != null ? SDP : null, sdp));
	}

	private void sendCancel() {
		if (!cancelSent) {
			cancelSent = true;
			new TransactionClient(provider, MessageFactory.createRelated(invite, "CANCEL", null), tl).request();
		}
	}

	private void close() {
		state = CLOSED;
		provider.schedule(() -> provider.removeCall(callId), 32000);
	}

	private class Tl implements TransactionClientListener {
		public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
			if (tc != inviteTc || state != OUTGOING)
				return;
			provisional = true;
			if (cancelled) {
				sendCancel();
				return;
			}
			int code = resp.getStatusCode();
			if (code == 180)
				listener.onCallRinging(Call.this, resp.getBody(), resp);
			else if (code == 183)
				listener.onCallSessionProgress(Call.this, resp.getBody(), resp);
		}

		public void onTransSuccessResponse(TransactionClient tc, Message resp) {
			if (!tc.getTransactionMethod().equals("INVITE"))
				return;
			boolean first = tc == inviteTc && state == OUTGOING;
			if (first) {
				remoteTag = resp.getTag("To");
				NameAddress c = resp.getNameAddress("Contact");
				if (c != null)
					remoteTarget = c.getAddress();
				routes.clear();
				for (Header h : resp.getHeaders("Record-Route"))
					Collections.addAll(routes, h.getValue().split(",\\s*(?=<)"));
				Collections.reverse(routes);
			}
			Message a = request("ACK", tc.getRequestMessage().getCSeqNumber(), null, null);
			provider.sendRequest(a);
			if (tc == inviteTc)
				ack = a;
			if (!first)
				return;
			state = ACTIVE;
			if (cancelled)
				hangup();
			else
				listener.onCallAccepted(Call.this, resp.getBody(), resp);
		}

		public void onTransFailureResponse(TransactionClient tc, Message resp) {
			int code = resp.getStatusCode();
			Message req = tc.getRequestMessage();
			String method = req.getMethod();
			if ((code == 401 || code == 407) && passwd != null && authAttempts < 3 && !method.equals("CANCEL")
					&& !(tc == inviteTc && cancelled)) {
				authAttempts++;
				req.setCSeq(localCSeq++, method);
				req.setHeader("Via", req.getHeaderValue("Via").replaceAll("branch=[^;,\\s]*", "branch=" + MessageFactory.pickBranch()));
				MessageFactory.addAuthorization(req, resp, username, realm, passwd);
				TransactionClient t = new TransactionClient(provider, req, tl);
				if (tc == inviteTc) {
					inviteTc = t;
					invite = req;
					provisional = false;
				}
				t.request();
				return;
			}
			if (tc != inviteTc || state != OUTGOING)
				return;
			close();
			if (!cancelled)
				listener.onCallRefused(Call.this, resp.getReasonPhrase(), resp);
		}

		public void onTransTimeout(TransactionClient tc) {
			if (tc != inviteTc || state != OUTGOING)
				return;
			close();
			if (!cancelled)
				listener.onCallTimeout(Call.this);
		}
	}
}
