/*
 * Gives the file browser access to USB OTG storage: listing detected devices, finding a device by
 * its root path, reading a file's size and deleting a file. Each method asks OtgManagerFactory for
 * a manager with the same arguments instead of keeping one. File operations take a full path,
 * extract its root path, look up the device at that root and then search that device for the file.
 * Failures are logged under the "FileBrowser" tag and turned into a default result.
 */
package com.lenovo.common.models;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.common.util.LogUtils;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgFile;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgManager;

public class OtgModel {
    private Context mContext;

    public OtgModel(Context context) {
        mContext = context;
    }

    public IOtgDevice[] getOtgDevices() {
        IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mContext, 0);
        return otgManager.getDetectedOtgDevices();
    }

    public IOtgDevice getOtgDevice(String rootPath) {
        IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mContext, 0);
        return otgManager.getOtgDeviceByRootPath(rootPath);
    }


    /**
     * Returns the file's length, or 0 when no file is found; any exception in the lookup is caught
     * and also yields 0, including the NullPointerException raised if the device lookup returns
     * null.
     */
    public long getFileSize(String path) {

        long fileSize = 0;
        try {
            IOtgFile otgFile = null;
            IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mContext,
                    0);
            IOtgDevice otgDevice = otgManager.getOtgDeviceByRootPath(
                    OtgManager.extractRootPath(path));
            otgFile = otgDevice.searchFileByPath(path);
            if (otgFile != null) {
                fileSize+=otgFile.getLength();
            }

        } catch (Exception e) {
            LogUtils.e("FileBrowser", "Get Otg File error:" + e.toString());
        }
        return fileSize;
    }

    /**
     * Only paths that are non-empty and pass OtgManager.isUsbFilePath are handled; any other path
     * returns false untouched. bSuc is assigned before the media-store update, so if that update
     * throws, the logged error does not change the delete result already stored.
     */
    public boolean deleteFile(String path) {
        boolean bSuc = false;
        // file is in OTG

        if(!TextUtils.isEmpty(path) && OtgManager.isUsbFilePath(path)){
            try {
                IOtgFile otgFile = null;
                IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mContext,
                        0);
                IOtgDevice otgDevice = otgManager.getOtgDeviceByRootPath(
                        OtgManager.extractRootPath(path));
                otgFile = otgDevice.searchFileByPath(path);
                bSuc = otgFile.delete();
                MediaStoreModel model = new MediaStoreModel(mContext);
                model.updateMediaStore(true,otgFile);
            } catch (Exception e) {
                LogUtils.e("FileBrowser", "[DeleteFile] OtgModel - deleteFile - delete Otg File error:" + e.toString());
            }
        }



        return bSuc;
    }
}
