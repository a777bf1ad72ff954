/*
 * Maps extension groups to list positions for fast scrolling. It takes types in list order plus a
 * count per type and stores each group's first position as a running sum. Lookups then go from a
 * section to its start, or from a position back to its section.
 */
package com.lenovo.FileBrowser.SortMode.Util;

import android.widget.SectionIndexer;

import java.util.Arrays;
import java.util.Map;

public class FileTypeSectionIndexer implements SectionIndexer {

	private final String[] mTypes;
	private final Integer[] mPositions;
	private final int mCount;

	public FileTypeSectionIndexer(String[] types, Map<String, Integer> map) {
		if (types == null || map == null) {
			throw new NullPointerException();
		}

		if (types.length != map.size()) {
			throw new IllegalArgumentException(
					"The types and counts arrays must have the same length");
		}

		mTypes = types;
		mPositions = new Integer[types.length];
		// Counts 4, 1, 2 give starts 0, 4, 5 and mCount 7.
		int position = 0;
		int i = 0;
		while (i < types.length) {
			int count = map.get(types[i]);
			if (count == 0) {
				mPositions[i] = -1;
			} else {
				mPositions[i] = position;
				position += count;
			}
			i++;
		}
		mCount = position;
	}

	public Object[] getSections() {
		return mTypes;
	}

	public int getPositionForSection(int section) {
		return ((section >= 0) && (section < mTypes.length)) ? mPositions[section]
				: -1;
	}

	public int getSectionForPosition(int position) {
		if ((position < 0) || (position >= mCount)) {
			return -1;
		}

		// An exact hit is a group start; otherwise -index-2 picks the previous group, so position
		// 6 gives insertion point 3, result -4, and section 2.
		int index = Arrays.binarySearch(mPositions, position);

		return index < 0 ? (-index - 2) : index;
	}

}
