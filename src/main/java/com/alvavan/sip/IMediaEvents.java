package com.alvavan.sip;

/**
 * Receives the errors of a running media session.
 */
public interface IMediaEvents
{
	/**
	 * A media packet could not be sent.
	 */
	void onSendMediaError(String err);
}
