/*
 * Shows the call history as three tabs: all calls, outgoing calls and missed calls. Each tab hosts
 * its own list activity, started from an intent. The tag strings identify the tabs, and the
 * indicators are their visible labels. The first tab is selected when the screen opens.
 */
package com.alvavan.sip.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.alvavan.sunno.R;

public class CallHistory extends TabActivity {
	private TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callhistory);

		tabHost = getTabHost();

		// Tab for All Calls
		Intent intent = new Intent().setClass(this, AllCallsHistory.class);
		TabHost.TabSpec tSpec = tabHost.newTabSpec("all calls").setIndicator(
				"All Calls").setContent(intent);
		tabHost.addTab(tSpec);

		// Tab for Outgoing Calls
		intent = new Intent().setClass(this, OutgoingCallsHistory.class);
		tSpec = tabHost.newTabSpec("outgoing calls").setIndicator(
				"Outgoing Calls").setContent(intent);
		tabHost.addTab(tSpec);

		// Tab for Missed Calls
		intent = new Intent().setClass(this, MissedCallsHistory.class);
		tSpec = tabHost.newTabSpec("missed calls").setIndicator("Missed Calls")
				.setContent(intent);
		tabHost.addTab(tSpec);

		tabHost.setCurrentTab(0);
	}
}
