/*
 * Orders items by lowercased display name with a Chinese-locale Collator, so the order follows
 * that locale's collation rules rather than raw char values.
 */
package com.lenovo.FileBrowser.SortMode.Util;

import com.lenovo.common.util.ListItem;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class NameComparator implements Comparator<ListItem> {

	private Collator collator = Collator.getInstance(Locale.CHINA);

	public NameComparator() {

	}

	public int compare(ListItem t1, ListItem t2) {
		return collator.compare(t1.getText().toLowerCase(), t2.getText()
				.toLowerCase());
	}

}
