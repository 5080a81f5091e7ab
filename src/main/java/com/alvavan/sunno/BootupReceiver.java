/*
 * Restarts sign-in when a broadcast arrives and the saved user chose launch at startup. It reads
 * the stored username and checks that user's launch flag, then loads configurations and hands off
 * to registration.
 */
package com.alvavan.sunno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootupReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(Define.MYLOG, "BootupReceiver onReceive");
		String username = PreferenceManager.getDefaultSharedPreferences(context).getString(Define.USERNAME, "");
		// Defaults to false, so an intent without this extra is treated as having connectivity.
		boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		Log.i(Define.MYLOG, "Launch:" + PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Define.LAUNCH, false));
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(username + Define.LAUNCH, false) == true) {
			Log.i(Define.MYLOG, "starting app");
			SunnoFactory.loadConfigurations(context);
			SunnoFactory.gotoRegistration(context,noConnectivity, true, true, true);
		}
	}
}
