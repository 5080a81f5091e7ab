/*
 * Lets the user pick a call option and a call-intercept mode and saves both to the user. The
 * option list always has "Voip" and adds "Callback" only when the callback feature is enabled.
 * Both spinners are preselected from the user's stored values, and the button saves the selected
 * positions and closes.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.alvavan.sip.User;
import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;
import com.alvavan.sunno.SunnoFeatures;

public class CallSettings extends Activity implements View.OnClickListener {
    
    Button saveButton;
    Spinner optionSpinner, modeSpinner;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_settings);
        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);

        SunnoFeatures dss = SunnoFeatures.getInstance();
        boolean callback = dss.isFeatureEnable("callback");
        Log.e("SettingsServer", "callback: " + callback);
        // Two entries when callback is enabled, otherwise one.
        String optionItems[] = new String[callback ? 2 : 1];
        optionItems[0] = "Voip";
        if (callback)
            optionItems[1] = "Callback";
        optionSpinner = (Spinner) findViewById(R.id.callTypeSpinner);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, optionItems);
        typeAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        optionSpinner.setAdapter(typeAdapter);
        
        String modeItems[] = getResources().getStringArray(R.array.call_intercept_modes);
        modeSpinner = (Spinner) findViewById(R.id.callModeSpinner);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, modeItems);
        modeAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(modeAdapter);
        
        // Get saved state
        int callOption = 0;
        int callMode = 0;
        {
            final User user = SunnoFactory.getUser();
            if (user != null) {
                // The stored option's ordinal is clamped to the list. For example, a stored
                // ordinal of 1 with callback disabled (length 1) selects 0.
                callOption = user.getCallOption().ordinal();
                if (callOption >= optionItems.length)
                    callOption = optionItems.length - 1;
                // The mode ordinal is used as the spinner position as-is, so the mode array
                // resource must follow the call mode enum's order.
                callMode = user.getCallMode().ordinal();
            }
        }
        optionSpinner.setSelection(callOption);
        modeSpinner.setSelection(callMode);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public void onClick(View v) {
		// ArrayAdapter's item id is the position, so these are the selected indexes, passed on as
		// option and mode ordinals.
		long option = optionSpinner.getSelectedItemId();
		long mode = modeSpinner.getSelectedItemId();
		final User user = SunnoFactory.getUser();
		if (user != null) {
		    user.saveCallTypeMode((int)option, (int)mode);
		}
		// The screen closes even when there is no user and nothing was saved.
		finish();
	}
}
