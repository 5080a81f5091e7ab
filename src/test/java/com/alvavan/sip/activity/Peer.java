package com.alvavan.sip.activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.call.Call;
import org.zoolu.sip.call.CallListenerAdapter;
import org.zoolu.sip.call.ExtendedCall;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

/**
 * The second party of a call in the tests: a user agent on the SIP stack, on a port of its own on
 * this machine, that calls through the provider or registers there and waits, and notes what
 * happens ("incoming", "ringing", "accepted", "refused 486", "closing", "canceling", "registered").
 */
public class Peer extends CallListenerAdapter {
	static final String OFFER = "v=0\r\no=peer 0 0 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=audio 4000 RTP/AVP %s\r\na=sendrecv\r\n";
	public final SipProvider sip = new SipProvider("127.0.0.1", 0);
	public final List<String> events = new CopyOnWriteArrayList<>();
	final String user, address;
	/** The SDP of the last INVITE or answer the peer got. */
	volatile String sdp;
	volatile Call call;

	public Peer(String user) {
		this.user = user;
		address = "sip:" + user + "@127.0.0.1";
	}

	/** Calls a user through the provider, offering these payload types (e.g. "0 8"). */
	void call(String to, String payloads) {
		call = new ExtendedCall(sip, address, address, user, null, null, this);
		call.call("sip:" + to + "@127.0.0.1:5060", String.format(OFFER, payloads), null);
	}

	/** Registers at the provider with the account's password, then waits for a call. */
	public void register(String password) {
		call = new ExtendedCall(sip, address, address, user, null, password, this);
		call.listen();
		NameAddress me = new NameAddress(address + ":5060");
		Message reg = MessageFactory.createRegisterRequest(sip, me, me, new NameAddress(address));
		new TransactionClient(sip, reg, new TransactionClientListener() {
			public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
			}

			public void onTransSuccessResponse(TransactionClient tc, Message resp) {
				events.add("registered");
			}

			public void onTransFailureResponse(TransactionClient tc, Message resp) {
				if (resp.getStatusCode() != 401 || reg.hasHeader("Authorization"))
					return;
				reg.setCSeq(2, "REGISTER");
				reg.setHeader("Via", reg.getHeaderValue("Via").replaceAll("branch=[^;]*", "branch=" + MessageFactory.pickBranch()));
				MessageFactory.addAuthorization(reg, resp, user, null, password);
				new TransactionClient(sip, reg, this).request();
			}

			public void onTransTimeout(TransactionClient tc) {
			}
		}).request();
	}

	public void onCallIncoming(Call c, NameAddress callee, NameAddress caller, String sdp, Message invite) {
		this.sdp = sdp;
		events.add("incoming");
	}

	public void onCallRinging(Call c, String sdp, Message resp) {
		events.add("ringing");
	}

	public void onCallAccepted(Call c, String sdp, Message resp) {
		this.sdp = sdp;
		events.add("accepted");
	}

	public void onCallRefused(Call c, String reason, Message resp) {
		events.add("refused " + resp.getStatusCode());
	}

	public void onCallCanceling(Call c, Message cancel) {
		events.add("canceling");
	}

	public void onCallClosing(Call c, Message bye) {
		events.add("closing");
	}
}
