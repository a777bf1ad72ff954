/*
 * Static helpers for a file browser: they format timestamps and byte counts for display, find file
 * extensions and MIME types, classify files by extension or MIME type, add up sizes and entry
 * counts of directory trees, and check or build names for renaming and copying. Most extension
 * checks go through getFileNameExt, which returns a lowercased extension or null, so every
 * comparison is against lowercase strings. MIME lookup runs through the local map, then the
 * platform MimeTypeMap, then the media store for a few ambiguous types, and ends at one of the
 * unknown constants. Paths that OtgManager reports as USB are sized and probed through the OTG
 * classes instead of java.io.File. Shared mutable state is the static date reused by timeToString
 * and the caller's map that getCorrectName fills.
 */
package com.lenovo.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaFile;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.models.OtgModel;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgFile;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileStr {

    /**
     * Both unknown markers begin with "unknown", which isUnKnownFile and getMultipleMimeType test
     * by prefix; this one marks an extension that no lookup resolved, the next marks a path with
     * no extension.
     */
    public static final String MIMETYPE_EXTENSION_UNKONW = "unknown_ext_mimeType";
    public static final String MIMETYPE_EXTENSION_NULL = "unknown_ext_null_mimeType";
    public static final String Tag = "FileBrowser";

    /**
     * Fallback type that getMultipleMimeType returns when no item in the list gives a usable type.
     */
    public static final String MIMETYPE_UNRECOGNIZED = "application/zip";
    public static final String MIMETYPE_APK = "application/vnd.android.package-archive";

    public static final String MIMETYPE_LCA = ".lca";
    public static final String DRM_MIMETYPE = "application/vnd.oma.drm.content";
    public static final String EXT_DRM_CONTENT = "dcf";
    public static final String EXT_DRM_CONTENT_DM = "dm";
    /**
     * Extension lists are all lowercase because isFileType compares them with the lowercased
     * result of getFileNameExt.
     */
    static final String audioExt[] = { "mp3", "wav", "amr", "midi", "ogg",
            "wma", "aac", "mid", "imy" };
    static final String videoExt[] = { "mp4", "3gpp", "3gp", "avi", "rm",
            "rmvb", "wmv", "mpeg", "mpg", "mpe", "mov", "3g2"
    };
    public static final String[] videoExcludeExt = {
            "dat"
    };
    static final String imageExt[] = { "jpg", "jpeg", "gif", "png", "bmp", "mpo", "wbmp", "ico" };
    static final String webExt[] = { "htm", "html", "php" };
    static final String packageExt[] = { "jar", "gz" };
    static final String docExt[] = { "doc", "docx", "wps"};
    static final String xlsExt[] = { "xls", "xlsx", "et", "ett"};
    static final String pptExt[] = { "ppt", "pptx", "dps" , "dpt"};

    /**
     * Keys are lowercase extensions without the dot; getMimeTypeFromExt checks this map before the
     * platform MimeTypeMap, so any entry here overrides the platform's type for that extension.
     */
    private static HashMap<String, String> sFileTypeMap = new HashMap<String, String>();
    static {
        // video
        sFileTypeMap.put("mpg", "video/mp2p");
        sFileTypeMap.put("mpeg", "video/mp2p");
        sFileTypeMap.put("wmv", "video/x-ms-wmv");
        sFileTypeMap.put("asf", "video/x-ms-asf");
        sFileTypeMap.put("flv", "video/x-flv");
        sFileTypeMap.put("rmvb", "video/rmff");
        sFileTypeMap.put("rm", "video/rmff");
        sFileTypeMap.put("ram", "video/rmff");
        sFileTypeMap.put("rv", "video/rmff");
        sFileTypeMap.put("avi", "video/avi");
        sFileTypeMap.put("f4v", "video/x-flv");
        sFileTypeMap.put("mov", "video/quicktime");
        sFileTypeMap.put("qt", "video/quicktime");
        sFileTypeMap.put("mp4", "video/mp4");
        // "video/3gpp" is one of the types getMimeTypeFromExt re-checks against the media store,
        // so a ".3gp" file the store has indexed under another type gets that type instead.
        sFileTypeMap.put("3gp", "video/3gpp");
        sFileTypeMap.put("3gpp", "video/3gpp");
        sFileTypeMap.put("mpeg4", "video/mp4");
        sFileTypeMap.put("mkv", "video/x-matroska");
        sFileTypeMap.put("webm", "video/webm");

        // audio
        sFileTypeMap.put("flac", "audio/flac");
        sFileTypeMap.put("fla", "audio/x-flv");
        sFileTypeMap.put("ra", "audio/rmff");
        sFileTypeMap.put("ape", "audio/x-ape");
        sFileTypeMap.put("aac", "audio/aac");
        sFileTypeMap.put("imy", "audio/imelody");
        sFileTypeMap.put("mid", "audio/midi");
        sFileTypeMap.put("3ga", "audio/3ga");

        sFileTypeMap.put("mp3", "audio/mpeg");
        sFileTypeMap.put("wav", "audio/x-wav");
        sFileTypeMap.put("wma", "audio/x-ms-wma");
        sFileTypeMap.put("amr", "audio/amr");
        sFileTypeMap.put("awb", "audio/amr-wb");
        // This type does not start with "audio/", so isAudioFile accepts it only if MediaFile
        // classes it as an audio type.
        sFileTypeMap.put("ogg", "application/ogg");

        // image
        sFileTypeMap.put("jpg", "image/jpeg");
        sFileTypeMap.put("jpeg", "image/jpeg");
        sFileTypeMap.put("gif", "image/gif");
        sFileTypeMap.put("png", "image/png");
        sFileTypeMap.put("bmp", "image/x-ms-bmp");
        sFileTypeMap.put("wbm", "image/vnd.wap.wbmp");
        sFileTypeMap.put("webp", "image/webp");
        sFileTypeMap.put("mpo", "image/mpo");

        // text
        sFileTypeMap.put("vcf", "text/x-vcard");
        sFileTypeMap.put("log", "text/plain");

        // document
        sFileTypeMap.put("wps", "application/wps");

        sFileTypeMap.put("et", "application/et");
        sFileTypeMap.put("ett", "application/ett");

        sFileTypeMap.put("dps", "application/dps");
        sFileTypeMap.put("dpt", "application/dpt");
        
        // package
        sFileTypeMap.put("7z", "application/7z");
        sFileTypeMap.put("jar", "application/java-archive");
        sFileTypeMap.put("webarchivexml", "application/x-webarchive-xml");
        sFileTypeMap.put("mht", "application/x-webarchive-xml");

        //apk
        sFileTypeMap.put("apk", "application/vnd.android.package-archive");
    }

    /**
     * Created on first use by timeToString and reused by every later call, each call overwriting
     * its time.
     */
    static Date date = null;

    private FileStr() {

    };

    /**
     * The time is in milliseconds since the epoch; the pattern is rebuilt on each call, so a
     * change of the 24-hour setting or locale shows up at once.
     */
    public static String timeToString(Context context, long time) {
        if (date == null) {
            date = new Date();
        }

        date.setTime(time);
        SimpleDateFormat df = new SimpleDateFormat(initDataFormatString(context));
        return df.format(date);
    }

    /**
     * From API 26 the display locale category is used, so dates follow the language the UI is
     * shown in; older versions take the plain default locale.
     */
    public static String initDataFormatString(Context context) {
        final Locale mLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLocale = Locale.getDefault(Locale.Category.DISPLAY);
        } else {
            mLocale = Locale.getDefault();
        }

        // The skeleton asks only for year, month, day and a 24-hour or 12-hour clock with AM/PM;
        // getBestDateTimePattern orders and punctuates those fields for the locale.
        String skeletonDate = "yyyyMMdd" + " " +  (DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a");
        final String bestDateFormatTime = DateFormat.getBestDateTimePattern(mLocale,
                skeletonDate);
        return bestDateFormatTime;
    }

    /**
     * Formatter.formatFileSize gives a localized string with platform units, unlike
     * getFileSizeStrShort, which always divides by 1024 and truncates.
     */
    public static String getFileSizeStr(Context context, long length) {
        return Formatter.formatFileSize(context, length);
    }

    /**
     * Starts with "0" plus the byte unit, which is what a negative size returns.
     */
    public static String getFileSizeStrShort(Context context, long fileSize) {
        String result = "0" + context.getString(R.string.file_size_b);

        if (fileSize < 0) {

            return result;
        } else if (fileSize < 1024) {

            String valueStr = String.valueOf(fileSize);
            result = valueStr + context.getString(R.string.file_size_b);
            return result;
        } else if (fileSize < 1024 * 1024) {

            // Shifting by 10 divides by 1024 and truncates, so 1536 bytes gives "1" plus the
            // kilobyte unit and 1048575 bytes still gives "1023".
            String valueStr = String.valueOf(fileSize >> 10);
            result = valueStr + context.getString(R.string.file_size_k);
            return result;
        } else if (fileSize < 1024 * 1024 * 1024) {

            String valueStr = String.valueOf(fileSize >> 20);
            result = valueStr + context.getString(R.string.file_size_m);
            return result;
        } else {

            // Whole gigabytes plus the leftover megabytes as a fraction of 1024: 1610612736 bytes
            // gives 1 + 512/1024 = 1.5. The cast makes the division a float one, so the fraction
            // is not truncated to zero.
            float size = (fileSize >> 30)
                    + (float) ((fileSize % (1024 * 1024 * 1024)) >> 20)
                    / 1024;
            // split cuts the float's text after one decimal digit, so 1.75 shows as "1.7" and an
            // exact 2 GB shows as "2.0".
            result = split("" + size) + context.getString(R.string.file_size_g);
            return result;
        }
    }

    /**
     * Keeps the text up to and including the first digit after the first '.', truncating rather
     * than rounding; text without a dot or null comes back unchanged.
     */
    private static String split(String str) {

        if (str == null) {
            return str;
        }
        if (str.indexOf('.') != -1) {
            return str.substring(0, str.indexOf('.') + 2);
        }
        return str;
    }

    /**
     * A path naming a file returns that file's length; a directory returns the sum of all file
     * lengths beneath it, reached by recursion on each subdirectory.
     */
    public static long getDirSize(String pathName) {

        long result = 0;

        File file = new File(pathName);

        if (file.isFile()) {
            return file.length();
        } else {

            // listFiles gives null for a path that is neither a readable directory nor a file, and
            // such a path then adds 0.
            File[] files = file.listFiles();

            if (null != files && files.length > 0) {

                int itemsSize = files.length;
                for (int i = 0; i < itemsSize; i++) {

                    if (files[i].isFile()) {
                        result += files[i].length();
                    } else {
                        result += getDirSize(files[i].getPath());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Directories on a USB path are measured by a new OtgModel for each item, other directories by
     * walking the disk with getDirSize.
     */
    public static long getFileListSize(Context context, List<ListItem> list) {

        long size = 0;

        int itemsSize = list.size();
        for (int i = 0; i < itemsSize; i++) {

            ListItem item = list.get(i);
            if (item.getIsDir()) {
                if (OtgManager.isUsbFilePath(item.getCompleteText())) {
                    OtgModel otgModel = new OtgModel(context);
                    size += otgModel.getFileSize(item.getCompleteText());
                } else {
                    size += getDirSize(item.getCompleteText());
                }
            } else {
                // A size already stored on the item is trusted when positive; otherwise the length
                // is read from disk, which gives 0 for a missing file.
                if (item.getSize() > 0)
                    size += item.getSize();
                else {
                    File file = new File(item.getCompleteText());
                    size += file.length();
                }
            }
        }
        return size;
    }

    public static String getFileListSizeStr(Context context, List<ListItem> list) {
        long size = getFileListSize(context, list);
        return getFileSizeStr(context, size);
    }

    /**
     * Never returns null or empty: an empty extension gives the no-extension marker, and
     * getMimeTypeFromExt turns any empty result into the unknown marker.
     */
    public static String getMimeType(Context context, String filePath) {
        String type = null;
        String extention = getFileNameExt(filePath);
        if (TextUtils.isEmpty(extention)) {
            boolean isDir = false;
            if (!isDir) {
                type = MIMETYPE_EXTENSION_NULL;
            }
        } else {
            type = getMimeTypeFromExt(context, filePath, extention);
        }

        return type;
    }

    /**
     * Lookup order is the local map, then the platform MimeTypeMap, then a media store query for
     * the listed ambiguous types, e.g. "clip.3gp" maps to "video/3gpp", and if the store has a
     * type recorded for that exact path, that type is returned.
     */
    public static String getMimeTypeFromExt(Context context, String filePath, String extention){
        String type = null;
        if (TextUtils.isEmpty(extention)) {
            type = MIMETYPE_EXTENSION_NULL;
        } else {
            type = getMimeTypeEx(extention);
            if (TextUtils.isEmpty(type)) {
                MimeTypeMap mtm = MimeTypeMap.getSingleton();
                type = mtm.getMimeTypeFromExtension(extention);
            }
        }

        // Ambiguous types are resolved through the media store.
        if (!TextUtils.isEmpty(filePath)) {
            // Only these four types trigger the content resolver query, so other files are typed
            // without touching the media store; when the store has no row for the path, the
            // extension-based type stays.
            if (type != null
                    && (type.equalsIgnoreCase("video/3gpp")
                    || type.equalsIgnoreCase("video/3gpp2")
                    || type.equalsIgnoreCase("video/webm")
                    || type.equalsIgnoreCase("text/texmacs"))) {
                ContentResolver cr = context.getContentResolver();
                String originalMimetype = getFileOriginalMimetype(cr, filePath);
                if (!TextUtils.isEmpty(originalMimetype)) {
                    type = originalMimetype;
                }
            }
        }

        // Empty results and the literal "bad mime type" are folded into the unknown marker so
        // callers only ever test for the prefix "unknown".
        if (TextUtils.isEmpty(type) || type.equals("bad mime type")) {
            type = MIMETYPE_EXTENSION_UNKONW;
        }
        return type;
    }

    private static String getMimeTypeEx(String extention) {

        return sFileTypeMap.get(extention);
    }

    /**
     * Returns the MIME type the media store recorded for the exact path in the external files
     * table, or null when there is no resolver, no row, a failing query or the "bad mime type"
     * value.
     */
    public static String getFileOriginalMimetype(ContentResolver contentResolver, String path) {
        String result = null;
        if (contentResolver != null) {
            Cursor cursor = null;
            try {
                StringBuilder where = new StringBuilder();
                where.append(MediaStore.Files.FileColumns.DATA + "=?");
                // The path is bound as a selection argument to the DATA column, so only a row
                // whose stored path matches the string exactly is found; the first row's type is
                // taken.
                cursor = contentResolver.query(MediaStore.Files.getContentUri("external"), new String[] {
                        MediaStore.Files.FileColumns.MIME_TYPE
                }, where.toString(), new String[] {
                        path
                }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
            } catch (Exception e) {
                // Any failure in the query reads as "no recorded type", letting the caller keep
                // the extension-based type; the finally block still closes the cursor.
                result = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (!TextUtils.isEmpty(result) && result.equals("bad mime type")) {
            result = null;
        }
        return result;
    }

    /**
     * True when the type has the "audio/" prefix or when MediaFile classes it as audio; null gives
     * false. The video and image checks below follow the same pattern with their own prefix.
     */
    public static boolean isAudioFile(String mimeType) {
        boolean bReturn = false;

        if (mimeType != null) {
            int type = MediaFile.getFileTypeForMimeType(mimeType);
            if (mimeType.startsWith("audio/")
                    || MediaFile.isAudioFileType(type)) {
                bReturn = true;
            }
        }

        return bReturn;
    }

    public static boolean isVideoFile(String mimeType) {
        boolean bReturn = false;

        if (mimeType != null) {
            int type = MediaFile.getFileTypeForMimeType(mimeType);
            if (mimeType.startsWith("video/")
                    || MediaFile.isVideoFileType(type)) {
                bReturn = true;
            }
        }

        return bReturn;
    }

    public static boolean isImageFile(String mimeType) {
        boolean bReturn = false;

        if (mimeType != null) {
            int type = MediaFile.getFileTypeForMimeType(mimeType);
            if (mimeType.startsWith("image/")
                    || MediaFile.isImageFileType(type)) {
                bReturn = true;
            }
        }

        return bReturn;
    }


    /**
     * Matches a lowercase extension exactly against plain-text and source-code types,
     * presentation, document and spreadsheet formats, XML and PDF; any match returns true,
     * anything else false.
     */
    private static boolean isWps(String sFileType) {
        if ((sFileType.compareTo("txt") == 0) || (sFileType.compareTo("log") == 0)
                || (sFileType.compareTo("lrc") == 0) || (sFileType.compareTo("c") == 0)
                || (sFileType.compareTo("cpp") == 0) || (sFileType.compareTo("h") == 0)
                || (sFileType.compareTo("asm") == 0) || (sFileType.compareTo("s") == 0)
                || (sFileType.compareTo("java") == 0) || (sFileType.compareTo("asp") == 0)
                || (sFileType.compareTo("bat") == 0) || (sFileType.compareTo("bas") == 0)
                || (sFileType.compareTo("prg") == 0) || (sFileType.compareTo("cmd") == 0)) {// other
            return true;
        }

        else if ((sFileType.compareTo("ppt") == 0) || (sFileType.compareTo("pot") == 0)
                || (sFileType.compareTo("pps") == 0) || (sFileType.compareTo("dps") == 0)
                || (sFileType.compareTo("dpt") == 0) || (sFileType.compareTo("pptx") == 0)
                || (sFileType.compareTo("potx") == 0) || (sFileType.compareTo("ppsx") == 0)) {// ppt

            return true;
        }

        else if ((sFileType.compareTo("doc") == 0) || (sFileType.compareTo("dot") == 0)
                || (sFileType.compareTo("wps") == 0) || (sFileType.compareTo("wpt") == 0)
                || (sFileType.compareTo("docx") == 0) || (sFileType.compareTo("dotx") == 0)
                || (sFileType.compareTo("docm") == 0) || (sFileType.compareTo("dotm") == 0)
                || (sFileType.compareTo("rtf") == 0)) {// doc

            return true;
        }

        else if ((sFileType.compareTo("xls") == 0) || (sFileType.compareTo("xlt") == 0)
                || (sFileType.compareTo("et") == 0) || (sFileType.compareTo("ett") == 0)
                || (sFileType.compareTo("xlsx") == 0) || (sFileType.compareTo("xltx") == 0)
                || (sFileType.compareTo("csv") == 0) || (sFileType.compareTo("xlsb") == 0)
                || (sFileType.compareTo("xlsm") == 0) || (sFileType.compareTo("xltm") == 0)) {// xls

            return true;
        }

        else if ((sFileType.compareTo("xml") == 0)) {// xml

            return true;
        }

        else if ((sFileType.compareTo("pdf") == 0)) {// pdf

            return true;
        }

        else {

            return false;
        }
    }

    /**
     * getFileNameExt returns null for names without a usable extension, which gives false here
     * before isWps is reached.
     */
    public static boolean isWpsFile(String path) {
        String sFileType = getFileNameExt(path);
        if (sFileType != null && isWps(sFileType)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * The single-extension checks from here on compare the lowercased extension exactly, so
     * "A.ZIP" matches "zip" but "a.zip.bak" does not.
     */
    public static boolean isZipFile(String path) {

        String sFileType = getFileNameExt(path);
        if (sFileType != null
                && (sFileType.compareTo("zip") == 0)) {
            return true;
        }
        return false;
    }

    public static boolean isRarFile(String path) {

        String sFileType = getFileNameExt(path);
        if (sFileType != null
                && (sFileType.compareTo("rar") == 0)) {
            return true;
        }
        return false;
    }

    public static boolean is7zFile(String path) {

        String sFileType = getFileNameExt(path);
        if (sFileType != null
                && (sFileType.compareTo("7z") == 0)) {
            return true;
        }
        return false;
    }

    public static boolean isTarFile(String path) {

        String sFileType = getFileNameExt(path);
        if (sFileType != null
                && (sFileType.compareTo("tar") == 0)) {
            return true;
        }
        return false;
    }

    public static boolean isJarFile(String path) {

        String sFileType = getFileNameExt(path);
        if (sFileType != null
                && (sFileType.compareTo("jar") == 0)) {
            return true;
        }
        return false;
    }

    public static boolean isWebFile(String path) {

        return isFileType(path, webExt);
    }

    public static boolean isPackageFile(String path) {

        return isFileType(path, packageExt);
    }

    public static boolean isTxtFile(Context context, String path) {

        String sFileType = getFileNameExt(path);
        if (sFileType != null
                && (sFileType.compareTo("txt") == 0)) {
            return true;
        }
        return false;
    }

    public static boolean isPdfFile(String path) {

        String sFileType = getFileNameExt(path);
        if (sFileType != null
                && (sFileType.compareTo("pdf") == 0)) {
            return true;
        }
        return false;
    }

    public static boolean isPptFile(String path) {

        return isFileType(path, pptExt);
    }

    public static boolean isXlsFile(String path) {

        return isFileType(path, xlsExt);
    }

    public static boolean isDocFile(String path) {

        return isFileType(path, docExt);
    }

    public static boolean isVcfFile(String path) {

        String sFileType = getFileNameExt(path);
        if (sFileType != null
                && (sFileType.compareTo("vcf") == 0)) {
            return true;
        }
        return false;
    }

    public static boolean isApkPackage(String path) {

        String sFileType = getFileNameExt(path);
        if (sFileType != null
                && (sFileType.compareTo("apk") == 0)) {
            return true;
        }
        return false;
    }

    public static boolean isGifFile(String path) {

        String sFileType = getFileNameExt(path);
        if (sFileType != null
                && (sFileType.compareTo("gif") == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Counts entries rather than bytes: the folder itself plus each file, with each subfolder
     * adding its own count. A folder with two files and one subfolder holding one file gives 1 + 2
     * + (1 + 1) = 5.
     */
    public static int getFileSizeFromFolder(String folderPath) {

        int count = 0;
        String newFolderPath = "", tmpPath = "";
        newFolderPath = folderPath;

        count++;// include self

        List<FileEx.fileInfo> list = FileOperation.list2(newFolderPath, false);
        if (null != list && list.size() > 0) {

            int itemsSize = list.size();
            for (int i = 0; i < itemsSize; i++) {

                FileEx.fileInfo fileInfo = list.get(i);
                tmpPath = fileInfo.filePath;

                // A subfolder is not counted here because its own call adds one for itself.
                if (fileInfo.bIsDir) {
                    count += getFileSizeFromFolder(tmpPath);
                } else {
                    count++;
                }
            }
        }

        return count;
    }

    // Returns the parent directory of the given path.
    public static String getFilrDir(String path) {

        File file = new File(FileOperation.getParent(path));
        return file.toString();
    }

    /**
     * Returns the text after the last dot of the final path element, lowercased, or null.
     * ".bashrc" (dot first) and "a." (dot last) both give null; "Photo.JPG" gives "jpg"; an empty
     * or null path gives null.
     */
    public static String getFileNameExt(String path) {

        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            String fileName = file.getName().toLowerCase();
            int temp = fileName.lastIndexOf('.');
            int len = fileName.length();
            // A name starting with a dot is only logged; it still falls through to the null
            // result.
            if (temp == 0){
                LogUtils.d("ExploreTest", "getFilrDir:"+path);
            }
            if ((temp > 0) && (temp < (len - 1))) {
                return (fileName.substring(temp + 1, len));
            }
        }
        return null;
    }

    /**
     * True when the new name is nothing but a dot and the old file's extension, e.g. old "a.txt"
     * and new ".txt"; since the extension is lowercased, new ".TXT" gives false. A directory with
     * an empty new name gives false.
     */
    public static boolean isEmptyName(String newFilePath, String oldFilePath) {

        File file = new File(oldFilePath);

        if (file.isDirectory()) {
            if (TextUtils.isEmpty(newFilePath)) {
                return false;
            }
        }

        String strExt = getFileNameExt(oldFilePath);
        if (strExt != null) {
            strExt = "." + strExt;
            if (newFilePath.equals(strExt)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Directories never count as changed. The lowercased extensions are compared, so "a.TXT" to
     * "a.txt" is no change, while "a.txt" to "a" or "a" to "a.txt" is a change; two names without
     * extensions give false.
     */
    public static boolean isExtensionChange(String newFilePath, String oldFilePath) {

        File file = new File(oldFilePath);

        // Don't care folder.
        if (file.isDirectory()) {
            return false;
        }

        String origFileExtension = getFileNameExt(oldFilePath);
        String newFileExtension = getFileNameExt(newFilePath);

        if ((origFileExtension != null && !origFileExtension.equals(newFileExtension))
                || (newFileExtension != null && !newFileExtension.equals(origFileExtension))) {
            return true;
        }

        return false;
    }

    /**
     * Strips the extension and its dot by length from the string as given, so "dir/Report.PDF"
     * gives "dir/Report"; names getFileNameExt rejects, such as ".bashrc", come back whole.
     */
    public static String getFileNameNoExt(String filename) {

        String strExt = getFileNameExt(filename);
        if (strExt != null) {
            String strName = filename.substring(0, filename.length()
                    - strExt.length() - 1);
            return strName;
        } else {
            return filename;
        }

    }

    /**
     * Null or empty path, null list or a path without extension gives false; null entries in the
     * list are skipped.
     */
    public static boolean isFileType(String path, String[] fileArr) {

        if (TextUtils.isEmpty(path) || fileArr == null) {
            return false;
        }

        String fileExt = getFileNameExt(path);
        if (fileExt == null) {
            return false;
        }

        int itemsSize = fileArr.length;
        int i = 0;
        for (; i < itemsSize; i++) {
            if (fileArr[i] != null && (fileExt.compareTo(fileArr[i]) == 0)) {
                break;
            }
        }
        // The loop leaves i below the length only when it broke on a match, e.g. "a.PNG" against
        // imageExt stops at index 3 and returns true.
        return (i < fileArr.length);

    }

    // Checks a file name is a valid linux file name; names longer than 255 are not checked.
    public static boolean isCorrectPath(String name) {

        boolean bResult = true;
        if (name == null) {
            bResult = false;
            return bResult;
        }
        int length = name.length();
        if (length > 255) {
            return bResult;
        }
        for (int i = 0; i < length; i++) {

            char tmp = name.charAt(i);

            // Each of these characters is rejected, '/' because it separates path elements; the
            // remaining ones are the set Windows file systems forbid.
            if (tmp == '\\' || tmp == ':' || tmp == '*'
                    || tmp == '?' || tmp == '"' || tmp == '<' || tmp == '>'
                    || tmp == '|' || tmp == '/')
            {
                bResult = false;
                return bResult;
            }
        }
        // Emoji are rejected as well, after the character scan has passed.
        if(Util.containsEmoji(name)) {
            bResult = false;
            return bResult;
        }
        return bResult;

    }
    /**
     * Rebuilds a relative path under parentPath: each directory element that has an entry in
     * encryHashMap is replaced by its mapped name, elements without an entry are dropped, and the
     * last element becomes a name that does not yet exist, which is then recorded in the map.
     * Empty inputs return the path unchanged.
     */
    public static String getCorrectName(String parentPath, String path, HashMap<String, String> encryHashMap) {
        String correctPath = path;
        if (TextUtils.isEmpty(parentPath)
                || TextUtils.isEmpty(path) || (encryHashMap == null)) {
            return correctPath;
        }

        int len = path.length();
        // A path longer than 255 characters gives null instead of a name.
        if (len > 255) {
            correctPath = null;
            return correctPath;
        }

        // String.split drops trailing empty strings, so "a/b/" splits to "a" and "b" and the last
        // real element is still taken as the input name.
        String []names = path.split("/");
        correctPath = "";

        if (path.charAt(0) == '/') {
            // linux path begin with '/'
            correctPath = "/";
        }

        int itemsSize = names.length - 1;
        for (int i = 0; i < itemsSize; i++) {
            if (encryHashMap.containsKey(names[i])) {
                if (!TextUtils.isEmpty(correctPath)) {
                    correctPath += File.separator;
                }
                correctPath += encryHashMap.get(names[i]);
            }
        }

        // The trailing '/' checked here is added back to the rebuilt directory part before the
        // final name is appended.
        if (path.charAt(path.length() -1) == '/') {
            // keep the trailing '/'
            correctPath += "/";
        }
        // The existence checks below are made under parentPath, a '/', the rebuilt directory part
        // and a separator.
        String inputName = names[names.length-1];
        boolean findUselessName = false;
        parentPath += "/";
        parentPath += correctPath;
        parentPath +=File.separator;

        String tempFinalName = parentPath + inputName;
        // When the input name is taken, generated letter names replace it: "A" to "Z" first, then
        // "Z" followed by "A" to "Z", then "ZZ" followed by a letter, and so on; the first free
        // one is used and mapped from the input name.
        if (new File(tempFinalName).exists()) {
            String newName = "";
            String tempName = "";
            // The outer loop allows 255 minus the path length rounds, each one letter longer; if
            // every candidate exists, the result has no final name and the map is not updated.
            for (int row = len; row < 255; row++) {
                newName +=tempName;
                int j = 0;
                // After all 26 letters exist, tempName ends as the "Z" candidate, which the next
                // round appends to newName as its prefix.
                for(; j <= 25; j++) {
                    char aChar = (char)('A' + j);
                    tempName = newName + aChar;
                    tempFinalName = parentPath + tempName;
                    if (new File(tempFinalName).exists()) {
                        continue;
                    }

                    findUselessName = true;
                    if (!TextUtils.isEmpty(correctPath)) {
                        correctPath += File.separator;
                    }
                    correctPath += tempName;
                    encryHashMap.put(inputName, tempName);
                    break;
                }

                if (findUselessName) {
                    break;
                }
            }
        } else {
            // A free input name is kept as is and mapped to itself, so a later call with the same
            // element name reuses it.
            if (!TextUtils.isEmpty(correctPath)) {
                correctPath += File.separator;
            }
            correctPath += inputName;
            encryHashMap.put(inputName, inputName);
        }

        return correctPath;
    }
    /**
     * Reads the product locale language from system properties; a missing property becomes an
     * empty string, so the result is never null.
     */
    public static String getDefaultLan() {
        String language = SystemProperties.get("ro.product.locale.language", null);
        if (language == null)
            language = "";

        return language;
    }

    /**
     * True only for exactly "zh", so empty or other language codes give false.
     */
    public static boolean IsDefaultLanZh() {
        boolean result = false;
        String lan = getDefaultLan();
        if (lan != null && lan.equals("zh")) {
            result = true;
        }

        return result;
    }

    /**
     * The array must be sorted ascending ignoring case; returns an index of a case-insensitive
     * match or -1. An empty array gives a high limit of -1 and so -1 at once.
     */
    public static int binarySearch(String[] list, String key) {
        return binarySearch(list, key, 0, list.length - 1);
    }

    private static int binarySearch(String[] list, String key, int limit_low,
            int limit_high) {
        if (limit_low > limit_high) {
            return -1;
        }

        // Floor of the average of the two limits computed without adding them, so large indices
        // cannot overflow; for 3 and 6, 3 & 6 = 2 and (3 ^ 6) >> 1 = 2, giving 4.
        int index = (limit_low & limit_high) + ((limit_low ^ limit_high) >> 1);
        if (list[index].compareToIgnoreCase(key) == 0) {
            return index;
        }

        // An element above the key sends the search to the lower half, otherwise to the upper
        // half, each call dropping the index just checked.
        if (list[index].compareToIgnoreCase(key) > 0)
            return binarySearch(list, key, limit_low, index - 1);

        return binarySearch(list, key, index + 1, limit_high);
    }

    /**
     * Exact string equality against the four root paths, so a root given with a trailing slash or
     * in any other form gives false.
     */
    public static boolean isMountPath(String strFilePath) {
        if (strFilePath == null) {
            return false;
        }

        if (strFilePath.equals(FileGlobal.sROOTFOLDER2)
                || strFilePath.equals(FileGlobal.sROOTFOLDER)
                || strFilePath.equals(FileGlobal.sROOTOTGPATH)
                || strFilePath.equals(FileGlobal.sROOTOTGPATH2)) {
            return true;
        }

        return false;
    }

    /**
     * True when any character lies in the range U+4E00 to U+9FA5 of CJK unified ideographs; the
     * pattern is compiled again on each call.
     */
    public static boolean existZH(String name) {
        String regEx = "[\\u4e00-\\u9fa5]";
        Pattern p=Pattern.compile(regEx);
        Matcher m=p.matcher(name);
        return m.find();
    }

    /**
     * The first item typed as image or video decides the result; otherwise the last item's type is
     * kept, e.g. "a.txt, b.jpg, c.mp3" gives "image/jpeg" and "a.txt, c.mp3" gives "audio/mpeg".
     */
    public static String getMultipleMimeType(Context context, List<ListItem> list) {
        String multiType = null;
        for (ListItem info : list) {
            String s = FileStr.getMimeType(context, info.getCompleteText());
            if (null != s && (s.startsWith("image/") || s.startsWith("video/"))) {
                multiType = s;
                break;
            } else {
                multiType = s;
            }
        }

        // An empty list or an unknown marker falls back to MIMETYPE_UNRECOGNIZED.
        if (TextUtils.isEmpty(multiType) || multiType.startsWith("unknown")) {
            multiType = MIMETYPE_UNRECOGNIZED;
        }

        LogUtils.d(Tag, "Multiple files' mimetype is " + multiType);
        return multiType;
    }

    /**
     * Looks only for a ".nomedia" entry directly inside the given directory, not in its parents;
     * an empty path gives false.
     */
    public static boolean bHasNoMedia(String path) {
        boolean resultBo = false;
        if (TextUtils.isEmpty(path)) {
            return resultBo;
        }
        String nomediaStr = path + File.separator + ".nomedia";
        File file = new File(nomediaStr);
        if (file.exists()) {
            resultBo = true;
        }
        return resultBo;
    }

    /**
     * Tries "_1", "_2" and so on before the extension until no file exists at that name, for
     * example "/sd/a.txt" becomes "/sd/a_1.txt". On USB paths a lookup exception stops the loop
     * and the current candidate is returned.
     */
    public static String disposeSameNameFile(Context context, String resultDir) {
        File conflictFile = new File(resultDir);

        String fileExtension = FileStr.getFileNameExt(conflictFile.getName());
        String nameWithoutExtension = FileStr.getFileNameNoExt(conflictFile.getName());

        // Numbering starts at 1, so the path passed in is never itself tested and is always
        // replaced by a numbered name.
        int i = 1;

        while (true) {
            String resultDirPre = conflictFile.getParent() + File.separator + nameWithoutExtension + "_" + i;
            // A name without an extension ("README") gets no dot: "README_1".
            resultDir = fileExtension == null ? resultDirPre : resultDirPre + "." + fileExtension;
            // USB candidates are probed on the OTG device found from the path's root, with a new
            // manager on each pass, instead of through java.io.File.
            if (OtgManager.isUsbFilePath(resultDir)) {
                IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(context, 0);
                IOtgDevice otgDevice = otgManager.getOtgDeviceByRootPath(
                        OtgManager.extractRootPath(resultDir));
                try {
                    IOtgFile source2 = otgDevice.searchFileByPath(resultDir);
                    if (source2 == null) {
                        // A null search result means no file has that name, so the candidate is
                        // free and returned.
                        break;
                    }
                } catch (Exception e) {
                    LogUtils.e(FileStr.Tag, "FileOperation get file faild:" + e.toString());
                    break;
                }
            } else {
                File f = new File(resultDir);
                if (!f.exists()) {
                    break;
                }
            }
            i++;
        }
        return resultDir;
    }

    /**
     * Both unknown markers begin with "unknown", so a path with no extension and one with an
     * unresolved extension both give true.
     */
    public static boolean isUnKnownFile(Context context, String path){
        String strType = getMimeType(context, path);
        return strType != null && strType.startsWith("unknown");
    }
}
