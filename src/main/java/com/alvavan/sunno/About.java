/*
 * Builds the about screen when the activity is created: it inflates the about layout, then fills
 * its four text views from string resources, with "Version " put before the version string.
 */
package com.alvavan.sunno;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the application name, its version, the company and the copyright.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before the findViewById lookups below, which would return null
		// without it.
		setContentView(R.layout.about);
		setTitle(R.string.app_about);

		((TextView) findViewById(R.id.widget30)).setText(R.string.app_name);
		((TextView) findViewById(R.id.widget31)).setText("Version " + getString(R.string.app_ver));
		((TextView) findViewById(R.id.widget32)).setText(R.string.company_name);
		((TextView) findViewById(R.id.widget33)).setText(R.string.copyright_string);
	}
}
