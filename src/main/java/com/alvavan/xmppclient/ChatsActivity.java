/*
 * Lists every stored conversation, one row per conversation list, showing its last message with
 * emoticons drawn as images, a buddy name or a "Group chat" label, and a blue dot when a message
 * is pending. Each row stores its last Conversation as the tag of the name view. The click
 * listener reads that tag to open ChatActivity by buddy JID or GroupChatActivity by thread id. The
 * adapter is rebuilt from Conversations on every resume, and message-received callbacks refresh it
 * on the UI thread.
 */
package com.alvavan.xmppclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavan.sunno.R;
import com.alvavan.sunno.Sunno;
import com.alvavan.xmppengine.Conversation;
import com.alvavan.xmppengine.Conversations;
import com.alvavan.xmppengine.XmppEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smackx.ChatState;

public class ChatsActivity extends Activity implements XmppEngine.ConversationListener
{
	private static final String TAG = "XmppClient";

	/**
	 * Static and set only in onCreate; onResume builds its adapter from a fresh
	 * getAllConversations call instead.
	 */
	private static ArrayList<ArrayList<Conversation>> conversations;
	private ChatsListItemAdapter chatsListItemAdapter;
	private ListView listView;
	
	private final ChatsActivity chatsActivity = this;
	
	/**
	 * Holds the same shortcut-to-drawable pairs as ChatActivity's map, so previews show the same
	 * images as the chat screen only while both maps agree.
	 */
	private static final HashMap<String, Integer> emoticons = new HashMap<String, Integer>();
	static
	{
		emoticons.put(":\"\")", R.drawable.smiley_blush); // Embarassed/Shame
		emoticons.put("B)", R.drawable.smiley_cool); // Cool
		emoticons.put(":')", R.drawable.smiley_cry); // Crying
		emoticons.put(">:(", R.drawable.smiley_unhappy); // Hard Unhappy
		emoticons.put(":-O", R.drawable.smiley_shocked); // Jaw dropped/Shocked
		emoticons.put(":D", R.drawable.smiley_guffaw); // Laughing/Big grin
		emoticons.put(":-/", R.drawable.smiley_puzzled); // Puzzled
		emoticons.put("8-|", R.drawable.smiley_rolleyes); // Rolling eyes
		emoticons.put(":(", R.drawable.smiley_sad); // Sad
		emoticons.put("X)", R.drawable.smiley_angry); // Shame/Angry
		emoticons.put("I-|", R.drawable.smiley_sleep); // Sleepy
		emoticons.put(":)", R.drawable.smiley_smile); // Grin/smile
		emoticons.put(";)", R.drawable.smiley_wink); // Whistling/Wink
		emoticons.put(":-P", R.drawable.smiley_yuks); // Yuk___
		emoticons.put(":-*", R.drawable.smiley_kiss); // Kiss
		emoticons.put(":-&", R.drawable.smiley_pain); // Sick
		emoticons.put(":-@", R.drawable.smiley_scream); // Screaming
		emoticons.put("^o)", R.drawable.smiley_scared);
		emoticons.put("))", R.drawable.smiley_happy);
		emoticons.put(":o|", R.drawable.smiley_sorry); // So sorry
	}
	
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);   		
        this.setContentView(R.layout.chatslist);
        
        XmppEngine xmppEngine = XmppEngine.getInstance();
		xmppEngine.addConversationListener(this);

		conversations = Conversations.getInstance().getAllConversations();
		
		chatsListItemAdapter = new ChatsListItemAdapter(this, conversations);
		listView = (ListView) this.findViewById(R.id.chatsListView);
        listView.setAdapter(this.chatsListItemAdapter);
        
        // listener for list item clicks
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				TextView buddyDisplayNameTextView = (TextView)view.findViewById(R.id.chatsListBuddyDisplayNameTextView);
				// The tag is the last Conversation set in getView; rows for empty lists carry null
				// and open nothing.
				Conversation conversation = (Conversation)buddyDisplayNameTextView.getTag();
				if (conversation != null)
				{
					Intent intent = new Intent();
					// Any type other than normal is opened as a group chat by its thread id.
					if(conversation.getType() == Conversation.Type.normal)
					{
						intent.setClass(chatsActivity, ChatActivity.class);
						intent.putExtra("buddyJid", conversation.getBuddyJid());
					}
					else
					{
						intent.setClass(chatsActivity, GroupChatActivity.class);
						intent.putExtra("threadId", conversation.getThreadId());						
					}
					startActivity(intent);
				}
			}
		});
    }

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.v(TAG, "chatsActivity onResume!");
        // A new adapter on each resume picks up conversations added or removed while another
        // screen was showing, such as an empty chat dropped by ChatActivity.onDestroy.
        this.chatsListItemAdapter = new ChatsListItemAdapter(this, Conversations.getInstance().getAllConversations());
        listView.setAdapter(chatsListItemAdapter);

	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		XmppEngine.getInstance().removeConversationListener(this);
	}
	
	/**
	 * The refresh is posted to the UI thread because the engine may call from another thread.
	 */
	@Override
	public void onMessageReceived(Conversation conversation)
	{
		ChatsActivity.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				ChatsActivity.this.chatsListItemAdapter.notifyDataSetChanged();
			}
		});
	}
	
	public void onMessageSent(Conversation conversation)
	{

	}
	
	public void onChatStateReceived(String buddyJid, ChatState chatState)
	{
		
	}
	
	public void onMessageFromTransportReceived(String transportName, String message) 
	{
		
	}	

    private class ChatsListItemAdapter extends ArrayAdapter<ArrayList<Conversation>>
    {

        private LayoutInflater inflater;

		/**
		 * The resource id is unused because getView inflates chatslist_item itself.
		 */
		public ChatsListItemAdapter(Context context, ArrayList<ArrayList<Conversation>> conversations)
		{
			super(context, 0 /*ignored*/, conversations);
			inflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{

			// The holder is stored as the row's tag, so recycled rows skip the findViewById
			// lookups.
			ViewHolder viewHolder;
			if (convertView == null)
			{
				convertView = this.inflater.inflate(R.layout.chatslist_item, null);
				viewHolder = new ViewHolder();
				viewHolder.blueDot = (ImageView)convertView.findViewById(R.id.blueDot);
				viewHolder.buddyDisplayNameTextView = (TextView)convertView.findViewById(R.id.chatsListBuddyDisplayNameTextView);
				viewHolder.buddyMessageTextView = (TextView)convertView.findViewById(R.id.chatsListBuddyMessageTextView);
				convertView.setTag(viewHolder);
				// New rows start hidden and become visible only once filled from a non-empty
				// conversation list.
				convertView.setVisibility(View.GONE);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ArrayList<Conversation> conversationArrayList = getItem(position);
			if (conversationArrayList.size() != 0)
			{
				// The row previews the newest entry, the last in the list, and that entry decides
				// the name, the dot key and what a click opens.
				int indexOfLastElement = conversationArrayList.size()-1;
				Conversation conversation = conversationArrayList.get(indexOfLastElement);
				String buddyJid = conversation.getBuddyJid();
				Log.v("ChatsActivity", "on ChatsActivity getView! buddyJid = " + buddyJid);

				// INVISIBLE rather than GONE keeps the dot's space, so names stay aligned in all
				// rows.
				// Group chats keep their pending message under the thread id.
				if (Sunno.hasPendingMessage(conversation.getType() == Conversation.Type.normal ? buddyJid : conversation.getThreadId()))
					viewHolder.blueDot.setVisibility(View.VISIBLE);
				else
					 viewHolder.blueDot.setVisibility(View.INVISIBLE);
				// Show buddyDisplayName if normal chat, otherwise a group chat label
				if (conversation.getType() == Conversation.Type.normal)
				{
					// Show buddy displayName / jid
					String buddyDisplayName = XmppEngine.getInstance().getBuddyDisplayName(buddyJid);
					viewHolder.buddyDisplayNameTextView.setText(buddyDisplayName);
				}
				else
				{
					viewHolder.buddyDisplayNameTextView.setText("Group chat");
				}
				viewHolder.buddyDisplayNameTextView.setTag(conversation);
				// Show message
				SpannableStringBuilder builder = new SpannableStringBuilder(conversation.getMessage());
				// With no name prefix, scanning starts at 0. After a match, i skips to the
				// shortcut's last character: for "ok :)" the match is at 3, i becomes 4, and the
				// loop ends at 5.
				for (int i=0; i<builder.length(); i++)
				{
					for (Map.Entry<String, Integer> entry : emoticons.entrySet())
					{
						int key_length = entry.getKey().length();
						if (i+key_length <= builder.length() && builder.subSequence(i, i+key_length).toString().equals(entry.getKey()))
						{
							builder.setSpan(new ImageSpan(this.getContext(), entry.getValue()), i, i+key_length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							i += key_length-1; // Next possible emoticon won't start where this ends. Time savings.
							break;
						}
					}
				}
				builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				viewHolder.buddyMessageTextView.setText(builder);
				convertView.setVisibility(View.VISIBLE);
				return convertView;
			}
			else
			{
				// A recycled row may still show another conversation, so it is hidden and
				// opens nothing.
				viewHolder.buddyDisplayNameTextView.setTag(null);
				convertView.setVisibility(View.GONE);
				return convertView;
			}
		}
		
		/**
		 * Caches the three views of one row so they are looked up once per inflated view.
		 */
		class ViewHolder
		{
			ImageView blueDot;
			TextView buddyDisplayNameTextView;
			TextView buddyMessageTextView;
		}
    }
    

}
