/*
 * Computes the total size text of a file list on a background thread and posts it, prefixed with
 * the size label, to the Handler under the key update_getsizeover. setFlag(true) only suppresses
 * that post; the size computation still runs to the end, since the flag is checked only
 * afterwards.
 */
package com.lenovo.FileBrowser;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.ListItem;

import java.util.List;

public class FBGetListSizeThread extends Thread {

	private List<ListItem> fileList = null;
	private String sizeStr = null;
	private volatile boolean bIsCancel = false;
	private Handler mNativeHandle = null;
	private Activity mActivity = null;

	public FBGetListSizeThread(List<ListItem> list, Handler handle,
			Activity activity) {
		fileList = list;
		mNativeHandle = handle;
		mActivity = activity;
	}

	public void setFlag(boolean flag) {
		bIsCancel = flag;
	}

	public void run() {
		super.run();

		// Holds the list's monitor while sizes are summed, so other code that locks the same list
		// waits until this finishes.
		synchronized (fileList) {
			sizeStr = FileStr.getFileListSizeStr(mActivity, fileList);
		}

		if (!bIsCancel) {
			String sizeText = mActivity.getString(R.string.File_AttrSize) + " " + sizeStr;

			Bundle tmpbundle = new Bundle();
			tmpbundle.putString("update_getsizeover", sizeText);
			Message tmpmsg = mNativeHandle.obtainMessage();
			tmpmsg.setData(tmpbundle);
			mNativeHandle.sendMessage(tmpmsg);
		}
	}

	public void start() {
		super.start();
	}
}
