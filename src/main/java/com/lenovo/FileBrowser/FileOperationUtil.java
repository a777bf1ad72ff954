/*
 * Static helpers that decide how the browser opens a file and lists storage. openFile picks a MIME
 * type from the list item or the path. It sends images to a background ImageUtilInitList scan or
 * to the picture viewer, and hands other files to an ACTION_VIEW intent. prepareOpenFile is a
 * separate step: for USB files it first copies the file into a cache, then reports the path to use
 * through PrepareOpenFileListener. The storage helpers build HomeListItem entries from the card
 * and OTG paths that Util and the OTG manager report, while the package checks turn lookup
 * failures into null, false or silence.
 */
package com.lenovo.FileBrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.lenovo.FileBrowser.category.VZWCloudInfo;
import com.lenovo.Picture.PictureUtil;
import com.lenovo.categorybrowser.HomeListItem;
import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.FileUtil;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.Util;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgManager;

import java.util.List;

public class FileOperationUtil {
    /**
     * Package that checkVZWCloudApp looks up; it is public so callers can test for the same name.
     */
    public static final String VZW_CLOUD_PACKAGE_NAME = "com.vcast.mediamanager";
    /**
     * Action that startVzwCloud sends; the target activity is resolved by this action alone, not
     * by package.
     */
    private static final String VZW_ACTION_FILES = "com.vcast.mediamanager.ACTION_FILES";

    /**
     * Returns a label and icon only when the package is installed and enabled; a missing package
     * throws NameNotFoundException inside the try and yields null, as does a disabled one.
     */
    public static VZWCloudInfo checkVZWCloudApp(Context mContext) {
        VZWCloudInfo mVZWCloudInfo = null;
        try {
            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(
                    VZW_CLOUD_PACKAGE_NAME, 0);
            if (null != appInfo && appInfo.enabled) {
                mVZWCloudInfo = new VZWCloudInfo();
                mVZWCloudInfo.appName = appInfo.loadLabel(pm).toString();
                mVZWCloudInfo.appIcon = appInfo.loadIcon(pm);
            }
        } catch (Exception e) {
        }
        return mVZWCloudInfo;
    }

    public static void startVzwCloud(Context context) {
        Intent intent = new Intent(VZW_ACTION_FILES);
        // NEW_TASK lets a non-activity Context start it, and SINGLE_TOP reuses an instance already
        // at the top of the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            // If no activity handles the action, the exception is swallowed and the call does
            // nothing visible.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * App is installed ?
     * 
     * @param packageName
     *            App's packageName
     */
    public static boolean isAppInstalled(Context mContext, String packageName) {
        if (null != packageName && !"".equals(packageName)) {
            try {
                // GET_UNINSTALLED_PACKAGES makes a package that was uninstalled with its data kept
                // still count as installed; a name that is not found returns false, as does a null
                // or empty name.
                mContext.getPackageManager().getApplicationInfo(packageName,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * is freeze APP?
     */
    public static boolean isAppFreezon(Context mContext, String packageName) {
        boolean result = false;
        if (null != packageName && !"".equals(packageName)) {
            try {
                PackageManager pm = mContext.getPackageManager();
                // Scans the installed list by package name and reports frozen only when a match
                // exists and its application is disabled; a missing package or any exception
                // leaves the result false.
                List<PackageInfo> list = pm.getInstalledPackages(0);
                PackageInfo target = null;
                if (null != list && list.size() > 1) {
                    for (PackageInfo pf : list) {
                        if (pf.packageName.equals(packageName)) {
                            target = pf;
                            break;
                        }
                    }
                }
                result = (null != target && !target.applicationInfo.enabled);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static void openWithOtherApp(final Activity mActivity,
            final Intent intent, final Uri uri) {
        // The item order fixes the index the click handler receives: 0 audio, 1 video, 2 image, 3
        // document.
        String[] items = new String[] {
                mActivity.getString(R.string.File_Audios_short),
                mActivity.getString(R.string.File_Videos_short),
                mActivity.getString(R.string.File_Pictures_short),
                mActivity.getString(R.string.File_Doc_short) };
        new AlertDialog.Builder(mActivity).setTitle(R.string.File_open)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any index outside 0..3 keeps this wildcard type.
                        String mimeType = "*/*";
                        switch (which) {
                        case 0:
                            mimeType = "audio/*";
                            break;
                        case 1:
                            mimeType = "video/*";
                            break;
                        case 2:
                            mimeType = "image/*";
                            break;
                        case 3:
                            mimeType = "text/plain";
                            break;
                        default:
                            break;
                        }
                        // The caller's intent is changed in place, so its data and type reflect
                        // the last choice made.
                        intent.setDataAndType(uri, mimeType);
                        try {
                            mActivity.startActivity(intent);
                        } catch (Exception e) {
                            // When no app accepts the chosen type, a toast is shown in place of
                            // the launch.
                            Util.ToastFactory
                                    .getToast(mActivity,
                                            R.string.File_NoSuitableProgramToOpen);
                        }
                    }
                }).show();
    }

    /**
     * get local data
     */
    public static void getLocalItemData(Activity mActivity,
            List<HomeListItem> mData, boolean isCopyStatus) {
        // Entries are appended to mData in order: native card, external card, then one per
        // detected OTG device; mData is not cleared first.
        String nativePath = Util.getNativeSdCardPath(mActivity);
        String externelPath = Util.getExternelSdCardPath(mActivity);
        // With neither card path available, the activity is finished after a toast and mData stays
        // unchanged.
        if (nativePath == null && externelPath == null) {
            String noSdcard = mActivity.getString(R.string.File_NoSdcard);
            Util.ToastFactory.getToast(mActivity, noSdcard);
            mActivity.finish();
        } else {
            String nativeTitle = mActivity.getString(R.string.File_NativeMMC);
            String externelTitle = mActivity
                    .getString(R.string.File_ExternelMMC);
            String otgTitle = mActivity.getString(R.string.File_ExternelOTG);
            List<String> mOtgMountPaths = Util.getOtgMountPath(mActivity);
            if (nativePath != null) {
                HomeListItem item = new HomeListItem(nativeTitle,
                        R.drawable.ic_memory_40dp, 0);
                item.setMountPath(nativePath);
                item.setMode(FileGlobal.fTypeMode.FB_CARD);
                mData.add(item);
            }
            if (externelPath != null) {
                HomeListItem item = new HomeListItem(externelTitle,
                        R.drawable.ic_sd_40dp, 0);
                item.setMountPath(externelPath);
                item.setMode(FileGlobal.fTypeMode.FB_CARD2);
                mData.add(item);
            }
            // Each detected device gets its own entry named after the device, and every one is
            // given mode FB_OTG1 whatever its index.
            IOtgDevice[] usbDisks = OtgManagerFactory.createOtgManagerImpl(
                    mActivity, 0).getDetectedOtgDevices();
            if (usbDisks != null && usbDisks.length > 0) {
                for (int i = 0; i < usbDisks.length; i++) {
                    HomeListItem item = new HomeListItem(usbDisks[i].getName(),
                            R.drawable.ic_usb_40dp, 0);
                    item.setMode(FileGlobal.fTypeMode.FB_OTG1);
                    item.setMountPath(usbDisks[i].getRootPath());
                    mData.add(item);
                }
            }
        }
    }

    /**
     * get HomeListItem by rootDir
     */
    public static HomeListItem getRootHItem(Activity mActivity, String rootDir) {
        String nativePath = Util.getNativeSdCardPath(mActivity);
        String externelPath = Util.getExternelSdCardPath(mActivity);
        List<String> mOtgMountPath = Util.getOtgMountPath(mActivity);
        // Only exact equality with a mount root matches, so a path inside a card returns null
        // here.
        if (rootDir.equals(nativePath) && nativePath != null) {
            String nativeTitle = mActivity.getString(R.string.File_NativeMMC);
            HomeListItem item = new HomeListItem(nativeTitle,
                    R.drawable.ic_memory_40dp, 0);
            item.setMountPath(nativePath);
            item.setMode(FileGlobal.fTypeMode.FB_CARD);
            return item;
        } else if ((rootDir.equals(externelPath)) && externelPath != null) {
            String externelTitle = mActivity
                    .getString(R.string.File_ExternelMMC);
            HomeListItem item = new HomeListItem(externelTitle,
                    R.drawable.ic_memory_40dp, 0);
            item.setMountPath(externelPath);
            item.setMode(FileGlobal.fTypeMode.FB_CARD2);
            return item;
        } else if (mOtgMountPath != null && mOtgMountPath.size() > 0
                && rootDir.equals(mOtgMountPath.get(0))) {
            String otgTitle = mActivity.getString(R.string.File_ExternelOTG);
            HomeListItem item = new HomeListItem(otgTitle,
                    R.drawable.ic_usb_40dp, 0);
            item.setMountPath(mOtgMountPath.get(0));
            item.setMode(FileGlobal.fTypeMode.FB_OTG1);
            return item;
        } else {
            return null;
        }
    }

    /**
     * specMode
     */
    public static FileGlobal.fTypeMode getSpecMode(String filePath, Activity mActivity) {
        String nativePath = Util.getNativeSdCardPath(mActivity);
        String externelPath = Util.getExternelSdCardPath(mActivity);
        // The native prefix is tested first, so a path under both roots maps to FB_CARD; a path
        // under neither root also falls back to FB_CARD.
        if (nativePath != null && filePath.startsWith(nativePath)) {
            return FileGlobal.fTypeMode.FB_CARD;
        } else if (externelPath != null && filePath.startsWith(externelPath)) {
            return FileGlobal.fTypeMode.FB_CARD2;
        } else {
            return FileGlobal.fTypeMode.FB_CARD;
        }
    }

    /**
     * openFile
     */
    public static void openFile(Activity activity, int selPosition,
            List<ListItem> fileList, String filePath, boolean isUnZiping,
            Handler handler, FileGlobal.fTypeMode typeModeype) {
        String mimeType;
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The list item's MIME type wins when present; an index out of range or an empty type
        // falls back to deriving the type from the path.
        if (selPosition >= 0 && selPosition < fileList.size()) {
            ListItem li = fileList.get(selPosition);
            if (li.getMimeType() != null && !li.getMimeType().equals("")) {
                mimeType = li.getMimeType();
            } else {
                mimeType = FileStr.getMimeType(activity, filePath);
            }
        } else {
            mimeType = FileStr.getMimeType(activity, filePath);
        }
        // Paths outside /mnt, /storage and USB get /mnt prepended, so /sdcard/a.txt becomes
        // /mnt/sdcard/a.txt before the URI is built.
        if (!filePath.startsWith("/mnt") && !filePath.startsWith("/storage")
                && !OtgManager.isUsbFilePath(filePath)) {
            filePath = "/mnt" + filePath;
        }
        // Images from a normal listing start a thread that collects the list's images for the
        // viewer and reports back through handler; while unzipping, the single file goes straight
        // to the picture viewer.
        if (FileStr.isImageFile(mimeType)) {
            if (!isUnZiping) {
                new ImageUtilInitList(activity, handler, filePath, fileList,
                        typeModeype).start();
            } else {
                PictureUtil.startImageViewActivity(activity, filePath, 1, false);
            }
        } else {
            // FileUtil.getUriToSend turns the path into the URI the viewer receives, and the read
            // and write grant flags set above apply to it.
            Uri uri = FileUtil.getUriToSend(filePath, activity);
            intent.setDataAndType(uri, mimeType);
            try {
                if (isUnZiping) {
                    // Request code requestCodeOpenUnzipFile lets the caller learn when the viewer
                    // returns during unzipping.
                    intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The new-task flag is removed just above because an activity launched into a
                    // new task returns a cancel result at once, not when the viewer closes.
                    activity.startActivityForResult(intent, FileGlobal.requestCodeOpenUnzipFile);
                } else {
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                // Any failure to launch, not only a missing viewer, ends in this toast.
                Toast.makeText(
                        activity,
                        activity.getResources().getString(
                                R.string.fm_file_cannot_open),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * prepare data for open the file: 1. copy file to cache if usb 2. set mime
     * type base usb file
     * 
     * @param activity
     *            content
     * @param filePath
     *            full path
     * @param listener
     *            the callback for prepare done
     */
    public static void prepareOpenFile(final Activity activity,
            final String filePath, final PrepareOpenFileListener listener) {
        // A null activity, an empty path, or a path that yields no list item ends the call with
        // the listener never called.
        if (activity != null && !TextUtils.isEmpty(filePath)) {
            FileOperationModel foModel = new FileOperationModel(activity);
            ListItem listItem = foModel.createListItemByPath(filePath);
            if (listItem != null) {
                // Prepare mimeType
                String mimeType = null;
                if (!TextUtils.isEmpty(listItem.getMimeType())) {
                    mimeType = listItem.getMimeType();
                } else {
                    mimeType = FileStr.getMimeType(activity, filePath);
                }// if mime type from listItem isEmpty, called
                 // FileStr.getMimeType

                if (OtgManager.isUsbFilePath(filePath)
                        && !TextUtils.isEmpty(mimeType)
                        && !FileStr.isImageFile(mimeType)) {
                    String tempCachePath = foModel.getTempCachePath();
                    // The complete path doubles as the key under which the copy's cache path comes
                    // back in the result Bundle.
                    final String keyPath = listItem.getCompleteText();
                    foModel.copyFile2Cache(tempCachePath, listItem,
                            new FileOperationModel.FileOperationListener() {

                                @Override
                                public void copy2CacheDone(Bundle data) {
                                    String path = data.getString(keyPath, null);
                                    // An absent or empty cached path leaves the listener uncalled.
                                    if (!TextUtils.isEmpty(path)
                                            && listener != null) {
                                        listener.prepareDone(path);
                                    }
                                }
                            });
                } else {
                    if (listener != null) {
                        listener.prepareDone(filePath);
                    }
                }
            }
        }
    }

    /**
     * call back for the prepare open file
     */
    public interface PrepareOpenFileListener {
        /**
         * Receives the path to open: either the original path or the cache copy made for a USB
         * file.
         */
        public void prepareDone(String filePath);
    }
}
