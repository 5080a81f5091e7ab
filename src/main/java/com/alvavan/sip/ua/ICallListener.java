package com.alvavan.sip.ua;

/**
 * Told the call manager's call state, e.g. by the in-call screen.
 */
public interface ICallListener {
	void onCallState(CallState s);

	void onSendMediaError(String err);
}
