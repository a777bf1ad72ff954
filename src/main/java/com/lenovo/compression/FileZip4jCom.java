/*
 * Reads zip archives through zip4j for a file browser: it lists entries as a folder tree, sums
 * entry sizes and extracts entries to a folder or to a temporary directory, while the compression
 * overrides do no work. initUnCompression opens the archive. The first unCompressionList call
 * scans its headers once into zipFileElementList, mList and zipRootPathList, and later listing,
 * size and extraction calls reuse these. unCompressionSubFile and unCompressionOpenFile pick
 * matching entries and store the header and target path in mFileHeader and mItemPath. They then
 * call unCompressionNext, which copies that one entry, reports progress to the worker and reports
 * errors through the handler and FileZip4jWorker.isError.
 */
package com.lenovo.compression;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;

import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.util.FileBrowserIcon;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileOperation;
import com.lenovo.common.util.FileUtil;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.exception.ZipExceptionConstants;
import net.lingala.zip4j.model.FileHeader;

public class FileZip4jCom extends FileCompressionBase {

	private ZipFile mZipFile;
	private FileHeader mFileHeader;
	/**
	 * Receives the current entry's name and uncompressed size from unCompressionNext; set only
	 * through setWorker.
	 */
	private FileZip4jWorker mFileZip4jWorker;
	private Handler handler;

	/**
	 * Cache of the archive headers in archive order, built by the first unCompressionList call and
	 * null until then; unCompressionSubFile and unCompressionSubFileSize read it without a null
	 * check, so it must be built first.
	 */
	private List<zipFileElement> zipFileElementList;
	/**
	 * Root listing: files whose name has no '/', with the top-level folders put in front of them
	 * by addList.
	 */
	private List<ListItem> zipRootPathList;
	/**
	 * Distinct parent folder paths of all entries, without a trailing '/', filled by cutStr; for
	 * example "a/b/c.txt" adds "a/b" and "a".
	 */
	private List<String> mList = new ArrayList<String>();

	/**
	 * Set by initCompression or initUnCompression; receives byte progress, sub-folder progress and
	 * each finished path.
	 */
	private FileZip4jWorker mWorker;

	public void setWorker(FileZip4jWorker worker) {
		this.mFileZip4jWorker = worker;
	}

	/**
	 * One archive entry: its raw name from the header (directory names keep their trailing '/'),
	 * the header time, and the header used for extraction.
	 */
	class zipFileElement {
		String filePath;
		long time;
		FileHeader fileHeader;
	}

	public FileZip4jCom(Context context) {
		super();
		this.mContext = context;
	}

	public boolean initCompression(String compressionPath, String srcPath,
			FileZip4jWorker worker) {
		try {
			mWorker = worker;
			FileOutputStream out = new FileOutputStream(compressionPath);
			out.close();
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Returns false when no archive is open or when zip4j throws while checking.
	 */
	@Override
	public boolean getIsEncrypted() {
		boolean flag = false;
		try {
			if (mZipFile != null) {
				flag = mZipFile.isEncrypted();
			}
		} catch (ZipException e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Opens the archive at zippath and keeps the path for listing; returns false if zip4j throws,
	 * and mZipFile is then left as it was.
	 */
	public boolean initUnCompression(String zippath, FileZip4jWorker worker) {
		boolean bResult = true;
		this.mWorker = worker;
		try {
			mUnCompressionPath = zippath;

			mZipFile = new ZipFile(zippath);

			Util.getFileEncoding(zippath);
		} catch (Exception e) {
			bResult = false;
		}

		return bResult;
	}

	/**
	 * Needs mZipFile opened by initUnCompression; the password is passed on only when the archive
	 * is encrypted and pwd is neither null nor empty.
	 */
	public void setPassword(String pwd) {
		try {
			if (mZipFile.isEncrypted() && (pwd != null) && !pwd.equals("")) {
				mZipFile.setPassword(pwd);
			}
		} catch (ZipException e) {
			e.printStackTrace();
		}
	}

	public void setHandler(Handler mHandler) {
		this.handler = mHandler;
	}

	/**
	 * Sums uncompressed sizes over all headers, directories included; if the headers cannot be
	 * read, num and size are returned as 0.
	 */
	@Override
	public unZipSizeData getUnCompressionItemsSize() {
		List<FileHeader> fileHeaderList = null;
		FileHeader mFileHeader = null;

		long size = 0;
		int num = 0;
		unZipSizeData data = new unZipSizeData();
		try {
			fileHeaderList = mZipFile.getFileHeaders();
		} catch (ZipException e) {
			e.printStackTrace();
			return data;
		}
		for (int i = 0; i < fileHeaderList.size(); i++) {
			mFileHeader = fileHeaderList.get(i);
			size += mFileHeader.getUncompressedSize();
			num++;
		}
		data.num = num;
		data.size = size;
		return data;
	}

	@Override
	public void reInit() {
		if (mZipFile != null) {

		}
	}

	@Override
	boolean compressionfile(String srcFile) {
		return false;
	}

	@Override
	boolean compressionFolder(String srcFile) {
		return false;
	}

	@Override
	void compressionOver() {

	}

	@Override
	boolean unCompressionhasMoreElements() {
		return false;
	}

	@Override
	String getNextPath() {
		return null;
	}

	@Override
	long getUnCompressionNextSize() {
		return 0;
	}

	/**
	 * Extracts the entry in mFileHeader to mItemPath and returns how many items it created: for
	 * "a/b/c.txt" with a/b missing, the parent folder and the file give 2, and an already existing
	 * directory entry gives 0.
	 */
	@Override
	int unCompressionNext() {
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		int num = 0;
		BufferedInputStream fis = null;
		BufferedOutputStream fes = null;

		if (mFileHeader.isDirectory()) {
			if (!new FileOperationModel(mContext).isExists(mItemPath)) {
				FileOperation.newDir(mItemPath, mContext);
				num++;
			}
		} else {
			// The parent folder is created first so that the output stream below can open the
			// file.
			String fileDir = mItemPath
					.substring(0, mItemPath.lastIndexOf("/"));
			if (!new FileOperationModel(mContext).isExists(fileDir)) {
				num++;
				FileOperation.newDir(fileDir, mContext);
			}
			try {
				if (mFileZip4jWorker != null) {
					mFileZip4jWorker.updateUnzipFileName(FileOperation
							.getName(mItemPath));
					mFileZip4jWorker.updateUnzipFileSize(mFileHeader
							.getUncompressedSize());
				}

				File file = new File(mItemPath);
				inputStream = mZipFile.getInputStream(mFileHeader);
				if (inputStream != null)
					fis = new BufferedInputStream(inputStream);
				// Writes directly when the file is writable, and otherwise through the storage
				// access framework: a DocumentFile on Android 5 and up, else a content Uri on
				// KitKat. If none of these applies, outputStream stays null and nothing is copied,
				// but num still counts the file.
				if (FileUtil.isWritable(file)) {
					outputStream = new FileOutputStream(file);
				} else if (FileUtil.isAndroid5()) {
					DocumentFile document = FileUtil.getDocumentFile(file,
							false, true, mContext);
					if (document != null) {
						outputStream = (FileOutputStream) mContext
								.getApplicationContext().getContentResolver()
								.openOutputStream(document.getUri());
					}
				} else if (FileUtil.isKitkat()) {
					Uri uri = FileUtil.getUriFromFile(file.getAbsolutePath(),
							mContext);
					if (uri != null)
						outputStream = (FileOutputStream) mContext
								.getApplicationContext().getContentResolver()
								.openOutputStream(uri);
				}
				// The descriptor is kept so the data can be synced to storage after the buffered
				// stream is flushed.
				FileDescriptor fd = null;
				if (outputStream != null) {
					fd = outputStream.getFD();
					fes = new BufferedOutputStream(outputStream);
					int bRead = 0;
					byte BUFF[] = new byte[20480];
					bRead = fis.read(BUFF);
					// A first read result of -2 or less sets isEncrypted, which skips the loop and
					// has the file deleted below.
					if (bRead <= -2) {
						isEncrypted = true;
					}
					// Copies in 20480-byte chunks until the end of the stream, a cancel, or the
					// encrypted flag.
					while (bRead != -1 && !bIsCancel && !isEncrypted) {
						try {
							fes.write(BUFF, 0, bRead);
							bRead = fis.read(BUFF);
							if (mWorker != null) {
								mWorker.updateCompleteSize(bRead);
							}
						} catch (Exception e) {
							// A failed write or read is passed on as an IOException, so the
							// partial file is removed below.
							throw new IOException(e);
						}
					}
					if (fes != null) {
						fes.flush();
					}
					// sync forces the written bytes onto the device before the stream is closed.
					if (fd != null) {
						fd.sync();
					}
					outputStream.close();
					outputStream = null;
				}
				// A cancelled or encrypted copy leaves a partial file behind, so that file is
				// removed.
				if (bIsCancel || isEncrypted) {
					file.delete();
				}
				num++;
			} catch (ZipException e) {
				// An AES archive tells a wrong password here; it is told like a failed read below.
				if (e.getCode() == ZipExceptionConstants.WRONG_PASSWORD) {
					handler.sendEmptyMessage(10);
					FileZip4jWorker.isError = true;
				} else {
					FileZip4jWorker.isError = true;
				}
				e.printStackTrace();
			} catch (IOException e) {
				// The handler must have been set by setHandler; the partial file is deleted so
				// that no truncated entry stays on disk.
				handler.sendEmptyMessage(10);
				File filedel = new File(mItemPath);
				if (filedel.exists()) {
					filedel.delete();
				}
				FileZip4jWorker.isError = true;
				e.printStackTrace();
			} finally {
				// Each stream is closed only if it was opened; a failure while closing is only
				// logged.
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (outputStream != null) {
						outputStream.close();
					}
					if (fes != null) {
						fes.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The path is reported for directories and files alike, even after a failed copy.
		if (mWorker != null) {
			mWorker.updateUnzipPath(mItemPath);
		}
		return num;
	}

	@Override
	void unCompressionOver() {

	}

	/**
	 * Extracts every entry at or under filePath into unCompressionFolder, keeping each entry's own
	 * path. Directory names lose their trailing '/' before matching, so for "docs" the entries
	 * "docs/" and "docs/a.txt" match but "docsx.txt" does not, because the character after the
	 * prefix must be '/'. A filePath that ends in '/' matches on the prefix alone.
	 */
	@Override
	void unCompressionSubFile(String filePath, int size) {
		int len = filePath.length();
		int len2;
		String fp;
		for (int i = 0; i < zipFileElementList.size(); i++) {
			if (bIsCancel)
				break;
			if (zipFileElementList.get(i).fileHeader.isDirectory()) {
				fp = zipFileElementList.get(i).filePath;
				fp = fp.substring(0, zipFileElementList.get(i).filePath
						.length() - 1);

			} else {
				fp = zipFileElementList.get(i).filePath;
			}
			len2 = fp.length();
			if (len <= len2) {
				String tmp = fp.substring(0, len);
				if (filePath.equals(tmp) && (len == len2 || filePath.endsWith("/")
						|| fp.charAt(len) == '/')) {
					mFileHeader = zipFileElementList.get(i).fileHeader;
					String entryName = mFileHeader.getFileName();
					String itemPath = unCompressionFolder + "/" + entryName;
					// Entries whose name resolves outside unCompressionFolder, for example through
					// "..", are skipped.
					if (!isInsideFolder(unCompressionFolder, itemPath)) {
						continue;
					}
					mItemPath = itemPath;
					if (mWorker != null) {
						// The progress value is the index in the full entry list, not a count of
						// matched entries.
						mWorker.setUnzipSubDirProgress(i);
					}
					unCompressionNext();
				}
			}
		}
	}

	/**
	 * Extracts the one non-directory entry whose name equals filePath and returns its path, which
	 * is the entry name appended to FileGlobal.temporaryDirPath with no separator added. Returns
	 * null when the list is not built, nothing matches, the name resolves outside the temporary
	 * folder, or the search is cancelled.
	 */
	@Override
	String unCompressionOpenFile(String filePath) {
		String tmpFilePath = null;
		if (zipFileElementList != null) {
			for (int i = 0; i < zipFileElementList.size(); i++) {
				if (bIsCancel)
					break;
				if (!zipFileElementList.get(i).fileHeader.isDirectory()) {
					String fp = zipFileElementList.get(i).filePath;
					if (filePath.equals(fp)) {
						mFileHeader = zipFileElementList.get(i).fileHeader;
						String entryName = mFileHeader.getFileName();
						String itemPath = new String(FileGlobal.temporaryDirPath
								+ entryName);
						if (!isInsideFolder(FileGlobal.temporaryDirPath, itemPath)) {
							break;
						}
						tmpFilePath = itemPath;
						mItemPath = tmpFilePath;
						unCompressionNext();
						break;
					}
				}
			}
		}
		return tmpFilePath;
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. A separator is
	 * added to the base before the prefix test so that "/out2/x" is not taken as inside "/out";
	 * the base itself counts as inside, and a resolution failure returns false.
	 */
	private static boolean isInsideFolder(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Adds a root item only for a file whose name has no '/'; folders at the root come from mList
	 * through addList.
	 */
	private void addZipRootPathList(zipFileElement zfe) {

		if (!zfe.fileHeader.isDirectory()) {
			String fp = zfe.filePath;
			String abstractPath = null;
			Drawable dDirectory = null;
			dDirectory = FileBrowserIcon.getInstance(mContext)
					.getDefaultDrawbleForFile(fp);
			ListItem listItem = null;
			int len2;
			len2 = fp.indexOf('/');
			if (len2 == -1) {
				abstractPath = new String(mUnCompressionPath + "/" + fp);
				listItem = new ListItem(abstractPath, dDirectory);
				listItem.setText(fp);
				listItem.setIsDir(zfe.fileHeader.isDirectory());
				listItem.setTime(zfe.fileHeader.getLastModFileTime());
				zipRootPathList.add(listItem);
			}
		}
	}

	/**
	 * Lists the files directly inside folder filePath: for "docs", the entry "docs/a.txt" shows as
	 * "a.txt", while "docs/sub/b.txt" is left out because the rest of its name still holds a '/'.
	 * Directory entries are not listed here, because addList adds the subfolders.
	 */
	private List<ListItem> findPathList(String filePath) {
		String fp;
		Drawable dDirectory = null;
		int len;
		List<ListItem> pathList = new ArrayList<ListItem>();
		len = filePath.length();
		int len2 = 0;
		for (int i = 0; i < zipFileElementList.size(); i++) {
			if (bIsCancel)
				break;
			if (zipFileElementList.get(i).fileHeader.isDirectory()) {
				fp = zipFileElementList.get(i).filePath.substring(0,
						zipFileElementList.get(i).filePath.length() - 1);
				dDirectory = FileBrowserIcon.dDirectory;
			} else {
				fp = zipFileElementList.get(i).filePath;
				dDirectory = FileBrowserIcon.getInstance(mContext)
						.getDefaultDrawbleForFile(fp);
				ListItem listItem = null;
				len2 = fp.length();
				if (!filePath.equals(fp)) {
					if (len < len2) {
						String tmp = fp.substring(0, len);
						if (filePath.equals(tmp) && fp.charAt(len) == '/') {
							fp = fp.substring(len + 1, len2);

							String abstractPath = null;
							if (fp.indexOf('/') == -1) {
								abstractPath = new String(mUnCompressionPath
										+ "/" + zipFileElementList.get(i).filePath);
								listItem = new ListItem(abstractPath, dDirectory);
								listItem.setIsDir(zipFileElementList.get(i).fileHeader
										.isDirectory());
								listItem.setText(fp);
								listItem.setTime(zipFileElementList.get(i).time);
								pathList.add(listItem);
							}
						}
					}
				}
			}
		}
		return pathList;
	}

	/**
	 * Adds folder items from mList in front of list, so folders come before files. For "/" it
	 * takes the paths with no '/', and otherwise the paths of the form path + "/" + name with no
	 * further '/'. Each folder's time is the archive file's own modification time.
	 */
	private void addList(String path, List<ListItem> list) {
		ListItem listItem = null;
		if (path.equals("/")) {
			for (int i = 0; i < mList.size(); i++) {
				if (mList.get(i).indexOf("/") == -1) {
					String temp = mList.get(i);

					String abstractPath = mUnCompressionPath + "/" + mList.get(i);
					listItem = new ListItem(abstractPath,
							FileBrowserIcon.dDirectory);
					listItem.setIsDir(true);
					listItem.setText(temp);
					listItem.setTime(new File(mUnCompressionPath).lastModified());
					// Inserting at index 0 also reverses mList's order among the folders.
					list.add(0, listItem);
				}
			}
		} else {
			for (int i = 0; i < mList.size(); i++) {
				if (mList.get(i).startsWith(path + "/")) {
					String fp = mList.get(i);
					int len = path.length();
					int len2 = fp.length();
					if (!path.equals(fp)) {
						if (len < len2) {

							String tmp = fp.substring(0, len);
							if (path.equals(tmp)) {
								fp = fp.substring(len + 1, len2);

								if (fp.indexOf('/') == -1) {

									String abstractPath = mUnCompressionPath + "/" + mList.get(i);
									listItem = new ListItem(abstractPath,
											FileBrowserIcon.dDirectory);
									listItem.setIsDir(true);
									listItem.setText(fp);
									listItem.setTime(new File(mUnCompressionPath)
											.lastModified());
									list.add(0, listItem);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds each ancestor of str to mList by cutting at the last key and then recursing on the
	 * rest: "a/b/c.txt" gives "a/b" and then "a". Recursion stops at a path already present,
	 * because its ancestors were added along with it.
	 */
	private void cutStr(String str, String key) {
		if (str.indexOf(key) != -1) {
			String temp = str.substring(0, str.lastIndexOf(key));
			if (!mList.contains(temp)) {
				mList.add(temp);
				if (temp.indexOf(key) != -1) {
					cutStr(temp, key);
				}
			}
		}
	}

	/**
	 * Returns the items directly inside filePath, with "/" as the root, or null for a null path.
	 * Only the first call scans the headers; later calls reuse the cached lists. The root call
	 * returns the cached list object itself, so all callers share it.
	 */
	@Override
	public List<ListItem> unCompressionList(String filePath) {
		FileHeader fileHeader = null;
		List<ListItem> list = null;
		if (filePath == null) {
			return list;
		}
		if (zipFileElementList == null) {
			zipFileElementList = new ArrayList<zipFileElement>();
			zipRootPathList = new ArrayList<ListItem>();
			reInit();
			try {
				// Opens the archive here from mUnCompressionPath if initUnCompression has not
				// opened it.
				if (mZipFile == null) {
					mZipFile = new ZipFile(mUnCompressionPath);
				}

				List<FileHeader> fileHeaderList = mZipFile.getFileHeaders();

				for (int i = 0; i < fileHeaderList.size(); i++) {
					if (bIsCancel)
						break;
					fileHeader = fileHeaderList.get(i);
					zipFileElement zfe = new zipFileElement();
					zfe.fileHeader = fileHeader;
					zfe.filePath = zfe.fileHeader.getFileName();
					zfe.time = zfe.fileHeader.getLastModFileTime();
					// collect every parent directory of the entry
					String str = new String(zfe.filePath);
					cutStr(str, "/");
					zipFileElementList.add(zfe);
					addZipRootPathList(zfe);
				}
			} catch (ZipException e) {
				e.printStackTrace();
			}
			this.addList(filePath, zipRootPathList);
		}

		if (filePath.equals("/")) {
			list = zipRootPathList;
		} else {
			list = this.findPathList(filePath);
			this.addList(filePath, list);
		}

		return list;
	}

	/**
	 * Sums the uncompressed size and counts the entries at or under filePath, using the same
	 * prefix matching as unCompressionSubFile but without the folder check; directory entries
	 * count as items too.
	 */
	@Override
	unZipSizeData unCompressionSubFileSize(String filePath) {
		FileHeader fileHeader = null;
		long size = 0;
		int num = 0;
		unZipSizeData lRet = new unZipSizeData();

		int len = filePath.length();
		for (int i = 0; i < zipFileElementList.size(); i++) {
			if (bIsCancel)
				break;
			String fp = null;
			if (zipFileElementList.get(i).fileHeader.isDirectory()) {
				fp = zipFileElementList.get(i).filePath;
				fp = fp.substring(0, zipFileElementList.get(i).filePath
						.length() - 1);

			} else {
				fp = zipFileElementList.get(i).filePath;
			}
			int len2 = fp.length();
			if (len <= len2) {
				String tmp = fp.substring(0, len);
				if (filePath.equals(tmp) && (len == len2 || filePath.endsWith("/")
						|| fp.charAt(len) == '/')) {
					fileHeader = zipFileElementList.get(i).fileHeader;
					size += fileHeader.getUncompressedSize();
					num++;
				}
			}
		}
		lRet.size = size;
		lRet.num = num;
		return lRet;
	}
}
