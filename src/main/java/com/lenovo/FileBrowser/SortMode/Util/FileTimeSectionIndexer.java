/*
 * Maps date-label groups to list positions for fast scrolling. It takes labels in list order plus
 * a count per label and precomputes each group's first position as a running sum. Lookups then go
 * from a section to its start, or from a position back to its section.
 */
package com.lenovo.FileBrowser.SortMode.Util;

import android.widget.SectionIndexer;

import java.util.Arrays;
import java.util.Map;

public class FileTimeSectionIndexer implements SectionIndexer {

	private final String[] mTimes;
	private final Integer[] mPositions;
	private final int mCount;

	public FileTimeSectionIndexer(String[] times, Map<String, Integer> map) {
		if (times == null || map == null) {
			throw new NullPointerException();
		}

		if (times.length != map.size()) {
			throw new IllegalArgumentException(
					"The times and counts arrays must have the same length");
		}

		mTimes = times;
		mPositions = new Integer[times.length];
		// Running sum of counts; counts 2, 3, 1 give starts 0, 2, 5 and mCount 6.
		int position = 0;
		int i = 0;
		while (i < times.length) {
			int count = map.get(times[i]);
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
		return mTimes;
	}

	public int getPositionForSection(int section) {
		return ((section >= 0) && (section < mTimes.length)) ? mPositions[section]
				: -1;
	}

	public int getSectionForPosition(int position) {
		if ((position < 0) || (position >= mCount)) {
			return -1;
		}

		// A miss returns -(insertion point)-1, so -index-2 is the group starting before position;
		// position 3 gives -3, so section 1.
		int index = Arrays.binarySearch(mPositions, position);

		return index < 0 ? (-index - 2) : index;
	}

}
