// Stand-in for GCMBaseIntentService of Google's GCM helper library (gcm.jar), which no registry
// serves. Written from the app's use only: the app's GCMIntentService extends it, and it turns the
// REGISTRATION and RECEIVE intents into onRegistered/onUnregistered/onError and onMessage calls.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	/**
	 * A registration token arrived; it is already stored for GCMRegistrar.getRegistrationId.
	 */
	protected abstract void onRegistered(Context context, String registrationId);

	/**
	 * The device was unregistered; the token it had is passed on and no longer stored.
	 */
	protected abstract void onUnregistered(Context context, String registrationId);

	/**
	 * A push message arrived; its data are the intent's extras.
	 */
	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (error != null) {
				onError(context, error);
			} else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
				String oldRegId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldRegId);
			} else if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
