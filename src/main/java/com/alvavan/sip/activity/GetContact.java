/*
 * Lets the user pick a contact's phone number or e-mail and returns it to the caller. show queries
 * contacts by the search text, through PhoneContact on SDK 7 and below or PhoneContact2 above
 * that, and fills the list with their names. Tapping a name makes onItemClick gather that
 * contact's non-empty phone slots and, if requested, its e-mails into results. The single-choice
 * dialog built in onCreateDialog then returns the chosen entry as the "target" extra with
 * RESULT_OK. contacts must stay aligned with the list rows, because a tapped position indexes into
 * it.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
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
import com.alvavan.util.PhoneContact;
import com.alvavan.util.PhoneContact2;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GetContact extends Activity implements DialogInterface.OnKeyListener,
		AdapterView.OnItemClickListener {
	public static final int FIRST_MENU_ID = Menu.FIRST;
	public static final int DONE_MENU_ITEM = Menu.FIRST + 1;
	public static final int CANCEL_MENU_ITEM = Menu.FIRST + 2;

	/**
	 * Read from the "phone" and "email" intent extras, which default to true and false.
	 */
	private boolean showPhone;
	private boolean showEmail;
	private static final int DIALOG_PHONE_SELECTION = 55;
	/**
	 * Rows from the most recent show call, in list order; info[0] is passed as the key to
	 * getEmail.
	 */
	private ArrayList<String[]> contacts;
	private ArrayList<String> allNames;
	private String[] results;
	private EditText search;
	private GenericItemAdaptor adaptor;
	private ListView contactView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list);

		showPhone = getIntent().getBooleanExtra("phone", true);
		showEmail = getIntent().getBooleanExtra("email", false);

		contactView = (ListView) findViewById(R.id.listview);
		contactView.setOnItemClickListener(this);
		search = (EditText) findViewById(R.id.search);
		// Each change with non-blank text re-queries by that text, and clearing the box lists
		// everything again.
		search.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (search.getText().toString().trim().length() == 0)
					show(null);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String name = search.getText().toString().trim();
				if (name.length() > 0)
					show(name);
			}
		});

		show(null);

	}

	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The list is reloaded on every resume so it reflects the current search text and contact
		// data.
		String name = search.getText().toString().trim();
		if (name.length() > 0)
			show(name);
		else
			show(null);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// dismissDialog throws if the dialog was never shown, and that exception is ignored here.
		try {
			dismissDialog(DIALOG_PHONE_SELECTION);
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class result is returned even for items handled below.
		boolean result = super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case DONE_MENU_ITEM:
		case CANCEL_MENU_ITEM:
			finish();
			break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, DONE_MENU_ITEM, Menu.NONE, "Done").setIcon(
				android.R.drawable.ic_menu_info_details);
		menu
				.add(Menu.NONE, CANCEL_MENU_ITEM, Menu.NONE, "Cancel").setIcon(
						R.drawable.menu_settings);

		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Finishing without setResult leaves the caller with RESULT_CANCELED.
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog d = null;

		switch (id) {
		case DIALOG_PHONE_SELECTION:
			// The first entry starts checked, and tapping any entry returns it at once and closes
			// the picker.
			d = new AlertDialog.Builder(GetContact.this).setTitle("Contacts")
					.setOnKeyListener(this).setSingleChoiceItems(results, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent();
									intent
											.putExtra("target",
													results[whichButton]);
									setResult(Activity.RESULT_OK, intent);
									finish();
								}
							}).create();
			break;
		}

		return d;
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back inside the dialog only removes the dialog; the contact list stays open.
			removeDialog(DIALOG_PHONE_SELECTION);
			result = true;
			break;
		}

		return result;
	}

	// Collects the picked contact's phone numbers and e-mails and offers them for selection
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// This local list shadows the results field until it is copied into the field below.
		Vector results = new Vector();

		// A position past the end of contacts leaves the list empty, so an empty dialog is shown.
		if (position < contacts.size()) {
			String[] info = contacts.get(position);

			if (showPhone) {
				// phone numbers are stored in slots 3 to 6
				for (int i = 0; i != 4; i++)
					if (info[i + 3] != null
							&& !info[i + 3].equals(""))
						results.add(info[i + 3]);
			}

			if (showEmail) {
				// Build.VERSION.SDK is a string, so it is parsed before comparing against 7.
				if (Integer.parseInt(Build.VERSION.SDK) <= 7) {
					List<String> emails = PhoneContact.getEmail(this, info[0]);
					for (String addr : emails)
						results.add(addr);
				} else {
					List<String> emails = PhoneContact2
							.getEmail(this, info[0]);
					for (String addr : emails)
						results.add(addr);
				}
			}
		}

		this.results = new String[results.size()];
		this.results = (String[]) results.toArray(this.results);
		// Managed dialogs are cached per id; removing it first makes onCreateDialog rebuild it
		// with the new results.
		removeDialog(DIALOG_PHONE_SELECTION);
		showDialog(DIALOG_PHONE_SELECTION);
	}

	/**
	 * query is null when the search box is blank; contacts and allNames are both replaced on every
	 * call.
	 */
	private void show(String query) {
		String list[] = null;

		if (Integer.parseInt(Build.VERSION.SDK) <= 7) {
			contacts = PhoneContact.getContacts(this, query);
			allNames = PhoneContact.getAllNames(contacts);
		} else {
			contacts = PhoneContact2.getContacts(this, query);
			allNames = PhoneContact2.getAllNames(contacts);
		}
		list = new String[allNames.size()];
		list = allNames.toArray(list);

		// The adaptor is created once and afterwards updated in place and told to redraw.
		if (adaptor == null) {
			adaptor = new GenericItemAdaptor(this, list, null, null, null);
			contactView.setAdapter(adaptor);
		} else {
			adaptor.setOptions(list, null, null, null);
			adaptor.notifyDataSetChanged();
		}

	}

}
