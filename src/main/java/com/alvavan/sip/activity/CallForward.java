/*
 * Edits the user's call-forward number and timeout and sends the change to a server. onCreate
 * loads the stored values; a null or "0" timeout means forwarding is off, so the checkbox starts
 * unchecked and the default "10" is shown. On save, onClick validates the fields, finishes without
 * a request when nothing changed, and otherwise runs a two-step exchange on a worker thread. First
 * it fetches a random value, then it sends that value with the number, on/off flag and timeout,
 * and parses "status=" from the reply. The handler dismisses the progress dialog and shows the
 * outcome.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alvavan.sip.User;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.util.Alert;
import com.alvavan.util.Http;

public class CallForward extends Activity implements View.OnClickListener {

    private static final int MSG_ERROR = 2;

    /**
     * DIALOG_NO_NUMBER and DIALOG_CALLFORWARD_STATUS share 1, and MSG_ERROR and DIALOG_NO_TIMEOUT
     * share 2. The dialog ids go only to showDialog/onCreateDialog, and the other codes go only to
     * handler, so equal values never meet.
     */
    private static final int DIALOG_NO_TIMEOUT = 2;

    private static final int DIALOG_NO_NUMBER = 1;
    
    private static final int DIALOG_CALLFORWARD_STATUS = 1;

    /**
     * Shown in the timeout box when forwarding is currently off.
     */
    private static final String DEFAULT_TIMEOUT = "10";

    private Button btnCancel;

    private Button btnSubmit;

    private EditText fwdNo;

    private EditText fwdTimeout;
    
    private CheckBox chkEnable;

    private ProgressDialog pd;
    
    private String callForwardStatus;

    /**
     * Starts true and is cleared in onCreate when the stored timeout is null or "0". onClick uses
     * it to skip the request when an already-off forward is left unchecked.
     */
    boolean hasCallForward = true;

    /**
     * Stored number and timeout captured in onCreate. onClick compares the fields against them to
     * detect an unchanged save.
     */
    String beforeForwardNo;

    String beforeTimeout;

    private Handler handler = new Handler() {
        // stats and title are reused across messages and are overwritten before each dialog is
        // built.
        String stats;

        String title;

        @Override
        public void handleMessage(Message msg) {
            // pd is set only when a request starts, so it is dismissed before either result dialog
            // is shown.
            if (pd != null)
                pd.dismiss();
            switch (msg.what) {
            case DIALOG_CALLFORWARD_STATUS:
                // "success" in any letter case is shown as "Success". Any other status text is
                // shown unchanged. callForwardStatus is set by the worker thread before it sends
                // this message.
                stats = (callForwardStatus
                		.equalsIgnoreCase("success") ? "Success"
                        : callForwardStatus);
                title = chkEnable.isChecked() ? "Set Call Forward" 
                		: "Disable Call Forward";
                new AlertDialog.Builder(CallForward.this)
                        .setTitle(title)
                        .setMessage(stats)
                        .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // successful set, update user object
                                SunnoFactory.updateUser();
                                CallForward.this.finish();
                            }
                        }).show();
                break;

            case MSG_ERROR:
                Log.e("CallForward", "CallForward fail");
                // Every failure is reported as a timeout: a null reply, or a missing "|no=" or
                // "status=" key. This OK finishes without refreshing the user.
                stats = ("Request timed out.");
                title = chkEnable.isChecked() ? "Set Call Forward" 
                		: "Disable Call Forward";
                new AlertDialog.Builder(CallForward.this)
                        .setTitle(title)
                        .setMessage(stats)
                        .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                CallForward.this.finish();
                            }
                        }).show();
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callforward);

        // Check user registration
        final User user = SunnoFactory.getUser();
        if (user == null) {
            finish();
            return;
        }

        beforeForwardNo = user.getForwardNo();
        beforeTimeout = user.getForwardTimeout();

        fwdNo = (EditText) findViewById(R.id.txtFwdNo);
        fwdNo.setText(beforeForwardNo);

        fwdTimeout = (EditText) findViewById(R.id.txtFwdTimeout);
        // Both a null and a "0" stored timeout mean forwarding is disabled.
        if (beforeTimeout == null || beforeTimeout.equals("0")) {
            hasCallForward = false;
            fwdTimeout.setText(DEFAULT_TIMEOUT);
        } else {
            fwdTimeout.setText(beforeTimeout);
        }
        
        fwdTimeout.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do not allow a leading "0" in the timeout text box.
				if (start == 0 && s.toString().equals("0")) {
					// Clearing the text fires this watcher again with "". That does not match "0",
					// so it does not recurse. Typing "10" is kept, because the whole text is never
					// "0".
					fwdTimeout.setText("");
				}
			}
		 });

        chkEnable = (CheckBox) findViewById(R.id.forwardCheckBox);
        chkEnable.setChecked(hasCallForward);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnSubmit = (Button) findViewById(R.id.btnSave);

        btnCancel.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onClick(View v) {
        // There is no return here, but a view cannot be both buttons, so the submit branch is
        // skipped after Cancel.
        if (v == btnCancel)
            finish();

        if (v == btnSubmit) {
            // Fields are required only when enabling. Disabling sends an empty number and timeout
            // "0" regardless of the fields.
            if (chkEnable.isChecked()) {
                if (fwdNo.getText().toString().length() == 0) {
                    showDialog(DIALOG_NO_NUMBER);
                    return;
                } else if (fwdTimeout.getText().toString().length() == 0) {
                    showDialog(DIALOG_NO_TIMEOUT);
                    return;
                }
            }

            // Unchecked with forwarding already off, nothing to change. Checked with both fields
            // equal to the stored values (e.g. same number and "20" vs "20"), nothing to change.
            // If the stored timeout was null, equals(null) is false, so enabling always sends a
            // request.
            if (chkEnable.isChecked() == false && hasCallForward == false) {
                finish();
            } else if (chkEnable.isChecked() == true
                    && fwdNo.getText().toString().equals(beforeForwardNo)
                    && fwdTimeout.getText().toString().equals(beforeTimeout)) {
                finish();
            } else {
                // Set CallForward
                final User user = SunnoFactory.getUser();
                if (user == null) {
                    finish();
                    return;
                }

                // Indeterminate progress dialog. The handler dismisses it for every result
                // message.
                pd = ProgressDialog.show(this, "", "Please wait...", true);
                new Thread() {
                    @Override
                    public void run() {

                        // First step random
                        String getRandomUrl = user.getUrl()
                                .forwardRandom();
                        String resultString = Http.get(getRandomUrl);
                        if (resultString == null) {
                            handler.sendEmptyMessage(MSG_ERROR);
                            return;
                        }
                        // Parse the random key out
                        String nounce;
                        // The random value is the trimmed text after "|no=" to the end of the
                        // reply, e.g. "ok|no=abc " gives "abc". If the marker is missing or at
                        // index 0, the error is shown.
                        String random_key = "|no=";
                        int r;
                        r = resultString.indexOf(random_key);
                        if (r > 0) {
                        	nounce = resultString.substring(r
                                    + random_key.length()).trim();
                        }
                        else {
                            handler.sendEmptyMessage(MSG_ERROR);
                        	return;
                        }

                        // Second step- call forward
                        boolean onOff = chkEnable.isChecked() ? true : false;
                        String number = (onOff == true) ? fwdNo.getText()
                                .toString() : "";
                        String timeoutStr = (onOff == true) ? fwdTimeout
                                .getText().toString() : "0";

                        //-- setCallForward
                        String url = user.getUrl().callforward(nounce, number,
                                onOff ? 1 : 0, Integer.parseInt(timeoutStr));
						resultString = Http.get(url);
                        if (resultString == null) {
                            handler.sendEmptyMessage(MSG_ERROR);
                            return;
                        }

                        // Parse the result status
                        String result_key = "status=";
                        // The status is the trimmed text after "status=", e.g. "...status=success"
                        // gives "success". Without the key, the error is shown.
                        r = resultString.indexOf(result_key);
                        // As with "|no=", the key must be found after index 0. A reply that starts
                        // with "status=" is treated as an error.
                        if (r > 0) {
                        	callForwardStatus = resultString
                                    .substring(r + result_key.length()).trim();
                        	
                        	Log.e("CallForward", "callForwardStatus=" + callForwardStatus);
                        	
                        	// The new number is stored locally only on success. When disabling,
                        	// the number is "", so the stored forward number is cleared.
                        	if (callForwardStatus.equalsIgnoreCase("success")) {
                        		user.setForwardNo(number);
                        	}
                        
	                        // The status dialog is shown for any parsed status, so a non-success
	                        // text is still displayed as the result.
	                        handler
	                                .sendEmptyMessage(DIALOG_CALLFORWARD_STATUS);
                        }
                        else
                            handler.sendEmptyMessage(MSG_ERROR);
                    }
                }.start();
            }

        }
    }

    /**
     * Both validation dialogs are built non-cancelable. Activity caches a dialog per id after its
     * first creation, so each is built at most once.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        final boolean cancelable = false;
        switch (id) {
        case DIALOG_NO_NUMBER:
            dialog = Alert.buildDialog(this, "Alert",
                    "Please provide number.", cancelable);
            break;
        case DIALOG_NO_TIMEOUT:
            dialog = Alert.buildDialog(this, "Alert",
                    "Please provide timeout.", cancelable);
            break;
        }
        return dialog;
    }
}
