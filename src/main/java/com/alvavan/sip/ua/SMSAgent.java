package com.alvavan.sip.ua;

import android.util.Log;

import com.alvavan.sip.User;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

/**
 * Sends one SMS as a SIP MESSAGE to the user's SMS server, answering 401/407 challenges like
 * REGISTER, and reports the outcome for the target to its listener.
 */
public class SMSAgent implements TransactionClientListener {
	/** Max number of authentication attempts. */
	final static int MAX_ATTEMPTS = 3;

	private SipProvider sip_provider;
	private User userProfile;
	private ISMSAgentListener listener;
	private String target;
	private Message sipMsg;
	private int attempts;

	public SMSAgent(SipProvider sip_provider, User userProfile, ISMSAgentListener l) {
		this.sip_provider = sip_provider;
		this.userProfile = userProfile;
		this.listener = l;
	}

	/**
	 * Sends message to target at the SMS server (the REGISTER answer's SMS_Server, else the SIP
	 * server), with the header "SMSC-Profile: profile"; type is the body's type (null = text/plain).
	 */
	public boolean sendSMS(String profile, String target, String type, String message) {
		this.target = target;
		String server = userProfile.getSMSServerIP();
		if (server == null || server.length() == 0)
			server = userProfile.getServerIP();
		NameAddress to = new NameAddress("sip:" + target.replace("@", "%40") + "@" + server);
		sipMsg = MessageFactory.createRequest(sip_provider, "MESSAGE", to, userProfile.fromNameAddress,
				type != null ? type : "text/plain", message);
		sipMsg.addHeader("SMSC-Profile", profile);
		new TransactionClient(sip_provider, sipMsg, this).request();
		return true;
	}

	public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
	}

	public void onTransSuccessResponse(TransactionClient tc, Message resp) {
		Log.i("mediaring", "SMSAgent onTransSuccessResponse " + target);
		if (listener != null)
			listener.onSMSSuccess(target, resp);
	}

	public void onTransFailureResponse(TransactionClient tc, Message resp) {
		int code = SipExtractMessage.getStatusCode(resp);
		Log.i("mediaring", "SMSAgent onTransFailureResponse " + code);
		if ((code == 401 || code == 407) && attempts < MAX_ATTEMPTS) {
			attempts++;
			SipFormMessage.updateForNextTransaction(sipMsg);
			SipFormMessage.generateRequestWithWwwAuthorizationheader(resp, sipMsg,
					userProfile.getUsername(), userProfile.getPassword());
			new TransactionClient(sip_provider, sipMsg, this).request();
		} else if (listener != null)
			listener.onSMSFailure(target, code, resp);
	}

	/** No answer: nothing is reported, the SMS screen has its own timeout. */
	public void onTransTimeout(TransactionClient tc) {
		Log.i("mediaring", "SMSAgent onTransTimeout " + target);
	}
}
