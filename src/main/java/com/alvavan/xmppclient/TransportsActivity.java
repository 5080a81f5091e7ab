/*
 * Lists the engine's transports, each with its image, name, account username and a sign-in/out
 * toggle. Before the list is shown, the credentials stored for the current user are merged into
 * each Transport object. The activity registers as a TransportListener in onCreate and removes
 * itself in onDestroy. Registration and presence callbacks refresh the list on the UI thread.
 * Tapping a row opens RegisterTransportActivity with that row's domain, which getView stores as
 * the row tag.
 */
package com.alvavan.xmppclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.xmppengine.Transport;
import com.alvavan.xmppengine.XmppEngine;

import java.util.ArrayList;

public class TransportsActivity extends Activity implements XmppEngine.TransportListener {

	private static final String TAG = "XmppClient";

	private ListView listView;
	private TransportListItemAdapter transportListItemAdapter;
	/**
	 * Lets the anonymous click listener pass this activity as the Intent's context.
	 */
	private final TransportsActivity transportsActivity = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.transportlist);
		
		XmppEngine.getInstance().addTransportListener(this);
		
		ArrayList<Transport> transports = XmppEngine.getInstance().getTransportList();
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String sunno_username = SunnoFactory.getUser().getUsername();
		
	    for (Transport transport : transports) {
	    	// The defaults are empty strings and always-on true, the same values clear() in
	    	// RegisterTransportActivity writes.
	    	String username = mPrefs.getString(sunno_username + transport.getName() + "-username", "");
	    	String password = mPrefs.getString(sunno_username + transport.getName() + "-password", "");
	    	boolean alwaysOn = mPrefs.getBoolean(sunno_username + transport.getName() + "-alwaysOn", true);
	    	// When the transport already has a username, the stored values fill in only a missing
	    	// password. The always-on flag is taken from storage in both branches.
	    	if (transport.getUsername().length() > 0) {
	    		if (transport.getUsername().equals(username)) {
	    			Log.v(TAG, "TransportsActivity - transport username is the same as what we have");
		    		if (transport.getPassword().length() == 0) {
		    			transport.setPassword(password);
		    		}
	    		} else {
		    		if (transport.getPassword().length() == 0) {
		    			transport.setPassword("password");
		    		}
	    		}
	    		transport.setAlwaysOn(alwaysOn);
	    	} else {
		    	// With no username on the transport, all three values come from storage and may be
		    	// empty.
		    	transport.setUsername(username);
		    	transport.setPassword(password);
		    	transport.setAlwaysOn(alwaysOn);
	    	}
	    }

	    // The adapter holds these same Transport objects, so changes made to them appear after
	    // notifyDataSetChanged.
	    transportListItemAdapter = new TransportListItemAdapter(this, transports);

	    listView = (ListView) findViewById(R.id.transportListView);
		listView.setAdapter(transportListItemAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getView tags each row view with its transport's domain.
				String transportDomain = (String) view.getTag();
				Intent intent = new Intent();
				intent.setClass(transportsActivity, RegisterTransportActivity.class);
				intent.putExtra("transportDomain", transportDomain);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "TransportsActivity onDestroy");
		XmppEngine.getInstance().removeTransportListener(this);
		super.onDestroy();
	}

	public void onTransportRegistrationChanged(Transport transport) {
		Log.v(TAG, "onTransportRegistrationChanged!");
		// The callback may arrive off the UI thread, and adapter changes must be posted to it.
		runOnUiThread(new Runnable() {
			public void run() {
				transportListItemAdapter.notifyDataSetChanged();
			}
		});
	}

	public void onTransportPresenceChanged(Transport transport) {
		Log.v(TAG, "onTransportPresenceChanged!");
		runOnUiThread(new Runnable() {
			public void run() {
				transportListItemAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private class TransportListItemAdapter extends ArrayAdapter<Transport> {

		private LayoutInflater inflater;

		public TransportListItemAdapter(Context context, ArrayList<Transport> transport) {
			super(context, 0, transport);
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every view below is reset on each bind to avoid
			// leftovers from another transport.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.transportlist_item, null);
			}

			final Transport transport = getItem(position);

			// image
			ImageView imageView = (ImageView) convertView.findViewById(R.id.transportListImage);
			imageView.setImageResource(transport.getimageResource());

			// name
			TextView transportName = (TextView) convertView.findViewById(R.id.transportListName);
			transportName.setText(transport.getName());

			// signin/signout button
			ToggleButton button = (ToggleButton) convertView.findViewById(R.id.transportListSignInOutButton);

			// username for transport account
			TextView transportUsername = (TextView) convertView.findViewById(R.id.transportListUsername);
			if (transport.getUsername().length() > 0) {				
				transportUsername.setText(transport.getUsername());
				button.setVisibility(View.VISIBLE);
				// The toggle mirrors isOnline each time the row is bound, and the presence
				// callback refreshes it after login or logout.
				if (transport.isOnline()) {
					button.setChecked(true);
				} else {
					button.setChecked(false);
				}
				// The listener is replaced on each bind so it acts on this row's transport, not
				// one from a recycled row.
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (transport.isOnline()) {
							transport.logout();
						} else {
							transport.login();
						}
					}
				});
			} else {
				// INVISIBLE rather than GONE keeps the row's layout the same for transports
				// without an account.
				button.setVisibility(View.INVISIBLE);
				transportUsername.setText("");
			}
			
			convertView.setTag(transport.getDomain());

			return convertView;
		}
	}

	
}
