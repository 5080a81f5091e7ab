/*
 * Keeps SIP registration in step with network changes while the app is on. When the network is
 * lost or the user has signed out, it unregisters the call manager. Otherwise it re-registers the
 * call manager, or starts the registration flow if no call manager exists yet.
 */
package com.alvavan.sunno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(Define.MYLOG, "ConnectivityReceiver onReceive " + intent.getAction());
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			if (SunnoFactory.isOn()) {
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				boolean userAlreadySignedOut = SunnoFactory.isUserSignedOut();
				Log.i(Define.MYLOG, "no connectivity is " + noConnectivity);
				Log.i(Define.MYLOG, "user already signed out " + userAlreadySignedOut);

				if (noConnectivity || userAlreadySignedOut) {
					if (SunnoFactory.getCallMgr() != null) {
						SunnoFactory.getCallMgr().unregister();
					}
					SunnoFactory.updateTab();
				} else {
					if (SunnoFactory.getCallMgr() != null) {
						SunnoFactory.getCallMgr().register();
						SunnoFactory.updateTab();
					} else {
						// With no call manager yet, the whole registration flow is started instead
						// of a re-register.
						SunnoFactory.gotoRegistration(context,true, true, true, true);
					}
				}
			}
		}
	}
}
