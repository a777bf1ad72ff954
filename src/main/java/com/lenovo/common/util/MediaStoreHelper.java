/*
 * Keeps MediaStore in line with file operations: it rewrites rows after a rename or move, deletes
 * rows for removed paths, and asks for paths to be rescanned. Existing files, or every path when
 * the product check in Util passes, go to MediaScannerConnection, and other paths go to
 * Util.notifyUpdates. A delayed runnable posted on the handler sends the local
 * "FileBrowser_scanner_finished" broadcast if the scan does not finish first. The default listener
 * cancels that runnable and sends the same broadcast itself, so either way callers get one finish
 * signal per scan call.
 */
package com.lenovo.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MediaStoreHelper {

	private final Context mContext;
	private Handler mHandler;
	
	/**
	 * The handler may be null, and then no fallback broadcast is ever scheduled.
	 */
	public MediaStoreHelper(Context context,Handler handler) {
		mContext = context;
		mHandler = handler;
	}
	
	//modify, move ,rename
	public void updateInMediaStore(String newPath, String oldPath) {
		// Returns early when the context is null or newPath is empty.
		if ((mContext == null) || TextUtils.isEmpty(newPath)
				|| TextUtils.isEmpty(newPath)) {
			return;
		}
		
		ContentResolver mediaProvider = mContext.getContentResolver();
		// The row is found by its old _data path, and both _data and _display_name are moved to
		// the new path on the MTP objects URI.
		Uri uri = MediaStore.Files.getMtpObjectsUri("external");
		uri = uri.buildUpon().appendQueryParameter("mtk_filemanager", "true").build();
		uri = uri.buildUpon().appendQueryParameter("need_update_media_values", "true").build();
		String where = "_data=?";
		String[] whereParm = new String[] {oldPath};
		ContentValues values = new ContentValues();
		values.put("_data", newPath);
		File file = new File(newPath);
		String displayName=file.getName();
		values.put("_display_name", displayName);
		where="_data=?";
		whereParm=new String[] { oldPath }; 
		try {
			mediaProvider.update(uri, values, where, whereParm);
            // Passes a null listener, so a file rescan sends no finish broadcast, while a
            // directory goes to notifyUpdates with the 1000 ms fallback.
            scanPathforMediaStore(newPath, null);
		} catch (Exception e) {
			Log.e("FileBrowser", "RemoteException in mediaProvider.update",e);
		}
	}
	
	public void scanPathforMediaStore(String path) {
		if ((mContext == null) || TextUtils.isEmpty(path)) {
			return;
		}
		
		String [] paths = new String[]{path};
		
		int delayTime = 3000;
		// Both branches post the timeout; only the scanner branch's default listener can cancel it
		// early.
		if(Util.isLenovoProduct() || new File(path).isFile()) {
			MediaScannerConnection.scanFile(mContext, paths, null, mOnScanCompletedListener);
		}else {
			Util.notifyUpdates(mContext, path);
			delayTime = 3000;
		}
		
		setTimerForScanCompletedError(delayTime);
	}
	
	public void scanPathforMediaStore(String path,
			MediaScannerConnection.OnScanCompletedListener onScanCompletedListener) {
		if ((mContext == null) || TextUtils.isEmpty(path)) {
			return;
		}
		
		String [] paths = new String[]{path};
		
		// The caller's listener gets the result here and no timeout is posted; only the
		// notifyUpdates path gets the 1000 ms fallback.
		if(Util.isLenovoProduct() || new File(path).isFile()) {
			MediaScannerConnection.scanFile(mContext, paths, null, onScanCompletedListener);
			return;
		}
		
		Util.notifyUpdates(mContext, path);
		setTimerForScanCompletedError(1000);
	}

	public void scanPathforMediaStore(List<String> scanPaths) {
		if ((mContext == null) || scanPaths.isEmpty() || (scanPaths.size() <= 0)) {
			return;
		}
		final String [] paths = new String[scanPaths.size()];
		scanPaths.toArray(paths);
		// No timeout is posted here, so the finish broadcast depends on the default listener
		// alone.
		MediaScannerConnection.scanFile(mContext, paths, null, mOnScanCompletedListener);	
	}

	public void scanPathforMediaStore(List<String> scanPaths,MediaScannerConnection.OnScanCompletedListener onScanCompletedListener) {
		if ((mContext == null) || scanPaths.isEmpty()) {
			return;
		}
		final String [] paths = new String[scanPaths.size()];
		scanPaths.toArray(paths);
		
		// The caller's listener does not cancel the timeout, so it fires after 3000 ms anyway. In
		// the other branch files are scanned with the caller's listener as well.
		if(Util.isLenovoProduct()) {
			MediaScannerConnection.scanFile(mContext, paths, null, onScanCompletedListener);
			setTimerForScanCompletedError(3000);
		}else {
			scanPathforMediaStoreEx(scanPaths, onScanCompletedListener);
			setTimerForScanCompletedError(3000);
		}
	}
	
	// files are scanned directly, directories are passed to notifyUpdates
	private void scanPathforMediaStoreEx(List<String> scanPaths,
			MediaScannerConnection.OnScanCompletedListener onScanCompletedListener) {
		String filePath = null;
		List<String> listFile = new ArrayList<String>();
		List<String> listDir = new ArrayList<String>();
		
		for(int i = 0; i < scanPaths.size(); i++) {
			filePath = scanPaths.get(i);
			// Any path that is not an existing regular file, including a path already missing, is
			// treated as a directory.
			if(new File(filePath).isFile()) {
				listFile.add(filePath);
			}else {
				listDir.add(filePath);
			}
		}
		
		if(listDir.size() > 0) {
			String [] paths = new String[listDir.size()];
			listDir.toArray(paths);
			
			Util.notifyUpdates(mContext, paths);
		}
		
		if(listFile.size() > 0) {
			String [] paths = new String[listFile.size()];
			listFile.toArray(paths);
			
			MediaScannerConnection.scanFile(mContext, paths, null, onScanCompletedListener);
		}
	}
	
	/**
	 * MediaScannerConnection calls this once for each scanned path, so a scan of three files
	 * broadcasts three times.
	 */
	private MediaScannerConnection.OnScanCompletedListener mOnScanCompletedListener =
			new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					if(mHandler != null) {
						mHandler.removeCallbacks(runnable);
					}
					FileUtil.sendBroadcastWithLocalManager(mContext, new Intent("FileBrowser_scanner_finished"));
					LogUtils.d("FileBrowser", "mOnScanCompletedListener out");
				}
	};

	// fallback broadcast when no scan completion arrives in time
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if(mContext != null) {
				FileUtil.sendBroadcastWithLocalManager(mContext, new Intent("FileBrowser_scanner_finished"));
			}
		}
	};
	
	private void setTimerForScanCompletedError(int delayTime) {
		if(mHandler != null) {
			// cancel any pending timeout before posting a new one
			mHandler.removeCallbacks(runnable);
			
			// Each new scan restarts the clock, so a burst of scans falls back to a single
			// broadcast delayTime ms after the last one.
			mHandler.postDelayed(runnable, delayTime);
		}
	}


	//delete MediaStore
	public void deleteFileInMediaStore(List<String> deletepath) {
		if((deletepath==null)||(deletepath.size()<=0)) {
			return;
		}
		Uri uri = MediaStore.Files.getContentUri("external");
		
		// One placeholder per path: three paths build "_data IN(?,?,?)", bound in order from the
		// array.
		StringBuilder whereArgs = new StringBuilder();
        whereArgs.append("?");
        int nMax = deletepath.size() - 1;
        for(int i = 0; i < nMax; i++) {
            whereArgs.append(",?");
        }
        String where = "_data IN(" +whereArgs.toString()
                + ")";
        try {
            if ((mContext == null) || deletepath.isEmpty()) {
                return;
            }
            ContentResolver cr = mContext.getContentResolver();
            String[] paths = new String[deletepath.size()];
            deletepath.toArray(paths);
            LogUtils.d("FileBrowser", "deleteFileInMediaStore,delete.");
            // Exceptions from the provider are printed and swallowed, so the caller cannot tell
            // whether rows were removed.
            cr.delete(uri, where, paths);
        } catch (Exception e) {
            e.printStackTrace();
        }

	}
	
	public void deleteFileInMediaStore(String deletepath) {
		if(TextUtils.isEmpty(deletepath)) {
			return;
		}
		
		Uri uri = MediaStore.Files.getContentUri("external");
		String where = "_data=?";
		String[] whereParm = new String[] { deletepath };
		
		try {
			if (mContext != null) {
				ContentResolver cr = mContext.getContentResolver();
				// Removes only rows whose _data equals this exact path; a null context leaves the
				// store unchanged.
				cr.delete(uri, where, whereParm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
