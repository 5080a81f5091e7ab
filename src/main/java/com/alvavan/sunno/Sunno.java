/*
 * Main tabbed screen of the app and the place where incoming IM events become system
 * notifications. On creation it makes sure SunnoFactory is running, reads the IM flags, subscribes
 * to XmppEngine and SettingsServer events, builds the tabs, starts GCM push registration and logs
 * a missed call when opened from a push. Chat, group-chat and buddy-request callbacks post
 * notifications keyed by the hash of a jid or thread id. They also record unread ids in a static
 * list that other screens read and clear through the static methods. Presence and settings changes
 * recompute the IM flags and rebuild the tabs on the UI thread.
 */
package com.alvavan.sunno;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;

import com.google.android.gcm.GCMRegistrar;
import com.alvavan.sip.activity.DialerPadActivity;
import com.alvavan.util.CallLog;
import com.alvavan.xmppclient.BuddiesActivity;
import com.alvavan.xmppclient.ChatActivity;
import com.alvavan.xmppclient.ChatsActivity;
import com.alvavan.xmppclient.DialogActivity;
import com.alvavan.xmppclient.GroupChatActivity;
import com.alvavan.xmppengine.Conversation;
import com.alvavan.xmppengine.GroupChat;
import com.alvavan.xmppengine.GroupChatListener;
import com.alvavan.xmppengine.XmppEngine;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;

public class Sunno extends TabActivity implements XmppEngine.ConversationListener,
		XmppEngine.PresenceSubscribeListener, GroupChatListener, XmppEngine.PresenceListener, SettingsServer.SettingsListener,ITabEvents {

	/**
	 * Sender id handed to GCMRegistrar.register when the device has no registration id yet.
	 */
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Id of the chat or group thread currently on screen; the message callbacks post nothing when
	 * the incoming jid or thread id equals it.
	 */
	public static String shownChatId = "";

	private TabHost tabHost;
	
	
	private TabHost.TabSpec spec;
	private Intent intent;

	/**
	 * Ids of buddies and group threads with unread messages, shared by every instance. It is only
	 * touched through the synchronized static methods below, and the add method checks contains
	 * first, so an id appears at most once.
	 */
	private static ArrayList<String> buddiesWithPendingMessage = new ArrayList<String>();

	/**
	 * Static so the static cancel methods can reach it; it stays null until the first onCreate,
	 * which is why those methods test for null.
	 */
	private static NotificationManager nm = null;
	
	private SettingsServer settingsServer;
	
	/**
	 * Base offsets added to the jid's hashCode, giving each buddy one slot per kind. For example,
	 * a message from a jid hashing to 5 uses id 205, and its buddy request uses 105. Overflow
	 * simply wraps, so the same jid always maps to the same id.
	 */
	private static int NOTIFY_ADD_BUDDY = 100;
	private static int NOTIFY_NEW_MESSAGE = 200;
	
	/**
	 * True when the Buddies and Chats tabs should appear greyed out rather than active or absent.
	 */
	private boolean disableIM;
	private boolean enableIM;
	/**
	 * Set by onSettingsChange so the following updateTab keeps the flags just computed instead of
	 * recomputing them.
	 */
	private boolean fromSettingsChanged;
	 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Log.v("mediaring", "Sunno onCreate()");
        
        // Skipped when the factory is already on, so a second creation of this activity reuses the
        // running factory.
        if (!SunnoFactory.isOn()){
        	Log.v("mediaring", "initialise SunnoFactory");
        	SunnoFactory.getInstance().initialise(this);
        }
        enableIM = SunnoFactory.getUser().getEnableIM();
        hideIM =SunnoFeatures.getInstance().isFeatureHide("im"); 
        showIM = !hideIM;
        // True only when IM is neither enabled nor hidden. For example, enableIM false and hideIM
        // false give true, which produces greyed IM tabs.
        disableIM = !(enableIM | hideIM);

        // Listeners are added only when IM is enabled; onDestroy removes them whatever the flag
        // is by then.
        if (enableIM) {
        	//add the to the list
        	XmppEngine.getInstance().addPresenceSubscribeListener(this);
        	XmppEngine.getInstance().addConversationListener(this);
        	XmppEngine.getInstance().addGroupChatListener(this);
        	XmppEngine.getInstance().addPresenceListener(this);
        }
        
        settingsServer = SettingsServer.getInstance();
        // Registered whatever the IM flag is; onDestroy removes it on every destroy.
        settingsServer.addSettingsListener(this);
      
        // the TabHost have to have a default setting with "@android:id/tabhost" as id
        tabHost = getTabHost();
                
        // Needs tabHost and the IM flags assigned above, because it reads both.
        setTabs();
        
        
        // Initialise NotificationManager
        nm = (NotificationManager) getApplicationContext().getSystemService(
				Context.NOTIFICATION_SERVICE);
        
        /**
         * Registering a device token with own notification server + GCM
         */
        registerDeviceToken(getApplicationContext());
        
        // Only a push whose type contains "MISSED" is handled. The caller is taken from character
        // 13 of the push message onward, so the message must be at least that long. It is then
        // unescaped with Smack's XMPP node unescaping.
        if (SunnoFactory.isOpenFromPN() && SunnoFactory.getPNType()!= null && SunnoFactory.getPNType().contains("MISSED")){
        	//process the PN data i.e. missed call from android notification service
        	String caller = SunnoFactory.getPNMessage().substring(13);
        	caller = StringUtils.unescapeNode(caller);
        	Log.e("Sunno", "caller: "+caller);
        	CallLog clog = new CallLog(this.getApplicationContext());
        	//offline flag
        	clog.missedCallFromPN(caller, System.currentTimeMillis(), 1);        
        }
        
    }
    
    /**
     * Public static interface for Device Token registration with own server + GCM
     * @param context
     */
    public static void registerDeviceToken(Context context){
    	// A device that cannot use GCM stops registration here, before any network call; the
    	// manifest check throws if the manifest cannot use GCM.
    	try {
    		GCMRegistrar.checkDevice(context);
    	} catch (UnsupportedOperationException e) {
    		return;
    	}
        GCMRegistrar.checkManifest(context);
        final String regId = GCMRegistrar.getRegistrationId(context);
        // GCM registration completes asynchronously. The id stays empty until it does; then
        // GCMIntentService takes it to the own server, so the step below waits for an id.
        if (regId.equals("")) {
      	  // Automatically registers application on startup.
            	GCMRegistrar.register(context, SENDER_ID);
           }
        
        // Runs only once GCM has produced an id that the own server has not yet recorded. The
        // network call runs in doInBackground, off the main thread.
        if (!regId.equals("") && !GCMRegistrar.isRegisteredOnServer(context)) {
            // The application context is taken so the background task does not hold the caller's
            // context, which may be an activity.
            final Context appContext = context.getApplicationContext();
            AsyncTask<Void, Void, Void> mRegisterTask = new AsyncTask<Void, Void, Void>() {
        	@Override
        	protected Void doInBackground(Void... params) {
        	    // Register on our server        
        		PNServerUtilities.register(appContext, regId);
        	    return null;
        	}
        	@Override
        	protected void onPostExecute(Void result) {
        	   
        	}

            };
            // The three nulls fill the varargs parameter, which doInBackground ignores.
            mRegisterTask.execute(null, null, null);
        }
    }
    
    /**
     * Public static interface for Device Token de-registration with GCM
     * @param context
     */
    public static void unRegisterDeviceToken(final Context context){   	
	    // Only unregisters from GCM; nothing here contacts the own server.
	    GCMRegistrar.unregister(context);
    }
    
    
    /**
     * This method is from Sunno Activity 
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	Log.v("mediaring", "Sunno onResume()");
    	 // Invalid server settings force IM off and greyed before the tabs are rebuilt.
    	 if ( !SettingsServer.getInstance().isSettingsValid() ){
  	        	enableIM = false;
  	        	disableIM = true;
  	        	setTabs();
  	      }
    	  // Hands this activity to SunnoFactory as its ITabEvents target; onDestroy clears it by
    	  // passing null.
    	  SunnoFactory.registerTabEvents(this);
    }

    AsyncTask<Void, Void, Void> mRegisterTask;
    /**
     * This method is from Sunno Activity 
     */
    @Override
    protected void onDestroy() {
		Log.v("mediaring", "Sunno onDestroy()");
    	  if (mRegisterTask != null) {
                mRegisterTask.cancel(true);
            }

    	 // Teardown runs only when the activity is really finishing, so a destroy that does not
    	 // finish keeps the XMPP session and the factory alive.
    	 if (super.isFinishing()) {
    		 //this should not be done here, as onDestroy might not be called
    		GCMRegistrar.onDestroy(getApplicationContext());
			// Removal runs even when onCreate never added the listeners because IM was off.
			XmppEngine.getInstance().removePresenceListener(this);
			XmppEngine.getInstance().removePresenceSubscribeListener(this);
			XmppEngine.getInstance().removeConversationListener(this);
			XmppEngine.getInstance().removeGroupChatListener(this);
			if (enableIM) {
				if (XmppEngine.getInstance().isConnected()) {
					// Logout runs on its own thread so the network exchange stays off the main
					// thread.
					new Thread() {
						@Override
						public void run() {
							XmppEngine.getInstance().logout();
						}
					}.start();
				}
			}
			SunnoFactory.halt();
		}
		//always do this
		super.onDestroy();
		 // Runs on every destroy, finishing or not, after super.onDestroy.
		 SunnoFactory.registerTabEvents(null);
		 settingsServer.removeSettingsListener(this);
    }
 
    /**
     * Rebuilds every tab from the current flags. Home is always added, and Dialer is greyed unless
     * VoIP is on and SIP is registered. Buddies and Chats are active only when XMPP is connected
     * and SIP is registered (given showIM and enableIM), greyed when disableIM and not hidden, and
     * otherwise left out. For example, hideIM true gives only Home and Dialer.
     */
    private void setTabs(){
    	
    	 //reset current tab to default, i.e. first tab
        tabHost.setCurrentTab(0);
        
        // Removes the old tabs and their indicator views so addTab below starts from an empty
        // host.
        tabHost.clearAllTabs();
        
        // Tab for Home
        intent = new Intent().setClass(this, HomeActivity.class);
     
       spec = tabHost.newTabSpec("home").setIndicator(new TabView(this, R.drawable.ic_tab_home, "Home")).setContent(intent);
        tabHost.addTab(spec);
        // Tab for Dialer
        
        boolean canCall =SunnoFactory.isVoipOn() && SunnoFactory.getCallMgr().isRegister();
        Log.i("mediaring", "Sunno setTabs isRegister "+canCall+" enableIM "+enableIM+" disableIM "+disableIM +" hideIM "+hideIM);
        // Both XMPP and SIP must be up for the IM tabs to show as active.
        boolean presence = XmppEngine.getInstance().isConnected()
        && SunnoFactory.getCallMgr().isRegister();
        
        Log.i("mediaring", "Sunno setTabs isRegister "+canCall+" enableIM "+enableIM+" disableIM "+disableIM +" hideIM "+hideIM);
        intent = new Intent().setClass(this, DialerPadActivity.class);
        spec = tabHost.newTabSpec("dialer").setIndicator(canCall  ?
        		new TabView(this, R.drawable.ic_tab_dialer, "Dialer") :
        		new DisableTabView(this, R.drawable.ic_tab_dialer, "Dialer") ).setContent(intent);
        tabHost.addTab(spec);
                
        // Tab for Buddies
       
        if (showIM && enableIM) {
        	intent = new Intent().setClass(this, BuddiesActivity.class);
        	spec = tabHost.newTabSpec("buddies").setIndicator(presence ?
        		new TabView(this, R.drawable.ic_tab_buddies, "Buddies") :
        		new DisableTabView(this, R.drawable.ic_tab_buddies, "Buddies")).setContent(intent);
        	tabHost.addTab(spec);
        

                
        // Tab for Chats
        
            intent = new Intent().setClass(this, ChatsActivity.class);
            spec = tabHost.newTabSpec("chats").setIndicator(presence?
            			new TabView(this, R.drawable.ic_tab_chats, "Chats") :
            			new DisableTabView(this, R.drawable.ic_tab_chats, "Chats")).setContent(intent);
            tabHost.addTab(spec);
		}else if (disableIM && !hideIM ) {
			intent = new Intent().setClass(this, BuddiesActivity.class);
			spec = tabHost.newTabSpec("buddies").setIndicator(
					new DisableTabView(this, R.drawable.ic_tab_buddies,
							"Buddies")).setContent(intent);
			tabHost.addTab(spec);

			// Tab for Chats

			intent = new Intent().setClass(this, ChatsActivity.class);
			spec = tabHost.newTabSpec("chats").setIndicator(
					new DisableTabView(this, R.drawable.ic_tab_chats, "Chats"))
					.setContent(intent);
			tabHost.addTab(spec);
		}
        
      //set tab background
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
     	   // Applied after all tabs are added, because clearAllTabs discarded the previous
     	   // indicator views along with their backgrounds.
     	   tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_background));
        }
    }
    
    
    
    
	@Override
	public void onPresenceSubscribe(String buddyJid, String message) {
		Intent intent = new Intent();
		intent.setClass(this, DialogActivity.class);
		intent.putExtra("buddyJid", buddyJid);
		intent.putExtra("message", message);
		intent.putExtra("type", "buddy_invite");
		// Using the jid as action keeps each buddy's intent distinct. PendingIntent.getActivity
		// compares intents by action but not by extras, so with request code 0 and flags 0 two
		// buddies would otherwise share one PendingIntent carrying the first buddy's extras.
		intent.setAction(buddyJid);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		String buddyDisplayName = XmppEngine.getInstance().getBuddyDisplayName(buddyJid);

		CharSequence text = buddyDisplayName + " wants to add you.";

		Notification notification = new Notification(R.drawable.icon,
				"Add buddy request",
				System.currentTimeMillis());
		notification.defaults |= Notification.DEFAULT_SOUND; // Sound
		notification.defaults |= Notification.DEFAULT_VIBRATE; // Vibrate
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(getApplicationContext(),
				"Add buddy request",
				text,
				contentIntent);



		// Same jid gives the same id, so a repeated request from one buddy replaces its earlier
		// notification.
		int id = NOTIFY_ADD_BUDDY + buddyJid.hashCode();
		nm.notify(id, notification);
	}

	@Override
	public void onMessageReceived(Conversation conversation) {
		if (shownChatId.equals(conversation.getBuddyJid())) { //not show notification if it is current shown chat
			return;
		}
		String buddyJid = conversation.getBuddyJid();
		// The pending mark is recorded even when the push check below returns without notifying.
		addToBuddiesWithPendingMessage (buddyJid);
		
		//dont do any notification here, if factory is created from push notification.
		//This might conflict with one init from push. 
		//Notification will be done when sip is being started
		if (SunnoFactory.isOpenFromPN()) return;

		Intent intent = new Intent();
		intent.setClass(this, ChatActivity.class);
		intent.putExtra("buddyJid", buddyJid);
		intent.setAction(buddyJid);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		String buddyDisplayName = XmppEngine.getInstance().getBuddyDisplayName(buddyJid);

		CharSequence text = buddyDisplayName + " has a message for you.";

		Notification notification = new Notification(R.drawable.icon,
				"New message from " + buddyDisplayName,
				System.currentTimeMillis());
		notification.defaults |= Notification.DEFAULT_SOUND; // Sound
		notification.defaults |= Notification.DEFAULT_VIBRATE; // Vibrate
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(getApplicationContext(),
				"New message",
				text,
				contentIntent);
		//if there is another new message from the same buddy, previous one is skipped
		//This is good because otherwise we may have a large number of new notifications
		//notification panel will only have one new notification for all new messages from this buddy
		int notificationId = NOTIFY_NEW_MESSAGE + buddyJid.hashCode();
		// Cancelling first drops the older notification for this buddy before the new one is
		// posted.
		nm.cancel(notificationId);
		nm.notify(notificationId, notification);
	}

	@Override
	public void onChatStateReceived(String buddyJid, ChatState state) {
		//Do nothing
		
	}

	@Override
	public void onMessageFromTransportReceived(String type, String message) {
		Intent intent = new Intent();
		intent.setClass(this, DialogActivity.class);
		intent.putExtra("title", type);
		intent.putExtra("message", message);

		// Shown at once as a dialog, not as a notification.
		startActivity(intent);
	}

	@Override
	public void onUserJoinedGroupChat(GroupChat groupChat, String message,
			String inviterJid) {
		if (shownChatId.equals(groupChat.getThreadId())) { //not show notification if it is current shown chat
			return;
		}
		String groupId = groupChat.getThreadId();
		// Group threads share the pending list with buddy jids, keyed by thread id.
		addToBuddiesWithPendingMessage (groupId);
		
		Intent intent = new Intent();
		intent.setClass(this, GroupChatActivity.class);
		intent.putExtra("threadId", groupId);
		intent.setAction(groupId);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		// The text names the inviter, not the sender of a message.
		String buddyDisplayName = XmppEngine.getInstance().getBuddyDisplayName(inviterJid);

		CharSequence text = buddyDisplayName + " has sent a message.";

		Notification notification = new Notification(R.drawable.icon,
				"Group chat",
				System.currentTimeMillis());
		notification.defaults |= Notification.DEFAULT_SOUND; // Sound
		notification.defaults |= Notification.DEFAULT_VIBRATE; // Vibrate
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(getApplicationContext(),
				"Group chat",
				text,
				contentIntent);

		// Uses the same base as one-to-one messages, so removeFromBuddiesPendingMessage with the
		// thread id clears this notification too.
		int notificationId = NOTIFY_NEW_MESSAGE + groupId.hashCode();
		nm.cancel(notificationId);
		nm.notify(notificationId, notification);
	}

	@Override
	public void onUserLeftGroupChat(GroupChat groupChat) {
		
	}

	@Override
	public void onBuddyJoinedGroupChat(GroupChat groupChat, String buddyJid) {
		
	}

	@Override
	public void onBuddyLeftGroupChat(GroupChat groupChat, String buddyJid) {
		
	}

	@Override
	public void onGroupChatChatStateReceived(GroupChat groupChat, String from,
			ChatState state) {
		
	}

	@Override
	public void onGroupChatMessageReceived(GroupChat groupChat,
			Conversation conversation) {
		if (shownChatId.equals(groupChat.getThreadId())) { //not show notification if it is current shown chat
			return;
		}
		String groupId = groupChat.getThreadId();
		addToBuddiesWithPendingMessage (groupId);
		
		Intent intent = new Intent();
		intent.setClass(this, GroupChatActivity.class);
		intent.putExtra("threadId", groupId);
		intent.setAction(groupId);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		// Names the sender of this message within the group.
		String buddyDisplayName = XmppEngine.getInstance().getBuddyDisplayName(conversation.getBuddyJid());

		CharSequence text = buddyDisplayName + " has sent a message.";

		Notification notification = new Notification(R.drawable.icon,
				"Group chat",
				System.currentTimeMillis());
		notification.defaults |= Notification.DEFAULT_SOUND; // Sound
		notification.defaults |= Notification.DEFAULT_VIBRATE; // Vibrate
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(getApplicationContext(),
				"Group chat",
				text,
				contentIntent);

		int notificationId = NOTIFY_NEW_MESSAGE + groupId.hashCode();
		nm.cancel(notificationId);
		nm.notify(notificationId, notification);
		
	}

	@Override
	public void onGroupChatMessageSent(GroupChat groupChat,
			Conversation conversation) {
		
	}

	@Override
	public void onMessageSent(Conversation conversation) {
		
	}

	@Override
	public void onPresenceChanged() {
		// Tab states depend on the XMPP and SIP connection state, so every presence change
		// rebuilds the tabs.
		updateTab();		
	}
	
	// public static interface
	public static synchronized boolean hasPendingMessage(String buddyJid) {
		return buddiesWithPendingMessage.contains(buddyJid);
	}
	
	/**
	 * A null id is ignored, and an id already present is not added again.
	 */
	public static synchronized void addToBuddiesWithPendingMessage(String buddyJid) {
		if (buddyJid !=null && ! buddiesWithPendingMessage.contains(buddyJid)) {
			buddiesWithPendingMessage.add(buddyJid);
		}
	}

	public static synchronized void removeFromBuddiesPendingMessage(String buddyJid) {
		buddiesWithPendingMessage.remove(buddyJid);
		if (nm != null) {
			// Recomputes the id used by the message callbacks, so clearing a jid or thread id also
			// clears its message notification. A pending add-buddy request keeps its own id and is
			// left alone.
			int notificationId = NOTIFY_NEW_MESSAGE + buddyJid.hashCode();
			nm.cancel(notificationId);
		}
	}
	
	public static void cancelAllNotifications() {
		if (nm != null) {
			// Clears every notification this app posted, including add-buddy requests.
			nm.cancelAll();
		}
	}


	@Override
	public void onConnectionClosedWithError(String error) {

		
	}


	@Override
	public void onSettingsChange() {
        
        enableIM = SunnoFactory.getUser().getEnableIM();
        // Here disableIM follows isFeatureEnable("im") rather than the enable/hide formula used in
        // onCreate.
        disableIM = !SunnoFeatures.getInstance().isFeatureEnable("im");
        hideIM =SunnoFeatures.getInstance().isFeatureHide("im");
        showIM = !hideIM;
        // Makes the next updateTab skip recomputing, so these values reach setTabs unchanged.
        fromSettingsChanged = true;
       
        //reload all view and tab
        updateTab();
	}
	


	@Override
	public void updateTab() {
		Log.i("mediaring", "Sunno updateTab");
		// Flags are recomputed only when the call does not come from onSettingsChange. Invalid
		// settings force IM off and greyed. Otherwise disableIM is true whenever the feature is
		// not hidden. For example, a feature that is not hidden with the user's IM enabled gives
		// disableIM true, yet setTabs checks showIM && enableIM first, so the tabs stay active.
		if (!fromSettingsChanged){
		 if ( !SettingsServer.getInstance().isSettingsValid() ){
		        	enableIM = false;
		        	disableIM = true;
		        	
		        }else{
		        	//fresh all
		        	  enableIM = SunnoFactory.getUser().getEnableIM();
				      
				        disableIM = !SunnoFeatures.getInstance().isFeatureHide("im");
				      
		        }
	        hideIM =SunnoFeatures.getInstance().isFeatureHide("im");
	        showIM = !hideIM;
		}
	        // Reset on every call, so only the single updateTab right after a settings change
	        // keeps the flags.
	        fromSettingsChanged = false;
	       
		// TabHost must be changed on the UI thread; runOnUiThread runs the rebuild at once when
		// already there and otherwise posts it.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				setTabs();
			}
		});
	}

	/**
	 * At every assignment showIM is set to the negation of hideIM.
	 */
	private boolean hideIM;
	private boolean showIM;
}
