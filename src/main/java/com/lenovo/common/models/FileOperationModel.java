/*
 * Gives one set of file queries and actions over two kinds of storage. Paths that
 * OtgManager.isUsbFilePath accepts go through an IOtgManager and its device's IOtgFile lookups;
 * all other paths go through java.io.File. Most methods branch on that test and return a plain
 * answer: existence, type, ListItem rows, recursive listings or a free directory name. Copying to
 * a cache folder stores the listener, runs a FileCopyWorker behind a ProgressDiagEx, and receives
 * progress through MyHandler, which reports the final COPY_2_CACHE_VOER message to the listener.
 * Sharing builds send intents from content URIs, and cache clearing deletes files on a background
 * thread.
 */
package com.lenovo.common.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.SortMode.Util.FileSortUtil;
import com.lenovo.common.ui.ProgressDiag;
import com.lenovo.common.ui.ProgressDiagEx;
import com.lenovo.common.util.FBProgressDialog;
import com.lenovo.common.util.FileBrowserIcon;
import com.lenovo.common.util.FileCopyWorker;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileOperation;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.FileUtil;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.Util;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgFile;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileOperationModel {
	/**
	 * Bundle key whose presence in a handler message marks the end of a cache copy; MyHandler then
	 * stops the progress display and passes the whole bundle to the listener.
	 */
	public static final String COPY_2_CACHE_VOER = "copy_2_cache_over";
	private Context mContext;
	private FileCopyWorker mFileCopyWorker = null;
	/**
	 * Replaced by each copyFileList call, updated by MyHandler messages, and shown until the
	 * copy-over message arrives.
	 */
	private ProgressDiagEx mProgressDiagEx = null;
	/**
	 * Set only by copyFileList2Cache, so a plain copyFileList call notifies whichever listener was
	 * stored last.
	 */
	private FileOperationListener mFileOperationListener = null;

	public FileOperationModel(Context context) {
		mContext = context;
	}

	/**
	 * Instance field written by every lookup: reset to null first, so it holds only the latest
	 * result.
	 */
	private IOtgFile mOtgFile;

	/**
	 * Returns null for non-USB paths, for paths not found on the device, and when any step throws.
	 * The exception is logged and not rethrown.
	 */
	public IOtgFile getOtgFileByPath(String filePath) {
		mOtgFile = null;
		if (OtgManager.isUsbFilePath(filePath)) {
			try {
				IOtgManager otgManager = OtgManagerFactory
						.createOtgManagerImpl(mContext, 0);
				IOtgDevice devices = otgManager.getOtgDeviceByRootPath(OtgManager.extractRootPath(filePath));
				// The device file system is initialized on first access, before the path search.
				if (!otgManager.isInitialized(devices)) {
					otgManager.initFileSystem(devices);
				}
				mOtgFile = devices.searchFileByPath(filePath);
			} catch (Exception e) {
				LogUtils.e("FileBrowser", "Get Otg File error:"
						+ e.toString());
			}
		} 

		return mOtgFile;
	}

	/**
	 * For USB directories the File objects are built from child names only, so they act as path
	 * handles rather than local files. Returns null when a USB path is missing or not a directory.
	 * The local branch returns File.listFiles as is, which is null for a non-directory.
	 */
	public File[] getFilesByDirectoryPath(String path) {
		File[] files = null;
		if (OtgManager.isUsbFilePath(path)) {
			IOtgFile otgFile = getOtgFileByPath(path);
			if (otgFile != null && otgFile.isDirectory()) {
				String[] filesName = otgFile.listFilesName();
				files = new File[filesName.length];
				for (int i = 0; i < filesName.length; i++) {
					files[i] = new File(path + "/" + filesName[i]);
				}
			}
		} else {
			files = new File(path).listFiles();
		}

		return files;
	}

	/**
	 * A missing path gives false on both branches.
	 */
	public boolean isDirectory(String path) {
		boolean isDirectory = false;
		if (OtgManager.isUsbFilePath(path)) {
			IOtgFile otgFile = getOtgFileByPath(path);
			if (otgFile != null) {
				isDirectory = otgFile.isDirectory();
			}
		} else {
			File file = new File(path);
			if (file.exists()) {
				isDirectory = file.isDirectory();
			}

		}
		return isDirectory;
	}

	/**
	 * Returns path unchanged when nothing exists there, else the first free "_n" suffix. Example:
	 * with "/x/New" and "/x/New_1" present, the result is "/x/New_2". The suffix goes after the
	 * whole path, so "a.txt" becomes "a.txt_1". Each USB probe is a full device lookup.
	 */
	public  String disposeSameDirectoryName(String path) {
		if (OtgManager.isUsbFilePath(path)) {
			IOtgFile desFile = getOtgFileByPath(path);
			if (desFile != null) {
				int i = 1;
				while (true) {
					String dirName = path + "_" + i;
					desFile = getOtgFileByPath(dirName);
					if (desFile == null) {
						path = dirName;
						break;
					}
					++i;
				}
			}
		} else {
			File fileDest = new File(path);
			if (fileDest.exists()) {
				int i = 1;
				while (true) {
					String dirName = path + "_" + i;
					fileDest = new File(dirName);
					if (!fileDest.exists()) {
						path = dirName;
						break;
					}
					++i;
				}
			}
		}
		return path;
	}

	/**
	 * Returns true only when a new directory was created; an existing path gives false on both
	 * branches. Missing USB ancestors are created through getParentDirectory.
	 */
	public boolean mkdirs(String path) {
		File dirF = new File(path);
		boolean bSuccess = false;
		if (OtgManager.isUsbFilePath(path)) {

			IOtgFile otgFile = getOtgFileByPath(path);
			if (otgFile == null) {
				IOtgFile parent = getParentDirectory(dirF.getParent());
				otgFile = parent.createDirectory(dirF.getName());
				bSuccess = otgFile != null;
			}
		} else {
			if (!dirF.exists()) {
				bSuccess = FileOperation.newDir(path, mContext);
			}
		}
		return bSuccess;
	}

	/**
	 * Walks up with File.getParent until an existing USB directory is found, then creates each
	 * missing level on the way back down. Example: for ".../a/b" where only "..." exists, it
	 * creates "a", then "b" inside it, and returns "b".
	 */
	private IOtgFile getParentDirectory(String path) {
		IOtgFile otgFile = getOtgFileByPath(path);
		if (otgFile == null) {
			File dirF = new File(path);
			IOtgFile parent = getParentDirectory(dirF.getParent());
			otgFile = parent.createDirectory(dirF.getName());
		}
		return otgFile;
	}

	/**
	 * Shares the global selection in FileGlobal.mSELFILELIST. Unlike startToShareFileList, it has
	 * no MIME fallback and no exception handling around startActivity.
	 */
	private void startToShare() {
		ArrayList<Uri> fn = new ArrayList<Uri>();
		String fullPath;
		int fileSize = FileGlobal.mSELFILELIST.size();
		String extArea = null;
		boolean bMultiFiles = fileSize > 1;
		for (int i = 0; i < fileSize; i++) {
			fullPath = FileGlobal.mSELFILELIST.get(i).getCompleteText();
			// Only the last file's type survives the loop; it is used only in the single-file
			// case.
			extArea = FileStr.getMimeType(mContext,fullPath);
			fn.add(FileUtil.getUriToSend(fullPath,mContext));
		}
		Intent intent = new Intent(
				bMultiFiles ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		if (bMultiFiles){
			intent.setType("*/*");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fn);
		} else {
			intent.setType(extArea);
			intent.putExtra(Intent.EXTRA_STREAM, fn.get(0));
		}
		mContext.startActivity(intent);
	}

	/**
	 * A USB path counts as existing only when the lookup returns non-null, so lookup errors also
	 * read as absent.
	 */
	public boolean isExists(String path) {
		boolean exists = false;
		if (OtgManager.isUsbFilePath(path)) {
			IOtgFile otgFile = getOtgFileByPath(path);
			if (otgFile != null) {
				exists = true;
			}
		} else {
			File file = new File(path);
			exists = file.exists();
		}
		return exists;
	}

	public boolean isFile(String path) {
		boolean isFile = false;
		if (OtgManager.isUsbFilePath(path)) {
			IOtgFile otgFile = getOtgFileByPath(path);
			// Any USB entry that is not a directory counts as a file.
			if (otgFile != null) {
				isFile = !otgFile.isDirectory();
			}
		} else {
			File file = new File(path);
			if (file.isFile()) {
				isFile = true;
			}
		}
		return isFile;
	}

	/**
	 * An existing folder is left alone; mkdirs then returns false, and the result is ignored.
	 */
	private void createCache(String path) {
		mkdirs(path);
	}

	/**
	 * Sibling "temp" of the app's external cache directory: if that directory is "/x/cache", the
	 * result is "/x/temp". Returns null when no external cache directory exists.
	 */
	public String getTempCachePath() {
		String tempCache = null;
		File appCacheDir = mContext.getApplicationContext().getExternalCacheDir();
		if (appCacheDir != null && appCacheDir.exists()) {
			String cacheRoot = appCacheDir.getParent();
			tempCache = cacheRoot + "/temp";
		}
		return tempCache;
	}

	public void copyFile2Cache(String dstPath, ListItem listitem,
			FileOperationListener listener) {
		List<ListItem> list = new ArrayList<ListItem>();
		list.add(listitem);
		copyFileList2Cache(dstPath, list, listener);
	}

	/**
	 * Stores the listener for MyHandler, ensures the folder exists, empties it, then starts the
	 * copy.
	 */
	public void copyFileList2Cache(String dstPath, List<ListItem> list,
			FileOperationListener listener) {
		mFileOperationListener = listener;
		// Without an external cache dir there is no cache path: nothing is copied.
		if (dstPath == null) {
			listener.copy2CacheDone(new Bundle());
			return;
		}
		createCache(dstPath);
		// Emptied here, not on a thread of its own, which could list and delete the new copies.
		for (ListItem item : generateFileListByPath(dstPath)) {
			// Removes each entry returned by the recursive listing before copyFileList starts.
			FileUtil.deleteFile(new File(item.getCompleteText()), mContext);
		}
		copyFileList(dstPath, list);
	}

	public void copyFileList(String dstPath, List<ListItem> list) {
		// getTempCachePath must be non-null here, because String.startsWith throws on a null
		// argument. A single item copied into the temp cache titles the dialog with its name;
		// everything else uses the generic copying string.
		if (dstPath.startsWith(getTempCachePath()) && list.size() == 1) {
			mProgressDiagEx = new ProgressDiagEx(mContext, list.get(0).getText(), true);
		} else {
			mProgressDiagEx = new ProgressDiagEx(mContext,
					mContext.getString(R.string.File_Copying));
		}
		// Cut mode and category mode come from the globals FileGlobal.bISCUT and
		// bISPASTECATEGORYFILE, so callers must set them first.
		mFileCopyWorker = new FileCopyWorker(FileGlobal.bISCUT);
		mFileCopyWorker.setWorkItems(list);
		mFileCopyWorker.setDstPath(dstPath);
		mFileCopyWorker.setIsCategory(FileGlobal.bISPASTECATEGORYFILE);
		// Handler() binds to the calling thread's Looper, so this must run on a thread that has
		// one. The worker's progress messages arrive there.
		mFileCopyWorker.attachHandler(new MyHandler());
		mFileCopyWorker.setUsbFileSharing(true);

		// Cancelling in the dialog is forwarded to the worker.
		mProgressDiagEx
				.setOnProgressCancel(new ProgressDiag.onProgressCancel() {
					public void onCancel() {
						if (mFileCopyWorker != null) {
							mFileCopyWorker.onCancel();
						}
					}
				});
		mProgressDiagEx.showProgressDiag();
		// The dialog is shown before FBProgressDialog starts the worker.
		FBProgressDialog mFileCopyDlg = new FBProgressDialog(
				mContext, mFileCopyWorker);
		mFileCopyDlg.start();
	}

	/**
	 * A missing path still yields a ListItem, with a null name and zero values. A USB error while
	 * reading the child count or length is logged and leaves that value at 0.
	 */
	public ListItem createListItemByPath(String path) {
		String name = null;
		boolean isDir = false;
		long length = 0;
		long lastModifed = 0;
		int count = 0;
		if (OtgManager.isUsbFilePath(path)) {
			IOtgFile otgFile = getOtgFileByPath(path);
			if (otgFile != null) {
				name = otgFile.getName();
				lastModifed = otgFile.lastModified();
				try {
					if (otgFile.isDirectory()) {
						isDir = true;
						count = otgFile.getChildCount();
					} else {
						length = otgFile.getLength();
					}
				} catch (Exception e) {
					LogUtils.e("FileBrowser", "Get child count error:" + e.toString());
				}
			}
		} else {
			File file = new File(path);
			if (file.exists()) {
				name = file.getName();
				lastModifed = file.lastModified();
				if (file.isDirectory()) {
					isDir = true;
					File[] files = file.listFiles();
					if (files != null) {
						count = files.length;
					}

				} else {
					length = file.length();
				}
			}
		}
		return createListItem(path, name, isDir, length, lastModifed, count);
	}
	
	/**
	 * Returns null for a null file or when reading a value throws, unlike createListItemByPath.
	 */
	public ListItem createListItem(IOtgFile otgFile) {
		ListItem item = null;
		String name = null;
		String path = null;
		boolean isDir = false;
		long length = 0;
		long lastModifed = 0;
		int count =  0 ;
		if (otgFile != null) {
			path = otgFile.getAbsolutePath();
			name = otgFile.getName();
			lastModifed = otgFile.lastModified();
			try {
				if (otgFile.isDirectory()) {
					isDir = true;
					count = otgFile.getChildCount();
				} else {
					length = otgFile.getLength();
				}
				item = createListItem(path, name, isDir, length, lastModifed, count);
			} catch (Exception e) {
				LogUtils.e("FileBrowser", "Get child count error:" + e.toString());
			}
		} 
		return item;
	}
	
	/**
	 * Returns null when the file does not exist; file itself must be non-null.
	 */
	public ListItem createListItem(File file) {
		ListItem item = null;
		String name = null;
		String path = null;
		boolean isDir = false;
		long length = 0;
		long lastModifed = 0;
		int count =  0 ;
		if (file.exists()) {
			path = file.getAbsolutePath();
			name = file.getName();
			lastModifed = file.lastModified();
			if (file.isDirectory()) {
				isDir = true;
				File[] files = file.listFiles();
				if (files != null) {
					count = files.length;
				}
			} else {
				length = file.length();
			}
			
			item = createListItem(path, name, isDir, length, lastModifed, count);
		} 
		return item;
	}

	/**
	 * The default icon comes from the path first and is replaced with the folder icon for
	 * directories. Directories get size 0 and the child count. Files get their length and a MIME
	 * type.
	 */
	public ListItem createListItem(String path, String name, boolean isDir,
			long length, long lastModifed, int count) {
		ListItem item = new ListItem(path, FileBrowserIcon.getInstance(mContext)
				.getDefaultDrawable(path));
		item.setText(name);
		item.setIsDir(isDir);
		item.setTime(lastModifed);
		if (isDir) {
			item.setIcon(mContext.getDrawable(R.drawable.ic_folder_40dp));
			item.setSize(0L);
			item.setCount(count);
		} else {
			item.setSize(length);
			item.setMimeType(FileStr.getMimeType(mContext, path));
		}
		item.setSortLetters(FileSortUtil.getFirstLetter(name));
		return item;
	}

	/**
	 * Post-order listing: every entry inside a directory comes before the directory itself.
	 * Example: "/d" holding subfolder "s" (with "g") and then file "f" gives [g, s, f, d] in
	 * listFiles order. A missing path or a non-directory gives an empty list.
	 */
	public List<ListItem> generateTreeByLrdAlgorithm(String srcPath) {
		List<ListItem> list = new ArrayList<ListItem>();
		if (OtgManager.isUsbFilePath(srcPath)) {
			IOtgFile otgFile = getOtgFileByPath(srcPath);
			if (otgFile != null && otgFile.isDirectory()) {
				IOtgFile[] files = otgFile.listFiles();
				for (IOtgFile tmpOtgFile : files) {
					if (tmpOtgFile != null) {
						if (tmpOtgFile.isDirectory()) {
							list.addAll(generateTreeByLrdAlgorithm(tmpOtgFile
									.getAbsolutePath()));
						} else {
							list.add(createListItem(tmpOtgFile));
						}
					}
				}
				list.add(createListItem(otgFile));
			} 
		} else {
			File srcFile = new File(srcPath);
			if (srcFile != null && srcFile.exists()
					&& srcFile.isDirectory()) {
				File[] files = srcFile.listFiles();
				if (files != null) {
					for (File tmpFile : files) {
						if (tmpFile != null && tmpFile.exists()) {
							if (tmpFile.isDirectory()) {
								list.addAll(generateTreeByLrdAlgorithm(tmpFile
										.getAbsolutePath()));
							} else {
								list.add(createListItem(tmpFile));
							}
						}
					}
					// The local directory is added only when listFiles returned an array.
					list.add(createListItem(srcFile));
				}
			} 
		}
		return list;
	}
	
	/**
	 * Returns the files beneath srcPath, recursing into subfolders. Folders themselves never
	 * appear, so empty folders add nothing. A path to a file yields that one file.
	 */
	public List<ListItem> generateFileListByPath(String srcPath) {
		List<ListItem> list = new ArrayList<ListItem>();
		if (OtgManager.isUsbFilePath(srcPath)) {
			IOtgFile otgFile = getOtgFileByPath(srcPath);
			if (otgFile != null) {
				if (otgFile.isDirectory()) {
					IOtgFile[] files = otgFile.listFiles();
					for (IOtgFile tmpOtgFile : files) {
						if (tmpOtgFile != null && tmpOtgFile.isDirectory()) {
							list.addAll(generateFileListByPath(tmpOtgFile
									.getAbsolutePath()));
						} else {
							list.add(createListItemByPath(tmpOtgFile
									.getAbsolutePath()));
						}
					}
				} else {
					list.add(createListItemByPath(otgFile.getAbsolutePath()));
				}
			}
		} else {
			File srcFile = new File(srcPath);
			if (srcFile.exists()) {
				if (srcFile.isDirectory()) {
					File[] files = srcFile.listFiles();
					if (files != null) {
						for (File tmpFile : files) {
							if (tmpFile.exists()
									&& srcFile.isDirectory()) {
								list.addAll(generateFileListByPath(tmpFile
										.getAbsolutePath()));
							} else {
								list.add(createListItemByPath(tmpFile.getAbsolutePath()));
							}
						}
					}
				} else {
					list.add(createListItemByPath(srcFile.getAbsolutePath()));
				}
			}
		}
		return list;
	}
	

	/**
	 * Each message is read for one key at a time, in a fixed order, and the first key present
	 * wins. Values are strings parsed as int (counts) or long (sizes); a non-numeric value throws
	 * NumberFormatException on the handler's thread.
	 */
	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();

			String string = b.getString("update_current_num");
			if (string != null) {
				int curr = Integer.parseInt(string);
				if (mProgressDiagEx != null) {
					mProgressDiagEx.setTotalCompleteNum(curr);
				}
			} else {
				string = b.getString("update_current_max_size");
				if (string != null) {
					long Max = Long.parseLong(string);
					if (mProgressDiagEx != null) {
						mProgressDiagEx.setCurrentProgressMaxSize(Max);
					}
				} else {
					string = b.getString("update_max_num");
					if (string != null) {
						int Max = Integer.parseInt(string);
						if (mProgressDiagEx != null) {
							mProgressDiagEx.setTotalProgressMaxNum(Max);
						}
					} else {
						string = b.getString("update_current_SIZE");
						if (string != null) {
							long curr = Long.parseLong(string);
							if (mProgressDiagEx != null) {
								mProgressDiagEx.setCurrentCompleteSize(curr);
							}
						} else {
							string = b.getString("update_max");
							if (string != null) {
								long Max = Long.parseLong(string);
								if (mProgressDiagEx != null) {
									mProgressDiagEx.setTotalProgressMaxSize(Max);
								}
							} else {
								string = b.getString("update_value");
								if (string != null) {
									long curr = Long.parseLong(string);
									if (mProgressDiagEx != null) {
										mProgressDiagEx
												.setTotalCompleteSize(curr);
									}
								} else {
									// The last key checked ends the copy: progress display off,
									// then the whole bundle goes to the listener.
									string = b
											.getString(FileOperationModel.COPY_2_CACHE_VOER);
									if (string != null) {
										if (mProgressDiagEx != null) {
											mProgressDiagEx.showProgress(false);
										}
										if (mFileOperationListener != null) {
											mFileOperationListener
													.copy2CacheDone(b);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receives either an empty Bundle, when there is no cache path, or the data of the worker's
	 * final message.
	 */
	public interface FileOperationListener  {
		public void copy2CacheDone(Bundle b);
	}
	
	/**
	 * Null is never a root. A USB path is a root when its device entry reports isRoot. A local
	 * path must equal one of the two global root strings exactly, so a trailing slash makes it
	 * fail.
	 */
	public boolean isRootPath (String path) {
		boolean isRoot = false;
		if (path != null) {
			if (OtgManager.isUsbFilePath(path)){
				IOtgFile otgFile = getOtgFileByPath(path);
				if (otgFile != null && otgFile.isRoot()) {
					isRoot = true;
				}
			} else if (path.equals(FileGlobal.sROOTFOLDER2) || path.equals(FileGlobal.sROOTFOLDER)) {
				isRoot = true;
			}
		}
		return isRoot;
	}
	
	/**
	 * Searches only devices that are permitted and already initialized; unlike getOtgFileByPath,
	 * this does not initialize a device. Each device root is added before its matches whatever the
	 * keyword.
	 */
	public List<ListItem> searchUsbFiles (String keyWord) {
		List<ListItem> list = new ArrayList<ListItem>();
		if (!TextUtils.isEmpty(keyWord)){
			keyWord = keyWord.trim();
			// TextUtils.isEmpty catches null and "", while a whitespace-only keyword becomes ""
			// after trim and also yields an empty list.
			if (!keyWord.equals("")) {
				IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(
						mContext, 0);
				for (IOtgDevice device : otgManager.getDetectedOtgDevices()) {
					if (otgManager.hasPermission(device)
							&& otgManager.isInitialized(device)) {
						try {
							IOtgFile root = device.getRootDirectory();
							int count = 0;
							try {
								if (root.isDirectory()) {
									count = root.getChildCount();
								}
								list.add(createListItem(root.getAbsolutePath(),
										root.getName(), root.isDirectory(),
										root.getLength(), root.lastModified(),
										count));
							} catch (Exception e) {
								LogUtils.e("FileBrowser",
										"Get child count error:" + e.toString());
							}
							list.addAll(searchUsbDirectory(root, keyWord));
						} catch (Exception e) {
							LogUtils.e("FileOperationModel", e.toString());
						}
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Case-sensitive substring match on the name. It recurses into every directory, matched or
	 * not. Errors on a single entry are logged and skipped. A throw from listFiles ends the search
	 * of that device in searchUsbFiles' catch.
	 */
	private List<ListItem> searchUsbDirectory(IOtgFile root, String key) {
		List<ListItem> list = new ArrayList<ListItem>();
		for (IOtgFile otgFile : root.listFiles()) {
			if (otgFile.getName().contains(key)) {
				int count = 0;
				try {
					if (otgFile.isDirectory()) {
						count = otgFile.getChildCount();
					}
					list.add(createListItem(otgFile.getAbsolutePath(),
							otgFile.getName(), otgFile.isDirectory(),
							otgFile.getLength(), otgFile.lastModified(), count));
				} catch (Exception e) {
					LogUtils.e("FileBrowser",
							"Get child count error:" + e.toString());
				}
			}
			if (otgFile.isDirectory()) {
				list.addAll(searchUsbDirectory(otgFile, key));
			}
		}
		return list;
	}
	
	/**
	 * Both clears run on their own threads, so this returns before any file is deleted.
	 */
	public void clearCache () {
		clearDirectory(getTempCachePath());
		clearDirectory(getShareCachePath());
	}
	
	/**
	 * Deletes only the files listed beneath path; the folder structure stays. A null or empty path
	 * does nothing.
	 */
	private void clearDirectory (final String path) {
		if(!TextUtils.isEmpty(path)){
			new Thread(new Runnable() {
				@Override
				public void run () {
					List<ListItem> list = generateFileListByPath(path);
					for (ListItem item : list) {
						File file = new File (item.getCompleteText());
						if (file.exists()) {
							FileUtil.deleteFile(file, mContext);
						}
					}
				}
			}).start();
		}
	}

	public void startToShareFileList(List<ListItem> list) {
		ArrayList<Uri> fn = new ArrayList<Uri>();
		String fullPath;
		int fileSize = list.size();
		String extArea = null;
		boolean bMultiFiles = fileSize > 1;
		for (int i = 0; i < fileSize; i++) {
			fullPath = list.get(i).getCompleteText();
			extArea = FileStr.getMimeType(mContext,fullPath);
			fn.add(FileUtil.getUriToSend(fullPath,mContext));
		}
		Intent intent = new Intent(
				bMultiFiles ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		if (bMultiFiles){
			intent.setType("*/*");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fn);
		} else {
			if (TextUtils.isEmpty(extArea) || extArea.equals("unknown_ext_null_mimeType") || extArea.equals("unknown_ext_mimeType")){
				extArea = "*/*";
			}
			intent.setType(extArea);
			intent.putExtra(Intent.EXTRA_STREAM, fn.get(0));
		}
		// A failure here, such as no app handling the intent, is logged and told, not propagated.
		try {
			mContext.startActivity(intent);
		} catch (Exception e) {
			LogUtils.e("FileBrowser", "File share error:" + e.toString());
			Util.ToastFactory.getToast(mContext, R.string.File_NoSuitableProgramToOpen);
		}
	}
	
	/**
	 * Same layout as getTempCachePath, but named "share"; null when there is no external cache
	 * directory.
	 */
	public String getShareCachePath() {
		String shareCache = null;
		File appCacheDir = mContext.getApplicationContext().getExternalCacheDir();
		if (appCacheDir != null && appCacheDir.exists()) {
			String cacheRoot = appCacheDir.getParent();
			shareCache = cacheRoot + "/share";
		}
		return shareCache;
	}
	
	/**
	 * Synchronized on this model. Returns an empty list unless rootpath is the sdcard root. Icons
	 * pair with FileGlobal.quickDirString by index, so that array may hold at most five names, in
	 * this order.
	 */
	public synchronized List<ListItem> handleQuickDir (String rootpath, boolean mShowHiddenFiles) {
		List<ListItem> list = new ArrayList<ListItem>();
		if (Util.isRootPathOfSdcard(rootpath)) {
			String quickDir[] = FileGlobal.quickDirString;
			Drawable[] quickIcons = { FileBrowserIcon.dMyDownload,
					FileBrowserIcon.dMyPicture, FileBrowserIcon.dMyMusic,
					FileBrowserIcon.dMyBlueTooth, FileBrowserIcon.dMyContact };
			for (int i = 0; i < quickDir.length; i++) {
				String path = rootpath + File.separator + quickDir[i];
				File file = new File(path);
				if (file != null) {
				// The Bluetooth folder is skipped when the device does not support Bluetooth.
				if (file.getName().equals("Bluetooth") && !Util.bSupportBlueTooth()) {
					continue;
				}
				boolean bSuccess = true;
				// Missing quick folders are created; a folder that fails to be created is left out
				// of the list.
				if (!file.exists()) {
					bSuccess = FileUtil.mkdir(file, mContext);
				}
				if (bSuccess) {
					String name = file.getName();
					ListItem item = new ListItem(file.getAbsolutePath(),
							quickIcons[i]);
					item.setText(name);
					item.setTime(file.lastModified());
					item.setIsDir(true);
					item.setQuickDir(true);
					// The count honours the hidden-files flag and private mode, as getChildNumber
					// defines.
					item.setCount(getChildNumber(file, mShowHiddenFiles));
					item.setSortLetters(FileSortUtil.getFirstLetter(name));
					list.add(item);
				}
				}
			}
		}
		return list;
	}
	
	
	/**
	 * Counts children, skipping hidden names unless shown and, in private pattern mode, paths
	 * ending ".prvm". A File is built only to apply isHidden to the name. Example: ".a", "b.prvm",
	 * "c" with hidden files off and private mode on gives 1.
	 */
	public int getChildNumber (IOtgFile otgFile, boolean showHiddenFiles) {
		int count = 0 ;
		File file = null;
		if (otgFile != null && otgFile.isDirectory()){
			for (IOtgFile tem : otgFile.listFiles()) {
				file = new File(tem.getAbsolutePath());
				if ((showHiddenFiles || !file.isHidden())
						&& !(FileGlobal.iPrivateMode == FileGlobal.PRIVATE_MODE_PATTERN_PRIVATE && file
								.getPath().endsWith(".prvm"))) {
					count++;
				}
			}
		}
	
		return count;
	}
	
	/**
	 * A null, missing or non-directory file gives 0; the filters match the USB overload.
	 */
	public int getChildNumber (File file, boolean showHiddenFiles) {
		int count = 0;
		if(file != null && file.exists() && file.isDirectory()){
			File[] files = file.listFiles();
			if (files != null){
				for (int i= 0; i< files.length; i++){
					File temp = files[i];
					if (temp != null && temp.exists()){
						if ((showHiddenFiles || !temp.isHidden())
								&& !(FileGlobal.iPrivateMode == FileGlobal.PRIVATE_MODE_PATTERN_PRIVATE && temp
										.getPath().endsWith(".prvm"))) {
							count++;
						}
					}
				}
			}
		} 
		return count;
	}
	
	/**
	 * Throws for a path that is not a USB path. Returns false when no device matches the root or
	 * the device lacks permission.
	 */
	public boolean hasPermission(String path) throws Exception {
		if (!OtgManager.isUsbFilePath(path)){
			throw new Exception("The path is not the USB file path:" + path);
		}
		boolean hasPermission = false;
		IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(
				mContext, 0);
		IOtgDevice otgDevice = otgManager.getOtgDeviceByRootPath(OtgManager.extractRootPath(path));
		if (otgDevice != null){
			if (otgManager.hasPermission(otgDevice)) {
				hasPermission = true;
			}
		}
		return hasPermission;
	}
	
	/**
	 * A null or empty path returns false before any lookup; USB deletion goes through OtgModel.
	 */
	public boolean deleteFile(String path) {
		if (TextUtils.isEmpty(path)){
			return false;
		}
		boolean delete = false;
		if (OtgManager.isUsbFilePath(path)) {
			OtgModel otgModel = new OtgModel(mContext);
			delete = otgModel.deleteFile(path);
		} else {
			delete = FileUtil.deleteFile(new File(path), mContext);
		}
		return delete;
	}
	
}
