/*
 * Catches the system's privileged call intent and hands the dialed number to MakeCall. If the app
 * is off or no user is set, it shows a "not logged in" dialog and finishes only when OK is
 * pressed. Otherwise it forwards CALL_PRIVILEGED intents and finishes immediately for any action.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;

public class CallInterceptActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("mediaring", "onCreate CallInterceptActivity");
		// If not logged in, tell the user and close on confirmation.
		if (!SunnoFactory.isOn() || SunnoFactory.getUser() == null) {
			new AlertDialog.Builder(CallInterceptActivity.this)
			.setTitle(getResources().getString(R.string.app_name))
			.setMessage("You are not logged in.")
			.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							CallInterceptActivity.this.finish();
						}
					}).show();
		}
		else {
	        Log.e("mediaring", "checking intents");
	        Intent comingInIntent = this.getIntent();
	        String action = comingInIntent.getAction();
	        String data = comingInIntent.getDataString();
	        if (action.equals("android.intent.action.CALL_PRIVILEGED")) {
	            Log.i("mediaring", "processing " + action);
	            Intent originIntent = new Intent(this, MakeCall.class);
	            // Drops the "tel:" prefix, URL-decodes the rest and removes all whitespace. For
	            // example, "tel:%2B65%206123" becomes "+65 6123" and then "+656123".
	            originIntent.putExtra("target", Uri.decode(
	                    data.substring("tel:".length())).replaceAll("\\s", ""));
	            originIntent.putExtra("scheme","sip");
	            originIntent.putExtra("here", true);
	            // NEW_TASK starts MakeCall in its own task. NO_HISTORY and EXCLUDE_FROM_RECENTS
	            // keep it out of the back stack and the recents list.
	            originIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
	                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
	                    | Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(originIntent);
	        }
	
	        finish();
		}
	}
}
