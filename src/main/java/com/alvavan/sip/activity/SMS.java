/*
 * Lets the user send one text message to one or more comma-separated numbers and reports the
 * result for each number. onCreate pre-fills the message and, from the launching intent's data,
 * the number. A send click splits the numbers into the parallel targets and status arrays, starts
 * a timeout Timer and calls SunnoFactory.sms once per number, with this activity as the listener.
 * The success and failure callbacks update the matching entries and call checkForDone, which posts
 * a code to handler. handler, or the timer's onTimeout, dismisses the progress dialog, shows the
 * outcome and stops the timer.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvavan.sip.User;
import com.alvavan.sip.ua.ISMSAgentListener;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.sunno.SunnoSettings;
import com.alvavan.util.Alert;

import java.util.Arrays;

import org.zoolu.tools.Timer;
import org.zoolu.tools.TimerListener;

public class SMS extends Activity implements View.OnClickListener, ISMSAgentListener, TimerListener
{
    /**
     * Delay handed to the Timer started for each send batch; when it expires, onTimeout reports
     * whatever statuses exist at that moment.
     */
    static final int SMS_TIMEOUT      = 20000;
    
    /**
     * Codes posted to handler as Message.what. They are separate from the showDialog ids below, so
     * a shared value such as 1 does not clash.
     */
    static final int DIALOG_SMS_STATUS      = 1;
    static final int DIALOG_SMS_TOPUP       = 2;    
    static final int DIALOG_TIMEOUT         = 3;
    
    private static final int CONTACT_ACTIVITY_RESULT = 1; 
    private static final int DIALOG_NO_NUMBER = 1;
    private static final int DIALOG_NO_TEXT = 2;
    
    private EditText smsNo;
    private EditText smsMessage;
    private Button btnSendSMS;
    private ImageView btnAdd;
    /**
     * Parallel to status: index i holds the cleaned number whose state is status[i]. Both arrays
     * are replaced on every send.
     */
    private String[] targets;
    private STATUS[] status;
    private ProgressDialog pd;
    private Timer smsTimeout;
    
    enum STATUS
    {
        Sending, Sent, Failed, Topup
    } ;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_msg);
        
        btnSendSMS = (Button) findViewById(R.id.send_button);
        btnSendSMS.setOnClickListener(this);
        
        btnAdd = (ImageView) findViewById(R.id.add_button);
        btnAdd.setOnClickListener(this);
        
        smsNo = (EditText) findViewById(R.id.to);
        smsNo.setInputType(InputType.TYPE_CLASS_PHONE);
        smsMessage = (EditText) findViewById(R.id.message);
        
        // check auto-add message
        boolean addMsg = SunnoFactory.getConfigurationInt("sms_add_msg", 0) == 1 ? true : false;
        String header = "Send from";
        
        // from settings
        String addMsgEnable = SunnoSettings.getInstance().getAttributeValue("sms", "addmsg");
        if(addMsgEnable != null)
        {
            addMsg = addMsgEnable.equals("enable");
            header = SunnoSettings.getInstance().getAttributeValue("sms", "message");
        }
        
        if(addMsg)
        {
            User user = SunnoFactory.getUser();
            String add = header + " " + (user.getHandphone() != null ? user.getHandphone() : user.getUsername()) + ": ";
            smsMessage.setText(add);
        }
        
        Intent intent = getIntent();
        String data = intent.getDataString();
        if(data != null)
        {
            int index = data.indexOf(":");
            if(index > 0)
            {
                String no = data.substring(index + 1);
                smsNo.setText(Uri.decode(no));
            }
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(smsTimeout != null)
        {
            smsTimeout.halt();
        }
    }
    
    public void onClick(View v)
    {
        if(v == btnSendSMS)
        {
            if(smsTimeout != null)
            {
                smsTimeout.halt();
            }
            
            if(smsNo.getText().toString().trim().length() == 0)
            {
                showDialog(DIALOG_NO_NUMBER);
                
            }
            else if(smsMessage.getText().toString().trim().length() == 0)
            {
                showDialog(DIALOG_NO_TEXT);
            }
            else
            {
                // A fresh timer is armed per batch; any earlier one was halted above, so only the
                // newest batch can time out.
                smsTimeout = new Timer(SMS_TIMEOUT, "SMS", this);
                smsTimeout.start();
                
                // A typed value such as "123 4, 567" becomes the targets "1234" and "567". The
                // loop trims each part and removes inner spaces.
                String t[] = smsNo.getText().toString().split(",");
                targets = new String[t.length];
                status = new STATUS[t.length];
                pd = ProgressDialog.show(this, "", "Please wait...", true);
                
                // send message to each numbers
                String appName = SunnoFactory.getUser().getAppName();
                int index = 0;
                for(String target : t)
                {
                    target = target.trim().replace(" ", "");
                    targets[index] = target;
                    // The entry is set to Sending before the sms call, so a callback that arrives
                    // during the call already finds its slot.
                    status[index] = STATUS.Sending;
                    index++;
                    SunnoFactory.sms(appName, target, smsMessage.getText().toString(), this);
                }
            }
        }
        
        // start Contact activity to return back mobile number
        if(v == btnAdd)
        {
            Intent intent = new Intent(this, GetContact2.class);
            startActivityForResult(intent, CONTACT_ACTIVITY_RESULT);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Appends the picked contact to any numbers already typed, using the comma separator that
        // the send split expects, then moves the cursor to the end.
        if ((data != null) && (requestCode == CONTACT_ACTIVITY_RESULT))
        {
            String number = data.getStringExtra("target");
            
            String text = smsNo.getText().toString();
            if (text.equals("") == true)
            {
                smsNo.setText(number);
            }
            else
            {
                text += ",";
                text += number;
                smsNo.setText(text);
            }
            
            int cursor = smsNo.getText().toString().length();
            smsNo.setSelection(cursor);
        }
    }
    
    /**
     * Created as a field when the activity is built on the main thread, so it runs on the UI
     * looper. Callbacks from other threads therefore touch the dialogs only through this handler.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            // Cancel the progress dialog
            if(pd != null)
            {
                pd.dismiss();
            }
            
            switch(msg.what)
            {
            case DIALOG_SMS_STATUS:
                
                StringBuilder message = new StringBuilder();
                
                // Each line reads "number :State". After a timeout, numbers with no reply still
                // show Sending.
                for(int i = 0; i != targets.length; i++)
                {
                    message.append(targets[i]);
                    message.append(" :");
                    message.append(status[i].toString());
                    message.append("\n");
                }
                
                new AlertDialog.Builder(SMS.this).setTitle("SMS status").setMessage(message).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                finish();
                            }
                        }).show();
                
                break;
            
            case DIALOG_SMS_TOPUP:
                
                // Shows the top-up prompt instead of the per-number status list.
                new TopupDialog().create(SMS.this);
                break;
                
            case DIALOG_TIMEOUT:
                new AlertDialog.Builder(SMS.this).setTitle("SMS status")
                        .setMessage(getResources().getString(R.string.sms_timeout_error))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                finish();
                            }
                        }).show();
                break;
            }
            
            // Stops the timer once any result is shown, so onTimeout cannot post a second report.
            if(smsTimeout != null)
            {
                smsTimeout.halt();
            }
        }
    };
    
    public void onTimeout(Timer t)
    {
        Log.i("mediaring", "SMS onTimeout");
        // Cleared first because this timer has already fired; the handler's halt check then skips
        // it.
        smsTimeout = null;
        Message msg = new Message();
        msg.what = DIALOG_SMS_STATUS;
        handler.sendMessage(msg);
    }
    
    public void onSMSSuccess(String target, org.zoolu.sip.message.Message resp)
    {
        for(int i = 0; i != targets.length; i++)
        {
            // Matching ignores case. If the same number was entered twice, one reply marks every
            // copy.
            if(targets[i].equalsIgnoreCase(target))
                status[i] = STATUS.Sent;
        }
        
        checkForDone();
    }
    
    public void onSMSFailure(String target, int code, org.zoolu.sip.message.Message resp)
    {
        // Cause codes in the Error-Info header that turn a failure into Topup instead of Failed.
        final String[] SMS_TOPUP_CAUSE_CODES = { "4", "18" };
        
        boolean topupRequire = false;
        if(resp.hasHeader("Error-Info"))
        {
            String value = resp.getHeader("Error-Info").getValue();
            // Takes the text between "err=" and the next '-'. For example, "<sip:x>;err=18-abc"
            // gives reason "18", which is a top-up cause. The header is skipped if "err=" sits at
            // index 0 or no '-' follows it.
            int start = value.indexOf("err=");
            if(start > 0)
            {
                start += 4;
                int end = value.indexOf('-', start);
                if(end > 0)
                {
                    String reason = value.substring(start, end);
                    for(String cause : SMS_TOPUP_CAUSE_CODES)
                    {
                        if(reason.contentEquals(cause))
                        {
                            topupRequire = true;
                            break;
                        }
                    }
                }
            }
            
        }
        
        for(int i = 0; i != targets.length; i++)
        {
            if(targets[i].equalsIgnoreCase(target))
                status[i] = topupRequire ? STATUS.Topup : STATUS.Failed;
        }
        
        checkForDone();
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        // Only the two input-check ids raised in onClick get a dialog; any other id returns null.
        switch (id)
        {
        case DIALOG_NO_NUMBER:
            dialog = Alert.buildDialog(this, "Alert", "Please provide number.", false);
            break;
            
        case DIALOG_NO_TEXT:
            dialog = Alert.buildDialog(this, "Alert", "Please provide message.", false);
            break;
        
        default:
            dialog = null;
            break;
        }
        
        return dialog;
    }
    
    private void checkForDone()
    {
        boolean done = true;
        boolean topupRequire = false;
        // Stops at the first Sending or Topup entry. Example: [Sent, Topup, Sending] stops at
        // Topup, so topupRequire is true. [Sending, Topup] stops at Sending, so it stays false.
        for(STATUS stat : status)
        {
            if(stat == STATUS.Sending || stat == STATUS.Topup)
            {
                done = false;
                
                if(stat == STATUS.Topup)
                {
                    topupRequire = true;
                    done = false;
                }
                
                break;
            }
        }
        
        // we are not done, but make sure we sent to the last targets
        if(!done)
        {
           // Both arrays are created with the same length in onClick. If no entry is still
           // Sending, every number has replied and the batch counts as done.
           if(status.length == targets.length)
           {
               // no target is in sending state
               if(!Arrays.asList(status).contains(STATUS.Sending))
               {
                   done = true;
               }
           }
        }
        
        // The top-up message takes priority over the status list when both conditions hold.
        if(topupRequire)
        {
            handler.sendEmptyMessage(DIALOG_SMS_TOPUP);
        }
        else if(done)
        {
            handler.sendEmptyMessage(DIALOG_SMS_STATUS);
        }
    }
}
