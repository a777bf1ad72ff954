/*
 * Sorts a caller-owned list of ListItem in place on a worker and reports where a named item ended
 * up. Setters configure sort order, the bIsAsec flag and the highlight name before work() runs;
 * work() builds a FileCompare from them, marks the list as a root folder when its first item's
 * parent is a root path, sorts, and records the index of the first item whose text equals the
 * highlight name. onFinish sends that index through sendOverState unless the worker was cancelled.
 * The sort, the index search and setHighLightName all lock the list itself, so a non-null list is
 * required.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileSortWorker extends FBProgressWorker {
	/**
	 * Shared with the caller, sorted in place, and also the lock object for the sort and the
	 * highlight name.
	 */
	private List<ListItem>	mFileList = null;
	private FileCompare.sortOrder		mSortOrder = FileCompare.sortOrder.fileCom_name;

	private AtomicBoolean mCancelAtomic = new AtomicBoolean(false);
	private AtomicBoolean mBackgroudAtomic = new AtomicBoolean(false);
	
	private String			mHighLightName = null;
	/**
	 * Stays -1 when no name is set or nothing matches, and onFinish then sends "-1"; a match at
	 * sorted position 3 is sent as "3".
	 */
	private int				mHighLightSize = -1;
	private boolean			bIsAsec = false;
	private boolean			bIsCleanMode = false;
	
	public FileSortWorker(List<ListItem> fileList) {
		super();
		mFileList = fileList;
	}

	public void setHighLightName(String highName) {
		// Locking the list keeps the name from changing while work() searches for it; a null list
		// makes this throw NullPointerException.
		synchronized (mFileList) {
			mHighLightName = highName;
		}
	}
	public void setIsAsec(boolean isAsec) {
		bIsAsec = isAsec;
	}
	public void setSortOrder(FileCompare.sortOrder so) {
		mSortOrder = so;
	}
	
	public void setIsCleanMode(boolean isCleanMode) {
		bIsCleanMode = isCleanMode;
	}
	
	public boolean isReady() {
		return false;
	}
	
	public boolean isBackgroud() {
		boolean bResult = false;
		
		// onFinish sets both flags to null, so after that this reports false and onBackgroud does
		// nothing.
		if(mBackgroudAtomic != null) {
			bResult = mBackgroudAtomic.get();
		}
		return bResult;
	}
	
	public boolean isCancel() {
		boolean bResult = false;
		
		if(mCancelAtomic != null) {
			bResult = mCancelAtomic.get();
		}
		return bResult;
	}
	
	@Override
	public void onBackgroud() {
		if(mBackgroudAtomic != null) {
			mBackgroudAtomic.set(true);
		}
	}
	
	@Override
	public void onCancel() {
		if(mCancelAtomic != null) {
			mCancelAtomic.set(true);
		}
	}
	
	@Override
	public void onFinish() {
		// A cancelled run sends no state, so the caller gets no index.
		if(!isCancel()) {
			super.sendOverState(String.valueOf(mHighLightSize));
		}
		
		// Once finished, isCancel and isBackgroud return false and later cancel or background
		// calls have no effect.
		mCancelAtomic = null;
		mBackgroudAtomic = null;
	}
	
	/**
	 * Replaces each directory item's size with its recursive byte total; cancellation stops at the
	 * next item, and an exception ends the loop with later sizes left as they were.
	 */
	private void initDirListSize() {
		try {
			int	itemsSize = mFileList.size();
			for(int i = 0; i < itemsSize; i++) {
				if(isCancel()) {
					break;
				}
				
				if(mFileList.get(i).getIsDir()) {
					long dirSize = prepareDirSize(mFileList.get(i).getCompleteText());
					mFileList.get(i).setSize(dirSize);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null or empty listing gives 0; on cancel the partial sum counted so far is returned.
	 */
	private long prepareDirSize(String folder) {
		long dirSize = 0;
		List<FileEx.fileInfo> fileInfos = FileOperation.list2(folder, false);
		if(fileInfos != null && fileInfos.size() > 0) {
			FileEx.fileInfo item = null;
			int	itemsSize = fileInfos.size();
			for(int i = 0; i < itemsSize; i++) {
				if(isCancel()) {
					break;
				}
				
				item = null;
				item = fileInfos.get(i);
				
				String childPath = item.filePath;
				
				if(!item.bIsDir) {
					dirSize += item.fileSize;
				}else {
					dirSize += prepareDirSize(childPath);
				}
			}
		}
		
		return dirSize;
	}

	@Override
	public void work(Context context) {
		if(mFileList != null) {
			FileCompare myFileCom = new FileCompare();
			myFileCom.setIsAsec(bIsAsec);
			myFileCom.setSortOrder(mSortOrder);
			
			if(mFileList.size() > 0) {
				// Only the first item's parent is checked, so the list is taken to hold the
				// entries of a single folder.
				String path = (new File(mFileList.get(0).getCompleteText())).getParent();
				if(!TextUtils.isEmpty(path) 
						&& (path.equals(FileGlobal.sROOTFOLDER) || path.equals(FileGlobal.sROOTFOLDER2))
						) {
					//here, start at SDCard Dir.
					myFileCom.setIsRootDir(true);
					myFileCom.setRootDir(path);
				}
			}
			
			try {
				synchronized (mFileList) {
					// Sorting and the index search share one lock, so the index always matches the
					// order it was found in.
					Collections.sort(mFileList, myFileCom);
					
					if(!TextUtils.isEmpty(mHighLightName)) {
						ListItem item = null;
						int	itemsSize = mFileList.size();
						for(int i = 0; i < itemsSize; i++) {
							item = null;
							item = mFileList.get(i);
							
							// Matches on display text, not full path, and the first match wins if
							// names repeat.
							if(mHighLightName.equals(item.getText())) {
								mHighLightSize = i;
								break;
							}
						}
					}
				}
			}catch(Exception e) {
			}
		}
	}
}
