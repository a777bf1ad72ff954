package com.lenovo.FileBrowser.SortMode.View;

import android.view.View;
import android.view.ViewGroup;

/**
 * An adapter whose items fall into groups: items with the same header id share one header view.
 */
public interface StickyGridHeadersSimpleAdapter {

	long getHeaderId(int position);

	View getHeaderView(int position, View convertView, ViewGroup parent);
}
