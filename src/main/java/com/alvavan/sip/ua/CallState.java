/*
 * Enumerates the phases of a single call, from idle through ringing and in-call to hold.
 */
package com.alvavan.sip.ua;

public enum CallState {
	UA_STATE_IDLE,
	UA_STATE_INCOMING_CALL,
	UA_STATE_OUTGOING_CALL,
	UA_STATE_INCALL,
	UA_STATE_RINGING,
	UA_STATE_PROGRESS,
	UA_STATE_HOLD,
}
