package com.lenovo.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the paths a copy, move or delete job touches and hands them to MediaStoreHelper in
 * batches, so the media store is not updated once per file. addRecord flushes a full batch;
 * updateRecords flushes whatever is left when the job ends.
 */
public abstract class MultiMediaStoreHelper {

    /** Paths per media store call; also keeps the delete's "_data IN(?,...)" under SQLite's limit. */
    private static final int BATCH_SIZE = 100;

    protected final List<String> mPathList = new ArrayList<String>();
    protected final MediaStoreHelper mMediaStoreHelper;

    public MultiMediaStoreHelper(MediaStoreHelper mediaStoreHelper) {
        mMediaStoreHelper = mediaStoreHelper;
    }

    public void addRecord(String path) {
        mPathList.add(path);
        if (mPathList.size() >= BATCH_SIZE) {
            updateRecords();
        }
    }

    public void updateRecords() {
        if (mMediaStoreHelper != null && !mPathList.isEmpty()) {
            flush(new ArrayList<String>(mPathList));
        }
        mPathList.clear();
    }

    protected abstract void flush(List<String> paths);

    /** Scans the new copies into the media store. */
    public static class CopyMediaStoreHelper extends MultiMediaStoreHelper {
        public CopyMediaStoreHelper(MediaStoreHelper mediaStoreHelper) {
            super(mediaStoreHelper);
        }

        @Override
        protected void flush(List<String> paths) {
            mMediaStoreHelper.scanPathforMediaStore(paths);
        }
    }

    /** Removes the rows of deleted (or moved away) files from the media store. */
    public static class DeleteMediaStoreHelper extends MultiMediaStoreHelper {
        public DeleteMediaStoreHelper(MediaStoreHelper mediaStoreHelper) {
            super(mediaStoreHelper);
        }

        @Override
        protected void flush(List<String> paths) {
            mMediaStoreHelper.deleteFileInMediaStore(paths);
        }
    }
}
