/*
 * Deletes a selection of files and directories on a worker thread and reports progress through the
 * base class's handler messages. work expands each directory into a flat list using
 * FileOperationModel.generateTreeByLrdAlgorithm and totals the sizes of the non-directory entries.
 * It then deletes the list in order, recording each deleted path so the media store helper can
 * apply the records. onCancel stops the loop before the next entry, and onBackgroud silences
 * progress messages while deletion goes on. onFinish nulls both flags and sends the over state.
 */
package com.lenovo.common.util;

import android.content.Context;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.models.FileOperationModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileDeleteWorker extends FBProgressWorker {

    private int mItemCount = 0;
    private long mTotalSize = 0;
    private long mCompleteSize = 0;
    private int mItemDeleted = 0;
    private List<ListItem> mItems;
    /**
     * Both flags are set from other threads and read by the delete loop; onFinish sets them to
     * null.
     */
    private AtomicBoolean mCancelAtomic = new AtomicBoolean(false);
    private AtomicBoolean mBackgroudAtomic = new AtomicBoolean(false);
    private MultiMediaStoreHelper.DeleteMediaStoreHelper deleteMediaStoreHelper;
    
    /**
     * The null check makes this return false once onFinish has run.
     */
    public boolean isBackgroud(){
    	boolean bResult = false;
    	if(mBackgroudAtomic != null){
    		bResult = mBackgroudAtomic.get();
    	}
    	return bResult;
    }
    
    public boolean isCancel(){
    	boolean bResult = false;
    	if(mCancelAtomic != null){
    		bResult = mCancelAtomic.get();
    	}
    	return bResult;
    }
    
    @Override
    public void onBackgroud(){
    	if(mBackgroudAtomic != null){
    		mBackgroudAtomic.set(true);
    	}
    }

    @Override
    public void onCancel() {
    	if(mCancelAtomic != null){
    		mCancelAtomic.set(true);
    	}
    }
    
    @Override
    public void onFinish() {
    	mCancelAtomic = null;
    	mBackgroudAtomic = null;
        super.sendOverState();
    }

    public void setWorkItems(List<ListItem> itemListItems) {
        this.mItems = itemListItems;
    }

    /**
     * This is an overload taking an int, not an override. initData passes a long, so that call
     * resolves to the base updateProgressMax(long) and is not gated by the background flag.
     */
    public void updateProgressMax(int nMaxNum){
    	if(!mBackgroudAtomic.get()){
    		super.updateProgressMax(nMaxNum);
    	}
    }
    
    @Override
	public void updateProgressMaxNum(int nMaxNum) {
		if (!mBackgroudAtomic.get()) {
			super.updateProgressMaxNum(nMaxNum);
		}
	}
    
    @Override
	public void updateCurrentNum(int nCurrentNum) {
		if (!mBackgroudAtomic.get()) {
			super.updateCurrentNum(nCurrentNum);
		}
	}
    
    @Override
	public void updateCurrentSize(long pCurrentSize) {
		if (!mBackgroudAtomic.get()) {
			super.updateCurrentSize(pCurrentSize);
		}
	}
    
    @Override
	public void updateCurrentMaxSize(long pMaxSize) {
		if (!mBackgroudAtomic.get()) {
			super.updateCurrentMaxSize(pMaxSize);
		}
	}
    
    @Override
	public void updateProgressText(String pMsg) {
		if (!mBackgroudAtomic.get()) {
			super.updateProgressText(pMsg);
		}
	}
    /**
     * Sends mCompleteSize, the number of bytes deleted so far.
     */
    public void updateProgressValue(){
    	if(!mBackgroudAtomic.get()){
    		updateProgressValue(mCompleteSize);
    	}
    }
    
    @Override
    public void updateProgressValue(long nCurrentNum) {
    	if(!mBackgroudAtomic.get()){
    		super.updateProgressValue(nCurrentNum);
    	}
    }
    
    /**
     * Resets only the completed byte count; the item counters are left as they are.
     */
    public void startUpdateProgressValue1by1(){
    	mCompleteSize = 0;
    }
    
    
    @Override
    public void work(Context context) {
        // Must run first, so that mMediaStoreHelper exists before the delete helper wraps it.
        super.work(context);
        deleteMediaStoreHelper = new MultiMediaStoreHelper.DeleteMediaStoreHelper(this.mMediaStoreHelper);
        updateProgressText(context.getString(R.string.File_PrepareDelete));
        List<ListItem> alDeleteFileList = generateFileList(context, mItems);
        initData(alDeleteFileList);
        updateProgressText(context.getString(R.string.File_Deleteing));
        deleteFiles(context, alDeleteFileList);
        updateMediaStore();
        // Success is announced only if the run was not cancelled and every list entry, directories
        // included, was deleted. Example: three entries with one failure gives 2 of 3, so nothing
        // is announced.
        if (!isCancel() && mItemDeleted == mItemCount) {
            Util.sendAccessibility(context, R.string.File_delete_success);
        }
    }

    /**
     * A directory is replaced by the list generateTreeByLrdAlgorithm builds from its full path; a
     * file is added as it is. A new FileOperationModel is made for each directory.
     */
    public List<ListItem> generateFileList(Context context, List<ListItem> listItems) {
        List<ListItem> deleteFileList = new ArrayList<ListItem>();
        for (ListItem listItem : listItems) {
            if (listItem.getIsDir()) {
            	FileOperationModel foModel = new FileOperationModel(context);
            	deleteFileList.addAll(foModel.generateTreeByLrdAlgorithm(listItem.getCompleteText()));
            } else {
                deleteFileList.add(listItem);
            }
        }
        return deleteFileList;
    }

    public void initData(List<ListItem> deleteFileList)
    {
        mTotalSize = 0;
        // Directories add nothing to the byte total, only to the item count. Example: entries of
        // 10 and 20 bytes plus one directory give a total of 30 and a count of 3.
        for (ListItem listItem : deleteFileList) {
        	if (!listItem.getIsDir() ) {
        		mTotalSize += listItem.getSize();
        	} 
        }
        updateProgressMax(mTotalSize);

        mItemCount = deleteFileList.size();
        updateProgressMaxNum(mItemCount);
        mCompleteSize = 0;
        mItemDeleted = 0;
    }
    
    private void deleteFiles(Context context, List<ListItem> deleteFileList) {
        for (ListItem listItem : deleteFileList) {
            // Cancellation is checked before each entry, so the entry already in progress
            // finishes; recorded paths are applied before the loop exits.
            if (isCancel()) {
                updateMediaStore();
                break;
            } else {
                try {
                    updateProgressText(listItem.getText());
                    updateCurrentMaxSize(listItem.getSize());
                    // Resets the per-entry size; since this call is throttled, it can be dropped
                    // if the previous size report was less than 150 ms ago.
                    updateCurrentSize(0);
                    String path = listItem.getCompleteText();
                    FileOperationModel foModel = new FileOperationModel(context);
                    // Only successful deletions count toward progress and the media store record.
                    // A failure, or any exception, is logged and the loop moves on to the next
                    // entry.
                    if (foModel.deleteFile(path)) {
                        mItemDeleted++;
                        deleteMediaStoreHelper.addRecord(listItem.getCompleteText());
                        mCompleteSize += listItem.getSize();
                        updateProgressValue(mCompleteSize);
                        updateCurrentSize(listItem.getSize());
                        updateCurrentNum(mItemDeleted);
                    } else {
                        LogUtils.d("FileBrowser", "delete fail path = " + path);
                    }
                } catch (Exception e) {
                	LogUtils.e("FileBrowser", "delete file error:" + e.toString());
                }
            }
        }
    }
    
    private void updateMediaStore() {
        if (deleteMediaStoreHelper != null) { 
        	deleteMediaStoreHelper.updateRecords();
        }
    }
}
