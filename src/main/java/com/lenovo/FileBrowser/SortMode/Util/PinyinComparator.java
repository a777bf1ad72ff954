/*
 * Orders items by their sort letter only, with "#" ahead of letters and "@" after them; equal
 * letters return 0 so a stable sort keeps their earlier name order.
 */
package com.lenovo.FileBrowser.SortMode.Util;

import com.lenovo.common.util.ListItem;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class PinyinComparator implements Comparator<ListItem> {

	private Collator collator = Collator.getInstance(Locale.CHINA);

	public PinyinComparator() {

	}

	@Override 
	public int compare(ListItem o1, ListItem o2) {
		String str1 = o1.getSortLetters();
		String str2 = o2.getSortLetters();
		// equal letters keep the earlier name order
		if (str1.equals(str2)) {
			return 0;
		}
		// These checks run before the collator, so "#" and "@" are placed at the ends regardless
		// of how the collator would rank them.
		if (str1.equals("@") || str2.equals("#")) {
			return 1;
		} else if (str1.equals("#") || str2.equals("@")) {
			return -1;
		} else {
			return collator.compare(str1, str2);
		}
	}

}
