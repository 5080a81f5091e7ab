/*
 * Turns PHONE_STATE broadcasts into listener calls. Each new state is compared with the last one
 * kept, and only a change is stored and passed to every registered listener as idle, ring or
 * connected.
 */
package com.alvavan.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvavan.sunno.Define;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Receives PHONE_STATE, keeps the phone's own call state ("IDLE", "RINGING" or "OFFHOOK"; "IDLE"
 * until the first broadcast) and tells the listeners of each change.
 */
public class PhoneStateReceiver extends BroadcastReceiver
{
	/**
	 * Static, so the last state outlives each receiver instance; getState reads it.
	 */
	private static String state = "IDLE";

	/**
	 * Copy-on-write lets listeners register or unregister during dispatch; adding the same
	 * listener twice keeps one entry.
	 */
	private static Set<IPhoneStateListener> listeners = new CopyOnWriteArraySet<IPhoneStateListener>();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String newState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		Log.i(Define.MYLOG, "PhoneStateReceiver " + newState);
		// A broadcast without the extra is ignored.
		if (newState == null || newState.equals(state))
			return;

		state = newState;
		for (IPhoneStateListener listener : listeners)
		{
			if (newState.equals(TelephonyManager.EXTRA_STATE_IDLE))
				listener.onPhoneIdle();
			else if (newState.equals(TelephonyManager.EXTRA_STATE_RINGING))
				listener.onPhoneRing();
			else if (newState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
				listener.onPhoneConnected();
		}
	}

	public static void addPhoneStateListener(IPhoneStateListener listener)
	{
		listeners.add(listener);
	}

	public static void removePhoneStateListener(IPhoneStateListener listener)
	{
		listeners.remove(listener);
	}

	public static String getState()
	{
		return state;
	}
}
