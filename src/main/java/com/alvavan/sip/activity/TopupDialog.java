package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alvavan.sunno.R;
import com.alvavan.util.HttpService;

/**
 * Offers to buy credit when the balance ran out, as the in-call screen's top-up prompt does.
 */
public class TopupDialog {

	/**
	 * Builds and shows the dialog. "Buy credit" opens the buy-credit page on a worker thread.
	 */
	public AlertDialog create(final Activity activity) {
		return new AlertDialog.Builder(activity).setMessage(R.string.topup_dialog)
				.setPositiveButton(R.string.buy_credit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new Thread() {
							public void run() {
								HttpService.autoLogin(activity, "buy-credit-wap");
							}
						}.start();
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}
}
