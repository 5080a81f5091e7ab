package com.alvavan.sunno;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives the GCM registration token and push messages. The token goes to the push server; a
 * push message opens SplashScreen with the push extras it reads. The message data carry the keys
 * "pn_type", "pn_message" and "pn_extra".
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "onRegistered: " + registrationId);
		PNServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "onUnregistered: " + registrationId);
		PNServerUtilities.unregister(context);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String type = intent.getStringExtra("pn_type");
		String message = intent.getStringExtra("pn_message");
		String extra = intent.getStringExtra("pn_extra");
		Log.i(TAG, "onMessage: " + type + "|" + message + "|" + extra);

		Intent splash = new Intent(context, SplashScreen.class);
		splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		splash.putExtra("push_notification", true);
		splash.putExtra("pn_type", type);
		splash.putExtra("pn_message", message);
		// SplashScreen adds Notify-Info for any extra other than "", so a missing one is sent as "".
		splash.putExtra("pn_extra", extra == null ? "" : extra);
		context.startActivity(splash);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "onError: " + errorId);
	}
}
