/*
 * Orders items newest first by time truncated to whole seconds, so items within the same second
 * compare equal and keep their prior order.
 */
package com.lenovo.FileBrowser.SortMode.Util;

import com.lenovo.common.util.ListItem;

import java.util.Comparator;

public class TimeComparator implements Comparator<ListItem> {

	public TimeComparator() {

	}

	public int compare(ListItem o1, ListItem o2) {
		long filetime1 = o1.getTime() / 1000;
		long filetime2 = o2.getTime() / 1000;
		if (filetime1 > filetime2) {
			return -1;
		} else if (filetime1 < filetime2) {
			return 1;
		} else {
			return 0;
		}
	}

}
