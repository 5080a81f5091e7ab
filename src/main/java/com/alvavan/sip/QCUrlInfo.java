/*
 * Overwrites every UrlInfo resource id with its QC one after the super constructor has run. The
 * getters read the ids at call time, so they build QC addresses, and DevelopmentUrlInfo then
 * replaces dssId again.
 */
package com.alvavan.sip;

import android.content.Context;

import com.alvavan.sunno.R;

/**
 * The QC platform's addresses: the qc_ resources, in UrlInfo's forms.
 */
public class QCUrlInfo extends UrlInfo
{
	public QCUrlInfo(Context context, User user)
	{
		super(context, user);
		callbackId = R.string.qc_callback_URL;
		forwardRandomId = R.string.qc_callforward_random_URL;
		callforwardId = R.string.qc_callforward_URL;
		fundTransferId = R.string.qc_fundtransfer_URL;
		rechargeId = R.string.qc_recharge_URL;
		signupId = R.string.qc_signup_URL;
		helpId = R.string.qc_help_URL;
		randomId = R.string.qc_random_URL;
		autoSigninId = R.string.qc_autosignin_URL;
		inviteFriendId = R.string.qc_invite_friend_URL;
		advId = R.string.qc_adv_URL;
		dssId = R.string.QC_dss_URL;
	}
}
