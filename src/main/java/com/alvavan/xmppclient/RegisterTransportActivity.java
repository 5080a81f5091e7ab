/*
 * Edits the credentials and always-on flag of one transport, looked up by the "transportDomain"
 * intent extra. Save first checks that both fields are filled. If they match the transport's
 * current values, only the flag is updated and stored. Otherwise a background task drops any
 * existing registration and registers the new credentials behind a progress dialog, then stores
 * them and closes. Delete wipes the stored values, unregisters in the background and empties the
 * fields. Values are stored under keys built from the signed-in user, the transport name and a
 * suffix, which TransportsActivity reads when it builds its list.
 */
package com.alvavan.xmppclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.xmppengine.Transport;
import com.alvavan.xmppengine.XmppEngine;

public class RegisterTransportActivity extends Activity {

	private final static String TAG = "XmppClient";

	private EditText transportUsername;
	private EditText transportPassword;
	private CheckBox transportCheckBox;
	private Transport transport;
	/**
	 * The progress dialog shared by both background tasks; it is shown in onPreExecute and
	 * cancelled and nulled in onPostExecute.
	 */
	private ProgressDialog pd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registertransport);

		String transportDomain = getIntent().getStringExtra("transportDomain");

		transport = XmppEngine.getInstance().locateTransport(transportDomain);
		// locateTransport gives null when no transport has that domain, and the screen then closes
		// before any view is set up.
		if (transport == null) {
			Log.v(TAG, "Error: transport not found!");
			finish();
			return;
		}
		
		// image
		ImageView transportImage = (ImageView) findViewById(R.id.registerTransportImage);
		transportImage.setImageResource(transport.getimageResource());

		// name
		TextView transportName = (TextView) findViewById(R.id.registerTransportName);
		transportName.setText(transport.getName());

        // username
		transportUsername = (EditText) findViewById(R.id.registerTransportUsernameEditText);
		// An empty username means the transport has no account yet, so the hint is shown instead
		// of text.
		if (transport.getUsername().length() > 0) {
			transportUsername.setText(transport.getUsername());
		} else {
			transportUsername.setText(null);
			transportUsername.setHint(transport.getHint());
		}
		
		// password
		transportPassword = (EditText) findViewById(R.id.registerTransportPasswordEditText);
		transportPassword.setText(transport.getPassword());
		
		// check box
		transportCheckBox = (CheckBox) findViewById(R.id.registerTransportCheckBox);
		transportCheckBox.setChecked(transport.isAlwaysOn());

		// save button
		Button saveButton = (Button) findViewById(R.id.registerTransportSaveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (validate()) {
					String username = transportUsername.getText().toString();
					String password = transportPassword.getText().toString();
					
					// Unchanged credentials need no network round trip. Only the always-on flag
					// can differ, and the screen closes at once.
					if ( transport.getUsername().equals(username)
					  &&  transport.getPassword().equals(password)) {
						transport.setUsername(username);
						transport.setPassword(transportPassword.getText()
								.toString());
						transport
								.setAlwaysOn(transportCheckBox.isChecked());
						save();
						finish();
					} else {
						// An existing registration is dropped in the background before the new
						// credentials are registered.
						final boolean registered = transport.getUsername().length() != 0;
						// Read here on the UI thread, because doInBackground runs on a worker
						// thread.
						final boolean alwaysOn = transportCheckBox.isChecked();
	
						new AsyncTask<Void, Void, Void>() {
							protected void onCancelled() {
							}
							
							protected void onPreExecute() {
								super.onPreExecute();
								pd = ProgressDialog.show(RegisterTransportActivity.this, "", "Please wait...", true);
							}
							
							protected void onPostExecute(Void rst) {
								super.onPostExecute(rst);
								// onPostExecute already runs on the UI thread, so runOnUiThread
								// runs this Runnable immediately.
								runOnUiThread(new Runnable() {
									public synchronized void run() {
										try {
											if (pd != null) {
												pd.cancel();
												pd = null;
											}
										} catch (Exception e) {
										}										
									}
								});
								// save reads the text fields, which still hold the newly entered
								// credentials.
								save();
								finish();
							}

							protected Void doInBackground(Void... params) {
								if (registered) {
									transport.unregister();
								}
								// Fields are set after unregister() has cleared them, so
								// register() sees the new credentials.
								transport.setUsername(username);
								transport.setPassword(password);
								transport.setAlwaysOn(alwaysOn);
								transport.register();
								return null;
							}
						}.execute();
					}
				}
			}
		});
		
		Button deleteButton = (Button) findViewById(R.id.registerTransportDeleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The stored values are reset whether or not rememberMe is set. The always-on flag
				// goes back to true, the same default TransportsActivity uses when reading.
				clear();
				new AsyncTask<Void, Void, Void>() {
					protected void onCancelled() {
					}

					protected void onPreExecute() {
						super.onPreExecute();
						pd = ProgressDialog.show(RegisterTransportActivity.this, "", "Please wait...", true);	
					}					
					// Unlike the save task, this one does not close the screen, so the user stays
					// on the emptied form.
					protected void onPostExecute(Void rst) {
						super.onPostExecute(rst);
						runOnUiThread(new Runnable() {
							public synchronized void run() {
								try {
									if (pd != null) {
										pd.cancel();
										pd = null;
									}
								} catch (Exception e) {
								}										
							}
						});						
					}
					
					protected Void doInBackground(Void... params) {
						transport.unregister();
						return null;
					}
				}.execute();
				
				// The fields are emptied at once on the UI thread, while unregister may still be
				// running.
				transportUsername.setText(null);
				transportPassword.setText(null);
			}
		});
				
		// Delete is offered only when the transport already has a username.
		if (transport.getUsername().length() > 0) {
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
		}
			    
	}
	
	private void save() {
		String sunno_username = SunnoFactory.getUser().getUsername();
		
		// Nothing is stored unless this user's rememberMe flag is true. For user "user" and
		// transport "T", the keys are "userT-username", "userT-password" and "userT-alwaysOn".
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(sunno_username + "rememberMe", false)) {
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
			edit.putString(sunno_username + transport.getName() + "-username", transportUsername.getText().toString());
			edit.putString(sunno_username + transport.getName() + "-password", transportPassword.getText().toString());
			edit.putBoolean(sunno_username + transport.getName() + "-alwaysOn", transportCheckBox.isChecked());
			edit.commit();
		}
	}
	
	private void clear() {
		String sunno_username = SunnoFactory.getUser().getUsername();

		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		edit.putString(sunno_username + transport.getName() + "-username", "");
		edit.putString(sunno_username + transport.getName() + "-password", "");
		edit.putBoolean(sunno_username + transport.getName() + "-alwaysOn", true);
		edit.commit();		
	}
	
	private boolean validate() {

		boolean valid = true;

		StringBuilder validationText = new StringBuilder();

		// The username is checked first. Because of the else-if, only one message shows at a time,
		// so when both fields are empty only the username message appears.
		if (transportUsername.getText() == null
				|| transportUsername.getText().toString().equals("")) {
			validationText.append(getResources().getString(
					R.string.loginId_not_supplied_message));
			valid = false;
		} else if (transportPassword.getText() == null
				|| transportPassword.getText().toString().equals("")) {
			validationText.append(getResources().getString(
					R.string.pwd_not_supplied_message));
			valid = false;
		}

		if (!valid) {
			// The dialog's button only dismisses it; the screen stays open so the fields can be
			// corrected.
			new AlertDialog.Builder(this)
					.setTitle(
							getResources()
									.getString(R.string.alert_label))
					.setMessage(validationText.toString())
					.setPositiveButton("Continue",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}

		return valid;
	}

}
