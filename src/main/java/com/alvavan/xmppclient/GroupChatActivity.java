/*
 * Shows one group chat thread as a scrolling list of messages with smiley images drawn inline, and
 * lets the user send text, insert smileys from a picker, invite online buddies, list participants
 * and leave. onCreate reads the thread id from the intent, looks up the GroupChat and its
 * conversation list from the engine singletons, and registers this activity as a
 * GroupChatListener. Engine callbacks are posted to the UI thread, where they refresh the list,
 * show join and leave toasts, or change the title to show typing state. Typing at the start of the
 * box sends a composing state, and the Send button and the Enter key both send non-empty text and
 * then clear the box. The shared Sunno.shownChatId is set on resume and cleared on stop only while
 * it still names this thread.
 */
package com.alvavan.xmppclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.alvavan.xmppengine.GroupChat;
import com.alvavan.xmppengine.GroupChatListener;
import com.alvavan.xmppengine.XmppEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.ChatState;

/**
 * The activity is its own group-chat listener, editor-action listener and text watcher, so the
 * engine and the edit box call back into this object; onDestroy unregisters both.
 */
public class GroupChatActivity extends Activity implements GroupChatListener, TextView.OnEditorActionListener, TextWatcher {
	private final static String TAG = "XmppClient";
	
	/**
	 * Identifies the group chat shown here; it is compared with each callback's thread id so that
	 * events from other group chats are ignored.
	 */
	private String threadId;
	private GroupChatListItemAdapter groupChatListItemAdapter;
	private EditText groupChatEditText;
	private GroupChat groupChat;
	private XmppEngine xmppEngine;
	// need to declare this global for AlertDialog
	private CharSequence[] buddiesArray;
	/**
	 * Filled in place by the multi-choice dialog, so index i matches buddiesArray[i] and
	 * shownBuddies.get(i) when Add is pressed.
	 */
	private boolean[] selections;
	private ArrayList<String> shownBuddies = new ArrayList<String>();
	/**
	 * Collects the usernames ticked when Add is pressed, and is emptied after each invite, so it
	 * only ever holds one round of choices.
	 */
	private ArrayList<String> selectedBuddies = new ArrayList<String>();
	
	
    // Constant data in the form of Lists and Arrays
    private final int[] smileyEmoticons = new int[] {
        R.drawable.smiley_angry,
        R.drawable.smiley_blush,
        R.drawable.smiley_cool,
        R.drawable.smiley_cry,
        R.drawable.smiley_guffaw,
        R.drawable.smiley_happy,
        R.drawable.smiley_kiss,
        R.drawable.smiley_pain,
        R.drawable.smiley_puzzled,
        R.drawable.smiley_rolleyes,
        R.drawable.smiley_sad,
        R.drawable.smiley_scared,
        R.drawable.smiley_scream,
        R.drawable.smiley_sleep,
        R.drawable.smiley_smile,
        R.drawable.smiley_shocked, 
        R.drawable.smiley_sorry,
        R.drawable.smiley_unhappy,
        R.drawable.smiley_wink,
        R.drawable.smiley_yuks };

    private final String[] emoticonLabels = new String[] {"Angry","Blush","Cool", "Cry","Guffaw","Happy","Kiss","Pain",
    		"Puzzled","Rolleyes","Sad","Scared","Scream","Sleep","Smile","Shocked","Sorry","Unhappy","Wink","Yuks"};
    /**
     * The three arrays are parallel: picker row i shows smileyEmoticons[i] and emoticonLabels[i]
     * and inserts shortcuts[i]. Each shortcuts[i] is a key in emoticons that maps to
     * smileyEmoticons[i], so an inserted shortcut later renders as the same picture.
     */
    private final String[] shortcuts = new String[] {"X)", ":\"\")", "B)", ":')", ":D", "))", ":-*",
            ":-&", ":-/", "8-|", ":(", "^o)", ":-@", "I-|", ":)", ":-O", ":o|", ">:(", ";)", ":-P" };
    
    /**
     * Maps shortcut text to a drawable resource; the list adapter scans every message for these
     * keys and replaces each match with an image.
     */
    private static final HashMap<String, Integer> emoticons = new HashMap<String, Integer>();
    
    static {
        emoticons.put(":\"\")", R.drawable.smiley_blush);
        emoticons.put("B)", R.drawable.smiley_cool);
        emoticons.put(":')", R.drawable.smiley_cry);
        emoticons.put(">:(", R.drawable.smiley_unhappy);
        emoticons.put(":-O", R.drawable.smiley_shocked);
        emoticons.put(":D", R.drawable.smiley_guffaw);
        emoticons.put(":-/", R.drawable.smiley_puzzled);
        emoticons.put("8-|", R.drawable.smiley_rolleyes);
        emoticons.put(":(", R.drawable.smiley_sad);
        emoticons.put("X)", R.drawable.smiley_angry);
        emoticons.put("I-|", R.drawable.smiley_sleep);
        emoticons.put(":)", R.drawable.smiley_smile);
        emoticons.put(";)", R.drawable.smiley_wink);
        emoticons.put(":-P", R.drawable.smiley_yuks);
        emoticons.put(":-*", R.drawable.smiley_kiss);
        emoticons.put(":-&", R.drawable.smiley_pain);
        emoticons.put(":-@", R.drawable.smiley_scream);
        emoticons.put("^o)", R.drawable.smiley_scared);
        emoticons.put("))", R.drawable.smiley_happy);
        emoticons.put(":o|", R.drawable.smiley_sorry);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupchatlist);
        threadId = getIntent().getStringExtra("threadId");
		if (threadId == null) {
			Log.e(TAG, "ERROR: threadId not found in intent.");
			finish();
		}
		// The thread is now on screen, so its pending-message mark is cleared.
		Sunno.removeFromBuddiesPendingMessage(threadId);

        xmppEngine = XmppEngine.getInstance();
        xmppEngine.addGroupChatListener(this);
        groupChat = xmppEngine.getGroupChatManager().getGroupChat(threadId);
        
        setTitle("Group chat");
        
		// The adapter wraps the list returned for this thread; the message callbacks only call
		// notifyDataSetChanged, so the rows are redrawn from whatever that list holds at that
		// moment.
		groupChatListItemAdapter = new GroupChatListItemAdapter(this, Conversations.getInstance().getConversationsWithChatIdWithFilter(threadId));
        
		ListView listView = (ListView)findViewById(R.id.groupChatListView);
		listView.setAdapter(groupChatListItemAdapter);
        
		groupChatEditText = (EditText)findViewById(R.id.groupChatEditText);
		groupChatEditText.setOnEditorActionListener(this);
		groupChatEditText.addTextChangedListener(this);
		
		Button button = (Button)findViewById(R.id.groupChatButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as onEditorAction: empty text is not sent, but the box is cleared
				// either way.
				String message = GroupChatActivity.this.groupChatEditText.getText().toString();
				if (message.length() > 0) {
					groupChat.sendMessage(message);
				}
				GroupChatActivity.this.groupChatEditText.setText("");
			}
		});
		
		ImageButton groupsmileyButton = (ImageButton)findViewById(R.id.groupsmileyButton);
		groupsmileyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSmileySelector();
			}
		});
		
    }
    
	@Override
	protected void onDestroy() {
		groupChatEditText.removeTextChangedListener(this);
		xmppEngine.removeGroupChatListener(this);
		// When the thread has no rows, an empty-message conversation is stored under threadId;
		// getView hides rows whose message is empty.
		if (groupChatListItemAdapter.isEmpty()) {
			Conversation conversation = new Conversation("", threadId, true, threadId, xmppEngine.getUsername(),
					Conversation.Type.group_chat);
			Conversations.getInstance().addConversation(threadId, conversation);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Marks this thread as the one on screen.
		Sunno.shownChatId = threadId;
		Log.i(TAG, "GroupChatActivity onResume");
		super.onResume();
	}
	
	@Override
	protected void onStop() {
        // Clears the mark only if it still names this thread, so a chat screen that resumed in the
        // meantime keeps its own id.
        if (Sunno.shownChatId.equals(threadId)) {
        	Log.v(TAG, "GroupChatActivity onStop() - clearing Sunno.shownChatId");
        	Sunno.shownChatId = "";
		}
        super.onStop();
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_groupchat, menu);
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_groupchat_add:
			Log.v(TAG, "GroupChatActivity - add participant!");
			 AlertDialog addParticipantsDialog = createAddParticipantsDialog();
			 if (addParticipantsDialog != null)   {
				 addParticipantsDialog.show(); 
			 } else {
				 Toast toast = Toast.makeText(this, "Sorry, you don't have other online buddies to invite to group chat", Toast.LENGTH_SHORT);
				 toast.show();
			 }
		    break;
		case R.id.menu_groupchat_leave:
			Log.v(TAG, "GroupChatActivity - leave group chat");
			groupChat.leave();
			finish();
			break;
		// Any item other than add or leave opens the participants list.
		default: 
			Log.v(TAG, "GroupChatActivity - show group chat participants");
			createShowParticipantsDialog().show();
			break;
		}
		
		return true;
	}

	private AlertDialog createAddParticipantsDialog() {
		AlertDialog  addParticipantsDialog = null;
		// Candidates are the engine's possible participants minus the current ones. When none are
		// left, the method returns null, and the menu handler shows a toast instead of a dialog.
		shownBuddies = xmppEngine.getPossibleGroupChatParticipants();
		if (shownBuddies.size() != 0) {
			for (String participant : groupChat.getParticipants()) {
				shownBuddies.remove(participant);
			}
			if (shownBuddies.size() == 0) {
				Log.v(TAG, "ChatActivity createAddParticipantsDialog shownBuddies.size() == 0");
				return addParticipantsDialog;
			}
			// buddiesArray is shared with createShowParticipantsDialog, and the listeners below
			// read it at click time, so it must not be reassigned while this dialog is open.
			buddiesArray = shownBuddies.toArray(new CharSequence[shownBuddies.size()]);
			selections = new boolean[buddiesArray.length];
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("Add participant");
		    // AlertDialog writes each toggle into the selections array it is given; this listener
		    // only logs the change.
		    builder.setMultiChoiceItems(buddiesArray,selections, new  DialogInterface.OnMultiChoiceClickListener() {
		
		        @Override
		        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		           Log.v(TAG, "which: " + which + " isChecked = " +isChecked);
		           Log.v(TAG, "buddiesArray[which] = " + buddiesArray[which] +" selections[which] = "+selections[which]);
		        }
		    });
		    builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		           // Walks every shown buddy and keeps the ticked ones; the contains check stops a
		           // name from being added twice.
		           for(int i = 0; i < buddiesArray.length; i++) {
		                if(selections[i]) {
		                     String buddyUsername = shownBuddies.get(i);
		                     Log.v(TAG, "Chosen participant: " + buddyUsername);
		                     if (!selectedBuddies.contains(buddyUsername))
		                     {
		                    	 selectedBuddies.add(buddyUsername);
		                     }
		                }
		           }
		           if (selectedBuddies.size() > 0) {
		        	   Log.v(TAG, "selectedBuddies.size() > 0. send invite!");
		        	   groupChat.invite(selectedBuddies);
		           }
		           // Cleared after every Add press, whether or not an invite was sent, so the next
		           // dialog starts empty.
		           selectedBuddies.clear();
		        }
		    });
		    addParticipantsDialog =builder.create();
		} else {
			Log.v(TAG, "ChatActivity createAddParticipantsDialog shownBuddies.size() == 0");
		}
	    return addParticipantsDialog;
	}
	
	private AlertDialog createShowParticipantsDialog() {
		// Builds a read-only list of the current participants; tapping a name does nothing, and Ok
		// dismisses the dialog.
		buddiesArray = groupChat.getParticipants().toArray(new CharSequence[groupChat.getParticipants().size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Participants");

        builder.setItems(buddiesArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
	}
	
    @Override
    public void onUserJoinedGroupChat(GroupChat groupChat, String message, String buddyJid) {
    	// nothing to do
	}
    
    @Override
    public void onUserLeftGroupChat(GroupChat groupChat) {
    	// nothing to do
	}

    @Override
    public void onBuddyJoinedGroupChat(GroupChat groupChat, final String buddyJid) {
    	// Only toasts for this activity's thread. The work is posted with runOnUiThread so the
    	// toast is shown on the UI thread, whichever thread the engine calls from.
    	if (threadId.equals(groupChat.getThreadId())) {
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Toast toast = Toast.makeText(getApplicationContext(), buddyJid +  " has joined group chat.", Toast.LENGTH_LONG );
    				toast.show();
    			}
    		});
    	}		
	}

	@Override
	public void onBuddyLeftGroupChat(GroupChat groupChat, final String buddyJid) {
		if (threadId.equals(groupChat.getThreadId())) {
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Toast toast = Toast.makeText(getApplicationContext(), buddyJid +  " has left group chat.", Toast.LENGTH_LONG);
    				toast.show();
    			}
    		});
    	}		
	}

	@Override
	public void onGroupChatMessageReceived(GroupChat groupChat, Conversation conversation) {
    	// Unlike the join and leave handlers, this does not filter by thread; any group chat
    	// message redraws this list.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				groupChatListItemAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onGroupChatMessageSent(GroupChat groupChat, Conversation conversation) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				groupChatListItemAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onGroupChatChatStateReceived(GroupChat groupChat, String buddyJid,
			ChatState chatState) {
		// Chat states for other group chats are logged and otherwise ignored.
		if (!groupChat.equals(this.groupChat)) {
			Log.v(TAG, "Chat state received but not for same group chat: " + groupChat.getThreadId() + " current groupchat: " + this.groupChat.getThreadId());
		}
		else {
			Log.v(TAG, "Chat state for " + buddyJid + ": " +  chatState);
			String displayBuddyUserName = xmppEngine.getGroupChatUsername(buddyJid);
			final String title;
			// The title is chosen per state. Paused, active and any other state restore "Group
			// chat"; composing shows "<name> is typing..."; gone shows "<name> has left". The name
			// comes from getGroupChatUsername.
			switch (chatState) {
			case paused:
			case active:
				title = "Group chat";
				break;
			case composing:
				title = displayBuddyUserName + " is typing...";
				break;
			case gone:
				title = displayBuddyUserName + " has left";
				break;
			default:
				title="Group chat";
				break;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setTitle(title);
				}
			});
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// nothing to do
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// nothing to do
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// True when text is inserted at index 0 and replaces nothing. For example, typing "h" into
		// an empty box gives start 0, before 0, count 1, and a composing state is sent.
		if (start == 0 && before == 0) { // first character written
			Log.v(TAG, "GroupChatActivity begins typing");
			groupChat.sendChatStateComposing();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the key-up event of an Enter press with IME_NULL sends. Returning true for every
		// action also consumes the matching key-down.
		if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
			String message = groupChatEditText.getText().toString();
			if (message.length() > 0) {
				groupChat.sendMessage(message);
			}
			groupChatEditText.setText("");
		}
		return true;
	}
	
	private class GroupChatListItemAdapter extends ArrayAdapter<Conversation> {
		private LayoutInflater inflater;
		public GroupChatListItemAdapter(Context context, ArrayList<Conversation> conversations) {
			super(context, 0, conversations);
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused; a new row is inflated only when none is passed in.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.chatlist_item, null);
			}
			Conversation conversation = this.getItem(position);
			String chatmessage = conversation.getMessage();
			// Rows with an empty message, such as the placeholder stored by onDestroy, are hidden
			// with GONE rather than drawn.
			if (!"".equals(chatmessage)) {
				TextView message = (TextView)convertView.findViewById(R.id.chatListMessage);
				String displayName;
				if (conversation.isOutgoing())
					displayName = "Me: ";
				else
					displayName = XmppEngine.getInstance().getBuddyDisplayName(conversation.getBuddyJid()) + ": ";
				SpannableStringBuilder builder=new SpannableStringBuilder(displayName + chatmessage);
				
				// The scan starts at the last character of the prefix and tests every emoticon key
				// at each index. For "Me: hi :)" the scan starts at index 3, finds ":)" at 7, and
				// sets an ImageSpan over 7..9. The i += length-1 step and the loop's i++ then move
				// to index 9, so matches never overlap.
				for (int i = displayName.length()-1; i < builder.length(); i++) {
					// HashMap iteration order is unspecified; at a given index, the first key in
					// that order whose text matches wins.
					for (Map.Entry<String, Integer> emoticon : emoticons.entrySet()) {
						int emoticonlength = emoticon.getKey().length();
						if ((i+emoticonlength <= builder.length()) && builder.subSequence(i, i+emoticonlength).toString().equals(emoticon.getKey())) {
					        builder.setSpan(new ImageSpan(getContext(), emoticon.getValue()),
					                  i, i+emoticon.getKey().length(),
					                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					        //skip to the end of the image
					        i += emoticon.getKey().length()-1;
					        break;
						}
					}
				}
				//display name bold
				builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, displayName.length() - 1,
				                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				// The bold span runs from 0 to displayName.length()-1, leaving out the trailing
				// space. For "Me: " that is indices 0..3, which covers "Me:".
				message.setText(builder);
				convertView.setVisibility(View.VISIBLE);
			}
			else {
				convertView.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	protected void showSmileySelector() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Insert Smiley");

        // Creating and Building the Dialog
		List<Map<String, Object>> objRows = new ArrayList<Map<String, Object>>();
        // The loop is bounded by smileyEmoticons.length, so emoticonLabels and shortcuts must have
        // at least as many entries.
        for (int i = 0; i < smileyEmoticons.length; i++) {
            objRows.add(createIconDetailListItemMap(smileyEmoticons[i], emoticonLabels[i], shortcuts[i]));
        }

        // These keys must match the ones createIconDetailListItemMap puts in each row map, and
        // position i in strKeys fills the view with id intIds[i].
        String[] strKeys = { "icon", "label", "shortcut" };
        int[] intIds = { R.id.icon_smiley, R.id.text_smiley_label, R.id.text_smiley_shortcut };
        SimpleAdapter objEmoticonList = new SimpleAdapter(this, objRows,
                R.layout.smiley_selector_item, strKeys, intIds);
        
		builder.setAdapter(objEmoticonList,
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int position) {
			        	// The shortcut is appended at the end of the text, not at the cursor. If
			        	// the box was empty, the append also triggers onTextChanged with start 0
			        	// and before 0, which sends a composing state.
			        	groupChatEditText.append(shortcuts[position]);
			        }
			    });
		builder.show();
	}

    /**
     * Creates the DataItem for the given icon, label and shortcut to populate the picker.
     * 
     * @param intIcon the icon resource id.
     * @param strLabel the label of the item.
     * @param strShortcut the shortcut text of the item.
     * @return the item as a map.
     */
    public Map<String, Object> createIconDetailListItemMap(int intIcon, CharSequence strLabel,
            CharSequence strShortcut) {
        Map<String, Object> objRow = new HashMap<String, Object>();
        
        // The keys "icon", "label" and "shortcut" are the ones showSmileySelector hands to its
        // SimpleAdapter.
        objRow.put("icon", intIcon);
        objRow.put("label", strLabel);
        objRow.put("shortcut", strShortcut);

        return objRow;
    }
	
}
