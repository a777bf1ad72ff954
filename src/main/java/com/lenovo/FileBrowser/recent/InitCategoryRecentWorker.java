/*
 * Builds the recent-files category: it fills a shared recent list from the parent worker's list,
 * available OTG files and successful downloads, and sorts qualifying files into per-type lists for
 * the types from FB_IMAGE to FB_DOC. The per-type arrays are all indexed by type ordinal minus the
 * FB_IMAGE ordinal, and work() resets them, so it must run before addRecentListEx or the Ex
 * getters return data. A file counts as new when its modification time is later than a threshold
 * read from FileGlobal.mSETTING, and fetching a list through getFileList or getFileListEx zeroes
 * its new count. A recursive directory scan over install paths also adds files that neither the
 * media nor the download provider knows about. When the scan finishes without being cancelled, the
 * result is announced through a bundle.
 */
package com.lenovo.FileBrowser.recent;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.Downloads;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lenovo.categorybrowser.InitCategoryWorker;
import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.models.MediaStoreModel;
import com.lenovo.common.util.FileBrowserIcon;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileGlobal.fTypeMode;
import com.lenovo.common.util.FilePathManager;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.Util;
import com.lenovo.otg.IOtgFile;
import com.lenovo.otg.IOtgFileStore;
import com.lenovo.otg.impl.OtgFileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InitCategoryRecentWorker extends InitCategoryWorker {
    /**
     * Filled by getRecentFileEx. findRecentFile skips any path that is a key here, at every depth
     * of its recursion. While it is null, that check is off.
     */
    private HashMap cachePathMap = null;

   /**
    * Total bytes per type. A type's slot is its ordinal minus the FB_IMAGE ordinal, so FB_IMAGE is
    * slot 0 and FB_DOC is the last slot.
    */
   private long[] fileSizeEx = new long[fTypeMode.FB_DOC.ordinal()
            - fTypeMode.FB_IMAGE.ordinal() + 1];
    /**
     * Per-type file lists with the same slot indexing. Each slot stays null until work() creates
     * its list, and addRecentListEx assumes the list exists.
     */
    private List<ListItem>[] mListEx;

    /**
     * Number of new files per type. getFileListEx clears a type's count when it hands out that
     * type's list.
     */
    private int[] newFileSizeEx = new int[fTypeMode.FB_DOC.ordinal()
            - fTypeMode.FB_IMAGE.ordinal() + 1];
    /**
     * Per-type "new file" thresholds. They stay 0 while no settings were ever read, so any file
     * with a positive timestamp then counts as new.
     */
    private long[] newFileTimeEx = new long[fTypeMode.FB_DOC.ordinal()
            - fTypeMode.FB_IMAGE.ordinal() + 1];

    public InitCategoryRecentWorker(boolean imme, int mode) {
        super(imme, mode);
        // Only the array is allocated here; work() creates the lists inside it.
        mListEx = new ArrayList[fTypeMode.FB_DOC.ordinal()
                - fTypeMode.FB_IMAGE.ordinal() + 1];
    }


    @Override
    public void work(Context context) {
        // The loop visits every ordinal from FB_IMAGE through FB_DOC and clears that slot's list,
        // size and new count before a fresh scan.
        int beginPos = fTypeMode.FB_IMAGE.ordinal();
        int endPos = fTypeMode.FB_DOC.ordinal();
        int pos = 0;
        for (int ii = beginPos; ii <= endPos; ii++) {
            pos = ii - beginPos;
            mListEx[pos] = new ArrayList<ListItem>();
            fileSizeEx[pos] = 0;
            newFileSizeEx[pos] = 0;
            // Without settings, the threshold keeps its previous value, which is 0 on the first
            // run.
            if (FileGlobal.mSETTING != null) {
                newFileTimeEx[pos] = FileGlobal.mSETTING
                        .getNewFileTime(fTypeMode.valueOf(ii));
            }
        }
        initRecent_media(context);
    }

    /**
     * Appends an exclusion to where for each storage root (first card, second card, two OTG roots)
     * whose switch is off in the file_filter_pre preferences. A missing key counts as on. The
     * builder is changed in place and also returned.
     */
    public StringBuilder addFilterCondition(Context mContext,
            StringBuilder where, String fileColumns) {
        SharedPreferences sp = mContext.getSharedPreferences(
                "file_filter_pre", Context.MODE_PRIVATE);
        String key = "file_filter_key" + fTypeMode.FB_CARD;
        boolean cardCheck = sp.getBoolean(key, true);
        key = "file_filter_key" + fTypeMode.FB_CARD2;
        boolean card2Check = sp.getBoolean(key, true);
        key = "file_filter_key" + fTypeMode.FB_OTG1;
        boolean otg1Check = sp.getBoolean(key, true);
        key = "file_filter_key" + fTypeMode.FB_OTG2;
        boolean otg2Check = sp.getBoolean(key, true);

        // Example: with only the first card switched off, where gets " AND (col not like '<root>%'
        // AND )", and the trailing AND is then removed. When all four switches are on, where is
        // left untouched.
        if (!cardCheck || !card2Check || !otg1Check || !otg2Check) {
            where.append(" AND (");
            if (!cardCheck) {
                where.append(fileColumns + " not like ");
                // appendEscapedSQLString wraps the pattern in quotes and doubles any single quote
                // in it, so a root path cannot end the literal early.
                DatabaseUtils.appendEscapedSQLString(where, FileGlobal.sROOTFOLDER + "%");
                where.append(" AND ");
            }
            if (!card2Check) {
                where.append(fileColumns + " not like ");
                DatabaseUtils.appendEscapedSQLString(
                        where, FileGlobal.sROOTFOLDER2 + "%");
                where.append(" AND ");
            }
            if (!otg1Check) {
                where.append(fileColumns + " not like ");
                DatabaseUtils.appendEscapedSQLString(where, FileGlobal.sROOTOTGPATH
                        + "%");
                where.append(" AND ");
            }
            if (!otg2Check) {
                where.append(fileColumns + " not like ");
                DatabaseUtils.appendEscapedSQLString(where, FileGlobal.sROOTOTGPATH2
                        + "%");
                where.append(" AND ");
            }
            where.append(")");
            LogUtils.d("FileBrowser", "before where = " + where);
            // drop the trailing AND before the closing parenthesis
            int indexAnd = where.lastIndexOf("AND");
            where.replace(indexAnd, indexAnd + 3, "");
            LogUtils.d("FileBrowser", "after where = " + where);
        }

        return where;
    }

    /**
     * Runs the recent scan for this worker's mode. Only FB_RECENTFILE mode fills the list; any
     * other mode ends with an empty list but still sends the update.
     */
    protected void initRecent_media(Context context) {
        // The counters restart at zero on each run. The threshold used is the one for this
        // worker's own mode, not a per-type one.
        newFileTime = 0;
        newFileSize = 0;
        if (FileGlobal.mSETTING != null) {
            newFileTime = FileGlobal.mSETTING.getNewFileTime(fTypeMode
                    .valueOf(mOrdinal));
        }
        LogUtils.d("FileBrowser", "initHome_media begin ");
         // bIsUpdating stays true while the scan runs and is cleared on both exit paths of this
         // method.
         bIsUpdating = true;

        // A new list replaces the previous one, so results from an earlier run are dropped rather
        // than merged.
        mFileList = new ArrayList<ListItem>();

        if (mOrdinal == fTypeMode.FB_RECENTFILE.ordinal()) {
            // A cancel at this point returns without clearing bIsDirty and without sending the
            // update.
            if (isCancel()) {
                bIsUpdating = false;
                return;
            }
            super.initFileList(context, fTypeMode.valueOf(mOrdinal));
            FileOperationModel foModel = new FileOperationModel(context);
            IOtgFileStore otgFileStore = OtgFileStore.getInstance(context);
            List<IOtgFile> allFileList = otgFileStore.getAllTypeFiles();
            // The loop checks for cancel before each OTG file. Unavailable or null entries are
            // skipped, and each kept file adds to the total size, the size bookkeeping, the new
            // count and the list.
            for (IOtgFile file : allFileList) {
                if (isCancel()) {
                    break;
                }
                if(file != null && file.isAvailable()) {
                    ListItem listItem = foModel.createListItem(file);
                    String absolutePath = listItem.getCompleteText();
                    long mfileSize = listItem.getSize();
                    fileSize += mfileSize;
                    addSize(context,absolutePath, mfileSize);

                    long lastModified = listItem.getTime();
                    if (lastModified > newFileTime) {
                        newFileSize++;
                    }
                    mFileList.add(listItem);
                }
            }
            // This uses the time of the last item already in the list as its cut-off. If the list
            // is still empty here, no download is examined at all.
            findRecentInDownload(context, mFileList);
        }
        bIsUpdating = false;
        // A cancel during the scan leaves the list partly filled, keeps bIsDirty set and sends
        // nothing.
        if (!isCancel()) {
            LogUtils.d("FileBrowser", "initHome_media end ");
            bIsDirty = false;
            updateRecent();
        }

    }

    public void updateRecent() {
        if (!isCancel()) {
            // The mode ordinal travels as a string under the update_category_recent_media key.
            super.sendBundle("update_category_recent_media", String
                    .valueOf(mOrdinal));
        }
    }

    @Override
    public int getListNum() {
        int fileListSize = 0;
        if (mFileList != null) {
            int listSize = mFileList.size();
            if (listSize > FileGlobal.SRECENTSIZE) {
                listSize = FileGlobal.SRECENTSIZE;
            }
            fileListSize = listSize;
        }

        return fileListSize;
    }

    @Override
    public int getNewFileSize() {
        // The same cap applies to the new-file count.
        int fileListSize = newFileSize;
        if (fileListSize > FileGlobal.SRECENTSIZE) {
            fileListSize = FileGlobal.SRECENTSIZE;
        }
        return fileListSize;
    }

    @Override
    public List<ListItem> getFileList() {
        newFileSize = 0;
        return mFileList;
    }

    /**
     * Returns 0 for any ordinal outside FB_IMAGE..FB_DOC.
     */
    public long getSizeEx(int ordinal) {
        long fileSizeTempEx = 0;
        if ((ordinal >= fTypeMode.FB_IMAGE.ordinal())
                && (ordinal <= fTypeMode.FB_DOC.ordinal())) {
            fileSizeTempEx = fileSizeEx[ordinal
                    - fTypeMode.FB_IMAGE.ordinal()];
        }
        return fileSizeTempEx;
    }

    public int getListNumEx(int ordinal) {
        int fileListSizeEx = 0;
        if ((ordinal >= fTypeMode.FB_IMAGE.ordinal())
                && (ordinal <= fTypeMode.FB_DOC.ordinal())) {
            // A slot whose list work() has not yet created yields 0 instead of failing.
            if (mListEx != null && mListEx[ordinal - fTypeMode.FB_IMAGE.ordinal()] != null) {
                fileListSizeEx = mListEx[ordinal
                        - fTypeMode.FB_IMAGE.ordinal()].size();
            }
        }
        return fileListSizeEx;
    }

    public int getNewFileSizeEx(int ordinal) {
        // This local shadows the field, which is why the field is read through this.
        int newFileSizeEx = 0;
        if ((ordinal >= fTypeMode.FB_IMAGE.ordinal())
                && (ordinal <= fTypeMode.FB_DOC.ordinal())) {
            newFileSizeEx = this.newFileSizeEx[ordinal
                    - fTypeMode.FB_IMAGE.ordinal()];
        }
        return newFileSizeEx;
    }

    public List<ListItem> getFileListEx(int ordinal) {
        List<ListItem> mFileListEx = null;

        // In range, the type's new count is zeroed and its list handed out, which can be null
        // before work(). Out of range, the method returns null and changes nothing.
        if ((ordinal >= fTypeMode.FB_IMAGE.ordinal())
                && (ordinal <= fTypeMode.FB_DOC.ordinal())) {
            newFileSizeEx[ordinal - fTypeMode.FB_IMAGE.ordinal()] = 0;
            mFileListEx = mListEx[ordinal - fTypeMode.FB_IMAGE.ordinal()];
        }
        return mFileListEx;
    }

    /**
     * Sums the new-file counts that findRecentFile returns for every install path with a package
     * name. It returns 0 when the list is empty or null, or when context is null.
     */
    private int getRecentFileEx(List<ListItem> fileRecentList, Context context,
            long newfiletime) {
        int newfileSize_int = 0;
        if (fileRecentList != null && fileRecentList.size() > 0
                && context != null) {
            // The time of the last list item becomes the cut-off: only files modified after it
            // join the recent list.
            ListItem fileListItem = fileRecentList
                    .get(fileRecentList.size() - 1);
            long fileTime = fileListItem.getTime();
            HashMap pathMap = FilePathManager.getPathListMap(context);
            // The cache map is stored in the field because findRecentFile reads it from there
            // rather than taking it as a parameter.
            this.cachePathMap = FilePathManager.getCachePathListMap(context);
            Iterator iter = pathMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, FilePathManager.installPathItem> iPItem = (Map.Entry<String, FilePathManager.installPathItem>) iter
                        .next();
                String itemPath = iPItem.getKey();
                FilePathManager.installPathItem tempItem = iPItem.getValue();
                if (TextUtils.isEmpty(tempItem.packageName)) {
                    continue;
                }

                newfileSize_int += findRecentFile(context, fileRecentList,
                        itemPath, fileTime, newfiletime);

            }
        }

        return newfileSize_int;
    }

    /**
     * Matches when any entry of Util.CACHEFOLDERLIST occurs anywhere in the path, so subfolders of
     * a cache folder match too.
     */
    private boolean bIsCacheDir(String strItemPath) {
        boolean bRet = false;
        String instPath = strItemPath;
        int itemsSize = Util.CACHEFOLDERLIST.length;
        for (int i = 0; i < itemsSize; i++) {
            if (instPath.contains(Util.CACHEFOLDERLIST[i])) {
                bRet = true;
                break;
            }
        }
        return bRet;
    }

    /**
     * Scans a directory depth-first and returns how many added files are newer than newfiletime.
     * Files go to fileRecentList only when newer than fileTime, but every qualifying file also
     * goes to its per-type list.
     */
    public int findRecentFile(Context context, List<ListItem> fileRecentList,
            String strItemPath, long fileTime, long newfiletime) {
        int newfileSize_int = 0;
        String isOperator = strItemPath;
        // A cut-off of 0 or less means the caller found no usable reference time, so nothing is
        // scanned.
        if (fileRecentList == null || TextUtils.isEmpty(isOperator)
                || fileTime <= 0) {
            return 0;
        }
        if (cachePathMap != null && cachePathMap.containsKey(isOperator)) {
            return 0;
        }
        File file = new File(isOperator);
        if(file.isHidden()){
            return 0;
        }

        // Cache-like folders and folders that FileStr.bHasNoMedia flags are skipped together with
        // everything below them.
        if(bIsCacheDir(isOperator)){
            return 0;
        }

        if (FileStr.bHasNoMedia(isOperator)) {
            return 0;
        }

        LogUtils.d("FileBrowser", "findRecentFile path = " + isOperator);
        File[] fallfile = file.listFiles();
        // An empty directory, or a listing that returns null, contributes nothing.
        if (null == fallfile || fallfile.length <= 0) {
            return 0;
        }

        fTypeMode fileType = fTypeMode.FB_NULL;

        int listSize_int = fallfile.length;
        for (int j = 0; j < listSize_int; j++) {
            File aFile = fallfile[j];
            String filePath = aFile.getAbsolutePath();
            if (!aFile.isDirectory()) {
                // Files of 51200 bytes or less, and hidden files, are ignored. For example, a 40
                // KB image is skipped.
                if ((aFile.length() <= 50 * 1024) || aFile.isHidden()) {
                    continue;
                }
                String extName = FileStr.getFileNameExt(filePath);
                if (TextUtils.isEmpty(extName)) {
                    continue;
                }

                int iMediaType = bIsCareFileType(context, filePath,
                        aFile, extName);
                if (iMediaType == fTypeMode.FB_NULL.ordinal()) {
                    continue;
                }
                // Only files that neither the media provider nor the download provider lists are
                // added here, which keeps them from being counted twice.
                if (!isIncludeInMediaProvider(context, filePath, iMediaType)
                        && !isIncludeInDownloadProvider(context, filePath)) {
                    addRecentListEx(context, filePath, aFile, iMediaType);
                    long lastModified = aFile.lastModified();
                    // The comparison is strict, so a file whose time equals the cut-off is left
                    // out of the recent list.
                    if (lastModified > fileTime) {
                        ListItem fileListItem = new ListItem(filePath,
                                FileBrowserIcon.getInstance(context)
                                        .getDefaultDrawable(filePath));
                        if (lastModified > newfiletime) {
                            newfileSize_int++;
                        }
                        fileListItem.setTime(aFile.lastModified());
                        fileListItem.setText(aFile.getName());
                        fileListItem.setSize(aFile.length());
                        fileRecentList.add(fileListItem);

                    }
                }
            } else {
                // Hidden subfolders are not entered. Each visible one adds its own new count to
                // this folder's total.
                if (!aFile.isHidden()) {
                    newfileSize_int += findRecentFile(context, fileRecentList,
                            filePath, fileTime, newfiletime);
                }
            }

        }
        return newfileSize_int;
    }

    /**
     * Returns the ordinal of the file's category, or the FB_NULL ordinal when no MIME type is
     * found for the extension. In that case even a listed document extension is rejected.
     */
    protected int bIsCareFileType(Context context, String filePath, File info,
            String extName) {

        String mimeType = FileStr.getMimeTypeFromExt(
                context, filePath, extName);
        fTypeMode fileType = fTypeMode.FB_NULL;
        if (!TextUtils.isEmpty(mimeType)) {
            // The MIME checks for audio, image and video come first, so a file matching one of
            // them is never classed by the extension lists below.
            if (FileStr.isAudioFile(mimeType)) {
                fileType = fTypeMode.FB_MUSIC;
            } else if (FileStr.isImageFile(mimeType)) {
                fileType = fTypeMode.FB_IMAGE;
            } else if (FileStr.isVideoFile(mimeType)) {
                fileType = fTypeMode.FB_VIDEO;
            } else if (FileStr.isFileType(filePath, MediaStoreModel.LIST_DOC_EXTENSION)) {
                fileType = fTypeMode.FB_DOC;
            } else if (FileStr.isFileType(filePath, MediaStoreModel.LIST_APP_EXTENSION)){
                fileType = fTypeMode.FB_APP;
            } else if (FileStr.isFileType(filePath, MediaStoreModel.LIST_COMPRESS_EXTENSION)) {
                fileType = fTypeMode.FB_COMPRESS;
            }
        }
        int iMediaType = fileType.ordinal();

        return iMediaType;
    }

    /**
     * Adds the file to the list of its type and updates that type's byte total and new count. When
     * info is null, the details are read from a File built from filePath.
     */
    protected void addRecentListEx(Context context, String filePath, File info,
            int iMediaType) {
        ListItem fileListItem = new ListItem(filePath, FileBrowserIcon
                .getInstance(context).getDefaultDrawable(filePath));

        long modifyTime = 0;
        long fileSize = 0;
        String fileText = null;
        if (info != null) {
            modifyTime = info.lastModified();
            fileSize = info.length();
            fileText = info.getName();
        } else {
            File file = new File(filePath);
            if (file != null) {
                modifyTime = file.lastModified();
				fileSize = file.length();
				fileText = file.getName();
            }
        }
        fileListItem.setTime(modifyTime);
        fileListItem.setText(fileText);
		fileListItem.setSize(fileSize);

        // The type's ordinal must lie between FB_IMAGE and FB_DOC, and work() must have run.
        // Otherwise there is no list at this slot.
        int pos = iMediaType - fTypeMode.FB_IMAGE.ordinal();

        mListEx[pos].add(fileListItem);

        fileSizeEx[pos] += fileSize;

        // The threshold here is the type's own value from work(), not the one for the recent mode.
        if (modifyTime > newFileTimeEx[pos]) {
            newFileSizeEx[pos]++;
        }
    }

    /**
     * Returns true when the media provider has at least one row whose _data equals the path. The
     * lookup uses the audio, image or video table for those types and the general files table for
     * every other type.
     */
    public static boolean isIncludeInMediaProvider(Context context,
            String strItemPath, int iItemType) {
        Cursor mediaProviderCursor = null;
        boolean bRet = false;
        String[] mCursorCols = { "_id", "title" };
        StringBuilder sql = new StringBuilder();
        sql.append("_data");
        sql.append(" == ");
        DatabaseUtils.appendEscapedSQLString(sql, strItemPath);
        // COLLATE NOCASE makes the match ignore case, so /sdcard/A.jpg matches /sdcard/a.jpg.
        sql.append(" COLLATE NOCASE");
        Uri mUri = MediaStore.Files.getContentUri("external");
        if(iItemType == fTypeMode.FB_MUSIC.ordinal()){
            mUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }else if(iItemType == fTypeMode.FB_IMAGE.ordinal()){
            mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }else if(iItemType == fTypeMode.FB_VIDEO.ordinal()){
            mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        try {
            mediaProviderCursor = context.getContentResolver().query(mUri,
                    mCursorCols, sql.toString(), null, null);
            if (mediaProviderCursor != null) {
                mediaProviderCursor.moveToFirst();
                int nCount = mediaProviderCursor.getCount();
                if (nCount > 0) {
                    bRet = true;
                } else {
                    bRet = false;
                }
            }
        } catch (Exception e) {
            // A failed query is logged and reported as false, and the finally block still closes
            // the cursor.
            e.printStackTrace();
        }finally {
            if(mediaProviderCursor != null){
                mediaProviderCursor.close();
                mediaProviderCursor = null;
            }
        }
        return bRet;

    }

    /**
     * Same case-insensitive exact-path check as the media lookup, but against the downloads
     * provider table.
     */
    public static boolean isIncludeInDownloadProvider(Context context,
            String strItemPath) {
        Cursor downloadProviderCursor = null;
        boolean bRet = false;
        StringBuilder sql = new StringBuilder();
        sql.append("_data");
        sql.append(" == ");
        DatabaseUtils.appendEscapedSQLString(sql, strItemPath);
        sql.append(" COLLATE NOCASE");
        String[] downloadCursorCols = { "title" };
        Uri mUri = Downloads.Impl.CONTENT_URI;
        try {
            downloadProviderCursor = context.getContentResolver().query(mUri,
                    downloadCursorCols, sql.toString(), null, null);
            if (downloadProviderCursor != null) {
                downloadProviderCursor.moveToFirst();
                int nCount = downloadProviderCursor.getCount();
                if (nCount > 0) {
                    bRet = true;
                } else {
                    bRet = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(downloadProviderCursor != null){
                downloadProviderCursor.close();
                downloadProviderCursor = null;
            }
        }

        return bRet;

    }

    /**
     * Adds successful downloads to the per-type lists and, when they are recent enough, to the
     * given list. The list must be non-empty, because its last item's time is the cut-off.
     */
    protected void findRecentInDownload(Context context,
            List<ListItem> mRecentDocList_int) {
        if (mRecentDocList_int != null && mRecentDocList_int.size() > 0
                && context != null) {
            ListItem fileListItem = mRecentDocList_int.get(mRecentDocList_int
                    .size() - 1);
            long fileTime = fileListItem.getTime();

            final DownloadManager downloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            final DownloadManager.Query query = new DownloadManager.Query();
            // Only finished downloads are examined. Pending or failed ones never reach the lists.
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor recentDownloadCursor = null;
            try {
                recentDownloadCursor = downloadManager.query(query);
                if (recentDownloadCursor != null) {
                    synchronized (recentDownloadCursor) {
                        recentDownloadCursor.moveToFirst();
                        for (recentDownloadCursor.moveToFirst(); !recentDownloadCursor
                                .isAfterLast(); recentDownloadCursor
                                .moveToNext()) {
                            // Cancelling stops the walk early, and the finally block below still
                            // closes the cursor.
                            if (isCancel()) {
                                break;
                            }
                            // Each row has its own try, so a bad row is logged and the walk goes
                            // on with the next one.
                            try {
                            String path = recentDownloadCursor
                                    .getString(recentDownloadCursor
                                            .getColumnIndex("local_filename"));
                            long lastModifyTime = recentDownloadCursor
                                    .getLong(recentDownloadCursor
                                            .getColumnIndex("last_modified_timestamp"));
                            File file = new File(path);
                            fTypeMode fileType = fTypeMode.FB_NULL;
                            if (file.exists()) {
                                String extName = FileStr.getFileNameExt(path);
                                if (TextUtils.isEmpty(extName)) {
                                    continue;
                                }
                                // Unlike the directory scan, this path applies no minimum file
                                // size.
                                int iMediaType = bIsCareFileType(context, path, null,
                                        extName);
                                if (iMediaType == fTypeMode.FB_NULL.ordinal()) {
                                    continue;
                                }

                                // Only the media provider is checked here, because every row
                                // already comes from the download records.
                                if (!isIncludeInMediaProvider(context, path,
                                        iMediaType)) {
                                    addRecentListEx(context, path, null, iMediaType);
                                    // Unlike the directory scan, a time equal to the cut-off is
                                    // still included.
                                    if (lastModifyTime >= fileTime) {
                                        // The size comes from the download's total_size column
                                        // rather than from the file on disk, and it is not added
                                        // to the worker's size totals.
                                        long fileSize = recentDownloadCursor
                                                .getLong(recentDownloadCursor
                                                        .getColumnIndex("total_size"));
                                        ListItem fileListItemTemp = new ListItem(
                                                path,
                                                FileBrowserIcon.getInstance(
                                                        context)
                                                        .getDefaultDrawable(
                                                                path));
                                        // Newness here is judged against the recent mode's
                                        // threshold, and the count goes into newFileSize.
                                        if (lastModifyTime > newFileTime) {
                                            newFileSize++;
                                        }
                                        fileListItemTemp.setTime(lastModifyTime);
                                        fileListItemTemp.setText(file.getName());
                                        fileListItemTemp.setSize(fileSize);
                                        mRecentDocList_int.add(fileListItemTemp);
                                    }
                                }
                            }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (recentDownloadCursor != null) {
                    recentDownloadCursor.close();
                    recentDownloadCursor = null;
                }
            }
        }
    }

}
