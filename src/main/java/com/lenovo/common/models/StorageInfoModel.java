/*
 * Collects the storage entries shown on the home list and delivers them through a listener. It
 * runs on a new thread and adds entries in a fixed order: the cloud app entry when present,
 * internal storage, secondary storage, then one entry per detected USB device. Each storage entry
 * gets total and available sizes plus a "used/free" text built by handleStorageDetailInfo. USB
 * entries get sizes only when the device has permission and is initialized, and loadOtgDetailInfo
 * records that state as a running status.
 */
package com.lenovo.common.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lenovo.FileBrowser.FileOperationUtil;
import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.category.VZWCloudInfo;
import com.lenovo.categorybrowser.HomeListItem;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.Util;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgManagerFactory;

import java.util.ArrayList;
import java.util.List;

public class StorageInfoModel {

    private Context mContext;

    public StorageInfoModel(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Every call starts its own thread, and the listener is invoked on that thread rather than the
     * UI thread, so a caller that updates views must switch threads itself. With a null listener
     * the whole query still runs and its result is dropped.
     */
    public void queryStorageInfo(StorageInfoListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<HomeListItem> storageInfos = new ArrayList<HomeListItem>();

                // A null result means the cloud app check found nothing, and no entry is added for
                // it.
                VZWCloudInfo cloudInfo = FileOperationUtil.checkVZWCloudApp(mContext);
                if (cloudInfo != null) {
                    HomeListItem vzwCloudInfo = new HomeListItem("com.vcast.mediamanager", cloudInfo.appName, cloudInfo.appIcon);
                    storageInfos.add(vzwCloudInfo);
                }

                String internalStorageRoot = Util.getInternalStoragePath();
                // An empty root path means no internal storage entry, so the list can start
                // directly with secondary or USB storage.
                if (!TextUtils.isEmpty(internalStorageRoot)) {
                    HomeListItem internalStorageInfo = new HomeListItem(internalStorageRoot,
                            mContext.getText(R.string.File_NativeMMC).toString(),
                            R.drawable.ic_memory_40dp,
                            mContext.getDrawable(R.drawable.ic_storage_black_24dp),
                            FileGlobal.fTypeMode.FB_CARD);
                    long availableSize = Util.getAvailableSize(internalStorageRoot);
                    long totalSize = Util.getTotalSize(internalStorageRoot);
                    handleStorageDetailInfo(internalStorageInfo, totalSize, availableSize);
                    storageInfos.add(internalStorageInfo);
                }

                // The secondary storage root comes from a shared static in FileGlobal, so this
                // entry reflects whatever that field holds when the thread runs.
                String externalStorageRoot = FileGlobal.sROOTFOLDER2;
                if (!TextUtils.isEmpty(externalStorageRoot)) {
                    HomeListItem externalStorageInfo = new HomeListItem(externalStorageRoot,
                            mContext.getText(R.string.File_ExternelMMC).toString(),
                            R.drawable.ic_sd_40dp,
                            mContext.getDrawable(R.drawable.ic_sd_card_black_24dp),
                            FileGlobal.fTypeMode.FB_CARD2);
                    long availableSize = Util.getAvailableSize(externalStorageRoot);
                    long totalSize = Util.getTotalSize(externalStorageRoot);
                    handleStorageDetailInfo(externalStorageInfo, totalSize, availableSize);
                    storageInfos.add(externalStorageInfo);
                }

                IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mContext, 0);
                IOtgDevice[] usbDisks = otgManager.getDetectedOtgDevices();

                // A null or empty device array adds no USB entries; every device found shares the
                // FB_OTG1 mode and takes its root path and name from the device.
                if (usbDisks != null && usbDisks.length > 0) {
                    for (int i = 0; i < usbDisks.length; i ++ ) {
                        HomeListItem otgStorageInfo = new HomeListItem(usbDisks[i].getRootPath(),
                                usbDisks[i].getName(),
                                R.drawable.ic_usb_40dp,
                                mContext.getDrawable(R.drawable.ic_usb_black_24dp),
                                FileGlobal.fTypeMode.FB_OTG1);
                        loadOtgDetailInfo(otgStorageInfo, otgManager, usbDisks[i]);
                        storageInfos.add(otgStorageInfo);
                    }
                }

                if (listener != null) {
                    listener.finish(storageInfos);
                }

            }
        }).start();
    }

    /**
     * Without permission the entry keeps no sizes and no running status is set. With permission,
     * an initialized device gets sizes and status 1, and an uninitialized one gets status 0. An
     * exception from these calls is logged and leaves the status as it was.
     */
    private void loadOtgDetailInfo(HomeListItem storageInfo,
                                   IOtgManager otgMgr,
                                   IOtgDevice usbDisks) {
        if (otgMgr.hasPermission(usbDisks)) {
            try {
                if (otgMgr.isInitialized(usbDisks)) {
                    long totalSize = usbDisks.getTotalSize();
                    long availableSize = usbDisks.getFreeSize();
                    handleStorageDetailInfo(storageInfo, totalSize, availableSize);
                    storageInfo.setRunningStatus(1);
                } else {
                    storageInfo.setRunningStatus(0);
                }
            } catch (Exception e) {
                LogUtils.e("StorageInfoModel", "Otg device initialize failed." + e.toString());
            }
        }
    }

    /**
     * Used space is derived as total minus available; for example a total of 64 GB with 16 GB
     * available gives the used label followed by 48 GB, then the free label followed by 16 GB,
     * both formatted by FileStr.getFileSizeStr. The pieces are concatenated with no separator, so
     * any spacing must come from the string resources.
     */
    private void handleStorageDetailInfo(HomeListItem storageInfo, long totalSize, long availableSize) {
        String info = mContext.getResources().getString(R.string.storage_used) +
                FileStr.getFileSizeStr(mContext, totalSize - availableSize)+
                mContext.getResources().getString(R.string.storage_free) +
                FileStr.getFileSizeStr(mContext,availableSize);
        storageInfo.setDetailInfo(info);
        storageInfo.setAvailableSize(availableSize);
        storageInfo.setTotalSize(totalSize);
    }

    /**
     * Receives the finished list once per query.
     */
    public interface StorageInfoListener {
        void finish(List<HomeListItem> storageInfos);
    }
}
