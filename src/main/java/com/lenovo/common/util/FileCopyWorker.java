/*
 * Copies or moves (moves when built with a_cut set) a selection of files and folders to mDstPath,
 * whether local, on USB OTG disks, or through document or content URIs when the target can't be
 * written directly. work() drives the run: it takes a wake lock, checks free space in
 * initCopyWork, and flattens the selection with prepareFileList and prepareFileFromDir into
 * mItemsDest plus a parallel list of root folders. It then copies each entry with copyFile and,
 * for a cut, deletes the sources and the emptied folders. The cancel flag is checked between files
 * and inside the byte loop, and the background flag gates every progress and error message.
 * setDstPath and setWorkItems must be called before work(); onFinish clears both flags afterwards.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.models.MediaStoreModel;
import com.lenovo.common.models.OtgModel;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgFile;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.UsbDiskInputStream;
import com.lenovo.otg.UsbDiskOutputStream;
import com.lenovo.otg.impl.OtgManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileCopyWorker extends FBProgressWorker
{
    /**
     * Collects the paths of files written successfully so the media store can be updated in one
     * batch; created in work() and flushed by updateMediaStore.
     */
    private MultiMediaStoreHelper.CopyMediaStoreHelper copyMediaStoreHelper;
    /**
     * Collects deleted sources and folders of a cut, for the same batched media store update.
     */
    private MultiMediaStoreHelper.DeleteMediaStoreHelper deleteMediaStoreHelper;

    /**
     * Partial wake lock held from the start of work() until shortly after the copy loop, so the
     * CPU keeps running while the screen is off.
     */
    private PowerManager.WakeLock mWakeLock;
    private Context  mContext;

    private String       mDstPath;
    private List<ListItem> mItems;
    private int           mItemCount;
    /**
     * Number of flattened files, set by prepareFileList and used by updateProgressValueMax.
     */
    private int mMaxEntry;
    /**
     * Sum of the sizes of all flattened files; work() uses it as the progress maximum.
     */
    private long mTotalSize=0;
    /**
     * Bytes written so far plus the sizes of skipped items, so progress still reaches mTotalSize
     * when entries are skipped.
     */
    private long mCopySize=0;
    /**
     * Maps each source path to the final destination of its successful copy; cleared at the start
     * of work() and sent by onFinish in USB file sharing mode.
     */
    private Map<String,String> mDestPathMap = new HashMap<String,String>();
    /**
     * Set after the first same-name alert, so later conflicts in the same worker don't send the
     * alert again.
     */
    public boolean bIsAsked;
    /**
     * Maps a source directory to the destination directory actually created for it, which may have
     * been renamed; children look up their parent here so they land inside the renamed folder.
     */
    public HashMap<String,String> mSameNameMap = new HashMap<String,String>();
    public boolean mSkipExisting = true;
    /**
     * In category mode every folder or file goes directly under mDstPath by its own name, instead
     * of keeping its path below the root folder.
     */
    private boolean bIsCategory=false;
    private boolean bIsSameSdcard=false;
    private String mRootDstPath=null;
    private String mOpenFilePath;

    private boolean bCut;
    private boolean mIsUsbFileSharing = false;
    /**
     * Set from other callers through onCancel and onBackgroud, and nulled by onFinish, after which
     * isCancel and isBackgroud report false.
     */
    private AtomicBoolean mCancelAtomic;
    private AtomicBoolean mBackgroudAtomic;
    
    /**
     * Flat list of files to copy, built by prepareFileList.
     */
    private List <ListItem> mItemsDest;
    /**
     * Source folders visited during a cut, each added before its subfolders; work() deletes them
     * after the copy.
     */
    private List <String> mItemsFolder;
    /**
     * Kept index-aligned with mItemsDest: entry i is the root that mItemsDest entry i's path is
     * made relative to when its destination is built.
     */
    private List <String> mCopyFolder;    // copy the parent folder of ListItem
    
    /**
     * a_cut selects a move: sources and visited folders are deleted after a successful copy.
     */
    public FileCopyWorker(boolean a_cut)
    {
        bCut = a_cut;

        mCancelAtomic     = new AtomicBoolean(false);
        mBackgroudAtomic  = new AtomicBoolean(false);
        
        mItemsDest = new ArrayList<ListItem>();
        mItemsFolder = new ArrayList<String>();
        mCopyFolder = new ArrayList<String>();
    }

    /**
     * Returns the destination folder to create for sourceDir. If the source parent already has an
     * entry in mSameNameMap, the folder goes under that mapped parent with its own name. Otherwise
     * FileOperationModel.disposeSameDirectoryName picks the name from destDir. Either way the
     * result is stored for sourceDir so that its own children follow it. Example: with "/a/x"
     * mapped to "/d/x2", source "/a/x/y" yields "/d/x2/y", whatever destDir holds.
     */
    private String disposeSameNameDir(String sourceDir,String destDir)
    {

        String szDirResult= sourceDir;
    	
    	if ( mSameNameMap != null )
    	{
    		File file = new File(sourceDir);

    		String strparent =  file.getParent();

    		if(mSameNameMap.containsKey(strparent))
    		{
    			szDirResult = mSameNameMap.get(strparent) + File.separator +   file.getName();
    			mSameNameMap.put(sourceDir, szDirResult);
    		}
    		else
    		{
    			FileOperationModel foModel = new FileOperationModel(mContext);
    			szDirResult = foModel.disposeSameDirectoryName(destDir);
    			mSameNameMap.put(sourceDir, szDirResult);
    		}
    	}    	
    	return szDirResult;
    }
    
    /**
     * For a file whose source parent folder is in mSameNameMap, returns the mapped parent plus the
     * file name; otherwise returns null, so initDestPath falls back to the plain relative path.
     */
    private String getSameDirDestPath(String path)
    {
        String szDstFile = null;    	
    	File file = new File(path);

    	String strparent =  file.getParent();

    	if(mSameNameMap.containsKey(strparent))
    	{
    		szDstFile = mSameNameMap.get(strparent) + File.separator +   file.getName();    			
    	}
    	
    	return szDstFile;
    }    
    
    /**
     * Sets state 1 and posts "copy_alert" so the UI can show the same-name notice; work() calls it
     * only while bIsAsked is false.
     */
    public void alertUserAndWait()
    {
        setState(1);
        sendBundle("copy_alert", "");
        bIsAsked = true;
    }

    /**
     * Flattens mItems. Files are cloned into mItemsDest with their parent folder as root, and
     * folders are expanded by prepareFileFromDir with the selected folder's parent as root. Sizes
     * are summed into mTotalSize. On cancel, the media store records gathered so far are flushed
     * and the loop stops; a clone failure also ends the loop, with a stack trace. mMaxEntry ends
     * as the number of files collected.
     */
    public void prepareFileList()
    {
    	try {
			for(int i=0, n=mItems.size(); i<n; i++){
				if( isCancel() ){
					this.updateMediaStore();
					break;
				}
				String srcPath = mItems.get(i).getCompleteText();

				if(mItems.get(i).getIsDir()){
					prepareFileFromDir(srcPath, FileOperation.getParent(mItems.get(i).getCompleteText()));
				}
				else{
					ListItem item = (ListItem)mItems.get(i).clone();
					mItemsDest.add(item);
					mCopyFolder.add(FileOperation.getParent(mItems.get(i).getCompleteText()));
					mTotalSize += mItems.get(i).getSize();
				}
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		mMaxEntry = mItemsDest.size();
    }
    
    /**
     * Creates the destination folder for source folder fp and appends every file below it to
     * mItemsDest with the same root, recursing into subfolders. Because root is the parent of the
     * top selected folder, destinations keep the path below it. Example: fp "/sdcard/Music/Album"
     * with root "/sdcard/Music" and mDstPath "/storage/B" gives "/storage/B/Album".
     */
    private void prepareFileFromDir(String fp, String root)
    {
    	int rootLen = root.length();
    	String szFolder = null;    	
    	
    	if(bIsCategory)
    	{
    		File file = new File(fp);
    		szFolder = mDstPath +"/"+ file.getName();
    	}
    	else
    	{
            if (!TextUtils.isEmpty(fp))
    		{
    		    // A root longer than fp means fp is not below it, so this folder is skipped
    		    // entirely.
    		    if (rootLen > fp.length())
    		    {
                    return;
    		    }
                szFolder = mDstPath + fp.substring(rootLen);
    		}
    	}
    	
    	int dstLen = mDstPath.length();
    	int fpLen = fp.length();
    	
    	// Refuses to copy a folder into itself or into one of its descendants. Example: fp
    	// "/sdcard/A" and mDstPath "/sdcard/A/B" match the prefix and the next char is '/', so the
    	// run is cancelled with the subdir error; "/sdcard/AB" fails the '/' test and is allowed.
    	if ((dstLen >= fpLen) && (mDstPath.substring(0, fpLen).equals(fp)))
    	{
    		if ((dstLen == fpLen) || ((dstLen > fpLen) && ('/' == mDstPath.charAt(fpLen))))
    		{
    			updateCopyErrorSubdir();
    			onCancel();
    			return;
    		}
    	}    	  	
    	
    	if( isCancel() ){
    		this.updateMediaStore();
    		return;
    	}
    	
    	if (bCut)
    	{
    		// Recorded before the recursion, so parents precede their subfolders and a reverse
    		// walk reaches children first.
    		mItemsFolder.add(fp);
    	}
    	
    	/* disposeSameNameDir
    	 * 1.Create a folder in the destination directory
    	 * 2.Get the name of the source path name, and the previous directory
    	 */
    	if (szFolder != null)
    	{
            // Name conflicts are resolved before mkdirs, so the folder is created under its
            // possibly renamed name and mSameNameMap is filled for the files below it.
            szFolder = disposeSameNameDir(fp,szFolder);
    		new FileOperationModel(mContext).mkdirs(szFolder);
    	}    	

		// Folders on a USB OTG disk are listed through the OTG device API; any failure is logged
		// and the rest of that folder is dropped.
		if (OtgManager.isUsbFilePath(fp)) {
			IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mContext,0);
			IOtgDevice otgDevice = otgManager.getOtgDeviceByRootPath(OtgManager.extractRootPath(fp));
			try {
				IOtgFile fDir = otgDevice.searchFileByPath(fp);
				if (null != fDir && fDir.isDirectory()) {
					IOtgFile[] fDirArray = fDir.listFiles();

					for (IOtgFile f : fDirArray){
						if( this.isCancel() ){
							return;
						}

						String szDir = null;
						// Avoids a double slash when fp already ends with one.
						if (!fp.endsWith("/")) {
							szDir = fp + "/" + f.getName();
						} else {
							szDir = fp + f.getName();
						}
						if( !f.isDirectory() ){
							ListItem item = new ListItem(szDir, null);

							item.setSize(f.getLength());
							item.setText(f.getName());
							mCopyFolder.add(root);
							mItemsDest.add(item);
							this.mTotalSize += f.getLength();

						}
						else{
							prepareFileFromDir(szDir, root);
						}
					}
				}
			} catch (Exception e) {
				LogUtils.e("FileBrowser", "copy - prepareFileFromDir add copy list faild:"+e.toString());
			}
		}else{
			// Other folders are listed with FileOperation.list2; a null or empty listing adds
			// nothing.
			List <FileEx.fileInfo> strListTmp = FileOperation.list2(fp, false);
	        if (null != strListTmp)
	        {
	            FileEx.fileInfo tmpFileInfo;
	            int folderCount = strListTmp.size();
	            if ( folderCount > 0 )
	            {
	                int i=0;
	                // A do-while is fine here because folderCount > 0 was checked above.
	                do {
	                    if( isCancel() ){
	                        break;
	                    }
	                    tmpFileInfo = (FileEx.fileInfo)strListTmp.get(i);

	                    String szDir = tmpFileInfo.filePath;

	                    if( !tmpFileInfo.bIsDir ){
	                        ListItem item = new ListItem(szDir, null);

	                        item.setSize(tmpFileInfo.fileSize);
	                        item.setText(tmpFileInfo.fileName);
	                        mCopyFolder.add(root);
	                        mItemsDest.add(item);
	                        mTotalSize += tmpFileInfo.fileSize;

	                    }
	                    else{
	                        prepareFileFromDir(szDir, root);
	                    }
	                    
	                    i++;
	                } while( i < folderCount );
	            }
	        }
		}
    }   
    
    public boolean isBackgroud() 
    {
    	boolean bResult = false;
    	
        if ( mBackgroudAtomic != null )
        {
        	bResult = mBackgroudAtomic.get();
        }    	
        
        return bResult;
    }	
    
    public boolean isCancel()
    {
    	boolean bResult = false;
    	
        if ( mCancelAtomic != null )
        {
        	bResult = mCancelAtomic.get();
        }    	
        
        return bResult;
    }
    
    @Override
	public void onBackgroud()
    {
    	if ( mBackgroudAtomic != null )
        {
    		mBackgroudAtomic.set(true);
        }    	
    }    
    
    @Override
	public void onCancel()
    {
        if ( mCancelAtomic != null )
        {
            mCancelAtomic.set(true);
        }    	
    }
    
    /**
     * Reads the cancel flag before clearing both atomics and resetting FileGlobal.bISCUT. Normally
     * it reports completion through sendOverState. In USB file sharing mode it instead sends a
     * message, only if not cancelled, carrying "copy_2_cache_over" with mDstPath and one entry per
     * copied source path mapped to its destination.
     */
    @Override
    public void onFinish()
    {
    	boolean bIsCancel = isCancel();
    	mCancelAtomic = null;
    	mBackgroudAtomic = null;
        FileGlobal.bISCUT = false;

        if(!mIsUsbFileSharing){
    	    super.sendOverState();
    	}else if( !bIsCancel) {
    	    Bundle bundle = new Bundle();
            bundle.putString("copy_2_cache_over", mDstPath);
            for (Map.Entry<String, String> entrySet : mDestPathMap.entrySet()) {
                bundle.putString(entrySet.getKey(), entrySet.getValue());
            }
            Message msg = mHandler.obtainMessage();
            msg.setData(bundle);
            mHandler.sendMessage(msg);
    	}
    }
    
    public void setDstPath(String a_szDstPath)
    {
        mDstPath = a_szDstPath;
    }

    public void setWorkItems(List<ListItem> a_items)
    {
        mItems = a_items;
    }
    
    /**
     * Starts the 1-based counter. work() reads mCopyFolder at mItemCount - 1, and each pass
     * through its loop advances the counter exactly once, keeping that index on the current item.
     */
    public void startUpdateProgressValue1by1()
    {
        mItemCount = 1;
    }    
    
    @Override
    public void updateProgressMax(final long max)
    {
       	// This and the progress updates below are dropped while the worker runs in background.
       	if ( !mBackgroudAtomic.get() )
    	{
            super.updateProgressMax(max);    		
    	}    		
    }
    
    @Override
    public void updateProgressMaxNum(final int max)
    {
        if ( !mBackgroudAtomic.get() )
        {
        	super.updateProgressMaxNum(max);    		
        }         		
    }    
    
    @Override
    public void updateCurrentNum(final int num)
    {
        if ( !mBackgroudAtomic.get() )
        {
        	super.updateCurrentNum(num);
        }
    }    
    
    @Override
    public void updateCurrentSize(final long size)
    {
        if ( !mBackgroudAtomic.get() )         	
        {
        	super.updateCurrentSize(size);
        }        		
    }    
    
    @Override
    public void updateCurrentMaxSize(final long maxSize)
    {
        if ( !mBackgroudAtomic.get() )         	
        {
        	super.updateCurrentMaxSize(maxSize);
        }
    }    
    
    @Override
    public void updateProgressText(final String szText)
    {
        if ( !mBackgroudAtomic.get() )         	
        {
        	super.updateProgressText(szText);
        }
    }
    /**
     * Reports progress as the number of files handled so far rather than bytes.
     */
    public void updateProgressValue()
    {
        if ( !mBackgroudAtomic.get() )     
        {
        	this.updateProgressValue(mItemCount);
        }
    }    
    
    @Override
    public void updateProgressValue(final long value)
    {
        if ( !mBackgroudAtomic.get() )     
        {
        	super.updateProgressValue(value);
        }
    }    
    
    public void updateProgressValueMax()
    {
        if ( !mBackgroudAtomic.get() )         	
        {
        	this.updateProgressValue(mMaxEntry);
        }
    }  
    
    public void updateCopyErrorSubdir()
    {
        if ( !mBackgroudAtomic.get() )         	
        {
        	super.sendBundle("copy_error_subdir", "1111");
        }    
    }
    
    public void updateCopyErrorFileNameTooLong()
    {
        if ( !mBackgroudAtomic.get() )         	
        {
        	super.sendBundle("copy_filename_toolong", "1111");
        }    
    }    

    public void updateCopyErrorFileNotExist()
    {
        if ( !mBackgroudAtomic.get() )         	
        {
        	super.sendBundle("copy_file_not_exist_error", "1111");
        }    
    } 
    
    /**
     * Flushes the pending media store records before sending the error, so files already copied
     * get indexed.
     */
    public void updateCopyError()
    {
    	updateMediaStore();
    	
        if ( !mBackgroudAtomic.get() )         	
        {
        	super.sendBundle("copy_error", "1111");
        }    
    }
    
    public void updateNoMemory()
    {
        if ( !mBackgroudAtomic.get() )         	
        {
        	super.sendBundle("no_enoughmemory", "1111");
        }  
    }   
    
    public void setIsCategory(boolean isCategory)
    {
    	bIsCategory = isCategory;
    }

	/**
	 * Pre-flight check run from work(). It returns false without preparing anything when a cut
	 * targets the folder that already holds the first item, or when the selection size from
	 * FileStr.getFileListSize exceeds the free space at the destination. Only the second case
	 * sends the no-memory message. On success it sets the progress title and builds the file list.
	 */
	private boolean initCopyWork(Context context) {
		long dst_size, file_size = 0;
		boolean bMemeryOK = true;
		mRootDstPath = Util.getRootPath(context, mDstPath);      
		Util.getRootPath(context, mItems.get(0).getCompleteText());

		if (bCut)           
		{            
			String path = mItems.get(0).getCompleteText();            
			String path_dir = path.substring(0, path.lastIndexOf("/"));
			if (path_dir.equals(mDstPath)){
				LogUtils.d("FileBrowser", "cut in same dir");
				return false;            
			}        
		}           

		// caculate file size
		file_size = FileStr.getFileListSize(context, mItems);
		// Free space comes from sROOTFOLDER2 when the destination lies under it, and from
		// sROOTFOLDER otherwise.
		if(FileGlobal.sROOTFOLDER2!=null && mDstPath.startsWith(FileGlobal.sROOTFOLDER2))
	        dst_size = Util.getAvailableSize(FileGlobal.sROOTFOLDER2);
		else if(FileGlobal.sROOTFOLDER!=null && mDstPath.startsWith(FileGlobal.sROOTFOLDER))
			dst_size = Util.getAvailableSize(FileGlobal.sROOTFOLDER);
		else
			dst_size = Util.getAvailableSize(FileGlobal.sROOTFOLDER);

		// For an OTG destination, the device's free size replaces that value when permission is
		// granted and the device is initialized; a failing query gives 0, so any non-empty
		// selection then fails the check.
		if (OtgManager.isUsbFilePath(mRootDstPath)) {
			IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mContext, 0);
			IOtgDevice otgDevice = otgManager.getOtgDeviceByRootPath(OtgManager.extractRootPath(mRootDstPath));
			if(otgManager.hasPermission(otgDevice) && otgManager.isInitialized(otgDevice)){
				try {
					dst_size = otgDevice.getFreeSize();
				} catch (Exception e) {
					LogUtils.e("CopyWorker", e.toString());
					dst_size = 0;
				}
			}
		}

		if (file_size > dst_size){
			// not enough memory
			bMemeryOK = false;
			LogUtils.d("FileBrowser", "low memory error");
			updateNoMemory();
		}else{
			if (bCut)
				updateProgressText(context.getString(R.string.File_Cuting));
			else
				updateProgressText(context.getString(R.string.File_Copying));

			prepareFileList();
		}
		return bMemeryOK;
	}

	/**
	 * Builds the destination path for one flattened file. Category mode puts the file directly
	 * under mDstPath by name and returns the marker "continue" when that equals the source; work()
	 * treats the marker as a skip. Otherwise a renamed parent from mSameNameMap wins, or else the
	 * part of srcPath after rootFolder is appended to mDstPath. Example:
	 * "/sdcard/Music/Album/a.mp3" with root "/sdcard/Music" becomes mDstPath + "/Album/a.mp3".
	 */
	private String initDestPath(Context context, String srcPath, String rootFolder) {
		String destPath = null;
		int rootLen = rootFolder.length();

		if(bIsCategory)
		{
			File file = new File(srcPath);
			destPath = mDstPath +"/"+ file.getName();
			if(destPath.equals(srcPath))
				destPath = "continue";
		}
		else
		{
			destPath = getSameDirDestPath(srcPath);
			if (TextUtils.isEmpty(destPath))
				destPath = mDstPath + srcPath.substring(rootLen);
		}
		return destPath;
	}

	/**
	 * Takes the lock only when none is held and mContext is set, which is why work() assigns
	 * mContext before calling it.
	 */
	private void acquireWakeLock() {
		if (null == mWakeLock && mContext != null)
		{
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);  

			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FileBrowserCopyWakeLock");

			mWakeLock.acquire();
			LogUtils.d("FileBrowserWakeLock", "FileBrowserWakeLock acquire +++++++");
		}
	}

	/**
	 * Releases the lock 5000 ms later on mHandler rather than at once; the runnable nulls the
	 * field so a later run can acquire it again.
	 */
	private void releaseWakeLock() {
		if (mHandler != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mWakeLock != null && mWakeLock.isHeld())
					{
						mWakeLock.release();
						mWakeLock = null;
						LogUtils.d("FileBrowserWakeLock", "FileBrowserWakeLock release =======");
					}
				}
			}, 5000);
		}
	}

    /**
     * Resets the destination map and the media store helpers, then, if a destination is set, runs
     * the pre-flight check and the per-file loop. Each file gets a derived destination, and
     * existing targets are renamed. Names over 255 characters are reported and skipped. In cut
     * mode the source is deleted after a successful copy. Media store records are flushed at the
     * end, and a screen reader message announces success unless the run was cancelled.
     */
    @Override
    public void work(Context context)
    {
        super.work(context);        
        mContext = context;
        
    	File file;
    	long fileSize;
    	mDestPathMap.clear();
		
        copyMediaStoreHelper = new MultiMediaStoreHelper.CopyMediaStoreHelper(this.mMediaStoreHelper);
        deleteMediaStoreHelper = new MultiMediaStoreHelper.DeleteMediaStoreHelper(this.mMediaStoreHelper);

        // Without a destination nothing is copied, but the media store flush and the success
        // announcement still run.
        if (mDstPath != null)
        {
        	mCopySize = 0;
            mTotalSize = 0;   
						
			acquireWakeLock();		    
			if (!initCopyWork(context)) {
				releaseWakeLock();
				return;
			}

            if ( this.isCancel() ){
            	releaseWakeLock();
                this.updateMediaStore();            	
                return;
            }
                      
            // The byte total sets the progress bar maximum, and the file count sets the numeric
            // maximum.
            this.updateProgressMax(mTotalSize);
            this.updateProgressMaxNum(mItemsDest.size());
            this.startUpdateProgressValue1by1();
            
            for (ListItem listItem:mItemsDest){
            	if( isCancel() ){
            		this.updateMediaStore();
            		break;
            	}

                String szSrc = listItem.getCompleteText();
				String rootPath = mCopyFolder.get(mItemCount -1);
				String szDst = initDestPath(context, szSrc, rootPath);
				// An empty destination ends the run here, before the final media store flush.
				if (TextUtils.isEmpty(szDst)) {
					releaseWakeLock();
					return;
				}else if(szDst.equals("continue")){
					// Skipped items still add their size and advance the counter, so byte and
					// count progress stay consistent.
					mCopySize += listItem.getSize();
					mItemCount++;
					continue;
				}
                boolean bIsCopy = false;
                FileOperationModel fileOperationModel = new FileOperationModel(mContext);
                if(fileOperationModel.isExists(szSrc))
                {
	                // if have same file ,will alert the user
	                if(fileOperationModel.isExists(szDst))
	                {
	                	if ( !bIsAsked )
	                	{
		                	alertUserAndWait();
	                	}
	                	
	                    // The conflicting target is replaced by the name
	                    // FileStr.disposeSameNameFile returns.
	                    szDst = FileStr.disposeSameNameFile(mContext, szDst);

	                    file = new File(szDst);
	                    // fileSize here holds the length of the new file name in characters, not
	                    // the file's size.
	                    fileSize = file.getName().length();
	                    if(fileSize > 255)
	                    {
	                    	this.updateCopyErrorFileNameTooLong();
	                    	mCopySize += listItem.getSize();
	                        mItemCount++;
	                    	continue;
	                    }
	                }
					// Changes szDst only when mDstPath lies in the temp cache folder.
					szDst = renameUseTimestampIfNeed(szDst);
	                try
	                {
                    	bIsCopy = copyFile(listItem, szDst, mHandler);
                    	if (bIsCopy){
							// Successful copies are recorded for onFinish and the media store; OTG
							// destinations also get an immediate MediaStoreModel update.
							mDestPathMap.put(listItem.getCompleteText(), szDst);
                    		copyMediaStoreHelper.addRecord(szDst);
							if(OtgManager.isUsbFilePath(szDst))
								new MediaStoreModel(mContext).updateMediaStore(false, szDst);
                        }
	                }
	                catch( Exception e )
	                {
	                    e.printStackTrace();
	                    // An exception reports a copy error, but the loop goes on with the next
	                    // item.
	                    this.updateCopyError();
	                }

                    if ( bCut )
                    {
                        // Sources are deleted only after a complete copy and only if the run
                        // wasn't cancelled, so an interrupted copy keeps its original.
                        if ( !this.isCancel() && bIsCopy )
                        {
                    		if(OtgManager.isUsbFilePath(szSrc)){
                    			//get usb model to delete file
                    			OtgModel otgModel = new OtgModel(context);
                    			if(otgModel.deleteFile(szSrc))
									deleteMediaStoreHelper.addRecord(szSrc);
                    		}else if(FileUtil.deleteFile(new File(szSrc), context)) {   // Delete source file
								deleteMediaStoreHelper.addRecord(szSrc);
							}
                        }
                    }                	
                }
                else
                {
                	LogUtils.d("FileBrowser", "There is no source file:"+szSrc);
                    // A missing source is reported and counted as handled, but its size is not
                    // added to mCopySize.
                    this.updateCopyErrorFileNotExist();
                }
                
                mItemCount++;
                this.updateCurrentNum(mItemCount);
			}

			releaseWakeLock();
            
	        // delete the emptied source folders, deepest first
	        if(bCut && !this.isCancel())
	        {
	            int folderCount = mItemsFolder.size();
	            for ( int i=folderCount; i > 0; i-- )
	            {
	            	// Each folder that is removed is recorded for the media store update.
	            	String path = mItemsFolder.get(i-1);

					if(OtgManager.isUsbFilePath(path)){
						//get usb model to delete file
						OtgModel otgModel = new OtgModel(context);
						if(otgModel.deleteFile(path))
							deleteMediaStoreHelper.addRecord(path);
					}else if(FileUtil.deleteFile(new File(path), context)){
						deleteMediaStoreHelper.addRecord(path);
					}
	            }	  
	        }            
        }
        this.updateMediaStore();
        
        //Callback screen reader information
        if(bCut && !this.isCancel()){            
           // The screen reader message is sent only when the run was not cancelled.
           Util.sendAccessibility(context, R.string.File_cut_success);
        }else if(!this.isCancel()){
            Util.sendAccessibility(context, R.string.File_copy_success);
        }
    }
     
    /**
     * Copies one file, from a USB device or the file system, to destFile. The output is opened on
     * the USB device, directly, through a DocumentFile on Android 5 and later, or through a
     * content URI on KitKat. Returns true only if an output stream was opened and the whole source
     * was written without an exception.
     */
    private boolean copyFile(ListItem listItem, String destFile, Handler handler)
    {
    	boolean result=false;

        String strUtf16LE = listItem.getCompleteText();
    	
		
		updateProgressText(listItem.getText());
        updateCurrentMaxSize(listItem.getSize());    
        
    	InputStream fInStream = null;  
    	OutputStream fOutStream = null;
    	// A 204800-byte buffer is reused for every read of this file.
    	byte[] buffer = new byte[204800];  
		int byteread = 0;//Save file read  

        try
        {
			// OTG sources are looked up on their device, and other sources must exist on disk; any
			// failure returns false before an output is opened.
			if (OtgManager.isUsbFilePath(strUtf16LE)) {
				IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mContext,0);
				IOtgDevice otgDevice = otgManager.getOtgDeviceByRootPath(OtgManager.extractRootPath(strUtf16LE));

				IOtgFile srcUsbFile = otgDevice.searchFileByPath(strUtf16LE);
				if(srcUsbFile ==null){
					return false;
				}
				fInStream = new UsbDiskInputStream(srcUsbFile);
			} else {
				File sourceFile = new File(strUtf16LE);
                if(!sourceFile.exists()){
                    return false;
                }
				fInStream = new FileInputStream(sourceFile);
			}
		}catch (Exception e){
			LogUtils.e("FileBrowser", "copy - get usb src file faild:"+e.toString());
			return false;
		}	
		
		// Any exception while opening the output is logged and fOutStream stays null, so no bytes
		// are copied and false is returned.
		try
		{
			File file=new File(destFile);  
			if (OtgManager.isUsbFilePath(destFile)) {
				IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mContext, 0);
				IOtgDevice otgDevice = otgManager.getOtgDeviceByRootPath(OtgManager.extractRootPath(destFile));
				IOtgFile parentFile = otgDevice.searchFileByPath(file.getParent());
				if (null != parentFile && parentFile.isDirectory()) {
					fOutStream = new UsbDiskOutputStream(parentFile.createFile(file.getName()));
				}
			} else if(FileUtil.isWritable(file)) {
				fOutStream = new FileOutputStream(file);
			} else if (FileUtil.isAndroid5()) {
				DocumentFile targetDocument = FileUtil.getDocumentFile(file, false,true, mContext);
				if (targetDocument != null)
					fOutStream = (FileOutputStream) mContext.getApplicationContext().getContentResolver().openOutputStream(targetDocument.getUri());
			} else if (FileUtil.isKitkat()) {
				Uri uri = FileUtil.getUriFromFile(file.getAbsolutePath(), mContext);
				if(uri!=null)
					fOutStream = (FileOutputStream) mContext.getApplicationContext().getContentResolver().openOutputStream(uri);
			} else {
				return false;
			}
        } catch (Exception e){
            LogUtils.e("FileBrowser", "copy - get usb dest file faild:" + e.toString());
        }
        
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream fWriter = null;
        
		long seek = 0;
        try 
        {
        	if (fInStream != null)
        	{
        		bufferedInputStream = new BufferedInputStream(fInStream);
        	}

            if ( fOutStream != null )
            {
                fWriter = new BufferedOutputStream(fOutStream);
                // Each chunk advances this file's seek and the overall mCopySize; UI updates are
                // skipped while FileGlobal.isKeyHomeToDesk is set.
                while ((bufferedInputStream != null) && ((byteread = bufferedInputStream.read(buffer)) != -1))
                {
                	if( this.isCancel() )
                	{
                		break;
                	}
                	
					fWriter.write(buffer, 0, byteread); 
					seek += byteread;
					mCopySize += byteread; 
				    if (!FileGlobal.isKeyHomeToDesk) {
						this.updateCurrentSize(seek);
						this.updateProgressValue(mCopySize);
					}
                }
                
                if ( fWriter != null )
                {
                	fWriter.flush();
                }
                
                // Success means the reader hit end of stream; a cancel break leaves byteread at
                // the last chunk size, so result is false. An empty source reads -1 at once and
                // counts as success.
                result = (byteread == -1);
            }
        }
        catch (Exception e) 
        {
        	LogUtils.e("FileBrowser", "Copy write file error:"+e.toString());
        	e.printStackTrace();
            this.updateCopyError();
        }
        finally
        {
        	// All closes share one try, so an exception from one close skips the ones after it.
        	try
        	{  
				if (fInStream != null)  
				{
					fInStream.close();  
				}

				if (fOutStream != null)
				{
					fOutStream.close();  
				}
				if (fWriter != null)
				{
					fWriter.close();
				}
				if (bufferedInputStream != null)
				{
					bufferedInputStream.close();
				}
			} catch (Exception e)  
			{  
				e.printStackTrace();
			}
        }
        
        // A cancelled copy whose output had been opened leaves a partial file, which is deleted
        // here.
        if (!result && fOutStream != null && this.isCancel())
        {
            new FileOperationModel(mContext).deleteFile(destFile);
        }
        
        return result;
    }

    /**
     * Flushes both record batches; a helper that hasn't been created yet, as before work(), is
     * skipped.
     */
    private void updateMediaStore()
    {
    	if ( copyMediaStoreHelper != null )
    	{
    		copyMediaStoreHelper.updateRecords();
    	}
    	
    	if ( deleteMediaStoreHelper != null )
    	{
    		deleteMediaStoreHelper.updateRecords();
    	}    	
    	
    }

    /**
     * In sharing mode onFinish sends the copied paths instead of the usual finished state.
     */
    public void setUsbFileSharing(boolean mIsUsb){
        this.mIsUsbFileSharing = mIsUsb;
    }

	/* When copying into the temp cache folder, rename the file with a timestamp
	 * return the complete path
	 */
	private String renameUseTimestampIfNeed(String szDst) {
		FileOperationModel foModel = new FileOperationModel(mContext);
		String tempCachePath = foModel.getTempCachePath();
		// Example: with mDstPath under the cache, a target ending in "photo.jpg" becomes mDstPath
		// + "/" + current milliseconds + ".jpg"; a path without a dot gets no extension.
		if(tempCachePath != null && mDstPath.startsWith(tempCachePath)) {
			int dotIndex = szDst.lastIndexOf(".");
			String exStr = dotIndex >= 0 ? szDst.substring(dotIndex) : "";
			szDst = mDstPath + "/"+System.currentTimeMillis() + exStr;
		}
		return szDst;
	}
}
