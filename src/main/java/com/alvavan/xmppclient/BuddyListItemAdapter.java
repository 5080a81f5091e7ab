/*
 * Renders each Buddy in a roster list as a row with avatar, presence icon, display name, status
 * message and transport icon. A ViewHolder kept as the row's tag saves the view lookups when a row
 * view is recycled. Presence and status appear only once the subscription counts as established;
 * other buddies show a pending icon and an empty status.
 */
package com.alvavan.xmppclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavan.sunno.R;
import com.alvavan.xmppengine.Buddy;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.RosterPacket;

public class BuddyListItemAdapter extends ArrayAdapter <Buddy> {
	private static final String TAG = "XmppClient";
	private LayoutInflater inflater;

    public BuddyListItemAdapter(Context context, ArrayList<Buddy> buddys) {
        // Passes 0 as the resource id because getView always inflates its own layout, so the base
        // class's default row view is never built.
        super(context, 0, buddys);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows get their child views looked up once and stored in the tag; recycled rows read
        // them back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.buddylist_item, null);

            holder = new ViewHolder();
            holder.avatarImage = (ImageView) convertView.findViewById(R.id.avatarImage);
            holder.presenceImage = (ImageView) convertView.findViewById(R.id.presenceImage);
            holder.displayNameTextView = (TextView) convertView.findViewById(R.id.displayName);
            holder.statusMessageTextView = (TextView) convertView.findViewById(R.id.statusMessage);
            holder.transportImage = (ImageView) convertView.findViewById(R.id.transportImage);
           
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Every view is set below for every row, because a recycled view still holds the previous
        // buddy's values.
        Buddy buddy = getItem(position);
       
        if (buddy.getAvatarByteArray() == null) {
        	holder.avatarImage.setImageResource(R.drawable.blankavatar);
        } else {
			Bitmap bitmap = BitmapFactory.decodeByteArray(buddy.getAvatarByteArray(), 0, buddy.getAvatarByteArray().length);
			holder.avatarImage.setImageBitmap(bitmap);
		}
        
        // Presence is only shown once the subscription is established; otherwise the buddy is pending
        if ((buddy.getRosterEntry().getType() == RosterPacket.ItemType.both) ||
        		(buddy.isTransportBuddy() && buddy.getRosterEntry().getType() == RosterPacket.ItemType.from)) {
        	// Established means type both, or type from for a transport buddy. Any presence type
        	// not listed falls to the offline icon.
        	switch (buddy.getPresenceType()) {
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
        	holder.statusMessageTextView.setText(buddy.getStatusMessage());
        } else {
        	// The status is cleared so a recycled row does not show another buddy's message.
        	holder.presenceImage.setImageResource(R.drawable.list_status_pending);
        	holder.statusMessageTextView.setText("");
        }
        
        holder.displayNameTextView.setText(buddy.getDisplayName());
        // The roster JID is kept on the name view, so code holding that view can tell which buddy
        // the row shows.
        holder.displayNameTextView.setTag(buddy.getRosterEntry().getUser());
        
        holder.transportImage.setImageResource(buddy.getTransportImageResource());

        return convertView;
    }

    /**
     * Holds a row's child views between getView calls.
     */
    static class ViewHolder {
        ImageView avatarImage;
        ImageView presenceImage;
        TextView displayNameTextView;
        TextView statusMessageTextView;
        ImageView transportImage;
    }
}
