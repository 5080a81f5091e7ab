/*
 * Shows the splash layout, records whether the app was opened from a push notification, and after
 * up to five seconds, or sooner on a touch, moves on. A background thread waits on its own
 * monitor, then posts MSG_DONE to a Handler; onTouchEvent notifies that same monitor to end the
 * wait early. The Handler either goes to the registration flow, first to the call screen for a
 * VoIP notification, or opens Options, whose return in onActivityResult starts registration and
 * closes the splash.
 */
package com.alvavan.sunno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.alvavan.sip.activity.Options;
import com.alvavan.sip.ua.RegisterAgent;

public class SplashScreen extends Activity {
    /**
     * The thread to process splash screen events
     */
    private Thread mSplashThread;
    private boolean push_notification;
    private static final int SPLASHSCREEN_ACTIVITY_RESULT = 1;
    
    // Message for mSplashHandler
    private static final int MSG_DONE = 1;
    private static final int SPLASH_TIME = 5000; // milliseconds
    
    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
        setContentView(R.layout.splash);
        
    	SunnoFactory.loadConfigurations(this);
        push_notification = getIntent().getBooleanExtra("push_notification", false); 
        SunnoFactory.getInstance().setOpenFromPN(push_notification);
            
        if(SunnoFactory.isOpenFromPN())
        {
        	Log.e("GCMIntentService", "SplashScreen: " + getIntent().getStringExtra("pn_message") + "|" + getIntent().getStringExtra("pn_type"));
        	SunnoFactory.getInstance().setPNTypeMessage(getIntent().getStringExtra("pn_type"), getIntent().getStringExtra("pn_message"));
        	String extra = getIntent().getStringExtra("pn_extra");
        	// Runs unless the extra equals the empty string.
        	if(!"".equals(extra)) {
        		RegisterAgent.addNotifyInfo(true);
        		SunnoFactory.getInstance().setPNExtra(extra);
        	}
        }
        
        // Start thread that will close splash screen after few seconds
        mSplashThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The wait is on the thread object itself, the same monitor onTouchEvent
                    // notifies; an interrupt is swallowed and still ends the splash.
                    synchronized (this) {
                        // Wait given period of time or exit on touch
                        wait(SPLASH_TIME);
                    }
                } 
                catch(InterruptedException ex) {
                }
                handler.sendEmptyMessage(MSG_DONE);
            }
        };
        mSplashThread.start();
    }
 
    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs on
     * the UI thread, where starting activities and calling finish belong.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        		case MSG_DONE: {

        			// Launch Options() class, if option is selected.
        			int option = SunnoFactory.getConfigurationInt("option", 0);

        			if(option == 0)
        			{
        				// The call screen is chosen only for a notification open by a user who is
        				// not signed out and whose notification type contains VoIP.
        				if(SunnoFactory.isOpenFromPN() && !SunnoFactory.isUserSignedOut() && SunnoFactory.getPNType() != null && SunnoFactory.getPNType().contains("VoIP"))
        				{
        					SunnoFactory.gotoCallScreen(SplashScreen.this);
        			        finish();
        				}
        				
                		boolean advanceToNextActivity = true;
                		boolean autologin_flag = true;
                		boolean autoviewup_flag = false;
                		boolean call_from_base_flag = false;
                		
                		SunnoFactory.gotoRegistration(SplashScreen.this, autologin_flag, advanceToNextActivity, autoviewup_flag, call_from_base_flag);
        			    finish();
        			}
        			else
        			{
        		    	Intent options = new Intent(SplashScreen.this, Options.class);
        		    	// The splash stays open here; onActivityResult finishes it once Options
        		    	// returns.
        		    	SplashScreen.this.startActivityForResult(options, SPLASHSCREEN_ACTIVITY_RESULT);
        			}
        			break;
        		}
        		default: {
        			break;
        		}
        	}
        }
    };    
    
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
    	if (evt.getAction() == MotionEvent.ACTION_DOWN) {
    		// A notify sent before the thread has begun waiting is lost, so a very early touch
    		// does not shorten the wait; every event is consumed by returning true.
    		synchronized (mSplashThread) {
    			mSplashThread.notifyAll();
    		}
    	}
    	return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	super.onActivityResult(requestCode, resultCode, data);
    	
		// Runs for any request code and result, and differs from the handler's path only in
		// passing call_from_base_flag as true.
		boolean advanceToNextActivity = true;
		boolean autologin_flag = true;
		boolean autoviewup_flag = false;
		boolean call_from_base_flag = true;
		
		SunnoFactory.gotoRegistration(SplashScreen.this, autologin_flag, advanceToNextActivity, autoviewup_flag, call_from_base_flag);
    	
    	// Take splash screen out
    	finish();
    }
}
