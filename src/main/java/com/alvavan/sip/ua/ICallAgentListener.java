package com.alvavan.sip.ua;

/**
 * Told by a UserAgent what happens to its call; cookie identifies the agent.
 */
public interface ICallAgentListener {
	void onCallState(int cookie, CallState s);

	/** A new incoming call; callId is the caller's name. */
	void onIncomingCall(int cookie, String callId);

	/** The caller cancelled before the call was answered. */
	void onMissedCall();

	void stopRing();

	void onSendMediaError(String err);
}
