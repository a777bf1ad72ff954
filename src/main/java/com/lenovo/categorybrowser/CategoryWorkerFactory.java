/*
 * Shares one seven-slot array of category workers among every caller and reference-counts it. Each
 * newInstance raises the count and each freeCache lowers it; when the count returns to zero, every
 * worker present is cancelled and the array is dropped. A mode maps to a slot by subtracting the
 * FB_RECENTFILE ordinal. The recent-files mode is answered by slot 0 alone. Any other mode adds
 * that category worker's value to slot 0's per-mode value.
 */
package com.lenovo.categorybrowser;

import com.lenovo.FileBrowser.recent.InitCategoryRecentWorker;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.Util;

import java.util.ArrayList;
import java.util.List;

public class CategoryWorkerFactory {

    /**
     * Seven slots indexed by mode minus the FB_RECENTFILE ordinal. Slot 0 must hold an
     * InitCategoryRecentWorker, because every non-recent lookup casts it. Slots start null and are
     * filled through the array reference that newInstance returns.
     */
    private static InitCategoryWorker[] mCategoryWorker = null;
    /**
     * Count of newInstance calls not yet matched by freeCache; the array is released only when
     * this returns to zero.
     */
    private static int resSize = 0;
    private static Object mSyncObject = new Object();

    /**
     * Every caller gets the same array. A call while it already exists returns it with its current
     * workers and only raises the count.
     */
    public synchronized static InitCategoryWorker[] newInstance() {
        if (mCategoryWorker == null) {
            mCategoryWorker = new InitCategoryWorker[7];
        }
        resSize++;
        return mCategoryWorker;
    }

    public static InitCategoryWorker[] CategoryWorker() {
        return mCategoryWorker;
    }

    /**
     * Each newInstance must be paired with one freeCache. An extra call drives the count below
     * zero, after which it never reaches zero again and the array is kept.
     */
    public synchronized static void freeCache() {
        resSize--;
        if (resSize == 0 && mCategoryWorker != null) {
            synchronized (mSyncObject) {
                for (int i = 0; i < 7; i++) {
                    InitCategoryWorker worker = mCategoryWorker[i];
                    if (worker != null) {
                        worker.onCancel();
                    }
                }
            }
            // Dropping the reference makes the next newInstance build a fresh array with all slots
            // null.
            mCategoryWorker = null;
        }
    }

    /**
     * Get a copy of the file list for the given mode; other categories are
     * merged with the recent worker's entries.
     */
    public synchronized static List<ListItem> getFileList(int mode) {
        // For non-recent modes the result is the category's own list followed by the recent
        // worker's entries for that mode. If either worker is missing, the caller gets an empty
        // list rather than a partial one. Reading a worker's list through getFileList also resets
        // that worker's new-file count to zero.
        InitCategoryWorker work = getCategoryWorker(mode);
        if (mode == FileGlobal.fTypeMode.FB_RECENTFILE.ordinal()) {
            if (work != null) {
                return Util.cloneNewFileList(work.getFileList());
            }
        } else {
            if (mCategoryWorker != null) {
                InitCategoryRecentWorker workRec = (InitCategoryRecentWorker) mCategoryWorker[0];
                if (work != null && workRec != null) {
                    return Util.cloneNewFileList(work.getFileList(),
                            workRec.getFileListEx(mode));
                }
            }
        }
        return new ArrayList<ListItem>();
    }

    /**
     * Not synchronized, unlike getFileList(); the array is read once into a local, so a concurrent
     * release cannot null it between the null check and the slot read.
     */
    public static int getNewFileSize(int mode) {
        InitCategoryWorker work = getCategoryWorker(mode);
        InitCategoryWorker[] workers = mCategoryWorker;
        int newFileSize = 0;
        if (mode == FileGlobal.fTypeMode.FB_RECENTFILE.ordinal()) {
            if (work != null) {
                newFileSize = work.getNewFileSize();
            }
        } else if (workers != null) {
            InitCategoryRecentWorker workRec = (InitCategoryRecentWorker) workers[0];
            if (work != null && workRec != null) {
                newFileSize += (work.getNewFileSize() + workRec
                        .getNewFileSizeEx(mode));
            }
        }
        return newFileSize;
    }

    public static InitCategoryWorker getCategoryWorker(int mode) {
        // Example: a mode equal to the FB_RECENTFILE ordinal plus 3 yields slot 3. A mode below
        // FB_RECENTFILE, or seven or more past it, falls outside 0..6 and returns null.
        int ordinal = (mode - FileGlobal.fTypeMode.FB_RECENTFILE
                .ordinal());
        InitCategoryWorker work = null;
        if (mCategoryWorker != null && ordinal < mCategoryWorker.length
                && ordinal >= 0) {
            work = mCategoryWorker[ordinal];
        }
        return work;
    }

    public static long getSize(int mode, int location) {
        InitCategoryWorker work = getCategoryWorker(mode);
        long size = 0;
        if (mode == FileGlobal.fTypeMode.FB_RECENTFILE.ordinal()) {
            if (work != null) {
                size = work.getSize(location);
            }
        } else {
            if (mCategoryWorker != null) {
                InitCategoryRecentWorker workRec = (InitCategoryRecentWorker) mCategoryWorker[0];
                if (work != null && workRec != null) {
                    // The recent worker's share comes from getSizeEx(mode), which takes no
                    // location, so the same amount is added whichever location is asked for.
                    size = work.getSize(location) + workRec.getSizeEx(mode);
                }
            }
        }
        return size;
    }

    public static long getSize(int mode) {
        InitCategoryWorker work = getCategoryWorker(mode);
        long size = 0;
        if (mode == FileGlobal.fTypeMode.FB_RECENTFILE.ordinal()) {
            if (work != null) {
                size = work.getSize();
            }
        } else {
            if (mCategoryWorker != null) {
                InitCategoryRecentWorker workRec = (InitCategoryRecentWorker) mCategoryWorker[0];
                if (work != null && workRec != null) {
                    size = work.getSize() + workRec.getSizeEx(mode);
                }
            }
        }
        return size;
    }

    public static int getListNum(int mode) {
        InitCategoryWorker work = getCategoryWorker(mode);
        int listNum = 0;
        if (mode == FileGlobal.fTypeMode.FB_RECENTFILE.ordinal()) {
            if (work != null) {
                listNum = work.getListNum();
            }
        } else {
            if (mCategoryWorker != null) {
                InitCategoryRecentWorker workRec = (InitCategoryRecentWorker) mCategoryWorker[0];
                if (work != null && workRec != null) {
                    // Both counts are summed, so an entry present in both lists is counted twice.
                    listNum = work.getListNum() + workRec.getListNumEx(mode);
                }
            }
        }
        return listNum;
    }
}
