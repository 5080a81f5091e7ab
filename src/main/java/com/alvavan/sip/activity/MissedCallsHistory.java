/*
 * Restricts the inherited call-history screen to missed calls by overriding initialise to load
 * missed events from the call log, and adds a clear action that deletes those events and closes
 * the screen.
 */
package com.alvavan.sip.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;

public class MissedCallsHistory extends AllCallsHistory {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initialise () {
        // FROM and cursor come from AllCallsHistory; the cursor is kept in the inherited field
        // before showEvents displays it.
        cursor = SunnoFactory.getCallMgr().getCallLog().getMissedEvents(FROM);
        showEvents (cursor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case R.id.menu_clear:
            SunnoFactory.getCallMgr().getCallLog().clearMissedEvents();
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

}
