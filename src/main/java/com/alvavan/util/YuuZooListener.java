package com.alvavan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.alvavan.sunno.Define;

/**
 * Waits for the package installer to add the content app that YuuZoo downloaded, then removes the
 * downloaded apk and launches the app. It registers itself, once per application, when created.
 */
public class YuuZooListener extends BroadcastReceiver {

	/** The application it is registered with; a new sign-in in the same application adds no second one. */
	private static Context registered;

	public YuuZooListener(Context context) {
		synchronized (YuuZooListener.class) {
			if (registered == context.getApplicationContext())
				return;
			registered = context.getApplicationContext();
		}
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		context.getApplicationContext().registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
		YuuZoo yuuZoo = new YuuZoo(context);
		if (packageName == null || !packageName.equals(yuuZoo.getPackageName()))
			return;
		Log.i(Define.MYLOG, "YuuZoo installed: " + packageName);
		yuuZoo.getApkFile().delete();
		yuuZoo.run();
	}
}
