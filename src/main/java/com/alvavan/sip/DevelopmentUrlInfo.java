package com.alvavan.sip;

import android.content.Context;

import com.alvavan.sunno.R;

/**
 * The DEVELOPMENT platform's addresses: its own settings server, the QC web services otherwise.
 */
public class DevelopmentUrlInfo extends QCUrlInfo
{
	public DevelopmentUrlInfo(Context context, User user)
	{
		super(context, user);
		dssId = R.string.development_dss_URL;
	}
}
