/*
 * Moves the selected files of each media category from where they are into a per-category folder
 * on a destination storage, deleting each source after a successful copy. work drives it: it
 * builds the media-store record helpers, holds a partial wake lock, creates the category folders,
 * then calls cutFileList for each category index that is not cancelled. cutFileList totals the
 * list and hands each item to copyFile, which picks an output stream by destination kind (USB
 * disk, plain file or document URI) and reports per-category percentages through shared byte
 * counters and mHandler. Cancellation is kept per category, and the background flag only silences
 * progress reporting. setDestStoragePath supplies the root that work reads, so it has to be called
 * first.
 */
package com.lenovo.keytransfer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.provider.DocumentFile;

import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.models.MediaStoreModel;
import com.lenovo.common.util.FBProgressWorker;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileOperation;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.FileUtil;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.MultiMediaStoreHelper;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgFile;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.UsbDiskOutputStream;
import com.lenovo.otg.impl.OtgManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileKeyTransferWorker extends FBProgressWorker {

    public static final String TAG = FileKeyTransferWorker.class.getSimpleName();

    private FileKeyTransferDataFactory mFileKeyTransferDataFactory = null;

    private String mExternelPath = null;

    private Context mContext;
    
    /**
     * Sum of the sizes of the selectable items in the category being moved; it is the divisor for
     * the reported percentage.
     */
    private long mFileSizeTotal = 0;

    /**
     * Value of mCopyFileSize at the last progress report; it is compared against mPercentSize to
     * throttle reports.
     */
    private long mCopyFileSizeLast = 0;

    /**
     * Bytes written so far in the current category only; it is reset at the start of each
     * cutFileList.
     */
    private long mCopyFileSize = 0;

    /**
     * One hundredth of mFileSizeTotal, the minimum growth in copied bytes between two progress
     * reports.
     */
    private long mPercentSize = 0;

    /**
     * Category index being processed; copyFile reads it for its cancel checks and progress
     * messages, since it gets no ordinal itself.
     */
    private int mFileType = 0;

    /**
     * While true, every progress update is dropped instead of being forwarded to the base class or
     * the handler.
     */
    private AtomicBoolean mBackgroudAtomic;
    
    /**
     * One flag per category index, so a single category can be stopped while the others still run.
     */
    private AtomicBoolean[] fileTypeCancelList;

    private MultiMediaStoreHelper.CopyMediaStoreHelper mCopyMediaStoreHelper;
    
    private MultiMediaStoreHelper.DeleteMediaStoreHelper mDeleteMediaStoreHelper;
    
    private PowerManager.WakeLock mWakeLock;
    
    /**
     * Bytes written across all categories in one work run; it is reset in work and passed to
     * updateDone.
     */
    private long mTotalSize = 0;
    
    public FileKeyTransferWorker() {
        super();
        mBackgroudAtomic = new AtomicBoolean(false);

        mFileKeyTransferDataFactory = FileKeyTransferDataFactory.getInstance();
        // The array length follows the category table, so each ordinal passed to isCancel or
        // onCancel has its own flag.
        fileTypeCancelList = new AtomicBoolean[KeyTransferUtil.keyTransferFileType.length];
        for (int i = 0; i < KeyTransferUtil.keyTransferFileType.length; i ++) {
            fileTypeCancelList[i] = new AtomicBoolean(false);
        }
    }

    /**
     * Only selectable items count. If the category is cancelled midway, the loop stops and the
     * partial sum is returned.
     */
    private long getFileListSize(List<ListItem> listItems, int fileTypeOrdinal) {
        long lSize = 0;
        for (int i = 0; i < listItems.size() && !isCancel(fileTypeOrdinal); i++) {
            ListItem item = listItems.get(i);
            if (item.isSelectable()) {
                lSize += item.getSize();
            }
        }

        return lSize;
    }

    public void cutFileList(int fileTypeOrdinal) {
        if (!(mFileKeyTransferDataFactory != null)) {
            return;
        }

        // Counters restart for each category, so each one's percentage climbs from zero on its
        // own.
        mCopyFileSize = 0;
        mPercentSize = 0;
        mCopyFileSizeLast = 0;

        mFileType = fileTypeOrdinal;
        List<ListItem> listItems = mFileKeyTransferDataFactory
                .getFileList(fileTypeOrdinal);

        mFileSizeTotal = getFileListSize(listItems, fileTypeOrdinal);
        // For example, a total of 1,000,000 bytes gives a step of 10,000, so about one report per
        // percent; a total under 100 bytes gives a step of 0, and then every chunk triggers a
        // report.
        mPercentSize = mFileSizeTotal / 100L;

        // The destination is the root, then a fixed app folder, then the category folder name
        // taken from keyTransferFileTypePath at the same index.
        String sCopyFileDir = mExternelPath + File.separator +
                "FileBrowser" + File.separator +
                KeyTransferUtil.keyTransferFileTypePath[fileTypeOrdinal] + File.separator;

        FileOperationModel fileOperationModel = new FileOperationModel(
                mContext);
        // Walks backwards so that listItems.remove(i) never shifts an item that has not been
        // visited yet.
        for (int i = listItems.size() - 1; i >= 0; i--) {

            // On cancel, records collected so far are pushed to the media store before leaving,
            // and the unvisited items stay in the list.
            if (isCancel(fileTypeOrdinal)) {
                updateMediaStore();
                break;
            }

            ListItem item = listItems.get(i);
            String sSourceFile = item.getCompleteText();
            
            File file = null;
            String sDestFile = null;
            boolean bSuccess = false;
            
            if (item.isSelectable()) {
                sDestFile = sCopyFileDir + item.getText();
                // A missing source is only logged; the item stays in the list and nothing is
                // deleted.
                if (!fileOperationModel.isExists(sSourceFile)) {
                    LogUtils.d("FileBrowser", "There is no source file");
                } else {
                    // On a name clash disposeSameNameFile supplies another name; if that name is
                    // longer than 255 characters the item is skipped and left in the list.
                    if (fileOperationModel.isExists(sDestFile)) {
                        sDestFile = FileStr
                                .disposeSameNameFile(mContext, sDestFile);
                        file = new File(sDestFile);
                        if (file.getName().length() > 255) { // file name length must not exceed 255
                            continue;
                        }
                    }
                    try {
                        bSuccess = copyFile(sSourceFile, sDestFile, mHandler);
                        if (bSuccess) {
                            // The copy is recorded for the later updateMediaStore call; a USB
                            // destination is also written to the media store at once.
                            mCopyMediaStoreHelper.addRecord(sDestFile);
                            if (OtgManager.isUsbFilePath(sDestFile)) {
                                MediaStoreModel mediaStoreModel = new MediaStoreModel(mContext);
                                mediaStoreModel.updateMediaStore(false, sDestFile);
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Unless cancelled, the item leaves the list whether or not the copy worked.
                    // The source is deleted, making this a move, only after a successful copy and
                    // when the test flag is off.
                    if (!isCancel(fileTypeOrdinal)) {
                        listItems.remove(i);
                        if (!FileGlobal.bTest) {
                            if (bSuccess) {
                                FileOperation.deleteFile(sSourceFile, mContext);
                                mDeleteMediaStoreHelper.addRecord(sSourceFile);
                            }
                        }
                    }
                }
            }
        }
        // Each category ends with a final 100 report, including after a cancel or skipped items.
        updateProgressValue(mFileType, 100);
    }

    /**
     * Creates one folder per category: on a USB root through the OTG device's createDirectory,
     * otherwise with newDir, and only when the folder is absent.
     */
    private void initFolder() {
        for (int i = 0; i < KeyTransferUtil.keyTransferFileType.length; i ++) {
            String sCopyFileDir = mExternelPath + File.separator +
                    "FileBrowser" + File.separator +
                    KeyTransferUtil.keyTransferFileTypePath[i];
            if (OtgManager.isUsbFilePath(mExternelPath)) {
                IOtgManager manager = OtgManagerFactory.createOtgManagerImpl(mContext,0);
                IOtgDevice device = manager.getOtgDeviceByRootPath(
                        OtgManager.extractRootPath(mExternelPath));
                device.createDirectory(sCopyFileDir);
            } else {
                FileOperationModel operationModel = new FileOperationModel(mContext);
                if (!operationModel.isExists(sCopyFileDir)) {
                    FileOperation.newDir(sCopyFileDir, mContext);
                }
            }
        }
    }

    /**
     * Returns true once an output stream was obtained and the read loop finished without an
     * exception. It returns false for a missing source, no usable destination, an unwritable path
     * before KitKat, or an I/O error.
     */
    private boolean copyFile(String srcPath, String dstPath, Handler handler) {
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            return false;
        }
        
        File destFile = new File(dstPath);
        
        boolean bResult = false;
        
        InputStream inStream = null;
        OutputStream outStream = null;
        
        BufferedInputStream bufInStream = null;
        BufferedOutputStream bufOutStream = null;

        try {
            inStream = new FileInputStream(srcFile);
            if (inStream != null) {
                bufInStream = new BufferedInputStream(inStream);
            }
            // A failure while opening the destination is logged; the copy is then skipped
            try {
                // For USB, the file is created inside its parent directory as found on the device;
                // if the parent is not found, outStream stays null and the method returns false.
                if(OtgManager.isUsbFilePath(dstPath)) {
                    IOtgManager manager = OtgManagerFactory.createOtgManagerImpl(mContext,0);
                    IOtgDevice device = manager.getOtgDeviceByRootPath(
                            OtgManager.extractRootPath(dstPath));
                    IOtgFile dir = device.searchFileByPath(destFile.getParent());
                    if(dir != null && dir.isDirectory()) {
                        IOtgFile file = dir.createFile(destFile.getName());
                        outStream = new UsbDiskOutputStream(file);
                    }
                } else if (FileUtil.isWritable(destFile)) {
                    outStream = new FileOutputStream(destFile);
                }else {
                    if (FileUtil.isAndroid5()) {
                        DocumentFile documentFile = FileUtil.getDocumentFile(destFile, false, true, mContext);
                        if (documentFile != null) {
                            outStream = (FileOutputStream) mContext.getApplicationContext().getContentResolver().openOutputStream(documentFile.getUri());
                        }
                    } else if (FileUtil.isKitkat()) {
                        Uri uri = FileUtil.getUriFromFile(destFile.getAbsolutePath(), mContext);
                        if (uri != null) {
                            outStream = (FileOutputStream) mContext.getApplicationContext().getContentResolver().openOutputStream(uri);
                        }
                    } else {
                        // This return still runs the finally block, so the already opened input
                        // stream is closed.
                        return false;
                    }
                }
            } catch (Exception e) {
                LogUtils.e("FileBrowser", "OKT - get usb dest file faild:" + e.toString());
            }
            
            if (outStream != null) {
                bufOutStream = new BufferedOutputStream(outStream);

                // The buffer is 20,480 bytes per read.
                byte[] byteArray = new byte[10240*2];
                int len = 0;
                while(bufInStream != null && (len = bufInStream.read(byteArray)) != -1) {
                    // Checked on every chunk, so a cancel stops a large file midway and removes
                    // the partly written destination.
                    if (isCancel(mFileType)) {
                        destFile.delete();
                        break;
                    }

                    bufOutStream.write(byteArray, 0, len);
                    
                    // The first counter feeds the per-category percentage, and the second the run
                    // total saved by updateDone.
                    mCopyFileSize += len;
                    mTotalSize += len;
                    
                    // With a total of 1,000,000 bytes and a step of 10,000, after 30,720 bytes
                    // with the last report at 0 it sends 30,720 * 100 / 1,000,000 = 3.
                    if ((mCopyFileSize - mCopyFileSizeLast) > mPercentSize) {
                        mCopyFileSizeLast = mCopyFileSize;
                        updateProgressValue(
                                mFileType,
                                (int) (mCopyFileSize * 100L / mFileSizeTotal));
                    }
                }
                if (bufOutStream != null) {
                    bufOutStream.flush();
                }
                
                bResult = true;
            }
        } catch (Exception e) {
            LogUtils.e("FileBrowser", "OKT write file error:" + e.toString());
        	e.printStackTrace();
            bResult = false;
        } finally {
            // Any exception while closing is only printed, so it never changes bResult.
            try {
                if (inStream != null) {
                		inStream.close();
                }
                if (outStream != null) {
                		outStream.close();
                }
                if (bufOutStream != null) {
                    bufOutStream.close();
                }
                if (bufInStream != null) {
                    bufInStream.close();
                }
                inStream = null;
                outStream = null;
                bufOutStream = null;
                bufInStream = null;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return bResult;
    }

    /**
     * A flag cleared by onFinish reads as not background.
     */
    public boolean isBackgroud() {
        boolean bResult = false;
        if (mBackgroudAtomic != null) {
            bResult = mBackgroudAtomic.get();
        }
        
        return bResult;
    }

    /**
     * fileTypeOrdinal has to be a valid category index, from 0 up to the length of
     * keyTransferFileType minus one.
     */
    public boolean isCancel(int fileTypeOrdinal) {
        boolean bResult = false;
        if (fileTypeCancelList != null) {
            bResult = fileTypeCancelList[fileTypeOrdinal].get();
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
        if (fileTypeCancelList != null) {
            for (int i = 0; i < fileTypeCancelList.length; i ++) {
                fileTypeCancelList[i].set(true);
            }
        }
    }

    /**
     * Stops only the given category; the remaining categories are still processed by work.
     */
    public void onCancel(int fileTypeOrdinal) {
        if (fileTypeCancelList != null) {
            fileTypeCancelList[fileTypeOrdinal].set(true);
        }
    }

    @Override
    public void onFinish() {
        // Drops the background flag, then signals the end of the work through the base class.
        mBackgroudAtomic = null;        
        super.sendOverState();
    }

    public void updateProgressMax(int max) {
        if (!mBackgroudAtomic.get()) {
            super.updateProgressMax(max);
        }
    }
    
    @Override
    public void updateProgressText(String s) {
        if (!mBackgroudAtomic.get()) {
            super.updateProgressText(s);
        }
    }

    /**
     * Category progress goes to mHandler as a Message whose Bundle carries the value and the
     * category ordinal as strings. Nothing is sent in background mode or without a handler.
     */
    public void updateProgressValue(int fileTypeOrdinal, int value) {
        if (!mBackgroudAtomic.get()
                && mHandler != null) {
            Bundle b = new Bundle();
            b.putString("update_value", Integer.toString(value));
            b.putString(KeyTransferUtil.UPDATE_FILETYPE_PROGRESS,
                    Integer.toString(fileTypeOrdinal));
            Message msg = mHandler.obtainMessage();
            msg.setData(b);
            mHandler.sendMessage(msg);
        }
    }
    
    public void updateProgressValue(int value) {
        if (!mBackgroudAtomic.get()) {
            super.updateProgressValue(value);
        }
    }
    
    /**
     * Takes at most one partial wake lock per worker; the call does nothing while a lock reference
     * is held.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null && mContext != null) {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FileBrowserTransferWakeLock");
            mWakeLock.acquire();
            LogUtils.d("FileBrowserWakeLock", "FileBrowserWakeLock acquire +++++++");
        }
    }
    
    /**
     * Clears the reference so that a later acquireWakeLock creates a new lock.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
            LogUtils.d("FileBrowserWakeLock", "FileBrowserWakeLock release =======");
        }
    }
    
    /**
     * The root used by initFolder and by every destination path; USB roots are recognised by
     * OtgManager.isUsbFilePath.
     */
    public void setDestStoragePath(String destPath) {
        mExternelPath = destPath;
    }
    
    @Override
    public void work(Context context) {
        super.work(context);
        
        mContext = context;
        
        // Both helpers wrap the base class's mMediaStoreHelper and must exist before any copy adds
        // records to them.
        mDeleteMediaStoreHelper = new MultiMediaStoreHelper.DeleteMediaStoreHelper(mMediaStoreHelper);
        mCopyMediaStoreHelper = new MultiMediaStoreHelper.CopyMediaStoreHelper(mMediaStoreHelper);
        
        acquireWakeLock();
        
        try {
            // Target folders must exist before any copy opens a destination in them. Inside the
            // try, so a stick gone before the start still lets the wake lock go below.
            initFolder();
            // Reset here so that updateDone sees only the bytes of this run.
            mTotalSize = 0;
            for (int i = 0; i < KeyTransferUtil.keyTransferFileType.length; i ++) {
                if (!isCancel(i)) {
                    cutFileList(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        LogUtils.d("FileBrowserWakeLock", "CutFile done,  release wakeLock after 5s");
        if (mHandler != null) {
            // The lock is released 5 seconds later on mHandler's thread rather than at once.
            mHandler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    releaseWakeLock();
                }
            }, 5000);
        }
        
        // Pushes the remaining copy and delete records, then saves the size and time of the last
        // transfer only if bytes were written.
        updateMediaStore(); 
        if(mTotalSize > 0){
            updateDone(mTotalSize);
        }
    }
    
    /**
     * Stores the size and the current time in the shared settings, creating the settings instance
     * first when absent; it needs a handler and a positive size.
     */
    public void updateDone(long fileSize) {
        if (mHandler != null && fileSize > 0) {
            if (FileGlobal.mSETTING == null) {
                FileGlobal.SettingFactory.newInstance(mContext);
            }
            FileGlobal.mSETTING.setLastKeyTransferSize(fileSize);
            FileGlobal.mSETTING.setLastKeyTransferTime(System.currentTimeMillis());
        }
    }
    
    /**
     * Pushes the collected copy records, then the delete records; helpers not yet built by work
     * are skipped.
     */
    private void updateMediaStore() {
        if (mCopyMediaStoreHelper != null) {
            mCopyMediaStoreHelper.updateRecords();
        }
        if (mDeleteMediaStoreHelper != null) {
            mDeleteMediaStoreHelper.updateRecords();
        }
    }
}
