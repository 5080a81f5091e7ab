/*
 * Lets the user pick one phone number from the device contacts and hands it back to the calling
 * activity. The list shows contact names from PhoneContact3, and show reloads it on every edit of
 * the search field. Tapping a row asks PhoneContact3 for that contact's numbers, stores them in
 * results and opens a single-choice dialog built from that array. Choosing a number returns
 * RESULT_OK with the number in the "target" extra and finishes. The menu items and the back key
 * finish without setting a result.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.alvavan.sunno.R;
import com.alvavan.util.GenericItemAdaptor;
import com.alvavan.util.PhoneContact3;

import java.util.ArrayList;
import java.util.Vector;

public class GetContact2 extends Activity implements DialogInterface.OnKeyListener, AdapterView.OnItemClickListener
{
	public static final int FIRST_MENU_ID = Menu.FIRST;
	public static final int DONE_MENU_ITEM = Menu.FIRST + 1;
	public static final int CANCEL_MENU_ITEM = Menu.FIRST + 2;
	private ListView	contactView;
	private EditText	search;
	private String[]	results;
	private GenericItemAdaptor	adaptor;

	private ArrayList<String> allNames;
	private ArrayList<String[]> contacts;
	private static final int	DIALOG_PHONE_SELECTION	= 55;
	
	private boolean				showPhone;
	private boolean				showEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list);

		contactView = (ListView) findViewById(R.id.listview);
		contactView.setOnItemClickListener(this);
		
		search = (EditText) findViewById(R.id.search);
		// Exactly one callback reloads the list on each edit: onTextChanged filters by the trimmed
		// text while it is non-empty, and afterTextChanged reloads the full list once the text is
		// blank, for example after the last letter is deleted.
		search.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				if (search.getText().toString().trim().length() == 0)
					show(null);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String name = search.getText().toString().trim();
				if(name.length() > 0) {
					show(name);
				}
			}
		});

		// A null name loads the unfiltered list before the user types anything.
		show(null);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
			// Done and Cancel behave the same. Neither calls setResult, so the caller gets
			// Android's default RESULT_CANCELED.
			case DONE_MENU_ITEM:
				finish();
				break;
			case CANCEL_MENU_ITEM:
				finish();
				break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, DONE_MENU_ITEM, Menu.NONE, "Done").setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, CANCEL_MENU_ITEM, Menu.NONE, "Cancel").setIcon(R.drawable.menu_settings);
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				finish();
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog;
		switch (id)
		{
			case DIALOG_PHONE_SELECTION:
				// The builder copies the current results array into the dialog when it is created.
				// Later changes to results only appear after the dialog is removed and built
				// again.
				dialog = new AlertDialog.Builder(this).setTitle("Contacts").setOnKeyListener(this) 
						.setSingleChoiceItems(results, 0, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								Intent intent = new Intent();
								// whichButton is the index of the tapped row, so it indexes the
								// same results array the dialog was built from.
								intent.putExtra("target", results[whichButton]);
								setResult(Activity.RESULT_OK, intent);
								finish();
							}
						}).create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		boolean result;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Back inside the dialog only discards the dialog, and returning true consumes the
				// key so the activity stays open.
				removeDialog(DIALOG_PHONE_SELECTION);
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position is used as an index into contacts, which relies on the list rows being in the
		// same order as contacts from the latest show call.
		Vector<String> phones = PhoneContact3.getPhoneNumbers(this, contacts.get(position));		
		results = new String[phones.size()];
		results = phones.toArray(results);			
		// showDialog reuses a cached dialog for the same id. Removing it first forces
		// onCreateDialog to run again with this contact's numbers instead of the previous
		// contact's.
		removeDialog(DIALOG_PHONE_SELECTION);
		showDialog(DIALOG_PHONE_SELECTION);
	}
	
	private void show(String name) {
		contacts = PhoneContact3.getContacts(this, name);
		allNames = PhoneContact3.getAllNames(contacts);
		String[] nameArray = new String[allNames.size()];
		String[] namesToShow = allNames.toArray(nameArray);					
		// The adaptor is created and attached only on the first call. Later calls swap its data in
		// place and notify the list, so the ListView keeps the same adapter.
		if (adaptor == null)
		{
			adaptor = new GenericItemAdaptor(this, namesToShow, 
					null, null, null);
			contactView.setAdapter(adaptor);
		}
		else {
			adaptor.setOptions(namesToShow, null, null, null);
			adaptor.notifyDataSetChanged();
		}		
	}
}
