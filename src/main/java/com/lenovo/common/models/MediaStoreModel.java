/*
 * Finds files of one category in the Android MediaStore and in an OTG file store, then counts
 * them, lists them, counts the recently changed ones, or lists the contents of a directory. Each
 * of these runs on a new background thread and reports once through a listener. queryMediaStore
 * picks a content URI for the category and gets its selection from generateQueryCondition. That
 * selection joins extension LIKE clauses with exclusions from addLogFolder and addLogFile, and
 * with per-volume exclusions that addFilterCondition reads from shared preferences. Cursor rows,
 * whose column 0 is the file path, are merged with the OTG results from queryOtgFileStore. The
 * remaining methods find an OTG device by its root path and pass hide-list or file-store updates
 * to the OtgFileStore singleton.
 */
package com.lenovo.common.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileGlobal.fTypeMode;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.Util;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgFile;
import com.lenovo.otg.IOtgFileStore;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgFileStore;
import com.lenovo.otg.impl.OtgManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreModel {
    private Context mContext;
    /**
     * Equals 51200 bytes. When the hide-small-pictures setting is on, the image query keeps only
     * rows whose SIZE is at least this value.
     */
    public static final int FILTER_IMG_SIZE = 1024 * 50; //50k
    /**
     * Each extension becomes a "%.ext" suffix pattern for its own category. In the recent-files
     * query it becomes "%ext", with no dot.
     */
    public static final String[] LIST_APP_EXTENSION = {"apk"};
    public static final String[] LIST_DOC_EXTENSION = {"doc", "docx", "ppt", "pptx", "xls", "xlsx", "txt", "pdf"};
    public static final String[] LIST_COMPRESS_EXTENSION = {"zip", "rar", "7z", "jar", "tar"};
    /**
     * These extensions are matched anywhere in the name ("%log%"), not only as a suffix, and those
     * names are excluded.
     */
    public static final String[] LIST_LOG_FILE_EXTENSION = {"tmp", "temp", "log", "msg"};
    /**
     * Index 0 holds the DATA path because DATA is the first entry in the projection that
     * queryMediaStore builds. Reordering that array breaks every reader of this index.
     */
    public static final int CURSOR_ID_FILE_PATH = 0;

    /**
     * The context is used for the content resolver, the shared preferences and the OTG singletons.
     */
    public MediaStoreModel(@NonNull Context context) {
        mContext = context;
    }

    /**
     * query type files' number
     */
    public void queryFilesNumber(FileGlobal.fTypeMode typeMode, QueryFilesNumberListener listener) {
        // The size reported is the MediaStore row count plus the OTG list size. Rows are not
        // checked for existence on disk here, so this number can exceed the number of items that
        // queryFiles returns for the same type.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int size = 0;
                Cursor c = null;
                try {
                    // A null cursor (unsupported type) or a null OTG list counts as zero.
                    c = queryMediaStore(typeMode);
                    List<IOtgFile> otgFileList = queryOtgFileStore(typeMode);

                    int mediaStoreResultSize = 0;
                    int otgResultSize = 0;
                    if (c != null)
                        mediaStoreResultSize = c.getCount();
                    if (otgFileList != null)
                        otgResultSize = otgFileList.size();
                    size = mediaStoreResultSize + otgResultSize;

                    // The callback runs on the worker thread. It is skipped entirely if any query
                    // above throws, so the listener then gets no answer at all.
                    if (listener != null)
                        listener.queryFinish(typeMode, size);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The cursor is closed even if the listener throws, because the call sits
                    // inside the try.
                    if (c != null)
                        c.close();
                }

            }
        }).start();
    }

    /**
     * query list item interface
     */
    public interface QueryFilesListener {
        /**
         * Called once, on the background thread that built the list. The list may be empty but is
         * never null.
         */
        public void queryFinish(List<ListItem> data);
    }

    /**
     * query files number interface
     */
    public interface QueryFilesNumberListener {
        /**
         * Receives the type that was asked for, so one listener can tell several concurrent count
         * queries apart.
         */
        public void queryFinish(FileGlobal.fTypeMode typeMode, int size);
    }

    /**
     * query new file number interface
     */
    public interface QueryNewFileNumberListener {
        /**
         * Receives the number of files modified strictly after the given time.
         */
        public void queryFinish(int size);
    }

    /**
     * query file in background thread
     */
    public void queryFiles(FileGlobal.fTypeMode typeMode, QueryFilesListener queryFilesListener) {
        // Builds list items from MediaStore rows first and OTG files second. The result keeps the
        // MediaStore order, newest modification first, followed by the OTG store order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ListItem> listItems = new ArrayList<>();
                FileOperationModel foModel = new FileOperationModel(mContext);
                Cursor c = null;
                try {
                    c = queryMediaStore(typeMode);
                    // The getCount check means an empty cursor never reaches moveToFirst.
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        while (!c.isAfterLast()) {
                            //construct list item
                            String cursorValue = c.getString(CURSOR_ID_FILE_PATH);
                            File file = new File(cursorValue);
                            // Rows whose path no longer exists on disk are dropped, because
                            // MediaStore can lag behind deletions.
                            if (file != null && file.exists()) {
                                ListItem li = foModel.createListItem(file);
                                if (li != null)
                                    listItems.add(li);
                            }
                            c.moveToNext();
                        }
                    }

                    List<IOtgFile> otgFileList = MediaStoreModel.this.queryOtgFileStore(typeMode);
                    if (otgFileList != null && otgFileList.size() > 0) {
                        for (IOtgFile otgFile : otgFileList) {
                            // Only OTG entries reporting isAvailable are shown. A null entry in
                            // the list is skipped rather than failing the whole query.
                            if (otgFile != null && otgFile.isAvailable()) {
                                ListItem li = foModel.createListItem(otgFile);
                                if (li != null)
                                    listItems.add(li);
                            }
                        }
                    }

                    if (queryFilesListener != null)
                        queryFilesListener.queryFinish(listItems);
                } catch (Exception e) {
                    // On failure the error is logged and the listener is not called, so the caller
                    // never receives a partial list.
                    LogUtils.e("FileType", "queryFiles:" + e.toString());
                } finally {
                    if (c != null)
                        c.close();
                }
            }
        }).start();
    }


    /**
     * Get file list
     */
    public void queryFiles(String path, boolean isShowHiddenFiles, QueryFilesListener queryFilesListener) {
        // Lists one directory. Paths recognised as USB go through the OTG device API, and every
        // other path goes through java.io.File. In both cases each item has its child count filled
        // in.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ListItem> data = new ArrayList<ListItem>();

                FileOperationModel foModel = new FileOperationModel(mContext);

                // The device is looked up by the root part of the path. Any failure in the lookup,
                // the search or the listing is logged and leaves data empty, yet the listener
                // below still runs.
                if (OtgManager.isUsbFilePath(path)) {
                    try {
                        IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mContext, 0);
                        IOtgDevice otgDevice = otgManager.getOtgDeviceByRootPath(OtgManager.extractRootPath(path));
                        IOtgFile otgFile = otgDevice.searchFileByPath(path);
                        if (otgFile != null && otgFile.isDirectory()) {
                            for (IOtgFile chilFile : otgFile.listFiles()) {
                                // Hidden status comes from java.io.File on the same absolute path.
                                // On Unix-like systems that means a name starting with a dot.
                                File sysFile = new File(chilFile.getAbsolutePath());
                                if (sysFile != null && (isShowHiddenFiles || !sysFile.isHidden())) {
                                    //construct list item
                                    ListItem li = foModel.createListItem(chilFile);
                                    if (li != null) {
                                        // The child count respects the same hidden-files flag, so
                                        // a folder's count matches what opening it would show.
                                        li.setCount(foModel.getChildNumber(chilFile, isShowHiddenFiles));
                                        data.add(li);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e("FileBrowser", "Get Otg File error:" + e.toString());
                    }
                } else {
                    //handle quick directory
                    List<ListItem> resultList_quick = foModel.handleQuickDir(path, isShowHiddenFiles);
                    data.addAll(resultList_quick);

                    File f = new File(path);
                    if (f.exists()) {
                        if (f.isDirectory()) {
                            File[] fs = f.listFiles();
                            // listFiles returns null on an I/O error or an unreadable directory.
                            // That case is treated as an empty folder instead of throwing.
                            if (fs == null) {
                                fs = new File[0];
                            }

                            for (File file : fs) {
                                //hide system hidden files
                                if (!isShowHiddenFiles && file.isHidden()) {
                                    continue;
                                }
                                //hide quick directory
                                boolean isQuickDir = false;
                                //quick directory
                                if (Util.isRootPathOfSdcard(path)) {
                                    for (String s : FileGlobal.quickDirString) {
                                        if (file.getName().equals(s)) {
                                            isQuickDir = true;
                                        }
                                    }
                                }
                                if (isQuickDir)
                                    continue;

                                //construct list item
                                ListItem li = foModel.createListItem(file);
                                if (li != null) {
                                    li.setCount(foModel.getChildNumber(file, isShowHiddenFiles));
                                    data.add(li);
                                }
                            }
                        }
                    }
                }

                // Unlike the type-based queries, this callback always runs, even for a missing
                // path or a failed OTG lookup, and then it receives an empty list.
                if (queryFilesListener != null)
                    queryFilesListener.queryFinish(data);
            }
        }).start();
    }


    /**
     * query number of files modified after the given time
     */
    public void queryNewFileNumber(long time, FileGlobal.fTypeMode typeMode, QueryNewFileNumberListener queryNewFileNumberListener) {

        // Counts files whose lastModified is strictly greater than time. java.io.File reports
        // milliseconds since the epoch, so time must use that unit for disk files. For example,
        // with time 5000, a file modified at 5000 is not counted and one modified at 5001 is.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int size = 0;
                Cursor c = null;

                try {
                    c = queryMediaStore(typeMode);
                    // There is no getCount check. On an empty cursor, moveToFirst fails and
                    // isAfterLast is already true, so the loop body never runs.
                    if (c != null) {
                        c.moveToFirst();
                        while (!c.isAfterLast()) {
                            String cursorValue = c.getString(CURSOR_ID_FILE_PATH);
                            File file = new File(cursorValue);
                            if (file != null && file.exists()) {
                                long lastModifyTime = file.lastModified();
                                if (lastModifyTime > time) {
                                    size++;
                                }
                            }
                            c.moveToNext();
                        }
                    }

                    List<IOtgFile> otgFileList = MediaStoreModel.this.queryOtgFileStore(typeMode);
                    if (otgFileList != null) {
                        for (IOtgFile otgFile : otgFileList) {
                            if (otgFile != null && otgFile.isAvailable()) {
                                long lastModifyTime = otgFile.lastModified();
                                if (lastModifyTime > time) {
                                    size++;
                                }
                            }
                        }
                    }

                    if (queryNewFileNumberListener != null)
                        queryNewFileNumberListener.queryFinish(size);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null)
                        c.close();
                }
            }
        }).start();

    }

    /**
     * query list type items
     */
    public Cursor queryMediaStore(FileGlobal.fTypeMode typeMode) {
        // Returns an open cursor that the caller must close, or null for a type with no URI. The
        // rows are sorted by DATE_MODIFIED, newest first.
        Uri metaUri = null;
        Cursor c = null;
        // DATA must stay first, because readers fetch the path with CURSOR_ID_FILE_PATH (index 0).
        String[] cols = new String[]{//共有的列
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_MODIFIED, //for sort
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.MIME_TYPE
        };
        String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";

        switch (typeMode) {
            case FB_MUSIC:
                metaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            case FB_IMAGE:
                metaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case FB_VIDEO:
                metaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case FB_APP:
            case FB_DOC:
            case FB_COMPRESS:
                // These three types share the generic files table. Only the extension clauses from
                // generateQueryCondition tell them apart.
                metaUri = MediaStore.Files.getContentUri("external");
                break;
            case FB_RECENTFILE:
                metaUri = MediaStore.Files.getContentUri("external");
                // query result limit count is 100
                sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC LIMIT 100";
                break;
            // Any other type leaves metaUri null. The method then returns null without querying,
            // and callers treat that as zero results.
            default:
                break;
        }


        if (metaUri != null) {
            // selectionArgs is null because every literal in the selection is escaped inline with
            // DatabaseUtils.appendEscapedSQLString.
            c = mContext.getContentResolver().query(
                    metaUri,
                    cols,
                    generateQueryCondition(typeMode),
                    null,//selectionArgs,
                    sortOrder);
        }
        return c;
    }

    /**
     * Builds the WHERE clause for queryMediaStore and returns an empty string for types it does
     * not handle. Every volume filter from addFilterCondition begins with " AND (", so it can be
     * appended straight after the base condition.
     */
    private String generateQueryCondition(FileGlobal.fTypeMode typeMode) {
        StringBuilder where = new StringBuilder();
        switch (typeMode) {
            case FB_MUSIC:
                where.append(MediaStore.Audio.Media.TITLE + " != ''");  //title must not null
                // Music keeps rows with a non-empty title. For example, with the second card's
                // filter turned off, the result is "title != '' AND ( _data not like
                // '<sROOTFOLDER2>%' )".
                String musicFilterCondition = addFilterCondition(MediaStore.Audio.Media.DATA);
                if (!TextUtils.isEmpty(musicFilterCondition)) {
                    where.append(musicFilterCondition);
                }
                break;
            case FB_IMAGE:
                where.append(MediaStore.Images.Media.TITLE + " != ''");  //title must not null
                //filter images by size
                if (FileGlobal.mSETTING != null && FileGlobal.mSETTING.getHideSmallPic()) {
                    where.append(" AND ");
                    where.append(MediaStore.Images.Media.SIZE + ">=" + FILTER_IMG_SIZE);//大于等于50kb
                }
                // Volume exclusions are added after the optional size clause, so all clauses are
                // ANDed together.
                String imgFilterCondition = addFilterCondition(MediaStore.Images.Media.DATA);
                if (!TextUtils.isEmpty(imgFilterCondition)) {
                    where.append(imgFilterCondition);
                }
                break;
            case FB_VIDEO:
                where.append("( ");
                where.append(MediaStore.Video.Media.TITLE + " != ''"); //title must not null
                where.append(" )");
                // The video title test is wrapped in parentheses, then ANDed with a group that
                // rejects every extension in FileStr.videoExcludeExt.
                String excludeFileExtStr = addExcludeFileExt(FileStr.videoExcludeExt);
                if (!TextUtils.isEmpty(excludeFileExtStr)) {
                    where.append(" and (" + excludeFileExtStr + " )");
                }
                String videoFilterCondition = addFilterCondition(MediaStore.Video.Media.DATA);
                if (!TextUtils.isEmpty(videoFilterCondition)) {
                    where.append(videoFilterCondition);
                }
                break;
            case FB_APP:
            case FB_DOC:
            case FB_COMPRESS:
                where.append("( ");
                // The same builder serves three types, and only the extension list changes between
                // them.
                String[] fileExt;
                if (typeMode == fTypeMode.FB_APP) {
                    fileExt = LIST_APP_EXTENSION;
                } else if (typeMode == fTypeMode.FB_DOC) {
                    fileExt = LIST_DOC_EXTENSION;
                } else {
                    fileExt = LIST_COMPRESS_EXTENSION;
                }
                // The column is file_name when FileGlobal.bHASMEDIASTOREFILENAME is set, and _data
                // otherwise. A suffix match works the same on either column.
                String dataStr = "_data";
                if (FileGlobal.bHASMEDIASTOREFILENAME) {
                    dataStr = "file_name";
                }
                // The clauses are ORed inside one group. For FB_COMPRESS this gives "( _data like
                // '%.zip' or _data like '%.rar' or ... or _data like '%.tar' )".
                for (int i = 0; i < fileExt.length; i++) {
                    if (i != 0) {
                        where.append(" or ");
                    }
                    where.append(dataStr + " like ");
                    DatabaseUtils.appendEscapedSQLString(where, "%." + fileExt[i]);
                }
                where.append(" )");
                // Files inside the known log folders on either sdcard are excluded for all three
                // types.
                String logFolderStr = addLogFolder();
                if (!TextUtils.isEmpty(logFolderStr)) {
                    where.append(" and (" + logFolderStr + " )");
                }
                // The log-extension name filter is applied only to documents. Apps and archives
                // skip it.
                if (typeMode == fTypeMode.FB_DOC) {
                    String logFileStr = addLogFile();
                    if (!TextUtils.isEmpty(logFileStr)) {
                        where.append(" and (" + logFileStr + " )");
                    }
                }
                String filterCondition = addFilterCondition(MediaStore.Files.FileColumns.DATA);
                if (!TextUtils.isEmpty(filterCondition)) {
                    where.append(filterCondition);
                }
                break;
            // Recent files are any row with a positive media_type, or any name matching one of the
            // app, doc or compress extensions. Every extension clause is preceded by " or ", which
            // is valid because the media_type test always comes first.
            case FB_RECENTFILE:
                where.append("( ");
                where.append(MediaStore.Files.FileColumns.MEDIA_TYPE + " > 0");
                String dataStr2 = "_data";
                if (FileGlobal.bHASMEDIASTOREFILENAME) {
                    dataStr2 = "file_name";
                }
                for (int i = 0; i < LIST_APP_EXTENSION.length; i++) {
                    where.append(" or ");
                    where.append(dataStr2 + " like ");
                    // These patterns have no dot, so "%apk" matches any name that merely ends with
                    // those letters.
                    DatabaseUtils.appendEscapedSQLString(where, "%" + LIST_APP_EXTENSION[i]);
                }
                for (int i = 0; i < LIST_DOC_EXTENSION.length; i++) {
                    where.append(" or ");
                    where.append(dataStr2 + " like ");
                    DatabaseUtils.appendEscapedSQLString(where, "%" + LIST_DOC_EXTENSION[i]);
                }
                for (int i = 0; i < LIST_COMPRESS_EXTENSION.length; i++) {
                    where.append(" or ");
                    where.append(dataStr2 + " like ");
                    DatabaseUtils.appendEscapedSQLString(where, "%" + LIST_COMPRESS_EXTENSION[i]);
                }
                where.append(" )");
                // The log folder and log file exclusions are ANDed outside the OR group, so they
                // apply even to media rows.
                String reLogFolderStr = addLogFolder();
                if (!TextUtils.isEmpty(reLogFolderStr)) {
                    where.append(" and (" + reLogFolderStr + " )");
                }
                String logFileStr = addLogFile();
                if (!TextUtils.isEmpty(logFileStr)) {
                    where.append(" and (" + logFileStr + " )");
                }
                // The volume exclusions use the DATA column, whatever column the extension
                // matching used.
                String recentFilterCondition = addFilterCondition(MediaStore.Files.FileColumns.DATA);
                if (!TextUtils.isEmpty(recentFilterCondition)) {
                    where.append(recentFilterCondition);
                }
                break;
            default:
                break;
        }
        return where.toString();
    }

    /**
     * Builds one " AND ( column not like 'root%' )" clause for each storage volume whose
     * preference is false. A missing preference defaults to true and adds nothing. With all four
     * preferences unset or true, the method returns an empty string.
     */
    private String addFilterCondition(String fileColumns) {
        StringBuilder conditionStr = new StringBuilder();
        SharedPreferences sp = mContext.getSharedPreferences("file_filter_pre", Context.MODE_PRIVATE);
        // The key joins a fixed prefix with the enum constant's toString, so renaming an enum
        // constant silently resets its stored choice.
        String key = "file_filter_key" + fTypeMode.FB_CARD;
        boolean cardCheck = sp.getBoolean(key, true);
        key = "file_filter_key" + fTypeMode.FB_CARD2;
        boolean card2Check = sp.getBoolean(key, true);

        key = "file_filter_key" + fTypeMode.FB_OTG1;
        boolean otg1Check = sp.getBoolean(key, true);

        key = "file_filter_key" + fTypeMode.FB_OTG2;
        boolean otg2Check = sp.getBoolean(key, true);

        if (!cardCheck) {
            conditionStr.append(" AND ( ");
            conditionStr.append(fileColumns + " not like ");
            // The root path is escaped and given a trailing %, so every file under that root, at
            // any depth, is excluded.
            DatabaseUtils.appendEscapedSQLString(conditionStr, FileGlobal.sROOTFOLDER + "%");
            conditionStr.append(" )");
        }
        if (!card2Check) {
            conditionStr.append(" AND ( ");
            conditionStr.append(fileColumns + " not like ");
            DatabaseUtils.appendEscapedSQLString(conditionStr, FileGlobal.sROOTFOLDER2 + "%");
            conditionStr.append(" )");
        }
        if (!otg1Check) {
            conditionStr.append(" AND ( ");
            conditionStr.append(fileColumns + " not like ");
            DatabaseUtils.appendEscapedSQLString(conditionStr, FileGlobal.sROOTOTGPATH + "%");
            conditionStr.append(" )");
        }

        if (!otg2Check) {
            conditionStr.append(" AND ( ");
            conditionStr.append(fileColumns + " not like ");
            DatabaseUtils.appendEscapedSQLString(conditionStr, FileGlobal.sROOTOTGPATH2 + "%");
            conditionStr.append(" )");
        }
        return conditionStr.toString();
    }

    /**
     * Joins one "_data not like '%ext'" per entry with " and ". An empty array gives an empty
     * string, and the caller then adds nothing. This always matches on _data, whatever the
     * file_name flag says.
     */
    private String addExcludeFileExt(String[] excludeFileExt) {
        StringBuilder excludeFileExtStr = new StringBuilder();
        int itemsSize = excludeFileExt.length;
        for (int i = 0; i < itemsSize; i++) {
            if (i != 0) {
                excludeFileExtStr.append(" and ");
            }
            excludeFileExtStr.append("_data not like ");
            DatabaseUtils.appendEscapedSQLString(excludeFileExtStr, "%" + excludeFileExt[i]);
        }
        return excludeFileExtStr.toString();
    }

    /**
     * Builds "col not like '%ext%'" for each log extension, joined with " and ". Because the
     * pattern is a substring match, any name containing "log", "tmp", "temp" or "msg" anywhere is
     * excluded.
     */
    private String addLogFile() {
        StringBuilder logFileStr = new StringBuilder();
        int itemsSize = LIST_LOG_FILE_EXTENSION.length;
        boolean isAddOneNotLike = false;
        for (int i = 0; i < itemsSize; i++) {
            if (isAddOneNotLike) {
                logFileStr.append(" and ");
            }
            // file_name is used when the store has that column. Otherwise the test falls back to
            // title, not the path.
            if (FileGlobal.bHASMEDIASTOREFILENAME) {
                logFileStr.append("file_name not like ");
            } else {
                logFileStr.append("title not like ");
            }
            DatabaseUtils.appendEscapedSQLString(logFileStr, "%" + LIST_LOG_FILE_EXTENSION[i] + "%");
            isAddOneNotLike = true;
        }

        return logFileStr.toString();
    }

    /**
     * Produces one exclusion for each LOGFOLDERLIST entry on the internal card, then another set
     * for the external card. A card whose path is empty is skipped. isAddOneNotLike carries across
     * both loops, so the second set is joined with " and " too. If both paths are empty, the
     * result is empty.
     */
    private String addLogFolder() {
        StringBuilder logFolderStr = new StringBuilder();
        int itemsSize = Util.LOGFOLDERLIST.length;
        String nativePath = Util.getNativeSdCardPath(mContext);
        String externelPath = Util.getExternelSdCardPath(mContext);
        boolean isAddOneNotLike = false;
        if (!TextUtils.isEmpty(nativePath)) {
            for (int i = 0; i < itemsSize; i++) {
                if (isAddOneNotLike) {
                    logFolderStr.append(" and ");
                }
                // The trailing separator limits the match to that folder's contents. With native
                // path P and entry L, the pattern is 'P/L/%', so a sibling such as 'P/Lx/' still
                // matches the query.
                String path = nativePath + File.separator + Util.LOGFOLDERLIST[i] + File.separator;
                logFolderStr.append("_data not like ");
                DatabaseUtils.appendEscapedSQLString(logFolderStr, path + "%");
                isAddOneNotLike = true;
            }
        }
        if (!TextUtils.isEmpty(externelPath)) {
            for (int i = 0; i < itemsSize; i++) {
                if (isAddOneNotLike) {
                    logFolderStr.append(" and ");
                }
                String path = externelPath + File.separator + Util.LOGFOLDERLIST[i] + File.separator;
                logFolderStr.append("_data not like ");
                DatabaseUtils.appendEscapedSQLString(logFolderStr, path + "%");
                isAddOneNotLike = true;
            }
        }

        return logFolderStr.toString();
    }

    /**
     * Delegates to the OtgFileStore singleton. Every caller here null-checks the result before
     * using it.
     */
    public List<IOtgFile> queryOtgFileStore(FileGlobal.fTypeMode typeMode) {
        IOtgFileStore fileStore = OtgFileStore.getInstance(mContext);
        return fileStore.getShowFilesByType(typeMode);
    }

    /**
     * Add the otg device at the given root path to the hide list
     */
    public void addToOtgHideList(String sRootPath) {
        // If no device matches the root path, nothing changes.
        IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mContext, 0);
        IOtgDevice remoteDevice = otgManager.getOtgDeviceByRootPath(sRootPath);
        if (remoteDevice != null) {
            IOtgFileStore fileStore = OtgFileStore.getInstance(mContext);
            fileStore.addToOtgHideList(remoteDevice);
        }
    }

    /**
     * Remove the otg device at the given root path from the hide list
     */
    public void removeFromOtgHideList(String sRootPath) {
        IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mContext, 0);
        IOtgDevice remoteDevice = otgManager.getOtgDeviceByRootPath(sRootPath);
        if (remoteDevice != null) {
            IOtgFileStore fileStore = OtgFileStore.getInstance(mContext);
            fileStore.removeFromOtgHideList(remoteDevice);
        }
    }

    /**
     * Update otg hide list
     */
    public void updateOtgHideList(UsbDevice usbDevice) {
        // A null UsbDevice is ignored rather than passed on.
        if (usbDevice != null) {
            IOtgFileStore fileStore = OtgFileStore.getInstance(mContext);
            fileStore.updateOtgHideList(usbDevice);
        }
    }

    /**
     * Check current otg device is in hide list or not
     */
    public boolean isHide(IOtgDevice remoteDevice) {
        // Returns false for a null device without consulting the store.
        boolean isHide = false;
        if (remoteDevice != null) {
            IOtgFileStore fileStore = OtgFileStore.getInstance(mContext);
            isHide = fileStore.isHide(remoteDevice);
        }
        return isHide;
    }

    /**
     * Update OtgFileStore
     */
    public void updateMediaStore(boolean isDelete, IOtgFile addOtgFile) {
        // Passes the delete flag and the file straight to the singleton store. No MediaStore
        // provider call happens here, despite the method name.
        IOtgFileStore fileStore = OtgFileStore.getInstance(mContext);
        fileStore.updateOtgFileStore(isDelete, addOtgFile);
    }

    /**
     * Update OtgFileStore for the otg file at the given path
     */
    public void updateMediaStore(boolean isDelete, String path) {
        // Paths that are not USB paths are ignored, so only the OTG store is ever updated by this
        // method.
        if (OtgManager.isUsbFilePath(path)) {
            IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mContext, 0);
            IOtgDevice otgDevice = otgManager.getOtgDeviceByRootPath(OtgManager.extractRootPath(path));
            try {
                // The device lookup sits outside the try, but the search and the update are inside
                // it. Failures in the search or update are logged at debug level only.
                IOtgFile otgFile = otgDevice.searchFileByPath(path);
                if (otgFile != null) {
                    // A second model built on the same context reaches the same OtgFileStore
                    // singleton, so this is the same as calling the other overload directly.
                    MediaStoreModel msModel = new MediaStoreModel(mContext);
                    msModel.updateMediaStore(isDelete, otgFile);
                }
            } catch (Exception e) {
                LogUtils.d("FileBrowser", "updateMediaStore - search otg file error.");
            }
        }
    }
}
