/*
 * Holds one process-wide instance that owns the signed-in user, the SIP call manager, the XMPP
 * engine and the session flags, plus static settings read from the "myconfig" asset as key=value
 * lines. The expected order is loadConfigurations, then getInstance().initialise to create the
 * user, then startVoip and/or startIM, and finally halt, which tears both stacks down and discards
 * the instance. The static accessors return false, "" or null when no instance exists. call, sms,
 * getContext, setUserSignedOut and createAudioLauncher dereference the instance directly, and the
 * call-manager ones also need startVoip to have run.
 */
package com.alvavan.sunno;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.alvavan.gips.GIPS_AudioLauncherAdapter;
import com.alvavan.sip.CSLMedia;
import com.alvavan.sip.CallMgr;
import com.alvavan.sip.IAudioLauncher;
import com.alvavan.sip.IMedia;
import com.alvavan.sip.IMediaEvents;
import com.alvavan.sip.Media;
import com.alvavan.sip.User;
import com.alvavan.sip.activity.InCallNew;
import com.alvavan.sip.activity.MakeCall;
import com.alvavan.sip.ua.ISMSAgentListener;
import com.alvavan.util.YuuZooListener;
import com.alvavan.xmppengine.XmppEngine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.zoolu.net.IpAddress;
import org.zoolu.sdp.SessionDescriptor;

public class SunnoFactory
{
	/**
	 * Created lazily by getInstance. halt sets it back to null, so the next getInstance builds a
	 * fresh object with every flag false and every reference null.
	 */
	private static SunnoFactory instance = null;
	
	private CallMgr callMgr;
	private User user;
	private XmppEngine xmppEngine;
	/**
	 * on is set by initialise and cleared by halt; voipOn is set only when startVoip creates the
	 * call manager; signedOut starts true in initialise and is cleared by startVoip.
	 */
	private boolean on;
	private boolean voipOn;
	private boolean push_notification;
	private boolean signedOut;
	private ITabEvents tabEvents;
	private String pn_type;
	private String pn_message;
	private String pn_extra;
	/**
	 * Static, so it survives halt. It stays null until loadConfigurations runs, and the
	 * configuration getters read it without a null check.
	 */
	private static Map<String, String> configurations;
	
	/**
	 * Chosen by ordinal, either from the config file or through setConfiguration("platform", ...).
	 */
	public static Define.PLATFORM_TYPE platform;
	private static boolean encryption;
	
	public static SunnoFactory getInstance()
	{
		if (instance == null)
			instance = new SunnoFactory();
		
		return instance;
	}

	private SunnoFactory()
	{
	}
	
	/**
	 * Reuses the map across calls, clearing the old entries so a reload never mixes the previous
	 * file's keys with the new ones.
	 */
	public static void loadConfigurations(Context c) {
	    if (configurations == null)
	        configurations = new HashMap<String, String>(10);
	    else
	        configurations.clear();
	    // Try opening configuration file
        AssetManager am = c.getAssets();
        // If the asset can't be opened or read, the IOException is swallowed: the map keeps
        // whatever lines were read before the failure, and encryption and platform keep their
        // previous values.
        try {
            InputStream in = am.open("myconfig");
            DataInputStream dataIO = new DataInputStream(in);
            String strLine = null;
            while ((strLine = dataIO.readLine()) != null) {
                // Lines without '=' give one element and are skipped. For "a=b=c" only "b" is
                // stored, because only item[1] is kept.
                String[] item = strLine.split("=");
                if (item.length >= 2) {
                    configurations.put(item[0], item[1]);
                }

            }
            // "encrypt=1" gives true; any other integer, such as 0 or 2, gives false.
            encryption = (Integer.valueOf(configurations.get("encrypt")) == 1) ? true : false;
            // The value is an ordinal. For example, "platform=1" selects the second constant of
            // PLATFORM_TYPE.
            platform = Define.PLATFORM_TYPE.values()[Integer.valueOf(configurations.get("platform"))];
            // close the stream
            dataIO.close();
            in.close();
        } catch (IOException e) {
        }

    }

	/**
	 * Falls back to default_value only when the key is absent. For example, startIM asks for
	 * "use_dss" with default 1, so a file without that key takes the settings-server path.
	 */
	public static int getConfigurationInt(String what, int default_value) {
	    int return_val = default_value;
	    String configuration_val = configurations.get(what);
	    if (configuration_val != null) {
	        return_val = Integer.valueOf(configuration_val);
	    }
        return return_val;
    }
	
	public static String getConfiguration(String what) {
	    return configurations.get(what);
	}

	/**
	 * The "platform" key only updates the static field and is not written to the map, so
	 * getConfiguration("platform") still returns the value loaded from the file.
	 */
	public static void setConfiguration(String what, String value) {
	    Log.i("mediaring", "setConfiguration " + what + " = " + value);
	    if (what.equals("platform")) {
	        platform = Define.PLATFORM_TYPE.values()[Integer.valueOf(value)];
        } else {
            configurations.put(what, value);
        }
	}

	/**
	 * The on flag makes repeat calls no-ops until halt. The user is built with the local IP
	 * address as it is at this moment.
	 */
	public void initialise( Context context )
	{
		Log.i("mediaring", "SunnoFactory initialise");
		if (on)
			return;

		on = true;
		signedOut = true;
		IpAddress.setLocalIpAddress();
		String local_ip_address = IpAddress.localIpAddress;
		user = new User(context, local_ip_address);
	}
	
	/**
	 * Guarded on callMgr, so repeated calls only mark the user signed in. Needs initialise first, because the user
	 * is handed to CallMgr. The local IP is refreshed in case it changed since initialise.
	 */
	public void startVoip( Context context ) {
	    this.signedOut = false;
	    if (callMgr != null)
	        return;
	    
	    this.voipOn = true;
	    
	    IpAddress.setLocalIpAddress();
        String local_ip_address = IpAddress.localIpAddress;
	    callMgr = new CallMgr(context, user);
	    callMgr.initialise(local_ip_address);
        new YuuZooListener(context);
	}
	
	/**
	 * Requires initialise, since the credentials come from getUser().
	 */
	public void startIM(Context context) {
	    Log.i("mediaring", "startIM");
	    xmppEngine = XmppEngine.getInstance();         
        // Any value other than 1 selects the server and domain from string resources by platform.
        // The value 1 selects the "im/server" entry parsed by SunnoSettings.
        if (getConfigurationInt("use_dss", 1) != 1) {
            String presence_server_server = null;
            String presence_server_domain = null;
            // QC and LIVE have their own resource pairs, and any other platform falls to the devel
            // pair. The port is not set on this path.
            switch (platform)
            {
                case QC:
                    presence_server_server = context.getResources().getString(R.string.presenceServerQCServer);
                    presence_server_domain = context.getResources().getString(R.string.presenceServerQCDomain);
                    break;
                case LIVE:
                        presence_server_server = context.getResources().getString(R.string.presenceServerLiveServer);
                        presence_server_domain = context.getResources().getString(R.string.presenceServerLiveDomain); 
                        break;
                default:
                        presence_server_server = context.getResources().getString(R.string.presenceServerDevelServer);
                        presence_server_domain = context.getResources().getString(R.string.presenceServerDevelDomain);            
            }                       
            xmppEngine.setDomain(presence_server_domain);
            xmppEngine.setServer(presence_server_server);
        } else {
            xmppEngine.setDomain(SunnoSettings.getInstance().getAttributeValue("im/server", "domain"));
            xmppEngine.setServer(SunnoSettings.getInstance().getAttributeValue("im/server", "host"));
            xmppEngine.setPort(SunnoSettings.getInstance().getAttributeValue("im/server", "port"));
        }
        xmppEngine.setUsername(getUser().getUsername());
        xmppEngine.setPassword(getUser().getPassword());
        // The engine is a Runnable started on its own thread, so connecting and logging in happen
        // asynchronously after this returns.
        new Thread(xmppEngine).start();        
	}

	/**
	 * Stops the call manager and, when IM is enabled for the user, logs out of XMPP. It then
	 * removes the settings listeners and drops the instance. Static configuration, platform and
	 * encryption are kept.
	 */
	public static void halt()
	{
		Log.i("mediaring", "halt starts");
		if (instance != null)
		{
				
			if (instance.callMgr != null)
				instance.callMgr.halt();
			Log.i("mediaring", "halt starts xmppEngine");
			// getUser() still resolves here because instance is nulled only at the end of this
			// block.
			if(instance.xmppEngine != null && getUser().getEnableIM())
				instance.xmppEngine.logout();

			SettingsServer.getInstance().removeAllSettingsListener();
			instance.voipOn = false;
			instance.on = false;
			instance.push_notification = false;
			instance = null;
			Log.i("mediaring", "halt ends");
		}
	}
	
	public static boolean isOn()
	{
		boolean on = (instance == null)? false : instance.on;
		Log.i("mediaring", "isOn " + on);
		return on;
	}
	
	public static boolean isVoipOn() {
	    return (instance == null)? false : instance.voipOn;
	}

	public static boolean isOpenFromPN() {
	    return (instance == null)? false : instance.push_notification;
	}
	
	/**
	 * Writes through the static instance, which is the same object as this while the singleton is
	 * alive.
	 */
	public void setOpenFromPN(boolean b) {
        instance.push_notification = b;
    }
	
	/**
	 * These return "" only when there is no instance. With an instance whose setters were never
	 * called, they return null.
	 */
	public static String getPNType() {
	    return (instance == null)? "" : instance.pn_type;
	}
    
    public static String getPNMessage() {
        return (instance == null)? "" : instance.pn_message;
	}
	
	public static String getPNExtra() {
	    return (instance == null)? "" : instance.pn_extra;
    }
    
    public void setPNTypeMessage(String type, String message) {
        Log.e("GCMIntentService", "pn_type and pn_message: " + type +"|"+ message);
        instance.pn_type = type;
        instance.pn_message = message;
    }
    
    public void setPNExtra(String extra) {
        Log.e("GCMIntentService", "pn_extra: " + extra);
        instance.pn_extra = extra;
    }
	
	/**
	 * Returns false, not true, when no instance exists.
	 */
	public static boolean isUserSignedOut()
	{
		return (instance == null)? false : instance.signedOut;
	}
	
	public static void setUserSignedOut(boolean signedOut)
	{
		instance.signedOut = signedOut;
	}
	
	/**
	 * Static and set from the config file or setEncryption, so its value is independent of the
	 * instance lifecycle.
	 */
	public static boolean useEncryption() {
	    Log.e("mediaring", "useEncryption: " + encryption);
	    return encryption;
	}
	
	public static void setEncryption(boolean new_value) {
	    encryption = new_value;
	    Log.e("mediaring", "setEncryption: " + encryption);
	}
	
	/**
	 * A registration made while no instance exists is dropped, and halt discards the registered
	 * listener with the instance.
	 */
	public static void registerTabEvents(ITabEvents tabEvents)
	{
		if (instance != null)
			instance.tabEvents = tabEvents;
	}
	
	public static void updateTab()
	{
		if (instance != null && instance.tabEvents != null)
			instance.tabEvents.updateTab();
	}

	/**
	 * Opens the in-call screen before asking the call manager to dial, then returns the call
	 * manager's result.
	 */
	public static int call(Context context, String target)
	{
		SunnoFactory.gotoCallScreen(context);
		return instance.callMgr.call(context, target);
	}
	
	public static boolean sms(String smscprofile, String target, String text, ISMSAgentListener sms_agent_listener)
	{
		return instance.callMgr.sms(smscprofile, target, text, sms_agent_listener);
	}

	public static CallMgr getCallMgr()
	{
		return (instance != null)? instance.callMgr : null;
	}
	
	public static User getUser()
	{
		return (instance != null)? instance.user : null;
	}
	
	/**
	 * Re-registers through the call manager, so this needs startVoip to have created it.
	 */
	public static void updateUser()
	{
		if (instance != null)
			instance.callMgr.register();
	}
	
	public static Context getContext()
	{
		return instance.callMgr.getContext();
	}
	
	public static void gotoHome(Context context)
	{
		Intent intent = new Intent(context, Sunno.class);
		context.startActivity(intent);
	}
	
	public static void gotoCallScreen(Context context)
	{
		Log.i("mediaring", "gotoCallScreen");
        Intent intent = new Intent(context, InCallNew.class);
        context.startActivity(intent);		
	}

	/**
	 * Settings are skipped only when newTask and skipSettingsDownload are both true. NEW_TASK is set
	 * only on the newTask path.
	 */
	public static void gotoRegistration(Context context, boolean autologin, boolean home, boolean newTask, boolean skipSettingsDownload)
	{
		Intent intent = new Intent(context, RegisterActivity.class);
		if(newTask){
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(skipSettingsDownload){
				intent.putExtra("downloadSettings", false);
			}else{
				intent.putExtra("downloadSettings", true);
			}
		}else{
			intent.putExtra("downloadSettings", true);
		}
		
		// home and auto_login are always added, whatever the flags above.
		intent.putExtra("home", home);
		intent.putExtra("auto_login", autologin);
		context.startActivity(intent);
	}
	
	public static IAudioLauncher createAudioLauncher(int avp, SessionDescriptor sessionDescriptor)
	{
		// The media port comes from the user held by the call manager.
		return GIPS_AudioLauncherAdapter.create(instance.callMgr.getUser().audio_port, avp, sessionDescriptor);
	}
	
	public static IMedia createMedia(Context context, IMediaEvents mediaEvents)
	{
		// Devices whose model string contains "CSL_Spice" get CSLMedia; every other device gets
		// Media.
		return Build.MODEL.contains("CSL_Spice") ? new CSLMedia(context, mediaEvents) : new Media(context, mediaEvents);
	}

	public static void makeCall(Context context, String target, String scheme, boolean here)
	{
		Intent intent = new Intent(context, MakeCall.class);
		intent.putExtra("target", target);
		if (scheme != null)
			intent.putExtra("scheme", scheme);
		intent.putExtra("here", here);
		// NEW_TASK allows starting from a non-activity context, and EXCLUDE_FROM_RECENTS and
		// NO_HISTORY keep this launcher activity out of the recents list and the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				 | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				 | Intent.FLAG_ACTIVITY_NO_HISTORY);
		
		context.startActivity(intent);
	}
}
