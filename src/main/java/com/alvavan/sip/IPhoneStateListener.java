package com.alvavan.sip;

/**
 * Told by PhoneStateReceiver when the phone's own (GSM) call state changes.
 */
public interface IPhoneStateListener
{
	void onPhoneIdle();

	void onPhoneRing();

	void onPhoneConnected();
}
