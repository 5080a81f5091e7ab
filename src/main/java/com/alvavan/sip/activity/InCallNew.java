/*
 * Shows the single active call held by CallMgr and drives it from the on-screen InCallTouchUi
 * buttons: answer, hang up, hold, mute, speaker and dialpad. As an ICallListener it receives state
 * changes in onCallState, stores them in state and posts messages to handler, so status text,
 * background, timer, notification and presence are updated on the handler's thread. When the call
 * reaches IDLE it either offers a top-up dialog or waits two seconds, then terminate restores the
 * presence saved in onCreate, releases the wake lock and finishes.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavan.sip.CallIntercept;
import com.alvavan.sip.CallMgr;
import com.alvavan.sip.Media;
import com.alvavan.sip.PhoneStateReceiver;
import com.alvavan.sip.ua.CallState;
import com.alvavan.sip.ua.ICall;
import com.alvavan.sip.ua.ICallListener;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.util.HttpService;
import com.alvavan.xmppengine.Buddy;
import com.alvavan.xmppengine.XmppEngine;

public class InCallNew extends Activity
		implements ICallListener
{
	/**
	 * Message codes for handler; onCallState and onSendMediaError post them instead of touching
	 * views directly.
	 */
	private static final int	MSG_FINISH	= 100;
	private static final int	MSG_STATE		= 101;
	private static final int  MSG_TOPUP = 102;
	private static final int  MSG_SEND_ERROR = 103;
	
	private CallMgr	callMgr;
	private ICall call;
	private PowerManager.WakeLock wakeLock;
	private boolean isConnected;
	private boolean isIncoming;
	
	private String statusMessage;
	private XmppEngine.PresenceType presenceType;
	private Chronometer			elapsedTimeView;
	private CallState 			state;
	private String[] 				callState_names;
	private NotificationManager notificationManager;
	private TextView 				view_status;
	/**
	 * Every notify and cancel uses this id, so each new status replaces the previous notification
	 * rather than stacking.
	 */
	private int 	MAKECALL_ID = 1;
	
	private ViewGroup mInCallPanel;
	private ViewGroup mMainFrame;
	
	public boolean dialpadVisible = false;  // True if the dialpad is visible
	public boolean canMute = false;  // True if the mute button should be enabled.
	// True if the "Mute" command is in effect.
	public boolean muteIndicatorOn = false;  //buttons States
	public boolean speakerOn = false;  // True if the speaker button should be shown as "on"
	/**
	 * True while the chronometer is running. It keeps repeated INCALL updates from resetting the
	 * timer and lets IDLE stop it only once.
	 */
	private boolean startTimer = false;
	public boolean canHold = false;
	public boolean onHold = false;
	
	private InCallTouchUi mInCallTouchUi;
	
	Handler handler = new Handler()	{
		public void handleMessage(Message msg)		{			
			switch (msg.what)			{			
			case MSG_STATE:
				updateViewStatus();
				break;
			case MSG_TOPUP:
				new AlertDialog.Builder(InCallNew.this).setMessage(R.string.topup_dialog)
						.setPositiveButton(R.string.buy_credit, new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, int whichButton)
							{
								// autoLogin runs on its own thread so it does not block the
								// handler. Afterwards it posts MSG_FINISH to close the screen back
								// on the handler thread.
								new Thread()									
								{											
									public void run()											
									{
										HttpService.autoLogin(InCallNew.this, "buy-credit-wap");
										handler.sendEmptyMessage(MSG_FINISH);
									}									
								}.start();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, int whichButton)
							{
								handler.sendEmptyMessage(MSG_FINISH);
							}
						}).show();
								
				break;
			// remove notification on window		
			case MSG_FINISH:
				// Cancels the call notification, clears the make-call flag and tears the screen
				// down.
				notificationManager.cancel(MAKECALL_ID);
				CallIntercept.setMakeCallFromHere(false);
				terminate();
				break;
			case MSG_SEND_ERROR:
				internalHangup();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i("mediaring", "InCallNew onCreate()");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.incall_screen);		
	
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);		
		callState_names = getResources().getStringArray(R.array.call_states);
		
		callMgr = SunnoFactory.getCallMgr();
		// If there is no manager or no call, the activity finishes before the listener, touch UI
		// and wake lock are set up, so those fields stay null.
		if (callMgr == null) {
			Log.e("InCallNew", "callMgr is null");
			notificationManager.cancel(MAKECALL_ID);
			finish();
		}
		else {
			call = callMgr.getCall();
			if (call == null) {
				Log.e("InCallNew", "callMgr.getCall is null");
				notificationManager.cancel(MAKECALL_ID);
				finish();
			}
			else {
				callMgr.addCallListener(this);
				isIncoming = call.isIncomingCall();
				if (isIncoming) 
					callMgr.playRing(this, PhoneStateReceiver.getState().equals("IDLE"), true);
				
				initInCallScreen();
				
				displayNotification((isIncoming ? "Incoming" : "Dialing"), call.getRemoteName());
					
				// remember the presence so it can be restored after the call
				presenceType = XmppEngine.getInstance().getPresenceType();
				statusMessage = XmppEngine.getInstance().getStatusMessage();
		
				//enable the proximity lock when calling
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				int lock_type;
				// Build.VERSION.SDK is parsed as a number. At 7 or below a partial lock is always
				// used; above that, the proximity screen-off lock is used only when the user
				// setting asks for it.
				if (Integer.parseInt(Build.VERSION.SDK) <= 7)
					lock_type = PowerManager.PARTIAL_WAKE_LOCK;
				else if (SunnoFactory.getUser().useProximitySensor())
					lock_type =  PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
				else lock_type = PowerManager.PARTIAL_WAKE_LOCK;
				wakeLock = pm.newWakeLock(lock_type, "InCallNew");
				wakeLock.acquire();
				// Makes the volume keys adjust the voice-call stream while this screen is in
				// front.
				setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);				
			}
		}		
	}	
	
	public void processDTMF(char c) {
		// Digits are ignored once a hangup has set call to null.
		if (call != null)
			call.info(c);
	}
	
	public void handleOnScreenButtonClick(int id){
		switch (id) {		
		case R.id.answerButton: internalAnswer(); 	break;		
		// Reject and End both map to the same hangup path.
		case R.id.rejectButton:	case R.id.endButton:
			internalHangup();	break;		
		case R.id.holdButton: onHoldClick(); break;
		case R.id.dialpadButton: onShowHideDialpad();	break;
		case R.id.muteButton:	onMuteClick();	break;
		case R.id.speakerButton:	onSpeakerClick(); break;	
		}
	}
	
	private void internalAnswer() {
		if (call != null) {
			call.accept(this);
			// The speaker is forced off right after accepting, so the call, speakerOn and the
			// touch UI controls all agree.
			call.setSpeaker(false);
			speakerOn = false;
			mInCallTouchUi.updateInCallControls();
		}
		updateViewStatus();		
	} 

	private void internalHangup() {
		notificationManager.cancel(MAKECALL_ID);
		// Closing the dialpad first makes the in-call panel visible again before the final status
		// is shown. Nulling call afterwards makes later button presses skip the call.
		if(dialpadVisible) onShowHideDialpad();
		updateViewStatus();
		if (call != null) {
			call.hangup();
			call = null;
		}		
	}
	
	private void onShowHideDialpad() {	
	  dialpadVisible = !dialpadVisible;
	  mInCallTouchUi.updateDialpad(dialpadVisible);	  
	  mInCallTouchUi.updateInCallControls();  
	  
	  // The dialpad and the in-call panel take turns on screen: the panel is hidden exactly while
	  // the dialpad is shown.
	  if(dialpadVisible)
    	mInCallPanel.setVisibility(View.GONE);
    else
    	mInCallPanel.setVisibility(View.VISIBLE);
	}
	
	private void onMuteClick() {
	  // toggle mute
		muteIndicatorOn = !muteIndicatorOn;
		// The flag flips even with no call, so the mute button still toggles after hangup.
		if (call != null)
			call.setMute(muteIndicatorOn);  
	  mInCallTouchUi.updateInCallControls();
	}
	
	private void onSpeakerClick() {
		// toggle speaker
		speakerOn = !speakerOn;
		if (call != null)
			call.setSpeaker(speakerOn);
	  mInCallTouchUi.updateInCallControls();
	}
	
	private void onHoldClick() {
		// toggle hold
		onHold = !onHold;
		if (call != null)
			call.setHold(onHold);
		mInCallTouchUi.updateInCallControls();
	}
	
	private void initInCallScreen() {
		// Have the WindowManager filter out touch events that are "too fat".
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
				
		mMainFrame  = (ViewGroup) findViewById(R.id.mainFrame);
		mInCallPanel = (ViewGroup) findViewById(R.id.inCallPanel);

		view_status = (TextView) mInCallPanel.findViewById(R.id.upperTitle);
		elapsedTimeView = (Chronometer) mInCallPanel.findViewById(R.id.elapsedTime);
		TextView displayName = (TextView) mInCallPanel.findViewById(R.id.name);
		if (call != null)
			displayName.setText(call.getRemoteName());
		ImageView displayPhoto = (ImageView) mInCallPanel.findViewById(R.id.photo);
		// call is non-null here because this method is only reached from the branch of onCreate
		// where a call exists.
		Buddy buddy = XmppEngine.getInstance().getBuddyInCall(call.getRemoteName());
		if (buddy != null && buddy.getAvatarByteArray() != null)
		{
			// The avatar bytes are decoded into a bitmap. Without a buddy or avatar, a blank
			// placeholder is shown.
			Bitmap bitmap = BitmapFactory.decodeByteArray(buddy.getAvatarByteArray(), 0, buddy
					.getAvatarByteArray().length);
			displayPhoto.setImageBitmap(bitmap);
		}
		else
		{
			displayPhoto.setImageResource(R.drawable.blankavatar);
		}
		mInCallTouchUi = (InCallTouchUi) findViewById(R.id.inCallTouchUi);

		// Finally, initialize the on-screen touch UI widgets.
		mInCallTouchUi.setInCallScreenInstance(this);
		mInCallTouchUi.startDialerSession();
	}
	
	@Override
	protected void onDestroy() {
		Log.i("mediaring", "InCallNew onDestroy()");
		// Null checks are needed because onCreate may finish before the listener and wake lock
		// exist.
		if (callMgr != null)
			callMgr.removeCallListener(this);
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		Log.i("mediaring", "InCallNew onPause()");
		super.onPause();
	}
	
	
	
	@Override
	protected void onResume() {
		Log.i("mediaring", "InCallNew onResume()");
		super.onResume();
		// The speaker flag is re-read from the system audio state on every resume and pushed to
		// the call, so the button matches what the device is doing.
		speakerOn = Media.isSpeakerphoneOn(this);
		if (call != null)
			call.setSpeaker(speakerOn);
		mInCallTouchUi.updateInCallControls();
	}
		
	
	/**
	 * Example: the first INCALL sets the timer base to now and starts it. Hold and then INCALL
	 * again only change the colour, because startTimer is already true. A later IDLE stops the
	 * timer and shows the ended colour. IDLE without ever connecting keeps the unidentified
	 * colour, as do states not listed here.
	 */
	private void updateInCallBackground() {
		int color = R.drawable.bg_in_call_gradient_unidentified;
		switch (state) {
		case UA_STATE_IDLE:
			if (startTimer==true) {
				color = R.drawable.bg_in_call_gradient_ended;
				elapsedTimeView.stop();
				startTimer = false;
			}
			break;
		case UA_STATE_INCALL:
			color = R.drawable.bg_in_call_gradient_connected;
			elapsedTimeView.setVisibility(View.VISIBLE);			
			if (startTimer == false) {	
				Log.i("mediaring", "InCallNew start timer");
				elapsedTimeView.setBase(SystemClock.elapsedRealtime());
				elapsedTimeView.start();
				startTimer = true;
			}
			break;
		case UA_STATE_HOLD: 
			color = R.drawable.bg_in_call_gradient_on_hold; 
			break;
		}
		mMainFrame.setBackgroundResource(color);
	}
	
	private void terminate() {
		mInCallTouchUi.stopDialerSession();
		callMgr.removeCallListener(this);
		
		// Restores the presence and status captured in onCreate, undoing the ENGAGED presence set
		// while in call.
		XmppEngine.getInstance().changePresence(this.presenceType,statusMessage);
		
		// The user data is refreshed only for outgoing calls that reached INCALL.
		if(isConnected && !isIncoming)
			SunnoFactory.updateUser();
		if(wakeLock.isHeld())
			wakeLock.release();
		finish();
	}
	
	private void updateViewStatus() {
		// call_states must hold one name per CallState constant, in enum order, because the
		// ordinal is used as the index.
		String status = callState_names[state.ordinal()];
		if(call != null && state != CallState.UA_STATE_IDLE)
			displayNotification(status, call.getRemoteName());
		String hangupCause = null;
		// Once the call is idle, the call's reason text, when present, replaces the plain state
		// name.
		if(call != null && state == CallState.UA_STATE_IDLE){
			hangupCause = call.getReasonText();			
			if(hangupCause != null)	status = hangupCause;			
		}
		view_status.setText(status);
		switch (state) {
		case UA_STATE_INCALL:
		case UA_STATE_HOLD:
			// Mute and hold are enabled only while in call or on hold. These flags are set before
			// mInCallTouchUi.updateState is called.
			canMute = true;	
			canHold = true;
			break;
		default:
			canMute = false;
			canHold = false;
			break;
		}
		
		mInCallTouchUi.updateState(state);
		updateInCallBackground();		
		// Presence is set to ENGAGED on each INCALL update; terminate later puts back the saved
		// presence.
		if(state == CallState.UA_STATE_INCALL)
			XmppEngine.getInstance().changePresence(XmppEngine.PresenceType.PRESENCE_ENGAGED, null);
	}

	public void onCallState(CallState state) {
		Log.i("mediaring", "InCallNew " + state.toString());
		// state is written here and read later by updateViewStatus when handler processes
		// MSG_STATE.
		this.state = state;
		handler.sendEmptyMessage(MSG_STATE);
		
		boolean speaker = false;
		boolean vibrate = false;
		switch (state) {
		case UA_STATE_IDLE:
			// offer a top-up when the call ended with one of the top-up cause codes
			boolean topup = false;
			if(call != null) {
				int call_error=call.getReasonCause();
				// A reason cause equal to one of these codes, such as 8312, posts MSG_TOPUP and
				// waits for the user's choice. Any other cause posts MSG_FINISH after 2000 ms, so
				// the ending status stays visible for two seconds.
				final int[] CALL_TOPUP_CAUSE_CODES = {8304, 8312};
				for(int error : CALL_TOPUP_CAUSE_CODES) 
				{
					if(call_error == error)	{
						topup = true;
						break;
					}
				}
			}
			if(topup)	{					
				handler.sendEmptyMessage(MSG_TOPUP);						
			}
			else			
				handler.sendEmptyMessageDelayed(MSG_FINISH, 2000);
			break;
		// Ringing is played with both the speaker and vibrate flags off.
		case UA_STATE_RINGING: speaker = false; vibrate = false; 
				callMgr.playRing(this, speaker, vibrate);
				break;
		// terminate reads isConnected to decide whether to refresh the user.
		case UA_STATE_INCALL: isConnected = true; break;
		default: break;
		}
	}
	
	/**
	 * Back is swallowed. The screen closes only through terminate or the early finish in onCreate.
	 */
	public void onBackPressed () {
		
	}	
	
	private void displayNotification(String tickerText, String title) {		
		int icon = R.drawable.ic_incall_answer;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);			

	    CharSequence contentTitle = getResources().getString(R.string.app_name);
	    CharSequence contentText = title;	
	    // Tapping the notification reopens this activity. FLAG_ACTIVITY_NEW_TASK is set on the
	    // intent built here.
	    Intent notificationIntent = new Intent(this, InCallNew.class);
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	    notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);			
		notificationManager.notify(MAKECALL_ID, notification);
	}

	public void onSendMediaError(String msg) {
		Log.i("mediaring", "InCallNew onSendMediaError" + msg);
		// Posting to handler makes the hangup run on the handler thread like the other call-driven
		// updates.
		handler.sendEmptyMessage(MSG_SEND_ERROR);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
