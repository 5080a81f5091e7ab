package com.alvavan.util;

public class StringUtil {

	/** The host of "host:port"; the whole text without a port, null for null. */
	public static String getIP(String hostPort) {
		if (hostPort == null)
			return null;
		int i = hostPort.lastIndexOf(':');
		return (i < 0) ? hostPort.trim() : hostPort.substring(0, i).trim();
	}

	/** The port of "host:port"; 0 for null, no port or a port that is not a number. */
	public static int getPort(String hostPort) {
		if (hostPort == null)
			return 0;
		int i = hostPort.lastIndexOf(':');
		if (i < 0)
			return 0;
		try {
			return Integer.parseInt(hostPort.substring(i + 1).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** True for a phone number (digits, with an optional leading '+'); false for a user name. */
	public static boolean isPhoneNumber(String s) {
		return s != null && s.matches("\\+?[0-9]+");
	}
}
