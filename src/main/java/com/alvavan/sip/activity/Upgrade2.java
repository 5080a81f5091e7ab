/*
 * Runs User.checkVersion and shows one dialog based on the resulting versionStatus. For a forced
 * or recommended upgrade it offers Upgrade, which opens the upgrade address in a viewer, or Later;
 * for any other status it reports the current version. Every button and cancelling the dialog
 * finish the activity, so it never stays open behind a dismissed dialog.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alvavan.sip.User;
import com.alvavan.sunno.Define;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.sunno.SunnoSettings;

/**
 * Checks the app version against the settings' upgrade entries and offers the upgrade page when a
 * newer version is wanted.
 */
public class Upgrade2 extends Activity {

	// User.versionStatus values, as User.checkVersion sets them
	private static final int FORCE_UPGRADE = 1;
	private static final int RECOMMEND_UPGRADE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		User user = SunnoFactory.getUser();
		// versionStatus is read right after this, so the call must come first.
		user.checkVersion();

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setIcon(R.drawable.version_update);
		if (user.versionStatus == FORCE_UPGRADE || user.versionStatus == RECOMMEND_UPGRADE) {
			// Resolved once, when the dialog is built; it is final so the click listener can use
			// it.
			final String upgradeUrl = getUpgradeUrl();
			builder.setMessage(user.versionStatus == FORCE_UPGRADE ? "You need to upgrade to a new version"
					: "New version is available. Please upgrade")
					.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl)));
							finish();
						}
					}).setNegativeButton("Later", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		} else {
			builder.setMessage("You have the latest version " + getString(R.string.app_ver))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		}
		// Cancelling, for example with Back, would otherwise leave the empty activity showing.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).show();
	}

	/**
	 * The settings' "upgrade/server" url, else the platform's upgrade page.
	 */
	private String getUpgradeUrl() {
		String url = SunnoSettings.getInstance().getAttributeValue("upgrade/server", "url");
		// An empty or missing setting falls back to the platform's page: qc_upgrade_URL on QC,
		// upgrade_URL on any other platform.
		if (url != null && !url.equals(""))
			return url;
		return getString(SunnoFactory.platform == Define.PLATFORM_TYPE.QC ? R.string.qc_upgrade_URL
				: R.string.upgrade_URL);
	}
}
