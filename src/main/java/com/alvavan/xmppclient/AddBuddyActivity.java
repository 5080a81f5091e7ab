/*
 * Screen for adding one buddy. The user picks a service (our own XMPP service or a registered
 * gateway) and a group, then types a user name and an optional greeting. Add builds a JID from
 * these, hands it to XmppEngine.addBuddy and closes the screen. The chosen transport and group
 * live in fields that the two choice dialogs set and the Add handler reads.
 */
package com.alvavan.xmppclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavan.sunno.R;
import com.alvavan.xmppengine.Transport;
import com.alvavan.xmppengine.XmppEngine;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Adds a buddy on our own service or, through a registered gateway, on another IM network. The
 * greeting goes with the subscription request, and the buddy is filed in the chosen group.
 */
public class AddBuddyActivity extends Activity {

	private final static String TAG = "XmppClient";

	private XmppEngine xmppEngine;
	/**
	 * Gateways we are registered with. The first choice, our own service, is no transport.
	 */
	private ArrayList<Transport> transports = new ArrayList<Transport>();
	/**
	 * Null while our own service is chosen. It is set only through showTransport, so the label,
	 * icon and hint always match it.
	 */
	private Transport transport;
	/**
	 * Starts as "Others", which XmppEngine files as no roster group.
	 */
	private String groupName = "Others";
	private TextView transportName;
	private ImageView transportImage;
	private EditText usernameEditText;
	private EditText greetingEditText;
	private TextView groupNameTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addbuddy);

		xmppEngine = XmppEngine.getInstance();
		// Only gateways with a stored user name count as registered, so gateways we are not
		// registered with are not offered.
		for (Transport registered : xmppEngine.getTransportList()) {
			if (registered.getUsername().length() > 0) {
				transports.add(registered);
			}
		}

		transportName = (TextView) findViewById(R.id.addBuddyTransportName);
		transportImage = (ImageView) findViewById(R.id.addBuddyTransportImage);
		usernameEditText = (EditText) findViewById(R.id.addBuddyUsernameEditText);
		greetingEditText = (EditText) findViewById(R.id.addBuddyGreetingEditText);
		groupNameTextView = (TextView) findViewById(R.id.addBuddyGroupNameTextView);
		showTransport(null);
		groupNameTextView.setText(groupName);

		findViewById(R.id.addBuddyTransportView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Slot 0 is our own service, so dialog item n maps to index n-1 in transports.
				CharSequence[] names = new CharSequence[transports.size() + 1];
				names[0] = getString(R.string.app_name);
				for (int i = 0; i < transports.size(); i++) {
					names[i + 1] = transports.get(i).getName();
				}
				new AlertDialog.Builder(AddBuddyActivity.this)
				.setTitle("Choose service")
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						showTransport(item == 0 ? null : transports.get(item - 1));
					}
				})
				.show();
			}
		});

		findViewById(R.id.addBuddyGroupNameView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The group names are copied because the engine's list is live and may change
				// while the dialog is open; the chosen index is read against this copy.
				final ArrayList<String> groups = new ArrayList<String>(xmppEngine.getGroupNames());
				new AlertDialog.Builder(AddBuddyActivity.this)
				.setTitle("Choose buddy's group")
				.setItems(groups.toArray(new CharSequence[groups.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						groupName = groups.get(item);
						groupNameTextView.setText(groupName);
					}
				})
				.show();
			}
		});

		Button addButton = (Button) findViewById(R.id.addBuddyButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leading and trailing spaces are cut, so an entry of only blanks is rejected
				// below.
				String username = usernameEditText.getText().toString().trim();
				if (username.length() == 0) {
					Toast.makeText(AddBuddyActivity.this, "Please input username.", Toast.LENGTH_SHORT).show();
					return;
				}
				// The legacy ID of a gateway contact is escaped into the node of its gateway
				// address, e.g. "a@hotmail.com" on MSN becomes "a\40hotmail.com@msn.<domain>".
				String jid = StringUtils.escapeNode(username) + "@"
						+ (transport == null ? xmppEngine.getDomain() : transport.getDomain());
				// The lookup uses the bare JID ignoring letter case, so a buddy already in the
				// list is not requested a second time.
				if (xmppEngine.locateBuddy(jid) != null) {
					Toast.makeText(AddBuddyActivity.this, username + " is already in your buddy list.", Toast.LENGTH_SHORT).show();
					return;
				}
				Log.v(TAG, "add buddy " + jid + " to group " + groupName);
				// No nickname is sent, and an empty greeting sends no status text. The roster push
				// that follows adds the buddy to the list; the activity finishes without waiting
				// for the server.
				xmppEngine.addBuddy(jid, null, groupName, greetingEditText.getText().toString());
				Toast.makeText(AddBuddyActivity.this, "Buddy request sent to " + username + ".", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	/**
	 * Shows the chosen service; null is our own service.
	 */
	private void showTransport(Transport chosen) {
		transport = chosen;
		if (chosen == null) {
			transportName.setText(getString(R.string.app_name));
			transportImage.setImageResource(R.drawable.xmpp);
			// Our own service takes plain user names, so any hint left by a gateway is cleared.
			usernameEditText.setHint(null);
		} else {
			transportName.setText(chosen.getName());
			transportImage.setImageResource(chosen.getimageResource());
			usernameEditText.setHint(chosen.getHint());
		}
	}
}
