// Part of the stand-in for the app's SIP stack (a modified MjSIP that no registry serves).
package org.zoolu.sip.provider;

/** The stack's settings (all static). Times are in milliseconds. */
public class SipStack {
	/** 0 = silent; above 0 every message sent and received is printed. */
	public static int debug_level = 0;
	/** T1: first retransmission interval over UDP. */
	public static long retransmission_timeout = 500;
	/** T2: cap of the doubling retransmission interval. */
	public static long max_retransmission_timeout = 4000;
	/** Time after which a transaction without a final response times out. */
	public static long transaction_timeout = 32000;
	/** The User-Agent header of every request. */
	public static String ua_info = "SIP stack";
	/** The REGISTER expiry asked for, in seconds. */
	public static int default_expires = 3600;

	/** Loads the built-in defaults (no file is read; callers pass null). ua_info is kept. */
	public static void init(String file) {
		debug_level = 0;
		retransmission_timeout = 500;
		max_retransmission_timeout = 4000;
		transaction_timeout = 32000;
		default_expires = 3600;
	}
}
