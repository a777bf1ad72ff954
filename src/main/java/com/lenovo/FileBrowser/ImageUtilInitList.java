/*
 * Background thread that builds PictureUtil.imageFileList, the image set the picture viewer pages
 * through, from a directory listing. run copies each image item and records its index in the
 * source list. It also finds where the opened file sits among the images, then posts that position
 * to the handler under update_imageview_list_over.
 */
package com.lenovo.FileBrowser;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lenovo.Picture.PictureUtil;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.ListItem;

import java.util.ArrayList;
import java.util.List;

public class ImageUtilInitList extends Thread {
    private List<ListItem> mFileList;
    private String filePath = null;
    private Context mContext;
    private Handler mHandler;
    private FileGlobal.fTypeMode mTypeMode;
    private boolean bIsCancel = false;

    public ImageUtilInitList(Context context, Handler handler, String path,
            List<ListItem> fileList, FileGlobal.fTypeMode typeMode) {
        filePath = path;
        mContext = context;
        mHandler = handler;
        mTypeMode = typeMode;
        mFileList = fileList;
    }

    @Override
    public void run() {
        super.run();
        int filePos = 0;
        // A null or empty list returns without touching PictureUtil.imageFileList or messaging the
        // handler.
        if (mFileList == null || mFileList.size() <= 0) {
            return;
        }
        // A new list replaces the static one, so the viewer sees only this scan's result.
        PictureUtil.imageFileList = new ArrayList<ListItem>(); 
        int listSize = mFileList.size(); 
        // In recent-file mode only the first 50 items are scanned.
        if(mTypeMode == FileGlobal.fTypeMode.FB_RECENTFILE && mFileList.size() > 50)
          listSize = 50; 
        // Lists of 1500 or more items first post a bundle keyed
        // update_imageview_list_show_progress, before the scan starts.
        if(listSize >= 1500)
        {
           Bundle localBundle = new Bundle();
           localBundle.putString("update_imageview_list_show_progress", "test");
           Message localMessage = mHandler.obtainMessage();
           localMessage.setData(localBundle); 
           mHandler.sendMessage(localMessage); 
        }
        for (int i = 0; i < listSize; i++) {
            try {
                ListItem item = mFileList.get(i);
                String path = item.getCompleteText();
                String mimeType = FileStr.getMimeType(mContext, path);
                // An item counts as an image if either its path-derived type or its own type is an
                // image; for example, items a.jpg, b.txt, c.png opened at c.png give two images,
                // with c at position 1 and original position 2.
                if (FileStr.isImageFile(mimeType)
                        || FileStr.isImageFile(item.getMimeType())) {
                    ListItem it = null;
                    try {
                        it = (ListItem) item.clone();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                    it.setOriginalPos(i);
                    PictureUtil.imageFileList.add(it);
                    if (path.equals(filePath)) {
                        filePos = PictureUtil.imageFileList.size() - 1;
                    }
                }
            } catch (Exception e) {
                // Any exception ends the scan early, but the result message is still sent with the
                // position found so far.
                break;
            }
        }
        if (!bIsCancel) {
            Bundle localBundle = new Bundle();
            localBundle.putString("update_imageview_list_over",
                    String.valueOf(filePos));
            Message localMessage = mHandler.obtainMessage();
            localMessage.setData(localBundle);
            mHandler.sendMessage(localMessage);
        }

    }

    @Override
    public void start() {
        super.start();
    }
}
