/*
 * Runs one SIP call for the session identified by cookie, on top of an ExtendedCall whose
 * callbacks arrive here. The class builds the local SDP for outgoing calls, answers incoming
 * offers with a single matching codec, and uses re-INVITEs for hold. Every state move goes through
 * changeStatus. That method reports the move to the ICallAgentListener, stops ringing on idle or
 * in-call, and stops media on idle. The IMedia object is created when dialling or accepting. It is
 * started from the local and remote SDP once the remote side has answered or the user accepts.
 */
package com.alvavan.sip.ua;

import android.content.Context;
import android.util.Log;

import com.alvavan.sip.IMedia;
import com.alvavan.sip.IMediaEvents;
import com.alvavan.sip.User;
import com.alvavan.sunno.SunnoFactory;

import java.security.SecureRandom;
import java.util.Vector;

import org.zoolu.sdp.AttributeField;
import org.zoolu.sdp.ConnectionField;
import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.SessionDescriptor;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.call.Call;
import org.zoolu.sip.call.CallListenerAdapter;
import org.zoolu.sip.call.ExtendedCall;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;


public class UserAgent extends CallListenerAdapter implements ICall,
		IMediaEvents {

	private User user_profile = null;

	private ICallAgentListener listener;
	private SipProvider sip_provider;

	/**
	 * True only after an incoming INVITE passes the codec check; call() sets it false.
	 */
	boolean incomingCall;
	/**
	 * The session id passed back in listener callbacks so they can tell which agent reported.
	 */
	int cookie;

	/**
	 * Local SDP, rebuilt whenever the remote answer or offer fixes the codec.
	 */
	private SessionDescriptor sdp;
	private SessionDescriptor remote_sdp;
	private CallState call_state = CallState.UA_STATE_IDLE;
	private IMedia media;

	private Call call = null; // current call

	private String target; // target user

	private int reason_cause;
	private String reason_text;

	private boolean hold = false;

	private static final SecureRandom secureRandom = new SecureRandom();

	/**
	 * Draws (len+1)/2 random bytes, writes two hex digits per byte and trims to len: len 16 uses 8
	 * bytes for 16 characters; len 5 uses 3 bytes, 6 characters cut to 5.
	 */
	private static String randomHexString(int len) {
		byte[] bytes = new byte[(len + 1) / 2];
		secureRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.substring(0, len);
	}

	public UserAgent(int session_id, SipProvider provider, User userinfo,
			ICallAgentListener listener) {
		this.cookie = session_id;
		this.sip_provider = provider;
		this.user_profile = userinfo;
		this.listener = listener;
	}

	/**
	 * Replaces any existing call object with a new listening one; returns false only when a call
	 * object exists and the state is not idle.
	 */
	public boolean listen() {
		boolean ret = false;
		if (statusIs(CallState.UA_STATE_IDLE) || call == null) {
			call = createCallObject();
			// Listen
			call.listen();
			ret = true;
			Log.i("mediaring", "listen is " + call.toString());
		}
		return ret;
	}

	public boolean isIncomingCall() {
		return incomingCall;
	}

	/**
	 * Requires target to have been set by call(), onCallIncoming or setRemoteName.
	 */
	public String getRemoteName() {
		if (target.contains("%40"))
			return target.replace("%40", "@");
		return target;
	}

	public void setRemoteName(String name) {
		// A leading quote drops the first and last characters, so "\"Bob\"" becomes Bob.
		if (name.startsWith("\""))
			target = name.substring(1, name.length()-1);
		else
			target = name;
		
		if (target.contains("%40"))
			target = target.replace("%40", "@");
	}

	/** Makes a new call (acting as UAC). */
	public boolean call(Context context, String target, String[] extra_headers) {
		incomingCall = false;
		this.target = target;
		// The state and SDP change before the call-object check, so they happen even when false is
		// returned.
		changeStatus(CallState.UA_STATE_OUTGOING_CALL);

		// Create the call's sdp
		sdp = new SessionDescriptor(user_profile.fromUrl,
				sip_provider.getViaAddress());
		SipFormMessage.addMediaDescriptor(sdp, "audio", user_profile.audio_port,
				user_profile.audio_codecs, user_profile.audio_attrs);
		if (SunnoFactory.useEncryption()) {
			MediaDescriptor media = sdp.getMediaDescriptor("audio");
			if (media != null) {
			    // Adds a random 16-hex-digit key as a proprietary x-mr attribute, next to a second
			    // x-mr marker.
			    media.addAttribute(new AttributeField("x-mr", String.format("audio-crypto key=%s len=%d", randomHexString(16), 4)));
			    media.addAttribute(new AttributeField("x-mr", "fer2.0"));
			}
		}

		boolean ret = false;
		// Create call object
		if (call == null) {
			call = createCallObject();

			// A bare user such as alice becomes alice@ plus the server IP, then is completed into
			// a full name address.
			target += "@";
			target += user_profile.getServerIP();
			Log.i("mediaring", "calling " + target);
			target = sip_provider.completeNameAddress(target).toString();
			call.call(target, sdp.toString(), extra_headers);

			this.media = SunnoFactory.createMedia(context,this);
			// Calls start on the earpiece; this needs media to exist, so it follows createMedia.
			setSpeaker(false);
			ret = true;
		}
		return ret;
	}

	private Call createCallObject() {
		return new ExtendedCall(sip_provider, user_profile.fromUrl,
				user_profile.contactUrl, user_profile.getUsername(), null,
				user_profile.getPassword(),this);	
	}

	/** Accepts an incoming call (as UAS) */
	public void accept(final Context context) {
		Log.i("mediaring", "accept");

		if (call != null) {
			if (media == null) {
				media = SunnoFactory.createMedia(context, this);
			}
			if (listener != null)
				listener.stopRing();
			call.accept(sdp.toString());
			changeStatus(CallState.UA_STATE_INCALL);
			launchMediaApplication();
		}
	}

	/** Answer with user busy (as UAS) */
	public void busy() {
		Log.i("mediaring", "busy");
		if (call != null) {
			call.busy(); // refuse with busy
			changeStatus(CallState.UA_STATE_IDLE);
		}
	}

	/** Hangups the current call */
	public void hangup() {
		Log.i("mediaring", "hangup");
		if (call != null) {

			call.hangup();
		}

		// Moves to idle even without a call object, which also stops any media.
		changeStatus(CallState.UA_STATE_IDLE);
	}

	public void info(char c) {
		Log.i("mediaring", "info" + c);
		if (call != null) {
			call.info(c);
		}
	}

	public int getReasonCause() {
		return reason_cause;
	}

	public String getReasonText() {
		return reason_text;
	}

	// *********************** Getter/Setter methods **************************

	/** Whether the call is on hold state */
	public boolean isHold() {
		return hold;
	}

	public boolean isSpeaker() {
		if (media != null)
			return media.isSpeaker();

		return false;
	}
	/** Set the call on hold state */
	public void setHold(boolean on) {
		if (hold != on) {
			hold = on;

			changeStatus(hold ? CallState.UA_STATE_HOLD
					: CallState.UA_STATE_INCALL);

			sdp.incrementOLine();

			String host_address;

			if (hold)
				host_address = "0.0.0.0";
			else
				host_address = sip_provider.getViaAddress();

			sdp.setConnection(new ConnectionField("IP4",
					host_address));

			call.modify(user_profile.contactUrl, sdp.toString());

			if (media != null)
				media.setHold(on);
		}
	}

	public void setMute(boolean on) {
		if (media != null)
			media.setMute(on);
	}

	public void setSpeaker(boolean on) {
		if (media != null)
			media.setSpeaker(on);
	}

	private boolean statusIs(CallState state) {
		return call_state == state;
	}

	/**
	 * Repeating the current state is a no-op, so the listener never sees the same state twice;
	 * media closes only after the listener has been told of idle.
	 */
	private void changeStatus(CallState state) {
		if (call_state != state) {
			Log.i("mediaring", "changeStatus to " + state.toString());

			call_state = state;
			if (listener != null) {
				if (state == CallState.UA_STATE_IDLE
						|| state == CallState.UA_STATE_INCALL) {
					listener.stopRing();
				}
				listener.onCallState(cookie, state);
			}
			if (state == CallState.UA_STATE_IDLE) {
				closeMediaApplication();
			}
		}
	}

	// *****************************
	// **********call backs****
	// *****************************
	// Implements CallListenerAdapter

	/**
	 * When a new 18x provisional response has been received by the INVITE
	 * client transaction
	 */
	public void onCallRinging(Call call, String sdp, Message resp) {
		Log.i("mediaring", "onCallRinging");
		changeStatus(CallState.UA_STATE_RINGING);
	}

	/**
	 * When a session progress response has been received by the INVITE
	 * client transaction
	 */
	public void onCallSessionProgress(Call call, String sdp, Message resp) {
		Log.i("mediaring", "onCallSessionProgress");
		changeStatus(CallState.UA_STATE_PROGRESS);
		// update media application
		if (sdp != null) {
			remote_sdp = new SessionDescriptor(sdp);
			updateLocalSdp(remote_sdp);
			launchMediaApplication();
		}
	}

	/**
	 * When the outgoing call has been accepted
	 */
	public void onCallAccepted(Call call, String sdp, Message resp) {
		Log.i("mediaring", "onCallAccepted");
		changeStatus(CallState.UA_STATE_INCALL);
		// update media application
		if (sdp != null) {
			remote_sdp = new SessionDescriptor(sdp);
			updateLocalSdp(remote_sdp);
			launchMediaApplication();
		}
	}

	/** When a final failure response (>=300) is received by the INVITE client */
	public void onCallRefused(Call call, String reason, Message resp) {
		Log.i("mediaring", "onCallRefused");
		reason_cause = SipExtractMessage.getReasonCause(resp);
		reason_text = SipExtractMessage.getReasonText(resp);

		// Falls back to the reason phrase from the call layer when the message gives no reason
		// text.
		if (reason_text == null) {
			reason_text = reason;
		}

		changeStatus(CallState.UA_STATE_IDLE);
	}

	/** When a BYE request is received by the call */
	public void onCallClosing(Call call, Message resp) {
		Log.i("mediaring", "onCallClosing");
		changeStatus(CallState.UA_STATE_IDLE);
	}

	public void onCallTimeout(Call call) {
		Log.i("mediaring", "onCallTimeout");
		changeStatus(CallState.UA_STATE_IDLE);
	}

	/**
	 * When an incoming INVITE request is received by the call (including
	 * re-INVITE)
	 */
	public void onCallIncoming(Call call, NameAddress callee,
			NameAddress caller, String remote_sdp, Message invite) {
		Log.i("mediaring", "onCallIncoming");
		// A second INVITE while busy is dropped without any response from this agent.
		if (!statusIs(CallState.UA_STATE_IDLE)) // if not idle state (ignore the
												// incoming call)
			return;

		// store remote sdp
		this.remote_sdp = new SessionDescriptor(remote_sdp);

		int avp = getMatchingCodec(SipExtractMessage.getSdpCodecs(
				"audio", this.remote_sdp), user_profile.audio_codecs);
		// With no shared codec the INVITE is refused with 488 and a fresh call object listens for
		// the next one.
		if (avp<0)			
		{
			Log.i("mediaring", "Not Acceptable");
			call.refuse(488);
			listen();
			return;
		}
		incomingCall = true;
		target = caller.getDisplayName();
		changeStatus(CallState.UA_STATE_INCOMING_CALL);

		Vector<String> format = SipExtractMessage.getPayloadAttributes(avp, this.remote_sdp);
		// Echoes every x-mr audio attribute from the offer back in the answer.
		Vector<String> enc_key = SipExtractMessage.getSdpAttributes("audio", "x-mr", this.remote_sdp);
		if (enc_key.size() > 0) {
			for (String key: enc_key)
				format.add("x-mr:" + key);
		}
		format.add("sendrecv");
		// create the call's sdp
		sdp = new SessionDescriptor(user_profile.fromUrl,
				sip_provider.getViaAddress());
		SipFormMessage.addMediaDescriptor(sdp, "audio", user_profile.audio_port,
				new int[] { avp }, format);
		// The answer SDP goes out with the ringing response, so accept() can later reuse the same
		// sdp.
		call.ring(sdp.toString());

		if (listener != null) {
		
			listener.onIncomingCall(cookie, getRemoteName());
		}
	}

	public void onCallCanceling(Call call, Message resp) {
		Log.i("mediaring", "onCallCanceling");

		// A CANCEL for any call object other than the current one is ignored.
		if (call != this.call) {
			Log.i("mediaring", "NOT the current call");
			return;
		}

		if (listener != null) {
			listener.onMissedCall();
		}

		changeStatus(CallState.UA_STATE_IDLE);
	}

	// ****************************** Private methods **************************

	private void updateLocalSdp(SessionDescriptor remote_sdp) {
		String type = "audio";
		// Reduces the local audio description to the remote side's codec with its payload
		// attributes and sendrecv.
		int avp = SipExtractMessage.getSdpCodec(type, remote_sdp);
		// update sdp session descriptor
		sdp.removeMediaDescriptor(type);
		Vector<String> format = SipExtractMessage.getPayloadAttributes(avp, remote_sdp);
		format.add("sendrecv");
		SipFormMessage.addMediaDescriptor(sdp, type, user_profile.audio_port,
				new int[] { avp }, format);
		// update local sdp
		call.setLocalSessionDescriptor(sdp.toString());
	}

	/**
	 * Returns the first value of offered found in supported, so offered's order sets priority; -1
	 * if none matches or either array is empty.
	 */
	private int getMatchingCodec(int[] offered, int[] supported) {
		int res = -1;
		// Offered {18, 0, 8} with supported {8, 0} returns 0, since 18 has no match and 0 comes
		// before 8; the outer break stops after the first hit.
		for (int v : offered) {
			if (res !=-1) {
				break;
			}
			for (int w : supported)
				if (v == w) {
					res = v;
					break;
				}
		}
		return res;
	}

	// *********************** Administration methods **************************

	private void launchMediaApplication() {
		// Starts the media using this.sdp and this.remote_sdp
		int avp = SipExtractMessage.getSdpCodec("audio", sdp);
		if (media != null )
			media.startMedia(avp, remote_sdp);
	}

	private void closeMediaApplication() {
		if (media != null) {
			media.setSpeaker(false);
			media.stopMedia();
		}
	}

	/**
	 * Relays the media layer's send error to the call listener.
	 */
	public void onSendMediaError(String error) {
		listener.onSendMediaError(error);
	}

}
