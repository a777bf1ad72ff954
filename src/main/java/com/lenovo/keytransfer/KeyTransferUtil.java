/*
 * Shared constants and types for the transfer feature: message keys, category tables, size
 * thresholds, scan state and listener, and a list-copying helper. The category arrays are aligned
 * by index, and the worker uses that index as the category ordinal.
 */
package com.lenovo.keytransfer;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.util.ListItem;

import java.util.ArrayList;
import java.util.List;

public class KeyTransferUtil {

    public static final String UPDATE_FILETYPE_PROGRESS = "update_filetype_progress";
    public static final String UPDATE_FILETYPE_STATE = "update_filetype_state";
    public static final String sCLEANDETAIL_TYPE = "cleandetail_type";
    public static final String sCLEANDETAIL_RETURN_NUM = "cleandetail_return_num";
    public static String sUpdateSTARTSCAN = "UpdateStartScan";
    public static String sUpdateScanProgress = "sUpdateScanProgress";
    public static String sUpdateScanDataSize = "sUpdateScanDataSize";
    public static String sUpdateScanEnd = "sUpdateScanEnd";
    /**
     * 10 * 1024 * 1024 * 5 = 52,428,800 bytes, the same limit as sLargeFileSizeM expressed in MiB.
     */
    public static int sLargeFileSize = 10 * 1024 * 1024 * 5; // 50M
    public static int sLargeFileSizeM = 50;
    public static fbKerTransferState sKerTransferState = fbKerTransferState.KEYTRANSFER_STATE_IDLE;


    /**
     * Label resource ids per category, in the same order as keyTransferFileTypePath; the array
     * length sets how many categories the worker processes.
     */
    public static final int[] keyTransferFileType = {R.string.File_Pictures,
            R.string.File_Audios,
            R.string.File_Videos,
            R.string.File_Others};
    
    public static final String[] keyTransferFileTypePath = {"Pictures", "Audios", "Videos", "Others"};
    
    public enum fbKeyTransferMode {
        KEYTRANSFER_MODE_IMAGE, KEYTRANSFER_MODE_MUSIC, KEYTRANSFER_MODE_VIDEO, KEYTRANSFER_MODE_OTHER
    };
    
    /**
     * Four entries of 1,048,576 bytes each, one per category.
     */
    public static int[] sKeyTransferFileSize = { 1024 * 1024, 1024 * 1024,
        1024 * 1024, 1024 * 1024 };

    public enum fbScanFileType {
        SCAN_FILE_IMAGE, SCAN_FILE_MUSIC, SCAN_FILE_VIDEO, SCAN_FILE_OTHER,
    };

    /**
     * Scan state held in the shared static field above, which starts at idle.
     */
    public static enum fbKerTransferState {
        KEYTRANSFER_STATE_IDLE, KEYTRANSFER_STATE_SCANING,
        KEYTRANSFER_STATE_SCAN_END,
    }

    public static interface KeyTransferScanListener {
        public void onUpdateScanSize(fbScanFileType fileType, long fileSize, int fileCount);
        public void onsUpdateScanProgress(int position, String fileName);
        public void onsUpdateScanEnd(int fileCount);
    }

    private KeyTransferUtil() {
    }

    /**
     * Copies each item with clone, and a null input gives an empty list. An exception while
     * cloning is swallowed, so the items copied up to that point are returned.
     */
    public static List<ListItem> cloneNewFileList(List<ListItem> fileList) {
        List<ListItem> listItems = new ArrayList<ListItem>();

        if (fileList != null) {
            try {
                for (int i = 0; i < fileList.size(); i++) {
                    ListItem srcItem = fileList.get(i);
                    ListItem newItem = (ListItem) srcItem.clone();
                    listItems.add(newItem);
                }
            } catch (Exception e) {
            }
        }
        return listItems;
    }
}
