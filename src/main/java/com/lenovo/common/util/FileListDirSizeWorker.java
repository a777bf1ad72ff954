/*
 * Fills in the child count of each directory entry in a list of items that is already built,
 * changing the items in place and adding none. For entries on a USB (OTG) path, the count comes
 * from the matching OTG device's file object. For other entries it comes from Util.getDirSize,
 * with hidden entries counted or not according to the constructor flag. The cancel and background
 * flags are atomic so other threads can set them. Once background is set, progress updates are
 * dropped. onFinish clears both flags and posts a message carrying the key
 * "update_list_dir_list_over".
 */
package com.lenovo.common.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgFile;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgManager;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileListDirSizeWorker extends FBProgressWorker {
    /**
     * Set by onCancel and read by isCancel. onFinish sets it to null, so isCancel reports false
     * after the worker has finished.
     */
    private AtomicBoolean mCancelAtomic = new AtomicBoolean(false);
    /**
     * Once this is true, every updateProgress method below returns without passing anything to the
     * superclass.
     */
    private AtomicBoolean mBackgroudAtomic = new AtomicBoolean(false);
    private List<ListItem> mResultList;
    private boolean bIsShowHiddenDirs = false;
    private int mMaxEntry = 0;
    private int mItemCount = 0;
    private HashMap<String, String> mQuickDirMap;

    /**
     * The null check covers the time after onFinish, when the flag object has been dropped.
     */
    public boolean isBackgroud() {
        boolean bResult = false;
        if (mBackgroudAtomic != null)
            bResult = mBackgroudAtomic.get();
        return bResult;
    }

    public boolean isCancel() {
        boolean bResult = false;
        if (mCancelAtomic != null)
            bResult = mCancelAtomic.get();
        return bResult;
    }

    @Override
    public void onBackgroud() {
        if (mBackgroudAtomic != null)
            mBackgroudAtomic.set(true);
    }

    @Override
    public void onCancel() {
        if (mCancelAtomic != null)
            mCancelAtomic.set(true);
    }

    /**
     * Both flags are dropped before the message is posted. The receiver identifies this pass by
     * the bundle key, not by its value.
     */
    @Override
    public void onFinish() {
        mCancelAtomic = null;
        mBackgroudAtomic = null;

        // send message to do other things
        Bundle bundle = new Bundle();
        bundle.putString("update_list_dir_list_over", "dir");
        Message message = mHandler.obtainMessage();
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    public FileListDirSizeWorker(List<ListItem> pResultList,
            boolean bIsShowHiddenDirs) {
        super();
        mResultList = pResultList;
        this.bIsShowHiddenDirs = bIsShowHiddenDirs;
    }

    public void setResultList(List<ListItem> pResultList) {
        mResultList = pResultList;
    }

    /**
     * Resets the counter that the no-argument updateProgressValue reports.
     */
    public void startUpdateProgressValue1by1() {
        mItemCount = 0;
    }

    public void updateProgressMax(int pMax) {
        if (!mBackgroudAtomic.get())
            super.updateProgressMax(pMax);
    }

    @Override
    public void updateProgressText(String pMessage) {
        if (!mBackgroudAtomic.get())
            super.updateProgressText(pMessage);
    }

    public void updateProgressValue() {
        if (!mBackgroudAtomic.get())
            updateProgressValue(mItemCount);
    }

    public void updateProgressValue(int pValue) {
        if (!mBackgroudAtomic.get())
            super.updateProgressValue(pValue);
    }

    public void updateProgressValueMax() {
        if (!mBackgroudAtomic.get())
            updateProgressValue(mMaxEntry);
    }

    @Override
    public void work(Context pContext) {
        // The size is read once and the items are reached by index. Only setCount is called on
        // existing items, so the list keeps its length.
        int iItemCount = mResultList.size();
        try {
            for (int i = 0; i < iItemCount; i++) {
                ListItem lItem = mResultList.get(i);
                // Only directories get a count. File items keep whatever count they already had.
                if (lItem.getIsDir()) {
                    String lFullPath = lItem.getCompleteText();
                    if (OtgManager.isUsbFilePath(lFullPath)) {
                        try {
                            // A manager is created for each USB directory. The root path is then
                            // extracted to find the device, and the file is searched by its full
                            // path. If any step throws, the error is logged, the item's count
                            // stays as it was, and the loop moves on.
                            IOtgManager lOtgManager = OtgManagerFactory.createOtgManagerImpl(
                                    pContext, 0);
                            String lRootPath = OtgManager
                                    .extractRootPath(lFullPath);
                            IOtgDevice lDevice = lOtgManager
                                    .getOtgDeviceByRootPath(lRootPath);
                            IOtgFile lFile = lDevice.searchFileByPath(lFullPath);
                            mResultList.get(i).setCount(lFile.getChildCount());
                        } catch (Exception e) {
                            LogUtils.e("FileBrowser",
                                    "FileListDirSizeWorker - getChildCount faild:" + e.toString());
                        }
                    } else {
                        // Local directories are counted on disk. Whether hidden entries are
                        // included follows the flag given to the constructor.
                        int lChildCount = Util.getDirSize(
                                lItem.getCompleteText(), bIsShowHiddenDirs);
                        mResultList.get(i).setCount(lChildCount);
                    }
                }
            }
        } catch (Exception e) {
        }

    }
}
