/*
 * Drives sign-in through settings download, version check and SIP registration. onCreate fills the
 * fields from the stored user and starts preregister at once when remember-me, the auto_login
 * extra and both stored credentials allow it; otherwise the sign-in button starts it after
 * validation. preregister fetches settings on a background task, then either reports invalid
 * settings or runs checkVersion, which may prompt for an upgrade before calling register. Every
 * outcome callback posts to the handler, which clears both timers and the listener before acting.
 */
package com.alvavan.sunno;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alvavan.sip.User;
import com.alvavan.sip.ua.IRegisterListener;
import com.alvavan.sip.ua.SipExtractMessage;

import org.zoolu.tools.Timer;
import org.zoolu.tools.TimerListener;

public class RegisterActivity extends Activity implements IRegisterListener, TimerListener {

	static final int MSG_REGISTER_OK = 1;
	static final int MSG_REGISTER_ERROR = 2;
	static final int MSG_SETTINGS_INVALID = 3;
	/**
	 * No case in the handler's switch matches this code, so its only effect is the shared cleanup
	 * of timers and listener.
	 */
	static final int MSG_DSS_TIMEOUT = 4;

	private Button signInButton, signUpButton;
	private Handler handler;
	private EditText usernameEditText, passwordEditText;
	private ProgressDialog pd;
	private CheckBox startupCheckBox, rememberMeCheckBox;
	/**
	 * gotoHome comes from the "home" extra (default false) and autoLogin from "auto_login"
	 * (default true).
	 */
	private boolean gotoHome, autoLogin;
	/**
	 * True while this activity is attached as a register listener, so that it is removed once, by
	 * the handler or onDestroy.
	 */
	private boolean addListener;
	private User user;
	/**
	 * Taken from the "downloadSettings" extra (default true); it is passed to processSettings and
	 * decides whether the configuration progress dialog is shown.
	 */
	private boolean downloadSettings;
	/**
	 * Registering blocks both sign-in clicks and a second pass through register's body.
	 */
	private STATUS status;
	/**
	 * Compared against user.versionStatus in checkVersion, together with FORCE_UPGRADE (1) and
	 * RECOMMEND_UPGRADE (2); any other value shows no dialog and does not register.
	 */
	private static final int VERSION_LATEST = 3;
	/**
	 * Both timeouts are 20,000 ms, that is 20 seconds.
	 */
	static final int DSS_TIMEOUT = 20000;
	static final int REGISTER_TIMEOUT = 20000;
	private Timer registerTimeout, dssTimeout;
	private static final int FORCE_UPGRADE = 1;
	private static final int RECOMMEND_UPGRADE = 2;
	
	enum STATUS {
		Idle, Registering, Registered, Failed
	}

	public RegisterActivity() {
		super();

		status = STATUS.Idle;

		// The no-argument Handler binds to the looper of the thread that constructs the activity,
		// so messages posted from timer or SIP callbacks are handled there.
		handler = new Handler() {
			public void handleMessage(Message msg) {

				// Any result ends the attempt, so both timers are halted and nulled first; a timer
				// that fires later cannot post a second result.
				if (registerTimeout != null) {
					registerTimeout.halt();
					registerTimeout = null;
				}
				if (dssTimeout != null) {
					dssTimeout.halt();
					dssTimeout = null;
				}

				if (addListener) {
					if (SunnoFactory.getCallMgr() != null)
						SunnoFactory.getCallMgr().removeRegisterListener(RegisterActivity.this);
					addListener = false;
				}
				switch (msg.what) {
				case MSG_REGISTER_OK:
					Log.i(Define.MYLOG, "handler MSG_REGISTER_OK");
					// Any exception from dismiss is swallowed so the rest of the success path
					// still runs.
					try {
						pd.dismiss();
					} catch (Exception e) {
					}
					pd = null;
					status = STATUS.Registered;
					
					boolean enableIM = SunnoFeatures.getInstance().isFeatureEnable("im");
					boolean hideIM = SunnoFeatures.getInstance().isFeatureHide("im");
					user.setEnableIM(enableIM);
					// The presence type is stored per user, with a default of 1.
					user.setPresenceType(
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
							getInt(user.getUsername() + Define.PRESENCE_TYPE, 1)
					);
					
					// Applied after the feature flag, so a hidden IM feature overrides an enabled
					// one.
					if (hideIM == true)
						user.setEnableIM(false);
					SettingsServer.getInstance().updateSettings();
					
					
					if (user.getEnableIM() == true) {
						SunnoFactory.getInstance().startIM(RegisterActivity.this);
					}

					// Home is opened only when the "home" extra was true; the activity finishes
					// either way.
					if (gotoHome) {
						SunnoFactory.gotoHome(RegisterActivity.this);
					}
					finish();
					break;

				case MSG_REGISTER_ERROR:
					Log.i(Define.MYLOG, "handler MSG_REGISTER_ERROR");
					if (pd != null) {
						try {
							pd.dismiss();
						} catch (Exception e) {
						}
						pd = null;
					}
					// The buttons are re-shown because the auto-login path hides them.
					signInButton.setVisibility(View.VISIBLE);
					signUpButton.setVisibility(View.VISIBLE);

					status = STATUS.Failed;
					user.setEnableIM(false);
					SettingsServer.getInstance().updateSettings();
					SettingsServer.getInstance().setInvalid();

					SunnoFactory.updateTab();
					// The text comes from onRegistrationFailure, onSocketError or onTimeout.
					String text = (String) msg.obj;
					new AlertDialog.Builder(RegisterActivity.this)
							.setTitle(getResources().getString(R.string.title_register_failure))
							.setMessage(text)
							.setPositiveButton(android.R.string.ok, 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}).show();
					break;

				// Posted by preregister when the fetched settings are invalid; the buttons
				// reappear only after the user taps Continue.
				case MSG_SETTINGS_INVALID:
					status = STATUS.Failed;
					if (SunnoFactory.getCallMgr() != null)
						SunnoFactory.getCallMgr().unregister();
					new AlertDialog.Builder(RegisterActivity.this)
					.setTitle(getResources().getString(R.string.alert_label))
					.setMessage("Not authorized")
					.setPositiveButton("Continue", 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							signInButton.setVisibility(View.VISIBLE);
							signUpButton.setVisibility(View.VISIBLE);
						}

					}).show();
					SettingsServer.getInstance().updateSettings();
					SunnoFactory.updateTab();
					break;
				}
			}
		};
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		Log.i(Define.MYLOG, "RegisterActivity onCreate()");

		usernameEditText = (EditText) findViewById(R.id.registerUsernameEditText);
		passwordEditText = (EditText) findViewById(R.id.registerPasswordEditText);
		startupCheckBox = (CheckBox) findViewById(R.id.startupCheckBox);
		rememberMeCheckBox = (CheckBox) findViewById(R.id.registerCheckBox);
		SettingsServer.getInstance().processSettings(this, false);
		SunnoFactory.getInstance().initialise(this);
		
		user = SunnoFactory.getUser();
		String username = user.getUsername();
		usernameEditText.setText(username);
		String password = user.getPassword();
		passwordEditText.setText(password);
		// Remember-me is read per user with default true, and launch at startup with default
		// false.
		boolean rememberMe = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(username + Define.REMEMBER_ME, true);
		rememberMeCheckBox.setChecked(rememberMe);
		startupCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(username + Define.LAUNCH, false));
		downloadSettings = getIntent().getBooleanExtra("downloadSettings", true);

		signInButton = (Button) findViewById(R.id.registerSignInButton);
		signInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicks are ignored during an attempt; validate shows its own alert when a field
				// is empty.
				if (status != STATUS.Registering)
					if (validate()) {
						
						// The credentials are trimmed before they are stored and saved, so
						// surrounding spaces never reach the server.
						user.setUsernamePassword(usernameEditText.getText().toString().trim(), passwordEditText.getText().toString().trim());
						user.saveUsernamePassword();
						preregister();
					}
			}
		});

		signUpButton = (Button) findViewById(R.id.registerSignUpButton);
		signUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(user.getUrl().signup()));
				startActivity(browserIntent);
			}
		});

		gotoHome = getIntent().getBooleanExtra("home", false);
		autoLogin = getIntent().getBooleanExtra("auto_login", true);

		// Auto sign-in needs all four conditions; for example, stored credentials with auto_login
		// false leave the screen waiting for a click.
		if (rememberMe && autoLogin && username.length() > 0 && password.length() > 0) {
			signInButton.setVisibility(View.GONE);
			signUpButton.setVisibility(View.GONE);
			preregister();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(Define.MYLOG, "RegisterActivity onPause()");
		// Both checkbox states are saved every time the screen leaves the foreground.
		user.saveLaunchRememberMe(startupCheckBox.isChecked(), rememberMeCheckBox.isChecked());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(Define.MYLOG, "RegisterActivity onDestroy()");
		if (addListener) {
			SunnoFactory.getCallMgr().removeRegisterListener(RegisterActivity.this);
			addListener = false;
		}

		// Halting the timers keeps onTimeout from posting to a destroyed activity.
		if (registerTimeout != null)
			registerTimeout.halt();
		if (dssTimeout != null)
			dssTimeout.halt();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(Define.MYLOG, "RegisterActivity onResume()");
	}

	private void register() {
		// The server position is reset and VoIP started before the status check, so these two
		// steps run on every call.
		user.resetServerPos();
		SunnoFactory.getInstance().startVoip(RegisterActivity.this);
		if (status != STATUS.Registering) {
			Log.i(Define.MYLOG, "start registering...");
			status = STATUS.Registering;
			if (pd == null)
				pd = ProgressDialog.show(RegisterActivity.this, "", "Please wait, signing in...", true);
			if (!addListener) {
				addListener = true;
				SunnoFactory.getCallMgr().addRegisterListener(RegisterActivity.this);
			}
			
			// The old timer is halted before it is replaced, so only one register timeout is live
			// at a time.
			if (registerTimeout != null)
				registerTimeout.halt();
			registerTimeout = new Timer(REGISTER_TIMEOUT, "RegisterActivity-Register", RegisterActivity.this);
			registerTimeout.start();
			SunnoFactory.getCallMgr().register();
		}
	}
	
	private boolean validate() {
		boolean valid = true;
		StringBuilder validationText = new StringBuilder();
		// The password is checked only when a username is present, so at most one message is
		// shown.
		if (usernameEditText.getText() == null || usernameEditText.getText().toString().equals("")) {
			validationText.append(getResources().
					getString(R.string.loginId_not_supplied_message));
			valid = false;
		} else if (passwordEditText.getText() == null || passwordEditText.getText().toString().equals("")) {
			validationText.append(getResources().getString(R.string.pwd_not_supplied_message));
			valid = false;
		}
		
		if (!valid) {
			new AlertDialog.Builder(RegisterActivity.this)
			.setTitle(getResources().getString(R.string.alert_label))
			.setMessage(validationText.toString())
			.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}

			}).show();
		}
		return valid;
	}
	
	private void checkVersion() {
		
		long currentTime = System.currentTimeMillis();
		final long checkUpgradeTime = PreferenceManager.getDefaultSharedPreferences(this).getLong("check_upgrade_time", 0);
		// If the "upgrade" frequency attribute is missing or not a number, Long.valueOf throws
		// NumberFormatException.
		long frequency = Long.valueOf(SunnoSettings.getInstance().getAttributeValue("upgrade", "frequency"));
		final String upgradeUrl = SunnoSettings.getInstance().getAttributeValue("upgrade/server", "url");
		
		// With no stored time the default 0 makes the elapsed time huge, so the first check always
		// runs. For example, with frequency 86,400,000 and a check made 1,000,000 ms ago, it skips
		// straight to register.
		if (currentTime - checkUpgradeTime > frequency) {

			// Recording the time postpones the next check by one frequency interval.
			if (user.versionStatus == VERSION_LATEST) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putLong("check_upgrade_time", System.currentTimeMillis());
				editor.commit();
                register();
			} else if (user.versionStatus == FORCE_UPGRADE) {
				// The time is not recorded, so this prompt returns on every sign-in. Both buttons
				// finish the activity without registering, and declining also halts the factory.
				new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("You need to upgrade to a new version")
				.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (upgradeUrl != null && !upgradeUrl.equals("")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl));
							startActivity(intent);							
						}
						finish();
					}
				}).setNegativeButton("Don't upgrade", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						SunnoFactory.halt();
						finish();
					}
				}).
				show();
			} else if (user.versionStatus == RECOMMEND_UPGRADE) {
				// The time is recorded before the prompt, so declining with Later is not asked
				// again until the interval passes.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putLong("check_upgrade_time", System.currentTimeMillis());
				editor.commit();
				new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("New version is available. Please upgrade")
				.setPositiveButton("Now", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (upgradeUrl != null && !upgradeUrl.equals("")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl));
							startActivity(intent);
						}
						finish();
					}
				})
				.setNegativeButton("Later", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						register();
					}
				})				
				.show();
			} 
		} else
			register();
	}

	public void onRegistrationSuccess(org.zoolu.sip.message.Message resp) {
		Log.i(Define.MYLOG, "RegisterActivity onRegistrationSuccess");
		handler.sendEmptyMessage(MSG_REGISTER_OK);
	}

	public void onRegistrationFailure(int code, org.zoolu.sip.message.Message resp) {
		Log.i(Define.MYLOG, "RegisterActivity onRegistrationFailure " + code);
		
		Message msg = new Message();
		msg.what = MSG_REGISTER_ERROR;
		// A null response is treated as a timeout; otherwise the reason text is taken from the SIP
		// response.
		msg.obj = (resp == null) ? 
				getResources().getString(R.string.registration_timeout_error) 
				: SipExtractMessage.getReasonText(resp);
		handler.sendMessage(msg);
	}

	public void onUnregistrationSuccess() {
	}

	public void onSocketError() {
		Message msg = new Message();
		msg.what = MSG_REGISTER_ERROR;
		// Socket errors reuse the timeout message.
		msg.obj = getResources().getString(R.string.registration_timeout_error);
		handler.sendMessage(msg);
	}

	public void onTimeout(Timer timer) {
		Log.i(Define.MYLOG, "RegisterActivity onTimeout");
		// Timers are told apart by label. Nulling the field before posting stops the handler from
		// halting the timer that has already fired.
		if (timer.getLabel().equals("RegisterActivity-Register")) {
			registerTimeout = null;
			Message msg = new Message();
			msg.what = MSG_REGISTER_ERROR;
			msg.obj = getResources().getString(R.string.registration_timeout_error);
			handler.sendMessage(msg);
		} else {
			dssTimeout = null;
			handler.sendEmptyMessage(MSG_DSS_TIMEOUT);
		}
	}

	private void preregister() {

		if (dssTimeout != null)
			dssTimeout.halt();
		// The DSS timer is armed before the fetch starts, so a stalled download still produces a
		// timeout message.
		dssTimeout = new Timer(DSS_TIMEOUT, "RegisterActivity-DSS", this);
		dssTimeout.start();
	
		if (pd == null && downloadSettings)
			pd = ProgressDialog.show(this, "", "Please wait, getting configurations...", true);
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void> () {

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// A local copy is used because onTimeout may null the field on another thread.
				Timer timeout = dssTimeout;
				if (timeout != null) {
					timeout.halt();
				}
				if (pd != null) {
					try {
						pd.dismiss();
					} catch (Exception e) {
					}
					pd = null;
				}
				// user.checkVersion runs before the activity's checkVersion, which then reads
				// user.versionStatus.
				if (SettingsServer.getInstance().isSettingsValid()) {
					user.updateConfiguration();
					user.checkVersion();
					checkVersion();
				} else {					
					handler.sendEmptyMessage(MSG_SETTINGS_INVALID);
				}
			      
			}

			@Override
			protected Void doInBackground(Void... params) {
				// This runs off the UI thread with the application context; onPostExecute then
				// runs on the UI thread, where the dialogs can be shown.
				SettingsServer.getInstance().processSettings(getApplicationContext(), downloadSettings);
				return null;
			}
		};
		task.execute();		
	}
}
