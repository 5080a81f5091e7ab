/*
 * Binds call-log cursor rows to generic list items. The type column selects the icon, the phone
 * column fills the main text, and the time column is shown as a localized date. Column indexes are
 * resolved once in the constructor, and rows are inflated from one layout.
 */
package com.alvavan.sip.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavan.sunno.R;

import java.util.Date;

public class CallLogCursorAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	/**
	 * Looked up once, so every cursor given to this adapter must have the "type", "time" and
	 * "phone" columns.
	 */
	private int typeIndex;
	private int timeIndex;
	private int phoneIndex;
	/**
	 * The type value is used directly as an index: 0 is outgoing, 1 is incoming and 2 is missed.
	 * Only those three values are valid.
	 */
	private int images[];

	public CallLogCursorAdapter(Context context, Cursor c) {
		super(context, c);
		typeIndex = c.getColumnIndex("type");
		timeIndex = c.getColumnIndex("time");
		phoneIndex = c.getColumnIndex("phone");
		mInflater = LayoutInflater.from(context);
		images = new int[] { R.drawable.icon_outgoingcalls,
				R.drawable.icon_incomingcalls,
				R.drawable.icon_missedcall_notification };
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ImageView image = (ImageView) view
				.findViewById(R.id.genericListImageView);
		long type = cursor.getLong(typeIndex);
		image.setImageResource(images[(int) type]);

		TextView name = (TextView) view
				.findViewById(R.id.genericListTextView);
		TextView time = (TextView) view
				.findViewById(R.id.genericListInfoTextView);
		
		name.setText(cursor.getString(phoneIndex));

		long lTime = cursor.getLong(timeIndex);
		// The time column is milliseconds since the epoch, as Date(long) expects.
		Date date = new Date(lTime);
		time.setText(date.toLocaleString());

		time.setVisibility(View.VISIBLE);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list attaches the returned row itself.
		return mInflater.inflate(R.layout.generic_list_item, parent, false);
	}

}
