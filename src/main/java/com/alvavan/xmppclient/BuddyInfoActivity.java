/*
 * Shows the details of one roster buddy and lets the user call, chat with, regroup, rename or
 * delete it. The buddy is found in onCreate from the "buddyJid" intent extra through
 * XmppEngine.locateBuddy, and the list adapter, click listeners and dialogs all read that shared
 * buddy field afterwards. If the extra is missing or no buddy matches, onCreate only logs and
 * wires no views, and onResume then logs a warning instead of touching them. onResume refills the
 * display name, so a name changed while another screen was on top shows on return.
 */
package com.alvavan.xmppclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.xmppengine.Buddy;
import com.alvavan.xmppengine.XmppEngine;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

public class BuddyInfoActivity extends Activity
{
	private static final String TAG = "XmppClient";
	/**
	 * Lets the anonymous listeners use this activity as a Context and call finish on it.
	 */
	private BuddyInfoActivity buddyInfoActivity = this;
	private BuddyInfoItemAdapter buddyInfoItemAdapter;
	/**
	 * Labels of the action rows by position: 0 call, 1 chat, 2 group. itemImage must keep the same
	 * length and order, because getView indexes both arrays with one position and getCount uses
	 * only this array's length.
	 */
	private static final String[] itemString = {"Call VoIP", "Start text chat", "Group"};
	private static final int[] itemImage = {R.drawable.list_call, R.drawable.list_chat, R.drawable.list_buddy_group};
	private Buddy buddy;
	private TextView buddyDisplayNameTextView;
	private TextView buddyStatusMessageTextView;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_GROUPS = 1;
	private static final int DIALOG_DELETE = 2;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddyinfo);
		
		// Without this extra the activity stays on its bare layout, with no listeners and no text.
		String buddyJid = this.getIntent().getStringExtra("buddyJid");
		if (buddyJid == null) {
			Log.v(TAG, "No buddyJid found!");
		} else {
			// The status message comes from the caller's intent rather than from the buddy, and is
			// shown as given, null included.
			String buddyStatusMsg = this.getIntent().getStringExtra("buddyStatusMsg");
			XmppEngine xmppEngine = XmppEngine.getInstance();
			buddy = xmppEngine.locateBuddy(buddyJid);
			
			if (buddy == null) {
				Log.v(TAG, "Buddy " + buddyJid + " not found!");
			} else {
				ListView listView = (ListView) findViewById(R.id.buddyInfoListView);
				buddyInfoItemAdapter = new BuddyInfoItemAdapter(this);
				listView.setAdapter(buddyInfoItemAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        	@Override
		        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        		// Positions follow the itemString order.
		        		switch(position){
		        		case 0:
		        			// Transport buddies get a toast instead of a call, and isEnabled also
		        			// disables this row for them.
		        			if (buddy.isTransportBuddy()) {
		        				Toast.makeText(buddyInfoActivity, R.string.callVoipTransportBuddy, Toast.LENGTH_SHORT).show();
		        			} else {
								String target = StringUtils.unescapeNode(StringUtils.parseName(buddy.getRosterEntry().getUser()));
								SunnoFactory.makeCall(getApplicationContext(),
										target,
										"onnet",
										true);
		        			}
		        			break;
		        		case 1:
		        			Intent intent = new Intent();
		        			intent.setClass(buddyInfoActivity, ChatActivity.class);
		        			intent.putExtra("buddyJid", buddy.getRosterEntry().getUser());
		        			startActivity(intent);
		        			break;
		        		case 2:
		        			showDialog(DIALOG_GROUPS); 
		        			break;
		        		}
					}
		        });
				
				// Tapping the name opens BuddyDisplayNameActivity for this JID; the text itself is
				// set in onResume, not here.
				buddyDisplayNameTextView = (TextView) findViewById(R.id.buddyInfoDisplayName);
				buddyDisplayNameTextView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
	        			intent.setClass(buddyInfoActivity, BuddyDisplayNameActivity.class);
	        			intent.putExtra("buddyJid", buddy.getRosterEntry().getUser());
	        			startActivity(intent);
					}
				});
				
				ImageView buddyAvatar = (ImageView) findViewById(R.id.buddyInfoAvatarImage);
				// Avatar bytes are decoded on every create; null bytes show the blank placeholder.
				if (buddy.getAvatarByteArray() == null) {
					buddyAvatar.setImageResource(R.drawable.blankavatar);
				} else {
					Bitmap bitmap = BitmapFactory.decodeByteArray(buddy.getAvatarByteArray(), 0, buddy.getAvatarByteArray().length);
					buddyAvatar.setImageBitmap(bitmap);
				}
						
				TextView buddyUsernameTextView = (TextView) findViewById(R.id.buddyInfoUserName);
				buddyUsernameTextView.setText(buddy.getUsernameForDisplay());
				
				ImageView buddyTransportImage = (ImageView) findViewById(R.id.buddyInfoTransportImage);
				buddyTransportImage.setImageResource(buddy.getTransportImageResource());
				
				buddyStatusMessageTextView = (TextView) findViewById(R.id.buddyStatusMessage);
				buddyStatusMessageTextView.setText(buddyStatusMsg);
				
				Button deleteButton = (Button) findViewById(R.id.buddyInfoDeleteButton);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Built anew each time, so it shows the buddy's current name.
						removeDialog(DIALOG_DELETE);
						showDialog(DIALOG_DELETE);
					}
				});
			}
		}
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	Log.v(TAG, "BuddyInfoActivity onResume");
    	// buddy is null when onCreate returned early, and buddyDisplayNameTextView is then
    	// unassigned too, so this guard is what keeps the setText call from failing.
    	if (buddy == null) {
    		Log.w(TAG, "BuddyInfoActiviy onResume buddy is null!");
    	} else {
    		buddyDisplayNameTextView.setText(buddy.getDisplayName());
    	}
    }
    
    /**
     * Backs the fixed three-row action list and reads the activity's buddy field for the call row
     * and the group row.
     */
    private class BuddyInfoItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public BuddyInfoItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }
        
        /**
         * Returning false makes ListView ask isEnabled for each row.
         */
        public boolean areAllItemsEnabled() {
        	return false;
        }
        
        public boolean isEnabled(int position) {
        	// The call row cannot be clicked for a transport buddy; every other row is enabled.
        	if ((position == 0) && buddy.isTransportBuddy()) {
        		return false;
        	} else {
        		return true;
        	}
        }

        public int getCount() {
            return itemString.length;
        }

        /**
         * The rows have no data objects, so the position itself serves as both item and id.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row may carry the GONE state left by row 0, so every visibility below is
            // reset before it is set.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.generic_list_item, null);
            }
           
            ImageView imageView = (ImageView) convertView.findViewById(R.id.genericListImageView);
            imageView.setImageResource(itemImage[position]);
            imageView.setVisibility(View.VISIBLE);
            // For a transport buddy the call row keeps its place but shows neither icon nor text.
            if ((position == 0) && buddy.isTransportBuddy()) {
            	imageView.setVisibility(View.GONE);
        	}

            TextView textView = (TextView) convertView.findViewById(R.id.genericListTextView);
            textView.setText(itemString[position]);
            textView.setVisibility(View.VISIBLE);
            if ((position == 0) && buddy.isTransportBuddy()) {
            	textView.setVisibility(View.GONE);
        	}
           
            // Only the group row shows a detail, the buddy's current group, which
            // notifyDataSetChanged refreshes after a change.
            TextView detailTextView = (TextView) convertView.findViewById(R.id.genericListDetailTextView);
            detailTextView.setVisibility(View.GONE);
            if (position == 2) {
            	detailTextView.setVisibility(View.VISIBLE);
                detailTextView.setText(buddy.getGroupName());
            }
            
            return convertView;
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids return null.
        AlertDialog dialog = null;
        switch(id) {
	        case DIALOG_GROUPS:
	        	// The Activity keeps this dialog after it is first built, because only the delete
	        	// dialog is removed before showing, so the group list and the checked row are the
	        	// ones computed at that time.
	        	ArrayList<String> groupsArray = XmppEngine.getInstance().getGroupNames();
	        	final CharSequence[] groupList = groupsArray.toArray(new CharSequence[groupsArray.size()]);
	    		// -1 leaves no row checked when the buddy's group is not in the list; if a name
	    		// repeats, the last match is checked.
	    		int groupIndex = -1;
	    		for (int i=0; i<groupList.length; i++) {
	    			if (groupList[i].toString().equals(buddy.getGroupName())) {
	    				groupIndex = i;
	    			}
	    		}
	    		dialog = new AlertDialog.Builder(this)
	        	.setTitle("Choose buddy's group")
	        	.setSingleChoiceItems(groupList, groupIndex, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int item) {
	        			String buddyGroup = (String) groupList[item];
	        			
	        		    // Choosing the current group only dismisses; otherwise the group is
	        		    // changed and the list redrawn so row 2 shows it.
	        		    if (!buddyGroup.equals(buddy.getGroupName())) {
	        		    	buddy.changeGroup(buddyGroup);
	        		    	buddyInfoItemAdapter.notifyDataSetChanged();
	        		    }
	        			dialog.dismiss();
	        		}
	        	})
	        	.create();
	        	break;
	        case DIALOG_DELETE:
	        	// The message is the display name alone when it equals the username, e.g. "bob"
	        	// and "bob", or both on separate lines when they differ, followed by this note.
	        	String instruction = "\n\nIf this buddy is from another service, it will be deleted from that account";
	        	String message="";
	        	if (buddy.getDisplayName().equals(buddy.getUsernameForDisplay())) {
	        		message = buddy.getDisplayName() + instruction;	        		
	        	} else {
	        		message = buddy.getDisplayName() + "\n" + buddy.getUsernameForDisplay() + instruction;
	        	}
	        	
	        	dialog = new AlertDialog.Builder(this)
	        		.setTitle("Delete this buddy?")
	        		.setMessage(message)
	        		.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int whichButton) {
	                        	XmppEngine xmppEngine = XmppEngine.getInstance();
		                    	// Deletes by roster JID and then closes, since this screen's buddy
		                    	// no longer exists.
		                    	xmppEngine.deleteBuddy(buddy.getRosterEntry().getUser());
		                    	buddyInfoActivity.finish();
	                        }
	        		})
	        		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int whichButton) {
	                       dialog.cancel();
	                        }
	        		})
	        		.create();
	        	
	        	break;
        }
        return dialog;
    }
}
