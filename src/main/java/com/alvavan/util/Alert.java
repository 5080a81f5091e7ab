package com.alvavan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * The information dialog the screens build in onCreateDialog.
 */
public class Alert {

	/**
	 * Not cancellable, so "Ok" is the only way out; with done set it also finishes the activity.
	 */
	public static Dialog buildDialog(final Activity activity, String title, String message, final boolean done) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (done) {
							activity.finish();
						}
					}
				});

		return builder.create();
	}
}
