// Stand-in for GCMRegistrar of Google's GCM helper library (gcm.jar), which no registry serves.
// Written from the app's calls only. Google's push service is not rebuilt: registering makes a
// token from the sender ids, the app and the device, and hands it to the app's GCMIntentService
// in a REGISTRATION intent, as GCM would; messages arrive as RECEIVE broadcasts (GCMBroadcastReceiver).
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";

	private static final String PREFERENCES = "gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * Throws UnsupportedOperationException when the device cannot take push messages (GCM needs
	 * API level 8).
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
					+ Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Throws IllegalStateException unless the manifest declares the app's C2D_MESSAGE permission
	 * and a receiver guarded by the SEND permission.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		try {
			pm.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		PackageInfo info;
		try {
			info = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		if (info.receivers != null) {
			for (ActivityInfo receiver : info.receivers) {
				if (PERMISSION_SEND.equals(receiver.permission))
					return;
			}
		}
		throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_SEND);
	}

	/**
	 * Registers for the given senders. The token reaches the app's GCMIntentService.onRegistered.
	 */
	public static void register(Context context, String... senderIds) {
		StringBuilder source = new StringBuilder(context.getPackageName());
		for (String sender : senderIds)
			source.append('/').append(sender);
		source.append('/').append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra(EXTRA_REGISTRATION_ID, token(source.toString()));
		deliver(context, intent);
	}

	/**
	 * Unregisters the device. The app's GCMIntentService.onUnregistered is told.
	 */
	public static void unregister(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		deliver(context, intent);
	}

	/**
	 * The token stored when the last registration arrived, or "" when there is none.
	 */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/**
	 * Nothing to release: this stand-in keeps no receiver or pending retry between calls.
	 */
	public static void onDestroy(Context context) {
	}

	static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/**
	 * Hands a GCM intent to the app's own intent service, <package>.GCMIntentService.
	 */
	static void deliver(Context context, Intent intent) {
		String packageName = context.getPackageName();
		intent.setClassName(packageName, packageName + ".GCMIntentService");
		context.startService(intent);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static String token(String source) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes("UTF-8"));
			StringBuilder token = new StringBuilder();
			for (byte b : digest)
				token.append(String.format("%02x", b & 0xff));
			return token.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
