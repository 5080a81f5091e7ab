package com.alvavan.sip;

/**
 * The provider's web-service and page addresses for the signed-in user.
 */
public interface IUrlInfo
{
	String callback();

	String forwardRandom();

	String callforward(String nonce, String number, int onOff, int timeout);

	String fundTransfer();

	String recharge();

	String signup();

	String help();

	String random(String type);

	String autoSignin(String nonce, String type);

	String inviteFriend();

	String adv();

	/**
	 * The settings download address for a settings server's base address.
	 */
	String dss(String baseUrl);

	/**
	 * Takes up what the downloaded settings say about the web services.
	 */
	void dssConfiguration();
}
