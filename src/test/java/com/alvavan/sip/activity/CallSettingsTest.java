package com.alvavan.sip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.alvavan.sunno.AppHost;
import com.alvavan.sunno.JobTest;
import com.alvavan.sunno.R;
import com.alvavan.sunno.Sunno;

import org.junit.Test;

public class CallSettingsTest extends JobTest {
	private SubSettings openSubSettings(String user, String password) {
		menu(home(user, password), R.id.menu_home_settings);
		row(host.runUntil(Settings.class, 5000), R.id.listview_settings, 8);
		return host.runUntil(SubSettings.class, 5000);
	}

	/** Chooses the call type and intercept mode in CallSettings and saves them. */
	private void saveCallSettings(SubSettings sub, int type, int mode) {
		row(sub, R.id.listview_settings, 1);
		CallSettings cs = host.runUntil(CallSettings.class, 5000);
		assertEquals(2, ((Spinner) cs.findViewById(R.id.callTypeSpinner)).getCount());
		((Spinner) cs.findViewById(R.id.callTypeSpinner)).setSelection(type);
		((Spinner) cs.findViewById(R.id.callModeSpinner)).setSelection(mode);
		click(cs, R.id.saveButton);
		host.run(200);
	}

	/** Goes back to the tabs and dials from the Dialer tab. */
	private void dial(String number) {
		while (!(host.top() instanceof Sunno)) {
			host.top().finish();
			host.run(100);
		}
		Sunno sunno = (Sunno) host.top();
		sunno.getTabHost().setCurrentTabByTag("dialer");
		DialerPadActivity dialer = (DialerPadActivity) sunno.getLocalActivityManager().getActivity("dialer");
		type(dialer, R.id.Number, number);
		click(dialer, R.id.CALLButton);
	}

	/** J25, J17: call type and intercept mode are saved for the user, network choices too; a dial from the Dialer then goes by callback, which the server takes. */
	@Test
	public void callbackChosenInCallSettingsDialsByCallback() {
		SubSettings sub = openSubSettings("alice", "alice123");
		saveCallSettings(sub, 1, 2);
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(sub).getInt("alicecall_option", -1));
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(sub).getInt("alicecall_mode", -1));

		row(sub, R.id.listview_settings, 0);
		CheckBox threeG = (CheckBox) sub.findViewById(R.id.chk3G);
		threeG.setChecked(false);
		click(sub, R.id.btnSaveSetting);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(sub).getBoolean("network_3g", true));
		dial("6591239999");
		host.run(3000);
		CallBack callback = null;
		for (android.app.Activity a : host.started())
			if (a instanceof CallBack)
				callback = (CallBack) a;
		assertTrue(callback != null && callback.isFinishing());
		assertFalse(dialogTexts().contains("Callback failed"));
	}

	/** A callback the server refuses (no handphone to call back) shows the failure. */
	@Test
	public void refusedCallbackShowsFailure() {
		saveCallSettings(openSubSettings("carol", "carol123"), 1, 0);
		dial("6591239999");
		assertTrue(awaitDialog("Callback failed", 10000).contains("Please try again."));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		host.run(200);
		assertTrue(AppHost.texts(host.top().getWindow().getDecorView()).contains("Dialer"));
	}
}
