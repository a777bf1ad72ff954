/*
 * scanDevices runs scan on its own thread. scan walks every readable device, builds fresh
 * per-category lists and swaps the whole map into mDeviceFiles. The query methods go through
 * currentLists, which pairs those results with the devices detected at the time of the call.
 * updateOtgFileStore patches one device's lists after a file operation without a new scan. The
 * hide list is keyed by device name and is only consulted when lists are gathered, so hiding a
 * device needs no rescan.
 */
package com.lenovo.otg.impl;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import com.lenovo.common.models.MediaStoreModel;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.LogUtils;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgFile;
import com.lenovo.otg.IOtgFileStore;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgManagerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The files on the USB devices, sorted into the six categories (image, music, video, compress,
 * app, doc) by a scan of each device the app may read. Lists come newest first, as the media store
 * queries give them. Devices in the hide list are left out of the lists that are shown.
 */
public class OtgFileStore implements IOtgFileStore {
    private static final String TAG = "OtgFileStore";
    /**
     * newTypeLists seeds one list per entry here. getType only returns these six values, so
     * files.get(type) on a seeded map is never null.
     */
    private static final FileGlobal.fTypeMode[] TYPES = {
            FileGlobal.fTypeMode.FB_IMAGE, FileGlobal.fTypeMode.FB_MUSIC,
            FileGlobal.fTypeMode.FB_VIDEO, FileGlobal.fTypeMode.FB_COMPRESS,
            FileGlobal.fTypeMode.FB_APP, FileGlobal.fTypeMode.FB_DOC};

    /**
     * removeInstance clears this, so the next getInstance builds a store with no scan results and
     * an empty hide list.
     */
    private static OtgFileStore sInstance = null;

    /**
     * The application context is kept so that the long-lived singleton does not hold on to an
     * activity.
     */
    private Context mContext;
    /** Scan results per device object, so a device attached again starts empty. */
    private Map<IOtgDevice, Map<FileGlobal.fTypeMode, List<IOtgFile>>> mDeviceFiles =
            new HashMap<IOtgDevice, Map<FileGlobal.fTypeMode, List<IOtgFile>>>();
    /** Device names (UsbDevice.getDeviceName) of the hidden devices. */
    private final Set<String> mHideList = new HashSet<String>();
    /**
     * Serializes whole scans: two scanDevices calls run one after the other, and the later result
     * replaces the earlier one.
     */
    private final Object mScanLock = new Object();
    private ScanDevicesListener mScanDevicesListener = null;
    /**
     * Posts the end-of-scan callback to the main thread, because the scan itself runs on a worker
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface ScanDevicesListener {
        void onScanOver();
    }

    private OtgFileStore(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized OtgFileStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OtgFileStore(context);
        }
        return sInstance;
    }

    public static synchronized void removeInstance() {
        sInstance = null;
    }

    private IOtgManager getOtgManager() {
        // The factory is asked again on every call, always for the libaums implementation.
        return OtgManagerFactory.createOtgManagerImpl(mContext, OtgManagerFactory.OTG_MANAGER_LIBAUMS);
    }

    /**
     * Scans in the background; the listener hears of the end on the main thread.
     */
    @Override
    public void scanDevices() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                scan();
                // The listener is read once, so the callback goes to the listener that was set
                // when the scan finished.
                final ScanDevicesListener listener = mScanDevicesListener;
                if (listener != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onScanOver();
                        }
                    });
                }
            }
        }, "OtgFileStore-scan").start();
    }

    private void scan() {
        synchronized (mScanLock) {
            IOtgManager otgManager = getOtgManager();
            Map<IOtgDevice, Map<FileGlobal.fTypeMode, List<IOtgFile>>> result =
                    new HashMap<IOtgDevice, Map<FileGlobal.fTypeMode, List<IOtgFile>>>();
            for (IOtgDevice device : otgManager.getDetectedOtgDevices()) {
                // Without the user's permission the device cannot be read.
                if (!otgManager.hasPermission(device)) {
                    continue;
                }
                try {
                    // The file system must be set up before getRootDirectory can be walked.
                    if (!otgManager.isInitialized(device)) {
                        otgManager.initFileSystem(device);
                    }
                    Map<FileGlobal.fTypeMode, List<IOtgFile>> files = newTypeLists();
                    // Each list is sorted once here. The queries still sort their merged results
                    // again.
                    scanDirectory(device.getRootDirectory(), files);
                    for (List<IOtgFile> list : files.values()) {
                        sortByTime(list);
                    }
                    result.put(device, files);
                } catch (Exception e) {
                    LogUtils.e(TAG, "scan " + device.getRootPath() + " failed:" + e.toString());
                }
            }
            // Only the swap takes the instance lock that the query methods hold. Queries are not
            // blocked during the slow device walk, and they see either the old map or the new one
            // whole.
            synchronized (this) {
                mDeviceFiles = result;
            }
            LogUtils.d(TAG, "scan over, devices:" + result.size());
        }
    }

    /**
     * EnumMap keeps the categories in enum order, and every one of the six starts with an empty
     * list.
     */
    private static Map<FileGlobal.fTypeMode, List<IOtgFile>> newTypeLists() {
        Map<FileGlobal.fTypeMode, List<IOtgFile>> files =
                new EnumMap<FileGlobal.fTypeMode, List<IOtgFile>>(FileGlobal.fTypeMode.class);
        for (FileGlobal.fTypeMode type : TYPES) {
            files.put(type, new ArrayList<IOtgFile>());
        }
        return files;
    }

    /**
     * Recurses once per folder level. Folders themselves never enter a list.
     */
    private void scanDirectory(IOtgFile dir, Map<FileGlobal.fTypeMode, List<IOtgFile>> files) {
        for (IOtgFile file : dir.listFiles()) {
            if (file.isDirectory()) {
                scanDirectory(file, files);
            } else {
                FileGlobal.fTypeMode type = getType(file);
                if (type != null) {
                    files.get(type).add(file);
                }
            }
        }
    }

    /**
     * Uses an exact, case-sensitive match with equals.
     */
    private static boolean hasExtension(String ext, String[] extensions) {
        for (String e : extensions) {
            if (e.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The category of a file as the media store queries would give it, or null for none.
     */
    private FileGlobal.fTypeMode getType(IOtgFile file) {
        String name = file.getName();
        // A name with no extension belongs to no category.
        String ext = FileStr.getFileNameExt(name);
        if (ext == null) {
            return null;
        }
        // The extension lists are checked before the mime type, so a name that matches one of them
        // never reaches the image, audio or video tests.
        if (hasExtension(ext, MediaStoreModel.LIST_APP_EXTENSION)) {
            return FileGlobal.fTypeMode.FB_APP;
        }
        if (hasExtension(ext, MediaStoreModel.LIST_COMPRESS_EXTENSION)) {
            return FileGlobal.fTypeMode.FB_COMPRESS;
        }
        if (hasExtension(ext, MediaStoreModel.LIST_DOC_EXTENSION)) {
            // Documents whose names hold a log-file word are left out.
            String lowerName = name.toLowerCase(Locale.ROOT);
            for (String word : MediaStoreModel.LIST_LOG_FILE_EXTENSION) {
                if (lowerName.contains(word)) {
                    return null;
                }
            }
            return FileGlobal.fTypeMode.FB_DOC;
        }
        // The mime type is worked out from the path, not from the file's content.
        String mimeType = FileStr.getMimeType(mContext, file.getAbsolutePath());
        if (FileStr.isImageFile(mimeType)) {
            return FileGlobal.fTypeMode.FB_IMAGE;
        }
        if (FileStr.isAudioFile(mimeType)) {
            return FileGlobal.fTypeMode.FB_MUSIC;
        }
        if (FileStr.isVideoFile(mimeType) && !hasExtension(ext, FileStr.videoExcludeExt)) {
            return FileGlobal.fTypeMode.FB_VIDEO;
        }
        return null;
    }

    private static void sortByTime(List<IOtgFile> list) {
        Collections.sort(list, new Comparator<IOtgFile>() {
            @Override
            public int compare(IOtgFile lhs, IOtgFile rhs) {
                // The arguments are compared in reverse order, so the larger lastModified comes
                // first. Long.compare avoids the overflow a subtraction could cause.
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        });
    }

    /**
     * The scanned lists of the devices attached now, hidden ones included or not.
     */
    private synchronized List<Map<FileGlobal.fTypeMode, List<IOtgFile>>> currentLists(boolean withHidden) {
        List<Map<FileGlobal.fTypeMode, List<IOtgFile>>> lists =
                new ArrayList<Map<FileGlobal.fTypeMode, List<IOtgFile>>>();
        // Only devices detected now count. A scanned device that was detached is skipped, and a
        // detected device that has not been scanned yet has no entry and is skipped too.
        for (IOtgDevice device : getOtgManager().getDetectedOtgDevices()) {
            Map<FileGlobal.fTypeMode, List<IOtgFile>> files = mDeviceFiles.get(device);
            if (files != null && (withHidden || !isHide(device))) {
                lists.add(files);
            }
        }
        return lists;
    }

    /**
     * Only the six categories have lists; any other type gives an empty list.
     */
    @Override
    public List<IOtgFile> getShowFilesByType(FileGlobal.fTypeMode typeMode) {
        List<IOtgFile> result = new ArrayList<IOtgFile>();
        // currentLists is also synchronized on this. The lock is reentrant, so taking it here
        // keeps the gathering and the copying in one critical section.
        synchronized (this) {
            for (Map<FileGlobal.fTypeMode, List<IOtgFile>> files : currentLists(false)) {
                // A type outside the six has no key in the map, so get returns null and nothing is
                // added.
                List<IOtgFile> list = files.get(typeMode);
                if (list != null) {
                    result.addAll(list);
                }
            }
        }
        // As the media store query, small pictures are left out when the setting says so.
        if (typeMode == FileGlobal.fTypeMode.FB_IMAGE && FileGlobal.mSETTING != null
                && FileGlobal.mSETTING.getHideSmallPic()) {
            List<IOtgFile> large = new ArrayList<IOtgFile>();
            for (IOtgFile file : result) {
                if (file.getLength() >= MediaStoreModel.FILTER_IMG_SIZE) {
                    large.add(file);
                }
            }
            result = large;
        }
        // Each device's list is sorted on its own, but lists joined from several devices are not.
        // For example, a newer file on the second device must move ahead of an older one on the
        // first.
        sortByTime(result);
        return result;
    }

    /**
     * The files of all six categories on the shown devices, newest first.
     */
    @Override
    public List<IOtgFile> getAllTypeFiles() {
        List<IOtgFile> result = new ArrayList<IOtgFile>();
        synchronized (this) {
            for (Map<FileGlobal.fTypeMode, List<IOtgFile>> files : currentLists(false)) {
                for (List<IOtgFile> list : files.values()) {
                    result.addAll(list);
                }
            }
        }
        sortByTime(result);
        return result;
    }

    /**
     * Bytes held by the files of this category on the attached devices, hidden or not.
     */
    @Override
    public long getFileListSize(FileGlobal.fTypeMode typeMode) {
        List<IOtgFile> files = new ArrayList<IOtgFile>();
        synchronized (this) {
            // Hidden devices are counted here, unlike the lists that are shown.
            for (Map<FileGlobal.fTypeMode, List<IOtgFile>> lists : currentLists(true)) {
                List<IOtgFile> list = lists.get(typeMode);
                if (list != null) {
                    files.addAll(list);
                }
            }
        }
        long size = 0;
        for (IOtgFile file : files) {
            // Only files that report isAvailable add their length. The lengths are read after the
            // lock is released.
            if (file.isAvailable()) {
                size += file.getLength();
            }
        }
        return size;
    }

    @Override
    public synchronized void addToOtgHideList(IOtgDevice otgDevice) {
        if (otgDevice != null) {
            // Hiding is keyed by the device name, so a new device object with the same name stays
            // hidden until updateOtgHideList removes it.
            mHideList.add(otgDevice.getUsbDevice().getDeviceName());
        }
    }

    @Override
    public synchronized void removeFromOtgHideList(IOtgDevice otgDevices) {
        if (otgDevices != null) {
            mHideList.remove(otgDevices.getUsbDevice().getDeviceName());
        }
    }

    @Override
    public synchronized boolean isHide(IOtgDevice otgDevice) {
        return otgDevice != null && mHideList.contains(otgDevice.getUsbDevice().getDeviceName());
    }

    /**
     * A detached device leaves the hide list: attached again, it is shown.
     */
    @Override
    public synchronized void updateOtgHideList(UsbDevice usbDevice) {
        if (usbDevice != null) {
            mHideList.remove(usbDevice.getDeviceName());
        }
    }

    /**
     * true: the file, or everything under the directory, leaves the lists. false: the file (or the
     * files under the directory) is written there now and joins its list. A device not scanned
     * yet is left to its scan.
     */
    @Override
    public void updateOtgFileStore(boolean isDeleteSuccces, IOtgFile otgFile) {
        if (otgFile == null) {
            return;
        }
        String path = otgFile.getAbsolutePath();
        // The device is found from the root part of the file's path.
        IOtgDevice device = getOtgManager().getOtgDeviceByRootPath(OtgManager.extractRootPath(path));
        Map<FileGlobal.fTypeMode, List<IOtgFile>> added = null;
        // The added files are scanned before the lock is taken, so a large folder does not block
        // the queries while it is walked.
        if (!isDeleteSuccces) {
            added = newTypeLists();
            if (otgFile.isDirectory()) {
                scanDirectory(otgFile, added);
            } else {
                FileGlobal.fTypeMode type = getType(otgFile);
                if (type != null) {
                    added.get(type).add(otgFile);
                }
            }
        }
        synchronized (this) {
            Map<FileGlobal.fTypeMode, List<IOtgFile>> files = mDeviceFiles.get(device);
            // Without scan results for the device, including when no device matched the path,
            // nothing is changed.
            if (files == null) {
                return;
            }
            for (Map.Entry<FileGlobal.fTypeMode, List<IOtgFile>> entry : files.entrySet()) {
                List<IOtgFile> list = new ArrayList<IOtgFile>();
                for (IOtgFile file : entry.getValue()) {
                    String filePath = file.getAbsolutePath();
                    // The added "/" keeps sibling names apart: removing /usb/a also removes
                    // /usb/a/x.jpg, but keeps /usb/ab.jpg.
                    if (!filePath.equals(path) && !filePath.startsWith(path + "/")) {
                        list.add(file);
                    }
                }
                if (added != null) {
                    // Both maps come from newTypeLists and have all six keys, so this get is never
                    // null. Old entries under the path were dropped just above, so a file written
                    // again is not listed twice.
                    list.addAll(added.get(entry.getKey()));
                    sortByTime(list);
                }
                // Each list is replaced by a new one rather than edited in place, and setValue
                // during the entrySet loop does not break the iteration.
                entry.setValue(list);
            }
        }
    }

    @Override
    public void setScanDevicesListener(ScanDevicesListener scanDevicesListener) {
        mScanDevicesListener = scanDevicesListener;
    }
}
