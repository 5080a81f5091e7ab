package com.alvavan.sip.ua;

/**
 * Told when the user goes online or offline (with the failure cause) and when the profile changes.
 */
public interface IUserListener {
	void onOnline(boolean online, int cause);

	void onProfileChange();
}
