package com.alvavan.sip.ua;

import org.zoolu.sip.message.Message;

/**
 * Told the outcome of REGISTER transactions.
 */
public interface IRegisterListener {
	void onRegistrationSuccess(Message resp);

	/** resp is null when no response came (code 408). */
	void onRegistrationFailure(int code, Message resp);

	void onUnregistrationSuccess();

	/** The SIP socket can no longer send. */
	void onSocketError();
}
