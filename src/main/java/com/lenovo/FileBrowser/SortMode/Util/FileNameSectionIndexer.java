package com.lenovo.FileBrowser.SortMode.Util;

import android.widget.SectionIndexer;

/**
 * Maps list positions to letter groups ("#", "A" .. "Z") and back. It assumes each letter's items
 * sit together, in sections order, and counts[i] is the number of items under sections[i].
 */
public class FileNameSectionIndexer implements SectionIndexer {

	private final String[] mSections;
	private final int[] mPositions;
	private final int mCount;

	public FileNameSectionIndexer(String[] sections, int[] counts) {
		if (sections == null || counts == null) {
			throw new NullPointerException();
		}

		if (sections.length != counts.length) {
			throw new IllegalArgumentException(
					"The sections and counts arrays must have the same length");
		}

		mSections = sections;
		// Positions are running start offsets; an empty letter gets -1. Counts 2, 0, 3 give
		// 0, -1, 2, and mCount is 5.
		mPositions = new int[counts.length];
		int position = 0;
		for (int i = 0; i < counts.length; i++) {
			if (counts[i] == 0) {
				mPositions[i] = -1;
			} else {
				mPositions[i] = position;
				position += counts[i];
			}
		}
		mCount = position;
	}

	public Object[] getSections() {
		return mSections;
	}

	public int getPositionForSection(int section) {
		return ((section >= 0) && (section < mSections.length)) ? mPositions[section]
				: -1;
	}

	public int getSectionForPosition(int position) {
		if ((position < 0) || (position >= mCount)) {
			return -1;
		}

		// Empty letters hold -1, so the array is not sorted and is walked instead: the answer is
		// the last non-empty letter that starts at or before the position.
		int section = -1;
		for (int i = 0; i < mPositions.length; i++) {
			if (mPositions[i] == -1) {
				continue;
			}
			if (mPositions[i] > position) {
				break;
			}
			section = i;
		}
		return section;
	}

}
