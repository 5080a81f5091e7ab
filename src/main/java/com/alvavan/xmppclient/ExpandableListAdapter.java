package com.alvavan.xmppclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavan.sunno.R;
import com.alvavan.xmppengine.Buddy;
import com.alvavan.xmppengine.BuddyListComparator;
import com.alvavan.xmppengine.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Adapter over the caller's own group list, which is stored as given. Groups are kept in name
 * order, and each group's buddies are ordered by BuddyListComparator.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
	private static final String TAG = "XmppClient";
	
	// Declaring our ArrayList of Groups
	private ArrayList<Group> groups;

	private LayoutInflater inflater;
	private GroupsComparator groupsComparator;
	private BuddyListComparator buddyListComparator;
	
	/**
	 * Orders groups by name without regard to case, so "friends" comes before "Work".
	 */
	static class GroupsComparator implements Comparator<Group> {
		// Compare based on group name
		@Override
		public int compare(Group group1, Group group2) {
			return group1.getName().compareToIgnoreCase(group2.getName());
		}
	}

	// View holder for our buddy items
	static class ViewHolder {
		ImageView avatarImage;
		ImageView presenceImage;
		TextView displayNameTextView;
		TextView statusMessageTextView;
		ImageView transportImage;
	}

	// Our ExpandableListAdapter Constructor
	public ExpandableListAdapter(Context context, ArrayList<Group> groups) {
		this.groups = groups;
		inflater = LayoutInflater.from(context);
		groupsComparator = new GroupsComparator();
		buddyListComparator = new BuddyListComparator();
	}

	// Removes all groups.
	public void clear(){
		groups.clear();
	}
	
	// Adds a new group.
	public void add(Group group){
		if (group != null) {
			// A group already in the list is ignored. The list is re-sorted after every insert so
			// that group positions stay alphabetical.
			synchronized (groups) {
				if (!groups.contains(group)) {
					groups.add(group);
					Collections.sort(groups, groupsComparator);
				}
			}
		}
	}

	// Removes a group.
	public void remove(String groupName){
		Group group = locateGroup(groupName);
		synchronized (groups) {
			groups.remove(group);
		}
	}

	// Re-sorts the groups after a group has been renamed
	public void rename(String oldGroupName, String newGroupName){
		// The group must already carry its new name. This call only restores the sort order.
		synchronized (groups) {
			Collections.sort(groups, groupsComparator);
		}
	}

	// Finds group according to the specified group name. If there are no matches, return null.
	private Group locateGroup(String groupName) {
		// Matching ignores case, and the first match wins.
		for (Group group : groups) {
			if (group.getName().equalsIgnoreCase(groupName)) {
				return group;
			}
		}
		return null;
	}

	// Adds a buddy within the group.
	// If group name is not found, then post a warning to the log.
	public void add(Buddy buddy){
		// A buddy is placed by its group name. If no group has that name, the buddy is not added.
		Group group = locateGroup(buddy.getGroupName());

		if (group == null) {
			Log.w(TAG, "ExpandableListAdapter - add buddy. Group not found.");
		} else {
			group.add(buddy);
		}	
	}

	// Removes buddy from the specified group.
	// If group name is not found, then post a warning to the log.
	public void remove(Buddy buddy){
		Group group = locateGroup(buddy.getGroupName());

		if (group == null) {
			Log.w(TAG, "ExpandableListAdapter - remove buddy. Group not found.");
		} else {
			group.remove(buddy);
		}	
	}

	// Sorts the buddy list in each group.
	public void sort() {
		for (Group group : groups) {
			Collections.sort(group.getBuddies(), buddyListComparator);
		}
	}	

	// Sorts the buddy list in the specified group.
	public void sort(Buddy buddy) {
		Group group = locateGroup(buddy.getGroupName());

		if (group == null) {
			Log.w(TAG, "ExpandableListAdapter - sort buddy. Group not found.");
		} else {
			Collections.sort(group.getBuddies(), buddyListComparator);
		}	
	}	

	// Overridden child and group view methods
	public boolean areAllItemsEnabled() 
	{ 
		return true; 
	}

	public Object getChild(int groupPosition, int childPosition) {
		Group group = (Group) getGroup(groupPosition);
		// Returns null when the child position is past the end of the group's buddies.
		return (group != null && group.getBuddies().size() > childPosition ?
				group.getBuddies().get(childPosition) : null);
	}

	public long getChildId(int groupPosition, int childPosition) 
	{ 
		return childPosition; 
	}  

	// Buddy view methods
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View buddyView;  

		// When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
		// We only inflate a new View when the convertView supplied by ListView is null.
		// A view holder (ViewHolder) to avoid the unnecessary calls to findViewById() on each row.
		ViewHolder holder;

		// Inflate a row only when there is none to recycle. Otherwise reuse it together with its
		// holder.
		if (convertView == null) {
			buddyView = inflater.inflate(R.layout.buddylist_item, null);
			holder = new ViewHolder();
			holder.avatarImage = (ImageView) buddyView.findViewById(R.id.avatarImage);
			holder.presenceImage = (ImageView) buddyView.findViewById(R.id.presenceImage);
			holder.displayNameTextView = (TextView) buddyView.findViewById(R.id.displayName);
			holder.statusMessageTextView = (TextView) buddyView.findViewById(R.id.statusMessage);
			holder.transportImage = (ImageView) buddyView.findViewById(R.id.transportImage);

			// Bind the view holder to the view
			buddyView.setTag(holder);
		} else {
			buddyView = convertView;
			holder = (ViewHolder) buddyView.getTag();
		}

		Bitmap bitmap;
		Buddy currentItem = (Buddy) getChild(groupPosition, childPosition);

		// When there is no buddy at this position, the row is returned without being filled in.
		if (currentItem != null) {
			if (currentItem.getAvatarByteArray() == null) {
				// Buddy does not have an avatar? Use the blank avatar.
				holder.avatarImage.setImageResource(R.drawable.blankavatar);
			} else {
				// Buddy has an avatar.
				bitmap = BitmapFactory.decodeByteArray(currentItem.getAvatarByteArray(), 0, currentItem.getAvatarByteArray().length);
				holder.avatarImage.setImageBitmap(bitmap);
			}

			// Presence and status are shown only for a two-way subscription ("both"), or for a
			// transport buddy whose subscription is "from". A normal buddy with "from" or "to"
			// shows the pending icon and an empty status instead.
			if ((currentItem.getRosterEntry().getType() == RosterPacket.ItemType.both) ||
					(currentItem.isTransportBuddy() &&
					(currentItem.getRosterEntry().getType() == RosterPacket.ItemType.from))) {
				// Any presence type not listed here shows as offline.
				switch (currentItem.getPresenceType()) {
				case PRESENCE_AVAILABLE:
					holder.presenceImage.setImageResource(R.drawable.list_status_online);
					break;

				case PRESENCE_AWAY:
					holder.presenceImage.setImageResource(R.drawable.list_status_away);
					break;

				case PRESENCE_DND:
					holder.presenceImage.setImageResource(R.drawable.list_status_donotdisturb);
					break;

				case PRESENCE_BUSY:
					holder.presenceImage.setImageResource(R.drawable.list_status_busy);
					break;

				case PRESENCE_ENGAGED:
					holder.presenceImage.setImageResource(R.drawable.list_status_engaged);
					break;

				default:
					holder.presenceImage.setImageResource(R.drawable.list_status_offline);
					break;
				}

				holder.statusMessageTextView.setText(currentItem.getStatusMessage());
			} else {
				holder.presenceImage.setImageResource(R.drawable.list_status_pending);
				holder.statusMessageTextView.setText("");
			}

			holder.displayNameTextView.setText(currentItem.getDisplayName());
			// The name view carries the roster user as its tag.
			holder.displayNameTextView.setTag(currentItem.getRosterEntry().getUser());

			holder.transportImage.setImageResource(currentItem.getTransportImageResource());
		}
		return buddyView;
	}  

	public int getChildrenCount(int groupPosition) {
		Group group = groups.get(groupPosition);
		return (group == null ? 0 : group.getBuddies().size());
	}  

	// Group methods
	public Object getGroup(int groupPosition) {
		// Returns null when there are no groups, and the group row then gets null text.
		return getGroupCount() > 0 ? groups.get(groupPosition) : null;
	}  

	public int getGroupCount() 
	{ 
		return groups.size(); 
	}  

	public long getGroupId(int groupPosition) 
	{ 
		return groupPosition; 
	}  

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Group group = (Group) getGroup(groupPosition);

		// Group rows are recycled the same way as buddy rows.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.buddylist_group, null);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.buddyListGroupName);
		tv.setText(group != null ? group.getName() : null);  

		return convertView;
	}  

	public boolean hasStableIds() 
	{ 
		// Ids are positions, which change when the list re-sorts.
		return false; 
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{ 
		return true; 
	}
}
