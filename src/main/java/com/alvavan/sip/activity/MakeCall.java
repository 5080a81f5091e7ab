/*
 * Routes an outgoing call request to a SIP call, the CallBack screen or the phone dialer. onCreate
 * reads the "target", "scheme" and "here" extras and closes at once if SunnoFactory has no user.
 * It picks a CALL_OPTIONS value, and may ask the user through a dialog, before passing it to
 * call(). A SIP call starts only when the call manager is idle; otherwise an alert is shown. The
 * PSTN path calls CallIntercept.disableIntercept, launches ACTION_CALL, and then posts MSG_FINISH
 * so the handler can close the screen a second later.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.alvavan.sip.CallIntercept;
import com.alvavan.sip.User;
import com.alvavan.sunno.Define.CALL_MODES;
import com.alvavan.sunno.Define.CALL_OPTIONS;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.util.Alert;

public class MakeCall extends Activity implements DialogInterface.OnKeyListener {
    private Dialog dialog;
    private String target, scheme;
    private CALL_OPTIONS callOption;
    /**
     * Dialog ids passed to showDialog and matched again in onCreateDialog.
     */
    private static final int DIALOG_CALL_ACTIVE = 55;
    private static final int DIALOG_CALL_OPTIONS = 54;

    private static final int MSG_FINISH = 100;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("mediaring", "MakeCall onCreate()");

        target = getIntent().getStringExtra("target");
        scheme = getIntent().getStringExtra("scheme");
        // An absent "here" extra counts as true, so the call goes out with callOption and the
        // user's call mode is never checked.
        boolean here = getIntent().getBooleanExtra("here", true);
        User user = SunnoFactory.getUser();

        if (user == null) {
            finish();
            return;
        }

        // An "onnet" scheme, matched in any letter case, forces SIP whatever the user prefers; any
        // other or missing scheme uses the user's stored option.
        if (scheme != null && scheme.equalsIgnoreCase("onnet")) {
            callOption = CALL_OPTIONS.SIP;
        } else {
            callOption = user.getCallOption();
        }

        Log.e("mediaring","MakeCall scheme: " + scheme);
        if (target != null) {
            if (here) {
                call(callOption);
                return;
            }
            // Else
            CALL_MODES mode = user.getCallMode();
            switch (mode) {
            case SIP:
                call(callOption);
                break;
            case PSTN:
                call(CALL_OPTIONS.PSTN);
                break;
            case ASK:
                selectCallOptions();
                break;
            }
        } else { // target is null

            // With no "target" extra, the intent's data URI is used instead, and only "sip:" URIs
            // are acted on; for example "sip:1234" becomes "1234" once the first four characters
            // are dropped.
            target = getIntent().getDataString();
            if (target != null && target.startsWith("sip:")) {
                makeSipCall(target.substring(4));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("mediaring", "MakeCall onResume()");
    }

    /**
     * Registered on the options dialog, so Back there closes the whole activity, not just the
     * dialog; other keys return false and the dialog handles them itself.
     */
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean handled = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finish();
            handled = true;
            break;
        }

        return handled;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // dialog holds whichever dialog onCreateDialog built last, so at most that one is
        // cancelled here.
        if (dialog != null) {
            dialog.cancel();
        }

        Log.i("mediaring", "MakeCall onDestroy()");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.i("mediaring", "MakeCall onPause()");
    }

    private Handler handler = new Handler() {
        /*
         * Re-enables call interception and closes the activity once a PSTN call
         * has been started.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_FINISH:
                CallIntercept.enableIntercept();
                finish();
                break;
            }
        }
    };

    private void selectCallOptions() {
        showDialog(DIALOG_CALL_OPTIONS);
    }

    /**
     * CALLBACK hands the target to CallBack and finishes at once, while PSTN keeps this activity
     * alive until MSG_FINISH arrives.
     */
    private void call(CALL_OPTIONS option) {

        Log.e("mediaring","MakeCall call:call: "+ option);
        switch (option) {

            case SIP:
                makeSipCall(target);
                break;

            case CALLBACK:
                Intent callbackIntent = new Intent(this, CallBack.class);
                callbackIntent.putExtra("target", target);
                startActivity(callbackIntent);
                finish();
                break;

            case PSTN:
                CallIntercept.disableIntercept();
                // Uri.encode escapes everything except characters in its allow list plus "+", so
                // "+65 1234" becomes "tel:+65%201234".
                String url = "tel:" + Uri.encode(target, "+");
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
                // The 1000 ms delay keeps the activity open for a second after the dial intent,
                // before the handler ends it.
                handler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
                break;

        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        boolean done = true;

        switch (id) {

        case DIALOG_CALL_OPTIONS:
            dialog = new AlertDialog.Builder(MakeCall.this)
            .setTitle(R.string.call_options_title)
            .setOnKeyListener(this)
            .setSingleChoiceItems(R.array.call_selections, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    /* User clicked on a radio button do some stuff */
                    switch (whichButton) {
                    case 0:
                        call(callOption);
                        break;

                    case 1:
                        call(CALL_OPTIONS.PSTN);
                        break;
                    }

                }
            }).create();
            break;

        case DIALOG_CALL_ACTIVE:
            dialog = Alert.buildDialog(this, "Alert", "Cannot make call, another call is active", done);
            break;

        default:
            // Unknown ids yield null, so showDialog shows nothing.
            dialog = null;
        }

        return dialog;
    }

    /**
     * The parameter hides the target field, which lets the "sip:" branch pass the stripped
     * address. On success the activity finishes; when busy it stays open behind the alert.
     */
    private void makeSipCall(String target) {
        Log.i("mediaring", "MakeCall Activity makeSipCall()");
        if (SunnoFactory.getCallMgr().isIdle()) {
            SunnoFactory.call(this, target);
            finish();
        } else {
            showDialog(DIALOG_CALL_ACTIVE);
        }
    }
}
