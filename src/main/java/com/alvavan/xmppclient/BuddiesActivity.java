/*
 * Shows the XMPP engine's roster either as a flat list sorted with BuddyListComparator or as an
 * expandable list of groups, with a search box that filters buddies by display-name prefix.
 * onCreate copies the buddies and groups from the singleton engine into lists behind three
 * adapters and registers this activity as buddy, presence and groups listener; onDestroy
 * unregisters it. Each engine callback makes its adapter changes inside runOnUiThread. Which view
 * is visible comes from a per-user preference, read in onResume and whenever the search text
 * becomes empty. Menu items open other activities only while the engine is connected.
 */
package com.alvavan.xmppclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.xmppengine.Buddy;
import com.alvavan.xmppengine.BuddyListComparator;
import com.alvavan.xmppengine.Group;
import com.alvavan.xmppengine.XmppEngine;

import java.util.ArrayList;

public class BuddiesActivity extends Activity implements
		XmppEngine.BuddyListener, XmppEngine.PresenceListener, XmppEngine.GroupsListener {
	private final static String TAG = "XmppClient";
	final BuddiesActivity buddiesActivity = this;
	/**
	 * Static, so these lists and the two flat adapters are shared by every instance of this
	 * activity; onCreate replaces all of them, and onBuddyListReceived replaces the buddy list,
	 * its adapter and the groups.
	 */
	private static ArrayList<Buddy> buddies;
	/**
	 * Holds the buddies that match the current search prefix, not a sorted copy; onTextChanged
	 * rebuilds it and onBuddyAdded appends to it.
	 */
	private static ArrayList<Buddy> sortedBuddies;
	private static ArrayList<Group> groups;
	private static BuddyListItemAdapter buddyListItemAdapter;
	private static BuddyListItemAdapter sortedBuddiesListItemAdapter;
	private ExpandableListAdapter groupedListItemAdapter;
	private ListView listView;
	private ExpandableListView groupedListView;
	private EditText editText;
	private BuddyListComparator comparator;
	private XmppEngine xmppEngine;
	/**
	 * Overwritten from preferences each time showChosenListView runs, so it is never the source of
	 * truth between calls.
	 */
	private boolean showGroups = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddylist);

		editText = (EditText) findViewById(R.id.searchBuddyListView);
		listView = (ListView) findViewById(R.id.buddyListView);
		groupedListView = (ExpandableListView) findViewById(R.id.buddyListGroupedView);

		xmppEngine = XmppEngine.getInstance();
		xmppEngine.addBuddyListener(this);
		xmppEngine.addPresenceListener(this);
		xmppEngine.addGroupsListener(this);

		// A copy of the engine's list, so later engine changes reach it only through the listener
		// callbacks below.
		buddies = new ArrayList<Buddy>(xmppEngine.getBuddies());
		buddyListItemAdapter = new BuddyListItemAdapter(this, buddies);

		sortedBuddies = new ArrayList<Buddy>();
		sortedBuddiesListItemAdapter = new BuddyListItemAdapter(
				this, sortedBuddies);

		comparator = new BuddyListComparator();
		buddyListItemAdapter.sort(comparator);

		listView.setAdapter(buddyListItemAdapter);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// When buddy in the list is clicked, open
				// BuddyInfo activity
				final TextView displayNameTextView = (TextView) view.findViewById(R.id.displayName);
				final TextView statusMessageTextView = (TextView) view.findViewById(R.id.statusMessage);
				// The JID is read from the display-name view's tag, so the adapter has to set that
				// tag; the status message is the visible text of the row.
				final String buddyJid = (String) displayNameTextView.getTag();
				final String buddyStatusMsg = (String) statusMessageTextView.getText();

				final Intent intent = new Intent()
						.setClass(buddiesActivity,
								BuddyInfoActivity.class);
				intent.putExtra("buddyJid", buddyJid);
				intent.putExtra("buddyStatusMsg", buddyStatusMsg);
				startActivity(intent);
			}
		});

		// set up array list of groups with buddies
		groups = new ArrayList<Group>(xmppEngine.getGroups());
		groupedListItemAdapter = new ExpandableListAdapter(this, groups);
		groupedListItemAdapter.sort();
		groupedListView.setAdapter(groupedListItemAdapter);
		groupedListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// When buddy in the list is clicked, open
						// BuddyInfo activity
						final TextView displayNameTextView = (TextView) v.findViewById(R.id.displayName);
						final TextView statusMessageTextView = (TextView) v.findViewById(R.id.statusMessage);
						final String buddyJid = (String) displayNameTextView.getTag();
						final String buddyStatusMsg = (String) statusMessageTextView.getText();

						final Intent intent = new Intent()
								.setClass(buddiesActivity,
										BuddyInfoActivity.class);
						intent.putExtra("buddyJid", buddyJid);
						intent.putExtra("buddyStatusMsg", buddyStatusMsg);
						startActivity(intent);
						return false;
					}

				});
		groupedListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// Returning false lets ExpandableListView apply its default expand or
						// collapse on a group click.
						return false;
					}

				});

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the whole field rather than the changed range, so each keystroke filters
				// from scratch.
				String search = editText.getText().toString();
				Log.v(TAG, "onTextChanged: search = " + search);
				int searchLen = search.length();
				sortedBuddies.clear();

				for(Buddy buddy : buddies) {
					String buddyDisplayName = buddy.getDisplayName();
					// The length check keeps substring in range: for search "al", "Alice" gives
					// "Al" and matches ignoring case, while "A" is skipped. An empty search
					// matches every buddy.
					if(searchLen <= buddyDisplayName.length()) {
						if(search.equalsIgnoreCase(buddyDisplayName.substring(0, searchLen))) {
							sortedBuddies.add(buddy);
						}
					}
				}

				// Any non-empty search shows the flat filtered list even when groups are
				// preferred; clearing the box restores the full adapter and the preferred view.
				if(searchLen != 0) {
					for(Buddy buddy : sortedBuddies) {
						Log.v(TAG, "buddy: " + buddy);
					}

					listView.setAdapter(sortedBuddiesListItemAdapter);
					showListView();
				}
				else {
					listView.setAdapter(buddyListItemAdapter);
					showChosenListView();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the engine from calling back into a destroyed activity.
		xmppEngine.removeBuddyListener(this);
		xmppEngine.removePresenceListener(this);
		xmppEngine.removeGroupsListner(this);
		super.onDestroy();
	}

	private void showListView() {
		listView.setVisibility(View.VISIBLE);
		groupedListView.setVisibility(View.GONE);
	}

	private void showGroupedListView() {
		// expand all groups
		for (int position = 0; position < groups.size(); position++) {
			groupedListView.expandGroup(position);
		}

		// sort and show grouped list view instead of list view
		groupedListItemAdapter.sort();
		listView.setVisibility(View.GONE);
		groupedListView.setVisibility(View.VISIBLE);
	}

	private void showChosenListView() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// The key is the signed-in username followed by "showGroups", so each user keeps a
		// separate setting; false (the default) means the flat list.
		showGroups = sharedPreferences.getBoolean(SunnoFactory.getUser()
				.getUsername() + "showGroups", false);

		Log.v(TAG, "showGroups: " + showGroups);
		if (showGroups)
			showGroupedListView();
		else
			showListView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume, so a preference changed in another screen takes effect on
		// return.
		showChosenListView();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_buddylist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// When not connected, every item, known or not, shows the toast and is then passed to the
		// superclass.
		if (xmppEngine.isConnected()) {
			Intent intent = new Intent();

			switch (item.getItemId()) {
			case R.id.menuManageGroups:
				intent.setClass(buddiesActivity, ManageGroupsActivity.class);
				startActivity(intent);
				break;
			case R.id.menuInviteFriends:
				Log.v(TAG, "Invite friends selected");
				intent.setClass(buddiesActivity, InviteFriendActivity.class);
				startActivity(intent);
				break;
			case R.id.menuAddBuddy:
				intent.setClass(buddiesActivity, AddBuddyActivity.class);
				startActivity(intent);
				break;
			case R.id.menuTransports:
				intent.setClass(buddiesActivity, TransportsActivity.class);
				startActivity(intent);
				break;
			default:
				result = super.onOptionsItemSelected(item);
			}

		} else {
			// Not connected
			Toast.makeText(this, "Please sign in first.", Toast.LENGTH_SHORT)
					.show();
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onPresenceChanged(Buddy buddy) {
		runOnUiThread(new Runnable() {
			@Override
			public synchronized void run() {
				// A presence change can change a buddy's place in the order, so the full list is
				// sorted again; the filtered list is only refreshed, not sorted.
				try {
					sortedBuddiesListItemAdapter.notifyDataSetChanged();
					buddyListItemAdapter.sort(comparator);
					buddyListItemAdapter.notifyDataSetChanged();
					groupedListItemAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					Log.e(TAG,
							"onPresenceChanged: IllegalArgumentException: Comparison method violates it general contract");
				}
			}
		});
	}

	@Override
	public void onBuddyAdded(final Buddy buddy) {
		runOnUiThread(new Runnable() {

			@Override
			public synchronized void run() {
				// add buddy to sorted list if it matches search string
				String search = editText.getText().toString();
				Log.v(TAG, "onTextChanged: search = " + search);
				int searchLen = search.length();

				String buddyDisplayName = buddy.getDisplayName();
				if(searchLen <= buddyDisplayName.length()) {
					if(search.equalsIgnoreCase(buddyDisplayName.substring(0, searchLen))) {
						sortedBuddiesListItemAdapter.add(buddy);
						sortedBuddiesListItemAdapter.notifyDataSetChanged();
					}
				}

				// add buddy to list view
				buddyListItemAdapter.add(buddy);
				// Sorted after the add, so the new buddy takes its place in the order instead of
				// sitting at the end.
				buddyListItemAdapter.sort(comparator);
				buddyListItemAdapter.notifyDataSetChanged();

				// add buddy to grouped list view
				groupedListItemAdapter.add(buddy);
				groupedListItemAdapter.notifyDataSetChanged();
			}

		});
	}

	@Override
	public void onBuddyDeleted(final Buddy buddy) {
		runOnUiThread(new Runnable() {

			@Override
			public synchronized void run() {
				// remove buddy from list view
				buddyListItemAdapter.remove(buddy);
				buddyListItemAdapter.notifyDataSetChanged();

				// remove buddy from grouped list view
				groupedListItemAdapter.remove(buddy);
				groupedListItemAdapter.notifyDataSetChanged();

				// remove buddy from sorted list view
				sortedBuddiesListItemAdapter.remove(buddy);
				sortedBuddiesListItemAdapter.notifyDataSetChanged();
			}

		});
	}

	@Override
	public void onBuddyUpdated(Buddy buddy) {
		runOnUiThread(new Runnable() {
			@Override
			public synchronized void run() {

				// An update can change the display name or status used for ordering, so the full
				// list is sorted again, this time without a try block.
				sortedBuddiesListItemAdapter.notifyDataSetChanged();

				buddyListItemAdapter.sort(comparator);
				buddyListItemAdapter.notifyDataSetChanged();

				groupedListItemAdapter.notifyDataSetChanged();

			}
		});
	}

	@Override
	public void onBuddyListReceived() {
		runOnUiThread(new Runnable() {
			@Override
			public synchronized void run() {

				// set up array list of buddies
				buddies = new ArrayList<Buddy>(xmppEngine.getBuddies());
				buddyListItemAdapter = new BuddyListItemAdapter(buddiesActivity, buddies);
				buddyListItemAdapter.sort(comparator);
				listView.setAdapter(buddyListItemAdapter);

				// set up array list of groups with buddies
				groups = new ArrayList<Group>(xmppEngine.getGroups());
				groupedListItemAdapter = new ExpandableListAdapter(buddiesActivity,
						groups);
				groupedListItemAdapter.sort();
				// The new grouped adapter starts collapsed until showGroupedListView expands its
				// groups again.
				groupedListView.setAdapter(groupedListItemAdapter);

			}
		});
	}

	@Override
	public void onPresenceChanged() {
		// called when presence changes for xmpp engine, in this case clear the buddy and group adapters if we are offline
		if (xmppEngine.getPresenceType() == XmppEngine.PresenceType.PRESENCE_OFFLINE) {
			runOnUiThread(new Runnable() {
				@Override
				public synchronized void run() {

					sortedBuddiesListItemAdapter.clear();
					sortedBuddiesListItemAdapter.notifyDataSetChanged();

					buddyListItemAdapter.clear();
					buddyListItemAdapter.notifyDataSetChanged();

					groupedListItemAdapter.clear();
					groupedListItemAdapter.notifyDataSetChanged();

				}
			});
		}
	}
	@Override
	public void onConnectionClosedWithError(String errorMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public synchronized void run() {

				// we won't care what error was returned to us, we'll simply reset the adapters
				buddyListItemAdapter.clear();
				groupedListItemAdapter.clear();

			}
		});
	}

	@Override
	public void onGroupAdded(final String newGroup) {
		runOnUiThread(new Runnable() {
			@Override
			public synchronized void run() {

				// The callback carries only the group name, so the Group object is looked up in
				// the engine before it is added.
				Group group = xmppEngine.locateGroup(newGroup);
				groupedListItemAdapter.add(group);
				groupedListItemAdapter.notifyDataSetChanged();

			}
		});
	}

	@Override
	public void onGroupRemoved(final String removedGroup) {
		runOnUiThread(new Runnable() {
			@Override
			public synchronized void run() {

				// Removal and rename both go by group name, not by Group object.
				groupedListItemAdapter.remove(removedGroup);
				groupedListItemAdapter.notifyDataSetChanged();

			}
		});
	}

	@Override
	public void onGroupRenamed(final String oldGroup, final String newGroup) {
		runOnUiThread(new Runnable() {
			@Override
			public synchronized void run() {

				groupedListItemAdapter.rename(oldGroup, newGroup);
				groupedListItemAdapter.notifyDataSetChanged();

			}
		});
	}
}
