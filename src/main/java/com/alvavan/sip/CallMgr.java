/*
 * Runs SIP calls for one user profile. It owns the SipProvider, a RegisterAgent, a listening
 * UserAgent that waits for incoming calls and the current UserAgent of the active call. Callbacks
 * from these agents and from PhoneStateReceiver update the registration flag and call state, and
 * the result goes out to registered listeners. The order is: construct, initialise(ip) to create
 * the provider, then register, call or sms. halt unregisters, and the provider is terminated once
 * unregistration succeeds or fails. Ringback, vibration and holding a SIP call during a GSM call
 * are also handled here.
 */
package com.alvavan.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.util.Log;

import com.alvavan.sip.ua.CallState;
import com.alvavan.sip.ua.ICall;
import com.alvavan.sip.ua.ICallAgentListener;
import com.alvavan.sip.ua.ICallListener;
import com.alvavan.sip.ua.IRegisterListener;
import com.alvavan.sip.ua.ISMSAgentListener;
import com.alvavan.sip.ua.RegisterAgent;
import com.alvavan.sip.ua.SMSAgent;
import com.alvavan.sip.ua.SipExtractMessage;
import com.alvavan.sip.ua.UserAgent;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.util.CallLog;
import com.alvavan.util.HTTPTunnel;
import com.alvavan.util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipStack;

public class CallMgr implements IRegisterListener, ISMSAgentListener,
        ICallAgentListener, IPhoneStateListener
{

    private RegisterAgent ra;
    private SipProvider sip_provider;

    /**
     * Passed to each new UserAgent. It is raised after every use and wraps back to 0 on overflow.
     */
    private int counter;
    private CallState state;
    /**
     * The copy-on-write set allows listeners to be added or removed while callbacks iterate. The
     * register listener set is guarded by the synchronized methods instead.
     */
    private Set<ICallListener> callListeners;
    private Set<IRegisterListener> registerListeners;
    private ISMSAgentListener smslistener;

    private User user_profile;
    private MediaPlayer ringbackPlayer;

    private Vibrator vibrator;
    private UserAgent current_ua;
    private UserAgent listen_ua;

    private boolean registered;
    /**
     * Once set, a registration failure or a completed unregistration terminates the provider
     * instead of notifying listeners.
     */
    private boolean halt;

    private CallLog callLog;

    public boolean missedCall = false;

    /**
     * -1 means no call is tracked. The first cookie reporting a state claims it, and other cookies
     * are ignored until it returns to idle.
     */
    private int activeCookie = -1;
    private long incomingCallTime;

    /**
     * Off 0 ms, on 1000 ms, off 1000 ms; repeat index 1 loops from the on segment.
     */
    static final long vibratePattern[] = new long[] { 0, 1000, 1000 };

    private boolean hasPhoneListener;

    /**
     * Set once a call reaches INCALL. When that call ends, a full registration replaces a simple
     * listen.
     */
    private boolean requireRegister;
    private android.content.Context context;

    public CallMgr(Context context, User profile)
    {
        state = CallState.UA_STATE_IDLE;
        this.context = context;
        callLog = new CallLog(context);

        // set default SIP settings
        SipStack.init(null);
        SipStack.debug_level = 0;
        SipStack.retransmission_timeout = 1000;
        SipStack.max_retransmission_timeout = 4000;
        SipStack.transaction_timeout = 10000;

        user_profile = profile;
        callListeners = new CopyOnWriteArraySet<ICallListener>();
        registerListeners = new HashSet<IRegisterListener>();

        // The tunnel address is split into IP and port and stored as HTTPTunnel defaults.
        String tunnel = profile.getTunnelIP();
        HTTPTunnel.default_addr = StringUtil.getIP(tunnel);
        HTTPTunnel.default_port = StringUtil.getPort(tunnel);
    }

    public void initialise(String ip)
    {
        sip_provider = new SipProvider(ip, 0);
    }

    public boolean isRegister()
    {
        return registered;
    }

    public CallState getState()
    {
        return state;
    }

    public CallLog getCallLog()
    {
        return callLog;
    }

    public User getUser()
    {
        return user_profile;
    }

    public boolean isIdle()
    {
        return state == CallState.UA_STATE_IDLE;
    }

    public void setContext(android.content.Context context)
    {
        this.context = context;
    }

    public android.content.Context getContext()
    {
        return context;
    }

    public boolean register()
    {
        boolean success = false;
        // Runs first, so an incoming-call listener exists even when registration is skipped.
        listen();

        if (user_profile == null || user_profile.getUsername().equals(""))
        {
            Log.i("mediaring", "Cannot register, no user profile");
        }
        else
        {
            Log.i("mediaring", "register");
            // The old agent is halted before being replaced, so only one keeps registering.
            if (ra != null)
                ra.halt();

            ra = new RegisterAgent(sip_provider, user_profile, this);
            ra.register();
            requireRegister = false;
            success = true;
        }
        return success;
    }

    public void unregister()
    {
        registered = false;
        if (ra != null)
            ra.unregister();
        user_profile.setOffline(0);
    }

    public void halt()
    {
        Log.i("mediaring", "CallMgr halt");
        halt = true;

        // With an agent, terminate happens later in the unregistration or failure callback,
        // because halt is now set.
        if (ra != null)
            ra.unregister();
        else
            terminate();
    }

    private void terminate()
    {
        Log.i("mediaring", "CallMgr terminate");

        if (sip_provider != null)
        {
            sip_provider.halt();
            sip_provider = null;
        }
    }

    public String getLocalIP()
    {
        // Needs initialise to have created the provider.
        return sip_provider.getViaAddress() + ":" + sip_provider.getPort();
    }

    public boolean addCallListener(ICallListener listener)
    {
        boolean ret = callListeners.add(listener);
        // Every listener, including the new one, at once receives the current state.
        fireCallListener();

        return ret;
    }

    public void removeCallListener(ICallListener listener)
    {
        callListeners.remove(listener);
    }

    public synchronized boolean addRegisterListener(IRegisterListener listener)
    {
        Log.i("mediaring", "addRegisterListener " + listener.toString());
        return registerListeners.add(listener);
    }

    public synchronized void removeRegisterListener(IRegisterListener listener)
    {
        Log.i("mediaring", "removeRegisterListener " + listener.toString());
        registerListeners.remove(listener);
    }

    public ICall getCall()
    {
        return current_ua;
    }

    public int call(Context context, String url)
    {
        // 0 for phone numbers, 1 otherwise; stored in the call log.
        int onnet = StringUtil.isPhoneNumber(url) ? 0 : 1;
        callLog.outgoingCall(url, System.currentTimeMillis(), onnet);

        // E.g. "bob@host" becomes "bob%40host".
        if (url.contains("@"))
            url = url.replace("@", "%40");

        current_ua = new UserAgent(counter, sip_provider, user_profile, this);

        if (++counter < 0)
            counter = 0;

        // One slot, or two with the tunnel. If the tunnel is on but firewallIP is null, the spare
        // slot is trimmed by copyOf.
        int extra_headers = 1 + (user_profile.useTunnel() ? 1 : 0);

        String extra_headers_string[] = new String[extra_headers];
        int i = 0;

        if (user_profile.useTunnel())
        {
            String ip = HTTPTunnel.firewallIP;
            if (ip != null)
                extra_headers_string[i++] = "Src-IP " + ip;
        }
        int audio_frames = user_profile.getAudioFrame();
        // Audio-Frames always fills the last header slot; only the filled slots go out.
        extra_headers_string[i++] = "Audio-Frames " + audio_frames;

        current_ua.call(context, url, Arrays.copyOf(extra_headers_string, i));

        return 0;
    }

    public boolean sms(String appName, String target, String message,
            ISMSAgentListener listener)
    {
        // Only the latest listener receives SMS results.
        smslistener = listener;

        SMSAgent sa = new SMSAgent(sip_provider, user_profile, this);
        boolean success = sa.sendSMS(appName, target, null, message);
        return success;
    }

    public synchronized void onRegistrationSuccess(Message resp)
    {
        Log.i("mediaring", "CallMgr onRegistrationSuccess");
        registered = true;

        // The profile is updated before listeners are notified, so they see the new registration
        // info.
        user_profile.retrieveRegistrationInfo(resp);

        user_profile.setOnline();

        for (IRegisterListener listener : registerListeners)
        {
            listener.onRegistrationSuccess(resp);
        }
    }

    public synchronized void onRegistrationFailure(int status_code, Message resp)
    {
        Log.i("mediaring", "CallMgr onRegistrationFailure " + status_code);
        registered = false;

        if (!halt)
        {
            for (IRegisterListener listener : registerListeners)
            {
                listener.onRegistrationFailure(status_code, resp);
            }

            int reason_code = status_code;

            // When a response exists, its reason cause replaces the status code.
            if (resp != null)
                reason_code = SipExtractMessage.getReasonCause(resp);

            user_profile.setOffline(reason_code);
        }
        else
        {
            terminate();
        }
    }

    public synchronized void onUnregistrationSuccess()
    {
        Log.i("mediaring", "CallMgr onUnregistrationSuccess");

        if (halt)
            terminate();
    }

    /**
     * Hangs up any active call and marks the profile offline with code 408.
     */
    public void onSocketError()
    {
        if (state != CallState.UA_STATE_IDLE && current_ua != null)
            current_ua.hangup();

        user_profile.setOffline(408);
    }

    private void listen()
    {
        // Creates a listener only when none exists. onIncomingCall uses up listen_ua, so this
        // recreates it.
        if (listen_ua == null)
        {
            listen_ua = new UserAgent(counter, sip_provider, user_profile, this);

            if (++counter < 0)
                counter = 0;

            listen_ua.listen();
        }
    }

    // sms

    public void onSMSSuccess(String target, Message resp)
    {
        Log.i("mediaring", "onSMSSuccess for " + target);

        if (smslistener != null)
            smslistener.onSMSSuccess(target, resp);

        // The balance header name comes from a string resource; if the header is present, it
        // updates the profile balance.
        String balanceHeader = context.getResources().getString(R.string.Balance);

        if (resp.hasHeader(balanceHeader))
        {
            Header h = resp.getHeader(balanceHeader);
            String value = h.getValue();
            user_profile.setBalance(value);
        }
    }

    public void onSMSFailure(String target, int status_code, Message resp)
    {
        Log.i("mediaring", "onSMSFailure for " + target);

        if (smslistener != null)
        {
            smslistener.onSMSFailure(target, status_code, resp);
        }
    }

    // call

    public void onCallState(int cookie, CallState s)
    {
        // E.g. cookie 5 reports a state while nothing is tracked: it is claimed, and cookie 6's
        // reports are ignored. When 5 reaches IDLE, the cookie resets and cleanup runs.
        if (activeCookie < 0)
            activeCookie = cookie;

        if (activeCookie == cookie)
        {
            Log.i("mediaring", "state " + s);
            state = s;

            if (s != CallState.UA_STATE_IDLE)
            {
                if (s == CallState.UA_STATE_INCALL)
                    requireRegister = true;

                // Registers with PhoneStateReceiver only once per call, so GSM activity can hold
                // or resume it.
                if (!hasPhoneListener)
                {
                    hasPhoneListener = true;
                    PhoneStateReceiver.addPhoneStateListener(this);
                }
            } // if (s != CallState.UA_STATE_IDLE)
            else
            {
                activeCookie = -1;
                current_ua = null;

                if (hasPhoneListener)
                {
                    hasPhoneListener = false;
                    PhoneStateReceiver.removePhoneStateListener(this);
                }

                // A call that reached INCALL re-registers; otherwise only the listener is
                // restored.
                if (requireRegister)
                    register();
                else
                    listen();
            } // else

            fireCallListener();

        } // if(activeCookie == cookie)
    }

    public void onSendMediaError(String  err)
    {
        for (ICallListener listerner : callListeners)
        {
            listerner.onSendMediaError(err);
        }
    }

    public void onIncomingCall(int cookie, String callId)
    {
        Log.i("mediaring", "onIncomingCall");
        
        int onnet = StringUtil.isPhoneNumber(callId) ? 0 : 1;
        incomingCallTime = System.currentTimeMillis();

        // Accepted only while the state is INCOMING_CALL and the GSM phone is idle. The listening
        // agent becomes the current call, and a new listener appears only after the call returns
        // to idle.
        if (state == CallState.UA_STATE_INCOMING_CALL
                && PhoneStateReceiver.getState().equals("IDLE"))
        {
            current_ua = listen_ua;
            current_ua.setRemoteName(callId);
            listen_ua = null;
            callLog.incomingCall(callId, incomingCallTime, onnet);
            SunnoFactory.gotoCallScreen(context);
        }
        else
        {
            callLog.missedCallFromPN(callId, incomingCallTime, onnet);
            // Otherwise the call is logged as missed, answered busy, and a fresh listener is
            // created at once.
            listen_ua.busy();
            listen_ua = null;
            listen();
        }
    }

    public void onMissedCall()
    {
        callLog.missedCall(incomingCallTime);
        missedCall = true;
    }

    private void fireCallListener()
    {
        for (ICallListener listerner : callListeners)
        {
            listerner.onCallState(state);
        }
    }

    public void playRing(Context context, boolean track, boolean vibrate)
    {
        Log.i("mediaring", "playRing");
        Media.setSpeakerphoneOn(context, track);

        AudioManager amanager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = amanager.getRingerMode();

        try
        {
            // Ringback plays only in normal ringer mode and vibration only in vibrate mode when
            // requested. The null checks stop either from starting twice; stopRing clears both.
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL
                    && ringbackPlayer == null)
            {
                ringbackPlayer = MediaPlayer.create(context, R.raw.ringback);
                ringbackPlayer.setLooping(true);
                ringbackPlayer.start();
            }

            if (vibrate && ringerMode == AudioManager.RINGER_MODE_VIBRATE
                    && vibrator == null)
            {
                vibrator = (Vibrator) context
                        .getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(vibratePattern, 1);
            }
        }
        catch (Exception e)
        {
            Log.i("mediaring", e.getMessage().toString());
        }
    }

    public void stopRing()
    {
        Log.i("mediaring", "stopRing");
        try
        {
            if (ringbackPlayer != null)
            {
                ringbackPlayer.stop();
                ringbackPlayer.release();
                ringbackPlayer = null;
            }
            if (vibrator != null)
            {
                vibrator.cancel();
                vibrator = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    public void onPhoneIdle()
    {
        Log.e("CallMgr", "onPhoneIdle");
        if (state == CallState.UA_STATE_HOLD)
            current_ua.setHold(false);
    }

    public void onPhoneRing()
    {
        Log.e("CallMgr", "Incoming GSM Call");

        AudioManager amanager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = amanager.getRingerMode();
        int maxvolume =amanager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int deviceStreamvalue =  amanager.getStreamVolume (AudioManager.STREAM_VOICE_CALL);
        Log.e("CallMgr", "Incoming GSM Call vol1" +maxvolume);
        Log.e("CallMgr", "Incoming GSM Call vol2" +deviceStreamvalue);

        // Plays the default ringtone on the ring stream. The player releases itself on completion
        // or on failure, and the volumes are only logged.
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL)
        {
            MediaPlayer GSM_ringbackplayer = new MediaPlayer();
            try
            {
                GSM_ringbackplayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                GSM_ringbackplayer.setAudioStreamType(AudioManager.STREAM_RING);
                GSM_ringbackplayer.setVolume(1.0f, 1.0f);
                GSM_ringbackplayer.setOnCompletionListener(MediaPlayer::release);
                GSM_ringbackplayer.prepare();
                GSM_ringbackplayer.start();
            }
            catch (Exception e)
            {
                GSM_ringbackplayer.release();
                Log.i("mediaring", e.getMessage().toString());
            }
        }
    }

    public void onPhoneConnected()
    {
        // A GSM call that connects during an active SIP call puts it on hold; onPhoneIdle resumes
        // it from HOLD.
        if (state == CallState.UA_STATE_INCALL)
            current_ua.setHold(true);
        
        Log.e("CallMgr", "onPhoneConnected:state" +state);

    }
}
