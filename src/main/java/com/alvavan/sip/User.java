/*
 * Holds the signed-in SIP user's state: credentials, local, from and target SIP addresses, codec
 * lists, server lists and whether to tunnel. The constructor loads defaults from resources and
 * preferences, and on the LIVE platform replaces them with values from SunnoSettings through
 * updateConfiguration. It also keeps profile values taken from a registration reply, and tracks
 * the online state and the failure cause. Callers move through the server list with tryNextServer
 * and tryNextDssServer, and go back to the start with resetServerPos. Listeners are told of each
 * balance, profile or online change.
 */
package com.alvavan.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alvavan.sip.ua.IUserListener;
import com.alvavan.sunno.Define;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.sunno.SunnoSettings;
import com.alvavan.util.HTTPTunnel;
import com.alvavan.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipStack;

public class User
{
	/**
	 * Values for versionStatus, set by checkVersion.
	 */
	private final static int FORCE_UPGRADE = 1;
	private final static int RECOMMEND_UPGRADE = 2;
	private final static int VERSION_LATEST = 3;
	
	// local user information
	private String username;
	private String password;
	private String appName;
	private String appVersion;
	private String userAgent;
	private String[] register_names;//names of user profile attributes return by the server 
	private Map<String,String> register_values;//values of user profile attributes
	public NameAddress fromNameAddress;
	public String fromUrl;
	private String forwardNo;
	private String handphoneKey;
	
	public NameAddress contactNameAddress;
	public String contactUrl;
	public NameAddress targetNameAddress;
	public String targetUrl;
	private String balance;
	public int audio_codecs[];
	public int audio_frames[];
	public int audio_size_per_frame[];
	public Vector<String> audio_attrs;
	public int audio_port = 21000;

	private String default_audio_attrs[];

	private String forwardNoKey;
	private String forwardTimeoutKey;
	private String currencyKey;
	private String balanceKey;
	private String countryKey;
	private String accountKey; 
	private String pidKey;
	private String sidKey;
	private String smsServerKey;
	
	public int versionStatus = VERSION_LATEST;

	private String server_ip[];
	/**
	 * Index into server_ip. tryNextServer moves it forward and resetServerPos sets it back to 0.
	 */
	private int server_pos = 0;
	private boolean enableIM = true;
	
	private boolean useTunnel;
	private boolean useProximitySensor = false;

	private Define.CALL_OPTIONS callOption;
	private Define.CALL_MODES callMode;

	private String tunnel_ip[];
	private String udp_test_ip[];
	private String dss_server_url[];
	private int dss_server_pos = 0;
	/**
	 * Cause passed to listeners with the online flag. setOnline clears it to 0 and setOffline
	 * stores the caller's value.
	 */
	private int registration_failure_cause;

	private boolean online;
	private Set<IUserListener> listeners;
	/**
	 * Set to true by retrieveRegistrationInfo. Nothing in this class clears it.
	 */
	private boolean hasRegistrationInfo;
	
	private int presenceType;
	
	private Context context;
	private String localIP;

	private IUrlInfo urlInfo;
	
	public User(Context context, String localIP)
	{
		this.context = context;
		this.localIP = localIP;
		listeners = new HashSet<IUserListener>();
		this.online = false;
		this.balance = "0.00";
		
		// initUser must run before initAddress, since the addresses need the username and, through
		// getServerIP, a filled server_ip.
		initUser();
		initAddress();
		
		String audioFrames = SunnoFactory.getConfiguration("audio_frames");
		if(audioFrames != null)
		{
			// Only the first codec's frame count is overridden. The other entries keep their
			// resource or settings values.
			audio_frames[0] = Integer.valueOf(audioFrames);
		}
		
		int configured_tunnel = SunnoFactory.getConfigurationInt("tunnel", 0);
		// This runs after initUser. On the LIVE platform a configured 0 or 1 therefore replaces
		// any tunnel mode that updateConfiguration read from the settings, and 2 reruns the UDP
		// test.
		setTunnel(configured_tunnel);
	}
	
	/**
	 * Update User data and configuration based on local values obtained from local resources(xml).
	 */
	private void initUser()
	{
		// The username is read first so that updateConfiguration, called below on LIVE, can build
		// its per-user preference keys.
		username = PreferenceManager.getDefaultSharedPreferences(context).getString("username", "");
		password = PreferenceManager.getDefaultSharedPreferences(context).getString("password", "");
		register_names = context.getResources().getStringArray(R.array.register_values);
		register_values = new HashMap<String, String>(register_names.length);
		
		String app_ver = context.getResources().getString(R.string.app_ver);
		
		if(Build.MODEL.contains("CSL_Spice"))
		{
			userAgent = context.getResources().getString(R.string.user_agent_csl);
		}else
		{
			userAgent = context.getResources().getString(R.string.user_agent);
		}
		
		// The resource string is a format pattern, and the app version fills its placeholder.
		userAgent = String.format(userAgent, app_ver);
		SipStack.ua_info = userAgent;//change the default UA of the SIP stack
		appName = context.getResources().getString(R.string.app_name);
		appVersion = context.getResources().getString(R.string.app_ver);
		audio_codecs = context.getResources().getIntArray(R.array.codec_payloads); 
		audio_frames = context.getResources().getIntArray(R.array.codec_frames);
		audio_size_per_frame = context.getResources().getIntArray(R.array.audio_size_per_frame);
		default_audio_attrs = context.getResources().getStringArray(R.array.codec_attrs);
		
		audio_attrs = new Vector<String> (default_audio_attrs.length);
		for(String v:default_audio_attrs)
			audio_attrs.add(v);
		
		forwardNoKey = context.getResources().getString(R.string.Forward_No);
		forwardTimeoutKey =context.getResources().getString(R.string.Forward_Timeout);
		currencyKey = context.getResources().getString(R.string.Currency);
		balanceKey = context.getResources().getString(R.string.Balance);
		countryKey = context.getResources().getString(R.string.Country);
		accountKey = context.getResources().getString(R.string.Account);
		pidKey = context.getResources().getString(R.string.PID);
		sidKey = context.getResources().getString(R.string.SID);
		
		dss_server_url = getSetting("dss/server", "url=");
		if(SunnoFactory.platform == Define.PLATFORM_TYPE.QC)
		{
			server_ip = context.getResources().getStringArray(R.array.qc_server_ip);
			tunnel_ip = context.getResources().getStringArray(R.array.tunnel_ip);
			udp_test_ip = context.getResources().getStringArray(R.array.udp_test_ip);
			urlInfo = new QCUrlInfo(context,this);
		}

		// LIVE sets no server lists from resources. server_ip, and the tunnel lists when a tunnel
		// mode exists, come only from the settings. urlInfo is assigned before updateConfiguration
		// because that method calls urlInfo.dssConfiguration at its end.
		if(SunnoFactory.platform == Define.PLATFORM_TYPE.LIVE)
		{
			urlInfo = new UrlInfo(context,this);
			updateConfiguration();
		}

		if(SunnoFactory.platform == Define.PLATFORM_TYPE.DEVELOPMENT)
		{
			server_ip = context.getResources().getStringArray(R.array.development_server_ip);
			tunnel_ip = context.getResources().getStringArray(R.array.development_tunnel_ip);
			udp_test_ip = context.getResources().getStringArray(R.array.udp_test_ip);
			urlInfo = new DevelopmentUrlInfo(context,this);
		}
	}
	
	public void updateDssUrl()
	{
        dss_server_url = getSetting("dss/server", "url=");
	}
	
	/**
	 * Update User configuration information generated by the server 
	 */
	public void updateConfiguration()
	{
		Log.i("mediaring","updateConfiguration");
        server_ip = getSetting("voip/server", "uri=");
		SunnoSettings settings = SunnoSettings.getInstance();
		
		String key = "audio/codec";
		ArrayList<ArrayList<String>> dss_codec = settings.getSettingsAttributes(key);
		Log.i("mediaring","dss_codec size "+dss_codec.size());
		// Both arrays are rebuilt with one slot per codec entry in the settings. A slot whose
		// entry has no payload= or frame= attribute stays 0. For example, an entry holding
		// "payload=8" and "frame=2" gives codec 8 with 2 frames.
		audio_codecs = new int[dss_codec.size()];
		audio_frames = new int[dss_codec.size()];
		int count = 0;
		for(ArrayList<String> v:dss_codec)
		{
			for(String s:v)
			{
				Log.i("mediaring",s);
				if(s.indexOf("payload=") == 0)
					audio_codecs[count] = Integer.parseInt(s.substring(8));
				if(s.indexOf("frame=")== 0)
					audio_frames[count] = Integer.parseInt(s.substring(6));
			}
			count ++;
		}
		
		// The attributes follow the order of the settings codecs. Each codec's rtpmap and fmtp
		// lines are added first, then every default entry prefixed "a:" with the prefix removed.
		audio_attrs = new Vector<String> (dss_codec.size() * 2);
		for(int payload:audio_codecs)
		{
			// The trailing space makes payload 1 match "rtpmap:1 " but not "rtpmap:18 ".
			String rtpmap = "rtpmap:"+payload+" ";
			String fmtp = "fmtp:"+payload+" ";
		    for(String v:default_audio_attrs)
		    {
		    	if(v.indexOf(rtpmap)==0)
		    		audio_attrs.add(v);
		    	if(v.indexOf(fmtp)==0)
		    		audio_attrs.add(v);
		    }
		}
		for(String v:default_audio_attrs)
		{
			if(v.indexOf("a:")==0)
				audio_attrs.add(v.substring(2));
		}
		
		// useTunnel is cleared first, so it stays false when the settings give no tunnel mode.
		// tunnel_ip and udp_test_ip then keep their earlier values.
		useTunnel = false;
		
		String tunnel = settings.getAttributeValue("tunnel", "mode");
		if(tunnel != null)
		{
			tunnel_ip = getSetting("tunnel/server", "url=");
			udp_test_ip = getSetting("udptest/server", "url=");
	
			int tunnelmode = Integer.parseInt(tunnel);
			setTunnel(tunnelmode);
		}
		
		String sensorUse = settings.getAttributeValue("proximitysensor", "use");
		if(sensorUse != null)
		{
			useProximitySensor = sensorUse.equals("enable");
		}
		Log.i("mediaring", "use proximitysensor is " + useProximitySensor);
		
		//Call type and mode from the settings apply only if they don't exist in preferences.
		int call_option = PreferenceManager.getDefaultSharedPreferences(context).getInt(username + "call_option", -1);
		
		// -1 means no per-user choice was saved by saveCallTypeMode. The default is then looked up
		// by enum constant name from the settings. A saved value is used as an ordinal index
		// instead.
		if (call_option == -1)
		{
			//takes default call option from the settings
			callOption = Define.CALL_OPTIONS.valueOf(settings.getAttributeValue("calltype","default"));
		}
		else
		{
			//setting exists in preferences.
			callOption = Define.CALL_OPTIONS.values()[call_option];
		}
		
		int call_mode = PreferenceManager.getDefaultSharedPreferences(context).getInt(username + "call_mode", -1);
		
		if (call_mode == -1)
		{
			callMode = Define.CALL_MODES.valueOf(settings.getAttributeValue("callintercept", "default"));
		}
		else
		{
			callMode = Define.CALL_MODES.values()[call_mode];
		}
		
		urlInfo.dssConfiguration();
		
	}
	
	public void checkVersion()
	{
		// A missing attribute parses to 0, so any app version counts as meeting that bound.
		int min_version = parseVersion(SunnoSettings.getInstance().getAttributeValue("upgrade", "min_version"));
		int rec_version = parseVersion(SunnoSettings.getInstance().getAttributeValue("upgrade", "max_version"));	
		
		boolean isForceUpdate = false;
		boolean isUpgradeOptional = false;
		int appVer = parseVersion(appVersion);
		Log.i("mediaring", "min_version = " + min_version);
		Log.i("mediaring", "rec_version = " + rec_version);
		Log.i("mediaring", "appVersion = " + appVer);
		
		// Example: app 1.2.3 gives 10203. With min 1.2.0 (10200) and max 1.3.0 (10300), the app
		// passes the minimum but is below the maximum, so the status becomes RECOMMEND_UPGRADE.
		if(appVer < min_version)
		{		
			isForceUpdate = true;
		}
		else if(appVer < rec_version)
		{			
			isUpgradeOptional = true;
		}
		
		if(isForceUpdate || isUpgradeOptional)
		{
			if(isForceUpdate)
			{
				versionStatus = FORCE_UPGRADE;
			}
			else
			{
				versionStatus = RECOMMEND_UPGRADE;
			}
		}
		else
		{
			versionStatus = VERSION_LATEST;
		}
	}
	
	/**
	 * Turns the first three dot-separated parts into one comparable integer, each part weighted by
	 * a power of 100. Example: "1.2.3" gives 3 + 2*100 + 1*10000 = 10203. A part that is not a
	 * number adds 0. Null, empty or fewer than three parts give 0, and parts after the third are
	 * ignored.
	 */
	private int parseVersion(String strVer)
	{
		int version = 0;
		Log.i("mediaring", "strVer = " + strVer);
		if(strVer != null && strVer.length() != 0)
		{
			String[] digits=strVer.split("\\.");
			if (digits.length >= 3)
			{
				int count, p = 1;
				// Going from the last part to the first lets p grow from 1 to 100 to 10000. This
				// only orders versions correctly while each part stays below 100.
				for (count=2;count>=0;count--)
				{	
					try
					{
						version = version + (p * Integer.parseInt(digits[count]));
					}
					catch (NumberFormatException e)
					{

					}
					p = p * 100;
				}
			}
		}
		return version;
	}
	
	public int getAudioFrame()
	{
		return audio_frames[0];
	}
	
	/**
	 * Finds the frame count for a payload in audio_codecs, which updateConfiguration may have
	 * rebuilt. It returns 1 when the payload is not listed.
	 */
	public int getAudioFrame(int payload)
	{
		int ret = 1;
		for(int i=0;i!=audio_codecs.length;i++)
		{
			if(audio_codecs[i] == payload)
			{
				ret = audio_frames[i];
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns 1 when the payload is not in the resource list.
	 */
	public int getAudioSize(int payload)
	{
		int ret = 1;
		// audio_size_per_frame follows the resource codec list, which the settings may reorder.
		int payloads[] = context.getResources().getIntArray(R.array.codec_payloads);
		for(int i=0;i!=payloads.length;i++)
		{
			if(payloads[i] == payload)
			{
				ret = audio_size_per_frame[i];
				break;
			}
		}
		return ret;
	}	
	
	public int getPresenceType()
	{
		return presenceType;
	}
	
	public void setPresenceType(int type)
	{
		presenceType = type;
	}
	
	/**
	 * The presence type is stored under a key prefixed with the current username, so each account
	 * keeps its own value.
	 */
	public void savePresenceType(Context context, int type)
	{
		presenceType = type;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(username + "presence_type", type);
		editor.commit();
	}
	
	public String getUsername()
	{
		return username;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public String getAppVersion()
	{
		return appVersion;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public boolean hasRegistrationInfo()
	{
		return hasRegistrationInfo;
	}
	
	public IUrlInfo getUrl()
	{
		return urlInfo;
	}
	
	/**
	 * The new credentials only take effect in memory and rebuild the SIP addresses. Call
	 * saveUsernamePassword to store them.
	 */
	public void setUsernamePassword(String username, String password)
	{
		this.username = username;
		this.password = password;
		initAddress();
	}
	
	/**
	 * Drops in-memory credentials in favour of the stored ones, then rebuilds the addresses. If
	 * the stored username is empty, the old addresses stay.
	 */
	public void resetUsernamePassword()
	{
		username = PreferenceManager.getDefaultSharedPreferences(context).getString("username", "");
		password = PreferenceManager.getDefaultSharedPreferences(context).getString("password", "");
		initAddress();
	}
	
	public void saveUsernamePassword()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		// These global keys are the ones read by initUser and resetUsernamePassword.
		editor.putString("username", username);
		editor.putString("password", password);
		editor.commit();
	}
	
	/**
	 * Both arguments must be valid ordinal indices of their enums. They are stored per username,
	 * and updateConfiguration later prefers them over the settings defaults.
	 */
	public void saveCallTypeMode(int call_option, int call_mode)
	{
		callOption = Define.CALL_OPTIONS.values()[call_option];
		callMode = Define.CALL_MODES.values()[call_mode];	
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putInt(username + "call_option", call_option);
		editor.putInt(username + "call_mode", call_mode);
		editor.commit();
	}
	
	public void saveLaunchRememberMe(boolean isLaunch, boolean isRemember)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putBoolean(username + "rememberMe", isRemember);
		editor.putBoolean(username + "launch", isLaunch);
		editor.commit();
	}
	
	public void setBalance(String balance)
	{
		// A change is detected against the stored value, which may already be truncated. Example:
		// stored "12.34" and input "12.3456" count as a change and fire again.
		boolean balanceChange = this.balance == null || !(this.balance.equals(balance));
		if(balanceChange)
		{
			// The value is kept to two decimals: "12.3456" becomes "12.34" and "12.3" stays
			// "12.3". A string with no dot, or one starting with a dot, is stored as given.
			int pos = balance.indexOf(".");
			if(pos >0)
				this.balance = balance.substring(0,Math.min(pos+3, balance.length()));
			else
				this.balance = balance;
			boolean profileChange = false;
	 		fireListener(balanceChange, profileChange);	
		}
	}
	
	public void setOnline()
	{
		Log.i("mediaring", "setOnline");
		// Listeners are notified only on the offline-to-online transition. setOffline, by
		// contrast, notifies on every call.
		if(!online)
		{
			online = true;
			registration_failure_cause = 0;
			boolean balanceChange = false;
			boolean profileChange = true;
	 		fireListener(balanceChange, profileChange);	
		}
	}
	
	public void setOffline(int cause)
	{
		Log.i("mediaring", "setOffline "+cause);
		online = false;
		registration_failure_cause = cause;
		boolean balanceChange = false;
		boolean profileChange = true;
 		fireListener(balanceChange, profileChange);		
	}
	
	public String getServerIP()
	{
		// An index past the end falls back to the first server.
		return server_pos >= server_ip.length ? server_ip[0] : server_ip[server_pos];
	}
	
	/**
	 * Returns false, and leaves the position unchanged, when the last server is already in use. On
	 * success the target URL is rebuilt for the new server.
	 */
	public boolean tryNextServer()
	{
		int temp_pos = server_pos;
		temp_pos ++;
		if(temp_pos >= server_ip.length)
			return false;
		else
		{
			server_pos = temp_pos;
			setTargetUrl();
			return true;
		}
	}
	
	public String getDssServerUrl()
	{
		// The chosen raw entry is passed through urlInfo.dss to form the full URL, falling back to
		// the first entry when the index is past the end.
		return dss_server_pos >= dss_server_url.length ? getUrl().dss(dss_server_url[0]) : getUrl().dss(dss_server_url[dss_server_pos]);
	}
	
	/**
	 * Unlike tryNextServer, this only moves the index. getDssServerUrl picks up the change on its
	 * next call.
	 */
	public boolean tryNextDssServer()
	{
		int temp_pos = dss_server_pos;
		temp_pos ++;
		if(temp_pos >= dss_server_url.length)
			return false;
		else
		{
			dss_server_pos = temp_pos;
			return true;
		}
	}	

	/**
	 * Reset server position back to the beginning.
	 */
	public void resetServerPos()
	{
		server_pos = 0;
		dss_server_pos = 0;

		// The target address depends on server_pos, so it is rebuilt after the reset.
		initAddress();
	}
	
	public boolean useTunnel()
	{
		return useTunnel;
	}
	
	public boolean useProximitySensor()
	{
		return useProximitySensor;
	}
	
	public String getTunnelIP()
	{
		// Only the first configured entry is used. The method returns null when no list was
		// loaded.
		return tunnel_ip != null ? tunnel_ip[0] : null;
	}

	public String getUdpTestIP()
	{
		return udp_test_ip != null ? udp_test_ip[0] : null;
	}
	
	public Define.CALL_OPTIONS getCallOption()
	{
		return this.callOption;
	}
	
	public Define.CALL_MODES getCallMode()
	{
		return this.callMode;
	}

	/**
	 * Previous values are cleared first, so a header missing from this message no longer answers
	 * the getters. Only header names listed in register_names are kept.
	 */
	public void retrieveRegistrationInfo(Message message)
	{
		hasRegistrationInfo = true;
		register_values.clear();
		Header h;
		for(String name:register_names)
		{
			if(message.hasHeader(name))
			{
				h = message.getHeader(name);
				String v = h.getValue();
				register_values.put(name, v);
			}
		}
		
		// The balance is taken as sent, without setBalance's two-decimal cut. It becomes null if
		// the header is absent, and getBalance then returns "".
		this.balance = register_values.get(balanceKey);
		this.forwardNo = register_values.get(forwardNoKey);
		boolean balanceChange = true;
		boolean profileChange = false;
 		fireListener(balanceChange, profileChange);
	}
	
	public String getPid()
	{
		return register_values.get(pidKey);
	}

	public String getSid()
	{
		return register_values.get(sidKey);
	}
	
	public String getSMSServerIP()
	{
		// The key is resolved from resources on first use and cached.
		if(smsServerKey == null)
			smsServerKey = context.getResources().getString(R.string.SMS_Server);  
		return register_values.get(smsServerKey);
	}
	
	/**
	 * To be used by other classes to obtain user's handphone number.
	 * @return Sunno Registered user handphone number.
	 */
	public String getHandphone()
	{
		if(handphoneKey == null)
			handphoneKey = context.getResources().getString(R.string.HP_No);
		return register_values.get(handphoneKey);
	}

	public String getCurrency()
	{
		return register_values.get(currencyKey);
	}
	
	public String getBalance()
	{
		return balance != null ? balance : "";
	}
	
	public String getForwardNo()
	{
		return forwardNo != null ? forwardNo :"";
	}
	
	public void setForwardNo(String forwardNo)
	{
		this.forwardNo = forwardNo;
	}
	
	public String getForwardTimeout()
	{
		return register_values.get(forwardTimeoutKey);
	}
	
	public String getCountry()
	{
		return register_values.get(countryKey);
	}

	public String getAccount()
	{
		return register_values.get(accountKey);
	}
	
	/**
	 * Every registered listener, not only the new one, is notified at once, so the new one
	 * receives the current state. This always returns true.
	 */
	public boolean addListener(IUserListener listener)
	{
		listeners.add(listener);
		boolean balanceChange = true;
		boolean profileChange = true;
 		fireListener(balanceChange, profileChange);
 		return true;
	}
	
	public void removeListener(IUserListener listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * The two flags are accepted but not read. Each listener gets both onOnline and
	 * onProfileChange on every call.
	 */
	private void fireListener(boolean balanceChange, boolean profileChange)
	{
		for (IUserListener listener : listeners)
 		{
 			listener.onOnline(online, registration_failure_cause);
 			listener.onProfileChange();
 		}
	}

	/**
	 * To initialize the user addresses.
	 */
	private void initAddress()
	{
		// With an empty username the previous addresses are left as they were.
		if(username != null&&!username.equals(""))
		{
			//escape '@' in the user part of the SIP URI
			String username = this.username.replace("@","%40");
			// From and contact share the same address on the local IP. For example, user "a@b"
			// becomes "sip:a%40b@" followed by localIP.
			contactUrl = "sip:" + username + "@" + localIP;
			fromUrl = contactUrl;
			fromNameAddress = new NameAddress(fromUrl);
			contactNameAddress = new NameAddress(contactUrl);
			setTargetUrl();
		}
	}
	
	private void setTargetUrl()
	{
		if(username != null&&!username.equals(""))
		{
			//escape '@' in the user part of the SIP URI
			String username = this.username.replace("@","%40");
			// Uses the server chosen by server_pos, so the target follows tryNextServer and
			// resetServerPos.
			targetUrl = "sip:" + username + "@" + getServerIP();
			targetNameAddress = new NameAddress(targetUrl);
		}
	}
	
	
	public void setEnableIM(Boolean enable)
	{
		enableIM = enable;		
	}
	
	public boolean getEnableIM()
	{
		return enableIM;
	}
	
	private void setTunnel(int configured_tunnel)
	{
		// Mode 0 turns tunnelling off, 1 turns it on, and 2 tunnels only when the UDP test to
		// udp_test_ip fails. With mode 2 and no test address, or with any other value, useTunnel
		// is left unchanged.
		switch(configured_tunnel)
		{
			case 0:
				useTunnel = false;
				break;
			case 1:
				useTunnel = true;
				break;
			case 2:
				//do UDP test to detect the need to use tunnel
				String udp_test_ip = this.getUdpTestIP();
				if(udp_test_ip != null)
				{
					useTunnel = !HTTPTunnel.testUdp(StringUtil.getIP(udp_test_ip), StringUtil.getPort(udp_test_ip));
				}
				break;
		}
	}
	
	/**
	 * Obtain an array of String that has the setting that is attach to node[element], handle multiple occurrence of the element
	 * @param where the element to where the setting is located.
	 * @param type the description of the setting.
	 * @return an array of string containing the setting that is attach to node[element].
	 */
	private String[] getSetting(String where, String type) {
		
		Log.i("mediaring","getSettingUri "+where);
		
		SunnoSettings settings = SunnoSettings.getInstance();		
		ArrayList<ArrayList<String>> dss = settings.getSettingsAttributes(where);
		
		if(dss != null)
		{
			int count = 0;

			String[] temp_values = new String[dss.size()];
				for(ArrayList<String> v:dss)
				{
					for(String s:v)
					{
						if(s.indexOf(type)==0)
						{
							temp_values[count] = s.substring(type.length());
                            Log.i("mediaring-ipmobile","getSetting: " + temp_values[count]);
							break;
						}
					}
					count ++;
					if(count == dss.size())
						break;
				}
			
			if(temp_values.length < dss.size())
			{
				for(int i = count; i < dss.size(); i++)
				{
					temp_values[count] = dss.get(count).toString();
				}
			}
			return temp_values;
		}
			
		return null;
	}
}
