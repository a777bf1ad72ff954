/*
 * Shows local storage in two layers: a list of storage volumes, and a browser for the folders of
 * the chosen volume with breadcrumb buttons, sorting, a letter index, multi-select, and copy, cut,
 * zip and unzip. Opening a folder queries its entries through MediaStoreModel, sorts them on a
 * worker thread, and displays them when the sort reports back, so every folder listing passes
 * through browseTo, then sortFileList, then showFileList. Background workers report to mHandler
 * with a Bundle whose key names the finished job, while file operations report through
 * mFileOperateListener. Selection, clipboard and paste state live in static FileGlobal lists and
 * flags shared with the rest of the app. Flags such as bIsBrowsing, bIsSorting and bIsListing stop
 * a new load from starting while one is running, and an empty mCurrentDirectory means the storage
 * list is showing instead of a folder.
 */
package com.lenovo.FileBrowser.Local;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lenovo.FileBrowser.FileOperationUtil;
import com.lenovo.FileBrowser.FileSharedPreference;
import com.lenovo.FileBrowser.IntentUtils;
import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.SortMode.Util.FileSortUtil;
import com.lenovo.FileBrowser.SortMode.Util.FileSortingWorker;
import com.lenovo.FileBrowser.SortMode.View.BladeView;
import com.lenovo.FileBrowser.SortMode.View.PinnedHeaderRecyclerView;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.Picture.PictureUtil;
import com.lenovo.categorybrowser.HomeListItem;
import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.models.MediaStoreModel;
import com.lenovo.common.models.StorageInfoModel;
import com.lenovo.common.ui.BaseFragment;
import com.lenovo.common.util.FBProgressDialog;
import com.lenovo.common.util.FileBrowserIcon;
import com.lenovo.common.util.FileCompare;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileListDirSizeWorker;
import com.lenovo.common.util.FileListWorker;
import com.lenovo.common.util.FileOperation;
import com.lenovo.common.util.FileShowDirSizeWorker;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.FileUtil;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.Util;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgFileStore;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgFileStore;
import com.lenovo.otg.impl.OtgManager;
import com.lenovo.track.TrackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lenovo.support.design.widget.FloatingActionButton;
import lenovo.support.v7.widget.LinearLayoutManager;
import lenovo.support.v7.widget.RecyclerView;

import org.xmlpull.v1.XmlPullParser;

/**
 * Listens to the selection action bar, the type-filter dialog and list scroll state. The host
 * activity is cast to FileBrowserMain in several places, so the fragment assumes it is hosted
 * there.
 */
public class FileLocalDetailFragment extends Fragment implements
        ActionModeManager.onActionModeClickListener,
        TypeManager.OnTypeClickListener, AbsListView.OnScrollListener {
    private ActionModeManager mActionModeManager;
    private TypeManager mTypeManager;
    private ActionBar mActionBar;
    // -------------------起始数据
    private Activity mActivity;
    /**
     * Copied from the shared settings by initSetting and passed to the folder query and the
     * listing workers, so a change takes effect only on the next listing.
     */
    private boolean bIsShowHiddenDirs = false;
    /**
     * Set in onAttach; updataFileList does nothing until it is true.
     */
    private boolean bIsAttachActivity = false;

    // 当前路径
    private String mCurrentDirectory;// 当前路径
    private String mPreViewDirectory;

    /**
     * mFileList holds what the adapter shows. mFileListTmp receives a fresh query or filter result
     * and is sorted, and showFileList then makes mFileList refer to that same list.
     */
    private List<ListItem> mFileList;// 需要显示的列表
    private List<ListItem> mFileListTmp;// 区别于mFileList临时变量

    private FileOperation mFileOperation;

    private boolean bIsHideSmallPic = false;
    private View mView;// 该Activity的主View
    /**
     * Scroll target for the next display. It is also the clicked position, which subDirListPrepare
     * stores on the parent breadcrumb entry when going one level deeper.
     */
    private int mSelPosition;
    // type
    private FileGlobal.fTypeMode mTypeMode = FileGlobal.fTypeMode.FB_CARD;
    private boolean bIsCopyNow = false;

    /**
     * True while an archive's contents are listed; while it is set, browseTo routes paths under
     * mCurrentZipPath into the archive instead of the file system.
     */
    private boolean bIsUnZiping = false;
    /**
     * True while a target folder for copy or cut is chosen; it shows Cancel and Paste and blocks
     * opening files and long clicks.
     */
    private boolean bIsMultiOperationState = false;
    /**
     * Set while a zip target is chosen; refreshFileList does nothing while it is set.
     */
    private boolean bIsZipState;

    // 排序方式
    private FileCompare.sortOrder mSortOrder = FileCompare.sortOrder.fileCom_name;

    /**
     * Selection mode; clicks toggle items instead of opening them.
     */
    private boolean bIsSelMode;

    private boolean bIsSimpleList;

    private boolean bIsHideFileExtensions;

    // 删除标识
    private boolean bIsDeleteing;
    private FileShowDirSizeWorker mFileShowDirSizeWorker;
    private FileSortingWorker mFileSortWorker;

    private SectionIndexer mSectionIndexer;
    private HorizontalScrollView mDirButton;
    TextView mSubDirTextLocal = null;
    /**
     * Breadcrumb levels from the current folder at index 0 up to the mount root at the last index.
     */
    private List<subDirPara> mSubDirList;
    private TextView[] mSubDirText;
    /**
     * Start time of the last paste, in whole seconds since the epoch.
     */
    private long mPasteTime = 0;
    private ImageView[] mSubDirImage;
    private boolean bIsSorting;
    private ProgressDialog mProgressDialog;
    private FileListDirSizeWorker mFileListDirSizeWorker;
    private LinearLayout mLocalCardViewStub;
    private RecyclerView mLocalItemRecyclerView;
    private HomeListItem mHomeListItem;
    private LocalItemRecyclerAdapter mAdapter;
    private MenuItem mMenuCancel;
    private MenuItem mMenuPaste;
    private MenuItem mMenuType;
    private MenuItem mMenuSort;
    private MenuItem mMenuNewFolder;
    private MenuItem mMenuShowFolderSize;
    private MenuItem mMenuShowHiddenFile;
    private MenuItem mMenuRefresh;
    private PinnedHeaderRecyclerView mRecyclerView;// 主要显示的RecyclerView部件
    private LinearLayoutManager mLinearLayoutManager;// RecyclerView管理
    private RecyclerViewAdapter mRecyclerViewAdapter;// RecyclerView展示的适配器
    private BladeView mBladeView;
    private View headView;
    private BaseFragment.FileBrowserInterface mFileBrowserInterface;
    private FrameLayout mFrameLayout;
    /**
     * Position saved in onPause. When it is not -1 it takes priority over mSelPosition in the next
     * showFileList, which then resets it to -1.
     */
    private int mSelPosNow = -1;

    private String filePath;
    /**
     * Path of the archive being browsed, or null outside an archive.
     */
    private String mCurrentZipPath;
    private boolean bIsCopying = false;
    private boolean bIsZipListing = false;

    private boolean bIsUnZipSubDiring = false;

    // 定义handler
    private Handler mHandler = new Handler() {

        // Picks the branch by which Bundle key is present, checking the keys in a fixed order, so
        // a message carrying two keys is handled only for the first one found.
        public void handleMessage(Message msg) {
            Bundle bundle;
            String strMsg;

            bundle = msg.getData();
            if (bIsAttachActivity == false) {
            }
            // listFileList attaches this handler to its worker; this branch finishes that listing
            // by adding quick folders and sorting.
            strMsg = bundle.getString("update_listover");// 异步获取列表耗时完成
            if (strMsg != null) {
                disposeHandleMsgUpdateListOver(strMsg);
            } else {
                strMsg = bundle.getString("update_sort_over");// 排序完成
                if (strMsg != null) {
                    bIsSorting = false;
                    // The value is a scroll position in text form. parseInt throws on non-numeric
                    // text, and only a positive value replaces mSelPosition, so "0" keeps the
                    // position set before the sort.
                    int sel = Integer.parseInt(strMsg);
                    if (sel > 0)
                        mSelPosition = sel;
                    showFileList();
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                } else {
                    strMsg = bundle.getString("update_list_dir_list_over");
                    if (strMsg != null) {
                        disposeHandleMsgUpdateListDirSizeOver(strMsg);
                    } else {
                        strMsg = bundle
                                .getString("update_imageview_list_over");
                        if (strMsg != null) {
                            disposeHandleMsgUpdateImageViewListOver(strMsg);
                        } else {
                            strMsg = bundle
                                    .getString("update_list_show_dir_list_over");

                            if (strMsg != null) {
                                // Folder sizes are ready; the list is redrawn and resorted, which
                                // matters in size order.
                                disposeHandleMsgUpdateListShowDirSizeOver();
                            } else {
                                strMsg = bundle
                                        .getString("update_rename_scan_over");
                                if (strMsg != null) {
                                    // Sent by scanRunnable; reloads the current folder and opens
                                    // it at the top.
                                    browseTo(mCurrentDirectory, 0, false);
                                } else {
                                    strMsg = bundle
                                            .getString("update_getsizeover");
                                    if (strMsg != null) {
                                        // Size text for the attribute dialog's size field, written
                                        // only while mDialogview is set.
                                        if (mDialogview != null) {
                                            TextView tmp = (TextView) mDialogview
                                                    .findViewById(R.id.attribute_size);
                                            tmp.setText(strMsg);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    };

    /**
     * When true, the adapter runs in clean mode and showFileList starts the folder-size worker
     * once per listing.
     */
    public boolean bShowFolderSize = false;

    private View mDialogview;

    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (recyclerView instanceof PinnedHeaderRecyclerView) {
                // The pinned header is set up for the first visible row, so it shows the section
                // of the row at the top.
                int position = mLinearLayoutManager.findFirstVisibleItemPosition();
                ((PinnedHeaderRecyclerView) recyclerView).configureHeaderView(position);

            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogUtils.d("FileBrowser", "FileLocalDetailFragment onAttach");
        mActivity = activity;
        mActionBar = mActivity.getActionBar();
        bIsAttachActivity = true;
        try {
            mFileBrowserInterface = (BaseFragment.FileBrowserInterface) activity;
        } catch (ClassCastException e) {
            mFileBrowserInterface = null;
            LogUtils.d("FileBrowser",
                    "onAttach the activity is not implement the OnHomeListSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d("FileBrowser", "FileLocalDetailFragment onCreate");
        setHasOptionsMenu(true);
        readSortOrder();
        initCom();
    }

    /**
     * Starts with empty lists and an empty directory, so nothing is browsed until updataFileList,
     * a storage click or enterInternalStorage supplies a path.
     */
    private void initCom() {
        initSetting();
        mFileList = new ArrayList<ListItem>();
        mFileListTmp = new ArrayList<ListItem>();
        mSubDirList = new ArrayList<FileLocalDetailFragment.subDirPara>();
        mCurrentDirectory = "";
    }

    /**
     * Flips the folder-size toggle and redisplays. showFileList then starts the size worker if the
     * list is not empty and sizes are not yet computed for this listing.
     */
    private void DisposeFolderSize() {
        bShowFolderSize = !bShowFolderSize;

        showFileList();
    }

    /**
     * Saves the order before sorting, so a later readSortOrder (for example in updataFileList)
     * gets the same choice. The list is redrawn when the sort reports done.
     */
    private void changedSort(FileCompare.sortOrder so) {
        mSortOrder = so;
        saveSortOrder();
        sortFileList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.local_detail_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Util.hideInputKeyboard(mActivity);
        switch (item.getItemId()) {
            case android.R.id.home:
                upLevel();
                break;
            case R.id.menu_type:
                if (mTypeManager != null) {
                    mTypeManager.initDialog(mTypeMode, mMenuType);
                }
                break;
            case R.id.menu_paste:
                // Paste is refused on the storage list because no folder is open to paste into.
                if (isLocalRoot()) {
                    Util.ToastFactory.getToast(mActivity, R.string.file_copy_no_destination);
                } else if (FileGlobal.bISGETDOWNLOADPATH) {
                    mActivity.setResult(Activity.RESULT_OK, new Intent().putExtra(
                            FileGlobal.SFILEBROWSEREXTRANAME, mCurrentDirectory));
                    mActivity.finish();
                } else {
                    preparePaste();
                    ((FileBrowserMain) mActivity).setAppbarScroll(true);
                    TrackManager.track(mActivity, "FileOperation", "pasteFile", 1);
                }
                break;
            case R.id.menu_cancel:
                if (FileGlobal.bISGETDOWNLOADPATH) {
                    mActivity.finish();
                } else {
                    enterMutilOperationState(false);
                    updateActionBarTitle();
                    ((FileBrowserMain) mActivity).setAppbarScroll(true);
                    TrackManager.track(mActivity, "FileOperation", "cancelCopy", 1);
                }
                break;
            // menu_sort only opens its submenu; the order items below do the sorting.
            case R.id.menu_sort:
                break;
            case R.id.menu_sort_byname:
                changedSort(FileCompare.sortOrder.fileCom_name);
                TrackManager.track(mActivity, "LocalStorage", "menuOrderByName", 1);
                break;
            case R.id.menu_sort_bytime:
                changedSort(FileCompare.sortOrder.fileCom_time);
                TrackManager.track(mActivity, "LocalStorage", "menuOrderByLastModified", 1);
                break;
            case R.id.menu_sort_bysize:
                changedSort(FileCompare.sortOrder.fileCom_size);
                TrackManager.track(mActivity, "LocalStorage", "menuOrderBySize", 1);
                break;
            case R.id.menu_sort_bytype:
                changedSort(FileCompare.sortOrder.fileCom_type);
                TrackManager.track(mActivity, "LocalStorage", "menuOrderByType", 1);
                break;
            case R.id.menu_new_folder:
                if (mFileOperation != null) {
                    mFileOperation.newFolder(mCurrentDirectory);
                    TrackManager.track(mActivity, "LocalStorage", "menuCreateNewFolder", 1);
                }
                break;
            case R.id.menu_refresh:
                // Clears the highlighted path so the reload does not mark an item.
                FileGlobal.sFileHighLightPath = "";
                refreshFileList();
                TrackManager.track(mActivity, "LocalStorage", "menuRefresh", 1);
                break;
            case R.id.menu_show_folder_size:
                DisposeFolderSize();
                TrackManager.track(mActivity, "LocalStorage", "menuDisplayFolderSize", 1);
                break;
            case R.id.menu_show_hidden_file:
                // The setting is flipped first; requestCodeSetting then reloads with the new
                // setting.
                FileGlobal.mSETTING.setShowHiddenDirs(!bIsShowHiddenDirs);
                onActivityforResult(FileGlobal.requestCodeSetting, 0, null);
                TrackManager.track(mActivity, "LocalStorage", "menuShowHiddenFolders", 1);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * True when the first clipboard item has a net file id; only the first item is checked.
     */
    private boolean isFromNetCard() {
        return (FileGlobal.mCLIPBOARDLIST.size() > 0 && FileGlobal.mCLIPBOARDLIST
                .get(0).getNetFileId() != null);
    }

    /**
     * If the target is neither a USB path nor writable, a local broadcast of action_file_sd_root
     * is sent and nothing is pasted. Otherwise FileOperation pastes into the current folder and
     * the target-selection state ends. In both cases bIsCopying is cleared.
     */
    private void preparePaste() {
        if ((!OtgManager.isUsbFilePath(mCurrentDirectory) && !FileUtil.canWrite(mCurrentDirectory,
                mActivity))) {
            FileUtil.sendBroadcastWithLocalManager(mActivity, new Intent(
                    "action_file_sd_root"));
        } else {
            bIsCopyNow = true;
            mPasteTime = System.currentTimeMillis() / 1000;

            if (mFileOperation != null) {
                mFileOperation.paste(mCurrentDirectory);
            }
            enterMutilOperationState(false);
        }
        bIsCopying = false;
    }

    /**
     * Reloads the settings, then rebrowses the current folder. It skips this while a sort,
     * selection, zip target choice or listing is in progress, or when no folder is open.
     */
    public void refreshFileList() {
        initSetting();
        if (bIsSorting || bIsSelMode || bIsZipState || bIsListing
                || TextUtils.isEmpty(mCurrentDirectory)) {
            return;
        }
        if (bIsUnZiping == true) {
            browseTo(mCurrentDirectory, 0, false);
            mSelPosNow = 0;
        } else {
            FileOperationModel foModel = new FileOperationModel(mActivity);
            // Walks up until an existing path is found, so a folder deleted elsewhere falls back
            // to its nearest existing ancestor: with /a/b/c and /a/b both gone, the walk stops at
            // /a.
            while (!foModel.isExists(mCurrentDirectory)) {
                File curFile = new File(mCurrentDirectory);
                mCurrentDirectory = curFile.getParent();
            }
            // Only a directory is rebrowsed; setting mSelPosNow to 0 makes the reload open at the
            // top.
            if (foModel.isDirectory(mCurrentDirectory)) {
                browseTo(mCurrentDirectory, 0, false);
                mSelPosNow = 0;
            }
        }
    }

    /**
     * Checks for null because the items exist only after onPrepareOptionsMenu has run once.
     */
    private void setMenuItemVisible(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    private void setMenuItemEnable(MenuItem item, boolean enable) {
        if (item != null) {
            item.setEnabled(enable);
        }
    }

    /**
     * Hides the six browse actions; Cancel and Paste keep the state set earlier.
     */
    private void hideMenu() {
        setMenuItemVisible(mMenuType, false);
        setMenuItemVisible(mMenuSort, false);
        setMenuItemVisible(mMenuNewFolder, false);
        setMenuItemVisible(mMenuShowFolderSize, false);
        setMenuItemVisible(mMenuShowHiddenFile, false);
        setMenuItemVisible(mMenuRefresh, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mMenuCancel = menu.findItem(R.id.menu_cancel);
        mMenuPaste = menu.findItem(R.id.menu_paste);
        mMenuType = menu.findItem(R.id.menu_type);
        mMenuSort = menu.findItem(R.id.menu_sort);
        mMenuNewFolder = menu.findItem(R.id.menu_new_folder);
        mMenuShowFolderSize = menu.findItem(R.id.menu_show_folder_size);
        mMenuShowHiddenFile = menu.findItem(R.id.menu_show_hidden_file);
        mMenuRefresh = menu.findItem(R.id.menu_refresh);

        if (bIsMultiOperationState) {
            setMenuItemVisible(mMenuCancel, true);
            setMenuItemVisible(mMenuPaste, true);
            setMenuItemEnable(mMenuPaste, true);
            // A clipboard from network storage cannot be pasted into a folder under sROOTFOLDER2,
            // so Paste stays visible but disabled there.
            if (isFromNetCard()) {
                if (!TextUtils.isEmpty(FileGlobal.sROOTFOLDER2)
                        && mCurrentDirectory.contains(FileGlobal.sROOTFOLDER2)) {
                    setMenuItemEnable(mMenuPaste, false);
                }
            }
        } else {
            setMenuItemVisible(mMenuCancel, false);
            setMenuItemVisible(mMenuPaste, false);
        }
        // The type filter also needs mFileListSrcSize > 0. That is the unfiltered count, so the
        // filter stays available even when the current filter leaves nothing shown.
        if (!FileGlobal.bISGETDOWNLOADPATH && !bIsUnZiping
                && mTypeMode != FileGlobal.fTypeMode.FB_GLOBALSEARCH
                && mTypeMode != FileGlobal.fTypeMode.FB_RECENTFILE
                && mTypeMode != FileGlobal.fTypeMode.FB_NET
                && !mTypeMode.equals(FileGlobal.fTypeMode.FB_CATEGORY)
                && mFileListSrcSize > 0) {
            setMenuItemVisible(mMenuType, true);
        } else {
            setMenuItemVisible(mMenuType, false);
        }
        // Sorting needs items on screen and a card or OTG mode, outside selection and archive
        // browsing.
        if ((!bIsSelMode) &&
                (mActivity != null) &&
                (!bIsUnZiping) &&
                (mFileList.size() > 0) &&
                ((mTypeMode == FileGlobal.fTypeMode.FB_CARD) ||
                        (mTypeMode == FileGlobal.fTypeMode.FB_CARD2) ||
                        (mTypeMode == FileGlobal.fTypeMode.FB_OTG1))) {
            setMenuItemVisible(mMenuSort, true);
        } else {
            setMenuItemVisible(mMenuSort, false);
        }
        if (!bIsSelMode && !bIsUnZiping && (mTypeMode == FileGlobal.fTypeMode.FB_CARD
                || mTypeMode == FileGlobal.fTypeMode.FB_CARD2
                || mTypeMode == FileGlobal.fTypeMode.FB_NET
                || mTypeMode == FileGlobal.fTypeMode.FB_OTG1)) {
            setMenuItemVisible(mMenuNewFolder, true);
        } else {
            setMenuItemVisible(mMenuNewFolder, false);
        }
        if (FileGlobal.mSETTING == null) {
            FileGlobal.mSETTING = new FileSharedPreference(mActivity);
        }
        boolean bIsSimpleList = FileGlobal.mSETTING.getSimpleList();
        // Folder size is offered only in the detailed list, and its title changes to match the
        // current toggle.
        if (!bIsSelMode
                && !bIsSimpleList && !bIsUnZiping && (mTypeMode == FileGlobal.fTypeMode.FB_CARD || mTypeMode == FileGlobal.fTypeMode.FB_CARD2 || mTypeMode == FileGlobal.fTypeMode.FB_OTG1)) {
            if (bShowFolderSize) { // change title
                if (mMenuShowFolderSize != null) {
                    mMenuShowFolderSize.setTitle(R.string.File_Unshow_folder_size);
                }
            } else {
                if (mMenuShowFolderSize != null) {
                    mMenuShowFolderSize.setTitle(R.string.File_Show_folder_size);
                }
            }
            setMenuItemVisible(mMenuShowFolderSize, true);

        } else {
            setMenuItemVisible(mMenuShowFolderSize, false);
        }
        if (!bIsSelMode && !bIsUnZiping && (mTypeMode == FileGlobal.fTypeMode.FB_CARD || mTypeMode == FileGlobal.fTypeMode.FB_CARD2 || mTypeMode == FileGlobal.fTypeMode.FB_OTG1)) {
            boolean bIsShowHiddenDirs = FileGlobal.mSETTING.getShowHiddenDirs();
            if (bIsShowHiddenDirs) { // change title
                if (mMenuShowHiddenFile != null) {
                    mMenuShowHiddenFile.setTitle(R.string.File_UnShowHideFile);
                }
            } else {
                if (mMenuShowHiddenFile != null) {
                    mMenuShowHiddenFile.setTitle(R.string.File_ShowHideFile);
                }
            }
            setMenuItemVisible(mMenuShowHiddenFile, true);
        } else {
            setMenuItemVisible(mMenuShowHiddenFile, false);
        }

        if (!bIsSelMode && mTypeMode != FileGlobal.fTypeMode.FB_GLOBALSEARCH) {
            setMenuItemVisible(mMenuRefresh, true);
        } else {
            setMenuItemVisible(mMenuRefresh, false);
        }

        //local root page hide menu
        if (isLocalRoot()) {
            hideMenu();
        }
    }

    /**
     * Visibility of the storage list is the single marker of the root page; the result is false
     * before the view exists.
     */
    public boolean isLocalRoot() {
        return mLocalCardViewStub != null && mLocalCardViewStub.getVisibility() == View.VISIBLE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.local_detail, container, false);
        initComView(mView);
        initButtonBarView(mView);

        if (mActionModeManager == null) {
            mActionModeManager = new ActionModeManager(mActivity, mView, this);
        }
        if (mTypeManager == null) {
            mTypeManager = new TypeManager(mActivity, this);
        }
        mFileOperation = new FileOperation(mActivity, mFileOperateListener);

        ShowLocalItemData(true);
        return mView;
    }

    /**
     * Sets up the storage list, which stays hidden until ShowLocalItemData shows it, and the
     * folder list with its pinned section header and letter index.
     */
    private void initComView(View mView) {
        mLocalCardViewStub = (LinearLayout) mView.findViewById(R.id.localCardViewStub);
        mLocalItemRecyclerView = (RecyclerView) mView.findViewById(R.id.local_card_list_view);
        mLocalItemRecyclerView.setLayoutManager(new LinearLayoutManager(mLocalItemRecyclerView.getContext()
        ));
        mAdapter = new LocalItemRecyclerAdapter();
        mAdapter.setOnLocalItemClickListener(mOnLocalItemClickListener);
        mLocalItemRecyclerView.setAdapter(mAdapter);
        mLocalCardViewStub.setVisibility(View.GONE);

        // 初始化RecyclerView
        mFrameLayout = (FrameLayout) mView.findViewById(R.id.fl_lv);
        mRecyclerView = (PinnedHeaderRecyclerView) mView.findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        headView = LayoutInflater.from(mActivity).inflate(R.layout.list_group_item, mRecyclerView, false);
        Util.adjustTextViewToRtl(mActivity, (TextView) headView.findViewById(R.id.group_title));
        mRecyclerView.setPinnedHeaderView(headView);

        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        mBladeView = (BladeView) mView.findViewById(R.id.mLetterListView);
        mBladeView.setOnItemClickListener(new BladeView.OnItemClickListener() {
            @Override
            public void onItemClick(String s) {
                if (s != null && mSectionIndexer != null) {
                    // The tapped letter's index in this string is the section number: "#" is 0,
                    // "A" is 1, "C" is 3. getPositionForSection maps it to the first list
                    // position, and -1 means no scroll.
                    String ALL_CHARACTER = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
                    int section = ALL_CHARACTER.indexOf(s);
                    int position = mSectionIndexer.getPositionForSection(section);
                    LogUtils.d("FileBrowser", "section:" + section + "position:" + position);

                    if (position != -1) {
                        mLinearLayoutManager.scrollToPositionWithOffset(position, 0);
                    }
                }
            }
        });

    }

    /**
     * Looks up the storage button and seven breadcrumb buttons with their separator images.
     * showSubDirBtnTitle calls it again each time, so views are found and listeners are set anew
     * before every redraw.
     */
    private void initButtonBarView(View mView) {
        mDirButton = (HorizontalScrollView) mView
                .findViewById(R.id.dirPosbutton);

        mSubDirTextLocal = (TextView) mView.findViewById(R.id.dirbtnlocal);
        mSubDirTextLocal.setText(R.string.File_Local_Card);
        mSubDirTextLocal.setOnClickListener(subDirButtonListener);
        mSubDirTextLocal.setVisibility(View.VISIBLE);
        ImageView imgTemp = (ImageView) mView.findViewById(R.id.dirbtnimagelocal);
        imgTemp.setVisibility(View.VISIBLE);
        mSubDirText = new TextView[FileGlobal.SUBDIRBTNTOTEL];
        mSubDirText[0] = (TextView) mView.findViewById(R.id.dirbtn1);
        mSubDirText[1] = (TextView) mView.findViewById(R.id.dirbtn2);
        mSubDirText[2] = (TextView) mView.findViewById(R.id.dirbtn3);
        mSubDirText[3] = (TextView) mView.findViewById(R.id.dirbtn4);
        mSubDirText[4] = (TextView) mView.findViewById(R.id.dirbtn5);
        mSubDirText[5] = (TextView) mView.findViewById(R.id.dirbtn6);
        mSubDirText[6] = (TextView) mView.findViewById(R.id.dirbtn7);
        mSubDirImage = new ImageView[FileGlobal.SUBDIRBTNTOTEL];
        mSubDirImage[0] = (ImageView) mView.findViewById(R.id.dirbtnimage1);
        mSubDirImage[1] = (ImageView) mView.findViewById(R.id.dirbtnimage2);
        mSubDirImage[2] = (ImageView) mView.findViewById(R.id.dirbtnimage3);
        mSubDirImage[3] = (ImageView) mView.findViewById(R.id.dirbtnimage4);
        mSubDirImage[4] = (ImageView) mView.findViewById(R.id.dirbtnimage5);
        mSubDirImage[5] = (ImageView) mView.findViewById(R.id.dirbtnimage6);
        mSubDirImage[6] = (ImageView) mView.findViewById(R.id.dirbtnimage7);

        for (int i = 0; i < mSubDirText.length; i++) {
            mSubDirText[i].setOnClickListener(subDirButtonListener);
        }

    }

    // 准备子目录列表,供上面showSubDirBtnTitle()使用
    private void subDirListPrepare(String path) {
        // Builds mSubDirList from the given folder up to its mount root, with index 0 being the
        // folder itself. For /s/0/DCIM/Camera, where /s/0 is a mount path, the list holds the full
        // paths of Camera, DCIM and /s/0, in that order.
        String dirPath = FileOperation.redusePathPrefix(path);

        List<subDirPara> oldDirList = mSubDirList;
        mSubDirList = new ArrayList<FileLocalDetailFragment.subDirPara>();
        int pos = 0;

        subDirPara tmp;
        // 开始/data/media获取各个目录
        while (true) {
            tmp = new subDirPara();
            tmp.path = dirPath;
            tmp.selPos = 0;
            mSubDirList.add(tmp);

            // 到达了/data/media终结
            if (FileStr.isMountPath(dirPath)) {
                break;
            }
            // 判断是否还有/
            pos = dirPath.lastIndexOf('/');

            // Stops without reaching a mount root when no '/' remains after the first character,
            // so a path outside any mount still ends at its top-level folder.
            if (pos <= 0) {
                break;
            }
            dirPath = dirPath.substring(0, pos);
        }

        // Saved positions carry over by depth counted from the root end, one entry at a time for
        // the length of the shorter list. Paths are not compared, so after a jump to an unrelated
        // folder of equal depth the old positions apply to the new levels.
        int itemSize = 0;
        if (mSubDirList.size() < oldDirList.size()) {
            itemSize = mSubDirList.size();
        } else {
            itemSize = oldDirList.size();
        }
        // 如果mSubDirList的大小小于oldDirList则把原来的selPos给执行后返回的子路径下，(如点击的是前面路径)
        if (itemSize > 0) {
            subDirPara itemNew;
            subDirPara itemOld;
            for (int i = 0; i < itemSize; i++) {
                itemNew = mSubDirList.get(mSubDirList.size() - i - 1);
                itemOld = oldDirList.get(oldDirList.size() - i - 1);
                itemNew.selPos = itemOld.selPos;
            }
        }
        // 子路径大于原来的父路径，点击的是子路径，则这一次需要复制原来的信息给下
        if ((mSubDirList.size() > oldDirList.size())) {
            // When going deeper, entry 1 is the folder just left. It gets the clicked item's
            // position, which browseTo stored in mSelPosition first and which upLevel later reads
            // back. mSelPosition is then zeroed so the new folder opens at the top.
            if (mSubDirList.size() > 1) {
                mSubDirList.get(1).selPos = mSelPosition;// 读取原来的selPos
                mSelPosition = 0;
            }

        }

    }

    // 显示子目录按钮
    private void showSubDirBtnTitle() {
        initButtonBarView(mView);
        String s = null;
        String path;
        HorizontalScrollView dirScroll = (HorizontalScrollView) mView.findViewById(R.id.dirPosbutton);
        if (mSubDirList.size() <= FileGlobal.SUBDIRBTNTOTEL) {
            int itemsSize = mSubDirList.size();
            for (int i = 0; i < itemsSize; i++) {
                path = mSubDirList.get(mSubDirList.size() - 1 - i).path;
                // Mount roots get storage labels. Which root is called internal or external
                // depends on whether getEmmcPath() equals the literal path compared here, and "1"
                // is appended for the second OTG root. Other levels show their last path segment.
                if (FileStr.isMountPath(path)) {
                    if (Util.getEmmcPath().equals("/mnt/sdcard")) {
                        if (path.equals(FileGlobal.sROOTFOLDER)) {
                            s = mActivity.getString(R.string.File_NativeMMC);
                        } else if (path.equals(FileGlobal.sROOTFOLDER2)) {
                            s = mActivity.getString(R.string.File_ExternelMMC);
                        } else if (path.equals(FileGlobal.sROOTOTGPATH)) {
                            s = mActivity.getString(R.string.File_ExternelOTG);
                        } else if (path.equals(FileGlobal.sROOTOTGPATH2)) {
                            s = mActivity.getString(R.string.File_ExternelOTG) + "1";
                        }
                    } else {
                        if (path.equals(FileGlobal.sROOTFOLDER)) {
                            s = mActivity.getString(R.string.File_ExternelMMC);
                        } else if (path.equals(FileGlobal.sROOTFOLDER2)) {
                            s = mActivity.getString(R.string.File_NativeMMC);
                        } else if (path.equals(FileGlobal.sROOTOTGPATH)) {
                            s = mActivity.getString(R.string.File_ExternelOTG);
                        } else if (path.equals(FileGlobal.sROOTOTGPATH2)) {
                            s = mActivity.getString(R.string.File_ExternelOTG) + "1";
                        }
                    }
                } else {
                    s = path.substring(path.lastIndexOf('/') + 1, path.length());
                }
                mSubDirText[i].setText(s);
                mSubDirText[i].setVisibility(View.VISIBLE);
                mSubDirImage[i].setVisibility(View.VISIBLE);
                // The tag is the button index; the click handler maps it back to an entry with
                // mSubDirList.size() - 1 - tag.
                mSubDirText[i].setTag(i);
                mSubDirText[i].getPaint().setFakeBoldText(false);
                mSubDirText[i].setTextColor(getResources().
                        getColor(R.color.black));
                mSubDirText[i].setAlpha(0.54f);

            }
            if (mSubDirList.size() >= 1) {
                dirScroll.requestChildFocus(mSubDirText[mSubDirList.size() - 1],
                        mSubDirText[mSubDirList.size() - 1]);
                mSubDirText[mSubDirList.size() - 1].getPaint().setFakeBoldText(true);
                mSubDirText[mSubDirList.size() - 1].
                        setTextColor(getResources().getColor(R.color.dir_button_text_current));
                mSubDirText[mSubDirList.size() - 1].setAlpha(1f);
            }
            // Buttons beyond the current depth are hidden along with their separators.
            for (int i = mSubDirList.size(); i < FileGlobal.SUBDIRBTNTOTEL; i++) {
                mSubDirText[i].setVisibility(View.GONE);
                mSubDirImage[i].setVisibility(View.GONE);
            }
        } else {// /mSubDirList.size() >7
            // With more than seven levels, only the seven innermost are shown. Entry i (0 being
            // the current folder) goes to button 6 - i, and button k is tagged size - 7 + k, so
            // the click handler's size - 1 - tag lands on entry 6 - k, the one that button shows.
            // With nine levels, button 0 is tagged 2 and opens entry 6.
            for (int i = 0; i < FileGlobal.SUBDIRBTNTOTEL; i++) {
                path = mSubDirList.get(i).path;
                s = path.substring(path.lastIndexOf('/') + 1, path.length());

                mSubDirText[7 - i - 1].setText(s);
                mSubDirText[7 - i - 1].setVisibility(View.VISIBLE);
                mSubDirImage[7 - i - 1].setVisibility(View.VISIBLE);
                mSubDirText[i].setTag(mSubDirList.size() - 7 + i);
                mSubDirText[7 - i - 1].getPaint().setFakeBoldText(false);
                mSubDirText[7 - i - 1].setTextColor(getResources().
                        getColor(R.color.black));
                mSubDirText[7 - i - 1].setAlpha(0.54f);
            }
            dirScroll.requestChildFocus(mSubDirText[6], mSubDirText[6]);
            mSubDirText[6].getPaint().setFakeBoldText(true);
            mSubDirText[6].
                    setTextColor(getResources().getColor(R.color.dir_button_text_current));
            mSubDirText[6].setAlpha(1f);
        }

    }

    @SuppressWarnings("unused")
    private void setTextColor(TextView text, int res) {
        XmlPullParser parser = getResources().getXml(res);
        if (parser != null) {
            try {
                ColorStateList colorStateList = ColorStateList.createFromXml(
                        getResources(), parser);
                text.setTextColor(colorStateList);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Enters selection only when an adapter exists and selection is not already on. It clears the
     * shared selected-file list, hides the floating button, rebuilds the menu and shows the
     * selection action bar, telling it whether archive entries are being selected.
     */
    public void intoMultiSelMode() {
        if (mRecyclerViewAdapter != null && !bIsSelMode) {
            bIsSelMode = true;
            if (!bIsSelMode) {
                selAllList(false);
            } else {
                FileGlobal.mSELFILELIST.clear();
            }

            if (mRecyclerViewAdapter != null) {
                mRecyclerViewAdapter.setIsMulSelect(bIsSelMode);
                mRecyclerViewAdapter.notifyDataSetChanged();
            }
            FloatingActionButton fab = (FloatingActionButton) mActivity
                    .findViewById(R.id.fab);
            if (fab != null) {
                fab.setVisibility(View.GONE);
            }
            mActivity.invalidateOptionsMenu();
            ((FileBrowserMain) mActivity).disableNavigationView();
            if (mActionModeManager != null) {
                mActionModeManager.show();
                mActionModeManager.setIsZipFile(bIsUnZiping);
            }
            if (mCheckedCount != 0)
                updateMultiView(true);

        }
    }

    /**
     * Gives every item the same state, and sets the checked count to the adapter's item count when
     * selecting or to zero otherwise.
     */
    private void selAllList(boolean bIsSel) {
        int itemsSize = mFileList.size();
        for (int i = 0; i < itemsSize; i++) {
            mFileList.get(i).setSelectable(bIsSel);
            mFileList.get(i).setChecked(bIsSel);
            mFileList.get(i).setAnimable(bIsSel);// 是否具备动画效果
        }

        if (bIsSel) {
            mCheckedCount = mRecyclerViewAdapter.getItemCount();
        } else {
            mCheckedCount = 0;
        }
    }

    /**
     * Select all or none from the action bar; ignored outside selection mode.
     */
    public void selAll(boolean selectAll) {
        if (bIsSelMode) {
            if (selectAll) {
                selAllList(true);
            } else {
                selAllList(false);
            }
            updateMultiView(true);
            mRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    public void outSelMode() {
        if (bIsSelMode) {
            bIsSelMode = false;
            outMultiSelMode(true);
        }
    }

    /**
     * Leaves selection: it unchecks all items, restores the menu, navigation and floating button,
     * and hides the action bar. With bUpdateUI false the adapter is not refreshed.
     */
    private void outMultiSelMode(boolean bUpdateUI) {
        bIsSelMode = false;
        selAllList(false);
        mActivity.invalidateOptionsMenu();
        ((FileBrowserMain) mActivity).enableNavigationView();
        if (mRecyclerViewAdapter != null && bUpdateUI) {
            mRecyclerViewAdapter.setIsMulSelect(false);
            mRecyclerViewAdapter.notifyDataSetChanged();
        }
        FloatingActionButton fab = (FloatingActionButton) mActivity
                .findViewById(R.id.fab);
        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
        }
        updateMultiView(false);
        mCheckedCount = 0;
        if (mActionModeManager != null) {
            mActionModeManager.hide();
        }
    }

    /**
     * With exactly one item checked, the first selectable item's path is passed on for single-item
     * actions. The action bar also gets the total and checked counts.
     */
    private void updateMultiView(boolean update) {
        if (update && mActionModeManager != null) {
            int itemsSize = mFileList.size();
            if (mCheckedCount == 1) {
                String selPath = null;
                for (int i = 0; i < itemsSize; i++) {
                    if (mFileList.get(i).isSelectable()) {
                        selPath = mFileList.get(i).getCompleteText();
                        break;
                    }
                }
                mActionModeManager.setOneCheckPath(selPath);
            } else if (mCheckedCount > 1) {

            }
            mActionModeManager.setTotalCount(itemsSize);
            mActionModeManager.setCheckCount(mCheckedCount);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        mSelPosNow = mLinearLayoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Stores the name of the enum constant. readSortOrder maps it back, and an unrecognised stored
     * name leaves mSortOrder as it was.
     */
    private void saveSortOrder() {
        SharedPreferences prefs = mActivity.getSharedPreferences("sort", 0);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("sort_order", (mSortOrder.name()));
        editor.commit();
    }

    private void readSortOrder() {
        SharedPreferences prefs = mActivity.getSharedPreferences("sort", 0);

        String name = prefs.getString("sort_order",
                FileCompare.sortOrder.fileCom_name.name());
        if (name.equals(FileCompare.sortOrder.fileCom_name.name())) {
            mSortOrder = FileCompare.sortOrder.fileCom_name;
        } else if (name.equals(FileCompare.sortOrder.fileCom_size.name())) {
            mSortOrder = FileCompare.sortOrder.fileCom_size;
        } else if (name.equals(FileCompare.sortOrder.fileCom_time.name())) {
            mSortOrder = FileCompare.sortOrder.fileCom_time;
        } else if (name.equals(FileCompare.sortOrder.fileCom_type.name())) {
            mSortOrder = FileCompare.sortOrder.fileCom_type;
        }
    }

    public void setActionMode() {
        enterMutilOperationState(true);
    }

    /**
     * Opens the archive named by FileGlobal.zipListPath, hiding the storage list first.
     */
    public void setZipListPath() {
        filePath = FileGlobal.zipListPath;
        ShowLocalItemData(false);
        openFileForZip(filePath);
    }

    /**
     * Switches to source mode n. It is ignored before attach and while a delete runs. The same
     * mode keeps the current first visible position, while a new mode starts at the top. In card
     * modes the folder opened is the item's mount path, and a null homeListItem reuses the
     * previous item.
     */
    public void updataFileList(FileGlobal.fTypeMode n, HomeListItem homeListItem) {
        LogUtils.d("FileBrowser", "debug updataFileList mode = " + n);
        if (!bIsAttachActivity || bIsDeleteing) {
            return;
        }
        if (!mTypeMode.equals(n)) {
            mSelPosition = 0;
        } else {
            mSelPosition = (mLinearLayoutManager != null) ?
                    mLinearLayoutManager.findFirstVisibleItemPosition() : 0;
        }
        mTypeMode = n;
        initSetting();
        bIsUnZiping = false;
        // 更新Home计数器
        if (FileGlobal.mSETTING != null) {
            FileGlobal.mSETTING.setNewFileTime(mTypeMode, System.currentTimeMillis());
        }
        readSortOrder();
        ShowLocalItemData(false);
        if (Util.isInSdcardMode(n)) {
            if (homeListItem != null) {
                mHomeListItem = homeListItem;
            }
            mCurrentDirectory = "";
            if (mHomeListItem != null) {
                mCurrentDirectory = mHomeListItem.getMountPath();
            }
            if (mCurrentDirectory != null) {
                // The stored item's mount path is replaced by its root from Util.getRootPath,
                // while the folder opened is still the path read before.
                mHomeListItem.setMountPath(Util.getRootPath(mActivity, mCurrentDirectory));
            }
            browseTo(mCurrentDirectory, 0, false);
        }

        if (mActionModeManager != null) {
            mActionModeManager.setMode(mTypeMode);
        }

        if (mActionBar == null) {
            mActionBar = mActivity.getActionBar();
        }
        LogUtils.d("FileBrowser", "updataFileList out");
    }

    /**
     * Acts only in local mode with an action bar. On the storage list it shows the menu icon and
     * the app name; inside a folder it shows the up arrow and a title.
     */
    public void updateActionBarTitle() {
        String title = null;
        if (mActivity != null && ((FileBrowserMain) mActivity).isLocalMode()) {
            if (mActionBar != null) {
                if (getIsTopLevel()) {
                    mActionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
                    mActionBar.setDisplayHomeAsUpEnabled(true);
                    if (bIsMultiOperationState) {
                        mActionBar.setTitle(mActivity.getString(R.string.File_paste_to));
                    } else {
                        mActionBar.setTitle(mActivity.getString(R.string.app_name));
                    }
                } else {
                    mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
                    try {
                        // 0 asks for the theme's default up indicator; if that resource is not
                        // found, the back-arrow drawable is used.
                        mActionBar.setHomeAsUpIndicator(0);
                    } catch (Resources.NotFoundException e) {
                        mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
                    }
                    if (bIsMultiOperationState) {
                        mActionBar.setTitle(mActivity.getString(R.string.File_paste_to));
                    } else if (mHomeListItem != null && mCurrentDirectory.equals(mHomeListItem.getMountPath())) {
                        title = getTitleString(mTypeMode, mHomeListItem);
                    } else if (FileOperationUtil.getRootHItem(mActivity, mCurrentDirectory) != null) {
                        HomeListItem item = FileOperationUtil.getRootHItem(mActivity, mCurrentDirectory);
                        title = getTitleString(mTypeMode, item);
                    } else {
                        // The fallback title is the last path segment: /storage/emulated/0/DCIM
                        // gives DCIM. "/" splits into no segments, so the path itself becomes the
                        // title. An empty title leaves the previous one.
                        String[] strs = mCurrentDirectory.split("/");
                        if (strs.length > 0) {
                            title = strs[strs.length - 1];
                        } else {
                            title = mCurrentDirectory;
                        }
                    }
                    if (!TextUtils.isEmpty(title)) {
                        mActionBar.setTitle(title);
                    }
                }
            }
        }
    }

    /**
     * Returns the item's text, or null when the item is null or its text is empty.
     */
    private String getTitleString(FileGlobal.fTypeMode mode, HomeListItem homeListItem) {
        String sResult = null;
        if (null != homeListItem && !TextUtils.isEmpty(homeListItem.getText())) {
            sResult = homeListItem.getText();
        }
        return sResult;
    }

    /**
     * Same test as isLocalRoot without the null check, so it can be called only after
     * onCreateView.
     */
    public boolean getIsTopLevel() {
        return mLocalCardViewStub.getVisibility() == View.VISIBLE;
    }


    public String getCurrentPath() {
        return mCurrentDirectory;
    }

    /**
     * Creates the shared settings through FileBrowserMain when missing, then copies four display
     * settings into fields; callers run it before listing so that listings use current values.
     */
    private void initSetting() {
        if (FileGlobal.mSETTING == null) {
            FileBrowserMain.initStaticCom(mActivity);
        }
        bIsShowHiddenDirs = FileGlobal.mSETTING.getShowHiddenDirs();
        bIsSimpleList = FileGlobal.mSETTING.getSimpleList();
        bIsHideFileExtensions = FileGlobal.mSETTING.getShowFileExtensions();
        bIsHideSmallPic = FileGlobal.mSETTING.getHideSmallPic();
    }

    private FileListWorker mFileListWorker;
    /**
     * Entry count before type filtering; it decides whether the type menu is shown.
     */
    private int mFileListSrcSize;
    private int mFileNum;
    /**
     * Number of checked items, kept in step by the click handlers and the select-all methods.
     */
    private int mCheckedCount;

    /**
     * Lists the given files on a max-priority thread. The worker gets mFileListTmp as its result
     * list, which also becomes the type filter's source, and the update_listover message finishes
     * the job through disposeHandleMsgUpdateListOver. bIsListing stays true until then.
     */
    private void listFileList(File[] list) {
        bIsListing = true;
        mFileListWorker = new FileListWorker(bIsShowHiddenDirs, list);

        mFileList = new ArrayList<ListItem>();
        mFileListTmp = new ArrayList<ListItem>();
        mFileListWorker.setResultList(mFileListTmp);
        mFileListWorker.attachHandler(mHandler);
        if (mTypeManager != null) {
            mTypeManager.setSrcList(mFileListTmp);
        }
        FBProgressDialog thread;
        thread = new FBProgressDialog(mActivity, mFileListWorker);
        thread.setPriority(Thread.MAX_PRIORITY);
        // 开始线程
        thread.start();
    }

    /**
     * Runs FileListDirSizeWorker over the shown list on a max-priority thread; the result comes
     * back through mHandler.
     */
    private void listFileDirSizeList() {
        mFileListDirSizeWorker = new FileListDirSizeWorker(mFileList, bIsShowHiddenDirs);
        mFileListDirSizeWorker.attachHandler(mHandler);
        FBProgressDialog thread = new FBProgressDialog(
                mActivity,
                mFileListDirSizeWorker);
        thread.setPriority(Thread.MAX_PRIORITY);
        // 开始线程
        thread.start();
    }

    /**
     * Runs the folder-size worker in clean mode over the shown list. The
     * update_list_show_dir_list_over branch then marks sizes done and resorts.
     */
    private void listFileShowDirSizeList() {
        mFileShowDirSizeWorker = new FileShowDirSizeWorker(mFileList);
        mFileShowDirSizeWorker.setIsCleanMode(true);
        mFileShowDirSizeWorker.attachHandler(mHandler);
        FBProgressDialog thread = new FBProgressDialog(
                mActivity,
                mFileShowDirSizeWorker);
        thread.setPriority(Thread.MAX_PRIORITY);
        // 开始线程
        thread.start();
    }

    /**
     * Sorts mFileListTmp in the current order with setIsAsec(false) on a new thread. bIsSorting
     * stays true until the update_sort_over branch or onFileOperateDone clears it and calls
     * showFileList, and refreshFileList does nothing meanwhile.
     */
    private void sortFileList() {
        bIsSorting = true;
        mFileSortWorker = new FileSortingWorker(mFileListTmp);
        mFileSortWorker.setSortOrder(mSortOrder);
        mFileSortWorker.setIsAsec(false);
        mFileSortWorker.attachHandler(mHandler);
        new FBProgressDialog(
                mActivity, mFileSortWorker).start();
        LogUtils.d("FileBrowser", "sortFileList out");
    }

    // 显示文件列表
    private void showFileList() {
        // Makes the sorted list the shown list, rebinds the adapter and sets the letter index,
        // header and scroll position.
        LogUtils.d("ExploreTest", "showFileList() - start");
        int selPos1 = 0;
        updateActionBarTitle();
        // During selection, items still selected in the old list are found by full path in the new
        // list and marked selectable again, so a reload keeps the selection. This is skipped while
        // deleting.
        if (bIsSelMode && !bIsDeleteing) {
            int itemsSize = mFileList.size();
            for (int i = 0; i < itemsSize; i++) {
                ListItem listItem = mFileList.get(i);
                String itemPath = listItem.getCompleteText();
                if (listItem.isSelectable()) {
                    int itemsSizeTmp = mFileListTmp.size();
                    for (int j = 0; j < itemsSizeTmp; j++) {
                        if (itemPath.equals(mFileListTmp.get(j).getCompleteText())) {
                            mFileListTmp.get(j).setSelectable(true);
                        }
                    }
                }
            }
            mFileList = mFileListTmp;
        } else {
            mFileList = mFileListTmp;
        }
        Map<String, Integer> map = new HashMap<String, Integer>();
        List<String> letters = new ArrayList<String>();
        // Section data comes from the last sort worker; before any sort, the empty defaults leave
        // the letter index with no letters.
        if (mFileSortWorker != null) {
            mSectionIndexer = mFileSortWorker.getSectionIndexer();
            map = mFileSortWorker.getMap();
            letters = mFileSortWorker.getLetters();
        }

        mBladeView.setenableLetter(letters);

        if (mRecyclerViewAdapter == null) {
            mRecyclerViewAdapter = new RecyclerViewAdapter(mActivity);
        }
        mRecyclerViewAdapter.setRecyclerViewOnIteClickListener(mOnRecyclerViewItemClickListener);
        mRecyclerViewAdapter.setSortOrder(mSortOrder);
        mRecyclerViewAdapter.setIsLocal(true);
        // Archive contents are always shown as a simple list, except in the recent-file mode.
        if (bIsUnZiping && mTypeMode != FileGlobal.fTypeMode.FB_RECENTFILE) {
            mRecyclerViewAdapter.setIsSimpleList(true);
        } else {
            mRecyclerViewAdapter.setIsSimpleList(bIsSimpleList);
        }
        if (!Util.isCategoryModeEx(mTypeMode)) {
            mRecyclerViewAdapter.setIsZipListing(bIsUnZiping);
        }
        mRecyclerViewAdapter.setIsCleanMode(bShowFolderSize);
        mRecyclerViewAdapter.setIsHideFileExtensions(bIsHideFileExtensions);
        mRecyclerViewAdapter.setTypeMode(mTypeMode);
        mRecyclerViewAdapter.setIsMulSelect(bIsSelMode);
        mRecyclerViewAdapter.setFileSectionIndexer(mSectionIndexer);
        mRecyclerViewAdapter.setMap(map);
        mRecyclerViewAdapter.setListItems(mFileList);
        LogUtils.d("FileBrowser", "showFileList mFileList.size() = " + mFileList.size());
        mRecyclerView.setAdapter(mRecyclerViewAdapter);
        mRecyclerView.setVisibility(View.VISIBLE);
        // The letter index is shown only for name order in portrait outside multi-window mode.
        // isInMultiWindowMode does not exist on older platform versions, and the catch keeps the
        // portrait-only result there.
        boolean isPortrait = mActivity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
        boolean supportN = isPortrait;
        try {
            supportN = !mActivity.isInMultiWindowMode() && isPortrait;
        } catch (NoSuchMethodError | Exception ignored) {
        }

        if (mSortOrder == FileCompare.sortOrder.fileCom_name && supportN) {
            mBladeView.setVisibility(View.VISIBLE);
            mRecyclerView.setPinnedHeaderView(headView);
            if (mFileList.size() == 0) {
                mRecyclerView.setPinnedHeaderView(null);
                mBladeView.setVisibility(View.GONE);
            }
        } else {
            mBladeView.setVisibility(View.GONE);
            mRecyclerView.setPinnedHeaderView(headView);
            // The pinned header is removed for an empty list and for size order.
            if (mFileList.size() == 0 || mSortOrder == FileCompare.sortOrder.fileCom_size) {
                mRecyclerView.setPinnedHeaderView(null);
            }
        }


        mFrameLayout.setVisibility(View.VISIBLE);
        // A saved mSelPosNow takes priority and is used up; otherwise mSelPosition is used. In
        // both cases mSelPosition ends equal to the scroll target.
        if (mSelPosNow < 0) {
            if (mSelPosition != 0) {
                selPos1 = mSelPosition;
                mSelPosition = 0;
            }
        } else {
            selPos1 = mSelPosNow;
            mSelPosNow = -1;
        }
        // Clearing bIsBrowsing here ends the browse that browseTo started, so the next browse can
        // run.
        bIsBrowsing = false;
        mLinearLayoutManager.scrollToPosition(selPos1);
        LogUtils.d("FileBrowser", "showFileList selPos1 = " + selPos1);
        mSelPosition = selPos1;

        // 如果需要显示扫描完列表刷新action bar按钮状态
        mActivity.invalidateOptionsMenu();

        // Folder sizes are computed once per listing while the toggle is on.
        if (mFileList != null && mFileList.size() > 0) {
            if (bShowFolderSize && !bShowDirSize) {
                listFileShowDirSizeList();
            }
        }
    }

    /**
     * Opens filePath: a folder is listed, a file is opened, and anything else gives a toast. pos
     * is the clicked item's index and becomes the scroll target stored on the breadcrumb.
     */
    public void browseTo(String filePath, int pos, boolean bResume) {
        if (filePath == null) {
            Log.d("FileBrowser", "browseTo return,filePath is null");
            return;
        }
        if (getActivity() == null) {
            return;
        }

        // Folder sizes computed for the previous listing no longer apply.
        bShowDirSize = false;
        if (mCurrentZipPath != null && bIsUnZiping == true) {
            if (filePath.startsWith(mCurrentZipPath)) {
                // 返回上级或进入压缩包内的目录时更新当前路径
                boolean bIsAsc;
                // Inside an archive, a path no longer than the current one is a move up. A longer
                // one is a step into the clicked entry at pos, and it counts as a folder step only
                // when that entry is a directory. Only folder steps change mCurrentDirectory.
                // Example: from /x/a.zip/d to /x/a.zip is shorter, so it is a move up.
                if (mCurrentDirectory.length() >= filePath.length()) {
                    bIsAsc = true;
                } else {
                    bIsAsc = mFileList.get(pos).getIsDir();
                }
                if (mFileOperation != null) {
                    if (bIsAsc) {
                        mCurrentDirectory = filePath;
                    }
                    mFileOperation.openFileInZip(filePath, bIsAsc);
                }
                return;
            } else {
                // A path outside the archive leaves archive mode before normal browsing.
                bIsUnZiping = false;
                mCurrentZipPath = null;
            }
        }

        mSelPosition = pos;
        bIsSelMode = false;

        FileOperationModel foModel = new FileOperationModel(mActivity);

        if (foModel.isDirectory(filePath)) {
            LogUtils.d("FileBrowser", "bIsBrowsing:" + bIsBrowsing);
            // The old entries are cleared at once, so the list is empty while the query runs.
            if (mFileList != null && mFileList.size() > 0) {
                LogUtils.d("ClearLocal", "Clear the old list.");
                mFileList.clear();
                if (mRecyclerViewAdapter != null) {
                    mRecyclerViewAdapter.notifyDataSetChanged(mFileList);
                }
            }
            // While a browse is pending, another folder request is dropped after the list has been
            // cleared.
            if (!bIsBrowsing) {
                bIsBrowsing = true;
                LogUtils.d("FileBrowser", "browseTo listFiles begin,filePath=" + filePath);
                mCurrentDirectory = filePath;
                MediaStoreModel msModel = new MediaStoreModel(mActivity);
                // The result is handled in the listener. It records the size for the type menu and
                // then sorts, and the sort completion is what calls showFileList. A null list
                // leaves the previous list in place and only ends the browse.
                msModel.queryFiles(filePath, bIsShowHiddenDirs, new MediaStoreModel.QueryFilesListener() {
                    @Override
                    public void queryFinish(List<ListItem> list) {
                        if (list != null) {
                            mFileNum = list.size();
                            mFileListTmp = list;
                            bIsListing = false;
                            mFileListSrcSize = mFileListTmp.size();
                            if (mTypeManager != null) {
                                mTypeManager.setSrcList(mFileListTmp);
                            }
                            sortFileList();
                        } else {
                            bIsBrowsing = false;
                        }
                    }
                });
                // The breadcrumb is rebuilt at once, before the query returns.
                subDirListPrepare(filePath);
                showSubDirBtnTitle();
            }
        } else if (foModel.isFile(filePath)) {
            prepareOpenFile(filePath);
        } else {
            Util.ToastFactory.getToast(mActivity,
                    R.string.File_FileNoExist);
        }
    }

    /**
     * Request code requestCodeSetting means settings changed. Card modes rebrowse, while other
     * modes redisplay the list with icons cleared so that they load again.
     */
    public void onActivityforResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FileGlobal.requestCodeSetting) {
            // The old value is kept so that a change can be broadcast as FileBrowser_update_pic
            // afterwards.
            boolean bIsHideSmallPicOld = bIsHideSmallPic;
            initSetting();
            if (Util.isInSdcardMode(mTypeMode)) {
                browseTo(mCurrentDirectory, mSelPosition, false);
            } else {
                int itemsSize = mFileList.size();
                for (int i = 0; i < itemsSize; i++) {
                    mFileList.get(i).setIcon(null);
                }
                // mFileListTmp takes the same items and mFileList becomes an empty list, so the
                // swap in showFileList restores the items with their icons cleared.
                mFileListTmp = mFileList;
                mFileList = new ArrayList<ListItem>();
                showFileList();
            }
            if (bIsHideSmallPicOld != bIsHideSmallPic) {
                FileUtil.sendBroadcastWithLocalManager(mActivity,
                        new Intent("FileBrowser_update_pic"));
            }
        }
    }

    /**
     * Does nothing while a copy or cut target is chosen; otherwise openFile runs when
     * FileOperationUtil reports that preparation is done.
     */
    public void prepareOpenFile(final String filePath) {
        if (bIsMultiOperationState == false) {
            FileOperationUtil.prepareOpenFile(mActivity, filePath,
                    new FileOperationUtil.PrepareOpenFileListener() {

                        @Override
                        public void prepareDone(String filePath) {
                            openFile(filePath);
                        }
                    });
        }
    }

    /**
     * In content-picking mode the file's URI is returned to the caller; archives are browsed; any
     * other file is opened with the shown list and mSelPosition.
     */
    public void openFile(String filePath) {
        if (FileGlobal.bISGETCONTENT) {
            Uri uri = FileUtil.getUriToSend(filePath, mActivity);
            IntentUtils.setThirdPartyIntentResult(uri, mActivity);
        } else if (FileStr.isZipFile(filePath)) {
            openFileForZip(filePath);
        } else {
            FileOperationUtil.openFile(mActivity, mSelPosition,
                    mFileList, filePath, bIsUnZiping, mHandler, mTypeMode);
        }
    }

    /**
     * Enters archive mode with the archive path as the current folder and breadcrumb; the entries
     * arrive through onFileZipList. In compressed-file mode, the mode is replaced by one derived
     * from the archive path.
     */
    public void openFileForZip(String filePath) {
        mCurrentDirectory = filePath;
        if (mFileOperation != null) {
            mFileOperation.openFileForZip(filePath);
        }
        bIsZipListing = true;
        bIsUnZiping = true;
        mCurrentZipPath = filePath;
        subDirListPrepare(mCurrentZipPath);
        showSubDirBtnTitle();
        if (mTypeMode == FileGlobal.fTypeMode.FB_COMPRESS) {
            mTypeMode = FileOperationUtil.getSpecMode(mCurrentDirectory, mActivity);
        }
    }

    /**
     * Reloads the storage volumes, dropping entries with an empty mount path or equal to the one
     * excluded value. The adapter is updated through runOnUiThread because this code does not fix
     * the callback's thread.
     */
    public void refreshListData() {
        if (mActivity != null) {
            StorageInfoModel siModel = new StorageInfoModel(mActivity);
            siModel.queryStorageInfo(new StorageInfoModel.StorageInfoListener() {
                @Override
                public void finish(List<HomeListItem> storageInfos) {
                    if (storageInfos != null) {
                        final List<HomeListItem> displayStorageList = new ArrayList<HomeListItem>();
                        for (final HomeListItem item : storageInfos) {
                            String root = item.getMountPath();
                            if (!TextUtils.isEmpty(root)
                                    && !root.equals("com.vcast.mediamanager")) {
                                displayStorageList.add(item);
                            }
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged(displayStorageList);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Positions out of range are skipped. Items are collected first and removed together, so one
     * removal does not shift the others: from five items, positions [1, 3] remove the items that
     * were second and fourth. Nothing is removed without an adapter.
     */
    public void removeItem(List<Integer> deletePosList) {
        if (deletePosList == null || mFileList == null) {
            return;
        }
        List<ListItem> deleteList = new ArrayList<ListItem>();
        for (int i = 0; i < deletePosList.size(); i++) {
            int pos = deletePosList.get(i);
            if (pos >= 0 && pos < mFileList.size()) {
                deleteList.add(mFileList.get(pos));
            }
        }

        if (deleteList.size() > 0 && mRecyclerViewAdapter != null) {
            mFileList.removeAll(deleteList);
            mRecyclerViewAdapter.notifyDataSetChanged(mFileList);
        }
    }

    /**
     * Shows and reloads the storage list, unless a folder browse is in progress, in which case the
     * list is hidden as for isShow false.
     */
    public void ShowLocalItemData(boolean isShow) {
        if (isShow && !bIsBrowsing) {
            if (mLocalCardViewStub != null) {
                mLocalCardViewStub.setVisibility(View.VISIBLE);
            }
            refreshListData();
        } else {
            if (mLocalCardViewStub != null) {
                mLocalCardViewStub.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sizes are ready: redraw, mark them done so showFileList does not start the worker again, and
     * resort, since size order depends on them.
     */
    private void disposeHandleMsgUpdateListShowDirSizeOver() {
        if (mRecyclerViewAdapter != null) {
            mRecyclerViewAdapter.notifyDataSetChanged();
        }
        bShowDirSize = true;
        sortFileList();
    }

    private void disposeHandleMsgUpdateListDirSizeOver(String str) {
        if (mRecyclerViewAdapter != null) {
            mRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The message text is an item position; Integer.valueOf throws on non-numeric text.
     */
    private void disposeHandleMsgUpdateImageViewListOver(String str) {
        int pos;
        pos = Integer.valueOf(str);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        PictureUtil.startImageViewActivity(mActivity, pos);
    }

    /**
     * Finishes a listFileList run: quick folders are added, the unfiltered count is recorded and
     * the list is sorted.
     */
    private void disposeHandleMsgUpdateListOver(String str) {
        bIsListing = false;
        addQuickDir();
        mFileListSrcSize = mFileListTmp.size();
        sortFileList();
    }

    /**
     * At the root of FB_CARD or FB_CARD2 storage, puts the well-known folders that exist there at
     * the top, in their quickDirString order; j counts the inserted ones so each goes after the
     * previous one. The drawable is picked with the same index i, so quickDirString and
     * quickDirDrawable must stay aligned. Bluetooth is skipped when unsupported.
     */
    private void addQuickDir() {

        Drawable[] quickDirDrawable = {FileBrowserIcon.dMyDownload, FileBrowserIcon.dMyPicture,
                FileBrowserIcon.dMyMusic, FileBrowserIcon.dMyBlueTooth, FileBrowserIcon.dMyContact};
        if (mTypeMode == FileGlobal.fTypeMode.FB_CARD || mTypeMode == FileGlobal.fTypeMode.FB_CARD2) {
            HashMap<String, String> mQuickDirMap = FileGlobal.QuickDirMapFactory.getQuickDirMap();
            if (!TextUtils.isEmpty(mCurrentDirectory) && (mCurrentDirectory.equals(FileGlobal.sROOTFOLDER)
                    || mCurrentDirectory.equals(FileGlobal.sROOTFOLDER2)) && mQuickDirMap != null) {
                int itemsSize = FileGlobal.quickDirString.length;
                int j = 0;
                boolean bSupportBT = Util.bSupportBlueTooth();
                for (int i = 0; i < itemsSize; i++) {
                    if (!bSupportBT && FileGlobal.quickDirString[i].equals("Bluetooth"))
                        continue;
                    String name = FileGlobal.quickDirString[i];
                    String dirPath = mCurrentDirectory + File.separator + name;
                    File file = new File(dirPath);
                    if (file != null && file.exists()) {
                        ListItem listItem = new ListItem(dirPath, quickDirDrawable[i]);
                        listItem.setText(name);
                        listItem.setTime(file.lastModified());
                        listItem.setIsDir(true);
                        listItem.setQuickDir(true);
                        listItem.setSortLetters(FileSortUtil.getFirstLetter(name));

                        mFileListTmp.add(j, listItem);
                        j++;
                    }
                }
            }
        }
    }

    /**
     * Redraws only the highlighted row, and only when its position is inside the list.
     */
    public void refreshHighLightItem() {
        if (mRecyclerViewAdapter != null) {
            int position = mRecyclerViewAdapter.getHighLightPosition();
            if (position >= 0 && position < mFileList.size()) {
                mRecyclerViewAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Handles back navigation. True means handled; false (no folder open, or detached) leaves back
     * to the caller. Selection mode is left first, without navigating.
     */
    public boolean upLevel() {
        boolean result = false;
        //highlight
        FileGlobal.sFileHighLightPath = "";
        bIsCopyNow = false;
        if (mActivity != null && bIsAttachActivity) {
            if (bIsSelMode) {
                bIsSelMode = false;
                selAllList(false);
                outMultiSelMode(true);
                updateActionBarTitle();
                mCheckedCount = 0;
                mRecyclerViewAdapter.setIsMulSelect(bIsSelMode);
                mRecyclerViewAdapter.notifyDataSetChanged();

                result = true;
            } else if (!TextUtils.isEmpty(mCurrentDirectory)) {
                if (!TextUtils.isEmpty(mCurrentDirectory) && Util.isInSdcardMode(mTypeMode)) {
                    FileOperationModel foModel = new FileOperationModel(mActivity);
                    // At a storage root it returns to the storage list: the mode is derived from
                    // the path, the title is updated while the list is showing, and then the
                    // directory is cleared.
                    if (foModel.isRootPath(mCurrentDirectory)) {
                        result = true;
                        mTypeMode = Util.getfTypeModeByPath(mCurrentDirectory);
                        mPreViewDirectory = null;//抹掉上次的
                        ShowLocalItemData(result);
                        updateActionBarTitle();
                        mCurrentDirectory = "";
                        mActivity.invalidateOptionsMenu();

                    } else {
                        mPreViewDirectory = mCurrentDirectory;
                        // The parent is reopened at the scroll position stored on the parent's
                        // breadcrumb entry, or at 0 if the breadcrumb has no parent entry.
                        if (FileOperation.getParent(mCurrentDirectory) != null) {
                            browseTo(FileOperation.getParent(mCurrentDirectory),
                                    mSubDirList.size() < 2 ? 0 : mSubDirList.get(1).selPos, false);
                        }
                        result = true;
                    }
                } else {
                    // Outside card modes, a non-empty path counts as handled without navigating.
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Fills the shared clipboard with clone() of each selected item and notes whether any item
     * lies under sROOTFOLDER2. An exception while copying is swallowed and keeps the items added
     * so far. A cut from that root without write access sends the same broadcast as preparePaste
     * and enters no paste state; otherwise target selection starts.
     */
    private void prepareClipBoardList() {
        FileGlobal.mCLIPBOARDLIST.clear();
        try {
            ListItem oldItem;
            ListItem newItem;
            int itemsSize = FileGlobal.mSELFILELIST.size();
            mIsSelectedFilesInSd = false;
            for (int i = 0; i < itemsSize; i++) {
                oldItem = FileGlobal.mSELFILELIST.get(i);
                newItem = (ListItem) oldItem.clone();
                FileGlobal.mCLIPBOARDLIST.add(newItem);
                if (!mIsSelectedFilesInSd && null != FileGlobal.sROOTFOLDER2 &&
                        newItem.getCompleteText().contains(FileGlobal.sROOTFOLDER2)) {
                    mIsSelectedFilesInSd = true;
                }
            }
        } catch (Exception e) {
        }
        if (FileGlobal.bISCUT && mIsSelectedFilesInSd &&
                !FileUtil.canWrite(FileGlobal.sROOTFOLDER2, mActivity)) {
            FileUtil.sendBroadcastWithLocalManager(mActivity, new Intent("action_file_sd_root"));
        } else {
            bIsCopying = true;
            enterMutilOperationState(true);
            updateActionBarTitle();
        }
    }

    /**
     * Entering tells the host which operation runs and whether the source is a card mode.
     * bISPASTECATEGORYFILE becomes true for any source mode other than card, card2, bookmark,
     * global search and OTG. Leaving sends copy with all flags false. mFileBrowserInterface must
     * be non-null here.
     */
    public void enterMutilOperationState(boolean enter) {
        if (enter) {
            FileGlobal.bISPASTECATEGORYFILE =
                    ((mTypeMode == FileGlobal.fTypeMode.FB_CARD) ||
                            (mTypeMode == FileGlobal.fTypeMode.FB_CARD2) ||
                            (mTypeMode == FileGlobal.fTypeMode.FB_BOOKMARK) ||
                            (mTypeMode == FileGlobal.fTypeMode.FB_GLOBALSEARCH) ||
                            (mTypeMode == FileGlobal.fTypeMode.FB_OTG1)) ? false : true;
            FileGlobal.fbOpeMode ope = FileGlobal.fbOpeMode.OPE_COPY;
            if (FileGlobal.bISCUT) {
                ope = FileGlobal.fbOpeMode.OPE_CUT;
            }
            mFileBrowserInterface.OnBackToHomeSelDirMode(
                    true, true, Util.isInSdcardMode(mTypeMode), ope);
        } else {
            mFileBrowserInterface.OnBackToHomeSelDirMode(
                    false, false, false, FileGlobal.fbOpeMode.OPE_COPY);
        }
    }

    /**
     * Called back with the host's state: copy and cut switch target selection on or off; zip start
     * only sets bIsZipState, and zip end clears the whole state.
     */
    public void enterSelDirMode(boolean startEnter, FileGlobal.fbOpeMode ope) {
        switch (ope) {
            case OPE_COPY:
                updateMutilOperationState(startEnter);
                break;
            case OPE_CUT:
                updateMutilOperationState(startEnter);
                break;
            case OPE_ZIP:
                if (startEnter) {
                    bIsZipState = true;// 压缩模式
                } else {
                    updateMutilOperationState(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaving also clears bISPASTECATEGORYFILE and the zip state; the menu is rebuilt in both
     * cases.
     */
    private void updateMutilOperationState(boolean enter) {
        if (enter) {
            bIsMultiOperationState = true;
        } else {
            bIsMultiOperationState = false;
            FileGlobal.bISPASTECATEGORYFILE = false;
            bIsZipState = false;
        }
        if (mActivity != null) {
            mActivity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onActionModeClick(int opeID) {
        if (bIsSelMode && (mFileOperation != null)) {
            mFileOperation.selFileList(mFileList);
        }
        outMultiSelMode(true);
        mSelPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
        switch (opeID) {
            case FileGlobal.OPTIONIDDELETE:
                if (mFileOperation != null) {
                    mFileOperation.delete();
                }
                break;
            case FileGlobal.OPTIONIDCOPY:
                FileGlobal.bISCUT = false;
                prepareClipBoardList();
                ((FileBrowserMain) mActivity).setAppbarScroll(false);
                break;
            case FileGlobal.OPTIONIDCUT:
                FileGlobal.bISCUT = true;
                prepareClipBoardList();
                ((FileBrowserMain) mActivity).setAppbarScroll(false);
                break;
            case FileGlobal.OPTIONIDZIP: // zip / unzip
                boolean iszip = true;
                // Inside an archive, the selected entries are extracted with unZipSub. Outside,
                // exactly one selected archive is unzipped into the current folder, and any other
                // selection is zipped there.
                if (mCurrentZipPath != null && bIsUnZiping == true) {
                    if (FileGlobal.mSELFILELIST.size() > 0) {
                        if (bIsUnZipSubDiring == false) {
                            if (mFileOperation != null) {
                                mFileOperation.unZipSub(mCurrentZipPath);
                            }
                        }
                    }
                } else {
                    if (FileGlobal.mSELFILELIST != null &&
                            FileGlobal.mSELFILELIST.size() == 1) {
                        String selPath = FileGlobal.mSELFILELIST.get(0).getCompleteText();
                        if (FileStr.isZipFile(selPath)) {
                            iszip = false;
                        }
                    }
                    if (iszip) {
                        if (mFileOperation != null) {
                            mFileOperation.zip(mCurrentDirectory);
                        }
                    } else {
                        if (mFileOperation != null) {
                            mFileOperation.unZip(mCurrentDirectory);
                        }
                    }

                }
                break;
            case FileGlobal.OPTIONIDFILESHARE:
                if (mFileOperation != null) {
                    mFileOperation.fileShare(mActivity);
                }
                break;
            case FileGlobal.OPTIONIDRENAME:
                if (mFileOperation != null) {
                    mFileOperation.rename();
                }
                break;
            case FileGlobal.OPTIONIDADDSHORTCUT:
                if (mFileOperation != null) {
                    // Uses the first selected item, so it expects a non-empty selection.
                    mFileOperation.addShortCut(FileGlobal.mSELFILELIST.get(0)
                            .getCompleteText());
                }
                break;
            case FileGlobal.OPTIONIDDETAIL: // attributes
                if (mFileOperation != null) {
                    mFileOperation.attr(Util.isInSdcardMode(mTypeMode));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFileAllSelected(boolean selectAll) {

        selAll(selectAll);
    }

    @Override
    public void onActionModeOut() {
        outSelMode();
        updateActionBarTitle();
    }

    @Override
    public void OnTypeClick(List<ListItem> list) {
        mFileListTmp = list;
        sortFileList();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (mRecyclerViewAdapter != null) {
                    mRecyclerViewAdapter.setIsScrolling(false);
                    // 停止滑屏，刷新UI显示（开始显示缩略图）
                    mRecyclerViewAdapter.notifyDataSetChanged();
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                if (mRecyclerViewAdapter != null) {
                    mRecyclerViewAdapter.setIsScrolling(false);
                }
                // 刷新时关闭软键盘
                Util.hideInputKeyboard(getActivity());
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                if (mRecyclerViewAdapter != null) {
                    mRecyclerViewAdapter.setIsScrolling(true);
                }
                // 滑屏时关闭软键盘
                Util.hideInputKeyboard(getActivity());
                break;
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onDestroy() {
        LogUtils.d("FileBrowser", "FileDetailListFragment onDestroy ");
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean mIsMultiWindowMode = false;
        try {
            mIsMultiWindowMode = mActivity.isInMultiWindowMode();
        } catch (NoSuchMethodError | Exception ignored) {
        }
        if (mSortOrder == FileCompare.sortOrder.fileCom_name) {
            if (mIsMultiWindowMode) {
                if (mBladeView != null) {
                    mBladeView.setVisibility(View.GONE);
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (mBladeView != null) {
                    mBladeView.setVisibility(View.GONE);
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (mBladeView != null && !mIsMultiWindowMode) {
                    mBladeView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    private RecyclerViewAdapter.OnRecyclerViewItemClickListener mOnRecyclerViewItemClickListener = new RecyclerViewAdapter.OnRecyclerViewItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Outside selection, a click within 650 ms of the last accepted one is dropped, and
            // firstClick is reset so the next click is accepted.
            if (firstClick != 0
                    && (System.currentTimeMillis() - firstClick) < 650 && !bIsSelMode) {
                firstClick = 0;
                Log.d("FileBrowser", "item clock return,firstClick=" + firstClick);
                return;
            }

            // A position equal to the size passes this test and is clamped to the last item below.
            if (mFileList == null || mFileList.size() == 0 || position > mFileList.size()) {
                Log.d("FileBrowser", "item clock return,mFileList error");
                return;
            }
            //highlight
            FileGlobal.sFileHighLightPath = "";

            firstClick = System.currentTimeMillis();
            Util.hideInputKeyboard(getActivity());

            int pos = position;
            if (pos < 0) {
                pos = 0;
            } else if (pos >= mFileList.size()) {
                pos = mFileList.size() - 1;
            }
            // Toggles the item and keeps mCheckedCount in step before the action bar counts are
            // updated.
            if (bIsSelMode == true) {
                boolean wasSelectable = mFileList.get(pos).isSelectable();
                mFileList.get(pos).setSelectable(!wasSelectable);
                mFileList.get(pos).setChecked(!wasSelectable);
                mFileList.get(pos).setAnimable(true);
                if (wasSelectable) {
                    mCheckedCount--;
                } else {
                    mCheckedCount++;
                }

                updateMultiView(true);
                mRecyclerViewAdapter.notifyDataSetChanged();
            } else if (pos < mFileList.size()) {
                String clickedFile = mFileList.get(pos).getCompleteText();
                if (clickedFile != null) {
                    mSelPosition = pos;
                    bIsCopyNow = false;
                    // Non-directory items are marked as opened before browseTo opens them.
                    if (!FileOperation.isDirectory(clickedFile)) {
                        mFileList.get(pos).setIsOpened(true);
                    }
                    browseTo(clickedFile, pos, false);
                }
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
            if (mLinearLayoutManager == null ||
                    bIsSelMode) {
                return;
            }
            int pos = position;
            if (bIsMultiOperationState) {
                return;
            } else {
                intoMultiSelMode();
                //highlight
                FileGlobal.sFileHighLightPath = "";
                if (pos < mFileList.size()) {
                    boolean wasSelectable = mFileList.get(pos).isSelectable();
                    mFileList.get(pos).setSelectable(!wasSelectable);
                    mFileList.get(pos).setChecked(true);
                    mFileList.get(pos).setAnimable(true);
                    if (wasSelectable) {
                        mCheckedCount--;
                    } else {
                        mCheckedCount++;
                    }
                    updateMultiView(true);
                    mRecyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * One breadcrumb level: its full path and the scroll position to restore when returning to it.
     */
    public final class subDirPara {
        public String path;
        public int selPos;
    }


    private View.OnClickListener subDirButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!Util.isInSdcardMode(mTypeMode)) {
                return;
            }
            if (bIsSelMode) {
                Util.ToastFactory.getToast(mActivity, R.string.File_quit_mulcheck_mode);
                return;
            }
            //highlight
            FileGlobal.sFileHighLightPath = "";

            if (v.getId() == R.id.dirbtnlocal) {
                mCurrentDirectory = "";
                ShowLocalItemData(true);
                updateActionBarTitle();
                mActivity.invalidateOptionsMenu();
                return;
            }
            if (!(v instanceof TextView)) {
                return;
            }
            TextView button = (TextView) v;
            int pos = 0;
            if (button.getTag() != null) {
                pos = (Integer) button.getTag();
            }

            Util.hideInputKeyboard(getActivity());

            if (pos >= mSubDirList.size() - 1) {
                return;
            }
            mPreViewDirectory = mCurrentDirectory;
            bIsCopyNow = false;
            // The tag is turned back into an entry index the same way showSubDirBtnTitle assigned
            // it, so the level opened is the one shown on the button.
            subDirPara dirPara = mSubDirList.get(mSubDirList.size() - 1 - pos);
            browseTo(dirPara.path, 0, false);
        }
    };

    /**
     * True from listFileList until its listing is finished; refreshFileList does nothing
     * meanwhile.
     */
    private boolean bIsListing = false;

    /**
     * Shows the storage list and clears the folder, like the storage breadcrumb button but without
     * its mode and selection checks.
     */
    public void enterLocalHome() {
        if (mLocalCardViewStub != null) {
            mLocalCardViewStub.setVisibility(View.VISIBLE);
        }
        mCurrentDirectory = "";
        refreshListData();
        updateActionBarTitle();
        mActivity.invalidateOptionsMenu();
    }

    private LocalItemRecyclerAdapter.OnLocalItemClickListener mOnLocalItemClickListener = new LocalItemRecyclerAdapter.OnLocalItemClickListener() {
        @Override
        public void onItemClick(HomeListItem homeListItem) {
            if (homeListItem != null) {
                String rootPath = homeListItem.getMountPath();
                if (OtgManager.isUsbFilePath(rootPath)) {
                    IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mActivity, 0);
                    IOtgDevice otgDevice = otgManager.getOtgDeviceByRootPath(rootPath);
                    if (!otgManager.hasPermission(otgDevice)) {
                        otgManager.requestPermission(otgDevice);
                        return;
                    }
                }
                IOtgFileStore otgFileStore = OtgFileStore.getInstance(mActivity);
                otgFileStore.scanDevices();
                if (mFileBrowserInterface != null) {
                    mFileBrowserInterface.onHomeListSelected(homeListItem.getMode(), homeListItem);
                }

            }
        }
    };

    /**
     * Opens internal storage when no folder is open, or when the current folder lies outside a
     * non-empty internal path. && binds tighter than ||, so an empty internal path with a folder
     * open does nothing; with /storage/X/Music open and internal path /storage/emulated/0, it
     * browses internal storage.
     */
    public void enterInternalStorage() {
        String internalPath = Util.getInternalStoragePath();
        if (TextUtils.isEmpty(mCurrentDirectory) || !TextUtils.isEmpty(internalPath) && !mCurrentDirectory.startsWith(internalPath)) {
            mCurrentDirectory = internalPath;
            ShowLocalItemData(false);
            browseTo(internalPath, 0, false);
        }

    }

    /**
     * Set in browseTo when a folder query starts; cleared by showFileList or by a null query
     * result.
     */
    private boolean bIsBrowsing = false;

    private Object mSyncObject = new Object();

    /**
     * In card modes it removes queued copies of itself and sends update_rename_scan_over, whose
     * branch reloads the current folder; only the key's presence matters, not its value.
     */
    private Runnable scanRunnable = new Runnable() {


        @Override
        public void run() {
            if (Util.isInSdcardMode(mTypeMode)) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(scanRunnable);
                }
                Bundle bundle = new Bundle();
                bundle.putString("update_rename_scan_over", "test");
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            } else if (mTypeMode == FileGlobal.fTypeMode.FB_BOOKMARK) {
            }
        }
    };

    /**
     * Time in milliseconds of the last accepted item click; 0 means none.
     */
    private long firstClick;

    private boolean mIsSelectedFilesInSd = false;


    // file operation listener
    private FileOperation.fileOperateListener mFileOperateListener = new FileOperation.fileOperateListener() {

        @Override
        public void onFileOperateDone(String result) {
            if (true == bIsSorting) {
                bIsSorting = false;
                int sel = Integer.parseInt(result);
                if (sel > 0)
                    mSelPosition = sel;
                showFileList();
            } else {
                // Target selection ends and the clipboard is emptied after any operation.
                if (bIsMultiOperationState || bIsZipState) {
                    enterMutilOperationState(false);
                }
                // 清除剪切板
                if (FileGlobal.mCLIPBOARDLIST != null) {
                    FileGlobal.mCLIPBOARDLIST.clear();
                }

                if (Util.isInSdcardMode(mTypeMode)) {
                    // 操作完成后直接刷新界面
                    browseTo(mCurrentDirectory, mSelPosition, false);
                } else if (bIsDeleteing) {
                    // Outside card modes, a delete removes entries whose files are gone instead of
                    // reloading. Walking mSELFILEPOS backwards means that, when its positions are
                    // ascending, each removal leaves the lower positions still to visit unchanged.
                    // mFileListSrcSize drops with each removal.
                    synchronized (FileGlobal.mSELFILEPOS) {
                        // 这层循环去除那些已经不存在的文件的项
                        for (int i = FileGlobal.mSELFILEPOS.size() - 1; i >= 0; i--) {
                            int pos = FileGlobal.mSELFILEPOS.get(i);
                            if (mFileList != null && pos < mFileList.size()) {
                                ListItem item = mFileList.get(pos);
                                if (!(new FileOperationModel(mActivity))
                                        .isExists(item.getCompleteText())) {
                                    mFileList.remove(pos);
                                    mFileListSrcSize--;
                                }
                            }
                        }
                        mRecyclerViewAdapter.setListItems(mFileList);
                        mRecyclerViewAdapter.notifyDataSetChanged();
                        // 清空已选文件
                        FileGlobal.mSELFILEPOS.clear();
                    }
                }
                bIsDeleteing = false;
            }
            // The progress dialog is dismissed on both paths.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }

        @Override
        public void onFileDeleteStart() {
            // Blocks updataFileList and the selection carry-over in showFileList until
            // onFileOperateDone clears it.
            bIsDeleteing = true;
        }

        @Override
        public void onFileNewOk(String destPath) {
            browseTo(destPath, 0, false);
        }

        @Override
        public void onFileRenameOk(String destPath) {
            int pos = FileGlobal.mSELFILEPOS.get(0);
            File destFile = new File(destPath);
            if (!bIsShowHiddenDirs && destFile.isHidden()) {
                mFileList.remove(pos);
            } else {

                String newName = destFile.getName();
                ListItem item = mFileList.get(pos);
                item.setCompleteText(destPath);
                item.setText(newName);
                item.setSortLetters(FileSortUtil.getFirstLetter(newName));
            }
            sortFileList();
        }

        @Override
        public void onFileZipList(List<ListItem> result) {
            bIsZipListing = false;
            subDirListPrepare(mCurrentDirectory);
            showSubDirBtnTitle();
            if (result != null) {
                mFileListTmp = Util.cloneNewFileList(result);
            } else {
                mFileListTmp.clear();
            }
            mFileListSrcSize = mFileListTmp.size();
            sortFileList();
        }

        @Override
        public void onFileZipOpenFile(String filePath) {
            prepareOpenFile(filePath);
        }

        @Override
        public void onFileZipListCancel() {
            upLevel();
        }

        @Override
        public void onFileZip(boolean isSucess, String resultStr) {
            if (isSucess) {
                browseTo(resultStr, mSelPosition, false);
            } else if (!resultStr.equals("cancel")) {
                enterMutilOperationState(false);
                browseTo(mCurrentDirectory, mSelPosition, false);
                Util.ToastFactory.getToast(mActivity, R.string.File_ZipFail);
            }
        }

        @Override
        public void onFileUnZip(boolean isSucess, String resultStr) {
            if (isSucess) {
                bIsUnZiping = false;
                FileGlobal.fTypeMode curMode = mTypeMode;
                if (curMode == FileGlobal.fTypeMode.FB_COMPRESS) {
                    String rootPath = Util.getRootPath(mActivity, resultStr);
                    curMode = FileGlobal.fTypeMode.FB_CARD;
                    HomeListItem homeListItem = new HomeListItem(null, 0, 0);
                    String emmcPath = Util.getEmmcPath();
                    if (!TextUtils.isEmpty(FileGlobal.sROOTFOLDER) &&
                            (rootPath.startsWith(FileGlobal.sROOTFOLDER))) {
                        if (emmcPath.equals("/mnt/sdcard")) {
                            curMode = FileGlobal.fTypeMode.FB_CARD;
                            homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                        } else {
                            curMode = FileGlobal.fTypeMode.FB_CARD2;
                            homeListItem.setText(getResources().getString(R.string.File_ExternelMMC));
                        }
                        homeListItem.setMountPath(resultStr);
                    } else if (!TextUtils.isEmpty(FileGlobal.sROOTFOLDER2) &&
                            (rootPath.startsWith(FileGlobal.sROOTFOLDER2))) {
                        if (emmcPath.equals("/mnt/sdcard")) {
                            curMode = FileGlobal.fTypeMode.FB_CARD2;
                            homeListItem.setText(getResources().getString(R.string.File_ExternelMMC));
                        } else {
                            curMode = FileGlobal.fTypeMode.FB_CARD;
                            homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                        }
                        homeListItem.setMountPath(resultStr);
                    } else {
                        curMode = FileGlobal.fTypeMode.FB_CARD;
                        homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                        homeListItem.setMountPath(FileGlobal.sROOTFOLDER);
                    }
                    updataFileList(curMode, homeListItem);
                } else {
                    String rootPath = Util.getRootPath(mActivity, resultStr);
                    if (!TextUtils.isEmpty(rootPath) && !TextUtils.isEmpty(FileGlobal.sROOTFOLDER) && rootPath.startsWith(FileGlobal.sROOTFOLDER)) {
                        mTypeMode = FileGlobal.fTypeMode.FB_CARD;
                    } else if (!TextUtils.isEmpty(rootPath) && !TextUtils.isEmpty(FileGlobal.sROOTFOLDER2) && rootPath.startsWith(FileGlobal.sROOTFOLDER2)) {
                        mTypeMode = FileGlobal.fTypeMode.FB_CARD2;
                    } else {
                        mTypeMode = FileGlobal.fTypeMode.FB_CARD;
                    }
                    browseTo(resultStr, 0, false);
                }
            } else {
                // On failure, if the current path is an archive, it goes up out of the archive.
                if (FileStr.isZipFile(mCurrentDirectory)) {
                    upLevel();
                }
                bIsUnZiping = false;
            }
        }

        @Override
        public void onFileUnZipSub(boolean isSucess, String resultStr) {
            if (isSucess) {
                browseTo(resultStr, 0, false);
            }
        }
    };

    /**
     * True once folder sizes are computed for the current listing; browseTo clears it.
     */
    private boolean bShowDirSize = false;
}
