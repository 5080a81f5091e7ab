/*
 * Inflates R.layout.tab into this LinearLayout and fills its image and text views with the given
 * icon resource and label.
 */
package com.alvavan.sunno;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabView extends LinearLayout
{
    public TabView(Context context, int iconid, String text)
    {
        super(context);
        inflate(context, R.layout.tab, this);
        ImageView imageView = (ImageView) findViewById(R.id.tabImageView);
        imageView.setImageResource(iconid);
        TextView textView = (TextView) findViewById(R.id.tabTextView);
        textView.setText(text);
    }
}
