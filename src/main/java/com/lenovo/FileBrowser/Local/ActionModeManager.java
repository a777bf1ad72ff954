/*
 * Runs the multi-select action mode for a file list. show() starts it with an inner callback that
 * inflates the selection menu, keeps its menu items in onPrepareActionMode, and forwards each
 * tapped operation as an id to a listener, then finishes the mode. The host pushes selection state
 * in through setters such as the check count, the single selected path, the zip flag, the type
 * mode and the total count. setCheckCount and setIsZipFile recompute item enablement, visibility,
 * the zip/unzip label and the popup title from that state. Menu item fields stay null until
 * onPrepareActionMode runs, so earlier updates are skipped by the null-guarded helpers.
 */
package com.lenovo.FileBrowser.Local;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileGlobal.fTypeMode;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.ListItem;
import com.lenovo.otg.impl.OtgManager;
import com.lenovo.track.TrackManager;

import java.io.File;
import java.util.List;

import lenovo.app.ActionModeBackgroundHelper;
import lenovo.app.ActionModeMenuPopupWindow;

public class ActionModeManager {
    private Activity mActivity;
    private View mView;
    private MenuItem menuDelete;
    private MenuItem menuCopy;
    private MenuItem menuCut;
    private MenuItem menuSend;
	private MenuItem menuShortCut;
    private MenuItem menuRename;
    private MenuItem menuAttr;
    private MenuItem menuZip;
    private onActionModeClickListener mOnMultiOpeClickListener = null;
    private boolean bIsZipFile = false;
    /**
     * Read only when mCheckCount is exactly 1, for the shortcut and zip-label decisions.
     */
    private String mSelOneFilePath = null;
    private int mCheckCount = 0;
    private FileGlobal.fTypeMode mTypeMode = fTypeMode.FB_CARD;
    private SelectionActionModeCallback mSelectionActionModeCallback = new SelectionActionModeCallback();
    private boolean mSelAll = false;
    /**
     * Stays -1 until setTotalCount is called, so no positive check count matches it and select-all
     * stays enabled in the popup.
     */
    private int mTotalCount = -1;
    ActionModeBackgroundHelper mActionModeBackgroundHelper;
    ActionModeMenuPopupWindow  mMenuPopupWindow;

    public ActionModeManager(Activity activity, View view, Object fragmentview) {
        mActivity = activity;
        mView = view;
        // The fragment object must implement onActionModeClickListener; otherwise this cast throws
        // ClassCastException when the manager is built.
        mOnMultiOpeClickListener = (onActionModeClickListener)fragmentview;
        View tabLayout = mActivity.findViewById(R.id.tabs);
        mActionModeBackgroundHelper = new ActionModeBackgroundHelper(mActivity, tabLayout);
    }

    public void show() {
        if (this.mActivity != null) {
            // Starting the mode runs onCreateActionMode and then onPrepareActionMode, which fill
            // the popup and the menu item fields.
            this.mActivity.startActionMode(mSelectionActionModeCallback);
        }
    }

    public void hide() {
        if (mSelectionActionModeCallback != null) {
            // The mode is null if the action mode was never created, or if mActivity was null at
            // creation. Finishing it ends in onDestroyActionMode, which notifies the listener.
            ActionMode mode = mSelectionActionModeCallback.getMode();

            if (mode != null) {
                mode.finish();
            }
        }
    }

    public void setIsZipFile(boolean iszip) {
        this.bIsZipFile = iszip;
        // Refreshes the menu at once, unlike setMode, setOneCheckPath and setTotalCount. Those
        // only take effect on the next setCheckCount or setIsZipFile call.
        updateOpeMenuState();
    }

    public void setMode(fTypeMode mode) {
        this.mTypeMode = mode;
    }

    public void setOneCheckPath(String filePath) {
        mSelOneFilePath = filePath;
    }

    public void setCheckCount(int count) {
        mCheckCount = count;

        updateOpeMenuState();
    }

    private class SelectionActionModeCallback implements ActionMode.Callback {
        private ActionMode mode;

        public ActionMode getMode() {
            return mode;
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            if (mActivity != null) {
                mActivity.getMenuInflater().inflate(R.menu.actionbar_select_mode, menu);
                // A new popup is built for each action mode and replaces the one updateTitle
                // writes its title and select-all states to.
                mMenuPopupWindow = new ActionModeMenuPopupWindow(mActivity, mode);
                mMenuPopupWindow.setOnItemClickListener(
                    new  View.OnClickListener() {
                    public void onClick(View v) {
                        switch (v.getId()) {
                        // The popup's empty id means clear the selection and selectAll means
                        // select everything. The popup is dismissed after any click, whatever its
                        // id.
                        case  android.R.id.empty:
                            if (mOnMultiOpeClickListener != null) {
                                mOnMultiOpeClickListener.onFileAllSelected(false);
                            }
                            break;

                        case android.R.id.selectAll:
                            if (mOnMultiOpeClickListener != null) {
                                mOnMultiOpeClickListener.onFileAllSelected(true);
                            }
                            break;
                        }

                        mMenuPopupWindow.dismiss();
                    }
                }
                    );
                // Stored only when an activity exists, and hide() depends on this stored
                // reference.
                this.mode = mode;
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Items are looked up again on every prepare. findItem gives null for an id missing
            // from the menu, which the setMenuItem helpers tolerate.
            menuDelete = menu.findItem(R.id.select_mode_delete);

            menuCopy = menu.findItem(R.id.select_mode_copy);

            menuCut = menu.findItem(R.id.select_mode_cut);

            menuSend = menu.findItem(R.id.select_mode_send);
			menuShortCut = menu.findItem(R.id.select_mode_shortcut);
            menuRename = menu.findItem(R.id.select_mode_rename);
            menuAttr = menu.findItem(R.id.select_mode_attr);
            menuZip = menu.findItem(R.id.select_mode_zip);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each known item forwards its operation id, then finishes the mode, which calls
            // onActionModeOut, and records a tracking event. With no listener the mode stays open
            // for these items, but the default branch finishes it anyway.
            switch (item.getItemId()) {
            case R.id.select_mode_delete:
                if (mOnMultiOpeClickListener != null) {
                    mOnMultiOpeClickListener.onActionModeClick(FileGlobal.OPTIONIDDELETE);
                    mode.finish();
                    TrackManager.track(mActivity, "FileOperation", "deleteFile", 1);
                }

                break;

            case R.id.select_mode_copy:
                if (mOnMultiOpeClickListener != null) {
                    mOnMultiOpeClickListener.onActionModeClick(FileGlobal.OPTIONIDCOPY);
                    mode.finish();
                    TrackManager.track(mActivity, "FileOperation", "copyFile", 1);
                }

                break;

            case R.id.select_mode_cut:
                if (mOnMultiOpeClickListener != null) {
                    mOnMultiOpeClickListener.onActionModeClick(FileGlobal.OPTIONIDCUT);
                    mode.finish();
                    TrackManager.track(mActivity, "FileOperation", "cutFile", 1);
                }

                break;

            case R.id.select_mode_send:
                if (mOnMultiOpeClickListener != null) {
                    mOnMultiOpeClickListener.onActionModeClick(FileGlobal.OPTIONIDFILESHARE);
                    mode.finish();
                    TrackManager.track(mActivity, "FileOperation", "shareFile", 1);
                }

                break;

            case R.id.select_mode_rename:
                if (mOnMultiOpeClickListener != null) {
                    mOnMultiOpeClickListener.onActionModeClick(FileGlobal.OPTIONIDRENAME);
                    mode.finish();

                    TrackManager.track(mActivity, "FileOperation", "renameFile", 1);
                }

                break;

            case R.id.select_mode_attr:
                if (mOnMultiOpeClickListener != null) {
                    mOnMultiOpeClickListener.onActionModeClick(FileGlobal.OPTIONIDDETAIL);
                    mode.finish();

                    TrackManager.track(mActivity, "FileOperation", "properties", 1);
                }

                break;

			case R.id.select_mode_shortcut:
				if (mOnMultiOpeClickListener != null) {
                        mOnMultiOpeClickListener.onActionModeClick(FileGlobal.OPTIONIDADDSHORTCUT);
                        mode.finish();

                        TrackManager.track(mActivity, "FileOperation", "addToHomeScreen", 1);
                }
                break;
            case R.id.select_mode_zip:
                if (mOnMultiOpeClickListener != null) {
                    mOnMultiOpeClickListener.onActionModeClick(FileGlobal.OPTIONIDZIP);
                    mode.finish();

                    // Reads the global selection after the listener has run. Exactly one selected
                    // zip file is tracked as unzip, and anything else as zip. For example, one
                    // selected archive gives unzip, while two selected files give zip.
                    boolean iszip = true;
                    if (null != FileGlobal.mSELFILELIST && FileGlobal.mSELFILELIST.size() == 1) {
                        String selPath = FileGlobal.mSELFILELIST.get(0).getCompleteText();
                        if (FileStr.isZipFile(selPath)) {
                            iszip = false;
                        }
                    }

                    if (iszip) {
                        TrackManager.track(mActivity, "FileOperation", "zip", 1);
                    } else { // Unzip
                        TrackManager.track(mActivity, "FileOperation", "unzip", 1);
                    }
                }

                break;

            default:
                mode.finish();

                break;
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (mOnMultiOpeClickListener != null) {
                mOnMultiOpeClickListener.onActionModeOut();
            }
        }
    }

    private void updateTitle() {
        String strTitle = null;

        // A zero or negative count shows 0 in the title, enables select-all and disables
        // cancel-selection, since nothing is selected to clear.
        if (mCheckCount <= 0) {
            final String sFormat = mActivity.getString(R.string.File_MultiFileSelNum);
            strTitle = String.format(sFormat, 0);
            if (this.mMenuPopupWindow != null) {
                this.mMenuPopupWindow.setSelectedAllEnable(true);
                this.mMenuPopupWindow.setCancelSelectedAllEnable(false);
            }
        } else {
            final String sFormat = mActivity.getString(R.string.File_MultiFileSelNum);
            strTitle = String.format(sFormat, mCheckCount);

            // With a total of 5, a count of 5 disables select-all and keeps cancel enabled. A
            // count of 3 enables both.
            if (mCheckCount == mTotalCount) {
                if (this.mMenuPopupWindow != null) {
                    this.mMenuPopupWindow.setSelectedAllEnable(false);
                    this.mMenuPopupWindow.setCancelSelectedAllEnable(true);
                }
            } else {
                if (this.mMenuPopupWindow != null) {
                    this.mMenuPopupWindow.setSelectedAllEnable(true);
                    this.mMenuPopupWindow.setCancelSelectedAllEnable(true);
                }
            }
        }
        if (this.mMenuPopupWindow != null) {
            this.mMenuPopupWindow.setActionModeTitle(strTitle);
        }
    }

    public interface onActionModeClickListener {
        public void onActionModeClick(int opeid);

        public void onActionModeOut();

        public void onFileAllSelected(boolean select);

    }

    private void setMenuItemEnable(MenuItem item, boolean enable) {
        if (item != null) {
            item.setEnabled(enable);
        }
    }

    private void setMenuItemVisible(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    private void setMenuItemText(MenuItem item, int strId) {
        if (item != null) {
            item.setTitle(strId);
        }
    }

    private void updateOpeMenuState() {
        // True for zero and for any negative count.
        boolean bIsCountZero = (mCheckCount > 0) ? false : true;

        boolean bRenameEnable = false;

        // Rename needs exactly one selected item and is never offered in app mode.
        if ((mCheckCount == 1) && (mTypeMode != fTypeMode.FB_APP)) {
            bRenameEnable = true;
        }

        // The title is refreshed first, so it updates even while the menu items are still null.
        updateTitle();
        setMenuItemEnable(menuDelete, !bIsCountZero && !bIsZipFile);

        // These items are hidden here, and this method never makes them visible again, though
        // their enabled state is still set below.
        if (mTypeMode == fTypeMode.FB_HISTORY) {
            setMenuItemVisible(menuCopy, false);
            setMenuItemVisible(menuCut, false);
            setMenuItemVisible(menuSend, false);
            setMenuItemVisible(menuAttr, false);
            setMenuItemVisible(menuRename, false);
            setMenuItemVisible(menuZip, false);
            setMenuItemVisible(menuShortCut, false);
        }

        setMenuItemEnable(menuCopy, !bIsCountZero && !bIsZipFile);
        setMenuItemEnable(menuCut, !bIsCountZero && !bIsZipFile);
        setMenuItemEnable(menuSend, !bIsCountZero && !bIsZipFile);
        setMenuItemEnable(menuAttr, !bIsCountZero && !bIsZipFile);
        // Inside a zip file every item except zip is disabled. Zip stays enabled there because its
        // label switches to unzip.
        setMenuItemEnable(menuRename, bRenameEnable && !bIsZipFile);
        setMenuItemEnable(menuZip, !bIsCountZero);

        // OTG1 mode hides zip after its enabled state is set. A later disableCompressIfNeed call
        // can make it visible again.
        if (mTypeMode == fTypeMode.FB_OTG1) {
            setMenuItemVisible(menuZip, false);
        }

        if (mCheckCount == 1 && !TextUtils.isEmpty(mSelOneFilePath)) {
            // Either check is enough to treat the path as a directory. The FileOperationModel
            // check covers paths that java.io.File does not report as directories.
            if (new File(mSelOneFilePath).isDirectory() || new FileOperationModel(mActivity).isDirectory(mSelOneFilePath)) {
                setMenuItemEnable(menuShortCut, true);
            } else {
                setMenuItemEnable(menuShortCut, false);
            }
        } else {
            // A shortcut is offered only for a single selected directory. Any other count, or an
            // empty path, disables it.
            setMenuItemEnable(menuShortCut, false);
        }

        // The label reads unzip while browsing inside a zip file, or when the one selected item is
        // a zip file. Otherwise it reads zip.
        if ((bIsZipFile) || (mCheckCount == 1 && FileStr.isZipFile(mSelOneFilePath))) {
            setMenuItemText(menuZip, R.string.File_UnZip);
        } else {
            setMenuItemText(menuZip, R.string.File_zip);
        }
    }

    /**
     * Only stored. The popup's select-all states change on the next title update.
     */
    public void setTotalCount(int count) {
        this.mTotalCount = count;
    }

    /**
     * Scans the selectable items and hides zip if any of them lies on a USB path. Otherwise it
     * makes zip visible, overriding any hiding done for history or OTG1 mode. Null and
     * non-selectable entries are skipped.
     */
    public void disableCompressIfNeed(List<ListItem> listItems){
        boolean isNeed = false;
        for(ListItem listItem : listItems){
            if (listItem != null && listItem.isSelectable()){
                if (OtgManager.isUsbFilePath(listItem.getCompleteText())){
                    isNeed = true;
                    break;
                }
            }
        }
        if (isNeed){
            setMenuItemVisible(menuZip,false);
        }else{
            setMenuItemVisible(menuZip,true);
        }

    }
}
