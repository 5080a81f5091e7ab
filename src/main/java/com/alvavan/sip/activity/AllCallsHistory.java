/*
 * Lists every call-log event and redials a tapped entry. Each onResume re-queries the call log
 * through initialise, which builds a new CallLogCursorAdapter and closes the cursor of the adapter
 * it replaces, so returning to the tab shows current rows. The options menu clears the whole log
 * and closes the screen. A tap reads the row's phone and onnet columns, starts a call and
 * finishes.
 */
package com.alvavan.sip.activity;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;

public class AllCallsHistory extends ListActivity {

	protected Cursor cursor;

	/**
	 * CursorAdapter needs "_id". CallLogCursorAdapter reads "type", "phone" and "time", and
	 * onListItemClick reads "onnet".
	 */
	protected String[] FROM = { "_id", "type", "onnet", "phone", "time" };
	private CallLogCursorAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initialise();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_clear, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_clear:
			SunnoFactory.getCallMgr().getCallLog().clearAllEvents();
			finish();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;

	}

	protected void initialise() {
		cursor = SunnoFactory.getCallMgr().getCallLog().getAllEvents(FROM);
		showEvents(cursor);
	}

	/**
	 * The old adapter's cursor is closed only after the new adapter is installed, so the list is
	 * never left bound to a closed cursor. On the first call, old is null and nothing is closed.
	 */
	protected void showEvents(Cursor cursor) {
		CallLogCursorAdapter old = adapter;
		adapter = new CallLogCursorAdapter(this, cursor);
		setListAdapter(adapter);
		if (old != null)
			old.getCursor().close();
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // CursorAdapter.getItem returns the shared cursor already moved to this row, so the column
        // reads below refer to the tapped entry.
        Cursor c = (Cursor) adapter.getItem(position);
        String phoneNo = c.getString(c.getColumnIndex("phone"));

        Log.e("AllCallsHistory", "CallLog: "
                + c.getString(c.getColumnIndex("onnet")));

        // An onnet value of "0" selects "offnet". Any other value selects "onnet".
        String onnet = (c.getString(
                c.getColumnIndex("onnet")).equals("0") ? "offnet"
                : "onnet");
        boolean here = true;

        SunnoFactory.makeCall(this, phoneNo, onnet, here);
        finish();
    }
}
