package com.lenovo.keytransfer.activity;

import com.lenovo.keytransfer.KeyTransferUtil;

/**
 * Key transfer tab for pictures, shown as a grid.
 * The mode is set in the constructor, before onCreateView reads it.
 */
public class FilekeytransferImageFragment extends FilekeytransferBaseFragment {

    public FilekeytransferImageFragment() {
        mMode = KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_IMAGE;
    }
}
