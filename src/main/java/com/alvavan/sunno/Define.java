/*
 * Shared constants: the log tag, preference keys, settings tag paths, and enums for call options,
 * menus and platforms. LAUNCH, REMEMBER_ME and PRESENCE_TYPE are appended to a username, so each
 * account keeps its own stored value.
 */
package com.alvavan.sunno;

public interface Define {

	String MYLOG = "mediaring";

	String USERNAME = "username";

	String PASSWORD = "password";

	String AUDIO_FRAMES = "audio_frames";

	String CALL_OPTION = "call_option";

	String CALL_MODE = "call_mode";

	String SCHEME = "scheme";

	String PLATFORM = "platform";

	String TUNNEL = "tunnel";

	String LAUNCH = "launch";

	/**
	 * Read with default true in RegisterActivity, so remember-me is on for a user with no stored
	 * choice.
	 */
	String REMEMBER_ME = "rememberMe";
	
	String WIFI_PHONE = "ckt16_a10y";

	String HERE = "here";

	String TARGET = "target";

	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, one day; the int product stays below Integer.MAX_VALUE, so
	 * it is exact before widening to long.
	 */
	long UPGRADE_CHECK_INTERVAL = 24 * 3600 * 1000;

	enum CALL_OPTIONS {SIP, CALLBACK, PSTN}

	enum CALL_MODES {SIP, PSTN, ASK};

	enum MORE_MENU {MENU_PLANS, MENU_TRANSFER_FUND, MENU_RECHARGE, MENU_PURCHASE, MENU_REPLACEACCOUNT, MENU_SIGNUP, MENU_STREAMING, MENU_CONTENT, MENU_SETTINGS, MENU_VERSION, MENU_HELP};
	
	enum PLATFORM_TYPE {LIVE, QC, DEVELOPMENT};
	
	enum CALLING_PLAN_MENU {MENU_PLAN_PREPAID, MENU_PLAN_SUBSCRIPTION};
	
	enum SETTING_MENU {MENU_SIGNIN, MENU_CALL};

	enum STREAMING_MENU {MENU_MUSIC, MENU_DEVOTIONAL};
	
	String ZOOLU = "zoolu";
	
	public static final int CALL_FORWARD_DEFAULT_TIMEOUT = 10;
	
	/** Audio codec tag name */
	public static final String SETTING_AUDIO_CODEC = "audio/codec";
	
	/** DSS server url tag name */
	public static final String SETTING_DSS_SERVER = "dss/server";
	
	/** IM registration url tag name */
	public static final String SETTING_IM_SERVER = "im/server";
	
	/** VoIP registration url tag name */
	public static final String SETTING_VOIP_SERVER = "voip/server";
	
	public static final String PRESENCE_TYPE = "presence_type";
	
}
