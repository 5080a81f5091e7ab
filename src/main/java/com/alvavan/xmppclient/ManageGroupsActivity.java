/*
 * Lets the user view, add, rename and delete contact groups held by the shared XmppEngine, and
 * stores a show-groups flag for each user. The list adapter is built from the engine's group
 * names. Add and rename go through dialogs whose input is checked by isValidGroup before the
 * engine is called, while the delete button on each row calls the engine directly. The list is not
 * edited here: it is refreshed only when the engine reports a change through the GroupsListener
 * callbacks, which this activity registers in onCreate and removes in onDestroy. The group
 * "Others" can be neither renamed nor deleted from this screen.
 */
package com.alvavan.xmppclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavan.sip.User;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.xmppengine.XmppEngine;

import java.util.ArrayList;

public class ManageGroupsActivity extends Activity implements XmppEngine.GroupsListener, CompoundButton.OnCheckedChangeListener {

	private XmppEngine xmppEngine;
	private ListView listView;
	private ManageGroupsListItemAdapter listItemAdapter;
	private EditText addGroupInput;
	private EditText renameInput;
	private CheckBox showGroupsCheckBox;
	/**
	 * Group picked by the last list tap; read when the rename dialog is prepared and when Rename
	 * is pressed.
	 */
	private String oldGroupName = "";
	private final static String TAG = "XmppClient";
	private final static int DIALOG_NEW_GROUP = 1;
	private final static int DIALOG_RENAME_GROUP = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.managegroups);
		
		xmppEngine = XmppEngine.getInstance();
		xmppEngine.addGroupsListener(this);
		
		// Populate our list with groups
		listItemAdapter = new ManageGroupsListItemAdapter(this, XmppEngine.getInstance().getGroupNames());
		
		listView = (ListView) findViewById(R.id.manageGroupsListView);
		listView.setAdapter(listItemAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Remembered before showDialog so that onPrepareDialog can prefill the rename box
				// with it.
				oldGroupName = listItemAdapter.getItem(position);
				if(oldGroupName.equals("Others")) {
					Toast toast = Toast.makeText(getApplicationContext(),
							"The group \"Others\" cannot be renamed nor deleted",
							Toast.LENGTH_SHORT);
					toast.show();
				}
				else {
					showDialog(DIALOG_RENAME_GROUP);
				}
			}
		});
		
		// Setup the add group button
		Button addButton = (Button) findViewById(R.id.manageGroupsAddButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_NEW_GROUP);
			}
		});
		
		// Create text input boxes for add and rename dialog
		renameInput = new EditText(this);
		addGroupInput = new EditText(this);
		
		showGroupsCheckBox = (CheckBox) findViewById(R.id.manageGroupsCheckBox);
		showGroupsCheckBox.setOnCheckedChangeListener(this);
		
		// Restore the saved check box state for this user
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		User user = SunnoFactory.getUser();
		// The key is the username followed by "showGroups", e.g. "user1showGroups", so each
		// account keeps its own setting. The listener is already attached, so restoring true also
		// writes the same value back through onCheckedChanged.
		boolean showGroups = prefs.getBoolean(user.getUsername() + "showGroups", false);
		showGroupsCheckBox.setChecked(showGroups);
	}

	/**
	 * Checks if a group name has valid characters and is not already in the group list
	 */
	private boolean isValidGroup(String newGroupName, String oldGroupName) {		
		// Starts false, so every branch that shows a toast rejects the name.
		boolean validGroup = false;
		
		if(newGroupName.length() == 0) {
			Toast toast = Toast.makeText(getApplicationContext(),
					"Please input group name.",
					Toast.LENGTH_SHORT);
			toast.show();
		}
		else if (newGroupName.matches(".*[\\\\&<>\"'|()].*")) {
			Toast toast = Toast.makeText(getApplicationContext(),
					"The group name cannot contain any of the following characters:\n\n" +
					"& < > \" ' | \\ ( )",
					Toast.LENGTH_SHORT);
			toast.show();
		}
		else if(xmppEngine.hasGroup(newGroupName)) {
			// Renaming a group to its own name is rejected without a toast, so the engine is not
			// called; any other existing name gets the duplicate toast.
			if((oldGroupName.length() > 0) && (newGroupName.equals(oldGroupName))) {
				validGroup = false;
			}
			else {
				Toast toast = Toast.makeText(getApplicationContext(),
						newGroupName + " is already in your groups.",
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		else {
			validGroup = true;
		}
		
		return validGroup;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_NEW_GROUP:
			dialog = new AlertDialog.Builder(this)
			.setTitle("Add new group")
			.setView(addGroupInput)
			.setPositiveButton("Add", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String groupName = addGroupInput.getText().toString();
					// An empty old name means no rename is in progress, so an existing name always
					// counts as a duplicate here.
					if(isValidGroup(groupName, "")) {
						Log.v(TAG, "add new group " + groupName);
						xmppEngine.addGroup(groupName);
						dialog.dismiss();
					}
				}
			})
			.create();
			break;
			
		case DIALOG_RENAME_GROUP:
			dialog = new AlertDialog.Builder(this)
			.setTitle("Rename group")
			.setView(renameInput)
			.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String newGroupName = renameInput.getText().toString();
					if(isValidGroup(newGroupName, oldGroupName)) {
						Log.v(TAG, "rename group " + oldGroupName + " to " + newGroupName);
						xmppEngine.renameGroup(oldGroupName, newGroupName);
						dialog.dismiss();
					}
				}
			})
			.create();
			break;
			
		default:
			dialog = null;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_NEW_GROUP:
			// Cleared each time so that a previous entry does not reappear.
			addGroupInput.setText("");
			break;		
		case DIALOG_RENAME_GROUP:
			// Prefilled with the tapped group's current name, which isValidGroup also needs in
			// order to spot an unchanged rename.
			renameInput.setText(oldGroupName);
			break;
		default:
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops group callbacks once the screen is gone (the listener is added in onCreate).
		xmppEngine.removeGroupsListner(this);
		super.onDestroy();
	}

	/**
	 * This is an adapter to map group names to text-views and delete-buttons.
	 * The delete button of the group "Others" is hidden, as it cannot be deleted.
	 */
	static class ManageGroupsListItemAdapter extends ArrayAdapter<String> {

		public ManageGroupsListItemAdapter(
				Context context, ArrayList<String> groups) {
			super(context, 0, groups);
			inflater = LayoutInflater.from(context);
		}
		
		static class ViewHolder {
			TextView textView;
			Button button;
		}
		
		private LayoutInflater inflater;

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Rows are recycled: a new row is inflated only when none is offered, and its views
			// are cached in a ViewHolder tag so reuse skips the lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.managegroups_list_item, null);
				
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.manageGroupsListItemText);
				holder.button = (Button) convertView.findViewById(R.id.manageGroupsListItemButton);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			final String groupName = getItem(position);
			holder.textView.setText(groupName);
			// The listener is replaced on every bind because a recycled row may now show a
			// different group; the list itself updates later through onGroupRemoved.
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v(TAG, "delete group " + groupName);
					
                	XmppEngine xmppEngine = XmppEngine.getInstance();
                	xmppEngine.deleteGroup(groupName);
				}
			});
			// Both branches are needed because a recycled row may last have shown "Others" with
			// its button hidden.
			if(groupName.equals("Others")) {
				holder.button.setVisibility(View.INVISIBLE);
			}
			else {
				holder.button.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		edit.putBoolean(SunnoFactory.getUser().getUsername() + "showGroups", isChecked);
		// commit writes synchronously, so the flag is stored before this method returns.
		edit.commit();
		
		Log.v(TAG, "showGroups = " + isChecked);
	}

	@Override
	public void onGroupAdded(String newGroup) {
		// runOnUiThread lets the engine call from any thread while the adapter is only touched on
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listItemAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onGroupRemoved(String removedGroup) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listItemAdapter.notifyDataSetChanged();
			}
		});		
	}

	@Override
	public void onGroupRenamed(String oldGroup, String newGroup) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listItemAdapter.notifyDataSetChanged();
			}
		});		
	}
}
