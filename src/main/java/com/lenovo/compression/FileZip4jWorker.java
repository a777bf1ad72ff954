/*
 * Compresses chosen files and folders into a zip archive with Zip4j, or lists, extracts fully,
 * extracts chosen entries of, or opens one entry of an existing archive, reporting progress and
 * results through mHandler. The bIsZip flag given to the constructor picks the branch in work:
 * compression runs doStartZip under a partial wake lock, while the other branch first builds the
 * FileZip4jCom helper in unZipInit and then lets mZipFun choose the operation. Callers set the
 * items, destination, name, password and operation before work runs, since work returns at once
 * when mDestPath is null and setZipOperation reads mItems. Cancel and background requests arrive
 * as atomic flags that the copy loops poll, and onFinish turns the flags left behind into one
 * bundle message.
 */
package com.lenovo.compression;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.util.FBProgressWorker;
import com.lenovo.common.util.FileEx;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileOperation;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.FileUtil;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.MediaStoreHelper;
import com.lenovo.common.util.MultiMediaStoreHelper;
import com.lenovo.common.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.exception.ZipExceptionConstants;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.unzip.UnzipUtil;
import net.lingala.zip4j.util.Zip4jConstants;

public class FileZip4jWorker extends FBProgressWorker {

	/**
	 * Running entry counter: startUpdateProgressValue1by1 sets it to 1, and it then rises once per
	 * zipped file, once per non-empty folder and once per existing file the user chose not to
	 * overwrite.
	 */
	private  int mItemCount;
	private List<ListItem> mItems;
	private Context mContext;

    /**
     * Filled by the listing calls; getResultList hands it out only for listFun.
     */
    private List<ListItem> mResultList = null;
	private String mZipName;
	private String mDestPath;
	/**
	 * Byte total for the progress bar. getItemSize builds it while zipping; extraction replaces it
	 * with the size reported by FileZip4jCom.
	 */
	private long mTotalSize = 0;
	/**
	 * Entry total from getItemSize: one for each file and, for each folder, the count returned by
	 * getSizeFromFolder.
	 */
	private int mMaxEntry;
	/**
	 * Bytes done across the whole job, as opposed to mCurrentCompleteSize, which covers only the
	 * current entry.
	 */
	private long mCompleteSize = 0;
	/**
	 * Read after alertUserAndWait returns. Once bIsAsked is true, the stored answer applies to
	 * every later conflict without asking again.
	 */
	public boolean bAutoOverwrite = true;
	public  boolean bIsAsked;
	/**
	 * Set by any extraction failure. onFinish checks it before the operation type, so a failure
	 * outranks the normal result, and onFinish clears it after reporting.
	 */
	private boolean bIsFaildFile = false;
	private boolean bIsZipSuccess = false;
	private boolean bIsEncrypted = false;
	/**
	 * True while a password is awaited. The worker thread polls it every 10 ms until
	 * setIsEnterPwd(false) or a cancel arrives; volatile makes a write from another thread visible
	 * to that loop.
	 */
	private volatile boolean bIsEnterPwd = false;
	/**
	 * Bytes of the entry now being processed; updateProgressText resets it to 0 whenever a new
	 * name is shown.
	 */
	private long mCurrentCompleteSize = 0;
	/**
	 * Static, so it is shared by every instance; continueOpenFile reads it and clears it.
	 */
	public static boolean isError = false;

	private zipOperation mZipFun = zipOperation.zipUnknow;

	/**
	 * Parent folder of the top-level folder being zipped; getRelativePath strips it from paths so
	 * entry paths keep the folder's own name.
	 */
	private String relativeRootPath;
	private String password;
	private MultiMediaStoreHelper.CopyMediaStoreHelper copyMediaStoreHelper;

	private FileZip4jCom mFileZip4jCom;
	private String mOpenFilePath;
	private ZipOutputStream outputStream;
	/**
	 * Opened by initUnZipFile, or lazily by ExtractAllFilesWithInputStreams when still null.
	 */
	private ZipFile zFile;
	private ZipParameters parameters;

	public enum zipOperation {
		zipFun,
		unZipFun,
		listFun,
		unZipSubDir,
		openFile,
		zipUnknow
	}

	/**
	 * Fair semaphore created with zero permits, so a first acquire blocks until some release.
	 */
	protected Semaphore mSemaphore = new Semaphore(0, true);

	/**
	 * Sets state 1, sends an "unzip_alert" bundle with an empty value and blocks in
	 * waitUntilFinish. Callers read bAutoOverwrite right after this returns, so the user's answer
	 * has to be stored before the wait ends.
	 */
	public void alertUserAndWait() {
		setState(1);
		sendBundle("unzip_alert", "");
		waitUntilFinish();
	}

	/**
	 * 20 * 1024 = 20480-byte read buffer used for extraction; the compression loops use their own
	 * 4096-byte buffers.
	 */
	private final int BUFF_SIZE = 20 * 1024;
	private boolean mIsZipCancel = false;
	private AtomicBoolean mCancelAtomic = new AtomicBoolean(false);
	private AtomicBoolean mBackgroudAtomic = new AtomicBoolean(false);
	private boolean bIsZip = false;

	/**
	 * The list is created here so that setZipOperation can clear it on its first call.
	 */
	public FileZip4jWorker(boolean isZip) {
		bIsZip = isZip;
		mZipFunPathList = new ArrayList<>();
	}

	/**
	 * Walks mItems until a cancel. A file adds one entry and its size, and a folder adds
	 * getSizeFromFolder's count, which adds nested file sizes itself. Example: a 100-byte file
	 * plus a folder holding two 10-byte files gives mMaxEntry 1 + 3 = 4 and mTotalSize 120.
	 */
	public void getItemSize()
	{
		int i = 0;
		while ((i < mItems.size()) && (!this.isCancel())) {
			ListItem mListItem = mItems.get(i);
			if (mListItem.getIsDir()) {
				this.mMaxEntry += getSizeFromFolder(mListItem.getCompleteText());
			} else {
				this.mMaxEntry += 1;
				this.mTotalSize += mItems.get(i).getSize();
			}
			i++;
		}
	}

	/**
	 * Counts the folder itself plus every file below it, recursing into subfolders, and adds file
	 * sizes to mTotalSize as a side effect. It returns 0 when cancelled before starting, and 1 for
	 * an empty or unlistable folder. Example: folder a holding file x and subfolder b with file y
	 * gives 1 + 1 + (1 + 1) = 4.
	 */
	private int getSizeFromFolder(String fileRoot)
	{

		int count = 0;
		String sonPath;
		if (!isCancel()) {
			count ++;
			List<FileEx.fileInfo> sonList = FileOperation.list2(fileRoot,false);
			if(sonList != null && sonList.size()>0){
				for(int k = 0; k< sonList.size(); k++){
					if(isCancel()){
						break;
					}
					FileEx.fileInfo fileInfo = sonList.get(k);
					sonPath = fileInfo.filePath;

					if (!fileInfo.bIsDir) {
						count ++;
						mTotalSize += fileInfo.fileSize;
					} else {
						count += getSizeFromFolder(sonPath);
					}	
				}
			}
		}
		return count;

	}

	public void setZipName(String zipName)
	{
		mZipName = zipName;
	}

	public void setDestPath(String destPath)
	{
		mDestPath = destPath;
	}

	public void setPassWord(String password)
	{
		this.password = password;
	}

	/**
	 * Sets both this worker's flag and the helper's flag, so loops here and inside FileZip4jCom
	 * both stop.
	 */
	@Override
	public void onCancel()
	{
		if (mCancelAtomic != null) {
			mCancelAtomic.set(true);
		}
		if (mFileZip4jCom != null) {
			mFileZip4jCom.setCancel(true);
		}
	}

	public boolean isBackgroud()
	{
		boolean bResult = false;
		if (mBackgroudAtomic != null) {
			bResult = mBackgroudAtomic.get();
		}

		return bResult;
	}

	public boolean isCancel()
	{
		boolean bResult = false;
		if (mCancelAtomic != null) {
			bResult = mCancelAtomic.get();
		}

		return bResult;
	}

	@Override
	public void onBackgroud()
	{
		if (mBackgroudAtomic != null) {
			mBackgroudAtomic.set(true);
		}
	}

	/**
	 * Runs after work. For compression it reports success with the destination folder, or failure
	 * as "cancel" or "failed". For other operations it sends one bundle keyed by the operation,
	 * with failure taking precedence and "ErrorPwd" replacing the path when the archive is
	 * encrypted.
	 */
	@Override
	public void onFinish()
	{
		Bundle bundle = new Bundle();
		if(bIsZip){
			if (bIsZipSuccess) {
				// buildDestinationZipFilePath also creates the destination folder, and here it
				// gives the full archive path to highlight.
				FileGlobal.sFileHighLightPath = buildDestinationZipFilePath(mDestPath);
				bundle.putString("update_zipSuccess", mDestPath);
				Message m = mHandler.obtainMessage();
				m.setData(bundle);
				mHandler.sendMessage(m);
			}else{
				if (mIsZipCancel) {
					bundle.putString("update_zipFail", "cancel");
				}else{
					bundle.putString("update_zipFail", "failed");
				}
				Message m = mHandler.obtainMessage();
				m.setData(bundle);
				mHandler.sendMessage(m);
			}
		}else{
			// The cancel state is captured before both flags are cleared, so the listing and
			// open-file reports still see it and the worker can run again afterwards.
			boolean bIsCancel = isCancel();
			if (isCancel()) {
				mCancelAtomic.set(false);
				mFileZip4jCom.setCancel(false);
			}
			if (bIsFaildFile) {
				if (bIsEncrypted) {
					bundle.putString("update_unzipFail","ErrorPwd");
				}else{
					bundle.putString("update_unzipFail", mDestPath);
				}
			}else if (mZipFun == zipOperation.unZipFun) {
				if (!bIsEnterPwd) {//input pwd cancel don't show.
					bundle.putString("update_unzipover", mDestPath);
				}
			}else if (mZipFun == zipOperation.listFun) {
				if(bIsCancel){
					bundle.putString("update_unzipfunlistover", "cancel");
				}else{
					bundle.putString("update_unzipfunlistover", mDestPath);
				}
			}else if (mZipFun == zipOperation.unZipSubDir) {
				bundle.putString("update_unzipfunsubtover", mDestPath);
			}else if (mZipFun == zipOperation.openFile) {
				if(bIsCancel || bIsEncrypted){
					bundle.putString("update_unzipfunopentover", "cancel");
				}else{
					bundle.putString("update_unzipfunopentover", mOpenFilePath);
				}
			}
			bIsFaildFile = false;

			Message m = mHandler.obtainMessage();
			m.setData(bundle);
			mHandler.sendMessage(m);
		}
	}

	public void setIsEnterPwd(boolean isEnterPwd){
		bIsEnterPwd = isEnterPwd;
	}

	private List<String> mZipFunPathList;
	/**
	 * Turns each chosen path into a path inside the archive by cutting off the archive path,
	 * mItems.get(0), plus one separator; the archive path itself becomes "/". Example: archive
	 * /sdcard/a.zip and chosen /sdcard/a.zip/dir/f.txt give "dir/f.txt". setWorkItems must come
	 * first.
	 */
	public void setZipOperation(zipOperation zipFunction,List<ListItem> fpList,List<ListItem> listItem){
		mZipFun = zipFunction;
		mZipFunPathList.clear();
		for(int i=0;i<fpList.size();i++){
			String fp = fpList.get(i).getCompleteText();
			if(fp.equals(mItems.get(0).getCompleteText())){
				String zipPath = "/";
				mZipFunPathList.add(zipPath);
			}else{
				String zipPath = fp.substring(mItems.get(0).getCompleteText().length()+1, fp.length());
				mZipFunPathList.add(zipPath);
			}
		}
	}

	public void setWorkItems(List<ListItem> items)
	{
		// For the extracting operations, the first item of this list is the archive.
		this.mItems = Util.cloneNewFileList(items);
	}

	public void startUpdateProgressValue1by1() {
		// Starts at 1, so the first entry reports as number 1.
		mItemCount = 1;
	}

	public void updateProgressMax(int max) {
		// Each progress wrapper does nothing once onBackgroud has set the flag.
		if (!mBackgroudAtomic.get()) {
			super.updateProgressMax(max);
		}
	}

	public void updateProgressMaxNum(int max) {
		if (!mBackgroudAtomic.get()) {
			super.updateProgressMaxNum(max);
		}
	}

	public void updateCurrentNum(int max) {
		if (!mBackgroudAtomic.get()) {
			super.updateCurrentNum(max);
		}
	}

	public void updateCurrentSize(long max) {
		if (!mBackgroudAtomic.get()) {
			super.updateCurrentSize(max);
		}
	}

	public void updateCurrentMaxSize(long max) {
		if (!mBackgroudAtomic.get()) {
			super.updateCurrentMaxSize(max);
		}
	}

	public void updateProgressText(String text) {
		if (!mBackgroudAtomic.get()) {
			// Resetting here makes each newly shown name start its per-entry byte count at 0; in
			// the background the reset is skipped as well.
			mCurrentCompleteSize = 0;
			super.updateProgressText(text);
		}
	}

	public void updateProgressValue() {
		if (!mBackgroudAtomic.get()) {
			updateProgressValue(mItemCount);
		}
	}


	public void updateProgressValue(int value) {
		if (!mBackgroudAtomic.get()) {
			super.updateProgressValue(value);
		}
	}


	public void updateProgressValueMax() {
		if (!mBackgroudAtomic.get()) {
			// Jumps the progress value to the full entry count.
			updateProgressValue(mMaxEntry);
		}
	}

	private PowerManager.WakeLock mWakeLock;
	/**
	 * Partial wake lock keeps the CPU running while the screen is off during compression. It is
	 * created only once and only when mContext is set, which work does before calling.
	 */
	private void acquireWakeLock()
    {
        if (mWakeLock == null && mContext != null) {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FileBrowserZipWakeLock");
            mWakeLock.acquire();
        }
    }
    
    private void releaseWakeLock()
    {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            // Cleared so a later acquire builds a new lock.
            mWakeLock.release();
            mWakeLock = null;
        }
    }
	
	/**
	 * mContext is stored before any branch, because the wake lock, helper and file utilities all
	 * use it.
	 */
	public void work(Context context) {
		super.work(context);

		mContext = context;
		if (mDestPath == null) {
			return;
		}
		if(bIsZip){
            acquireWakeLock();
            // try/finally releases the wake lock even when doStartZip throws.
            try {
			doStartZip(context);
            } finally {
            releaseWakeLock();
            }
		}else{
			// Must run before the operation switch, since every branch uses mFileZip4jCom.
			unZipInit();
			if (mZipFun == zipOperation.unZipFun) {
				initUnZipFile(context);
			}else if (mZipFun == zipOperation.listFun) {
				if(mZipFunPathList.size() > 0){
					mResultList = mFileZip4jCom.unCompressionList(mZipFunPathList.get(0));
				}
			}else if (mZipFun ==  zipOperation.openFile) {
				mFileZip4jCom.setWorker(this);
				if (mFileZip4jCom.getIsEncrypted()) {
					bIsEncrypted = true;
					bIsEnterPwd = true;
					// Message 8 is sent and bIsEnterPwd is raised, then the loop below waits on
					// it.
					mHandler.sendEmptyMessage(8);
				}
				// Busy-waits in 10 ms sleeps until the password prompt clears bIsEnterPwd or the
				// job is cancelled.
				while (true) {
					if (!bIsEnterPwd || isCancel()) {
						break;
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				continueOpenFile();
			} else if (mZipFun ==  zipOperation.unZipSubDir) {
				updateProgressText(context.getString(R.string.File_UnZiping));
				mFileZip4jCom.setDestPath(mDestPath);

				mFileZip4jCom.setWorker(this);
				if (mFileZip4jCom.getIsEncrypted()) {
					bIsEncrypted = true;
					bIsEnterPwd = true;
					mHandler.sendEmptyMessage(8);
				}
				while (true) {
					if (!bIsEnterPwd || isCancel()) {
						break;
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				continueUnZipSubFile();
			}
		}
	}

	/**
	 * First pass totals size and count of the chosen entries for the progress maxima; second pass
	 * extracts each one in turn. Each extracted path is passed to the media store scan, and the
	 * collected records are flushed at the end.
	 */
	public void continueUnZipSubFile(){
		if (isCancel()) {
			return;
		}
		if (bIsEncrypted){
			// An encrypted archive without a password sends message 10 and returns before anything
			// is extracted.
			if((password == null) || password.equals("")){
				mHandler.sendEmptyMessage(10);
				return;
			}
		}

		mFileZip4jCom.setPassword(password);
		copyMediaStoreHelper = new MultiMediaStoreHelper.CopyMediaStoreHelper(mMediaStoreHelper);

		long allUnZipFileSize = 0;
		int allUnZipFileNum = 0;
		for(int i =0;i<mZipFunPathList.size();i++){
			if (isCancel()) {
				break;
			}
			mResultList = mFileZip4jCom.unCompressionList(mZipFunPathList.get(0));
			FileCompressionBase.unZipSizeData tempSizeData = mFileZip4jCom.unCompressionSubFileSize(mZipFunPathList.get(i));
			allUnZipFileSize +=tempSizeData.size;
			allUnZipFileNum +=tempSizeData.num;
		}

		updateProgressMax(allUnZipFileSize);
		updateProgressMaxNum(allUnZipFileNum);

		/*-----start unzip file----*/
		for(int fileIndex =0;fileIndex<mZipFunPathList.size();fileIndex++){
			if (isCancel()) {
				break;
			}
			// Example: destination /sdcard/out and entry "dir/f.txt" give /sdcard/out/dir/f.txt.
			String mCurrentFileDestPath = mDestPath + System.getProperty("file.separator") + mZipFunPathList.get(fileIndex);
			boolean isExists = new FileOperationModel(mContext).isExists(mCurrentFileDestPath);

			if (isExists) {//there is a file or folder vs zip sub
				// Only an existing file causes the overwrite question; an existing folder is
				// extracted into as is.
				if (!FileOperation.isDirectory(mCurrentFileDestPath)) {//is not folder.
					if (!bIsAsked) {
						alertUserAndWait();
					}
					if (!bAutoOverwrite) {
						mItemCount++;
						continue;
					}
				}

			}
			// The index is passed one-based, so the first entry is 1.
			mFileZip4jCom.unCompressionSubFile(mZipFunPathList.get(fileIndex), fileIndex+1);
			mMediaStoreHelper.scanPathforMediaStore(mFileZip4jCom.getParentPath() + mZipFunPathList.get(fileIndex));
		}
		copyMediaStoreHelper.updateRecords();
	}

	/**
	 * Extracts the first chosen entry and keeps its path in mOpenFilePath. For encrypted archives
	 * it sends "update_unzipfunopentover" itself, because onFinish reports "cancel" whenever
	 * bIsEncrypted is set.
	 */
	public void continueOpenFile(){
		if (isCancel()) {
			return;
		}
		if (bIsEncrypted){
			if((password == null) || password.equals("")){
				if (!isCancel()) {
					mHandler.sendEmptyMessage(10);
				}
				Bundle bundle = new Bundle();
				bundle.putString("update_unzipfunopentfailed", "tetst");

				Message m = mHandler.obtainMessage();
				m.setData(bundle);
				mHandler.sendMessage(m);
				return;
			}
		}
		mFileZip4jCom.setPassword(password);

		if(mZipFunPathList.size() > 0){
			mResultList = mFileZip4jCom.unCompressionList(mZipFunPathList.get(0));
			mOpenFilePath = mFileZip4jCom.unCompressionOpenFile(mZipFunPathList.get(0));
			// When isError is set, it is cleared and a failure bundle with the returned path is
			// sent instead of opening the file.
			if (isError) {
				isError = false;
				Bundle bundle = new Bundle();
				bundle.putString("update_unzipfunopentfailed", mOpenFilePath);

				Message m = mHandler.obtainMessage();
				m.setData(bundle);
				mHandler.sendMessage(m);
				return;
			}
			if (bIsEncrypted) {
				if (!isCancel()) {
					Bundle bundle = new Bundle();
					bundle.putString("update_unzipfunopentover", mOpenFilePath);

					Message m = mHandler.obtainMessage();
					m.setData(bundle);
					mHandler.sendMessage(m);
				}
			}
		}
	}

	/**
	 * True only when the entry's output file sits directly in setUnzipPath. Example: destination
	 * /d and entry "a/b.txt" give parent /d/a, so this holds for setUnzipPath /d/a but not for /d.
	 */
	public boolean isInCurrentFolder(FileHeader mFile, String setUnzipPath){
		String filename = mDestPath + System.getProperty("file.separator") + mFile.getFileName();
		File outFile = new File(filename);
        if (setUnzipPath.equals(outFile.getParent())) {
        	return true;
        }
		return false;
	}

	public List<ListItem> getResultList(){
		// Every other operation gets null.
		if (mZipFun == zipOperation.listFun) {
			return mResultList;
		}
		return null;
	}

	/**
	 * Opens and checks the archive, waits for a password if it is encrypted, then runs the full
	 * extraction. Any exception only sets bIsFaildFile, and the result is true on every path.
	 */
	private boolean initUnZipFile(Context context){
		String fileName =  mItems.get(0).getCompleteText();
		File inputFile = new File(fileName);

		try {
			zFile = new ZipFile(inputFile);
			Util.getFileEncoding(fileName);

			if (!zFile.isValidZipFile()) {
				throw new ZipException("exception!");
			}

			File f = new File(mDestPath);
			if (f.isDirectory()) {
				if(!f.exists()){
					FileUtil.mkdir(f,mContext);
				}
			}
			
			if (zFile.isEncrypted()) {
				bIsEnterPwd = true;
				mHandler.sendEmptyMessage(8);
			}

			while (true) {
				if (!bIsEnterPwd || isCancel()) {
					break;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			ExtractAllFilesWithInputStreams();

		} catch (ZipException e) {
			bIsFaildFile = true;
			e.printStackTrace();
		}catch (Exception e) {
			bIsFaildFile = true;
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Does its work only while mFileZip4jCom is null, so later calls reuse the same helper. It
	 * returns false when the helper fails to initialise or the archive is encrypted.
	 */
	private boolean unZipInit(){
		boolean bInitSuccess = true;
		if(mFileZip4jCom == null){
			String fileName = mItems.get(0).getCompleteText();
			if (FileStr.isZipFile(fileName)){
				mFileZip4jCom = new FileZip4jCom(mContext);
			}
			bInitSuccess = mFileZip4jCom.initUnCompression(fileName, this);

			mFileZip4jCom.setHandler(mHandler);
			bIsEncrypted = mFileZip4jCom.getIsEncrypted();
			if (bIsEncrypted) {
				bInitSuccess = false;
			}
			mFileZip4jCom.setDestPath(mDestPath);

			if (mZipFun == zipOperation.unZipFun) {
				// Full extraction needs the destination folder to exist before entries are written
				// into it.
				if (!new FileOperationModel(mContext).isExists(mDestPath)) {
					FileOperation.newDir(mDestPath, mContext);
				}
			}

		}
		return bInitSuccess;
	}

	/**
	 * Total size and entry count come from mFileZip4jCom and set the progress maximum. An
	 * encrypted archive with no password sends message 10, deletes the destination folder and sets
	 * bIsFaildFile, which makes onFinish report "ErrorPwd". An IOException or a wrong password
	 * also deletes the whole destination folder.
	 */
	public void ExtractAllFilesWithInputStreams() {

		// Declared outside the try so the finally block can close the streams of an entry
		// interrupted by an exception.
		ZipInputStream is = null;
		OutputStream os = null;

		updateProgressText(mContext.getString(R.string.File_UnZiping));
		copyMediaStoreHelper = new MultiMediaStoreHelper.CopyMediaStoreHelper(mMediaStoreHelper);

		FileCompressionBase.unZipSizeData tempSizeData = mFileZip4jCom.getUnCompressionItemsSize();
		mTotalSize = tempSizeData.size;
		updateProgressMax(mTotalSize);
		updateProgressMaxNum(tempSizeData.num);
		startUpdateProgressValue1by1();
		// Shows entry 1 at once, before the first header is processed.
		if (!bIsZip) {
			updateProgressValue(mItemCount);
		}

		try {
			if (zFile == null) {
				String fileName = mItems.get(0).getCompleteText();
				File inputFile = new File(fileName);
				zFile = new ZipFile(inputFile);
				Util.getFileEncoding(fileName);
			}

			String destinationPath = mDestPath;
			File destDir = new File(mDestPath);

			if (destDir.isDirectory()) {
				if(!destDir.exists()){
					FileUtil.mkdir(destDir,mContext);
				}
			}

			// A cancel that arrives before extraction sends a failure bundle directly and writes
			// nothing.
			if (isCancel()) {
				Bundle bundle = new Bundle();
				bundle.putString("update_unzipFail", mDestPath);

				Message m = mHandler.obtainMessage();
				m.setData(bundle);
				mHandler.sendMessage(m);
				return;
			}

			if (zFile.isEncrypted()) {
				if((password == null) || password.equals("")){
					failAndDeleteDestination();
					return;
				}
				zFile.setPassword(password);
			}

			zFile.isValidZipFile();

			List fileHeaderList = zFile.getFileHeaders();

			for (int i = 0; i < fileHeaderList.size(); i++) {
				FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
				if (fileHeader != null) {
					if (isCancel()) {
						break;
					}

					// One-based entry number for the counter.
					updateCurrentNum(i+1);

					String filename = destinationPath + System.getProperty("file.separator") + fileHeader.getFileName();
					File outFile = new File(filename);
					// Canonical paths resolve "..", so an entry named "../x" lands outside the
					// destination and is skipped without writing.
					if (!isInsideDestination(destinationPath, outFile)) {
						continue;
					}

					// An existing file triggers one overwrite question; a refusal skips the entry
					// but still advances mItemCount.
					boolean mIsExists = new FileOperationModel(mContext).isExists(filename);
			        if (mIsExists) {//there is a file or folder vs zip sub
			        	if (!FileOperation.isDirectory(filename)) {//is not folder.
							if (!bIsAsked) {
				            	alertUserAndWait();
							}
							if (!bAutoOverwrite) {
								mItemCount ++;
								continue;
							}
			        	}
					}

					// Folder entries only create the folder; they carry no data.
					if (fileHeader.isDirectory()) {
						FileUtil.mkdir(outFile, mContext);
						continue;
					}

					updateUnzipFileName(fileHeader.getFileName());
					updateUnzipFileSize(fileHeader.getUncompressedSize());

					// Parents are created here because a file entry can come before its folder
					// entry, or have no folder entry.
					File parentFile = outFile.getParentFile();
					if (!parentFile.exists()) {
						FileUtil.mkdir(parentFile,mContext);
					}

					is = zFile.getInputStream(fileHeader);
					// Picks a writer: a plain file stream when the path is writable, otherwise a
					// document URI on Android 5 or later, otherwise a file URI on KitKat.
					if (FileUtil.isWritable(outFile)) {
						os = new FileOutputStream(outFile);
					}else if (FileUtil.isAndroid5()){
						DocumentFile document = FileUtil.getDocumentFile(outFile,false, true, mContext);
						if(document != null){
							os = mContext.getApplicationContext().getContentResolver().openOutputStream(document.getUri());
						}
					}else if (FileUtil.isKitkat()){
						Uri mUri = FileUtil.getUriFromFile(outFile.getAbsolutePath(), mContext);
						if(mUri != null){
							os = mContext.getApplicationContext().getContentResolver().openOutputStream(mUri);
						}
					}
					byte[] readLen = new byte[BUFF_SIZE];
					int readLenVal = 0;
					// Copies in 20480-byte chunks and advances both byte counters after each
					// chunk.
					while ((readLenVal = is.read(readLen)) != -1) {
						os.write(readLen, 0, readLenVal);
						updateCompleteSize(readLenVal);
					}
					// Closed right after each entry so handles don't pile up across the loop.
					closeFileHandlers(is, os);

					try {
						// Failures to apply stored file attributes are ignored, so they never fail
						// the extraction.
						UnzipUtil.applyFileAttributes(fileHeader, outFile);
					} catch (Exception e) {
					}
					// Collected for the media store and flushed once after the loop.
					copyMediaStoreHelper.addRecord(filename);
				}
			}
			copyMediaStoreHelper.updateRecords();
		} catch (ZipException e) {
			// An AES archive tells a wrong password here: the job fails, the user is told and
			// the destination folder is deleted.
			if (e.getCode() == ZipExceptionConstants.WRONG_PASSWORD) {
				failAndDeleteDestination();
			} else {
				bIsFaildFile = true;
			}
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			bIsFaildFile = true;
			e.printStackTrace();
		} catch (IOException ex) {
			failAndDeleteDestination();
			ex.printStackTrace();
		} catch (Exception e) {
			bIsFaildFile = true;
			e.printStackTrace();
		} finally {
			try {
				closeFileHandlers(is, os);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends message 10, sets bIsFaildFile (onFinish then reports "ErrorPwd") and deletes the whole
	 * destination folder.
	 */
	private void failAndDeleteDestination() {
		mHandler.sendEmptyMessage(10);
		bIsFaildFile = true;
		File f = new File(mDestPath);
		if (f.exists()) {
			FileUtil.deleteFolder(f, mContext);
		}
	}

	private boolean isInsideDestination(String destinationPath, File outFile) throws IOException {
		// Canonical form removes any trailing separator, so one is added back for the prefix test.
		String base = new File(destinationPath + System.getProperty("file.separator")).getCanonicalPath();
		String target = outFile.getCanonicalPath();
		// The trailing separator matters: base /sdcard/out must not accept /sdcard/out2/x, which a
		// plain startsWith would allow.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	private void closeFileHandlers(ZipInputStream is, OutputStream os) throws IOException {
		if (os != null) {
			os.close();
		}

		if (is != null) {
			is.close();
		}
	}

	/**
	 * Counts items, sets the progress maxima, opens the archive output and writes every item. The
	 * archive is kept only on success; on cancel, a nested failure or an exception, it is deleted.
	 */
	public void doStartZip(Context context)
	{
		updateProgressText(context.getString(R.string.File_PrepareZip));
		getItemSize();
		updateProgressText(context.getString(R.string.File_Ziping));
		updateProgressMax(this.mTotalSize);
		updateProgressMaxNum(this.mMaxEntry);
		startUpdateProgressValue1by1();
		// Example: destination /sdcard/out with name backup gives /sdcard/out/backup.zip.
		String destFileName = buildDestinationZipFilePath(this.mDestPath);
		File mFile = new File(destFileName);
		OutputStream os = null;

		bIsZipSuccess = false;
		mIsZipCancel = false;
		boolean bAllZipped = true;
		try {
			
			if (FileUtil.isWritable(mFile)){
				os = new FileOutputStream(mFile);
			}else if (FileUtil.isAndroid5()){
				DocumentFile document = FileUtil.getDocumentFile(mFile,false, true, mContext);
				if(document != null){
					os = mContext.getApplicationContext().getContentResolver().openOutputStream(document.getUri());
				}
			}else if (FileUtil.isKitkat()){
				Uri mUri = FileUtil.getUriFromFile(mFile.getAbsolutePath(), mContext);
				if(mUri != null){
					os = mContext.getApplicationContext().getContentResolver().openOutputStream(mUri);
				}
			}

			String fileName = mItems.get(0).getText();
			Util.getEncodingByFileName(fileName);
			ZipModel zipModel = new ZipModel();
			// A fresh ZipModel per job; the stream writes entries as they are added.
			outputStream = new ZipOutputStream(os, zipModel);

			parameters = newZipParameters();

			for (int i = 0; i < this.mItems.size(); i++) {
				if (isCancel()) {
					mIsZipCancel = true;
					break;
				}

				ListItem mListItem = this.mItems.get(i);
				// Example: zipping /sdcard/docs sets relativeRootPath to /sdcard, so a file
				// /sdcard/docs/a/b.txt is stored under the root folder "docs/a".
				if (mListItem.getIsDir()) {
					File f = new File(mListItem.getCompleteText());
					relativeRootPath = f.getParent();
					try{
						// The folder's own entry is written first; its errors are only logged and
						// do not affect bAllZipped.
						outputStream.putNextEntry(f, parameters);
						outputStream.closeEntry();
					}catch (ZipException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					// The &= keeps bAllZipped false once any nested file fails.
					bAllZipped &= zipFolderContents(mListItem.getCompleteText(), destFileName);
				}
				else {
					updateCurrentMaxSize(mListItem.getSize());

					File f = new File(mListItem.getCompleteText());
                    outputStream.putNextEntry(f, parameters);
					InputStream in = new FileInputStream(f);
					try {
					byte[] buff = new byte[4096];

					int read;
					while ((read = in.read(buff)) != -1) {
						// A cancel part way through still closes the entry; the success check
						// below then deletes the partial archive.
						if (isCancel()) {
							mIsZipCancel = true;
							break;
						}
						outputStream.write(buff, 0, read);
						updateCompleteSize(read);
					}
					outputStream.closeEntry();
					} finally {
					in.close();
					}

					// Top-level files advance the counter after they are written, while files in
					// folders advance it before.
					mItemCount ++;
					updateCurrentNum(mItemCount);
					updateProgressText(mListItem.getText());

				}
			}
			// Success means no cancel was seen and no file inside a folder failed.
			bIsZipSuccess = mIsZipCancel == false && bAllZipped;
			if (bIsZipSuccess) {
				MediaStoreHelper helper = new MediaStoreHelper(context,mHandler);
				helper.scanPathforMediaStore(destFileName);
			}else {
				FileUtil.deleteFile(mFile, mContext);
			}
		} catch (ZipException e1) {
			bIsZipSuccess = false;
			FileUtil.deleteFile(mFile, mContext);
			e1.printStackTrace();
		} catch (FileNotFoundException e1) {
			bIsZipSuccess = false;
			FileUtil.deleteFile(mFile, mContext);
			e1.printStackTrace();
		}catch (IOException e) {
			bIsZipSuccess = false;
			FileUtil.deleteFile(mFile, mContext);
			e.printStackTrace();
		}finally {
			try {
				if (outputStream != null) {
					// finish is called before close on every path, including failures.
					outputStream.finish();
					outputStream.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			} catch (ZipException e2) {
				e2.printStackTrace();
			}
		}

	}

	/**
	 * Recursive. It returns false when any file below the folder failed. A non-empty folder
	 * advances mItemCount once for itself, which matches the count that getSizeFromFolder gives
	 * the folder.
	 */
	public boolean zipFolderContents(String src, String destFileName)
    {
        // Starts true; a cancel leaves it true, since cancellation is reported through
        // mIsZipCancel instead.
        boolean isSuccess = true;
        File mFileSrc = new File(src);
        if (isCancel()) {
            mIsZipCancel = true;
            return isSuccess;
        }

        File[] fileSub = mFileSrc.listFiles();
        // empty or unreadable folders are skipped
        if (fileSub != null && fileSub.length != 0) {
        	mItemCount++;
        	updateCurrentNum(mItemCount);

			// Each folder level builds its own parameters, and the root folder is set again before
			// every child.
			ZipParameters parameters = newZipParameters();
			for (int i = 0; i < fileSub.length; i++) {
				if (isCancel()) {
					mIsZipCancel = true;
					break;
				}

				if (fileSub[i].isDirectory()) {
					File f= fileSub[i];
					parameters.setRootFolderInZip(getRelativePath(src));
					try{
						outputStream.putNextEntry(f, parameters);
						outputStream.closeEntry();
					}catch (ZipException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// The result of the recursion is and-ed in, so a failure deep down reaches
					// doStartZip.
					isSuccess &= zipFolderContents(fileSub[i].getAbsolutePath(), destFileName);
				} else {
                    updateCurrentMaxSize(fileSub[i].length());
					mItemCount++;
					updateCurrentNum(mItemCount);
					updateProgressText(fileSub[i].getName());

					File f = fileSub[i];
					parameters.setRootFolderInZip(getRelativePath(src));
					try{
						outputStream.putNextEntry(f, parameters);
						InputStream in = new FileInputStream(f);
						try {
						byte[] buff = new byte[4096];

						int read;
						while ((read = in.read(buff)) != -1) {
							if (isCancel()) {
							    mIsZipCancel = true;
								break;
							}
							outputStream.write(buff, 0, read);
							updateCompleteSize(read);
						}
						outputStream.closeEntry();
						} finally {
						in.close();
						}
					}catch (ZipException e1) {
						e1.printStackTrace();
						// Unlike the top-level file loop, an error on one nested file is caught
						// here and the remaining files are still zipped.
						isSuccess = false;
					} catch (IOException e1) {
						e1.printStackTrace();
						isSuccess = false;
					}

				}
			}
		}
		return isSuccess;
	}

	/**
	 * Builds a fresh set of parameters on every call. Encryption is turned on only when the
	 * password is non-empty.
	 */
	private ZipParameters newZipParameters() {
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		// TextUtils.isEmpty treats null and "" alike, so both give an unencrypted archive.
		if(!TextUtils.isEmpty(password)){
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
			parameters.setPassword(password.toCharArray());
		}
		return parameters;
	}

	/**
	 * Requires relativeRootPath to be set and currentPath to start with it plus one separator.
	 * Example: root /sdcard with /sdcard/docs/a gives "docs/a".
	 */
	public String getRelativePath(String currentPath){
		String relativePath = currentPath.substring(relativeRootPath.length()+1, currentPath.length());
		return relativePath;
	}

	/**
	 * @param dest
	 * @return the full destination path
	 */
	private String buildDestinationZipFilePath(String dest) {
		// Null or empty input is returned unchanged, with no folder created.
		if (TextUtils.isEmpty(dest)) {
			return dest;
		}

		createDestDirectoryIfNecessary(dest);
		// The separator is added only when missing, so "/sdcard/out/" and "/sdcard/out" give the
		// same result.
		if (dest.endsWith(File.separator)) {
			dest += mZipName + ".zip";
		} else {
			dest += File.separator;
			dest += mZipName + ".zip";
		}
		return dest;
	}

	private void createDestDirectoryIfNecessary(String dest) {
		File f = new File(dest);
		FileUtil.mkdir(f,mContext);
	}

	/**
	 * Sets both the bar and the counter to the same value.
	 */
	public void setUnzipSubDirProgress(int value){
		updateProgressValue(value);
		updateCurrentNum(value);
	}

	/**
	 * Keeps two totals: per entry, which updateProgressText resets, and for the whole job.
	 * Example: a 30-byte entry and then 20 bytes of the next show current 20 and total 50.
	 */
	public void updateCompleteSize(long size) {
		mCurrentCompleteSize += size;
		updateCurrentSize(mCurrentCompleteSize);

		mCompleteSize += size;
		updateProgressValue(mCompleteSize);
	}

	public void updateUnzipPath(String path) {
		// Ignored until a CopyMediaStoreHelper exists, which the extraction methods create before
		// any entry is written.
		if (copyMediaStoreHelper != null) {
			copyMediaStoreHelper.addRecord(path);
		}
	}

	public void updateUnzipFileName(String name) {
		// Routes the entry name to the progress text, which also resets the per-entry byte count.
		updateProgressText(name);
	}

	public void updateUnzipFileSize(long size) {
		// The entry's uncompressed size becomes the maximum of the per-entry bar.
		updateCurrentMaxSize(size);
	}
}
