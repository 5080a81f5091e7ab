/*
 * Feeds a list view from parallel arrays indexed by position: the titles set the row count, while
 * details, images and enabled flags are optional and may each be null. setOptions replaces all
 * four arrays at once, and getView fills a generic_list_item row from them.
 */
package com.alvavan.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavan.sunno.R;

public class GenericItemAdaptor extends BaseAdapter {
	private String[] options;
	private String[] details;
	private int[] images;
	private boolean[] enables;
	private LayoutInflater inflater;

	@Override
	public boolean areAllItemsEnabled() {
		// A null enables array means every row is enabled.
		return enables == null;
	}

	@Override
	public boolean isEnabled(int position) {
		return enables != null ? enables[position] : true;
	}

	public GenericItemAdaptor(Context context, String[] options, String[] details, int[] images, boolean[] enables) {
		super();
		setOptions(options, details, images, enables);
		inflater = LayoutInflater.from(context);
	}

	public void setOptions(String[] options, String[] details, int[] images, boolean[] enables) {
		this.options = options;
		this.details = details;
		this.images = images;
		this.enables = enables;
	}

	@Override
	public int getCount() {
		return options == null ? 0 : options.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the title string.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.generic_list_item, parent, false);
		}

		// When images is null the image view is left as it was.
		if (images != null) {
			ImageView imageView = (ImageView) view.findViewById(R.id.genericListImageView);
			imageView.setImageResource(images[position]);
		}
		TextView textView = (TextView) view.findViewById(R.id.genericListTextView);
		if (options[position] != null) {
			textView.setText(options[position]);
			if (enables != null)
				textView.setEnabled(enables[position]);
		}

		TextView info_textView = null;
		// The info line is shown only for a non-null detail and hidden otherwise, so a recycled
		// row does not keep another row's text.
		if (details != null && details[position] != null) {
			info_textView = (TextView) view.findViewById(R.id.genericListInfoTextView);
			info_textView.setText(details[position]);
			info_textView.setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.genericListInfoTextView).setVisibility(View.GONE);
		}

		return view;
	}
}
