/*
 * Scans one file category in the background and keeps the results. work rebuilds the list from a
 * media-store cursor and from OTG storage. While doing so it sums total bytes, bytes per storage
 * root, and the number of files newer than a saved threshold. The ordinal given at construction
 * selects the category and is sent in the update bundle after any scan that was not cancelled.
 * Cancel and background state live in atomic flags that onFinish discards. getFileList resets the
 * new-file count, so reading the list marks those files as seen.
 */
package com.lenovo.categorybrowser;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.models.MediaStoreModel;
import com.lenovo.common.util.FBProgressWorker;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.LogUtils;
import com.lenovo.otg.IOtgFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class InitCategoryWorker extends FBProgressWorker {

    /**
     * Set by onCancel and polled by the cursor loop and before the update is sent. It is null
     * after onFinish, so isCancel then reports false and onCancel has no effect.
     */
    private AtomicBoolean mCancelAtomic;
    private AtomicBoolean mBackgroudAtomic;
    protected int mOrdinal = 0;
    protected long fileSize = 0;
    protected int newFileSize = 0;
    /**
     * Replaced by a new list at the start of each scan, so a reference obtained earlier keeps the
     * previous results.
     */
    protected List<ListItem> mFileList = new ArrayList<ListItem>();
    protected long newFileTime = 0;
    /**
     * Cleared only when a scan completes without cancellation; otherwise only setDirty writes it.
     */
    protected boolean bIsDirty = false;
    protected boolean bIsUpdating = false;

    private long mNativeSize;
    private long mExternelSize;
    private long mOTG1Size;
    private long mOTG2Size;

    public InitCategoryWorker(boolean isVideo, int ordinal) {
        mCancelAtomic = new AtomicBoolean(false);
        mBackgroudAtomic = new AtomicBoolean(false);
        mOrdinal = ordinal;
        LogUtils.d("FileBrowser", "InitCategoryWorker oncreate");
    }

    /**
     * Prefixes are tested in order and the first match wins, so a file is credited to at most one
     * root. A path matching none still counts in fileSize but in no per-location total. Example: a
     * 500-byte file under sROOTFOLDER2 but not under sROOTFOLDER adds 500 to mExternelSize, which
     * getSize(2) returns.
     */
    protected void addSize(Context context, String mimePath, long size) {
        if (!TextUtils.isEmpty(mimePath)
                && !TextUtils.isEmpty(FileGlobal.sROOTFOLDER)
                && mimePath.startsWith(FileGlobal.sROOTFOLDER)) {
            mNativeSize += size;
        } else if (!TextUtils.isEmpty(mimePath)
                && !TextUtils.isEmpty(FileGlobal.sROOTFOLDER2)
                && mimePath.startsWith(FileGlobal.sROOTFOLDER2)) {
            mExternelSize += size;
        } else if (!TextUtils.isEmpty(mimePath)
                && !TextUtils.isEmpty(FileGlobal.sROOTOTGPATH)
                && mimePath.startsWith(FileGlobal.sROOTOTGPATH)) {
            mOTG1Size += size;

        } else if (!TextUtils.isEmpty(mimePath)
                && !TextUtils.isEmpty(FileGlobal.sROOTOTGPATH2)
                && mimePath.startsWith(FileGlobal.sROOTOTGPATH2)) {
            mOTG2Size += size;
        }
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

    @Override
    public void onBackgroud() {
        if (mBackgroudAtomic != null) {
            mBackgroudAtomic.set(true);
        }
    }

    @Override
    public void onCancel() {
        LogUtils.d("FileBrowser", "onCancel true");
        if (mCancelAtomic != null) {
            mCancelAtomic.set(true);
        }
    }

    @Override
    public void onFinish() {
        mCancelAtomic = null;
        mBackgroudAtomic = null;
        super.sendOverState();
    }

    public void updateItem() {
        if (!isCancel()) {
            super.sendBundle("update_category_media",
                    String.valueOf(mOrdinal));
        }
    }

    /**
     * Locations 1 to 4 return the sROOTFOLDER, sROOTFOLDER2, sROOTOTGPATH and sROOTOTGPATH2
     * totals, in the order addSize tests them; any other value returns 0.
     */
    public long getSize(int location) {
        long size = 0;
        switch (location) {
        case 1:
            size = mNativeSize;
            break;
        case 2:
            size = mExternelSize;
            break;

        case 3:
            size = mOTG1Size;
            break;
        case 4:
            size = mOTG2Size;
            break;
        }
        return size;
    }

    public long getSize() {
        return fileSize;
    }

    public int getListNum() {
        int result = 0;
        if (mFileList != null) {
            result = mFileList.size();
        }
        return result;
    }

    public int getNewFileSize() {
        return this.newFileSize;
    }

    public void setDirty(boolean bDirty) {
        bIsDirty = bDirty;
    }

    public boolean getDirty() {
        return bIsDirty;
    }

    public boolean getUpdating() {
        return bIsUpdating;

    }

    /**
     * Side effect: this resets newFileSize, so a later getNewFileSize returns 0 until the next
     * scan.
     */
    public List<ListItem> getFileList() {
        newFileSize = 0;
        return mFileList;
    }

    @Override
    public void work(Context context) {
        initHome_media(context);

    }

    /**
     * get otg files base on media type , and calc the size by the way.
     */
    public List<ListItem> addOtgFilesByType(Context mContext, FileGlobal.fTypeMode ordinal) {

        List<ListItem> itemList = new ArrayList<ListItem>();
        FileOperationModel foModel = new FileOperationModel(mContext);
        MediaStoreModel mModel = new MediaStoreModel(mContext);
        // Files reported as unavailable are skipped entirely and add to neither the list nor any
        // size.
        List<IOtgFile> otgFiles = mModel.queryOtgFileStore(ordinal);

        if (otgFiles != null) {
            for (IOtgFile otgFile : otgFiles) {
                if (otgFile != null && otgFile.isAvailable()) {
                    String filepath = otgFile.getAbsolutePath();
                    long fileLength = otgFile.getLength();
                    fileSize += fileLength;
                    addSize(mContext, filepath, fileLength);
                    long lastModify = otgFile.lastModified();
                    // A file counts as new only when it is strictly newer than newFileTime. With
                    // no settings object the threshold stays 0, so any file with a positive
                    // timestamp counts.
                    if (lastModify > newFileTime) {
                        newFileSize++;
                    }
                    itemList.add(
                            foModel.createListItemByPath(filepath));
                }
            }
        }

        return itemList;
    }

    protected void initHome_media(Context context) {

        // All counters are reset first, because addSize and both scan loops only add to them.
        newFileTime = 0;
        newFileSize = 0;
        fileSize = 0;
        mNativeSize = 0;
        mExternelSize = 0;
        mOTG1Size = 0;
        mOTG2Size = 0;
        if (FileGlobal.mSETTING != null) {
            newFileTime = FileGlobal.mSETTING.getNewFileTime(FileGlobal.fTypeMode.valueOf(mOrdinal));
        }

        LogUtils.d("FileBrowser", "initHome_media begin ");
        // getUpdating reports true while initFileList runs, including when that scan ends early
        // through cancellation or an exception.
        bIsUpdating = true;
        mFileList = new ArrayList<ListItem>();
        initFileList(context, FileGlobal.fTypeMode.valueOf(mOrdinal));

        bIsUpdating = false;
        // On cancel the partial list and counters stay in place, but bIsDirty is left unchanged
        // and no update is sent.
        if (!isCancel()) {
            LogUtils.d("FileBrowser", "initHome_media end ");
            bIsDirty = false;
            updateItem();
        }
    }

    private List<ListItem> generateFileList(Context context, Cursor mCursor) {
        List<ListItem> theresults = new ArrayList<ListItem>();
        if (mCursor != null) {
            FileOperationModel foModel = new FileOperationModel(context);
            // The loop stops at the end of the cursor or as soon as cancel is set, and returns
            // whatever it has collected so far.
            synchronized (mCursor) {
                mCursor.moveToFirst();
                while (!mCursor.isAfterLast() && !isCancel()) {

                    // Column 0 is read as the file path; rows whose file no longer exists on disk
                    // are skipped.
                    String mimePath = mCursor.getString(0);// data
                    File file = new File(mimePath);
                    if (file != null && file.exists()) {
                        long fileLength = file.length();
                        fileSize += fileLength;
                        addSize(context, mimePath, fileLength);
                        long lastModify = file.lastModified();
                        if (lastModify > newFileTime) {
                            newFileSize++;
                        }

                        theresults.add(foModel.createListItemByPath(mimePath));
                    }

                    mCursor.moveToNext();
                }
            }
        }
        return theresults;
    }

    /**
     * Builds the file list of a category from the media store and from OTG
     * storage.
     */
    protected void initFileList(Context context, FileGlobal.fTypeMode type) {
        Cursor mCursor = null;
        MediaStoreModel mModel = new MediaStoreModel(context);
        // An exception leaves mFileList holding whatever was added before it, and the finally
        // block closes the cursor in every case.
        try {
            mCursor = mModel.queryMediaStore(type);
            mFileList.clear();
            // results by category from sdcard
            List<ListItem> theresults = generateFileList(context, mCursor);
            mFileList.addAll(theresults);
            // results by category from otg
            List<ListItem> theOtgresults = addOtgFilesByType(context, type);
            mFileList.addAll(theOtgresults);
            LogUtils.d("FileType",
                    "type:" + type.name() + " size:" + mFileList.size());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }
}
