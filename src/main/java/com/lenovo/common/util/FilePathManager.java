/*
 * Resolves the customized preinstall folder paths and cache paths from a bundled SQLite database,
 * which is copied out of a raw resource into the app's databases directory. Every public reader
 * first calls initDBFile, then queries the commonFilePath or cache table. Results are cached in
 * static fields guarded by the class lock. The list readers return per-item clones,
 * getCachePathListMap returns a shallow map clone, and getPathListMap returns the shared map
 * itself until freeRes clears it. resSize follows that map's size, so isPathListMapInited can
 * report whether a load found anything.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.lenovo.FileBrowser.FileSharedPreference;
import com.lenovo.FileBrowser.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FilePathManager {
	public static final String PACKAGE_NAME = "com.lenovo.FileBrowser";
	public static final String DATABASE_FILENAME = "filepath.db";
	/**
	 * Mutable because initDBFile overwrites both paths with the app's own data directory before
	 * any database is opened; this starting value only holds until the first such call.
	 */
	public static String DB_DIR_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + PACKAGE_NAME;
	public static String DB_FILE_PATH = DB_DIR_PATH + "/" + DATABASE_FILENAME;
	public static final String STR_TABLE_NAME = "commonFilePath";
	public static final String STR_CACHE_TABLE_NAME = "cache";
	public static final String STR_FIELD_FILEPATH = "filepath";
	public static final String STR_FIELD_PACKAGENAME = "packagename";
	public static final String STR_FIELD_CHINESENAME = "chinesename";
	public static final String STR_FIELD_ENGLISHNAME = "englishname";

	/**
	 * Keys are absolute paths (storage root plus table path) and values are installPathItem
	 * objects; getPathListMap builds it once and freeRes drops it.
	 */
	private static HashMap mInstallFilePathMap = null;
	/**
	 * Keys are absolute paths that exist on disk and values are installCachePathItem objects;
	 * built by getCachePathListMap.
	 */
	private static HashMap mInstallCacheFilePathMap = null;
	/**
	 * Lazy caches for getPathList and getCachePathList; nothing here resets them except a failed
	 * load.
	 */
	private static List<installPathItem> mInstallFilePathList = null;
	private static List<installCachePathItem> mInstallCacheFilePathList = null;
	/**
	 * Set from the map size after a load finishes, and reset to 0 by freeRes or a failed load. It
	 * is therefore 0 both before loading and when no path matched.
	 */
	private static int resSize = 0;// WHEN >0 initilize sucess.

	/**
	 * Row of the commonFilePath table; the inherited shallow clone copies all four String
	 * references.
	 */
	public static class installPathItem implements Cloneable {
		public String chineseName;
		public String englishName;
		public String packageName;
		public String filePath;

		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	/**
	 * Row of the cache table; clone is the same shallow field copy.
	 */
	public static class installCachePathItem implements Cloneable {
		public String packageName;
		public String filePath;

		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	private FilePathManager() {
	}

	/**
	 * Points the paths at <dataDir>/databases/filepath.db, adding a slash only when dataDir lacks
	 * one. For example, /data/data/app gives /data/data/app/databases/filepath.db.
	 */
	private static void initDBFile(Context context) {
		String sDataDir = context.getApplicationInfo().dataDir;
		if (sDataDir.endsWith("/")) {
			DB_DIR_PATH = sDataDir + "databases";
			DB_FILE_PATH = sDataDir + "databases/" + DATABASE_FILENAME;
		} else {
			DB_DIR_PATH = sDataDir + "/databases";
			DB_FILE_PATH = sDataDir + "/databases/" + DATABASE_FILENAME;
		}
		// create the database directory
		File file = new File(DB_DIR_PATH);
		// mkdir creates a single level, which is enough here because the app data directory
		// already exists.
		if (!file.exists()) {
			file.mkdir();
		}

		String strVersion = Util.getVersionName(context);
		String strLastVersion = FileSharedPreference.getLastVersion(context);
		file = new File(DB_FILE_PATH);
		// The copy is skipped only when the file exists and the last version stored in preferences
		// equals the current version name, so an app update overwrites the database with the
		// bundled one.
		if (file.exists() && strLastVersion.equals(strVersion)) {
			return;
		}
		// copy the database file
		InputStream inputStream = context.getResources().openRawResource(R.raw.filepath);
		FileOutputStream fileOutputStream = null;
		byte[] buffer = new byte[1024 * 8];
		try {
			fileOutputStream = new FileOutputStream(DB_FILE_PATH);
			int length;
			// read returns -1 at end of stream; the > 0 test also stops the loop on a zero-byte
			// read.
			while ((length = inputStream.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, length);
			}
			// The version is recorded only after the whole copy succeeds, so a failed copy is
			// tried again on the next call.
			FileSharedPreference.setLastVersion(context, strVersion);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				if (null != inputStream)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取客户定制预安装信息
	 * 
	 * @param strText
	 *            filePath
	 */
	public static installPathItem getInstallPathItem(String strText, Context context) {
	    // Not cached: each call copies or checks the database, then looks up one row by exact
	    // filepath match. It returns that row's fields, or null when no row matches or any step
	    // throws.
	    installPathItem item = null;
	    Cursor cursor = null;
	    SQLiteDatabase database = null;
	    initDBFile(context);
		try {
			database = context.openOrCreateDatabase(DB_FILE_PATH,Context.MODE_PRIVATE, null);
			// strText is bound as a query argument, so it is matched literally rather than parsed
			// as SQL.
			cursor = database.query(STR_TABLE_NAME, null, "filepath=?", new String[] { strText }, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				item = new installPathItem();
				item.chineseName = cursor.getString(cursor.getColumnIndex(STR_FIELD_CHINESENAME));
				item.packageName = cursor.getString(cursor.getColumnIndex(STR_FIELD_PACKAGENAME));
				item.filePath = cursor.getString(cursor.getColumnIndex(STR_FIELD_FILEPATH));
			}
		} catch (Exception e) {
		    // The finally block still closes the cursor and database before null is returned.
		    return null;
		}finally{
		    if(cursor!=null){
		        cursor.close();
		    }
		    if(database!=null){
		        database.close();
		    }
		}
		return item;
	}

	/**
	 * 获取客户定制预安装信息
	 */
	public synchronized static List<installPathItem> getPathList(Context context) {
		// Loaded only while the cache is null. Once it is filled, later calls return copies
		// without reading the database, even if files appear or vanish on disk.
		if (mInstallFilePathList == null) {
			initDBFile(context);
			Cursor cursor = null;
			SQLiteDatabase database = null;
			try {
				database = context.openOrCreateDatabase(DB_FILE_PATH, Context.MODE_PRIVATE,null);
				// In SQL a NULL filepath also fails != '', so both empty and NULL paths are
				// filtered before the Java checks.
				cursor = database.query(STR_TABLE_NAME, null, "filepath != ''", null, null, null, null, null);
				if (cursor != null) {
					synchronized (cursor) {
						installPathItem item = null;
						mInstallFilePathList = new ArrayList<installPathItem>();
						// On an empty result, moveToFirst leaves the cursor after the last row, so
						// the loop is skipped and an empty, non-null list is cached.
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
	                        String path = cursor.getString(cursor.getColumnIndex(STR_FIELD_FILEPATH));
	                        if(TextUtils.isEmpty(path)){
	                            cursor.moveToNext();
	                            continue;
	                        }else{
	                            // The stored path is checked as it is, with no storage root
	                            // prepended (unlike getPathListMap). Rows whose path is missing at
	                            // load time are left out of the cache for good.
	                            File file = new File(path);
	                            if(!file.exists()){
	                                cursor.moveToNext();
	                                continue;
	                            }
	                        }							
						    item = new installPathItem();
							item.chineseName = cursor.getString(cursor.getColumnIndex(STR_FIELD_CHINESENAME));
							item.packageName = cursor.getString(cursor.getColumnIndex(STR_FIELD_PACKAGENAME));
							item.filePath = cursor.getString(cursor.getColumnIndex(STR_FIELD_FILEPATH));
							mInstallFilePathList.add(item);
							cursor.moveToNext();
						}
					}
				}
			} catch (Exception e) {
				// A failure leaves the cache null so the next call loads again; this call returns
				// null.
				mInstallFilePathList = null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
		}
		// Callers get cloned items, so changes to what they receive do not reach the cache.
		return mInstallFilePathList != null ? cloneInstallFilePathList(mInstallFilePathList) : null;
	}

	/**
	 * 获取客户定制预安装信息
	 */
	public synchronized static List<installCachePathItem> getCachePathList(Context context) {
		// Same load-once flow as getPathList, but over the cache table, and only filePath is
		// filled in each item.
		if (mInstallCacheFilePathList == null) {
			initDBFile(context);
			Cursor cursor = null;
			SQLiteDatabase database = null;
			try {
				database = context.openOrCreateDatabase(DB_FILE_PATH, Context.MODE_PRIVATE, null);
				cursor = database.query(STR_CACHE_TABLE_NAME, null, "filepath != ''", null, null, null, null, null);
				if (cursor != null) {
					synchronized (cursor) {
						installCachePathItem item = null;
						mInstallCacheFilePathList = new ArrayList<installCachePathItem>();
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
					        String path = cursor.getString(cursor.getColumnIndex(STR_FIELD_FILEPATH));
					        if(TextUtils.isEmpty(path)){
					            cursor.moveToNext();
					            continue;
					        }else{
					            File file = new File(path);
					            if(!file.exists()){
					                cursor.moveToNext();
					                continue;
					            }
					        }
							item = new installCachePathItem();
							item.filePath = cursor.getString(cursor.getColumnIndex(STR_FIELD_FILEPATH));
							mInstallCacheFilePathList.add(item);
							cursor.moveToNext();
						}
					}
				}
			} catch (Exception e) {
				mInstallCacheFilePathList = null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
			}
		}
		return mInstallCacheFilePathList != null ? cloneInstallCacheFilePathList(mInstallCacheFilePathList) : null;
	}

	/**
	 * Copies each item with its shallow clone. Any exception ends the loop, and the items copied
	 * so far are returned. A null input gives an empty list.
	 */
	public static List<installCachePathItem> cloneInstallCacheFilePathList(List<installCachePathItem> installFilePathList) {
		List<installCachePathItem> newItems = new ArrayList<installCachePathItem>();
		try {
			if (installFilePathList != null) {
				installCachePathItem oldItem = null;
				installCachePathItem newItem = null;
				int itemsSize = installFilePathList.size();
				for (int index = 0; index < itemsSize; ++index) {
					oldItem = installFilePathList.get(index);
					newItem = (installCachePathItem) oldItem.clone();
					newItems.add(newItem);
				}
			}
		} catch (Exception e) {
		}

		return newItems;
	}

	/**
	 * Counterpart of cloneInstallCacheFilePathList for installPathItem lists, with the same null
	 * and exception behavior.
	 */
	public static List<installPathItem> cloneInstallFilePathList(List<installPathItem> installFilePathList) {
		List<installPathItem> newItems = new ArrayList<installPathItem>();
		try {
			if (installFilePathList != null) {
				installPathItem oldItem = null;
				installPathItem newItem = null;
				int itemsSize = installFilePathList.size();
				for (int index = 0; index < itemsSize; ++index) {
					oldItem = installFilePathList.get(index);
					newItem = (installPathItem) oldItem.clone();
					newItems.add(newItem);
				}
			}
		} catch (Exception e) {
		}
		return newItems;
	}

	/**
	 * detect is or not initialized sucess.
	 */
	public static synchronized boolean isPathListMapInited() {
		// True only after getPathListMap finished a load that put at least one entry into the map.
		return resSize > 0 ? true : false;
	}

	/**
	 * Returns the direct children of folder that are not regular files, or null when folder does
	 * not exist. listFiles also returns null when the folder cannot be listed.
	 */
	private static File[] searchFile(File folder) {
		File[] files = null;
		if (folder.exists()) {

			files = folder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return !pathname.isFile();
				}

			});
		}
		return files;
	}

	/**
	 * Compares the trimmed str with each entry's getPath(). listFiles entries carry the folder
	 * path as a prefix, so root /storage/sdcard0 with child Movies matches
	 * /storage/sdcard0/Movies, but a deeper path such as /storage/sdcard0/a/b never matches. list
	 * must be non-null.
	 */
	private static boolean isExists(File[] list, String str) {
		for (int i = 0; i < list.length; i++) {
			if (str.trim().equals(list[i].getPath())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the shared cached map itself, not a copy. freeRes clears that same object, so
	 * callers holding it see it emptied. A load that throws drops the map, so a later call loads it
	 * again.
	 */
	public static synchronized HashMap getPathListMap(Context context) {
		// Loaded once and then reused until freeRes sets the map back to null.
		if (mInstallFilePathMap == null) {

			// The empty map is stored before loading because it is the object that is filled in
			// place and later returned.
			mInstallFilePathMap = new HashMap();

			initDBFile(context);
			Cursor cursor = null;
            SQLiteDatabase database = null;
			FilePathTableHelper mFilePathTableHelper = null;
			// Either root may be null. A root that is missing or cannot be listed gives null
			// children, and its branch below is skipped.
			String nativePath = Util.getNativeSdCardPath(context);
			String externelPath = Util.getExternelSdCardPath(context);
			File[] nativeFiles = null;
			File[] externelFiles = null;
			if (nativePath != null) {
				File file = new File(nativePath);
				nativeFiles = searchFile(file);

			}
			if (externelPath != null) {
				File file = new File(externelPath);
				externelFiles = searchFile(file);
			}

			mFilePathTableHelper = new FilePathTableHelper(context);
			installPathItem item = null;
			final String[] mCursorCols = new String[] { STR_FIELD_FILEPATH, STR_FIELD_PACKAGENAME, STR_FIELD_CHINESENAME };
			// Column indexes follow the order of mCursorCols.
			final int filePath = 0;
			final int packageName = 1;
			final int chineseName = 2;

			try {
				database = mFilePathTableHelper.getReadableDatabase();
				cursor = database.query(STR_TABLE_NAME, mCursorCols, "filepath != ''", null, null, null, null);

				if (cursor != null) {
					synchronized (mInstallFilePathMap) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							String path = cursor.getString(filePath);
							String chinaName = cursor.getString(chineseName);
							String pkgName = cursor.getString(packageName);
							if (nativePath != null && nativeFiles != null) {
								// Each table path is appended to each root, so one row can yield
								// up to two entries. An entry is kept only if the result is a
								// direct subdirectory of that root.
								String nativeFilePath = nativePath + path;
								if (!TextUtils.isEmpty(nativeFilePath) && isExists(nativeFiles, nativeFilePath)) {
									item = new installPathItem();
									item.chineseName = chinaName;
									item.packageName = pkgName;
									item.filePath = nativeFilePath;
									// A later row that resolves to the same absolute path replaces
									// the earlier item.
									mInstallFilePathMap.put(nativeFilePath, item);
								}

							}
							if (externelPath != null && externelFiles != null) {
								String externelFilePath = externelPath + path;
								if (!TextUtils.isEmpty(externelFilePath) && isExists(externelFiles, externelFilePath)) {
									item = new installPathItem();
									item.chineseName = chinaName;
									item.packageName = pkgName;
									item.filePath = externelFilePath;
									mInstallFilePathMap.put(externelFilePath, item);
								}
							}
							cursor.moveToNext();
						}
						resSize = mInstallFilePathMap.size();
						// Closed and nulled here so the finally block does not close it a second
						// time.
						cursor.close();
						cursor = null;
					}
				}
			} catch (RuntimeException e) {
				// Only RuntimeException is caught. The cache and resSize are reset so the next
				// call reloads, and the exception is rethrown after finally closes the resources.
				mInstallFilePathMap = null;
				resSize = 0;
				throw e;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
				if (mFilePathTableHelper != null) {
					mFilePathTableHelper.close();
				}

			}
		}

		return mInstallFilePathMap;
	}

	/**
	 * Clears the shared map in place, so maps already handed out by getPathListMap become empty
	 * too, and the next call reloads. The cache-table map and both lists are left as they are.
	 */
	public synchronized static void freeRes() {
		if (mInstallFilePathMap != null) {
			mInstallFilePathMap.clear();
			mInstallFilePathMap = null;
			resSize = 0;
		}
	}

	public synchronized static HashMap getCachePathListMap(Context context) {
		// Same load-once pattern over the cache table. Here a resolved path only needs to exist on
		// disk, as a file or a folder; it does not have to be a direct subdirectory of a root.
		if (mInstallCacheFilePathMap == null) {

			mInstallCacheFilePathMap = new HashMap();

			initDBFile(context);
			Cursor cursor = null;
			SQLiteDatabase database = null;
			FilePathTableHelper mFilePathTableHelper = null;

			mFilePathTableHelper = new FilePathTableHelper(context);
			final String[] mCursorCols = new String[] { STR_FIELD_FILEPATH };
			final int filePath = 0;

			try {
				database = mFilePathTableHelper.getReadableDatabase();
				cursor = database.query(STR_CACHE_TABLE_NAME, mCursorCols, "filepath != ''", null, null, null, null);
				if (cursor != null) {
					synchronized (cursor) {
						String nativePath = Util.getNativeSdCardPath(context);
						String externelPath = Util.getExternelSdCardPath(context);
						installCachePathItem item = null;

						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							String path = cursor.getString(filePath);
							if (nativePath != null) {
								String nativeFilePath = nativePath + path;
								if (!TextUtils.isEmpty(nativeFilePath)) {
									File file = new File(nativeFilePath);
									if (file.exists()) {
										item = new installCachePathItem();
										item.filePath = nativeFilePath;
										mInstallCacheFilePathMap.put(nativeFilePath, item);
									}
								}
							}
							if (externelPath != null) {
								String externelFilePath = externelPath + path;
								if (!TextUtils.isEmpty(externelFilePath)) {
									File file = new File(externelFilePath);
									if (file.exists()) {
										item = new installCachePathItem();
										item.filePath = externelFilePath;
										mInstallCacheFilePathMap.put(externelFilePath, item);
									}
								}
							}
							cursor.moveToNext();
						}
						cursor.close();
						cursor = null;
					}
				}
			} catch (Exception e) {
				// Any exception resets the cache so a later call reloads. This call gets a fresh
				// empty map rather than null.
				mInstallCacheFilePathMap = null;
				return new HashMap();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (database != null) {
					database.close();
				}
				if (mFilePathTableHelper != null) {
					mFilePathTableHelper.close();
				}

			}
		}
		// A shallow clone: the caller can add or remove keys without affecting the cache, but the
		// item objects are shared with it.
		return (HashMap) mInstallCacheFilePathMap.clone();
	}

}
