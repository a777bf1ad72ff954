package com.lenovo.FileBrowser.category;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Plain text row used as a list header (e.g. the tip above the SD card guide list): a TextView
 * with the usual list padding of 16dp at the sides and 12dp above and below.
 */
public class CommonTextView extends TextView {

	public CommonTextView(Context context) {
		super(context);
		init();
	}

	private void init() {
		int side = dp(16);
		int vertical = dp(12);
		setPadding(side, vertical, side, vertical);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
