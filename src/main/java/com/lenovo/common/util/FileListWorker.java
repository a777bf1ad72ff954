/*
 * Turns an array of files from one directory into ListItem entries, added to a result list that
 * must be set through setResultList before work runs. work first decides whether the listing is a
 * storage root: either the root of a detected OTG device or one of the two root folders in
 * FileGlobal. At a root it creates any missing quick directories and then leaves them out of the
 * list. For large arrays it posts progress messages as it goes. Each remaining entry takes its
 * type, size, name, time and sort letter from the OTG file for USB paths, or from java.io.File
 * otherwise. onFinish drops the flags and posts "update_listover".
 */
package com.lenovo.common.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.SortMode.Util.FileSortUtil;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgFile;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileListWorker extends FBProgressWorker {
    private boolean bIsShowHiddenDirs = false;

    private AtomicBoolean mCancelAtomic = new AtomicBoolean(false);
    private AtomicBoolean mBackgroudAtomic = new AtomicBoolean(false);

    private List<ListItem> mResultList;
    private int mMaxEntry = 0;
    private int mItemCount = 0;
    private File[] mFileList = null;
    private String mDirPath;
    /**
     * Loaded at the start of work. Its keys are directory names that are joined under the root
     * path.
     */
    private HashMap<String, String> mQuickDirMap;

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
        if (mCancelAtomic != null) {
            mCancelAtomic.set(true);
        }
    }

    @Override
    public void onFinish() {
        mCancelAtomic = null;
        mBackgroudAtomic = null;

        // send message to do other things
        Bundle bundle = new Bundle();
        bundle.putString("update_listover", "test");
        Message message = mHandler.obtainMessage();
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * No result list is set here. work adds into mResultList, so setResultList has to be called
     * first.
     */
    public FileListWorker(boolean bIsShowHiddenDirs, File[] pFileList) {
        super();

        mFileList = pFileList;
        this.bIsShowHiddenDirs = bIsShowHiddenDirs;
    }

    public void setResultList(List<ListItem> pResultList) {
        mResultList = pResultList;
    }

    public void setDirPath(String pDirPath) {
        mDirPath = pDirPath;
    }

    public void startUpdateProgressValue1by1() {
        mItemCount = 0;
    }

    public void updateProgressMax(int pMax) {
        if (!mBackgroudAtomic.get()) {
            super.updateProgressMax(pMax);
        }
    }

    @Override
    public void updateProgressText(String pMessage) {
        if (!mBackgroudAtomic.get()) {
            super.updateProgressText(pMessage);
        }
    }

    public void updateProgressValue() {
        if (!mBackgroudAtomic.get()) {
            updateProgressValue(mItemCount);
        }
    }

    public void updateProgressValue(int pValue) {
        if (!mBackgroudAtomic.get()) {
            super.updateProgressValue(pValue);
        }
    }

    public void updateProgressValueMax() {
        if (!mBackgroudAtomic.get()) {
            updateProgressValue(mMaxEntry);
        }
    }

    @Override
    public void work(Context pContext) {
        // With a null or empty array nothing is added and no quick directories are created.
        if ((mFileList == null) || (mFileList.length <= 0)) {
            return;
        }

        mQuickDirMap = FileGlobal.QuickDirMapFactory.getQuickDirMap();

        // Besides carrying data, b acts as a flag: it stays null unless the listing is large
        // enough to report progress.
        Bundle b = null;// must be initialized in all case.
        int iSize = mFileList.length;
        if(iSize > 0){
            boolean bIsRootDirs = false;
            // The parent of the first entry stands for the directory of the whole listing. It is
            // compared against device roots and the root constants.
            String sSDcardRoot = mFileList[0].getParent();
            IOtgManager lOtgManager = OtgManagerFactory.createOtgManagerImpl(pContext, 0);
            // A USB path counts as a root only if it equals the root path of one of the detected
            // devices.
            if(OtgManager.isUsbFilePath(sSDcardRoot)){
                for(IOtgDevice device : lOtgManager.getDetectedOtgDevices()){
                    if(sSDcardRoot.equals(device.getRootPath())){
                        bIsRootDirs = true;
                    }
                }
            }
            if(sSDcardRoot.equals(FileGlobal.sROOTFOLDER) || sSDcardRoot.equals(FileGlobal.sROOTFOLDER2)){
                bIsRootDirs = true;
            }
            // The map is locked while it is iterated. Each key is joined under the root and
            // created through FileUtil.mkdir if it does not exist yet.
            if(bIsRootDirs  && (mQuickDirMap != null)){
                synchronized(mQuickDirMap){
                    Iterator<Map.Entry<String,String>> iter = mQuickDirMap.entrySet().iterator();
                    while(iter.hasNext()) {
                        Map.Entry<String,String> entry = (Map.Entry<String,String>) iter.next();
                        String quickDir = sSDcardRoot + File.separator + entry.getKey();
                        File quickDirFile = new File(quickDir);
                        if(!quickDirFile.exists()){
                            FileUtil.mkdir(quickDirFile, pContext);
                        }
                    }
                }
            }
            // large folders report loading progress
            if ((iSize >= 1500)) {
                b = new Bundle();
            }
            for (int i = 0; i < iSize; i++) {

                // A message goes out on every 39th index. With 2000 entries the messages read
                // "1/2000", "40/2000", "79/2000" and so on, and the last is "1990/2000", sent at
                // index 1989.
                if ((b != null) && (i % 39 == 0)) {
                    Message message = mHandler.obtainMessage();
                    // A fresh bundle for each message keeps the text of messages already queued
                    // from being changed.
                    b = new Bundle();
                    b.putString("update_list_dir_size", String.valueOf(i + 1) + "/" + String.valueOf(iSize));
                    message.setData(b);
                    mHandler.sendMessage(message);
                }
                // An entry is skipped if it is hidden and hidden entries are not shown. It is also
                // skipped if it is not a directory while FileGlobal.bISGETDOWNLOADPATH is set. At
                // a root, entries whose name matches a quick-directory key are skipped as well.
                if (((!bIsShowHiddenDirs&&mFileList[i].isHidden())||
                      (FileGlobal.bISGETDOWNLOADPATH&&!mFileList[i].isDirectory()))
                        ||(bIsRootDirs&&(mQuickDirMap!=null)&&mQuickDirMap.containsKey(mFileList[i].getName()))) {
                    continue;
                }

                String lFullPath = mFileList[i].getAbsolutePath();
                // In the pattern private mode, files ending in .prvm are left out of the list.
                if ((FileGlobal.iPrivateMode == FileGlobal.PRIVATE_MODE_PATTERN_PRIVATE)&&
                        (lFullPath.endsWith(".prvm"))){
                    continue;
                }
                // The icon starts as the default for the path. USB directories replace it with the
                // folder icon below.
                ListItem lListItem = new ListItem(lFullPath, FileBrowserIcon.getInstance(pContext).getDefaultDrawable(lFullPath));
                // If the OTG lookup throws, the error is logged and the item is still added,
                // carrying only its path and default icon.
                if (OtgManager.isUsbFilePath(lFullPath)) {
                    String lRootPath = OtgManager.extractRootPath(lFullPath);                  
                    IOtgDevice lDevice = lOtgManager.getOtgDeviceByRootPath(lRootPath);
                    try {
                        IOtgFile lOtgFile = lDevice.searchFileByPath(lFullPath);
                        if (lOtgFile.isDirectory()) {
                            lListItem.setIsDir(true);
                            lListItem.setSize(0);
                            lListItem.setIcon(
                                    pContext.getDrawable(R.drawable.ic_folder_40dp)
                                    );
                        } else {
                            lListItem.setIsDir(false);
                            lListItem.setSize(lOtgFile.getLength());
                        }
                        String sLabel = lOtgFile.getName();
                        lListItem.setText(sLabel);
                        lListItem.setTime(lOtgFile.lastModified());
                        lListItem.setSortLetters(FileSortUtil.getFirstLetter(sLabel));                       
                    } catch (Exception e) {
                        LogUtils.e("FileBrowser","FLW - searchFileByPath faild:" +e.toString());                       
                    }
                    
                } else {
                    // Directories get size 0 and files get their length in bytes, the same rule as
                    // on the USB branch.
                    if (mFileList[i].isDirectory()) {
                        lListItem.setIsDir(true);
                        lListItem.setSize(0);
                    } else {
                        lListItem.setIsDir(false);
                        lListItem.setSize(mFileList[i].length());
                    }
                    String sLabel = mFileList[i].getName();
                    lListItem.setText(sLabel);
                    lListItem.setTime(mFileList[i].lastModified());
                    lListItem.setSortLetters(FileSortUtil.getFirstLetter(sLabel));
                }
                // Items are added in array order, with the sort letter taken from the first letter
                // of the label.
                mResultList.add(lListItem);
            }
        }
    }
}
