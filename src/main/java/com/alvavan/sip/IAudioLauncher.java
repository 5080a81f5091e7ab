package com.alvavan.sip;

import android.content.Context;

/**
 * The voice engine side of a call's media, as Media drives it.
 */
public interface IAudioLauncher
{
	boolean startMedia(Context context, IMediaEvents events);

	boolean stopMedia();

	int putOnHold(boolean hold, int onHoldPlayID);

	void setMute(boolean mute);

	/**
	 * An argument of 0 turns the speakerphone on.
	 */
	int speakerMedia(int enable);
}
