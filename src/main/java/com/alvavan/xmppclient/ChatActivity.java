/*
 * Shows a one-to-one chat with the buddy whose JID comes in the launching intent, sends typed text
 * through the shared XmppEngine, and redraws when the engine reports messages or chat states. The
 * list adapter wraps the conversation list that Conversations holds for that JID, so engine
 * callbacks only need to notify it on the UI thread. Emoticon shortcuts in each message are drawn
 * as images through the emoticons map, and the smiley picker inserts the same shortcut text. The
 * options menu can turn the chat into a group chat, which starts GroupChatActivity and finishes
 * this one.
 */
package com.alvavan.xmppclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavan.sunno.R;
import com.alvavan.sunno.Sunno;
import com.alvavan.xmppengine.Conversation;
import com.alvavan.xmppengine.Conversations;
import com.alvavan.xmppengine.XmppEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.ChatState;

public class ChatActivity extends Activity implements XmppEngine.ConversationListener, TextView.OnEditorActionListener, TextWatcher
{
	private static final String TAG = "XmppClient";

	/**
	 * Maps each text shortcut to the drawable that replaces it when a row is drawn. No key is a
	 * prefix of another, so at most one key can match at any position, and the map's unordered
	 * iteration does not change the result.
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

	private EditText chatEditText;
	private String buddyJid;
	private XmppEngine xmppEngine;
	private TextView rightTitleTextView;
	private ChatListItemAdapter chatListItemAdapter;

	/**
	 * Lets the anonymous dialog listener pass this activity as the Intent's source context.
	 */
	private final ChatActivity 	chatActivity = this;

	/**
	 * Dialog state shared by createAddParticipantsDialog and its Add button. Index i of
	 * shownBuddies, buddiesArray and selections describes the same buddy, and selectedBuddies
	 * gathers the checked usernames for one press of Add.
	 */
	private ArrayList<String> 	shownBuddies 		= new ArrayList<String>();
	private CharSequence[]	 	buddiesArray;
	private boolean[] 			selections;
	private ArrayList<String>	selectedBuddies 	= new ArrayList<String>();

    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		// The JID keys everything here: the title, the stored conversation, sending, chat state
		// filtering and the pending-message marker.
		this.buddyJid = getIntent().getStringExtra("buddyJid");
		// Sanity check
		if (buddyJid == null)
		{
			Log.e(TAG, "ERROR: buddyJid not found in intent");
			finish();
		}
  		// Opening the chat clears this buddy's pending-message marker, which ChatsActivity shows
  		// as a blue dot.
  		Sunno.removeFromBuddiesPendingMessage(buddyJid);
		this.xmppEngine = XmppEngine.getInstance();
		this.xmppEngine.addConversationListener(this);
		// requestWindowFeature must come before setContentView, and setFeatureInt after it, or the
		// custom title layout cannot be installed.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	
		this.setContentView(com.alvavan.sunno.R.layout.chatlist);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, com.alvavan.sunno.R.layout.chat_custom_title);

		TextView leftTitleTextView = (TextView)this.findViewById(com.alvavan.sunno.R.id.chatTitleLeftText);
		leftTitleTextView.setText(this.xmppEngine.getBuddyDisplayName(this.buddyJid));
		this.rightTitleTextView = (TextView)this.findViewById(com.alvavan.sunno.R.id.chatTitleRightText);

		ListView listView = (ListView)this.findViewById(R.id.chatListView);
		// The adapter holds the list returned for this JID, so messages the engine adds to it show
		// up after notifyDataSetChanged.
		this.chatListItemAdapter = new ChatListItemAdapter(this, Conversations.getInstance().getConversationsWithChatId(this.buddyJid));
		listView.setAdapter(this.chatListItemAdapter);

		this.chatEditText = (EditText)this.findViewById(R.id.chatEditText);
		this.chatEditText.setOnEditorActionListener(this);
		this.chatEditText.addTextChangedListener(this);

		Button chatButton = (Button)this.findViewById(R.id.chatButton);
		chatButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Empty text is not sent, but the field is cleared either way; the keyboard's send
				// action in onEditorAction runs the same steps.
				String message = ChatActivity.this.chatEditText.getText().toString();
				if(message.length() > 0)
					ChatActivity.this.xmppEngine.sendMessage(buddyJid, message);
				ChatActivity.this.chatEditText.setText("");
			}
		});
		// Smiley button
		ImageButton smileyButton = (ImageButton)ChatActivity.this.findViewById(R.id.smileyButton);
		smileyButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ChatActivity.this.showSmileySelector();
			}
		});
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregistering stops the engine from calling back into a destroyed activity.
		this.xmppEngine.removeConversationListener(this);
		this.chatEditText.removeTextChangedListener(this); // Remove callback!
		// A chat that ended with no messages is dropped from Conversations, so ChatsActivity does
		// not list it.
		if (this.chatListItemAdapter.isEmpty()) Conversations.getInstance().removeConversation(this.buddyJid);
	}

	/**
	 * Engine callbacks may arrive off the UI thread, so the adapter refresh is posted with
	 * runOnUiThread.
	 */
	public void onMessageReceived(Conversation conversation)
	{
		ChatActivity.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				ChatActivity.this.chatListItemAdapter.notifyDataSetChanged();
			}
		});
	}

	public void onMessageSent(Conversation conversation)
	{
		ChatActivity.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				ChatActivity.this.chatListItemAdapter.notifyDataSetChanged();
			}
		});
	}

	public void onChatStateReceived(String buddyJid, ChatState chatState)
	{
		// The listener receives states for every buddy; only this chat's partner changes the
		// title.
		if (!buddyJid.equals(this.buddyJid))
		{
			Log.v(TAG, "Chat state received, but not from this buddy: "+buddyJid);
			return;
		}
		final String stateText;
		// Only composing and gone show text. Active, paused, inactive and any other state set the
		// right title back to empty.
		switch (chatState)
		{
			case active:
				stateText = "";
				break;
			case composing:
				stateText = "is typing...";
				break;
			case paused:
				stateText = "";
				break;
			case gone:
				stateText = "has left";
				break;
			case inactive:
				stateText = "";
				break;
			default:
				stateText = "";
		}
		ChatActivity.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				ChatActivity.this.rightTitleTextView.setText(stateText);
			}
		});
	}
	
	public void onMessageFromTransportReceived(String transportName, String message) 
	{
		
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// IME_ACTION_SEND falls through to default, so every action, send or not, returns true and
		// is treated as handled.
		switch (actionId)
		{
			case EditorInfo.IME_ACTION_SEND:
				String message = ChatActivity.this.chatEditText.getText().toString();
				if(message.length() > 0)
					ChatActivity.this.xmppEngine.sendMessage(this.buddyJid, message);
				ChatActivity.this.chatEditText.setText("");
			default:
				return true;
		}
	}

	public void afterTextChanged(Editable s)
	{
		
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Nothing was written and now anything written
		if (start==0 && before==0) xmppEngine.sendChatStateComposing(this.buddyJid);
	}

	@Override
	protected void onResume()
	{
		// Publishes this JID through the shared Sunno.shownChatId as the chat now on screen.
		Sunno.shownChatId = this.buddyJid;
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		xmppEngine.sendChatStateGone(this.buddyJid);
		// The field is cleared only if it still names this chat. When another chat opens on top,
		// its onResume runs before this onStop, and its value must not be wiped.
		if (Sunno.shownChatId.equals(this.buddyJid)) Sunno.shownChatId = "";
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result;
		// The group chat menu appears only for buddies the engine reports as capable of group
		// chat; otherwise default menu handling applies.
		if (XmppEngine.getInstance().isBuddyCapableOfGroupChat(this.buddyJid))
	    {
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.menu_chat, menu);
	        result = true;
	    }
		else
		{
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean result;
		
	    if (menuItem.getItemId() == R.id.menu_chat_add)
	    {
	    	// A null dialog means nobody else is online to invite, so a toast is shown instead.
	    	AlertDialog addParticipantsDialog = createAddParticipantsDialog();
	    	if (addParticipantsDialog != null)
	    	{
	    		addParticipantsDialog.show();
	    	}
	    	else
	    	{
	    		Toast toast = Toast.makeText(ChatActivity.this, "Sorry, you don't have other online buddies to invite to group chat", Toast.LENGTH_SHORT);
	    		toast.show();
	    	}
	    	result = true;
	    }
	    else
	    {
	    	result = super.onOptionsItemSelected(menuItem);
	    }
	    return result;
	}
	
	private AlertDialog createAddParticipantsDialog()
	{
		// The list is replaced each time the dialog is built, so the selection indexes always
		// match the buddies shown now.
		this.shownBuddies = xmppEngine.getPossibleGroupChatParticipants();
		
    	// Remove the current chat partner
    	this.shownBuddies.remove(this.xmppEngine.getGroupChatUsername(this.buddyJid));
    	AlertDialog addParticipantsDialog;
    	
    	if (this.shownBuddies.size() == 0)
    	{
    		Log.v(TAG, "ChatActivity createAddParticipantsDialog shownBuddies.size() == 0");
    		addParticipantsDialog = null;
    	}
    	else
    	{
	    	this.buddiesArray 	= this.shownBuddies.toArray(new CharSequence[this.shownBuddies.size()]);
	    	// The dialog writes each check into this array, and the Add button reads it back, so
	    	// the multi-choice listener needs to do nothing.
	    	this.selections 	= new boolean[buddiesArray.length];
	    	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Add participant");
			builder.setMultiChoiceItems(this.buddiesArray, this.selections,
				new DialogInterface.OnMultiChoiceClickListener()
				{
					public void onClick(DialogInterface dialog, int clicked, boolean selected)
					{
						
					}
				}
			);
	
			builder.setPositiveButton("Add",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Example: with buddies [a, b, c] and b and c checked, selectedBuddies
						// becomes [b, c]. The contains check keeps a name from being added twice.
						for(int i=0; i<ChatActivity.this.buddiesArray.length; i++)
						{
							if(ChatActivity.this.selections[i])
							{
								String buddyUsername = ChatActivity.this.shownBuddies.get(i);
								if (!ChatActivity.this.selectedBuddies.contains(buddyUsername))
									ChatActivity.this.selectedBuddies.add(buddyUsername);
							}
						}
						
						if (ChatActivity.this.selectedBuddies.size() > 0)
						{
							// The current partner plus the chosen buddies form the group, and the
							// returned thread id tells GroupChatActivity which chat to open.
							String threadId = ChatActivity.this.xmppEngine.createGroupChat(ChatActivity.this.buddyJid, ChatActivity.this.selectedBuddies);
							Intent intent = new Intent();
							intent.setClass(ChatActivity.this.chatActivity, GroupChatActivity.class);
							intent.putExtra("threadId", threadId);
							startActivity(intent);
							dialog.dismiss();
							// Change activity to GroupChat
							finish();
						}
						// Cleared whether or not a chat was created, so the next dialog starts
						// with no leftover names.
						ChatActivity.this.selectedBuddies.clear();
					}
				}
			);
			addParticipantsDialog = builder.create();
    	}
		return addParticipantsDialog;
	}	

	protected void showSmileySelector()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Insert Smiley");

		// An array of rows which will be inserted in the smiley_selector_item
		List<Map<String, Object>> objRows = new ArrayList<Map<String, Object>>();

		// The three arrays are read in parallel, one row per index, so they must stay the same
		// length and order.
		for (int index = 0; index < smileyEmoticons.length; index++)
			objRows.add(createIconDetailListItemMap(smileyEmoticons[index], emoticonLabels[index], shortcuts[index]));

		String[] strKeys = { "icon", "label", "shortcut" };
		// array of the field IDs in smiley_selector_item
		int[] intId = { R.id.icon_smiley, R.id.text_smiley_label, R.id.text_smiley_shortcut };
		SimpleAdapter objEmoticonList = new SimpleAdapter(this, objRows, R.layout.smiley_selector_item, strKeys, intId);

	    builder.setAdapter(objEmoticonList,
	    	new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int position)
	    		{
	    			// The chosen shortcut is appended as plain text; getView later turns it back
	    			// into the image through the emoticons map.
	    			ChatActivity.this.chatEditText.append(shortcuts[position]);
	    		}
	    	}
	    );
	    builder.show();
	}

	/**
	 * Builds one picker row keyed by the same names that SimpleAdapter receives as strKeys.
	 */
	public Map<String, Object> createIconDetailListItemMap(int intIcon, CharSequence strLabel, CharSequence strShortcut)
	{
		Map<String, Object> objRow = new HashMap<String, Object>();
		objRow.put("icon", intIcon);
		objRow.put("label", strLabel);
		objRow.put("shortcut", strShortcut);
		return objRow;
	}

	/**
	 * Index i here, in emoticonLabels and in shortcuts is one smiley. All three hold 20 entries in
	 * matching order; for example, index 0 is the angry image, the label Angry and the shortcut
	 * X).
	 */
	private final int[] smileyEmoticons =
	{
		R.drawable.smiley_angry,R.drawable.smiley_blush,R.drawable.smiley_cool,R.drawable.smiley_cry,
		R.drawable.smiley_guffaw,R.drawable.smiley_happy,R.drawable.smiley_kiss,R.drawable.smiley_pain,
		R.drawable.smiley_puzzled,R.drawable.smiley_rolleyes,R.drawable.smiley_sad,R.drawable.smiley_scared,
		R.drawable.smiley_scream,R.drawable.smiley_sleep,R.drawable.smiley_smile,R.drawable.smiley_shocked,
		R.drawable.smiley_sorry,R.drawable.smiley_unhappy,R.drawable.smiley_wink,R.drawable.smiley_yuks
	};

	private final String[] emoticonLabels =
	{
		"Angry","Blush","Cool","Cry","Guffaw","Happy","Kiss","Pain","Puzzled","Rolleyes","Sad","Scared",
		"Scream","Sleep","Smile","Shocked","Sorry","Unhappy","Wink","Yuks"
	};

	private final String[] shortcuts =
	{
		"X)", ":\"\")", "B)", ":')", ":D",
		"))", ":-*", ":-&", ":-/", "8-|",
		":(", "^o)", ":-@", "I-|", ":)",
		":-O", ":o|", ">:(", ";)", ":-P",
	};

    private class ChatListItemAdapter extends ArrayAdapter<Conversation>
    {
        private LayoutInflater inflater;

		public ChatListItemAdapter(Context context, ArrayList<Conversation> conversations)
		{
			super(context, 0 /* ignored, because override getView */, conversations);
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * The spanned text is rebuilt on every call; only the inflated row is reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = this.inflater.inflate(R.layout.chatlist_item, null);
			}
			Conversation conversation = getItem(position);
			String chatmessage = conversation.getMessage();
			TextView message = (TextView) convertView.findViewById(R.id.chatListMessage);
			String displayName;
			// Outgoing messages are labelled "Me: ", and incoming ones get the partner's display
			// name followed by ": ".
			if (conversation.isOutgoing()) displayName = "Me: ";
			else displayName = XmppEngine.getInstance().getBuddyDisplayName(ChatActivity.this.buddyJid)+": ";

			SpannableStringBuilder builder = new SpannableStringBuilder(displayName+chatmessage);
			// Scanning begins at the last prefix character, a space, which no shortcut starts
			// with, so matches fall only in the message text. Example: "Me: hi :)" matches ":)" at
			// 7 and spans 7 to 9; i jumps to 8, and the loop then moves it to 9 and stops.
			for (int i=displayName.length()-1; i<builder.length(); i++)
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

			// The bold span ends one before the prefix length, so for "Me: " it covers 0 to 3
			// ("Me:") and leaves the trailing space plain.
			builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, displayName.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// update the adapter (UI)
			message.setText(builder);
			return convertView;
		}
    }
}
