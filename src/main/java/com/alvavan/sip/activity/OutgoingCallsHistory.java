/*
 * Restricts the inherited call-history screen to outgoing calls, loading them through the call
 * manager's call log each time the screen resumes, and adds a clear action that deletes those
 * events and closes the screen.
 */
package com.alvavan.sip.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;

public class OutgoingCallsHistory extends AllCallsHistory {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume lets calls placed while the screen was hidden show up when it
        // returns.
        initialise();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_clear:
                // Clears only outgoing events, then finishes rather than redrawing an empty list.
                SunnoFactory.getCallMgr().getCallLog().clearOutgoingEvents();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void initialise () {
        cursor = SunnoFactory.getCallMgr().getCallLog().getOutgoingEvents(FROM);
        showEvents (cursor);
    }

}
