/*
 * Runs one call's audio. startMedia tears down any earlier launcher, gets a new one from
 * SunnoFactory, sets the audio mode, starts it and replays the stored mute, speaker and hold
 * flags. Each setter stores its flag and forwards it only while started is true, so changes made
 * before a start apply at the next one. stopMedia releases the launcher and returns the mode to
 * normal.
 */
package com.alvavan.sip;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.alvavan.sunno.Define;
import com.alvavan.sunno.SunnoFactory;

import org.zoolu.sdp.SessionDescriptor;

/**
 * Call audio through the launcher that SunnoFactory creates, with the speakerphone through the
 * AudioManager. Hold, mute and speaker states are kept, so a restarted launcher gets them again.
 */
public class Media implements IMedia
{
	private Context context;
	private IMediaEvents events;
	private IAudioLauncher launcher;
	private boolean started;
	private boolean hold;
	private boolean mute;
	private boolean speaker;

	public Media(Context context, IMediaEvents events)
	{
		this.context = context;
		this.events = events;
	}

	public synchronized boolean startMedia(int avp, SessionDescriptor remoteSdp)
	{
		// A second start (SDP in a 183, then a 200) stops the previous launcher here before its
		// reference is replaced.
		stopLauncher();
		launcher = SunnoFactory.createAudioLauncher(avp, remoteSdp);
		if (launcher == null)
		{
			Log.i(Define.MYLOG, "Media: no audio in the remote SDP");
			return false;
		}
		// The mode is set before the engine starts; CSLMedia overrides audioMode to return
		// MODE_IN_CALL.
		audioManager(context).setMode(audioMode());
		started = launcher.startMedia(context, events);
		if (!started)
		{
			Log.i(Define.MYLOG, "Media: the voice engine did not start, the call has no audio");
			// This also puts back the audio mode set above.
			stopMedia();
			return false;
		}
		launcher.setMute(mute);
		// 0 means on, so speaker true gives 0 and false gives 1.
		launcher.speakerMedia(speaker ? 0 : 1);
		if (hold)
			launcher.putOnHold(true, 0);
		return true;
	}

	public synchronized void stopMedia()
	{
		stopLauncher();
		audioManager(context).setMode(AudioManager.MODE_NORMAL);
	}

	private void stopLauncher()
	{
		if (launcher != null)
		{
			launcher.stopMedia();
			launcher = null;
		}
		started = false;
	}

	public synchronized void setHold(boolean on)
	{
		hold = on;
		// started is true only after a successful start, so launcher is non-null here.
		if (started)
			launcher.putOnHold(on, 0);
	}

	public synchronized void setMute(boolean on)
	{
		mute = on;
		if (started)
			launcher.setMute(on);
	}

	public synchronized void setSpeaker(boolean on)
	{
		speaker = on;
		setSpeakerphoneOn(context, on);
		if (started)
			launcher.speakerMedia(on ? 0 : 1);
	}

	public boolean isSpeaker()
	{
		return speaker;
	}

	/**
	 * The audio mode used while the call's media runs.
	 */
	protected int audioMode()
	{
		return AudioManager.MODE_IN_COMMUNICATION;
	}

	public static void setSpeakerphoneOn(Context context, boolean on)
	{
		audioManager(context).setSpeakerphoneOn(on);
	}

	public static boolean isSpeakerphoneOn(Context context)
	{
		return audioManager(context).isSpeakerphoneOn();
	}

	private static AudioManager audioManager(Context context)
	{
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
}
