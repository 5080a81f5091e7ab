/*
 * Sends credit from the signed-in user to another account. onClick checks that the account and
 * amount fields are not blank, then posts the target, amount and the user's username and password
 * to the user's fund-transfer URL on a worker thread while a progress dialog is shown. The worker
 * stores the server reply in status and messages handler, which shows the result dialog on the UI
 * thread. onCreateDialog builds that dialog from status after asking SunnoFactory to update the
 * user.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.alvavan.sip.User;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.util.Alert;
import com.alvavan.util.Http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FundTransfer extends Activity implements OnClickListener {

	private Button btnSubmit;
	private EditText account,amount;
	/**
	 * Written by the worker thread and read by onCreateDialog on the UI thread once the handler
	 * message arrives.
	 */
	private String status;
	private ProgressDialog pd;
	/**
	 * These ids also serve as the message what values sent to handler.
	 */
	private static final int DIALOG_FUNDTRANSFER_STATUS =	1;
	private static final int DIALOG_NO_USER_ID = 2;
	private static final int DIALOG_NO_AMOUNT = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fundtransfer);
		
		account = (EditText) findViewById(R.id.accountEditText);
		amount = (EditText) findViewById(R.id.amountEditText);
		
		btnSubmit = (Button) findViewById(R.id.btnTransferToAc);
		btnSubmit.setOnClickListener(this);
		
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
	
	public void onClick(View v) {
		if(v == btnSubmit)
			transferFund();
	}
	
	private void transferFund(){ 
		// Trimmed text is tested, so whitespace alone counts as empty; the account is checked
		// before the amount.
		if(account.getText().toString().trim().length()==0){
			showDialog(DIALOG_NO_USER_ID);
		}else if(amount.getText().toString().trim().length()==0){
			showDialog(DIALOG_NO_AMOUNT);			
		}else {
			final User user = SunnoFactory.getUser();
			// With no user there are no credentials to send, so the screen just closes.
			if (user == null){
				finish();
			} else {
				pd= ProgressDialog.show(this, "", "Please wait...", true);
				new Thread (){
					public void run(){
														
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
						nameValuePairs.add(new BasicNameValuePair("target_username", account.getText().toString()));
						nameValuePairs.add(new BasicNameValuePair("source_username", user.getUsername()));
						nameValuePairs.add(new BasicNameValuePair("source_password", user.getPassword()));
						nameValuePairs.add(new BasicNameValuePair("amount", amount.getText().toString()));
						// A null reply from Http.post is replaced with a failure message so the
						// dialog always has text.
						status = Http.post(user.getUrl().fundTransfer(), nameValuePairs);
						Log.i("mediaring", "transferFund "+ status);
						if(status == null){
	                        status = "transfer failed";              
						}
						
						// The worker cancels the progress dialog and leaves showing the result to
						// handler, whose handleMessage runs on the UI thread.
						pd.cancel();
						handler.sendEmptyMessage(DIALOG_FUNDTRANSFER_STATUS);
					}		
					
				}.start();
				
			} 
		}
	}
	
	
	Handler handler = new Handler() { 
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DIALOG_FUNDTRANSFER_STATUS:
				showDialog(msg.what);
				break;
			}
		}
	};
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog di = null;
		switch(id){
		case DIALOG_FUNDTRANSFER_STATUS:
			// Refreshes the user through SunnoFactory before the result dialog is built.
			SunnoFactory.updateUser();
			di = Alert.buildDialog(this, "Fund Transfer Information", status, true);
			break;
		case DIALOG_NO_USER_ID:
			di = Alert.buildDialog(this, "Alert", "Please enter account to transfer credit.", false);
			break;
		case DIALOG_NO_AMOUNT:
			di = Alert.buildDialog(this, "Alert", "Please enter amount to transfer credit.", false);
			break;
		}
		return di;
	}
	
}
