package com.lenovo.keytransfer.activity;

import com.lenovo.keytransfer.KeyTransferUtil;

/**
 * Key transfer tab for videos, shown as a list.
 * The mode is set in the constructor, before onCreateView reads it.
 */
public class FilekeytransferVideoFragment extends FilekeytransferBaseFragment {

    public FilekeytransferVideoFragment() {
        mMode = KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_VIDEO;
    }
}
