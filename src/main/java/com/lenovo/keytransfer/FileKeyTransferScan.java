/*
 * Runs as a progress worker that fills the shared key-transfer store from the category browser's
 * lists. work() handles image, music, video and then other, where other collects the app,
 * compressed and document lists. For each category it waits until that category's worker stops
 * updating, copies qualifying items into the store and sends an update bundle. A cancel flag,
 * checked between steps and on each item, stops the copying early. initOtherFileList instead
 * queries the media store directly and needs work() to have set the context and root path first.
 */
package com.lenovo.keytransfer;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.lenovo.categorybrowser.CategoryWorkerFactory;
import com.lenovo.categorybrowser.InitCategoryWorker;
import com.lenovo.common.util.FBProgressWorker;
import com.lenovo.common.util.FileBrowserIcon;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.Util;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileKeyTransferScan extends FBProgressWorker {

	private Context mContext;
	private String mNativeRootPath = null;
	/**
	 * Both flags are set to null in onFinish, so the readers below return false once the worker
	 * has finished.
	 */
	private AtomicBoolean mCancelAtomic = new AtomicBoolean(false);
	private AtomicBoolean mBackgroudAtomic = new AtomicBoolean(false);
	private FileKeyTransferDataFactory mFileKeyTransferDataFactory = null;
	
	/**
	 * Takes the singleton store, so every scan adds to the same lists; adding never clears them,
	 * and only reInitData does.
	 */
	public FileKeyTransferScan() {
		super();
		mFileKeyTransferDataFactory = FileKeyTransferDataFactory.getInstance(); 
	}
	
    public boolean isBackgroud() {
        boolean ret = false;
        if (mBackgroudAtomic != null) {
            ret = mBackgroudAtomic.get();
        }
        return ret;
    }
	
	public boolean isCancel() {
		boolean bResult = false;
		if(mCancelAtomic != null) {
			bResult = mCancelAtomic.get();
		}
		return bResult;
	}

	@Override
	public void onBackgroud() {
		if(mBackgroudAtomic != null) {
			mBackgroudAtomic.set(true);
		}
	}
	
	@Override
	public void onCancel() {
		if(mCancelAtomic != null) {
			mCancelAtomic.set(true);
		}
	}
	
	@Override
	public void onFinish() {
		mCancelAtomic = null;
		mBackgroudAtomic = null;
		super.sendOverState();
	}
	
	/**
	 * Sends the category ordinal as text under the update_category_media key, and sends nothing
	 * once cancelled.
	 */
	public void updateItem(int nType){
		if(!isCancel()){
			super.sendBundle("update_category_media", String.valueOf(nType));
		}
	}
	
	/**
	 * Work for scanner SDCARD files.
	 */
    @Override
	public void work(Context paramContext) {
		this.mContext = paramContext;
		mNativeRootPath = Util.getNativeSdCardPath(mContext);
		
		initMediaFileList(KeyTransferUtil.fbScanFileType.SCAN_FILE_IMAGE.ordinal());
		initMediaFileList(KeyTransferUtil.fbScanFileType.SCAN_FILE_MUSIC.ordinal());
		initMediaFileList(KeyTransferUtil.fbScanFileType.SCAN_FILE_VIDEO.ordinal());
		initMediaFileList(KeyTransferUtil.fbScanFileType.SCAN_FILE_OTHER.ordinal());

		// we are coming here means all categories finished.
		updateItem(KeyTransferUtil.fbScanFileType.SCAN_FILE_OTHER.ordinal());
    }
    
    /**
     * Polls every 200 ms while the category worker reports that it is updating, and returns at
     * once if no worker exists for the group; an interrupt is printed and polling continues.
     */
    private void waitForCategory(int groupId) {
    	InitCategoryWorker categoryWorker = CategoryWorkerFactory
    			.getCategoryWorker(groupId);
    	while (categoryWorker != null && categoryWorker.getUpdating()) {
    		try {
    			Thread.sleep(200);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Cancel is checked again after each wait because a wait can last as long as the category
     * scan; the update is sent even when nothing was copied, though updateItem drops it after
     * cancellation.
     */
    private void initMediaFileList(int nType){
    	if (!isCancel()) {
	    	if (nType == KeyTransferUtil.fbScanFileType.SCAN_FILE_IMAGE.ordinal()) {
	    		waitForCategory(FileGlobal.fTypeMode.FB_IMAGE.ordinal());
	    		if (!isCancel()) {
	    			List<ListItem> list = CategoryWorkerFactory.getFileList(FileGlobal.fTypeMode.FB_IMAGE.ordinal());
	    			choiceNativeList(list, nType);
	    		}
	    	} else if (nType == KeyTransferUtil.fbScanFileType.SCAN_FILE_MUSIC.ordinal()) {
	    		waitForCategory(FileGlobal.fTypeMode.FB_MUSIC.ordinal());
	    		if (!isCancel()) {
	    			List<ListItem> list = CategoryWorkerFactory.getFileList(FileGlobal.fTypeMode.FB_MUSIC.ordinal());
	    			choiceNativeList(list, nType);
	    		}
	    	} else if (nType == KeyTransferUtil.fbScanFileType.SCAN_FILE_VIDEO.ordinal()) {
	    		waitForCategory(FileGlobal.fTypeMode.FB_VIDEO.ordinal());
	    		if (!isCancel()) {
	    			List<ListItem> list = CategoryWorkerFactory.getFileList(FileGlobal.fTypeMode.FB_VIDEO.ordinal());
	    			choiceNativeList(list, nType);
	    		}
	    	} else if (nType == KeyTransferUtil.fbScanFileType.SCAN_FILE_OTHER.ordinal()) {
	    		// The other category is built from three source categories in turn, all added
	    		// under the same other ordinal.
	    		waitForCategory(FileGlobal.fTypeMode.FB_APP.ordinal());
	    		if (!isCancel()) {
	    			List<ListItem> list = CategoryWorkerFactory.getFileList(FileGlobal.fTypeMode.FB_APP.ordinal());
	    			choiceNativeList(list, nType);
	    		}
	    		waitForCategory(FileGlobal.fTypeMode.FB_COMPRESS.ordinal());
	    		if (!isCancel()) {
	    			List<ListItem> list = CategoryWorkerFactory.getFileList(FileGlobal.fTypeMode.FB_COMPRESS.ordinal());
	    			choiceNativeList(list, nType);
	    		}
	    		waitForCategory(FileGlobal.fTypeMode.FB_DOC.ordinal());
	    		if (!isCancel()) {
	    			List<ListItem> list = CategoryWorkerFactory.getFileList(FileGlobal.fTypeMode.FB_DOC.ordinal());
	    			choiceNativeList(list, nType);
	    		}
	    	}
    	}
    	updateItem(nType);
    	
    }
    
    private void choiceNativeList(List<ListItem> list, int nType){
    	if(list != null){
    		for(int i=0; i<list.size(); i++) {
    			if(isCancel()){
    				break;
    			}
    			ListItem item = list.get(i);
    			// An item qualifies when its full path starts with the native root and, except on
    			// a mobile device, its size reaches this category's threshold; on a mobile device
    			// every item under the root qualifies.
    			if(item.getCompleteText().startsWith(mNativeRootPath) && (Util.isMobileDevice() || item.getSize() >= KeyTransferUtil.sKeyTransferFileSize[nType])){
    				// A fresh copy, marked not selectable, goes into the store, so the category
    				// browser's item objects are not shared with it.
    				ListItem newItem = new ListItem(item.getCompleteText(), item.getIcon());
    				newItem.setSize(item.getSize());
    				newItem.setTime(item.getTime());
    				newItem.setText(item.getText());
    				newItem.setSelectable(false);
    				mFileKeyTransferDataFactory.addListItem(newItem, nType);
    			}
    		}
    	}
    }
    
    protected void initOtherFileList() {
		// These indexes follow the order of mCursorCols: path first, modified date second.
		int dateColIdx = 1;
		int nameColIdx = 0;
		String[] mCursorCols = new String[] { MediaStore.Files.FileColumns.DATA,
				MediaStore.Files.FileColumns.DATE_MODIFIED,
				MediaStore.Files.FileColumns.SIZE };
		String mSortOrder = MediaStore.Files.FileColumns.SIZE + " DESC";

		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Files.FileColumns.TITLE + " != ''");
		
		long keyTransferSize = 0;
		// On a mobile device the minimum stays 0, so the size clause lets every file through.
		if(!Util.isMobileDevice()){
			keyTransferSize = KeyTransferUtil.sKeyTransferFileSize[KeyTransferUtil.fbScanFileType.SCAN_FILE_OTHER.ordinal()];
		}
		where.append(" AND " + MediaStore.Files.FileColumns.SIZE + " >= " + keyTransferSize);
		// media_type == 0 selects files that are not image, audio or video
		where.append(" AND " + MediaStore.Files.FileColumns.MEDIA_TYPE + " == 0");
		where.append(" AND " + MediaStore.Files.FileColumns.DATA + " like ");
		// The root plus a trailing '%' is escaped and quoted as a SQL string, making the clause a
		// prefix match on the stored path.
		DatabaseUtils.appendEscapedSQLString(where, mNativeRootPath + "%");

		Uri contentUri = MediaStore.Files.getContentUri("external");
		Cursor cur = null;
		try {
			cur = mContext.getContentResolver().query(contentUri,
					mCursorCols, where.toString(), null, mSortOrder);
			if (cur != null) {
				synchronized (cur) {
					for (cur.moveToFirst(), cur.moveToFirst(); !cur
							.isAfterLast(); cur.moveToNext()) {
						if (isCancel()) {
							break;
						}
						String fullName = cur.getString(nameColIdx);
						File f = new File(fullName);
						// Rows whose file no longer exists on disk are skipped, even though the
						// media store still lists them.
						if (f != null && f.exists()) {
							long size = cur
									.getLong(cur
											.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));

							long time = cur.getInt(dateColIdx);
							ListItem newItem = new ListItem(fullName,
									FileBrowserIcon.getInstance(mContext)
											.getDefaultDrawable(fullName));
							newItem.setSize(size);
							newItem.setTime(time);
							newItem.setText(f.getName());
							mFileKeyTransferDataFactory.addListItem(newItem, KeyTransferUtil.fbScanFileType.SCAN_FILE_OTHER.ordinal());
						}
					}
				}
			}
		} catch (Exception e) {
			// Any query or cursor failure is only printed; items added before it stay in the
			// store, and the cursor is still closed below.
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		if (isCancel()) {
			return;
		}

	}
}
