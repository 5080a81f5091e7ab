package com.alvavan.sunno;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.alvavan.util.Http;

import java.util.Random;

/**
 * Helper class used to communicate with the push notification server.
 */
public final class PNServerUtilities {

    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

    static final String TAG = "PNServer";
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
	/**
	 * Register this account/device pair within the server.
	 */
	static boolean register(Context context, final String regId) {
		// Sends the user id and GCM token to the push server, then marks the device as registered
		// with GCMRegistrar. Without a response it returns false and the device stays unmarked.
		Log.i(TAG, "registering device (regId = " + regId + ")");
		String push_notification_server = SunnoSettings.getInstance().getAttributeValue("pushnotification", "url");
		String PUSH_URL = push_notification_server + "/updatedevice?userid=";
		String content = Http.get(PUSH_URL + SunnoFactory.getUser().getUsername() + "&token=" + regId +
				"&type=Android");
		if (content == null)
			return false;
		GCMRegistrar.setRegisteredOnServer(context, true);
		Log.e(TAG, "content: " + content);
		return true;
	}
	
	/**
	 * Unregister this account/device pair within the server.
	 */
	static void unregister(Context context) {
		// The local flag is cleared even when no user exists. With a user, the same request is
		// sent with an empty token value.
		GCMRegistrar.setRegisteredOnServer(context, false);
		if (SunnoFactory.getUser() != null) {
			String push_notification_server = SunnoSettings.getInstance().getAttributeValue("pushnotification", "url");
			String PUSH_URL = push_notification_server + "/updatedevice?userid=";
			String content = Http.get(PUSH_URL + SunnoFactory.getUser().getUsername() + "&token=" +
					"&type=Android");
			Log.e(TAG, "content: " + content);
		}
	}
    
}
