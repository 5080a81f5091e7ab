package com.alvavan.sip;

import android.content.Context;
import android.net.Uri;

import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoSettings;

import java.security.MessageDigest;

/*
 * The LIVE platform's addresses. Each service's address is a string resource, to which the user's
 * parameters are added as a query (values URL-encoded):
 *   dss(base)                 base (dss_URL when the settings give none) ?username=U
 *   forwardRandom()           callforward_random_URL ?username=U
 *   callforward(n, no, on, t) callforward_URL ?username=U&key=K&number=NO&enable=0|1&timeout=T
 *   random(type)              random_URL ?username=U&type=TYPE
 *   autoSignin(n, type)       autosignin_URL ?username=U&type=TYPE&key=K
 *   adv()                     adv_URL ?username=U
 *   callback(), fundTransfer(), recharge(), inviteFriend(), signup(), help(): the resource as it
 *   is (the POSTs carry their own fields).
 * K is the lowercase hex MD5 of the nonce n followed by the password, so the password itself is
 * never sent. When the downloaded settings hold <webservice url="scheme://host:port"/>, that
 * replaces the scheme, host and port of every address but dss's. QCUrlInfo and DevelopmentUrlInfo
 * only choose other resources.
 */
public class UrlInfo implements IUrlInfo
{
	private Context context;
	private User user;
	private String webservice;

	protected int callbackId = R.string.callback_URL;
	protected int forwardRandomId = R.string.callforward_random_URL;
	protected int callforwardId = R.string.callforward_URL;
	protected int fundTransferId = R.string.fundtransfer_URL;
	protected int rechargeId = R.string.recharge_URL;
	protected int signupId = R.string.signup_URL;
	protected int helpId = R.string.help_URL;
	protected int randomId = R.string.random_URL;
	protected int autoSigninId = R.string.autosignin_URL;
	protected int inviteFriendId = R.string.invite_friend_URL;
	protected int advId = R.string.adv_URL;
	protected int dssId = R.string.dss_URL;

	public UrlInfo(Context context, User user)
	{
		this.context = context;
		this.user = user;
	}

	public String callback()
	{
		return service(callbackId).toString();
	}

	public String forwardRandom()
	{
		return userService(forwardRandomId).toString();
	}

	public String callforward(String nonce, String number, int onOff, int timeout)
	{
		return userService(callforwardId)
				.appendQueryParameter("key", key(nonce))
				.appendQueryParameter("number", number)
				.appendQueryParameter("enable", String.valueOf(onOff))
				.appendQueryParameter("timeout", String.valueOf(timeout)).toString();
	}

	public String fundTransfer()
	{
		return service(fundTransferId).toString();
	}

	public String recharge()
	{
		return service(rechargeId).toString();
	}

	public String signup()
	{
		return service(signupId).toString();
	}

	public String help()
	{
		return service(helpId).toString();
	}

	public String random(String type)
	{
		return userService(randomId).appendQueryParameter("type", type).toString();
	}

	public String autoSignin(String nonce, String type)
	{
		return userService(autoSigninId).appendQueryParameter("type", type)
				.appendQueryParameter("key", key(nonce)).toString();
	}

	public String inviteFriend()
	{
		return service(inviteFriendId).toString();
	}

	public String adv()
	{
		return userService(advId).toString();
	}

	public String dss(String baseUrl)
	{
		if (baseUrl == null || baseUrl.trim().length() == 0)
			baseUrl = context.getString(dssId);
		return Uri.parse(baseUrl.trim()).buildUpon()
				.appendQueryParameter("username", user.getUsername()).toString();
	}

	public void dssConfiguration()
	{
		webservice = SunnoSettings.getInstance().getAttributeValue("webservice", "url");
	}

	private Uri.Builder service(int id)
	{
		Uri uri = Uri.parse(context.getString(id).trim());
		if (webservice != null && webservice.trim().length() > 0)
		{
			Uri base = Uri.parse(webservice.trim());
			return uri.buildUpon().scheme(base.getScheme()).encodedAuthority(base.getEncodedAuthority());
		}
		return uri.buildUpon();
	}

	private Uri.Builder userService(int id)
	{
		return service(id).appendQueryParameter("username", user.getUsername());
	}

	private String key(String nonce)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(nonce + user.getPassword()).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
