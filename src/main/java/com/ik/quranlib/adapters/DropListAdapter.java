/*
 * Array adapter that can report the widest row text, for sizing a drop-down list.
 */
package com.ik.quranlib.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.ik.quranlib.R;

public class DropListAdapter extends ArrayAdapter<String> {

	private int maxWidth = -1;
	private final Context context;
	private static final int MAX_ELEMENTS_COMPUTE = 10;

	public DropListAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
	}

	public int getMaxWidth() {
		// Only lists of under ten entries are measured, each text view with an unspecified spec
		// (0, 0); maxWidth only grows, and it stays -1 for longer lists never measured.
		if (getCount() < MAX_ELEMENTS_COMPUTE) {
			View view = null;
			FrameLayout fakeParent = new FrameLayout(context);
			for (int index = 0; index < getCount(); index++) {
				view = getView(index, view, fakeParent).findViewById(R.id.text);
				view.measure(0, 0);
				int width = view.getMeasuredWidth();
				if (width > maxWidth) {
					maxWidth = width;
				}
			}
		}
		return maxWidth;
	}

}
