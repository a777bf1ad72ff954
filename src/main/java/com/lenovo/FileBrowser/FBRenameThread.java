/*
 * Updates the media database after a file or folder has been renamed on disk. run lists the new
 * path and, for a folder, every file and folder below it. It then derives each entry's old path,
 * deletes the old entries from the media store and scans the new ones in.
 */
package com.lenovo.FileBrowser;

import com.lenovo.common.util.MediaStoreHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 修改文件名操作引起MediaStore 数据库操作
 * 
 */
public class FBRenameThread extends Thread {

	private String mStrOldName;
	private String mStrNewName;
	private List<String> mListOldName;
	private List<String> mListNewName;

	private MediaStoreHelper mMediaStoreHelper = null;

	public FBRenameThread(String oName, String newName,
			MediaStoreHelper mediaStoreHelper) {
		mStrNewName = newName;
		mStrOldName = oName;
		mMediaStoreHelper = mediaStoreHelper;
		mListOldName = new ArrayList<String>();
		mListNewName = new ArrayList<String>();
	}

	@Override
	public void run() {
		// 获取新文件 mListNewName
		File curFile = new File(mStrNewName);
		// A folder itself is not listed, only what lies under it. For a plain file, listFiles
		// returns at once.
		if (!curFile.isDirectory()) {
			mListNewName.add(mStrNewName);
		}
		listFiles(curFile, mListNewName);

		// 获取旧文件 mListOldName
		for (String pathname : mListNewName) {
			// Old paths are derived by swapping the name. Example: new "/sd/B", old "/sd/A", so
			// "/sd/B/x.jpg" becomes "/sd/A/x.jpg". Only the leading new path is swapped.
			mListOldName.add(mStrOldName + pathname.substring(mStrNewName.length()));
		}

		// 删除数据库
		if (mListOldName.size() > 0) {
			// An empty old list means the new path was an empty folder, so only the old path
			// itself is deleted.
			mMediaStoreHelper.deleteFileInMediaStore(mListOldName);
		} else {
			mMediaStoreHelper.deleteFileInMediaStore(mStrOldName);
		}
		// 添加到数据库
		mMediaStoreHelper.scanPathforMediaStore(mListNewName);
		mMediaStoreHelper.deleteFileInMediaStore(mStrOldName);

		mListOldName.clear();
		mListOldName = null;
		mListNewName.clear();
		mListNewName = null;
		super.run();
	}

	/**
	 * 递归遍历 文件目录 和 文件
	 */
	private void listFiles(File curFile, List<String> saveList) {
		if (curFile == null) {
			return;
		}
		// Children are read from the new path, so they are found only once the rename has taken
		// place on disk.
		File[] nowFiles = curFile.listFiles();
		if (nowFiles == null || nowFiles.length <= 0) {
			return;
		}
		for (int j = 0; j < nowFiles.length; j++) {
			final File file = nowFiles[j];
			saveList.add(file.getAbsolutePath());
			if (!file.isFile()) {
				listFiles(file, saveList);
			}
		}
	}
}
