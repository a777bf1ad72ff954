/*
 * Defines the contract that file-browser fragments implement: navigating up a level, loading a
 * list for a storage mode and item, reporting the current mode, and entering directory-selection
 * mode. FileBrowserInterface lists the callbacks a fragment raises toward its host, such as
 * home-list selection, multi-select changes, entering a directory and toggling the menu.
 */
package com.lenovo.common.ui;

import android.app.Fragment;

import com.lenovo.categorybrowser.HomeListItem;
import com.lenovo.common.util.FileGlobal;

public abstract class BaseFragment extends Fragment {

    /**
     * Panel-open flag shared by subclasses; starts false.
     */
    protected boolean bIsPanelOpend = false;

    public abstract boolean upLevel();

    public abstract void updataFileList(FileGlobal.fTypeMode mode, HomeListItem listItem);

    public abstract void setMode(FileGlobal.fTypeMode mode);

    public abstract FileGlobal.fTypeMode getMode();

    public abstract void enterSelDirMode(boolean isSelDirMode, FileGlobal.fbOpeMode mode);

    public interface FileBrowserInterface{
        void onHomeListSelected(FileGlobal.fTypeMode mode, HomeListItem listItem);

        void OnBackToHomeSelDirMode(boolean isSelDirMode, boolean bCanPaste,
                                    boolean isPhoneRoot, FileGlobal.fbOpeMode opeMode);

        void OnEnterMultiMode(boolean bIsMultiMode);

        void OnBackToHomeList(FileGlobal.fTypeMode mode, boolean bisOTgPlugOut);

        void OnUpdateMultiSelPara(int selCount);

        void OnEnterFileDir(String path);

        void OnToggleMenu();

    }
}
