/*
 * Puts files before directories. Among files, those without an extension come first; the rest
 * order by extension and then by name within an extension. Directories order by name alone. Every
 * name and extension comparison is lowercased with a Chinese-locale Collator and has its arguments
 * swapped, giving descending order.
 */
package com.lenovo.FileBrowser.SortMode.Util;

import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.ListItem;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class TypeComparator implements Comparator<ListItem> {

	private Collator collator = Collator.getInstance(Locale.CHINA);

	public TypeComparator() {

	}

	public int compare(ListItem o1, ListItem o2) {
		// The -1 start value is overwritten in every branch.
		int result = -1;
		boolean bIsDir1 = o1.getIsDir();
		boolean bIsDir2 = o2.getIsDir();

		if (bIsDir1 && bIsDir2) {
			result = this.compareItemsByFileName(o1, o2);
		} else if (bIsDir1 == bIsDir2) {
			String name1 = o1.getText();
			String name2 = o2.getText();
			String ext1 = FileStr.getFileNameExt(name1);
			String ext2 = FileStr.getFileNameExt(name2);
			if (ext1 == null && ext2 != null) {
				result = -1;
			} else if (ext1 != null && ext2 == null) {
				result = 1;
			} else if (ext1 == null && ext2 == null) {
				result = collator.compare(name2.toLowerCase(),
						name1.toLowerCase());
			} else {
				if (ext1.equalsIgnoreCase(ext2)) {
					result = collator.compare(name2.toLowerCase(),
							name1.toLowerCase());
				} else {
					result = collator.compare(ext2.toLowerCase(),
							ext1.toLowerCase());
				}
			}
		} else if (bIsDir1) {
			result = 1;
		} else {
			result = -1;
		}

		return result;
	}

	private int compareItemsByFileName(ListItem item1, ListItem item2) {
		return collator.compare(item2.getText().toLowerCase(), item1.getText()
				.toLowerCase());
	}

}
