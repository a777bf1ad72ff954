/*
 * Computes the total byte size of each folder in a list, stores it on the item, and then posts a
 * completion message through the inherited handler. work sizes folders only when a list was given
 * and clean mode is on. initDirListSize walks the list, and prepareDirSize recurses into
 * subfolders, asking OtgModel for USB paths instead. Cancellation is a flag checked between
 * entries, so a stop takes effect after the current file or subfolder.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.lenovo.common.models.OtgModel;
import com.lenovo.otg.impl.OtgManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 显示文件夹的大小
 * 
 */
public class FileShowDirSizeWorker extends FBProgressWorker {
    /* 文件列表 */
    private List<ListItem> 	mFileList;
    /* 高亮的项 */
    private int             mHighLightSize = -1;
    /* 是否为清理模式 */
    private boolean         bIsCleanMode = false;
	/**
	 * Set by work before sizing starts; prepareDirSize needs it to build OtgModel for USB paths.
	 */
	private Context mContext;

    /**
     * Atomic so that a cancel set from another thread is seen by the sizing loop.
     */
    private AtomicBoolean mCancelAtomic = new AtomicBoolean(false);
    private AtomicBoolean mBackgroudAtomic = new AtomicBoolean(false);
    
    /**
     * 显示大小
     */
    public FileShowDirSizeWorker(List<ListItem> fileList) {
        this.mFileList = fileList;
    }
    
    /**
     * 设置是否为清理模式
     */
    public void setIsCleanMode(boolean isCleanMode) {
        this.bIsCleanMode = isCleanMode;
    }
    
    public boolean isBackgroud() {
    	boolean bResult = false;
        // The flag is null after onFinish, and then false is reported.
        if(mBackgroudAtomic != null){
        	bResult = mBackgroudAtomic.get();
        }
        return bResult;
    }

    public boolean isCancel() {
    	boolean bResult = false;
    	if(mCancelAtomic != null){
            bResult = mCancelAtomic.get();
    	}
    	return bResult;
    }

    @Override
    public void onBackgroud() {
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
        // With both flags null, later calls to onCancel and onBackgroud do nothing, and isCancel
        // and isBackgroud return false.
        mCancelAtomic = null; 
        mBackgroudAtomic = null; 
        //结束发送消息
        Bundle bundle = new Bundle();
        bundle.putString("update_list_show_dir_list_over", "dir");
        Message message = mHandler.obtainMessage();
        message.setData(bundle);
        mHandler.sendMessage(message);
    }
    
    private void initDirListSize() {
         try {
             int itemsSize = mFileList.size();
             for (int itemIndex = 0; itemIndex < itemsSize; ++itemIndex) {
                 // After a cancel the loop stops, and items not yet reached keep their old size. A
                 // cancel that lands inside prepareDirSize still stores that item's partial total.
                 if(isCancel()==false){
                     if (mFileList.get(itemIndex).getIsDir()) {
                         long dirSize = prepareDirSize(mFileList.get(itemIndex)
                                 .getCompleteText());
                         mFileList.get(itemIndex).setSize(dirSize);
                     }
                 }else{
                	 break;
                 }
             }
         } catch (Exception e) {
             // An exception ends the walk; sizes already stored on earlier items remain.
             e.printStackTrace();
         }
     }
    
    
    /**
     * 得到目录的大小
     */
    private long prepareDirSize(String folder) {  
        long dirSize = 0;
        if (OtgManager.isUsbFilePath(folder)) {
            OtgModel otgModel = new OtgModel(mContext);
            dirSize = otgModel.getFileSize(folder);
        } else {
            // Regular file sizes are added, and subfolders are summed recursively. For example,
            // 10-byte and 20-byte files plus a subfolder holding a 5-byte file give 35. A null or
            // empty listing gives 0.
            List<FileEx.fileInfo> list = FileOperation.list2(folder, false);
            if (null != list && list.size() > 0) {
                int itemsSize = list.size();
                for (int itemIndex = 0; itemIndex < itemsSize; ++itemIndex) {
                	if(isCancel()){
                		break;
                	}
                    FileEx.fileInfo item = list.get(itemIndex);
                    String childPath = item.filePath;
                    if (!item.bIsDir) {
                        dirSize += item.fileSize;
                    } else {
                        dirSize += prepareDirSize(childPath);
                    }
                }
            }
        }
        return dirSize;
    }

    @Override
    public void work(Context context) {
        mContext = context;
        // Outside clean mode, or with no list, nothing is sized and only onFinish's message marks
        // the end.
        if (mFileList != null && bIsCleanMode) {
            initDirListSize();
        }
    }

}
