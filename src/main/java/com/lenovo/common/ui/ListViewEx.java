package com.lenovo.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView carrying the shared flag that LinearLayoutEx and LinearLayoutCategory read: while it is
 * false (the default) those layouts keep touches for themselves instead of passing them to their
 * children.
 */
public class ListViewEx extends ListView {

	public static boolean sListViewDispatchTouch = false;

	public ListViewEx(Context context) {
		super(context);
	}

	public ListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
