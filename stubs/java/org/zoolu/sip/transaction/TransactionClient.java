// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sip.transaction;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipStack;

/**
 * A client transaction over UDP (RFC 3261 §17.1): retransmits from T1, doubling (capped at T2 for
 * non-INVITE), until a response, and times out after SipStack.transaction_timeout. An INVITE
 * transaction stops retransmitting on a provisional response, never times out after one, and
 * ACKs a non-2xx final response itself; every 2xx to an INVITE reaches the listener.
 */
public class TransactionClient {
	private SipProvider provider;
	private Message request;
	private TransactionClientListener listener;
	private boolean invite;
	private boolean proceeding;
	private boolean done;
	private long interval;
	private Message ack;
	private String key;

	public TransactionClient(SipProvider provider, Message req, TransactionClientListener listener) {
		this.provider = provider;
		this.request = req;
		this.listener = listener;
		this.invite = req.getMethod().equals("INVITE");
		this.key = req.getViaBranch() + " " + req.getMethod();
	}

	public String getTransactionMethod() {
		return request.getMethod();
	}

	public Message getRequestMessage() {
		return request;
	}

	/** The key that responses are matched by: the Via branch and the method (as created). */
	public String getKey() {
		return key;
	}

	/** Sends the request. */
	public void request() {
		provider.post(() -> {
			provider.addTransactionClient(this);
			provider.sendRequest(request);
			interval = SipStack.retransmission_timeout;
			provider.schedule(this::retransmit, interval);
			provider.schedule(this::timeout, SipStack.transaction_timeout);
		});
	}

	private void retransmit() {
		if (done || (invite && proceeding))
			return;
		provider.sendRequest(request);
		interval = (invite) ? interval * 2 : Math.min(interval * 2, SipStack.max_retransmission_timeout);
		if (proceeding)
			interval = SipStack.max_retransmission_timeout;
		provider.schedule(this::retransmit, interval);
	}

	private void timeout() {
		if (done || (invite && proceeding))
			return;
		done = true;
		provider.removeTransactionClient(this);
		listener.onTransTimeout(this);
	}

	/** A response with this transaction's key (called on the provider's thread). */
	public void onResponse(Message resp) {
		int code = resp.getStatusCode();
		if (code < 200) {
			if (!done) {
				proceeding = true;
				listener.onTransProvisionalResponse(this, resp);
			}
			return;
		}
		if (invite && code >= 300) {
			if (ack == null)
				ack = MessageFactory.createRelated(request, "ACK", resp);
			provider.sendRequest(ack);
		}
		boolean first = !done;
		if (first) {
			done = true;
			provider.schedule(() -> provider.removeTransactionClient(this), 64 * SipStack.retransmission_timeout);
		} else if (!invite || code >= 300)
			return;
		if (code < 300)
			listener.onTransSuccessResponse(this, resp);
		else
			listener.onTransFailureResponse(this, resp);
	}
}
