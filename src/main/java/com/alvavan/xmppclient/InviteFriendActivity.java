/*
 * Lets the user invite people by e-mail. Addresses are typed or picked from a contact screen into
 * a comma-separated field, and Send posts one HTTP request per address on a background thread. The
 * worker fills the shared targets and status arrays, then sends MSG_STATUS to the handler. The
 * handler runs on the UI thread, dismisses the progress dialog and shows a result line for each
 * address; pressing OK closes the screen. An empty address or message field stops the send with an
 * alert dialog instead.
 */
package com.alvavan.xmppclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvavan.sip.User;
import com.alvavan.sip.activity.GetContact;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.util.Alert;
import com.alvavan.util.Http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InviteFriendActivity extends Activity implements View.OnClickListener {

	private Button btnSend;
	private ImageView btnAdd;
	/**
	 * Per-address arrays filled by the worker thread and read by the handler; status[i] always
	 * belongs to targets[i].
	 */
	private String[] targets;
	private STATUS[] status;
	private String response;
	private EditText to;
	private EditText message;
	private ProgressDialog pd;
	private static final int DIALOG_NO_EMAIL = 1;
	private static final int DIALOG_NO_TEXT = 2;
	private static final int CONTACT_ACTIVITY_RESULT = 1;
	/**
	 * The Handler message code sent once every address has its status.
	 */
	static final int MSG_STATUS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_msg);
		
		btnSend = (Button) findViewById(R.id.send_button);
		btnSend.setOnClickListener(this);
		
		btnAdd = (ImageView) findViewById(R.id.add_button);
		btnAdd.setOnClickListener(this);

		to = (EditText) findViewById(R.id.to);
		message = (EditText) findViewById(R.id.message);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void onClick(View v) {
		if (v == btnSend)
			sendInvite();
		
		if (v == btnAdd) {
			Intent i = new Intent(this, GetContact.class); 
			i.putExtra("phone", false);
			i.putExtra("email", true);
			startActivityForResult(i,CONTACT_ACTIVITY_RESULT);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if( (data != null || requestCode == CONTACT_ACTIVITY_RESULT) && resultCode == Activity.RESULT_OK)
		{
			//append the chosen e-mail address to the 'to' field
			String email = data.getStringExtra("target");
			String toTxt = to.getText().toString();
			if(toTxt.equals(""))
				to.setText(email);
			else
			{
				toTxt = toTxt + ",";
				toTxt = toTxt + email;
				to.setText(toTxt);
			}
			int pos = to.getText().toString().length();
			to.setSelection(pos);
		}
	}

	private void sendInvite() {
		
		// The split happens before the empty checks, so both arrays are rebuilt on every Send
		// press, even one that only shows an alert.
		targets = to.getText().toString().split(",");
		status = new STATUS[targets.length];
		
		final String msg = message.getText().toString();
		final String to_invite = to.getText().toString();

		if (to_invite.trim().length() == 0) {
			showDialog(DIALOG_NO_EMAIL);
		}

		else if (msg.trim().length() == 0) {
			showDialog(DIALOG_NO_TEXT);
		}

		else {
			pd = ProgressDialog.show(this, "", "Sending Invitation...", true);
			new Thread() {
				public void run() {
					User user = SunnoFactory.getUser();

					String postMessage = "";
					try {
						postMessage = URLEncoder.encode(message.getText().toString(),
								"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					int i = 0;
					for(String target : targets)
					{
						target = target.trim();
						targets[i] = target;
						status[i] = STATUS.Sending;
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
								3);
						nameValuePairs.add(new BasicNameValuePair("talkname", user
								.getUsername()));
						nameValuePairs.add(new BasicNameValuePair("email", target));
						nameValuePairs.add(new BasicNameValuePair("message",
								postMessage));
						response = Http.post(user.getUrl().inviteFriend(), nameValuePairs);
						// A null reply from Http.post is counted as Failed, anything else as Sent.
						status[i] = response == null ? STATUS.Failed : STATUS.Sent;
						i++;
					}

					// Sent once after the loop, when every entry has moved past Sending.
					handler.sendEmptyMessage(MSG_STATUS);
				}
			}.start();
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STATUS:
				pd.dismiss();
				StringBuilder message = new StringBuilder();
				for(int i=0; i != targets.length; i++)
				{
					message.append(targets[i]);
					message.append(" :");
					message.append(status[i].toString());
					message.append("\n");
				}

				new AlertDialog.Builder(InviteFriendActivity.this).
				setTitle("Invite status")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// OK closes the screen, so each invite round ends the activity.
								finish();
							}
						}).show();
				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_NO_EMAIL:
			dialog = Alert.buildDialog(this, "Alert",
					"Please provide email.", false);
			break;
		case DIALOG_NO_TEXT:
			dialog = Alert.buildDialog(this, "Alert",
					"Please provide message.", false);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	
	enum STATUS{
		Sending,
		Sent,
		Failed
		;
	}
}
