package com.alvavan.sip.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvavan.sip.ua.CallState;
import com.alvavan.sunno.R;

/**
 * The in-call screen's touch controls: answer and reject for an incoming call; end, hold, dialpad,
 * mute and speaker during a call; and the DTMF keypad. Button clicks go to
 * InCallNew.handleOnScreenButtonClick, keypad digits to InCallNew.processDTMF while a dialer
 * session runs.
 */
public class InCallTouchUi extends FrameLayout implements View.OnClickListener {

	private static final int[] BUTTON_IDS = { R.id.answerButton, R.id.rejectButton, R.id.endButton,
			R.id.holdButton, R.id.dialpadButton, R.id.muteButton, R.id.speakerButton };
	private static final int[] DIGIT_IDS = { R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
			R.id.seven, R.id.eight, R.id.nine, R.id.zero, R.id.star, R.id.pound };
	private static final char[] DIGITS = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '*', '#' };

	private InCallNew mInCallScreen;
	private View mIncomingCallControls;
	private View mInCallControls;
	private View mDtmfDialer;
	private TextView mDtmfDialerField;
	private CompoundButton mHoldButton;
	private CompoundButton mDialpadButton;
	private CompoundButton mMuteButton;
	private CompoundButton mSpeakerButton;
	private boolean mDialerSessionActive = false;

	public InCallTouchUi(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.incall_touch_ui, this, true);

		mIncomingCallControls = findViewById(R.id.incomingCallControls);
		mInCallControls = findViewById(R.id.inCallControls);
		mDtmfDialer = findViewById(R.id.dtmf_dialer);
		mDtmfDialerField = (TextView) findViewById(R.id.dtmfDialerField);
		mHoldButton = (CompoundButton) findViewById(R.id.holdButton);
		mDialpadButton = (CompoundButton) findViewById(R.id.dialpadButton);
		mMuteButton = (CompoundButton) findViewById(R.id.muteButton);
		mSpeakerButton = (CompoundButton) findViewById(R.id.speakerButton);

		for (int id : BUTTON_IDS)
			findViewById(id).setOnClickListener(this);
		for (int id : DIGIT_IDS)
			findViewById(id).setOnClickListener(this);

		mIncomingCallControls.setVisibility(View.GONE);
		updateDialpad(false);
	}

	public void setInCallScreenInstance(InCallNew inCallScreen) {
		mInCallScreen = inCallScreen;
	}

	public void onClick(View v) {
		if (mInCallScreen == null)
			return;
		int id = v.getId();
		for (int i = 0; i != DIGIT_IDS.length; i++) {
			if (DIGIT_IDS[i] == id) {
				if (mDialerSessionActive) {
					mDtmfDialerField.append(String.valueOf(DIGITS[i]));
					mInCallScreen.processDTMF(DIGITS[i]);
				}
				return;
			}
		}
		mInCallScreen.handleOnScreenButtonClick(id);
	}

	/**
	 * Keypad digits are sent as DTMF from now on; the digit field starts empty.
	 */
	public void startDialerSession() {
		mDialerSessionActive = true;
		mDtmfDialerField.setText("");
	}

	public void stopDialerSession() {
		mDialerSessionActive = false;
		mDtmfDialerField.setText("");
	}

	public void updateDialpad(boolean visible) {
		mDtmfDialer.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets the buttons from the in-call screen's dialpadVisible, canMute, muteIndicatorOn,
	 * speakerOn, canHold and onHold.
	 */
	public void updateInCallControls() {
		if (mInCallScreen == null)
			return;
		mDialpadButton.setChecked(mInCallScreen.dialpadVisible);
		mMuteButton.setEnabled(mInCallScreen.canMute);
		mMuteButton.setChecked(mInCallScreen.muteIndicatorOn);
		mSpeakerButton.setChecked(mInCallScreen.speakerOn);
		mHoldButton.setEnabled(mInCallScreen.canHold);
		mHoldButton.setChecked(mInCallScreen.onHold);
	}

	/**
	 * Answer and reject while a call comes in, the in-call controls otherwise.
	 */
	public void updateState(CallState state) {
		boolean incoming = state == CallState.UA_STATE_INCOMING_CALL;
		mIncomingCallControls.setVisibility(incoming ? View.VISIBLE : View.GONE);
		mInCallControls.setVisibility(incoming ? View.GONE : View.VISIBLE);
	}
}
