/*
 * Home screen showing the user's identity and presence row, a sign-in/out toggle, a banner browser
 * and a compact list of up to five account actions. setup() builds four parallel arrays
 * (itemString, itemImage, mapping, enables) from feature flags and missed-call state, and
 * HomeItemAdapter and the click listener read them by list position. Presence, settings and
 * profile callbacks are posted with runOnUiThread, so setPresence, setup and setView run on the UI
 * thread and touch views there. isRegister, set by onOnline, decides whether the list is enabled,
 * whether the settings menu is usable and whether the ad browser appears.
 */
package com.alvavan.sunno;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;
import com.alvavan.sip.CallIntercept;
import com.alvavan.sip.User;
import com.alvavan.sip.activity.CallForward;
import com.alvavan.sip.activity.CallHistory;
import com.alvavan.sip.activity.SMS;
import com.alvavan.sip.activity.Settings;
import com.alvavan.sip.ua.CallState;
import com.alvavan.sip.ua.IUserListener;
import com.alvavan.util.Http;
import com.alvavan.util.HttpService;
import com.alvavan.xmppclient.OnlineStatus;
import com.alvavan.xmppengine.XmppEngine;

public class HomeActivity extends Activity implements XmppEngine.PresenceListener,
		IUserListener, SettingsServer.SettingsListener {
	private static final String TAG = "Sunno-HomeActivity";

	private User user;
	private XmppEngine xmppEngine;
	private SettingsServer settingsServer;

	private ListView listView;
	private HomeItemAdapter homeItemAdapter;
	private ProgressDialog pd;

	private ToggleButton signInOutButton;

	private TextView displayNameTextView, statusMessageTextView;
	private ImageView presenceImageView, avatarImageView;
	private String statusMessage;

	/**
	 * isRegister starts false, so the list stays disabled until onOnline reports success; enableIM
	 * is read from the user once here and refreshed only in onSettingsChange.
	 */
	private boolean isRegister, enableIM = SunnoFactory.getUser().getEnableIM();
	private boolean isAdsHide = false;
	/**
	 * Once set, missedCallClicked suppresses the push-notification reason for showing the
	 * missed-call row; the row can still appear through the missedCall flag.
	 */
	private boolean missedCallClicked = false;
	private boolean missedCall = false;
	private final HomeActivity homeActivity = this;// Use to avoid this var
													// point
													// to other class.

	private ImageView imageView;
	private TextView textView;
	private TextView detailedTextView;
	private TextView infoTextView;
	/**
	 * These four arrays always have the same length and are indexed by list position; mapping
	 * holds the fixed item code 0 to 4 for each position.
	 */
	private int itemImage[];
	private String itemString[];
	private int mapping[];
	private boolean enables[];

	private WebView browser;

	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		user = SunnoFactory.getUser();

		xmppEngine = XmppEngine.getInstance();
		xmppEngine.addPresenceListener(this);
		settingsServer = SettingsServer.getInstance();
		settingsServer.addSettingsListener(this);
		Log.v("mediaring", "HomeActivity onCreate() ");
		// finish() does not return from onCreate, so the rest of the setup below still runs.
		if (!SunnoFactory.isOn()) {
			finish();
		}

		// setup must run before the adapter is attached, because getCount reads itemString.length.
		setup();
		listView = (ListView) findViewById(R.id.homeListView);
		homeItemAdapter = new HomeItemAdapter(this);
		listView.setAdapter(homeItemAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {

				boolean checkMobile = true;

				// The switch uses the item code rather than the position, since hidden items shift
				// positions; with SMS hidden, position 2 holds code 3, call forward.
				switch (mapping[position]) {
					case 4: // missed call, then falls through to call history
						missedCallClicked();
					case 1: // call history
						startActivity(new Intent(homeActivity, CallHistory.class));
						break;
					case 2: // SMS
						String hp_number = null;

						// A configuration value of 1 (the default) turns the phone check on; a
						// "sms"/"checkmobile" settings attribute, when present, overrides it, and
						// only "enable" keeps the check on.
						if ( SunnoFactory.getConfigurationInt( "sms_check_mobile", 1 ) == 1 )
							checkMobile = true;
						else
							checkMobile = false;

						String cfg = SunnoSettings.getInstance().getAttributeValue( "sms", "checkmobile" );
						if ( cfg != null ) {
							checkMobile = (cfg.equals( "enable" ));
						}

						if ( checkMobile ) {
							hp_number = user.getHandphone();

							// Without a phone number the SMS screen is not opened; the dialog's
							// verify button runs an automatic login on a background thread
							// instead.
							if ( hp_number == null || hp_number.equals( "" ) ) {
								new AlertDialog.Builder( HomeActivity.this )
										.setMessage( R.string.title_sms_require_phone_no )
										.setTitle( R.string.app_name )
										.setIcon( R.drawable.icon )
										.setPositiveButton( R.string.verify,
												new DialogInterface.OnClickListener() {
													public void onClick( DialogInterface dialog,
																			int whichButton ) {
														new Thread() {
															@Override
															public void run() {
																HttpService.autoLogin( HomeActivity.this, "sign-in-wap" );
															}
														}.start();
													}
												} )
										.setNegativeButton( android.R.string.cancel,
												new DialogInterface.OnClickListener() {
													public void onClick( DialogInterface dialog,
																			int whichButton ) {
														// Nothing to do here because is only cancel
													}
												} )
												.show();
								break;
							}
						}

						startActivity(new Intent(homeActivity, SMS.class));
						break;
					case 3: // call forward
						startActivity(new Intent(homeActivity, CallForward.class));
						break;
				}
			}
		});
		displayNameTextView = (TextView) findViewById(R.id.myDisplayName);
		displayNameTextView.setText(user.getUsername());

		signInOutButton = (ToggleButton) findViewById(R.id.signInOutButton);
		signInOutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean signIn = false;

				// Only a checked toggle with no XMPP connection signs in; every other state,
				// including checked while already connected, takes the sign-out path.
				if (signInOutButton.isChecked() && !xmppEngine.isConnected()) {
					signIn = true;
				}

				if (signIn) {
					Sunno.registerDeviceToken(getApplicationContext());
					signin(true);
				} else {
					unregister();
					SunnoFactory.setUserSignedOut(true);

					// This clears IM on the user object only; the enableIM field keeps its value
					// until onSettingsChange.
					user.setEnableIM(false);
				}
				SunnoFactory.updateTab();
			}
		});
		statusMessageTextView = (TextView) findViewById(R.id.myStatusMessage);
		presenceImageView = (ImageView) findViewById(R.id.myPresenceImage);
		avatarImageView = (ImageView) findViewById(R.id.myAvatarImage);

		setPresence();

		RelativeLayout rowOne = (RelativeLayout) findViewById(R.id.homeRowOne);
		rowOne.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The online-status screen needs both an enabled (registered) list and IM;
				// otherwise the row starts registration without automatic login.
				if (listView.isEnabled() && enableIM) {
					Intent intent = new Intent().setClass(homeActivity, OnlineStatus.class);
					startActivity(intent);
				} else {
					signin(false);
				}
			}
		});
		browser = (WebView) findViewById(R.id.webkit);

	}

	@Override
	protected void onDestroy() {
		Log.v("mediaring", "HomeActivity onDestroy()");

		if (xmppEngine != null) {
			xmppEngine.removePresenceListener(this);
		}
		if (settingsServer != null) {
			settingsServer.removeSettingsListener(this);
		}
		super.onDestroy();
	}

	/**
	 * Chooses among three layouts: invalid settings show the 8251 error text, IM enabled shows
	 * presence icon, status text and avatar, and IM disabled hides the presence icon.
	 */
	private void setPresence() {
		Log.e(TAG, "setPresence()");
		if (user != null) {
			displayNameTextView.setText(user.getUsername());
		}
		// The blank avatar is set first so it stays when the engine has no avatar or its bytes
		// fail to decode.
		avatarImageView.setImageResource(R.drawable.blankavatar);
		presenceImageView.setVisibility(View.VISIBLE);

		if (!SettingsServer.getInstance().isSettingsValid()) {
			displayNameTextView.setText(getErrorMsg(8251));
			if (enableIM) {
				statusMessageTextView.setText("Failed");
				presenceImageView.setImageResource(R.drawable.list_status_offline);
			} else {
				presenceImageView.setVisibility(View.GONE);
			}

		} else if (((xmppEngine != null) && enableIM)) {
			// Any presence type not listed, including appear-offline, gets the offline icon.
			switch (xmppEngine.getPresenceType()) {
				case PRESENCE_AVAILABLE:
					presenceImageView.setImageResource(R.drawable.list_status_online);
					break;
				case PRESENCE_AWAY:
					presenceImageView.setImageResource(R.drawable.list_status_away);
					break;
				case PRESENCE_DND:
					presenceImageView.setImageResource(R.drawable.list_status_donotdisturb);
					break;
				case PRESENCE_BUSY:
					presenceImageView.setImageResource(R.drawable.list_status_busy);
					break;
				case PRESENCE_ENGAGED:
					presenceImageView.setImageResource(R.drawable.list_status_engaged);
					break;
				default:
					presenceImageView.setImageResource(R.drawable.list_status_offline);
					break;
			}

			// A non-empty status message from the engine wins over the label derived from the
			// presence type.
			if ((xmppEngine.getStatusMessage() != null)
					&& (!(xmppEngine.getStatusMessage().equals("")))) {
				statusMessage = xmppEngine.getStatusMessage();
			} else {
				switch (xmppEngine.getPresenceType()) {
					case PRESENCE_AVAILABLE:
						statusMessage = "Online";
						break;
					case PRESENCE_AWAY:
						statusMessage = "Away";
						break;
					case PRESENCE_DND:
						statusMessage = "Do not disturb";
						break;
					case PRESENCE_BUSY:
						statusMessage = "Busy";
						break;
					case PRESENCE_ENGAGED:
						statusMessage = "Engaged";
						break;
					case PRESENCE_APPEAR_OFFLINE:
						statusMessage = "Appear offline";
						break;
					default:
						statusMessage = "Offline";
						break;
				}
			}
			statusMessageTextView.setText(statusMessage);
			if (xmppEngine.getAvatar() != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(xmppEngine.getAvatar(), 0,
						xmppEngine.getAvatar().length, null);
				if (bitmap != null) {
					avatarImageView.setImageBitmap(bitmap);
				}
			}
		} else {
			presenceImageView.setVisibility(View.GONE);
			statusMessageTextView.setText("");
		}
	}

	public void onPresenceChanged() {
		runOnUiThread(new Runnable() {
			public void run() {
				setPresence();
			}
		});
	}

	public void onConnectionClosedWithError(String errorMessage) {
		Log.i("mediaring", "HomeActivity onConnectionClosedWithError");

		runOnUiThread(new Runnable() {
			public void run() {
				setPresence();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean status = true;

		switch (item.getItemId()) {
			case R.id.menu_home_about:
				Intent myIntent = new Intent(this, About.class);
				startActivity(myIntent);
				break;
			case R.id.menu_home_settings:
				Intent intent = new Intent(this, com.alvavan.sip.activity.Settings.class);
				startActivity(intent);
				break;
			case R.id.menu_home_exit:
				// Exit is sent through the handler, so unregister, finish and halt run from the
				// message loop after this menu callback returns.
				handler.sendEmptyMessage(MSG_FINISH);
				break;
			default:
				status = super.onOptionsItemSelected(item);
		}
		return status;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Settings can be opened only while the SIP registration is up.
		if (!isRegister) {
			menu.findItem(R.id.menu_home_settings).setEnabled(false);
		} else {
			menu.findItem(R.id.menu_home_settings).setEnabled(true);
		}
		return true;
	}

	@Override
	protected void onPause() {
		Log.v("mediaring", "HomeActivity onPause()");
		super.onPause();
		if (SunnoFactory.isOn()) {
			// The user listener is removed here and added back in onResume, so profile and online
			// callbacks reach this screen only while it is in front.
			user.removeListener(this);
		}
		CallIntercept.setMakeCallFromHere(false);
	}

	@Override
	protected void onResume() {
		Log.v("mediaring", "HomeActivity onResume()");
		super.onResume();
		if (SunnoFactory.getCallMgr() != null) {
			// Any call state other than idle sends the user straight to the call screen.
			if (SunnoFactory.getCallMgr().getState() != CallState.UA_STATE_IDLE) {
				SunnoFactory.gotoCallScreen(this);
			}
			missedCall = SunnoFactory.getCallMgr().missedCall;

			// onResume runs on the UI thread, so this posted setup runs at once, before
			// notifyDataSetChanged below picks up the new arrays.
			if (missedCall && !missedCallClicked) {
				runOnUiThread(new Runnable() {
					public void run() {
						setup();
					}
				});

			}

			homeItemAdapter.notifyDataSetChanged();
		}

		// A live XMPP connection with invalid settings is logged out on a background thread, and
		// IM is turned off on the user.
		if (xmppEngine.isConnected() && !SettingsServer.getInstance().isSettingsValid()) {
			new Thread() {
				@Override
				public void run() {
					xmppEngine.logout();
				}
			}.start();

			user.setEnableIM(false);
		}
		user.addListener(this);
		setView();
	}

	public void onProfileChange() {
		Log.v("mediaring", "HomeActivity onProfileChange isRegister " + isRegister);
		runOnUiThread(new Runnable() {
			public void run() {
				setView();
			}
		});
	}

	/**
	 * Registration result callback: it dismisses any progress dialog, records the state and, on
	 * success with ads shown, starts loading the banner.
	 */
	public void onOnline(final boolean flag, final int cause) {
		Log.i("mediaring", "onOnline " + flag + " cause " + cause);

		if (pd != null) {
			pd.cancel();
			pd = null;
		}

		isRegister = flag;
		// Ads are hidden when the feature is disabled; when enabled, the feature's hide flag
		// decides.
		isAdsHide = (!SunnoFeatures.getInstance().isFeatureEnable("ads")) ? true
				: SunnoFeatures.getInstance().isFeatureHide("ads");
		Log.i("mediaring", "setView:isAdsHide " + isAdsHide);

		if (flag && !isAdsHide) {
			displayAdvertisement();
		}

		if (!flag) {
			// Only causes 8250 and 8251 map to text, so any other failure cause leaves the row
			// unchanged.
			final String display = getErrorMsg(cause);

			// A failed REGISTER reports on the SIP thread, so the row is updated on the UI thread.
			if (display != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						displayNameTextView.setText(display);
						statusMessageTextView.setText("Failed");
						presenceImageView.setImageResource(R.drawable.list_status_offline);
					}
				});
			}
		}
	}

	public void onSettingsChange() {
		// enableIM is refreshed before the posted rebuild so setPresence and setup see the new
		// value.
		enableIM = user.getEnableIM();
		runOnUiThread(new Runnable() {
			public void run() {
				setPresence();
				setup();
			}
		});
	}

	private final static int MSG_FINISH = 100;

	/**
	 * The handler binds to the thread that constructs the activity, the main thread, so MSG_FINISH
	 * is handled there.
	 */
	Handler handler = new Handler() {
		@Override 
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_FINISH:
					unregister();
					// Unregistering comes first, while the call manager and XMPP engine are still
					// available, then the activity finishes and the app is halted.
					finish();
					SunnoFactory.halt();
					break;
			}
		}
	};

	private void signin(boolean autoLogin) {
		SunnoFactory.gotoRegistration(this, autoLogin, true, false, false);
	}

	/**
	 * Applies isRegister to the list, its rows and the toggle; here the browser's visibility
	 * depends only on whether the ads feature is enabled, not on its hide flag as in onOnline.
	 */
	private void setView() {
		listView.setEnabled(isRegister);
		homeItemAdapter.notifyDataSetChanged();
		signInOutButton.setChecked(isRegister);

		isAdsHide = (!SunnoFeatures.getInstance().isFeatureEnable("ads")) ? true : false;
		Log.i("mediaring", "setView:isAdsHide " + isAdsHide);

		if (isRegister && !isAdsHide) {
			browser.setVisibility(View.VISIBLE);
		} else {
			browser.setVisibility(View.GONE);
		}
	}

	private void missedCallClicked() {
		// The flag is set before the posted setup so the rebuild drops the missed-call row; with
		// missedCall already false, the list goes from 3 rows to 2.
		missedCallClicked = true;
		runOnUiThread(new Runnable() {
			public void run() {
				setup();
			}
		});
		homeItemAdapter.notifyDataSetChanged();
	}

	/**
	 * Fetches the ad page on a background thread, takes the text between "banner1_script=" and the
	 * next newline, and loads that text as a URL in the browser on the UI thread.
	 */
	private void displayAdvertisement() {
		new Thread() {
			public void run() {

				String advUrl = user.getUrl().adv();
				String prefix = "banner1_script=";
				String content = Http.get(advUrl);

				Log.i("mediaring", "adv url " + advUrl + " content " + content);

				if (content == null) {
					return;
				}

				// For content "a=1\nbanner1_script=XYZ\n" the extracted value is "XYZ"; if the
				// prefix is missing or no newline follows it, nothing is loaded.
				int startIndex = content.indexOf(prefix);

				if (startIndex >= 0) {
					int endIndex = content.indexOf("\n", startIndex);

					if (endIndex > 0) {
						String bannerAdv = content.substring(startIndex + prefix.length(), endIndex);
						Log.i("mediaring", "banner adv " + bannerAdv);

						runOnUiThread(new Runnable() {
							public void run() {
								browser.loadUrl(bannerAdv);
								browser.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}
		}.start();

	}

	// Item indices: 0 balance, 1 call history, 2 SMS, 3 call forward, 4 missed call
	private void setup() {
		// non_hides counts visible rows and sizes the arrays; balance and call history are always
		// shown, so it starts at 2.
		int non_hides = 2; // including view balance and view call logs

		boolean hides[] = new boolean[5];
		hides[0] = false;
		hides[1] = false;

		hides[2] = SunnoFeatures.getInstance().isFeatureHide("sms");
		Log.i("mediaring", "SMS Feature is " + hides[2]);
		if (!hides[2]) {
			non_hides++;
		}

		hides[3] = SunnoFeatures.getInstance().isFeatureHide(
				"callforward");
		Log.i("mediaring", "CallForward Feature is " + hides[3]);
		if (!hides[3]) {
			non_hides++;
		}

		String pn_type = SunnoFactory.getPNType();
		Log.e("GCMIntentService", "HomeActivity: " + pn_type);

		// The push-notification reason shows the row only when the app was opened from a
		// notification whose type contains "MISSED" and the row has not been clicked yet.
		hides[4] = (!SunnoFactory.isOpenFromPN() || pn_type == null
				|| !pn_type.contains("MISSED") || missedCallClicked);
		if (!hides[4]) {
			non_hides++;
		}

		// The call manager's missed-call flag is a second way to show the row; it is cleared once
		// used, so a later rebuild hides the row unless onResume sets it again.
		if (hides[4]) {
			hides[4] = !missedCall;
			if (!hides[4]) {
				non_hides++;
				missedCall = false;
			}
		}

		itemString = new String[non_hides];
		itemImage = new int[non_hides];
		mapping = new int[non_hides];
		enables = new boolean[non_hides];

		// j advances only for visible items, packing the arrays densely: hides {F,F,T,F,T} gives
		// positions 0,1,2 with codes 0,1,3.
		for (int i = 0, j = 0; i != hides.length; i++) {
			if (hides[i]) {
				continue;
			}

			switch (i) {
				case 0:
					enables[j] = true;
					itemString[j] = "Balance";
					itemImage[j] = R.drawable.list_balance;
					mapping[j] = i;
					j++;
					break;

				case 1:
					enables[j] = true;
					itemString[j] = "View Call History";
					itemImage[j] = R.drawable.list_calllog;
					mapping[j] = i;
					j++;
					break;

				case 2:
					// SMS and call forward can be listed but greyed out, since visibility comes
					// from the hide flag and clickability from the enable flag.
					enables[j] = SunnoFeatures.getInstance().isFeatureEnable("sms");
					itemString[j] = "Send SMS";
					itemImage[j] = R.drawable.list_sms;
					mapping[j] = i;
					j++;
					break;

				case 3:
					enables[j] = SunnoFeatures.getInstance().isFeatureEnable("callforward");
					itemString[j] = "Set Call Forwarding";
					itemImage[j] = R.drawable.list_callforward;
					mapping[j] = i;
					j++;
					break;

				case 4:
					enables[j] = true;
					itemString[j] = "Missed Call";
					itemImage[j] = R.drawable.icon_missedcall_notification;
					mapping[j] = i;
					j++;
					break;
			}
		}

	}

	/**
	 * Maps SIP failure causes to display text; 8251 is also used by setPresence for invalid
	 * settings.
	 */
	private String getErrorMsg(int cause) {
		String ret = null;

		switch (cause) {
			case 8251:
				ret = "Invalid User ID";
				break;

			case 8250:
				ret = "Invalid password";
				break;
		}

		return ret;
	}

	/**
	 * Draws rows straight from the outer arrays, so every rebuild in setup must be followed by
	 * notifyDataSetChanged for the list to match.
	 */
	private class HomeItemAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public HomeItemAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return itemString.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		public boolean isEnabled(int position) {
			// While the list itself is disabled (not registered), no row is clickable, regardless
			// of its enable flag.
			return listView.isEnabled() ? enables[position] : false;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.generic_list_item, parent, false);
			}
			// Views are looked up again on every call because convertView may be a recycled row
			// from another position.
			imageView = (ImageView) convertView.findViewById(R.id.genericListImageView);
			imageView.setImageResource(itemImage[position]);
			textView = (TextView) convertView.findViewById(R.id.genericListTextView);
			textView.setText(itemString[position]);
			textView.setEnabled(listView.isEnabled() && enables[position]);

			detailedTextView = (TextView) convertView.findViewById(R.id.genericListDetailTextView);
			// Detail and info texts show only when registered; the per-item branches below may
			// hide them further.
			detailedTextView.setVisibility((isRegister) ? View.VISIBLE : View.INVISIBLE);
			detailedTextView.setTextColor(getResources().getColor(
					R.color.custom_button_textcolor));
			infoTextView = (TextView) convertView.findViewById(R.id.genericListInfoTextView);
			infoTextView.setVisibility((isRegister) ? View.VISIBLE : View.INVISIBLE);

			// The balance row shows currency plus balance, for example "USD 0.50", and turns red
			// when the balance text starts with "0".
			if (mapping[position] == 0) {
				if (SunnoFeatures.getInstance().isFeatureEnable("balance") && user != null) {
					String currency = user.getCurrency();
					if (currency == null) {
						currency = "";
					}

					detailedTextView.setText(currency + " " + user.getBalance());

					if (user.getBalance().startsWith("0")) {
						detailedTextView.setTextColor(Color.rgb(200, 0, 0));
					}
				} else {
					detailedTextView.setVisibility(View.GONE);
				}

				infoTextView.setVisibility(View.GONE);
			} else if (mapping[position] == 3) {
				String callForwardNo = null;
				String callForwardDuration = null;
				if (user != null) {
					callForwardNo = user.getForwardNo();
					callForwardDuration = user.getForwardTimeout();
				}
				// A nonzero timeout such as "30" shows "30s" with the forward number and retitles
				// the row; a null or zero timeout hides both texts.
				if (callForwardDuration != null && Integer.parseInt(callForwardDuration) != 0) {
					detailedTextView.setText(callForwardDuration + "s");
					infoTextView.setText(callForwardNo);
					textView.setText("Call Forwarding On");
				} else {
					infoTextView.setVisibility(View.GONE);
					detailedTextView.setVisibility(View.GONE);
				}
				detailedTextView.setTextColor(getResources().getColor(
						R.color.custom_button_textcolor));
			} else {
				infoTextView.setVisibility(View.GONE);
				detailedTextView.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	private void unregister() {
		// The push device token is released first, then the SIP registration if a call manager
		// exists.
		Sunno.unRegisterDeviceToken(getApplicationContext());

		if (SunnoFactory.getCallMgr() != null) {
			SunnoFactory.getCallMgr().unregister();
		}

		// The logout happens when IM is on and connected, after the notification unbind when the
		// device is registered on the GCM server. Logout waits 3000 ms on its own thread, and any
		// exception there is ignored.
		if (enableIM && xmppEngine.isConnected()) {
			if (GCMRegistrar.isRegisteredOnServer(getApplicationContext()))
				XmppEngine.getInstance().unBindNotification();
			// Give the notification unbinding time before logging out
			new Thread() {
				@Override
				public void run() {
					try {
						sleep(3000);
						xmppEngine.logout();
					} catch (Exception e) {
					}
				}
			}.start();
		}
	}
}
