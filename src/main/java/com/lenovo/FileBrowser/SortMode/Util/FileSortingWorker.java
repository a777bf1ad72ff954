/*
 * Sorts a shared list of file items in the background, configured by setters before work runs.
 * work picks a strategy from the sort order: names get section counts per letter, times get date
 * groups with section numbers written into items, and types get extension groups. Any other order
 * falls back to FileCompare. Sorting and the highlight-name setter lock the list itself. onFinish
 * clears the cancel and background flags and posts an "update_sort_over" message through the
 * inherited handler.
 */
package com.lenovo.FileBrowser.SortMode.Util;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.SectionIndexer;

import com.lenovo.common.util.FBProgressWorker;
import com.lenovo.common.util.FileCompare;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.ListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileSortingWorker extends FBProgressWorker {

	/**
	 * Set from other threads through onCancel and onBackgroud; both are null after onFinish, so
	 * the getters then return false and the setters do nothing.
	 */
	private AtomicBoolean mCancelAtomic;
	private AtomicBoolean mBackgroudAtomic;
	private List<ListItem> mFileList;
	private FileCompare.sortOrder mSortOrder = FileCompare.sortOrder.fileCom_name;
	private String mHighLightName;
	/**
	 * Sent as the "update_sort_over" value in onFinish; no code in this class assigns it, so it
	 * stays -1.
	 */
	private int mHighLightSize = -1;
	private boolean bIsAsec = false;
	private SectionIndexer mFileSectionIndexer;
	/**
	 * "#" is at index 0 and A–Z at 1–26, in the same order as sections, so indexOf on a sort
	 * letter gives its slot in counts.
	 */
	private static final String ALL_CHARACTER = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Holds the per-group item counts from the latest time or type sort; name sorts leave it
	 * unchanged.
	 */
	private Map<String, Integer> mMap = new HashMap<String, Integer>();
	private int[] counts;
	/**
	 * Distinct sort letters in order of first appearance in the sorted list.
	 */
	private List<String> letters = new ArrayList<String>();
	private String[] sections = { "#", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z" };

	public FileSortingWorker(List<ListItem> fileList) {
		this.mCancelAtomic = new AtomicBoolean(false);
		this.mBackgroudAtomic = new AtomicBoolean(false);
		this.mFileList = fileList;

	}

	public void setHighLightName(String highName) {
		synchronized (mFileList) {
			mHighLightName = highName;
		}
	}

	public void setIsCleanMode(boolean isCleanMode) {
	}

	public boolean isReady() {
		return false;
	}

	public void setIsAsec(boolean isAsec) {
		bIsAsec = isAsec;
	}

	public void setSortOrder(FileCompare.sortOrder so) {
		mSortOrder = so;
	}

	public SectionIndexer getSectionIndexer() {
		return mFileSectionIndexer;
	}

	public Map<String, Integer> getMap() {
		return mMap;
	}

	public List<String> getLetters() {
		return letters;
	}

	public boolean isBackgroud() {
		boolean bResult = false;
		if (mBackgroudAtomic != null) {
			bResult = mBackgroudAtomic.get();
		}
		return bResult;
	}

	public boolean isCancel() {
		boolean bResult = false;
		if (mCancelAtomic != null) {
			bResult = mCancelAtomic.get();
		}
		return bResult;
	}

	public void onBackgroud() {
		if (mBackgroudAtomic != null) {
			mBackgroudAtomic.set(true);
		}
	}

	public void onCancel() {
		if (mCancelAtomic != null) {
			mCancelAtomic.set(true);
		}

	}

	/**
	 * The flags are nulled before the message is posted, so later isCancel and isBackgroud calls
	 * read false.
	 */
	public void onFinish() {
		mCancelAtomic = null;
		mBackgroudAtomic = null;
		Bundle localBundle = new Bundle();
		localBundle.putString("update_sort_over", String.valueOf(mHighLightSize));
		Message localMessage = this.mHandler.obtainMessage();
		localMessage.setData(localBundle);
		this.mHandler.sendMessage(localMessage);
	}

	public void work(Context paramContext) {

		if (this.mFileList != null) {
			FileCompare myFileCom = new FileCompare();
			myFileCom.setIsAsec(bIsAsec);
			myFileCom.setSortOrder(mSortOrder);

			// Only the first item's parent is checked; if it equals either root folder constant,
			// the fallback comparator is told it is sorting a root directory.
			if (mFileList.size() > 0) {
				String path = new File(mFileList.get(0).getCompleteText())
						.getParent();
				if (!TextUtils.isEmpty(path)
						&& (path.equals(FileGlobal.sROOTFOLDER) || path
								.equals(FileGlobal.sROOTFOLDER2))) {
					myFileCom.setIsRootDir(true);
					myFileCom.setRootDir(path);
				}
			}

			try {
				// Uses the same monitor as setHighLightName, so the highlight name cannot change
				// mid-sort.
				synchronized (mFileList) {
					System.currentTimeMillis();
					if (mSortOrder == FileCompare.sortOrder.fileCom_name) {
						// Sort Name
						Collections.sort(mFileList, new NameComparator());
						// Collections.sort is stable and PinyinComparator returns 0 for equal
						// letters, so items sharing a letter keep the collator name order from the
						// first pass.
						Collections.sort(mFileList, new PinyinComparator());
						// Counts are rebuilt each run; sort letters A, A, B give counts[1]=2 and
						// counts[2]=1.
						counts = new int[sections.length];
						letters.clear();
						for (ListItem listItem : mFileList) {
							String firstCharacter = listItem.getSortLetters();
							int index = ALL_CHARACTER
									.indexOf(firstCharacter);
							counts[index]++;
							if (!letters.contains(firstCharacter)) {
								letters.add(firstCharacter);
							}
						}
						mFileSectionIndexer = new FileNameSectionIndexer(
								sections, counts);

					} else if (mSortOrder == FileCompare.sortOrder.fileCom_time) {
						// Sort Time
						Collections.sort(mFileList, new TimeComparator());
						Map<String, Integer> map = new HashMap<String, Integer>();
						Map<String, Integer> mapSection = new HashMap<String, Integer>();
						List<String> times = new ArrayList<String>();
						// Sections are numbered from 1 in order of first appearance in the
						// newest-first list; labels today, today, older give sections 1, 1, 2 and
						// the counts {today:2, older:1}.
						int section = 1;
						for (int i = 0; i < mFileList.size(); i++) {

							String key = FileSortUtil.paserTimeToYM(
									paramContext, mFileList.get(i).getTime());
							if (!map.containsKey(key)) {
								mFileList.get(i).setSection(section);
								map.put(key, 1);
								mapSection.put(key, section);
								times.add(key);
								section++;
							} else {
								map.put(key, map.get(key) + 1);
								mFileList.get(i).setSection(
										mapSection.get(key));
							}
						}

						mMap = map;
						// The times order matches the list order, which FileTimeSectionIndexer
						// needs to compute each group's start position.
						mFileSectionIndexer = new FileTimeSectionIndexer(
								times.toArray(new String[times.size()]), map);

					} else if (mSortOrder == FileCompare.sortOrder.fileCom_type) {
						// Sort Type
						Collections.sort(mFileList, new TypeComparator());
						Map<String, Integer> map = new HashMap<String, Integer>();
						List<String> types = new ArrayList<String>();
						for (int i = 0; i < mFileList.size(); i++) {
							// Directories are grouped under "dir" and files without an extension
							// under "unknow"; types keeps first-appearance order for the indexer.
							String ext = null;
							if (mFileList.get(i).getIsDir()) {
								ext = "dir";
							} else {
								ext = FileStr.getFileNameExt(mFileList.get(i)
										.getText());
								if (ext == null) {
									ext = "unknow";
								}
							}
							if (!map.containsKey(ext)) {
								map.put(ext, 1);
								types.add(ext);
							} else {
								map.put(ext, map.get(ext) + 1);
							}
						}
						mMap = map;
						mFileSectionIndexer = new FileTypeSectionIndexer(
								types.toArray(new String[types.size()]), map);

					} else {
						// All other orders use the FileCompare configured above with the ASEC and
						// root settings.
						Collections.sort(mFileList, myFileCom);

					}
				}
			} catch (Exception localException) {

			}
		}
	}

}
