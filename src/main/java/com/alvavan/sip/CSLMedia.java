package com.alvavan.sip;

import android.content.Context;
import android.media.AudioManager;

/**
 * Media for the CSL Spice phones, which route call audio (and the speakerphone) only in the
 * in-call audio mode.
 */
public class CSLMedia extends Media
{
	public CSLMedia(Context context, IMediaEvents events)
	{
		super(context, events);
	}

	@Override
	protected int audioMode()
	{
		return AudioManager.MODE_IN_CALL;
	}
}
