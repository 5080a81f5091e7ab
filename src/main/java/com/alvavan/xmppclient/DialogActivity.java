/*
 * Shows one modal alert, chosen by the intent's "type" extra, for a new chat message, a buddy add
 * request, a group chat message or a generic notice. onCreate reads the intent extras into fields
 * and calls showDialog, which then runs onCreateDialog to build the matching AlertDialog from
 * those fields. Each button acts through XmppEngine, Sunno or a new activity, then dismisses the
 * dialog and finishes this activity, so the activity lives only as long as its dialog.
 */
package com.alvavan.xmppclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alvavan.sunno.Sunno;
import com.alvavan.xmppengine.XmppEngine;

public class DialogActivity extends Activity {
	/**
	 * Kept because inside the anonymous click listeners "this" is the listener, not the activity,
	 * and the View buttons need the activity as the Intent's context.
	 */
	private DialogActivity dialogActivity = this;  
	private static final int DIALOG_NEW_MESSAGE = 1;
	private static final int DIALOG_BUDDY_INVITE = 2;
	private static final int DIALOG_GROUP_CHAT = 3;
	private static final int DIALOG_GENERIC = 4;

	private String title;
	private String message;
	private String buddyJid;
	private String threadId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

		Log.v("XmppClient","DialogActivity onCreate");

		// Missing extras become empty strings just below, so onCreateDialog can call length() on
		// message and pass buddyJid or threadId on without null checks.
		title = getIntent().getStringExtra("title");
		message = getIntent().getStringExtra("message");
		buddyJid = getIntent().getStringExtra("buddyJid");
		threadId = getIntent().getStringExtra("threadId");

		if (title == null) {
			title = "";
		}

		if (message == null) {
			message = "";
		}

		if (buddyJid == null) {
			buddyJid = "";
		}

		if (threadId == null) {
			threadId = "";
		}

		// A missing or unrecognised type falls through to DIALOG_GENERIC, so some dialog is always
		// shown.
		String type = getIntent().getStringExtra("type");

		if (type == null) {
			type = "";
		}

		if (type.equals("new_message")) {
			showDialog(DIALOG_NEW_MESSAGE);
		} else if (type.equals("buddy_invite")) {
			showDialog(DIALOG_BUDDY_INVITE);
		} else if (type.equals("group_chat")) {
			showDialog(DIALOG_GROUP_CHAT);
		} else {
			showDialog(DIALOG_GENERIC);
		}		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("XmppClient","DialogActivity onDestroy");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;

		// Looked up before the switch for every dialog id; with no buddyJid extra the engine is
		// asked about an empty string.
		String buddyDisplayName = XmppEngine.getInstance().getBuddyDisplayName(buddyJid);

		switch(id) {
		case DIALOG_BUDDY_INVITE:
			String messageBoxText;

			// Example: a display name of "Ann" and a message of "hi" give "Ann wants to add you to
			// his/her buddylist.\nhi"; an empty message leaves only the first sentence.
			if (message.length()>0) {
				messageBoxText = buddyDisplayName + " wants to add you to his/her buddylist." + "\n" + message;  
			} else {
				messageBoxText = buddyDisplayName + " wants to add you to his/her buddylist.";
			}

			// setCancelable(false) means the user must press Accept or Reject, so the request is
			// always answered through the engine before the activity finishes.
			alertDialog = new AlertDialog.Builder(this)
			.setTitle("Add buddy request")
			.setMessage(messageBoxText)
			.setCancelable(false)
			.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// user accepted buddy -> accept auth request from buddy
					XmppEngine.getInstance().acceptBuddy(buddyJid);
					dialog.dismiss();
					finish();
				}
			})
			.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// user rejected buddy -> reject auth request from buddy
					XmppEngine.getInstance().rejectBuddy(buddyJid);
					dialog.dismiss();
					finish();
				}
			})
			.create();
			break;

		case DIALOG_NEW_MESSAGE:
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(buddyDisplayName)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("View", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {	  
					// user opted to open the chat screen
					Intent intent = new Intent();
					intent.setClass(dialogActivity, ChatActivity.class);
					intent.putExtra("buddyJid", buddyJid);
					startActivity(intent);
					
					dialog.dismiss();
					finish();
					
				}
			})
			.setNegativeButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// user opted to close the chat notification
					// add to the list of buddies with pending messages
	    		  	Sunno.addToBuddiesWithPendingMessage(buddyJid);
					dialog.dismiss();
					finish();
				}
			})
			.create();
			break;

		case DIALOG_GROUP_CHAT:
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(buddyDisplayName)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("View", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {	  
					// user opted to open the group chat screen
					Intent intent = new Intent();
					intent.setClass(dialogActivity, GroupChatActivity.class);
					// Group chat opens by threadId, whereas the one-to-one View button opens
					// ChatActivity by buddyJid.
					intent.putExtra("threadId", threadId);
					startActivity(intent);					
					
					dialog.dismiss();
					finish();
				}
			})			
			.setNegativeButton("Close", new DialogInterface.OnClickListener() {
				// The thread id, not a buddy JID, goes into the pending-message list here.
				public void onClick(DialogInterface dialog, int id) {
					// user opted to close the group chat notification
					// add to the list of buddies with pending messages
	    		  	Sunno.addToBuddiesWithPendingMessage(threadId);
					dialog.dismiss();
					finish();
				}
			})
			.create();
			break;
			
		// This is the only dialog that uses the title extra, shows a single button, and makes no
		// setCancelable(false) call.
		case DIALOG_GENERIC:
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					finish();
				}
			})
			.create();
		}
		// An id outside the four constants matches no case and returns null.
		return alertDialog;
	}
}
