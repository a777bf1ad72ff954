package com.lenovo.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers shared by the whole app. Writing first tries java.io; where the volume (the SD
 * card) refuses that, it goes through the Storage Access Framework tree that the user granted for
 * the volume root (FileBrowserMain keeps such grants with takePersistableUriPermission).
 */
public final class FileUtil {

	/** Authority of the FileProvider declared in the manifest (root-path, so any file qualifies). */
	public static final String FILE_PROVIDER_AUTHORITY = "com.lenovo.FileBrowser.fileprovider";

	private static final String MIME_OCTET_STREAM = "application/octet-stream";

	private FileUtil() {
	}

	public static void sendBroadcastWithLocalManager(Context context, Intent intent) {
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
	}

	public static boolean isKitkat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isAndroid5() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * True when the path can be written directly (checked on the nearest existing folder), or when
	 * it lies on a volume whose root the user granted through the document tree picker.
	 */
	public static boolean canWrite(String path, Context context) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		File file = new File(path);
		while (file != null && !file.exists()) {
			file = file.getParentFile();
		}
		if (file != null && file.canWrite()) {
			return true;
		}
		String root = getVolumeRoot(path);
		return root != null && getTreeUri(root, context) != null;
	}

	/**
	 * True when java.io can write this file. A file that did not exist is removed again after the
	 * test.
	 */
	public static boolean isWritable(File file) {
		boolean existed = file.exists();
		try {
			FileOutputStream out = new FileOutputStream(file, true);
			out.close();
		} catch (IOException e) {
			return false;
		}
		boolean result = file.canWrite();
		if (!existed) {
			file.delete();
		}
		return result;
	}

	/**
	 * A content:// uri that other apps can read once granted FLAG_GRANT_READ_URI_PERMISSION.
	 */
	public static Uri getUriToSend(String path, Context context) {
		return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(path));
	}

	/**
	 * Deletes one file or one empty folder. True when the path is gone afterwards.
	 */
	public static boolean deleteFile(File file, Context context) {
		if (file.delete()) {
			return true;
		}
		if (file.exists() && isAndroid5()) {
			DocumentFile document = getDocumentFile(file, file.isDirectory(), false, context);
			if (document != null) {
				document.delete();
			}
		}
		return !file.exists();
	}

	/**
	 * Deletes a folder with everything in it, deepest entries first.
	 */
	public static boolean deleteFolder(File folder, Context context) {
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteFolder(child, context);
				} else {
					deleteFile(child, context);
				}
			}
		}
		return deleteFile(folder, context);
	}

	/**
	 * Creates the folder and any missing parents. True if it exists afterwards.
	 */
	public static boolean mkdir(File folder, Context context) {
		if (folder.exists()) {
			return folder.isDirectory();
		}
		if (folder.mkdirs()) {
			return true;
		}
		if (isAndroid5()) {
			getDocumentFile(folder, true, true, context);
		}
		return folder.isDirectory();
	}

	/**
	 * Renames a file or folder. Through a document tree only a rename within the same folder is
	 * possible.
	 */
	public static boolean renameFolder(File source, File target, Context context) {
		if (source.renameTo(target)) {
			return true;
		}
		if (target.exists() || !isAndroid5()) {
			return false;
		}
		String sourceParent = source.getParent();
		if (sourceParent == null || !sourceParent.equals(target.getParent())) {
			return false;
		}
		DocumentFile document = getDocumentFile(source, source.isDirectory(), false, context);
		return document != null && document.renameTo(target.getName());
	}

	/**
	 * The document for a file below a volume root the user granted. With create set, missing
	 * folders on the way are made, and the last part becomes a folder (isDirectory) or an empty
	 * file; without it, null comes back for anything missing. Null when the volume has no grant.
	 */
	public static DocumentFile getDocumentFile(File file, boolean isDirectory, boolean create,
			Context context) {
		String fullPath = file.getAbsolutePath();
		String root = getVolumeRoot(fullPath);
		if (root == null) {
			return null;
		}
		Uri treeUri = getTreeUri(root, context);
		if (treeUri == null) {
			return null;
		}
		DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
		String relative = fullPath.substring(root.length());
		String[] parts = relative.split("/");
		for (int i = 0; i < parts.length && document != null; i++) {
			String name = parts[i];
			if (name.isEmpty()) {
				continue;
			}
			DocumentFile next = document.findFile(name);
			if (next == null) {
				if (!create) {
					return null;
				}
				if (i < parts.length - 1 || isDirectory) {
					next = document.createDirectory(name);
				} else {
					next = document.createFile(MIME_OCTET_STREAM, name);
				}
			}
			document = next;
		}
		return document;
	}

	/**
	 * The media store row of the file (inserted if missing), whose uri can be opened for writing.
	 * This is the write path left on Android 4.4, where no document tree can be granted.
	 */
	public static Uri getUriFromFile(String path, Context context) {
		ContentResolver resolver = context.getContentResolver();
		Uri filesUri = MediaStore.Files.getContentUri("external");
		Cursor cursor = null;
		try {
			cursor = resolver.query(filesUri, new String[] { MediaStore.Files.FileColumns._ID },
					MediaStore.Files.FileColumns.DATA + "=?", new String[] { path }, null);
			if (cursor != null && cursor.moveToFirst()) {
				return Uri.withAppendedPath(filesUri, String.valueOf(cursor.getLong(0)));
			}
		} catch (Exception e) {
			LogUtils.e("FileUtil", "getUriFromFile query failed:" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Files.FileColumns.DATA, path);
		try {
			return resolver.insert(filesUri, values);
		} catch (Exception e) {
			LogUtils.e("FileUtil", "getUriFromFile insert failed:" + e.toString());
			return null;
		}
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it.
	 */
	public static String readFileToString(InputStream inputStream) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8 * 1024];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			return out.toString("UTF-8");
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Makes sure the quick folders (Download, DCIM, ...) exist on the internal storage, so the
	 * categories that point at them can be opened.
	 */
	public static void checkCategoryExistence(Context context) {
		String root = Util.getNativeSdCardPath(context);
		if (TextUtils.isEmpty(root) || !new File(root).canWrite()) {
			return;
		}
		boolean bSupportBT = Util.bSupportBlueTooth();
		for (String name : FileGlobal.quickDirString) {
			if (!bSupportBT && name.equals("Bluetooth")) {
				continue;
			}
			File folder = new File(root, name);
			if (!folder.exists()) {
				mkdir(folder, context);
			}
		}
	}

	/**
	 * The removable volume (SD card or mounted USB volume) that holds the path, or null.
	 */
	private static String getVolumeRoot(String path) {
		List<String> roots = new ArrayList<String>();
		if (!TextUtils.isEmpty(FileGlobal.sROOTFOLDER2)) {
			roots.add(FileGlobal.sROOTFOLDER2);
		}
		for (StorageVolume volume : MountPointManager.mOtgStorageVolume) {
			if (volume != null && !TextUtils.isEmpty(volume.getPath())) {
				roots.add(volume.getPath());
			}
		}
		for (String root : roots) {
			if (path.equals(root) || path.startsWith(root + "/")) {
				return root;
			}
		}
		return null;
	}

	/**
	 * The persisted, writable tree grant whose document is the root of the volume: the tree id is
	 * "<volume id>:", and the volume id is the last part of the root path (/storage/ABCD-1234).
	 */
	private static Uri getTreeUri(String root, Context context) {
		String volumeId = new File(root).getName();
		List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
		for (UriPermission permission : permissions) {
			if (!permission.isWritePermission()) {
				continue;
			}
			Uri uri = permission.getUri();
			try {
				if ((volumeId + ":").equals(DocumentsContract.getTreeDocumentId(uri))) {
					return uri;
				}
			} catch (IllegalArgumentException e) {
				// not a tree uri
			}
		}
		return null;
	}
}
