/*
 * Filters a file list by a case-insensitive substring of the name on a background thread, then
 * signals the Handler with the key update_searchsimpleover. The caller must set the source and
 * result lists before start. run fills the source list with clones of the temporary list only when
 * the source list is empty, then adds clones of the matching items to the result list.
 */
package com.lenovo.FileBrowser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.ListItem;

import java.util.List;

/**
 * 搜索线程
 * 
 */
public class FBSearchThread extends Thread {

	private List<ListItem> mFileListTmp;
	private List<ListItem> mFileListSearchResult;
	private List<ListItem> mFileListSrc;
	private String keyValue;
	private FileGlobal.fTypeMode mTypeMode;

	private volatile boolean bIsCancel = false;
	private Handler mHandler;

	public FBSearchThread(String value, Handler handler) {
		// Lowered once here and compared against lowered names, so a key of "Doc" matches
		// "MyDocs.txt" through "mydocs.txt".
		keyValue = value.toLowerCase();
		mHandler = handler;
	}

	public void setFileListTmp(List<ListItem> list) {
		mFileListTmp = list;
	}

	public void setFileListSearchResult(List<ListItem> list) {
		mFileListSearchResult = list;
	}

	public void setFileListSrc(List<ListItem> list) {
		mFileListSrc = list;
	}

	public void setMode(FileGlobal.fTypeMode type) {
		mTypeMode = type;
	}

	public void setFlag(boolean v) {
		bIsCancel = v;
	}

	public List<ListItem> getFileListSearchResult() {
		return mFileListSearchResult;
	}

	public void run() {
		super.run();
		mFileListSearchResult.clear();

		List<ListItem> srcList = mFileListTmp;

		// The source list acts as a cache. It is copied from the temporary list only while still
		// empty, so later searches with the same lists reuse it.
		if (mFileListSrc.size() == 0 && srcList != null && srcList.size() > 0) {
			try {
				for (int i = 0, cnt = srcList.size(); i < cnt && !bIsCancel; i++) {
					ListItem listSrc = srcList.get(i);
					if (listSrc != null) {
						ListItem listItem = (ListItem) listSrc.clone();
						mFileListSrc.add(listItem);
					}
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}

		for (int i = 0, cnt = mFileListSrc.size(); i < cnt && !bIsCancel; i++) {
			String fileName = mFileListSrc.get(i).getText();

			// In app mode the label is matched, falling back to the item's text when the label is
			// empty.
			if (mTypeMode == FileGlobal.fTypeMode.FB_APP) {
				fileName = mFileListSrc.get(i).getLabelName();
				if (TextUtils.isEmpty(fileName)) {
					fileName = mFileListSrc.get(i).getText();
				}
			}

			fileName = fileName.toLowerCase(); // 将文件名转成小写后再进行匹配

			// An empty key matches every item.
			if (keyValue == null || keyValue.length() == 0
					|| fileName.contains(keyValue)) {
				try {
					ListItem listSrc = mFileListSrc.get(i);
					ListItem listItem = (ListItem) listSrc.clone();
					mFileListSearchResult.add(listItem);
				} catch (Exception ex) {
				}
			}

		}

		// A cancelled search sends no message, though the result list may already hold some
		// matches.
		if (!bIsCancel) {
			Bundle tmpbundle = new Bundle();
			tmpbundle.putString("update_searchsimpleover", "");
			Message tmpmsg = mHandler.obtainMessage();
			tmpmsg.setData(tmpbundle);
			mHandler.sendMessage(tmpmsg);
		}
	}

	public void start() {
		super.start();
	}
}
