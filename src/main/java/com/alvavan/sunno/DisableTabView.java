/*
 * Builds an inert tab indicator from the tab layout. The view is disabled and unclickable, the
 * image is shown in its selected state, and the label is drawn in dark gray.
 */
package com.alvavan.sunno;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DisableTabView extends LinearLayout {

	/** Creates a new instance. */
	public DisableTabView(Context context, int image, String tabLabel) {
		super(context);
		inflate(context, R.layout.tab, this);
		setEnabled(false);
		setClickable(false);

		ImageView imageView = (ImageView) findViewById(R.id.tabImageView);
		imageView.setImageResource(image);
		imageView.setSelected(true);
		TextView tv = (TextView) findViewById(R.id.tabTextView);
		tv.setTextColor(Color.DKGRAY);
		tv.setText(tabLabel);
	}
}
