/*
 * Main screen that inflates its layout and offers an options menu. The menu opens the Settings or
 * About activity, places a call to a fixed sip: URI through ACTION_CALL, or finishes the activity.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.alvavan.sunno.About;
import com.alvavan.sunno.R;

public class Home extends Activity {

	/**
	 * Item ids are offsets from Menu.FIRST. onOptionsItemSelected matches on them, so each must
	 * stay distinct.
	 */
	private static final int	FIRST_MENU_ID			= Menu.FIRST;
	private static final int	CONFIGURE_MENU_ITEM	= FIRST_MENU_ID + 1;
	private static final int	ABOUT_MENU_ITEM	= FIRST_MENU_ID + 2;
	private static final int	RECENT_CALL_MENU_ITEM	= FIRST_MENU_ID + 3;
	private static final int  EXIT_MENU_ITEM	= FIRST_MENU_ID + 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);		
		
	}

	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// onPrepareOptionsMenu runs every time the menu is about to show. Without the clear, the
		// four items would be added again on each opening.
		menu.clear();
		menu.add(Menu.NONE, ABOUT_MENU_ITEM, Menu.NONE, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, CONFIGURE_MENU_ITEM, Menu.NONE, R.string.menu_settings).setIcon(R.drawable.menu_settings);
		menu.add(Menu.NONE, RECENT_CALL_MENU_ITEM, Menu.NONE, R.string.menu_recentcalls).setIcon(android.R.drawable.ic_menu_call);
	  menu.add(Menu.NONE, EXIT_MENU_ITEM, Menu.NONE, R.string.menu_exit).setIcon(android.R.drawable.ic_menu_call);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The superclass result is returned unchanged, even for the ids handled below.
		boolean result = super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
			case CONFIGURE_MENU_ITEM:
				Intent myIntent = new Intent(this, Settings.class);
				startActivity(myIntent);
				break;
			case ABOUT_MENU_ITEM:
			Intent aboutIntent = new Intent(this, About.class);
				startActivity(aboutIntent);
				break;
			case RECENT_CALL_MENU_ITEM:
				// This item does not open a list of calls. It passes the fixed sip: URI to
				// whichever activity handles ACTION_CALL for that scheme.
				String url = "sip:sampleacct";
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
				startActivity(intent);		
				break;
			case EXIT_MENU_ITEM:
				finish();
				break;
		}
		return result;
	
	}

}
