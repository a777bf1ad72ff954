package com.lenovo.keytransfer.activity;

import com.lenovo.keytransfer.KeyTransferUtil;

/**
 * Key transfer tab for every other file, shown as a list.
 * The mode is set in the constructor, before onCreateView reads it.
 */
public class FilekeytransferOtherFragment extends FilekeytransferBaseFragment {

    public FilekeytransferOtherFragment() {
        mMode = KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_OTHER;
    }
}
