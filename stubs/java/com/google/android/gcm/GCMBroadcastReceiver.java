// Stand-in for GCMBroadcastReceiver of Google's GCM helper library (gcm.jar), which no registry
// serves. The manifest names it for GCM's RECEIVE and REGISTRATION broadcasts; it passes each one
// on to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		GCMRegistrar.deliver(context, new Intent(intent));
	}
}
