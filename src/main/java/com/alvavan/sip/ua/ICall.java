/*
 * Defines the operations the rest of the app uses on one call: the remote party, why the call
 * failed, direction, hold/mute/speaker, answering, sending a character as SIP INFO, and hanging
 * up.
 */
package com.alvavan.sip.ua;

import android.content.Context;

public interface ICall {
	String getRemoteName();
	int getReasonCause();

	String getReasonText();

	boolean isIncomingCall();

	boolean isHold();

	boolean isSpeaker();

	void setHold(boolean flag);

	void setMute(boolean flag);

	void setSpeaker(boolean flag);

	void accept(Context context);

	void info(char c);

	void hangup();
}
