/*
 * Lets the user change a buddy's display name: the buddy is looked up by the "buddyJid" intent
 * extra, and the field is prefilled with its current display name. Saving rejects empty text with
 * a toast; otherwise it calls changeNickname and finishes the activity.
 */
package com.alvavan.xmppclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alvavan.sunno.R;
import com.alvavan.xmppengine.Buddy;
import com.alvavan.xmppengine.XmppEngine;

public class BuddyDisplayNameActivity extends Activity {
	private EditText buddyDisplayNameEditText;
	private Buddy buddy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddydiplayname);

		final Intent intent = getIntent();
		final String buddyJid = intent.getStringExtra("buddyJid");

		XmppEngine xmppEngine = XmppEngine.getInstance();

		// The result is used without a check, so the extra must name a buddy the engine knows.
		buddy = xmppEngine.locateBuddy(buddyJid);

		buddyDisplayNameEditText = (EditText) findViewById(R.id.editBuddyDisplayNameEditText);
		buddyDisplayNameEditText.setText(buddy.getDisplayName());

		// set up buttons listeners
		Button buddyDisplayNameSaveButton = (Button) findViewById(R.id.editBuddyDisplayNameSaveButton);
		buddyDisplayNameSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("XmppClient", "buddyDisplayName = " + buddyDisplayNameEditText.getText().toString());
				// Only exactly empty text is rejected; a name made only of spaces is accepted.
				if(buddyDisplayNameEditText.getText().toString().equals("")) {
					Toast toast = Toast.makeText(getApplicationContext(), "Display name must not be blank", Toast.LENGTH_SHORT);
					toast.show();
				}
				else {
					buddy.changeNickname(buddyDisplayNameEditText.getText().toString());
					finish();
				}
			}
		});
	}
}
