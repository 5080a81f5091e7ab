/*
 * Shows the settings list, one row per name in R.array.setting_names, each with the same icon, and
 * acts on a tapped row by its position in Define.SETTING_MENU. MENU_SIGNIN replaces the list with
 * the network form in this same activity, and MENU_CALL opens CallSettings. The network form reads
 * and writes three booleans in the default shared preferences, each true until first saved.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.alvavan.sunno.Define;
import com.alvavan.sunno.R;
import com.alvavan.util.GenericItemAdaptor;

/**
 * The settings submenu: network settings (the networks to use: WLAN, 3G, EDGE) and call settings
 * (CallSettings). Rows follow Define.SETTING_MENU, named by R.array.setting_names.
 */
public class SubSettings extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * These keys are shared by the load and the save in showNetworkSettings.
	 */
	private static final String NETWORK_WLAN = "network_wlan";
	private static final String NETWORK_3G = "network_3g";
	private static final String NETWORK_EDGE = "network_edge";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		ListView listView = (ListView) findViewById(R.id.listview_settings);
		listView.setOnItemClickListener(this);

		String[] names = getResources().getStringArray(R.array.setting_names);
		int[] images = new int[names.length];
		for (int i = 0; i != images.length; i++)
			images[i] = R.drawable.list_settings;
		listView.setAdapter(new GenericItemAdaptor(this, names, null, images, null));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes the enum, so setting_names must list its rows in SETTING_MENU
		// order. A position past the enum's size throws ArrayIndexOutOfBoundsException, and values
		// without a case do nothing.
		switch (Define.SETTING_MENU.values()[position]) {
		case MENU_SIGNIN:
			showNetworkSettings();
			break;
		case MENU_CALL:
			startActivity(new Intent(this, CallSettings.class));
			break;
		}
	}

	/**
	 * Swaps in the network settings form; Save stores the choices and closes the screen.
	 */
	private void showNetworkSettings() {
		// Nothing is written unless Save is pressed.
		setContentView(R.layout.network_setting);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final CheckBox wlan = (CheckBox) findViewById(R.id.chkWlan);
		final CheckBox threeG = (CheckBox) findViewById(R.id.chk3G);
		final CheckBox edge = (CheckBox) findViewById(R.id.chkEdge);
		wlan.setChecked(prefs.getBoolean(NETWORK_WLAN, true));
		threeG.setChecked(prefs.getBoolean(NETWORK_3G, true));
		edge.setChecked(prefs.getBoolean(NETWORK_EDGE, true));

		findViewById(R.id.btnSaveSetting).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// commit writes synchronously, so the choices are stored before finish closes the
				// screen.
				prefs.edit().putBoolean(NETWORK_WLAN, wlan.isChecked()).putBoolean(NETWORK_3G, threeG.isChecked())
						.putBoolean(NETWORK_EDGE, edge.isChecked()).commit();
				finish();
			}
		});
	}
}
