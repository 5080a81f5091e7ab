package com.alvavan.sip.ua;

import org.zoolu.sip.message.Message;

/**
 * Told the outcome of an SMS sent as SIP MESSAGE; target is the number as it was given.
 */
public interface ISMSAgentListener {
	void onSMSSuccess(String target, Message resp);

	void onSMSFailure(String target, int code, Message resp);
}
