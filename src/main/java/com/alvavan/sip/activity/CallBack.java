/*
 * Asks a server to set up a callback to a target number, then closes. onCreate reads the "target"
 * extra and finishes at once if there is no user. Otherwise it posts five form fields to the
 * user's callback URL on a background thread. The thread reports back through handler: a reply of
 * exactly "0" finishes the screen. Any other reply, including null, shows an error dialog whose OK
 * refreshes the user and finishes. onKeyDown swallows every key, so the screen cannot be left
 * while the request is pending.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.alvavan.sip.User;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.util.CallLog;
import com.alvavan.util.Http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CallBack extends Activity {
    private static final int MSG_FINISH = 100;
    private static final int MSG_ERROR = 101;

    private String target;

    private CallLog callLog;

    /**
     * The handler is created on the main thread while the activity is constructed, so messages
     * sent from the worker thread run where dialogs can be shown and finish can be called.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FINISH:
                    finish();
                    break;
                case MSG_ERROR:
                    new AlertDialog.Builder(CallBack.this)
                            .setTitle("Callback failed")
                            .setMessage((String) msg.obj)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            SunnoFactory.updateUser();
                                            CallBack.this.finish();
                                        }
                                    }).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callback);

        // Recover caller intent parameters
        Intent reqIntent = getIntent();
        target = reqIntent.getStringExtra("target");
        final User user = SunnoFactory.getUser();
        if (user == null) {
            finish();
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // Initial capacity 5 matches the five fields added below.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                        5);
                nameValuePairs.add(new BasicNameValuePair("destphno", target));
                nameValuePairs
                        .add(new BasicNameValuePair("username", user.getUsername()));
                nameValuePairs.add(new BasicNameValuePair("passwd", user
                        .getPassword()));
                nameValuePairs.add(new BasicNameValuePair("brand",
                        getResources().getString(R.string.app_name)));
                nameValuePairs.add(new BasicNameValuePair("accessno",
                        getResources().getString(R.string.callback_accessno)));
                String ret = Http.post(user.getUrl().callback(), nameValuePairs);
                Log.i("mediaring", "Callback http result " + ret);
                // Only the exact string "0" counts as success. A null reply from Http.post and any
                // other text both take the error path.
                if (ret != null && ret.equals("0")) {
                    handler.sendEmptyMessage(MSG_FINISH);
                } else {
                    Message msg = new Message();
                    msg.what = MSG_ERROR;
                    msg.obj = "Please try again.";
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns true for every key, including Back, so no key event reaches the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }
}
