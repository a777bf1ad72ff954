package com.lenovo.keytransfer.activity;

import com.lenovo.keytransfer.KeyTransferUtil;

/**
 * Key transfer tab for audio files, shown as a list.
 * The mode is set in the constructor, before onCreateView reads it.
 */
public class FilekeytransferMusicFragment extends FilekeytransferBaseFragment {

    public FilekeytransferMusicFragment() {
        mMode = KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_MUSIC;
    }
}
