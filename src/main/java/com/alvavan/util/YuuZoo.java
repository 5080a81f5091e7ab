package com.alvavan.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.alvavan.sunno.Define;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The content application offered by the "s-bounty" feature: downloads and installs it when it is
 * missing, launches it when it is there. Its package name is read from the downloaded apk and kept
 * in the preferences.
 */
public class YuuZoo {

	private static final String PREFERENCES = "yuuzoo";
	private static final String PACKAGE_KEY = "package";
	private static final String APK_NAME = "yuuzoo.apk";

	private Context context;

	public YuuZoo(Context context) {
		this.context = context;
	}

	/**
	 * The download URL of the platform in use, as the URL classes choose theirs.
	 */
	private String getUrl() {
		switch (SunnoFactory.platform) {
		case QC:
			return context.getString(R.string.qc_yuuzoo_URL);
		case DEVELOPMENT:
			return context.getString(R.string.development_yuuzoo_URL);
		default:
			return context.getString(R.string.yuuzoo_URL);
		}
	}

	/**
	 * The package of the content app, known once it was downloaded; null before.
	 */
	String getPackageName() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PACKAGE_KEY, null);
	}

	File getApkFile() {
		return new File(context.getExternalFilesDir(null), APK_NAME);
	}

	public boolean isAppInstall() {
		String packageName = getPackageName();
		if (packageName == null)
			return false;
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Downloads the apk and hands it to the package installer. Blocking: call it off the UI thread.
	 */
	public void installApp() {
		File apk = getApkFile();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(getUrl().trim()).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(Define.MYLOG, "YuuZoo download failed: " + connection.getResponseCode());
				return;
			}
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			out.close();
			in.close();
		} catch (IOException e) {
			Log.e(Define.MYLOG, "YuuZoo download failed: " + e);
			return;
		}

		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
		if (info == null) {
			Log.e(Define.MYLOG, "YuuZoo download is no package");
			return;
		}
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(PACKAGE_KEY, info.packageName).commit();

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Launches the installed content app.
	 */
	public void run() {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (intent == null) {
			Log.e(Define.MYLOG, "YuuZoo has no launcher activity");
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
