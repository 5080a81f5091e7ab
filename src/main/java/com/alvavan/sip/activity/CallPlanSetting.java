/*
 * Lists the calling-plan options allowed by the feature configuration. Hidden features are dropped
 * and the rest are shown with their configured names and enabled flags. Tapping an entry starts an
 * auto-login for that plan's page on a new thread.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvavan.sunno.Define;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFeatures;
import com.alvavan.util.GenericItemAdaptor;
import com.alvavan.util.HttpService;

public class CallPlanSetting extends Activity implements AdapterView.OnItemClickListener {
	private ListView listView;
	private Define.CALLING_PLAN_MENU[] menu_types;

	private String[] menu_names;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		listView = (ListView) findViewById(R.id.listview_settings);
		listView.setOnItemClickListener(this);

		// The order must match Define.CALLING_PLAN_MENU, because the visible-item loop maps
		// feature index i to values()[i].
		String features[] = { "callingplan/prepaid", "callingplan/subscription" };

		String menu_names_all[] = new String[features.length];
		boolean menu_hide_all[] = new boolean[features.length];
		boolean menu_enable_all[] = new boolean[features.length];

		// add Hide property
		SunnoFeatures dss = SunnoFeatures.getInstance();
		int j = 0;
		for (String feature : features) {
			menu_hide_all[j] = dss.isFeatureHide(feature);
			menu_enable_all[j] = dss.isFeatureEnable(feature);
			menu_names_all[j] = dss.getFeatureName(feature);
			Log.i("mediaring", feature + " hide " + menu_hide_all[j] + " enable " + menu_enable_all[j] + " name " + menu_names_all[j]);
			j = j + 1;
		}

		/**
		 * Get number of item displayed for hide == false
		 */
		int counts = 0;
		// Counts the features not hidden. That count sizes all the visible-item arrays.
		for (boolean h : menu_hide_all) {
			if (h == false)
				counts++;
		}
		int[] menu_icons;

		menu_icons = new int[counts];
		menu_types = new Define.CALLING_PLAN_MENU[counts];
		menu_names = new String[counts];
		boolean menu_enables[] = new boolean[counts];

		// All above have the same size, all are counts
		int k = 0;
		// Compacts the visible features into index k. For example, with prepaid hidden, counts is
		// 1 and entry 0 gets values()[1], the subscription name and its enable flag.
		for (int i = 0; i != menu_hide_all.length; i++) {
			if (menu_hide_all[i] == false) {
				menu_types[k] = Define.CALLING_PLAN_MENU.values()[i];
				menu_names[k] = menu_names_all[i];
				menu_enables[k] = menu_enable_all[i];
				menu_icons[k] = R.drawable.list_settings;
				k++;
			}
		}

		listView.setAdapter(new GenericItemAdaptor(this, menu_names, null,
				menu_icons, menu_enables));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the compacted arrays, so menu_types maps it back to the plan type.
		Define.CALLING_PLAN_MENU menu_type = menu_types[position];

		switch (menu_type) {
		case MENU_PLAN_PREPAID:
			// Each tap starts a separate thread that passes the page identifier to
			// HttpService.autoLogin.
			new Thread() {
				@Override
				public void run() {
					HttpService.autoLogin(CallPlanSetting.this, "prepaid-info-wap");
				}
			}.start();
			break;
		case MENU_PLAN_SUBSCRIPTION:
			new Thread() {
				@Override
				public void run() {
					HttpService.autoLogin(CallPlanSetting.this, "sub-info-wap");
				}
			}.start();
			break;
		}
	}
}
