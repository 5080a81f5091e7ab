/*
 * Sends a recharge code, pin and amount for the current user to the user's recharge URL by HTTP
 * POST, and reports the reply in a dialog. A click runs recharge(), which checks the code and pin,
 * shows a progress dialog and starts a worker thread. The worker stores the reply in status,
 * closes the progress dialog and messages the handler, which calls showDialog on the activity's
 * thread. onCreateDialog then refreshes the user through SunnoFactory.updateUser and shows status;
 * its Ok button closes the screen.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alvavan.sip.User;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.util.Http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Recharge extends Activity implements View.OnClickListener {
    /**
     * Dialog ids; DIALOG_RECHARGE_STATUS also serves as the handler's message code.
     */
    static final int DIALOG_RECHARGE_STATUS = 0;
    static final int DIALOG_NO_RECHARGE_CODE = 1;
    static final int DIALOG_NO_RECHARGE_PIN = 2;
    
    
    /**
     * Written by the worker thread before it messages the handler, and read when the status dialog
     * is built.
     */
    private String status;
    private ProgressDialog pd;
    private Button btnSubmit;
    private EditText code, pin, amount;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge);
        
        btnSubmit = (Button) findViewById(R.id.btnRecharge);
        code = (EditText) findViewById(R.id.codeEditText);
        pin = (EditText) findViewById(R.id.pinEditText);
        amount = (EditText) findViewById (R.id.amountEditText);

        btnSubmit.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onClick (View v) {
        if (v == btnSubmit) {
            recharge(); 
        }
    }

    /**
     * Created during construction, so it delivers messages on the activity's main thread, where
     * showDialog must run.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DIALOG_RECHARGE_STATUS:
                showDialog(msg.what);
                break;
            }
        }
    };
    

    private void recharge() {
        // Code and pin must be non-blank after trimming; amount is not checked, and all three
        // values are sent untrimmed.
        if (code.getText().toString().trim().length() == 0) {
        	showDialog(DIALOG_NO_RECHARGE_CODE);
        } else if (pin.getText().toString().trim().length() == 0) {
        	showDialog(DIALOG_NO_RECHARGE_PIN);
        } else {
        	pd = ProgressDialog.show(this, "", "Please wait...", true);
            new Thread() {
                public void run() {
                    User user = SunnoFactory.getUser();
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                            3);
                    nameValuePairs.add(new BasicNameValuePair("target_username",
                            user.getUsername()));
                    nameValuePairs.add(new BasicNameValuePair("source_account",
                    		code.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("source_pin", 
                    		pin.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("amount", 
                    		amount.getText().toString()));
                    // The server's reply text becomes the dialog message as it is; a null reply is
                    // shown as "recharge failed".
                    status = Http.post(user.getUrl().recharge(), nameValuePairs);
                    Log.i("mediaring", "recharge " + status);
                    Log.i("mediaring", "recharge url " + user.getUrl().recharge());
                    if (status == null)
                        status = "recharge failed";
                    // The progress dialog is closed before the message is sent, so the status
                    // dialog appears once it is gone.
                    pd.cancel();
                    handler.sendEmptyMessage(DIALOG_RECHARGE_STATUS);
                }
            }.start();
    	}
    }

	@Override
    protected Dialog onCreateDialog(int id) {
        // Only the status dialog sets done, so its Ok button ends the activity, while the
        // missing-code and missing-pin alerts leave the form open for correction.
        boolean done = false;
        Dialog dialog;

        switch (id) {
        case DIALOG_RECHARGE_STATUS:
            SunnoFactory.updateUser();
            done = true;
            dialog = buildDialog("Recharge Information", status, done);
            break;
        case DIALOG_NO_RECHARGE_CODE:
            dialog = buildDialog("Alert", "Please enter recharge code.",
                    done);
            break;
        case DIALOG_NO_RECHARGE_PIN:
            dialog = buildDialog("Alert", "Please enter recharge pin.",
                    done);
            break;
        default:
            dialog = null;
        }
        return dialog;
    }
    
    /**
     * Not cancelable, so Back cannot dismiss it; done is final so the Ok listener can read it.
     */
    private Dialog buildDialog(String title, String message, final boolean done) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (done) {
                            finish();
                        }
                    }
                });

        return builder.create();
    }

}
