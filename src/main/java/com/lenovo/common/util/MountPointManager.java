/*
 * Discovers the device's storage roots and publishes them through static FileGlobal fields: the
 * built-in emulated storage, a removable SD card, and up to two USB OTG paths. One instance is
 * created through getInstance, and its constructor runs a full scan. getAllMountPoints rescans on
 * demand: it clears every cached value, picks one of three volume queries by SDK level, then
 * decides which scanned root counts as native and which as external. Results live in static state
 * shared with callers, so the getters only return what the latest scan wrote.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MountPointManager {

    /**
     * Holds the one instance; it is created lazily under the class lock and dropped by
     * resetMountPointManagerObject.
     */
    private static MountPointManager sInstance = null;
    /**
     * StorageVolume of the removable SD card found by the API 24+ scan; the other scans leave it
     * null.
     */
    public static StorageVolume sStorageVolumeSd = null;
    /**
     * VolumeInfo of each mounted USB disk found by a scan; being static, it outlives any one
     * instance and is cleared on every rescan.
     */
    public static List<VolumeInfo> mOtgVolumesInfo = new ArrayList<VolumeInfo>();
    /**
     * StorageVolume of each OTG path, filled only by the API 24+ scan, in the same order as
     * mOtgMountPoints.
     */
    public static List<StorageVolume> mOtgStorageVolume = new ArrayList<StorageVolume>();

    private Context mContext;
    private StorageManager mStorageManager = null;
    /**
     * Paths of mounted USB/OTG volumes in scan order; its first two entries become sROOTOTGPATH
     * and sROOTOTGPATH2.
     */
    private List<String> mOtgMountPoints = new ArrayList<String>();

    private MountPointManager(Context context) {
        mContext = context;
        mStorageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        // Scans during construction, so the instance is already populated when getInstance returns
        // it.
        getAllMountPoints();
    }

    /**
     * Only the context from the first call is kept; later callers get the existing instance
     * whatever context they pass.
     */
    public static synchronized MountPointManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MountPointManager(context);
        }
        return sInstance;
    }

    /**
     * Clears all cached mount points and drops the singleton instance.
     **/
    public void resetMountPointManagerObject() {
        resetMountPoints();
        // After this, the next getInstance call builds a new instance, which rescans in its
        // constructor.
        sInstance = null;
        LogUtils.d("FileBrowser", "---------------------------->  MountPointManager resetMountPointManagerObject() ");
    }

    /**
     * Clears every scan result so a rescan starts empty; FileGlobal.sBFUSEPROJECT is not cleared
     * here, so once a scan sets it true it stays true.
     */
    private void resetMountPoints(){
        LogUtils.d("FileBrowser", "---------------------------->  MountPointManager resetMountPoints() ");
        FileGlobal.sROOTFOLDER = null;
        FileGlobal.sROOTFOLDER2 = null;
        FileGlobal.sROOTOTGPATH = null;
        FileGlobal.sROOTOTGPATH2 = null;
        sStorageVolumeSd = null;
        mOtgMountPoints.clear();
        mOtgStorageVolume.clear();
        mOtgVolumesInfo.clear();
    }

    /**
     * Used on API 24 and above: the emulated primary volume is the native root, and each other
     * removable, mounted volume is sorted by its path text, where a path containing "mnt" is taken
     * as OTG and any other as the SD card.
     */
    private void getAndroid_7_Storages() {
        LogUtils.d("FileBrowser", "---------------------------->  MountPointManager getAndroid_7_Storages() ");
        String path;
        List<StorageVolume> lsv = mStorageManager.getStorageVolumes();
        for (StorageVolume storageVolume : lsv) {
            if (storageVolume.isEmulated() && storageVolume.isPrimary()) {
                FileGlobal.sBFUSEPROJECT = true;
                FileGlobal.sROOTFOLDER = storageVolume.getPath();
            } else {
                path = storageVolume.getPath();
                // Volumes that are not removable or not mounted are ignored. If several SD volumes
                // match, the last one overwrites sROOTFOLDER2 and sStorageVolumeSd.
                if (storageVolume.isRemovable() && storageVolume.getState().equals(
                                Environment.MEDIA_MOUNTED)) {
                    if(!TextUtils.isEmpty(path) && path.contains("mnt")){
                        mOtgMountPoints.add(path);
                        mOtgStorageVolume.add(storageVolume);
                        // Pairs the OTG path with its VolumeInfo by finding a mounted USB disk
                        // whose path string equals it. With no match the OTG path is still kept
                        // but gets no VolumeInfo entry, so the two lists can differ in length.
                        List<VolumeInfo> lvf = mStorageManager.getVolumes();
                        for (VolumeInfo volumeInfo : lvf) {
                            if (volumeInfo != null && volumeInfo.getDisk() != null){
                                if(volumeInfo.getDisk().isUsb() && volumeInfo.state == VolumeInfo.STATE_MOUNTED){
                                    File sdFile = volumeInfo.getPath();
                                    String otgPath = sdFile.getPath();
                                    if(path.equals(otgPath)){
                                        mOtgVolumesInfo.add(volumeInfo);
                                    }
                                }
                            }
                        }
                    } else {
                        FileGlobal.sROOTFOLDER2 = path;
                        LogUtils.d("FileBrowser", "---------------------------->  MountPointManager getAndroid_7_Storages() path = " + path);
                        sStorageVolumeSd = storageVolume;
                    }
                }
            }
        }
    }

    /**
     * Used on API 23: walks VolumeInfo entries and classifies them by state and disk type. The
     * primary root comes from the emulated primary StorageVolume, while SD and USB disks use
     * VolumeInfo.getPath.
     */
    private void getAndroid_6_Storages() {
        LogUtils.d("FileBrowser", "---------------------------->  MountPointManager getAndroid_6_Storages() ");
        List<VolumeInfo> lvf = mStorageManager.getVolumes();
        for (VolumeInfo volumeInfo : lvf) {
            if (volumeInfo != null){
                // Checked first, so a primary volume is never also taken as SD or USB.
                if(volumeInfo.isPrimary() && volumeInfo.state == VolumeInfo.STATE_MOUNTED){
                    StorageVolume[] volumes = mStorageManager.getVolumeList();
                    for (StorageVolume sv : volumes) {
                        if (sv.isEmulated() && sv.isPrimary()) {
                            FileGlobal.sBFUSEPROJECT = true;
                            FileGlobal.sROOTFOLDER = sv.getPath();
                        }
                    }
                } else if (volumeInfo.getDisk() != null && volumeInfo.getDisk().isSd() &&
                            volumeInfo.state == VolumeInfo.STATE_MOUNTED) {
                    File sdFile = volumeInfo.getPath();
                    if(sdFile != null){
                        FileGlobal.sROOTFOLDER2 = sdFile.getPath();
                        LogUtils.d("FileBrowser", "---------------------------->  MountPointManager getAndroid_6_Storages() path = " + sdFile.getPath());
                    }
                } else if (volumeInfo.getDisk() != null && volumeInfo.getDisk().isUsb() && volumeInfo.state == VolumeInfo.STATE_MOUNTED){
                    // A mounted USB disk with a path goes into mOtgMountPoints and
                    // mOtgVolumesInfo; mOtgStorageVolume stays empty on this branch.
                    File sdFile = volumeInfo.getPath();
                    if(sdFile != null){
                        mOtgMountPoints.add(sdFile.getPath());
                        mOtgVolumesInfo.add(volumeInfo);
                    }
                }
            }
        }
    }

    /**
     * Used below API 23: classifies StorageVolume entries by branch order. The mounted emulated
     * primary volume comes first, then a removable mounted volume without "otg" in its path
     * becomes the SD card, then any mounted path containing "otg" becomes OTG, so a removable
     * "otg" path lands in the OTG list.
     */
    private void getAndroid_5_Storages() {
        LogUtils.d("FileBrowser", "---------------------------->  MountPointManager getAndroid_5_Storages() ");
        StorageVolume[] volumes = mStorageManager.getVolumeList();
        for (StorageVolume storageVolume : volumes) {
            if (storageVolume.isEmulated() && storageVolume.getState().equals(
                            Environment.MEDIA_MOUNTED) && storageVolume.isPrimary()) {
                FileGlobal.sBFUSEPROJECT = true;
                FileGlobal.sROOTFOLDER = storageVolume.getPath();
            } else if (storageVolume.isRemovable()
                    && storageVolume.getState().equals(
                            Environment.MEDIA_MOUNTED)
                    && !storageVolume.getPath().contains("otg")) {
                FileGlobal.sROOTFOLDER2 = storageVolume.getPath();
                LogUtils.d("FileBrowser","---------------------------->  MountPointManager getAndroid_5_Storages() path =  "+ storageVolume.getPath());
            } else if (!TextUtils.isEmpty(storageVolume.getPath())
                    && storageVolume.getState().equals(Environment.MEDIA_MOUNTED)
                    && storageVolume.getPath().contains("otg")) {
                mOtgMountPoints.add(storageVolume.getPath());
            }
        }
    }

    /**
     * Rescans from scratch; callers read the results afterwards through the getters or FileGlobal.
     */
    public void getAllMountPoints() {
        resetMountPoints();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getAndroid_7_Storages();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getAndroid_6_Storages();
        } else {
            getAndroid_5_Storages();
        }
        // With more than two OTG paths only the first two are published; the full list stays
        // available from getOtgMountPath.
        if(mOtgMountPoints.size() > 0){
            FileGlobal.sROOTOTGPATH = mOtgMountPoints.get(0);
            LogUtils.d("FileBrowser", "getOTGPath1 = " + FileGlobal.sROOTOTGPATH);
        }
        if(mOtgMountPoints.size() > 1){
            FileGlobal.sROOTOTGPATH2 = mOtgMountPoints.get(1);
            LogUtils.d("FileBrowser", "getOTGPath2 = " + FileGlobal.sROOTOTGPATH2);
        }
        // Both choices are made from the scanned roots: initExternelSdCardPath reads the
        // sROOTFOLDER value from before initNativeSdCardPath rewrote it.
        String scannedRoot = FileGlobal.sROOTFOLDER;
        // Example: the scan found /storage/emulated/0 and /storage/ABCD, both mounted. If
        // Util.getEmmcPath() is not "/mnt/sdcard", native becomes /storage/ABCD and external
        // /storage/emulated/0. With "/mnt/sdcard" they keep their scanned places.
        String nativeRoot = initNativeSdCardPath(mContext);
        FileGlobal.sROOTFOLDER = scannedRoot;
        initExternelSdCardPath(mContext);
        FileGlobal.sROOTFOLDER = nativeRoot;
    }

    public static synchronized void freeCache(Context context) {
    }

    public String getNativeSdCardPath() {
        return FileGlobal.sROOTFOLDER;
    }

    public String getExternelSdCardPath() {
        return FileGlobal.sROOTFOLDER2;
    }

    /**
     * Returns the live list rather than a copy, so a later rescan clears and refills what the
     * caller holds; the context is unused.
     */
    public List<String> getOtgMountPath(Context context){
        return mOtgMountPoints;
    }

    /**
     * Picks the native root from the current sROOTFOLDER and sROOTFOLDER2 values and writes it
     * back to sROOTFOLDER; the chosen root must be mounted read-write, otherwise the result is
     * null.
     */
    public String initNativeSdCardPath(Context context) {

        boolean bExternelCard = checkExternelCardMount(context, FileGlobal.sROOTFOLDER2);
        boolean bNativeCard = checkExternelCardMount(context, FileGlobal.sROOTFOLDER);

        String path = Util.getEmmcPath();
        String nativeMountPoint = null;
        if(path.equals("/mnt/sdcard")){
            if(bNativeCard){
                nativeMountPoint = FileGlobal.sROOTFOLDER;
            }
        }else{
            if(bExternelCard){
                nativeMountPoint = FileGlobal.sROOTFOLDER2;
            }
        }

        LogUtils.d("FileBrowser", "getNativeSdCardPath = " + nativeMountPoint);
        FileGlobal.sROOTFOLDER = nativeMountPoint;

        return nativeMountPoint;
    }

    /**
     * Mirror of initNativeSdCardPath: for the same Util.getEmmcPath() result it takes the other
     * root and writes it to sROOTFOLDER2, or null if that root is not mounted read-write.
     */
    public String initExternelSdCardPath(Context context) {

        boolean bExternelCard = checkExternelCardMount(context, FileGlobal.sROOTFOLDER2);
        boolean bNativeCard = checkExternelCardMount(context, FileGlobal.sROOTFOLDER);

        String path = Util.getEmmcPath();
        String externelMountPoint = null;
        if(path.equals("/mnt/sdcard")){
            if(bExternelCard){
                externelMountPoint = FileGlobal.sROOTFOLDER2;
            }
        }else{
            if(bNativeCard){
                externelMountPoint = FileGlobal.sROOTFOLDER;
            }
        }

        LogUtils.d("FileBrowser", "---------------------------->  MountPointManager initExternelSdCardPath() getExternelSdCardPath = " + externelMountPoint);
        FileGlobal.sROOTFOLDER2 = externelMountPoint;

        return externelMountPoint;
    }

    /**
     * Returns true only for MEDIA_MOUNTED; a read-only, unmounted or unknown state gives false. A
     * null or empty path, or one equal to FileGlobal.sLENOVOFOLDER, is never queried and counts as
     * unmounted, as does a path whose query throws.
     */
    public boolean checkExternelCardMount(Context context, String mountPath){
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.MEDIA_UNMOUNTED;
        if(!TextUtils.isEmpty(mountPath) && !mountPath.equals(FileGlobal.sLENOVOFOLDER)){
            try {
                state = mStorageManager.getVolumeState(mountPath);
            } catch (Exception e) {
            }
        }

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other
            // states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

}
