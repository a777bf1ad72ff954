/*
 * Static helpers for a file browser. They cover storage roots and mount checks, conversion between
 * real paths and labelled display paths, build flags read from system properties, bitmap scaling
 * and rotation, sniffing text encodings, keyboard and dialog tweaks, and permission and
 * USB-storage checks. The storage-path helpers ask MountPointManager for one value and then call
 * freeCache. Mode and root checks compare against the static roots kept in FileGlobal, so their
 * answers depend on those roots having been filled in. getCommonPath and resetCommonPath map paths
 * in opposite directions and share replaceLeading. checkMemory runs its size check on a new thread
 * and reports through CheckMemoryListener.
 */
package com.lenovo.common.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.FileBrowser.FileHintForSdRootSelect;
import com.lenovo.FileBrowser.R;
import com.lenovo.Picture.PictureUtil;
import com.lenovo.common.util.FileGlobal.fTypeMode;
import com.lenovo.keytransfer.FileKeyTransferDataFactory;
import com.lenovo.keytransfer.KeyTransferUtil;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Util {
    // =========================================================================
    // Log Folder
    // =========================================================================
    public static final String LOGFOLDERLIST[] = { "log", "logs", "mtklog" };
    public static final String CACHEFOLDERLIST[] = { "log", "cache", "icon", "thumb", "asset", "data", "tmp", "backup" };
    /**
     * Each entry is compared with equals against the package of the foreground task's top activity
     * in isFactoryModeInTop, so a match must be exact, including case.
     */
    public final static String[] factoryModePackageName = {
            "com.lenovo.factorymode",
            "com.android.huaqin.factory",
            "com.longcheertel.midtest"};
    /**
     * Coarse location is the only permission requested by requestLocationPermission; the two codes
     * below let the activity tell the permission reply apart from the return from the location
     * settings screen.
     */
    public static final String LOCATION_PERMISSION = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Arrives in the activity's onRequestPermissionsResult after requestLocationPermission asks
     * for LOCATION_PERMISSION.
     */
    public static final int REQUEST_CODE_LOCATION_PERMISSION = 1;
    /**
     * Arrives in the activity's onActivityResult after the user leaves the location settings
     * screen opened by startLocationSettings.
     */
    public static final int REQUEST_CODE_ENABLE_LOCATION_SETTINGS = 2;

    /**
     * getEncodingByFileName tries these in array order and returns the first that round-trips, so
     * order sets priority: GBK is first and wins for any text GBK can encode. The array is public
     * and not final, so reordering or replacing it changes that result everywhere.
     */
    public static String[] ENCODES = { "GBK", "UTF-8", "ISO-8859-1", "Windows-1252", "EUC-KR", "EUC-JP", "Shift_JIS",
                "ISO-2022-JP", "BIG5", "Windows-1251", "Cp866", "ISO-8859-2", "ISO-8859-3", "ISO-8859-4", "ISO-8859-5",
                "ISO-8859-6", "ISO-8859-7", "ISO-8859-8", "ISO-8859-9", "ISO-8859-10", "ISO-8859-11", "ISO-8859-13",
                "ISO-8859-14", "ISO-8859-15", "ISO-8859-16", "ASCII", "UTF-16LE", "UTF-16BE" };

    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private Util() {
        return;
    }

    /**
     * True only when the volume is mounted read-write. A read-only mount, an empty mountpoint, the
     * FileGlobal.sLENOVOFOLDER value, or any failure from StorageManager all give false.
     */
    public static boolean checkExternelCardMount(Context mContext, String mountpoint) {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        String state = Environment.MEDIA_UNMOUNTED;

        // state starts as MEDIA_UNMOUNTED, so skipping the query here or a swallowed exception
        // below both fall through to the false branch.
        if (!TextUtils.isEmpty(mountpoint) && !mountpoint.equals(FileGlobal.sLENOVOFOLDER)) {
            try {
                StorageManager mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
                state = mStorageManager.getVolumeState(mountpoint);
            }
            catch (Exception ex) {
            }
        }

        // The read-only case still sets available to true, but the return needs both flags, so
        // only MEDIA_MOUNTED can produce true.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but
            // all we need to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        return (mExternalStorageAvailable && mExternalStorageWriteable);
    }

    /**
     * Reads the path from the MountPointManager singleton and calls freeCache right after. It
     * returns null when no manager is available or the manager has no native path.
     */
    public static String getNativeSdCardPath(Context mContext) {
        String realPath = null;
        MountPointManager mMountPointManager = MountPointManager.getInstance(mContext);
        if (null != mMountPointManager) {
            realPath = mMountPointManager.getNativeSdCardPath();
            MountPointManager.freeCache(mContext);
        }

        return realPath;
    }

    /**
     * Prefers the configured root in FileGlobal.sROOTFOLDER and falls back to the platform's
     * primary external storage directory when that root is null or empty.
     */
    public static String getInternalStoragePath() {
        return (!TextUtils.isEmpty(FileGlobal.sROOTFOLDER)) ? FileGlobal.sROOTFOLDER : Environment
                .getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Same pattern as getNativeSdCardPath: read the value, then freeCache. A null result means no
     * removable card path is known.
     */
    public static String getExternelSdCardPath(Context mContext) {
        String externelpath = null;
        MountPointManager mMountPointManager = MountPointManager.getInstance(mContext);
        if (null != mMountPointManager) {
            externelpath = mMountPointManager.getExternelSdCardPath();
            MountPointManager.freeCache(mContext);
        }

        return externelpath;
    }

    /**
     * Picks the internal storage mount path. FUSE builds always get /mnt/sdcard. Otherwise the
     * switch property decides: its default "xiamen" defers to a second property, and a two-part
     * comma value chooses by its first part.
     */
    public static String getEmmcPath() {
        String mPath = "/mnt/sdcard";
        if (FileGlobal.sBFUSEPROJECT) {
            mPath = "/mnt/sdcard";
        } else {
            String switchStr = SystemProperties.get("persist.sys.switch_storage", "xiamen");
            LogUtils.d("FileBrowser", "getEmmcPath property = " + switchStr);
            // The switch property falls back to "xiamen" when unset, so that case reads the path
            // from the second property, itself falling back to /mnt/sdcard.
            if (switchStr.equals("xiamen")) {
                mPath = SystemProperties.get("persist.sys.emmc", "/mnt/sdcard");
            } else {
                // Example: "sdcard,emmc" splits into two parts whose first is "sdcard", giving
                // /mnt/sdcard2. "emmc,sdcard" gives /mnt/sdcard. A value with one or three parts
                // leaves the /mnt/sdcard default in place.
                String[] strarray = switchStr.split(",");
                if (strarray.length == 2) {
                    mPath = strarray[0].equals("sdcard") ? "/mnt/sdcard2" : "/mnt/sdcard";
                }
            }
        }

        return mPath;
    }

    /**
     * Returns null when no MountPointManager is available; otherwise whatever list the manager
     * reports, after which its cache is freed.
     */
    public static List<String> getOtgMountPath(Context mContext) {
        List<String> mountpath = null;
        MountPointManager mMountPointManager = MountPointManager.getInstance(mContext);
        if (null != mMountPointManager) {
            mountpath = mMountPointManager.getOtgMountPath(mContext);
            MountPointManager.freeCache(mContext);
        }

        return mountpath;
    }

    /**
     * Integer percent of free space summed over the two FileGlobal roots. A root counts only if it
     * is non-empty and exists on disk. It returns 0 when neither root counts, which avoids
     * dividing by zero.
     */
    public static int getAvailaleSizePercent() {
        long availsize = 0;
        long totalsize = 0;
        if (!TextUtils.isEmpty(FileGlobal.sROOTFOLDER) && (new File(FileGlobal.sROOTFOLDER)).exists()) {
            availsize += Util.getAvailableSize(FileGlobal.sROOTFOLDER);
            totalsize += Util.getTotalSize(FileGlobal.sROOTFOLDER);
        }

        if (!TextUtils.isEmpty(FileGlobal.sROOTFOLDER2) && (new File(FileGlobal.sROOTFOLDER2)).exists()) {
            availsize += Util.getAvailableSize(FileGlobal.sROOTFOLDER2);
            totalsize += Util.getTotalSize(FileGlobal.sROOTFOLDER2);
        }

        // Integer division truncates. Example: 8 GB free of 32 GB total gives 100 * 8 / 32 = 25,
        // and 9.9 GB of 32 GB gives 30, not 31.
        return (0 == totalsize) ? 0 : (int) (100 * availsize / totalsize);
    }

    /**
     * Free bytes at storagePath, using blocks available to non-root callers. A null path or any
     * StatFs failure, such as a missing directory, gives 0.
     */
    public static long getAvailableSize(String storagePath) {
        long long_return = 0;

        if (storagePath == null) {
            return long_return;
        }

        try {
            StatFs statFs = new StatFs(storagePath);
            // blockSize 建议定义为long类型，后面计算字节时如果超过了int最大值，会出现负值
            long blockSize = statFs.getBlockSize();
            long blockAvailable = statFs.getAvailableBlocks();
            // Both factors are long, so the product cannot wrap. Example: 1,000,000 blocks of 4096
            // bytes is 4,096,000,000, above Integer.MAX_VALUE (2,147,483,647).
            long_return = blockAvailable * blockSize;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return long_return;
    }

    /**
     * Total capacity in bytes at storagePath. It mirrors getAvailableSize, with 0 for a null path
     * or a StatFs failure.
     */
    public static long getTotalSize(String storagePath) {

        long long_return = 0;

        if (storagePath == null) {
            return long_return;
        }

        try {
            StatFs statFs = new StatFs(storagePath);
            // blockSize 建议定义为long类型，后面计算字节时如果超过了int最大值，会出现负值
            long blockSize = statFs.getBlockSize();
            long blockTotal = statFs.getBlockCount();
            long_return = blockSize * blockTotal;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return long_return;
    }

    /**
     * Capacity of the data partition in bytes. Only IllegalArgumentException from StatFs is
     * caught, and it leaves the result at 0.
     */
    public static long getTotalDataSize() {
        long totalStorageSize = 0;

        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            int totalBlocks = stat.getBlockCount();
            // The int block count is widened to long before the multiply, because blockSize is
            // long.
            totalStorageSize = totalBlocks * blockSize;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return totalStorageSize;
    }

    /**
     * Free bytes on the data partition for non-root callers, with the same widening and error
     * handling as getTotalDataSize.
     */
    public static long getAvailableDataSize() {
        long freeStorageSize = 0;

        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            int availableBlocks = stat.getAvailableBlocks();

            freeStorageSize = availableBlocks * blockSize;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return freeStorageSize;
    }

    /**
     * Finds the storage root that contains path. USB paths are handled by OtgManager. Other paths
     * are matched against every volume path from StorageManager, with /mnt/sdcard mapped to
     * FileGlobal.sROOTFOLDER. It returns null when nothing matches or the volume list is null.
     */
    public static String getRootPath(Context context, String path) {
        String rootPath = null;

        if (OtgManager.isUsbFilePath(path)) {
            rootPath = OtgManager.extractRootPath(path);
        } else {
            StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            String[] items = storage.getVolumePaths();

            if (null != items) {
                int j = 0;
                int itemsize = items.length;

                for (j = 0; j < itemsize; j++) {
                    // Adding "/" to both sides stops partial-name matches. Example: with volume
                    // /storage/AB12, path /storage/AB12/DCIM matches, but /storage/AB123 does not,
                    // because "/storage/AB123/" does not start with "/storage/AB12/".
                    if ((path + "/").startsWith(items[j] + "/") || (path + "/").equals(items[j] + "/")) {
                        return items[j];
                    }
                }

                // This legacy prefix is checked only after no real volume matched, and it maps to
                // the configured root rather than to /mnt/sdcard itself.
                if ((path + "/").startsWith("/mnt/sdcard/") || (path + "/").equals("/mnt/sdcard/")) {
                    return FileGlobal.sROOTFOLDER;
                }
            } else {
                LogUtils.d("FileBrowser", "storageManager.getVolumePaths() = null");
            }
        }

        return rootPath;
    }

    /**
     * False when the root cannot be resolved. Otherwise it reports whether that root is mounted
     * read-write, per checkExternelCardMount.
     */
    public static boolean bRootPathMounted(Context mContext, String path) {
        boolean bResult = false;
        String mRootPath = Util.getRootPath(mContext, path);
        if (!TextUtils.isEmpty(mRootPath)) {
            bResult = Util.checkExternelCardMount(mContext, mRootPath);
        }

        return bResult;
    }

    /**
     * Probes by reflection whether the platform's MediaStore nested class FileExtensionColumns has
     * a public FILE_NAME field.
     */
    public static boolean bIsHasFileName() {
        return bIsHasName("android.provider.MediaStore$FileExtensionColumns", "FILE_NAME");
    }

    // "This device is in amx mode"
    public static boolean isAmx() {
        boolean bResult = false;

        String amx = SystemProperties.get("ro.lenovo.easyimage.code", "");
        if (!TextUtils.isEmpty(amx) && (amx.toLowerCase().contains("amx"))) {
            bResult = true;
        }

        return bResult;
    }

    /**
     * True when the class loads and has a public field of that name, inherited fields included. A
     * missing class, missing field or security refusal all give false.
     */
    public static boolean bIsHasName(String classString, String nameString) {
        boolean bResult = false;
        try {
            Class<?> classnative = Class.forName(classString);
            classnative.getField(nameString);
            bResult = true;
        } catch (ClassNotFoundException e) {

        } catch (SecurityException e) {

        } catch (NoSuchFieldException e) {

        }

        return bResult;
    }

    /**
     * getMethod is called with no parameter types, so this only finds a public method with no
     * parameters. An overload that takes arguments reports false.
     */
    public static boolean bIsHasFunction(String classString, String nameString) {
        boolean bResult = false;
        try {
            Class<?> myclass = Class.forName(classString);
            myclass.getMethod(nameString);
            bResult = true;
        } catch (ClassNotFoundException e) {

        } catch (SecurityException e) {

        } catch (NoSuchMethodException e) {

        }

        return bResult;
    }

    /**
     * Tests reference identity (==) against the shared default icons in FileBrowserIcon. A
     * separate drawable holding the same pixels is not matched, and null gives false.
     */
    public static boolean bIsSystemBitmap(BitmapDrawable bmDrawable) {
        boolean bResult = false;
        if (bmDrawable != null) {
            try {
                if ((bmDrawable == FileBrowserIcon.dDirectory) || (bmDrawable == FileBrowserIcon.dImage)
                        || (bmDrawable == FileBrowserIcon.dAudio)) {
                    bResult = true;
                } else if ((bmDrawable == FileBrowserIcon.dVideo) || (bmDrawable == FileBrowserIcon.dWebtext)
                        || (bmDrawable == FileBrowserIcon.dPdf)) {
                    bResult = true;
                } else if ((bmDrawable == FileBrowserIcon.dPpt) || (bmDrawable == FileBrowserIcon.dRar)
                        || (bmDrawable == FileBrowserIcon.dTar)) {
                    bResult = true;
                } else if ((bmDrawable == FileBrowserIcon.dJar) || (bmDrawable == FileBrowserIcon.d7z)
                        || (bmDrawable == FileBrowserIcon.dText)) {
                    bResult = true;
                } else if ((bmDrawable == FileBrowserIcon.dXls) || (bmDrawable == FileBrowserIcon.dZip)
                        || (bmDrawable == FileBrowserIcon.dDoc)) {
                    bResult = true;
                } else if ((bmDrawable == FileBrowserIcon.dVcf) || (bmDrawable == FileBrowserIcon.dApk)
                        || (bmDrawable == FileBrowserIcon.dMyBlueTooth)) {
                    bResult = true;
                } else if ((bmDrawable == FileBrowserIcon.dMyDownload) || (bmDrawable == FileBrowserIcon.dMyPicture)
                        || (bmDrawable == FileBrowserIcon.dMyContact)) {
                    bResult = true;
                } else if ((bmDrawable == FileBrowserIcon.dMyMusic) || (bmDrawable == FileBrowserIcon.dFolderDel)
                        || (bmDrawable == FileBrowserIcon.dUnknowFile)) {
                    bResult = true;
                } else if ((bmDrawable == FileBrowserIcon.dGridViewDefault)) {
                    bResult = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bResult;
    }

    /**
     * True when the property contains "pass". The fallback value when the property is unset is
     * "default", and that also counts, but only on tablets as judged by isPad.
     */
    public static boolean isBQBPass() {
        boolean bResult = false;
        String bqbProperty = SystemProperties.get("ro.lenovo.bqb", "default");
        if (!TextUtils.isEmpty(bqbProperty)) {
            if (bqbProperty.toLowerCase().contains("pass")) {
                bResult = true;
            } else if (bqbProperty.toLowerCase().contains("default") && Util.isPad()) {
                bResult = true;
            }
        }

        return bResult;
    }

    /**
     * Four sources are checked in order, and the first one containing "row" (case-insensitive)
     * returns true. The first property defaults to "row", so an unset property returns true at
     * once. The later checks run only when it is set to something without "row".
     */
    public static boolean isRowProject() {
        boolean bResult = false;
        String rowProperty = SystemProperties.get("ro.lenovo.region", "row");
        if (!TextUtils.isEmpty(rowProperty) && rowProperty.toLowerCase().contains("row")) {
            bResult = true;
            return bResult;
        }

        String sys_property = android.os.Build.DISPLAY.toLowerCase();
        if (!TextUtils.isEmpty(sys_property) && sys_property.contains("row")) {
            bResult = true;
            return bResult;
        }

        String susProperty = SystemProperties.get("ro.build.bu_app_sus_prop", "");
        if (!TextUtils.isEmpty(susProperty) && susProperty.toLowerCase().contains("row")) {
            bResult = true;
            return bResult;
        }

        String padProperty = SystemProperties.get("ro.region.code", "");
        if (!TextUtils.isEmpty(padProperty) && padProperty.toLowerCase().contains("row")) {
            bResult = true;
            return bResult;
        }

        return bResult;
    }

    /**
     * Requires the property to be exactly "true". Case matters, and the default "false" gives
     * false.
     */
    public static boolean isCTAProject() {
        boolean bResult = false;
        String ctaProperty = SystemProperties.get("ro.lenovo.cta" , "false");
        if (!TextUtils.isEmpty(ctaProperty) && (ctaProperty.equals("true"))) {
            bResult = true;
        }

        return bResult;
    }

    /**
     * Requires the exact value "pass". The result is logged under the WifiCert tag on every call.
     */
    public static boolean isWifiCertPass() {
        boolean bResult = false;
        String wifiCertProperty = SystemProperties.get("ro.lenovo.wificert" , "no");
        if (!TextUtils.isEmpty(wifiCertProperty) && (wifiCertProperty.equals("pass"))) {
            bResult = true;
        }
        LogUtils.d("WifiCert", "WifiCertPass:"+bResult);
        return bResult;
    }


    /**
     * On API 23 and later the second property replaces the first entirely. Only the exact string
     * "false" turns background data off, so unset or any other value allows it.
     */
    public static boolean canBackGroundData() {
        boolean canData = true;
        String strbackgrounddata = SystemProperties.get("persist.backgrounddata.enable", "true");
        if(Build.VERSION.SDK_INT >= 23){
            strbackgrounddata = SystemProperties.get("persist.sys.backgrounddata", "true");
        }

        if (!TextUtils.isEmpty(strbackgrounddata) && (strbackgrounddata.equals("false"))) {
            canData = false;
        }

        return canData;
    }

    /**
     * Either operator property can set the flag. The first must equal "OP01"; the second must
     * equal "cmcc", and its default "open" never does.
     */
    public static boolean isMobileDevice() {
        boolean mobileDevice = false;
        String isMotoDevice = SystemProperties.get("ro.operator.optr");
        if (isMotoDevice.equals("OP01")) {
            mobileDevice = true;
        }

        String strIsMobileDevice = SystemProperties.get("ro.lenovo.operator" , "open");
        if (!TextUtils.isEmpty(strIsMobileDevice) && (strIsMobileDevice.equals("cmcc"))) {
            mobileDevice = true;
        }

        return mobileDevice;
    }

    /**
     * Returns the first public volume whose disk is on USB, in the order StorageManager lists
     * them, or null when none is present. Private volumes and any other non-public types are
     * skipped before the disk is examined.
     */
    public static VolumeInfo getOtgInfo(Context context) {
        VolumeInfo mOtgVolume = null;
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<VolumeInfo> volumes = mStorageManager.getVolumes();
        for (VolumeInfo vol : volumes) {
            if (vol.getType() == VolumeInfo.TYPE_PRIVATE) {
                continue;
            }

            if (vol.getType() != VolumeInfo.TYPE_PUBLIC)
                continue;

            if (vol.getDisk().isUsb()) {
                mOtgVolume = vol;
                break;
            }
        }

        return mOtgVolume;
    }

    /**
     * Maps a browsing mode to its analytics label. Modes without a case, such as the OTG and
     * global search modes, fall to default and keep the "NativeEMMC" initial value.
     */
    public static String getReaperAnalyticsCategory(fTypeMode fbfTypeMode) {
        String category = "NativeEMMC";

        switch (fbfTypeMode) {
            case FB_CARD:
                category = "NativeEMMC";
                break;

            case FB_CARD2:
                category = "ExternelEMMC";
                break;

            case FB_QUICK:
                category = "QuickDir";
                break;

            case FB_BOOKMARK:
                category = "Bookmark";
                break;

            case FB_HISTORY:
                category = "History";
                break;

            case FB_MUSIC:
                category = "Music";
                break;

            case FB_IMAGE:
                category = "Image";
                break;

            case FB_VIDEO:
                category = "Video";
                break;

            case FB_DOC:
                category = "Doc";
                break;

            case FB_APP:
                category = "Application";
                break;

            case FB_COMPRESS:
                category = "Compression";
                break;

            case FB_RECENTFILE:
                category = "RecentFile";
                break;

            default:
                break;
        }

        return category;

    }

    /**
     * Turns a display path such as "/" + File_NativeMMC label + "/DCIM" back into a real path by
     * swapping the label for its storage root. The first matching prefix wins, in the order
     * native, OTG 1, OTG 2, external. The result is null for a null argument, when no label
     * matches, or when the matched root is empty, since an empty root is refused. Only the leading
     * label is swapped; later occurrences are kept as they are.
     */
    public static String resetCommonPath(Context mcontext, String path) {
        String strDisPlay = null;
        if (null == mcontext || null == path)
            return strDisPlay;

        String strNatiehPath = getNativeSdCardPath(mcontext);
        String strExternelPath = getExternelSdCardPath(mcontext);

        String naticeStr = mcontext.getResources().getString(R.string.File_NativeMMC);
        String externelStr = mcontext.getResources().getString(R.string.File_ExternelMMC);
        String otgStr = mcontext.getResources().getString(R.string.File_OtgMMC);

        if (!TextUtils.isEmpty(naticeStr) && path.startsWith("/" + naticeStr)) {
            strDisPlay = replaceLeading(path, "/" + naticeStr, strNatiehPath);
        } else if (!TextUtils.isEmpty(otgStr + "1") && path.startsWith("/" + otgStr + "1")) {
            strDisPlay = replaceLeading(path, "/" + otgStr + "1", FileGlobal.sROOTOTGPATH);
        } else if (!TextUtils.isEmpty(otgStr + "2") && path.startsWith("/" + otgStr + "2")) {
            strDisPlay = replaceLeading(path, "/" + otgStr + "2", FileGlobal.sROOTOTGPATH2);
        } else if (!TextUtils.isEmpty(externelStr) && path.startsWith("/" + externelStr)) {
            strDisPlay = replaceLeading(path, "/" + externelStr, strExternelPath);
        }

         return strDisPlay;
    }

    /**
     * Swaps prefix for root by cutting prefix.length() characters off the front; callers check
     * startsWith first. Example: path "/Label/DCIM" with prefix "/Label" and root "/storage/x"
     * gives "/storage/x/DCIM". An empty or null root gives null.
     */
    private static String replaceLeading(String path, String prefix, String root) {
        if (TextUtils.isEmpty(root)) {
            return null;
        }
        return root + path.substring(prefix.length());
    }

    /**
     * Looks up both storage roots on every call and then delegates. Callers converting many paths
     * can use the four-argument form with roots fetched once.
     */
    public static String getCommonPath(Context mcontext, String path) {
        String nativeStoragePath = Util.getNativeSdCardPath(mcontext);
        String externelStoragePath = Util.getExternelSdCardPath(mcontext);
        return getCommonPath(mcontext, path, nativeStoragePath, externelStoragePath);
    }

    /**
     * Real path to display path, the reverse of resetCommonPath. The native root is tried before
     * the external one, and USB paths just get a leading slash. It returns null for a null
     * argument or when no root matches.
     */
    public static String getCommonPath(Context mcontext, String path,String nativepath, String externelpath) {
        String commonPath = null;
        if (null == mcontext || null == path)
            return commonPath;

        String strNatiehPath = nativepath;
        String strExternelPath = externelpath;
        // Example: nativepath "/storage/emulated/0", path "/storage/emulated/0/DCIM" and label L
        // give replaceLeading → "L/DCIM", then "/L/DCIM" after the slash is added.
        if (!TextUtils.isEmpty(strNatiehPath) && path.startsWith(strNatiehPath)) {
            commonPath = replaceLeading(path, strNatiehPath, mcontext.getResources().getString(R.string.File_NativeMMC));
            commonPath = "/" + commonPath;
        } else if (!TextUtils.isEmpty(strExternelPath) && path.startsWith(strExternelPath)) {
            commonPath = replaceLeading(path, strExternelPath, mcontext.getResources().getString(R.string.File_ExternelMMC));
            commonPath = "/" + commonPath;
        } else if (OtgManager.isUsbFilePath(path)) {
            commonPath = "/" + path;
        }

        return commonPath;
    }

    // replace sign strFrom to strTo
    public static String replace(String strSource, String strFrom, String strTo) {
        // 下面是非法的
        if (strSource == null || TextUtils.isEmpty(strFrom) || TextUtils.isEmpty(strTo)) {
            return null;
        }
        // 用于变换的字符串
        String strDest = "";
        // 要查找的字符串开始位置(默认)
        int nFromPos = 0;

        // 查找str1的位置
        int nPos = (strSource.indexOf(strFrom, nFromPos));
        // 循环置换字符串
        if (nPos >= 0) {
            char[] chsSource = strSource.toCharArray();
            char[] chsDest = strTo.toCharArray();
            int nFromLen = strFrom.length();
            // 返回值将是原串长度＋增加的串长度
            StringBuffer buf = new StringBuffer(chsSource.length);
            // 连接第一个查找点之前的内容
            buf.append(chsSource, 0, nPos);
            buf.append(chsDest); // 目标串连接
            // 从str1之后开始
            nFromPos = nPos + nFromLen;

            // 循环置换
            int nLastFromPos = nFromPos;
            // Searches resume at nFromPos, which is past the first match and so above 0, meaning
            // indexOf returns either a position above 0 or -1. This makes "> 0" end the loop the
            // same way ">= 0" would.
            while ((nPos = (strSource.indexOf(strFrom, nFromPos))) > 0) {
                buf.append(chsSource, nLastFromPos, nPos - nLastFromPos);
                buf.append(chsDest); // 目标串连接
                // 从str1之后开始
                nFromPos = nPos + nFromLen;
                nLastFromPos = nFromPos;
            }
            // 连接最后一个查找点之后的内容
            buf.append(chsSource, nLastFromPos, chsSource.length - nLastFromPos);

            strDest = buf.toString(); // 目标串
        } else { // 不存在要被置换的内容
            strDest = strSource; // 原串就是目标串
        }

        return strDest;
    }

    /**
     * Multiplies by 1000 with shifts: 512 + 256 + 128 + 64 + 32 + 8 = 1000. Example: src = 3 gives
     * 1536 + 768 + 384 + 192 + 96 + 24 = 3000. Values beyond Long.MAX_VALUE / 1000 wrap like
     * ordinary multiplication.
     */
    public static long multiplication1000(long src) {
        return (src << 9) + (src << 8) + (src << 7) + (src << 6) + (src << 5) + (src << 3);
    }

    /**
     * True for apps that are not system apps and for system apps that have been updated, both of
     * which the user can remove. An unknown package, a null context or an empty name give false.
     */
    public static boolean bIsCanUninstall(Context mContext, String packageName) {
        boolean bResult = false;
        if (mContext != null && !TextUtils.isEmpty(packageName)) {
            PackageManager packageManager = mContext.getPackageManager();
            try {
                android.content.pm.ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                    bResult = true;
                } else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    bResult = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return bResult;

    }

    /**
     * The per-app heap limit from ActivityManager, in megabytes; 0 when context is null.
     */
    public static int getAppHeapMax(Context mContext) {
        int intResult = 0;
        if (mContext != null) {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            intResult = activityManager.getMemoryClass();
            LogUtils.d("FileBrowser", "getAppHeapMax intResult = " + intResult);
        }

        return intResult;
    }

    /**
     * Only logs the private dirty, PSS and shared dirty figures for this process. The return value
     * is 0 in every case.
     */
    public static int getAppProcessHeapSize(Context mContext) {
        if (mContext != null) {
            int pidList[] = new int[1];
            pidList[0] = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pidList);
            if (memoryInfoArray != null) {
                // The array was requested for exactly one pid, so index 0 is this process's entry.
                int totalPrivateDirty = memoryInfoArray[0].getTotalPrivateDirty();
                int totalPss = memoryInfoArray[0].getTotalPss();
                int totalSharedDirty = memoryInfoArray[0].getTotalSharedDirty();

                LogUtils.d("FileBrowser", "getAppProcessHeapSize totalPrivateDirty = " + totalPrivateDirty);
                LogUtils.d("FileBrowser", "getAppProcessHeapSize totalPss = " + totalPss);
                LogUtils.d("FileBrowser", "getAppProcessHeapSize totalSharedDirty = " + totalSharedDirty);
            }
        }

        return 0;
    }

    /**
     * By reflection, sets the private mShowing field on the dialog's direct superclass to the
     * given value, then calls dismiss so dismiss sees that value. If the field is not declared on
     * that superclass, the exception is swallowed and dismiss is never reached.
     */
    public static void setDialogDismiss(DialogInterface dialog, boolean isShowing) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            // 将mShowing变量设为指定值
            field.set(dialog, isShowing);
            dialog.dismiss();
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * Same reflective write as setDialogDismiss but with no dismiss call, so only the internal
     * flag changes. A missing field is silently ignored.
     */
    public static void setDialogShowing(DialogInterface dialog, boolean isShowing) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            // 将mShowing变量设为指定值
            field.set(dialog, isShowing);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * A shallow copy into a new ArrayList. The ListItem objects are shared with the source, so
     * changing an item shows in both lists. A null source gives an empty list.
     */
    public static List<ListItem> cloneNewFileList(List<ListItem> mCloneList) {
        List<ListItem> mReturnList = new ArrayList<ListItem>();
        try {
            if (mCloneList != null) {
                for (ListItem item : mCloneList) {
                    mReturnList.add(item);
                }
            }
        } catch (Exception ex) {

        }

        return mReturnList;
    }

    /**
     * Concatenates into a new list with the sdcard items first, then the otg items. Either
     * argument may be null and is then skipped; the items are shared, not copied.
     */
    public static List<ListItem> cloneNewFileList(List<ListItem> sdcard, List<ListItem> otg) {
        List<ListItem> mReturnList = new ArrayList<ListItem>();
        try {
            if (sdcard != null) {
                for (ListItem item : sdcard) {
                    mReturnList.add(item);
                }
            }

            if (otg != null) {
                for (ListItem item : otg) {
                    mReturnList.add(item);
                }
            }
        } catch (Exception ex) {

        }

        return mReturnList;
    }

    // dip转换px
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Counts the direct children of a folder, not bytes. Hidden entries are skipped unless
     * bShowHidden is set, and in private pattern mode ".prvm" entries are skipped too. An empty
     * path, a file or an unreadable folder gives 0.
     */
    public static int getDirSize(String strPath, boolean bShowHidden) {
        int lCount = 0;
        if (!TextUtils.isEmpty(strPath)) {
            File lFile = new File(strPath);
            File[] files = lFile.listFiles();

            if (files != null) {
                for (File child : files) {
                    if (bShowHidden == false && child.isHidden()) {
                        continue;
                    }

                    if (FileGlobal.iPrivateMode == FileGlobal.PRIVATE_MODE_PATTERN_PRIVATE) {
                        if (child.getPath().endsWith(".prvm")) {
                            continue;
                        }
                    }

                    lCount++;
                }
            }
        }

        return lCount;
    }

    /**
     * True for the six media and document categories and for recent files. Bookmark, history and
     * search modes are not included; isCategoryModeEx adds those.
     */
    public static boolean isCategoryMode(fTypeMode mfTypeMode) {
        boolean isCategory = false;

        if (mfTypeMode == fTypeMode.FB_MUSIC || mfTypeMode == fTypeMode.FB_IMAGE
                || mfTypeMode == fTypeMode.FB_VIDEO) {
            isCategory = true;
        } else if (mfTypeMode == fTypeMode.FB_DOC || mfTypeMode == fTypeMode.FB_APP
                || mfTypeMode == fTypeMode.FB_COMPRESS) {
            isCategory = true;
        } else if (mfTypeMode == fTypeMode.FB_RECENTFILE) {
            isCategory = true;
        }

        return isCategory;
    }

    /**
     * A superset of isCategoryMode that also treats bookmark, history and global search as
     * category views.
     */
    public static boolean isCategoryModeEx(fTypeMode mfTypeMode) {
        boolean isCategory = false;

        if (mfTypeMode == fTypeMode.FB_MUSIC || mfTypeMode == fTypeMode.FB_IMAGE
                || mfTypeMode == fTypeMode.FB_VIDEO) {
            isCategory = true;
        } else if (mfTypeMode == fTypeMode.FB_DOC || mfTypeMode == fTypeMode.FB_APP
                || mfTypeMode == fTypeMode.FB_COMPRESS) {
            isCategory = true;
        } else if (mfTypeMode == fTypeMode.FB_BOOKMARK || mfTypeMode == fTypeMode.FB_HISTORY
                || mfTypeMode == fTypeMode.FB_RECENTFILE) {
            isCategory = true;
        } else if (mfTypeMode == fTypeMode.FB_GLOBALSEARCH) {
            isCategory = true;
        }

        return isCategory;
    }

    /**
     * True for the four modes that browse a physical storage root: the two cards and the two USB
     * roots.
     */
    public static boolean isInSdcardMode(fTypeMode mTypeMode) {
        return (mTypeMode == fTypeMode.FB_CARD || mTypeMode == fTypeMode.FB_CARD2
                    || mTypeMode == fTypeMode.FB_OTG1 || mTypeMode == fTypeMode.FB_OTG2);
    }

    /**
     * Picks a mode from the path prefix. The second root is tested before USB, and anything else
     * defaults to FB_CARD. This method only returns FB_CARD, FB_CARD2 or FB_OTG1.
     */
    public static fTypeMode getfTypeModeByPath(String path) {
        fTypeMode mfTypeMode = fTypeMode.FB_CARD;
        if (FileGlobal.sROOTFOLDER2 != null && path.startsWith(FileGlobal.sROOTFOLDER2)) {
            mfTypeMode = fTypeMode.FB_CARD2;
        } else if (OtgManager.isUsbFilePath(path)) {
            mfTypeMode = fTypeMode.FB_OTG1;
        }

        return mfTypeMode;
    }

    /**
     * After a 200 ms delay, toggles the soft keyboard. If it is already showing, the toggle hides
     * it. Any failure inside the runnable is swallowed.
     */
    public static void showInputMethod(final Context context, Handler mhandle) {
        mhandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {

                }
            }
        }, 200);
    }

    /**
     * Gives the view focus at once and asks for the keyboard for it 200 ms later. The delay gives
     * the focus change time to take effect. With a null handler only the focus step happens.
     */
    public static void showInputMethod(final Context context, Handler mhandle, final View editText) {
        if (editText != null) {
            editText.setFocusable(true);
            editText.requestFocus();
        }

        if (mhandle != null) {
            mhandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager inputMethodManager = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(editText, 0);
                    } catch (Exception e) {

                    }
                }
            }, 200);
        }
    }

    /**
     * context must be an Activity, because it is cast to read the focused view. It does nothing
     * when no view has focus, since there is no window token to hide from.
     */
    public static void hideInputKeyboard(final Context context) {
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View view = ((Activity) context).getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * versionName of this app's own package; null if the lookup throws.
     */
    public static String getVersionName(Context context) {
        String version = null;
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = context.getPackageManager();
            // getPackageName()是你当前类的包名
            String packageName = context.getPackageName();
            PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
            version = packInfo.versionName;

        } catch (Exception e) {
        }
        return version;
    }

    public static boolean isPad() {
        // 根据系统属性ro.lenovo.device判断是否为平板
        boolean isPad = false;
        String kind = SystemProperties.get("ro.lenovo.device", "");
        if (!TextUtils.isEmpty(kind) && kind.toLowerCase().contains("tablet")) {
            isPad = true;
        }
        return isPad;
    }

    /**
     * Estimates the screen diagonal in inches from pixel counts and physical dpi and treats 6.0 or
     * more as a tablet. Example: 1080 x 2340 at 400 dpi gives 2.7 and 5.85 inches, and sqrt(7.29 +
     * 34.22) ≈ 6.44, so true.
     */
    private static boolean isPadEx(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        if (screenInches >= 6.0) {
            return true;
        }
        return false;

    }

    /**
     * Returns a drawable resource for a file. The first matching test wins: image, audio and video
     * by MIME type, then archive, contact, text, PDF, slides, sheet, document, APK and web by file
     * checks. Anything else gets the unknown-file icon.
     */
    public static int getFileSimpleIcon(Context mContext, String file) {
        int currentIcon = R.drawable.ic_file_unknown_file;

        String mType = FileStr.getMimeType(mContext, file);
        if (FileStr.isImageFile(mType)) {
            currentIcon = R.drawable.ic_file_missing_picture;
        } else if (FileStr.isAudioFile(mType)) {
            currentIcon = R.drawable.ic_file_music;
        } else if (FileStr.isVideoFile(mType)) {
            currentIcon = R.drawable.ic_file_missing_video;
        } else if (FileStr.isZipFile(file) || FileStr.isRarFile(file) || FileStr.is7zFile(file) || FileStr.isTarFile(file)
                || FileStr.isJarFile(file)) {
            currentIcon = R.drawable.ic_file_zip;
        } else if (FileStr.isVcfFile(file)) {
            currentIcon = R.drawable.ic_file_vcf;
        } else if (FileStr.isTxtFile(mContext, file)) {
            currentIcon = R.drawable.ic_file_txt;
        } else if (FileStr.isPdfFile(file)) {
            currentIcon = R.drawable.ic_file_pdf;
        } else if (FileStr.isPptFile(file)) {
            currentIcon = R.drawable.ic_file_presentation;
        } else if (FileStr.isXlsFile(file)) {
            currentIcon = R.drawable.ic_file_spreadsheet;
        } else if (FileStr.isDocFile(file)) {
            currentIcon = R.drawable.ic_file_document;
        } else if (FileStr.isApkPackage(file)) {
            currentIcon = R.drawable.ic_file_apps;
        } else if (FileStr.isWebFile(file)) {
            currentIcon = R.drawable.ic_file_html;
        }
        return currentIcon;
    }

    /**
     * Returns null when either argument is null. Otherwise it returns the shared receiver with the
     * listener attached, which the caller must keep and pass to unregisterSdcardStatusReceiver.
     */
    public static MountReceiver registerSdcardStatusReceiver(Context context, MountReceiver.MountListener mountListener) {
        MountReceiver mMountReceiver = null;
        if (null == context || null == mountListener) {
            return mMountReceiver;
        }

        mMountReceiver = MountReceiver.registerMountReceiver(context);
        mMountReceiver.registerMountListener(mountListener);

        return mMountReceiver;
    }

    /**
     * Detaches the listener, then frees the receiver cache for this context. Any null argument
     * makes this a no-op.
     */
    public static void unregisterSdcardStatusReceiver(Context context, MountReceiver mountReceiver,MountReceiver.MountListener mountListener) {
        if (null == context || null == mountReceiver || null == mountListener) {
            return;
        }

        mountReceiver.unregisterMountListener(mountListener);
        MountReceiver.freeCache(context);
        return;
    }

    /**
     * Scales by fW and fH with filtering and recycles the source. The caller must not use
     * mContentView after this call.
     */
    public static Bitmap zoomInOut(Bitmap mContentView, float fW, float fH) {
        Matrix matrix = new Matrix();
        matrix.postScale(fW, fH);
        Bitmap resizeBmp = Bitmap.createBitmap(mContentView, 0, 0, mContentView.getWidth(), mContentView.getHeight(), matrix, true);
        mContentView.recycle();

        return resizeBmp;
    }

    /**
     * postScale comes before postRotate, so the bitmap is scaled first and then rotated. A rotate
     * of 0 skips the rotation. The source is recycled in every case.
     */
    public static Bitmap zoomInOut(Bitmap mContentView, float fW, float fH, int rotate) {
        Matrix matrix = new Matrix();
        matrix.postScale(fW, fH);
        if (rotate != 0) {
            matrix.postRotate(rotate);
        }
        Bitmap resizeBmp = Bitmap.createBitmap(mContentView, 0, 0, mContentView.getWidth(), mContentView.getHeight(), matrix, true);
        mContentView.recycle();
        return resizeBmp;
    }

    /**
     * Upscales a bitmap smaller than the screen so it fills the screen along its limiting side,
     * and applies any rotation. The source is returned untouched when rotate is 0 and no scaling
     * is needed. Every other path recycles the source.
     */
    public static Bitmap rotateLargeBitmap(Bitmap mContentView, int rotate) {
        Matrix matrix = new Matrix();
        int mSrcWidth = mContentView.getWidth();
        int mSrcHeight = mContentView.getHeight();
        Bitmap resizeBmp = mContentView;

        if (rotate == 0) {
            if (mSrcWidth < PictureUtil.screenWidth && mSrcHeight < PictureUtil.screenHeight) {
                float scale = 1f;
                float fScreen = 1.0F * PictureUtil.screenWidth / PictureUtil.screenHeight;
                float fBitmap = 1.0F * mSrcWidth / mSrcHeight;

                // The side that meets the screen first decides. Example: a 1080x1920 screen (ratio
                // 0.5625) and a 540x600 bitmap (ratio 0.9): fBitmap is not below fScreen, so scale
                // = 1080 / 540 = 2, giving 1080x1200.
                if (fBitmap < fScreen) {
                    scale = PictureUtil.screenHeight * 1.0F / mSrcHeight;
                } else {
                    scale = PictureUtil.screenWidth * 1.0F / mSrcWidth;
                }

                // When the computed scale is exactly 1, no new bitmap is made and the source is
                // neither copied nor recycled.
                if (scale != 1) {
                    matrix.postScale(scale, scale);
                    resizeBmp = Bitmap.createBitmap(mContentView, 0, 0, mSrcWidth, mSrcHeight, matrix, true);
                    mContentView.recycle();
                }
            }
        } else {
            // A quarter turn swaps the sides the viewer sees, so the fit test and scale use the
            // rotated dimensions. createBitmap below still takes the source's own width and
            // height.
            if (rotate == 90 || rotate == 270) {
                mSrcWidth = mContentView.getHeight();
                mSrcHeight = mContentView.getWidth();
            }

            if (mSrcWidth < PictureUtil.screenWidth && mSrcHeight < PictureUtil.screenHeight) {
                float scale = 1f;
                float fScreen = 1.0F * PictureUtil.screenWidth / PictureUtil.screenHeight;
                float fBitmap = 1.0F * mSrcWidth / mSrcHeight;

                if (fBitmap < fScreen) {
                    scale = PictureUtil.screenHeight * 1.0F / mSrcHeight;
                } else {
                    scale = PictureUtil.screenWidth * 1.0F / mSrcWidth;
                }

                matrix.postScale(scale, scale);
            }

            // Rotation is always applied on this branch, after any scale, so a new bitmap is
            // created and the source recycled even when no scaling happened.
            matrix.postRotate(rotate);
            resizeBmp = Bitmap.createBitmap(mContentView, 0, 0, mContentView.getWidth(), mContentView.getHeight(), matrix, true);
            mContentView.recycle();
        }

        return resizeBmp;
    }

    /**
     * Returns the same bitmap when rotate is 0. Otherwise it returns a rotated copy and recycles
     * the source.
     */
    public static Bitmap rotateBitmap(Bitmap mContentView, int rotate) {
        Matrix matrix = new Matrix();
        Bitmap resizeBmp = mContentView;
        if (rotate != 0) {
            matrix.postRotate(rotate);
            resizeBmp = Bitmap.createBitmap(mContentView, 0, 0, mContentView.getWidth(), mContentView.getHeight(), matrix, true);
            mContentView.recycle();
        }

        return resizeBmp;
    }

    /**
     * The factor that shrinks the longer side to MAX_LEN, or -1 when the longer side already fits.
     * Example: 4000 x 3000 with MAX_LEN 1000 gives 1000 / 4000 = 0.25, and 800 x 600 gives -1.
     */
    public static float computeReduceSize(int width, int height, int MAX_LEN) {
        float reduceSize = -1.0f;

        if (width <= height) {
            width = height;
        }

        if (width > MAX_LEN) {
            reduceSize = MAX_LEN * 1.0f / width;
        }

        return reduceSize;
    }

    /**
     * Only the single most recent task is examined; true when its top activity belongs to one of
     * factoryModePackageName.
     */
    public static boolean isFactoryModeInTop(Context context){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
        if(tasksInfo != null && tasksInfo.size() > 0){
            String topPackageName = tasksInfo.get(0).topActivity.getPackageName();
            for(int i= 0;i<factoryModePackageName.length;i++){
                if(factoryModePackageName[i].equals(topPackageName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Logs whether the device lacks a permanent menu key and returns false in every case.
     */
    public static boolean isShowNavigationBar(Context context){
        if(context!=null){
            LogUtils.d("FileBrowser","config_showNavigationBar = "+(!ViewConfiguration.get(context).hasPermanentMenuKey()));
        }
        return false;
    }

    /** 判断某点的event是否在View的范围中 */
    public static boolean inRangeOfView(View view, MotionEvent ev) {
        boolean isInRange = false;

        if (view == null || ev == null || view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE) {
            return isInRange;
        }

        // getLocationOnScreen and getRawX/Y both use screen coordinates, so the test holds even
        // when the event came from another view. The edges count as inside: a touch exactly at x +
        // width is in range.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        
        int x = location[0];
        int y = location[1];
        
        if (ev.getRawX() < x || ev.getRawX() > (x + view.getWidth()) || ev.getRawY() < y || ev.getRawY() > (y + view.getHeight())) {
            isInRange = false;
        } else {
            isInRange = true;
        }
        return isInRange;
    }

    /**
     * True when the platform reports a default Bluetooth adapter, that is, the hardware exists;
     * whether it is switched on is not checked.
     */
    public static boolean bSupportBlueTooth() {
        boolean bResult = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bResult = true;
        }

        return bResult;
    }

    /**
     * Wraps a single non-null path in a one-element array and delegates to the array form.
     */
    public static void notifyUpdates(final Context context, String path) {
        if (path != null) {
            String paths[] = new String[1];
            paths[0] = path;
            Util.notifyUpdates(context, paths);
        }
    }

    public static void notifyUpdates(final Context context, String[] path) {
        if (path != null && path.length > 0) {
        }
    }

    /**
     * A case-insensitive substring test on Build.BRAND.
     */
    public static boolean isLenovoProduct() {
        String mBrand = Build.BRAND.toLowerCase();
        return !TextUtils.isEmpty(mBrand) && mBrand.contains("lenovo");
    }

    /**
     * Resolves the string resource and announces it through the CharSequence overload.
     */
    public static void sendAccessibility(Context context, int id) {
        if (context != null) {
            CharSequence contentDescription = context.getResources().getString(id);
            sendAccessibility(context, contentDescription);
        }
    }

    /**
     * Sends the text as a hover-enter accessibility event, but only while an accessibility service
     * is enabled; otherwise nothing is sent.
     */
    public static void sendAccessibility(Context context, CharSequence contentDescription) {
        if (context != null) {
            AccessibilityManager mAccessibilityManager = (AccessibilityManager) context
                    .getSystemService("accessibility");

            if (mAccessibilityManager.isEnabled()) {
                AccessibilityEvent event = AccessibilityEvent
                        .obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                event.getText().add(contentDescription);
                mAccessibilityManager.sendAccessibilityEvent(event);
            }
        }
    }

    /**
     * Compares the default locale's language code exactly. Example: the code "zh" matches any
     * region of that language, while a tag with a region such as "zh-CN" never matches.
     */
    public static boolean getLanguage(String language) {
        return TextUtils.equals(Locale.getDefault().getLanguage(), language);
    }

    /**
     * Platform resource ids for the stock OK and Cancel labels.
     */
    public static int getOkId() {
        return android.R.string.ok;
    }

    public static int getCancelId() {
        return android.R.string.cancel;
    }

    /***
     * 检测是否有emoji表情
     *
     * @param source
     * @return
     */
    public static boolean containsEmoji(String source) {
        // Scans char by char and stops at the first flagged one. Characters outside the BMP come
        // as surrogate pairs, so their first half, e.g. 0xD83D, is flagged.
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            if (isEmojiCharacter(codePoint)) {
                // 如果不能匹配,则该字符是Emoji表情
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否是Emoji
     *
     * @param codePoint
     *            比较的单个字符
     * @return
     */
    private static boolean isEmojiCharacter(char codePoint) {
        // Flags any char outside the ranges allowed in XML text. Besides the whole surrogate block
        // 0xD800 to 0xDFFF, this also flags control chars such as 0x01 and the values 0xFFFE and
        // 0xFFFF.
        return !((codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA)
            || (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF))
            || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)));
    }
    /**
     * Guesses a charset from the first two bytes compared with byte-order marks, with GBK for
     * anything else. A missing file throws to the caller.
     */
    public static String getFileEncoding(String filePath) throws Exception {
        int p = 0;
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
                filePath));
        try {
            // read() returns -1 at end of file. An empty file gives (-1 << 8) + -1 = -257, and a
            // one-byte file yields another value with no mark. Both reach the GBK default.
            p = (bis.read() << 8) + bis.read();
        } finally {
            bis.close();
        }
        String code = null;
        switch (p) {
            case 0xefbb:
                code = "UTF-8";
                break;
            case 0xfffe:
                code = "Unicode";
                break;
            case 0xfeff:
                code = "UTF-16BE";
                break;
            default:
                code = "GBK";
        }
        return code;
    }
    /**
     * Samples the start of the file and checks that each lead byte is followed by the right number
     * of continuation bytes (10xxxxxx). Lead bytes of one to six bytes are accepted, and an
     * invalid lead byte or an I/O error gives false.
     */
    public static boolean isUTF8(String pFileName) {
        BufferedInputStream checkStream = null;
        boolean isUtf8 = true;
        try {
            checkStream = new BufferedInputStream(new FileInputStream(pFileName));
            int i = 10;
            // The post-decrement test runs the body for i = 10 down to 0, so at most 11 lead bytes
            // are examined. Continuation bytes read inside the body do not use up this count.
            while (i-- >= 0) {
                int value = checkStream.read();
                if (value == -1) {
                    break;
                }
                if ((value & 0x80) == 0x00) { // 0xxx xxxx
                }else if ((value & 0xE0) == 0xC0) { // 110x xxxx 10xx xxxx
                    // A sequence cut off by end of file fails here: read returns -1, and -1 & 0xC0
                    // is 0xC0, not 0x80.
                    if ((checkStream.read() & 0xC0) != 0x80) {
                        isUtf8 = false;
                        break;
                    }
                }else if ((value & 0xF0) == 0xE0) { // 1110 xxxx 10xx xxxx 10xx
                    // xxxx
                    if ((checkStream.read() & 0xC0) != 0x80
                        || (checkStream.read() & 0xC0) != 0x80) {
                        isUtf8 = false;
                        break;
                    }
                }else if ((value & 0xF8) == 0xF0) { // 1111 0xxx 10xx xxxx 10xx
                    // xxxx 10xx xxxx
                    if ((checkStream.read() & 0xC0) != 0x80
                        || (checkStream.read() & 0xC0) != 0x80
                        || (checkStream.read() & 0xC0) != 0x80) {
                        isUtf8 = false;
                        break;
                    }
                }else if ((value & 0xFC) == 0xF8) { // 1111 10xx 10xx xxxx 10xx
                    // xxxx 10xx xxxx 10xx
                    // xxxx
                    if ((checkStream.read() & 0xC0) != 0x80
                        || (checkStream.read() & 0xC0) != 0x80
                        || (checkStream.read() & 0xC0) != 0x80
                        || (checkStream.read() & 0xC0) != 0x80) {
                        isUtf8 = false;
                        break;
                    }
                }else if ((value & 0xFE) == 0xFC) { // 1111 110x 10xx xxxx 10xx
                    // xxxx 10xx xxxx 10xx
                    // xxxx 10xx xxxx
                    if ((checkStream.read() & 0xC0) != 0x80
                        || (checkStream.read() & 0xC0) != 0x80
                        || (checkStream.read() & 0xC0) != 0x80
                        || (checkStream.read() & 0xC0) != 0x80
                        || (checkStream.read() & 0xC0) != 0x80) {
                        isUtf8 = false;
                        break;
                    }
                } else {
                    isUtf8 = false;
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            isUtf8 = false;
            e.printStackTrace();
        } finally {
            if (checkStream != null) {
                try {
                    checkStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isUtf8;
    }

    /**
     * Turns a filesystem path into a file URI string; an empty or null input gives "".
     */
    public static String getUrl(String str){
        if(!TextUtils.isEmpty(str)){
            File file = new File(str);
            Uri uri = Uri.fromFile(file);
            return uri.toString();
        }
        return "";
    }

    /**
     * 处理特殊字符，如“.”
     *
     * @param bookName 书名
     * @return 书名
     */
    public static String dealSpecialChar(String bookName) {
        // Wraps every "." in brackets, e.g. "a.b" becomes "a[.]b". A null bookName throws.
        String name;
        if (bookName.contains(".")) {
            name = bookName.replace(".", "[.]");
        } else {
            name = bookName;
        }
        return name;
    }

    /**
     * Returns the first ENCODES entry that encodes and decodes str back to itself. Unsupported
     * charset names throw and are skipped. GBK is first, so plain ASCII text returns "GBK".
     */
    public static String getEncodingByFileName(String str){

        String code;
        for(int i=0;i<ENCODES.length;i++){
            code = ENCODES[i];
            try{
                if(str.equals(new String(str.getBytes(code), code))){
                    return code;
                }
            }catch(Exception e){
                continue;
            }
        }
        return "GBK"; //如果找不到合适的，就返回默认编码
    }

    /**
     * True when a removable card path is known. Otherwise it looks for a detected USB device that
     * has both permission and initialization. A device that is merely attached does not count.
     */
    public static boolean hasReceivableStorage(Context context){
        String externalSdCardPath = getExternelSdCardPath(context);
        if(!TextUtils.isEmpty(externalSdCardPath)){
            return true;
        }

        // or
        IOtgManager transferOtgManager = OtgManagerFactory.createOtgManagerImpl(context,0);
        IOtgDevice[] transferOtgDevices = transferOtgManager.getDetectedOtgDevices();
        if (transferOtgDevices.length > 0) {
            for (IOtgDevice device : transferOtgDevices) {
                if (transferOtgManager.hasPermission(device) &&
                        transferOtgManager.isInitialized(device)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks write access for the removable card or a USB root. When access is missing it starts
     * the grant flow (a folder-access dialog or a USB permission request) and returns false. The
     * caller has to try again after the grant completes.
     */
    public static boolean canWritable(Activity activity, String rootPath){
        if(rootPath.equals(getExternelSdCardPath(activity))){
            if(FileUtil.canWrite(rootPath, activity)){
                return true;
            }else{
                grantAccessPermission(activity);
            }
        } else {
            IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(activity,0);
            IOtgDevice otgDevice = otgManager.getOtgDeviceByRootPath(rootPath);
            if(otgDevice != null){
                if(otgManager.hasPermission(otgDevice)){
                    if(otgManager.isInitialized(otgDevice)){
                        return true;
                    }
                }else{
                    // The permission request runs asynchronously, so this call still returns
                    // false.
                    otgManager.requestPermission(otgDevice);
                }
            }
        }

        return false;
    }

    /**
     * Shows a hint dialog; its callback opens the system folder picker. The picker result comes
     * back to this activity's onActivityResult under DIRECTORY_CHOOSE_REQ_CODE.
     */
    public static void grantAccessPermission(final Activity activity){
        FileHintForSdRootSelect mFileHintForSdRootSelect = null;

        if(mFileHintForSdRootSelect == null){
            mFileHintForSdRootSelect = new FileHintForSdRootSelect(activity);
            mFileHintForSdRootSelect.setFileHintInterface(new FileHintForSdRootSelect.FileHintInterface() {
                @Override
                public void CallBackHint() {
                    performDirectoryChoose(activity);
                }
            });
        }

        mFileHintForSdRootSelect.showDialogChoice(R.string.sd_root_permission_tip1);
    }

    /**
     * The request code that onActivityResult must match to receive the folder granted through
     * ACTION_OPEN_DOCUMENT_TREE.
     */
    private static final int DIRECTORY_CHOOSE_REQ_CODE = 43;

    private static void performDirectoryChoose(Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(intent, DIRECTORY_CHOOSE_REQ_CODE);
    }

    /**
     * finish is invoked on the worker thread started by checkMemory. Implementations must post to
     * the main thread before touching views.
     */
    public interface CheckMemoryListener {
        public void finish(boolean enough, long available);
    }

    /**
     * Sums the sizes recorded for transfer, then compares them with the free space on the target
     * root, all on a new thread. A null listener runs the check without reporting.
     */
    public static void checkMemory(final Context context, final String rootPath, final CheckMemoryListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("FileBrowser","OneKeyTest - hasEnoughMemory:" + rootPath);
                boolean hasEnoughMemory = false;
                long storageUsedSize = 0;
                FileKeyTransferDataFactory factory = FileKeyTransferDataFactory.getInstance();
                if(factory != null){
                    // Walks the scan-type ordinals from SCAN_FILE_IMAGE through SCAN_FILE_OTHER
                    // inclusive, so any type declared between them is counted and any outside that
                    // range is not.
                    for(int i=KeyTransferUtil.fbScanFileType.SCAN_FILE_IMAGE.ordinal(); i<=KeyTransferUtil.fbScanFileType.SCAN_FILE_OTHER.ordinal(); i++){
                        storageUsedSize=storageUsedSize + factory.getCheckSize(i);
                    }
                }

                long storageFreeSize = getAvailableSize(context, rootPath);
                // Strictly less, so needing exactly the free size counts as not enough. When free
                // space could not be read it is 0, so any non-zero need fails.
                if(storageUsedSize < storageFreeSize){
                    hasEnoughMemory = true;
                }

                if(listener != null){
                    listener.finish(hasEnoughMemory, storageFreeSize);
                }
            }
        }).start();
    }

    /**
     * Free bytes on the removable card via StatFs, or on a USB root via the device when it has
     * permission and is initialized. Otherwise, including when getFreeSize throws, the result is
     * 0.
     */
    public static long getAvailableSize(Context context, String rootPath){
        long storageFreeSize = 0;
        if(rootPath.equals(getExternelSdCardPath(context))){
            storageFreeSize = getAvailableSize(rootPath);
        } else {
            IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(context,0);
            IOtgDevice otgDevice = otgManager.getOtgDeviceByRootPath(rootPath);
            if(otgManager != null && otgManager.hasPermission(otgDevice) && otgManager.isInitialized(otgDevice)){
                try{
                    storageFreeSize = otgDevice.getFreeSize();
                }catch(Exception e){
                    LogUtils.e("FileBrowser","OneKeyTransfer - getFreeSize error:" + e.toString());
                }
            }
        }

        return storageFreeSize;
    }

    /**
     * 检验是否已获得WRITE_EXTERNAL_STORAGE权限
     */
    public static boolean hasManifestWriteStoragePermission(Activity activity) {
        // checkSelfPermission needs API 23 or later. A null activity gives false.
        boolean hasPermission = false;
        if (activity != null) {
            int permission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            hasPermission = permission == PackageManager.PERMISSION_GRANTED;
        }
        return hasPermission;
    }

    /**
     * The suffix is a numeric sum, not a concatenation: size 100 and time 5000 ms give 100 + 5 =
     * 105, so the key is the text followed by "105". It must stay in step with
     * generateSignatureForGlide.
     */
    public static String generateKeyForFileBrowserIcon(ListItem listItem) {

        // 与glide的signature保持一致
        return listItem.getCompleteText() + String.valueOf(listItem.getSize() + (listItem.getTime() / 1000));
    }

    /**
     * Produces the same number used as the suffix in generateKeyForFileBrowserIcon. Changing the
     * formula in only one place lets cached icons and the key drift apart.
     */
    public static String generateSignatureForGlide(ListItem listItem) {
        // 与key保持一致
        return String.valueOf(listItem.getSize() + (listItem.getTime() / 1000));
    }

    /**
     * 是否是根目录
     *
     * @return 是/否
     */
    public static boolean isRootPathOfSdcard(String path) {
        // Exact string comparison, so a trailing slash or a different spelling of the same root
        // gives false.
        return  path.equals(FileGlobal.sROOTFOLDER) || path.equals(FileGlobal.sROOTFOLDER2);
    }

    /**
     * Only changes the view in right-to-left layouts. In left-to-right layouts the existing
     * gravity and alignment are left as they are.
     */
    public static void adjustTextViewToRtl(Context context, TextView textView) {
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            textView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
    }

    /**
     * Asks for coarse location when it is not granted. The reply arrives with
     * REQUEST_CODE_LOCATION_PERMISSION, and the caller must then continue with
     * startLocationSettings itself.
     */
    public static void requestLocationPermission(final Activity activity) {
        if (activity != null) {
            int permission = activity.checkSelfPermission(LOCATION_PERMISSION);
            boolean shouldShow = activity.shouldShowRequestPermissionRationale(LOCATION_PERMISSION);
            // The permission is requested whenever it is not granted. If it is already granted
            // the location-mode check follows.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{LOCATION_PERMISSION},REQUEST_CODE_LOCATION_PERMISSION);
            } else if(permission == PackageManager.PERMISSION_GRANTED){
                startLocationSettings(activity);
            }
        }
    }

    /**
     * Prompts only when the system location mode is off. The positive button opens location
     * settings, which report back with REQUEST_CODE_ENABLE_LOCATION_SETTINGS. A missing setting is
     * logged and nothing is shown.
     */
    public static void startLocationSettings(final Activity activity){
        try{
            int mode = Settings.Secure.getInt(activity.getContentResolver(),Settings.Secure.LOCATION_MODE);
            if(mode == Settings.Secure.LOCATION_MODE_OFF){
                new AlertDialog.Builder(activity).setMessage(R.string.enable_location_settings)
                        .setPositiveButton(R.string.File_set, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                activity.startActivityForResult(locationSettingsIntent,REQUEST_CODE_ENABLE_LOCATION_SETTINGS);
                            }
                        }).setNegativeButton(R.string.File_Cancel,null).show();
            }
        }catch(Settings.SettingNotFoundException e){
            LogUtils.w("Util","Setting Not Found Exception:" + e.toString());
        }

    }

    /**
     * Both methods synchronize on the ToastFactory class and show a long toast at once; they
     * return nothing.
     */
    public static class ToastFactory
    {
        public static synchronized void getToast(Context context, String time)
        {
            Toast.makeText(context, time, Toast.LENGTH_LONG).show();
        }

        /**
         * The int overload goes to Toast.makeText's resource form, so the value must be a string
         * resource id.
         */
        public static synchronized void getToast(Context context, int time)
        {
            Toast.makeText(context, time, Toast.LENGTH_LONG).show();
        }
    }


}
