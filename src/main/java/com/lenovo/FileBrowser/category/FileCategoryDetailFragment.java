/*
 * Drives a two-level file-category screen: a top-level list of categories and storage volumes, and
 * a detail list of the files in one chosen category, with the visibility of categoryMain telling
 * the two apart. Choosing a category starts an asynchronous media-store query, passes the result
 * to a FileSortingWorker, and rebuilds the detail list when the worker's completion message
 * reaches mHandler. Search results and type filters take the same path through mFileListTmp,
 * sortFileList and showFileList. A multi-select mode marks items on the shared ListItem objects
 * and hands the chosen ones to FileOperation for delete, copy, cut, share, rename, details and zip
 * work, whose results come back through mFileOperateListener. Selection, clipboard and settings
 * are shared with the rest of the app through static FileGlobal fields.
 */
package com.lenovo.FileBrowser.category;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lenovo.FileBrowser.FBSearchThread;
import com.lenovo.FileBrowser.FileOperationUtil;
import com.lenovo.FileBrowser.IntentUtils;
import com.lenovo.FileBrowser.Local.ActionModeManager;
import com.lenovo.FileBrowser.Local.RecyclerViewAdapter;
import com.lenovo.FileBrowser.Local.TypeManager;
import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.SortMode.Util.FileSortingWorker;
import com.lenovo.FileBrowser.SortMode.View.BladeView;
import com.lenovo.FileBrowser.SortMode.View.PinnedHeaderRecyclerView;
import com.lenovo.FileBrowser.activities.FBListAdapter;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.Picture.PictureUtil;
import com.lenovo.categorybrowser.HomeListItem;
import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.models.MediaStoreModel;
import com.lenovo.common.models.StorageInfoModel;
import com.lenovo.common.ui.BaseFragment;
import com.lenovo.common.util.FBProgressDialog;
import com.lenovo.common.util.FileCompare;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileGlobal.fTypeMode;
import com.lenovo.common.util.FileOperation;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.FileUtil;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.Util;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgManager;
import com.lenovo.track.TrackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lenovo.support.design.widget.FloatingActionButton;
import lenovo.support.v7.widget.GridLayoutManager;
import lenovo.support.v7.widget.LinearLayoutManager;
import lenovo.support.v7.widget.RecyclerView;

/**
 * Implements the adapter, search, type-filter, action-mode and category-click callbacks itself, so
 * each of those collaborators calls back into this one instance and shares its fields such as
 * mFileList, mTypeMode and bIsSelMode.
 */
public class FileCategoryDetailFragment extends Fragment
        implements FBListAdapter.OnUpdateCheckStateListener, SearchView.OnQueryTextListener, TypeManager.OnTypeClickListener,
        ActionModeManager.onActionModeClickListener, CategoryRecycleViewAdapter.OnCategoryItemClickListener {
    /**
     * Tag strings of the category rows, kept parallel to FILE_LIST_TYPE: a row whose tag equals
     * entry i opens FILE_LIST_TYPE[i], so both arrays must keep the same order and the same
     * length.
     */
    public static final String[] FILE_LIST_NAME = {"image", "audio", "video", "compression", "app", "doc"};
    static final fTypeMode[] FILE_LIST_TYPE = {fTypeMode.FB_IMAGE, fTypeMode.FB_MUSIC, fTypeMode.FB_VIDEO,
            fTypeMode.FB_COMPRESS, fTypeMode.FB_APP, fTypeMode.FB_DOC};
    private Activity mActivity;
    private ActionBar mActionBar;
    private PinnedHeaderRecyclerView mRecyclerView;
    private GridLayoutManager mGridLayoutManager;
    private BladeView mBladeView;
    private SectionIndexer mSectionIndexer;
    private View headView;
    private RecyclerViewAdapter mRecyclerViewAdapter;
    private CategoryRecycleViewAdapter mCategoryRecycleViewAdapter;
    private MenuItem mMenuType;
    private MenuItem mMenuChange;
    private SearchView mSearchView;
    private RecyclerView categoryMain;
    private RecyclerView mGridRecyclerView;
    private FrameLayout mFrameLayout;
    private BaseFragment.FileBrowserInterface mFileBrowserInterface;
    private ImageView[] mSubDirImage;
    private TextView[] mSubDirText;
    TextView mSubDirTextLocal = null;
    /**
     * Scroll position to restore in the detail list; it is set from item clicks, sort results and
     * the first visible row, and showFileList reads it when mSelPosNow holds no saved value.
     */
    private int mSelPosition;
    /**
     * One-shot scroll position saved in onPause; -1 means none. showFileList gives it priority
     * over mSelPosition and then resets it to -1, so it is used at most once.
     */
    private int mSelPosNow = -1;
    /**
     * Size of the last query or type-filter result, reduced as items are removed;
     * onPrepareOptionsMenu shows the type menu item only while this is above zero.
     */
    private int mFileListSrcSize;
    private boolean bIsAttachActivity = false;
    private boolean bIsListImage = false;
    private View mView;
    /**
     * The list the adapter currently shows; showFileList replaces it with mFileListTmp, so after
     * that both fields refer to the same list object.
     */
    private List<ListItem> mFileList;
    /**
     * Latest query, type-filter or search result; sortFileList hands it to the sorter and
     * showFileList adopts it as mFileList once sorting has finished.
     */
    private List<ListItem> mFileListTmp;
    private boolean bIsSimpleList;
    private boolean bIsHideFileExtensions;
    private boolean bIsHideSmallPic;
    private boolean bIsSelMode;
    /**
     * Time in milliseconds of the last accepted item click, or 0; the item click listener uses it
     * to drop a click that arrives within 650 ms of the previous one.
     */
    private long firstClick;
    private ActionModeManager mActionModeManager;
    private TypeManager mTypeManager;
    private FileOperation mFileOperation;
    private LinearLayoutManager mLinearLayoutManager;
    private ProgressDialog mProgressDialog;
    private boolean isOpenSearchView;
    private boolean bIsUnZiping;
    private boolean bIsMultiOperationState;
    /**
     * True from the start of sortFileList until a sort-finished result comes back through mHandler
     * or through onFileOperateDone; while it is set, onFileOperateDone treats its result string as
     * a scroll position.
     */
    private boolean bIsSorting;
    /**
     * Set by onFileDeleteStart and cleared in onFileOperateDone; while it is set, updataFileList
     * does nothing and showFileList does not carry checked marks over to the new list.
     */
    private boolean bIsDeleteing;
    /**
     * Category picked from a category row; mTypeMode below is the category the detail list
     * actually shows, and it stays FB_NULL until the first choice.
     */
    private FileGlobal.fTypeMode mMode = fTypeMode.FB_CARD;
    private FileGlobal.fTypeMode mTypeMode = fTypeMode.FB_NULL;
    /**
     * Number of checked items in multi-select mode, raised and lowered by item clicks and reset by
     * selAllList; updateMultiView passes it to the action mode bar.
     */
    private int mCheckedCount;
    private FileCompare.sortOrder mSortOrderCategory = FileCompare.sortOrder.fileCom_time;
    private FileSortingWorker mFileSortWorker;
    private FBSearchThread mFBSearchThread;
    private int position;
    /**
     * Handles the breadcrumb buttons: in multi-select mode every press only shows a toast, the
     * local button returns to the category list after closing any open search, and the other text
     * buttons only hide the keyboard and drop search focus.
     */
    private View.OnClickListener subDirButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (bIsSelMode) {
                Util.ToastFactory.getToast(mActivity, R.string.File_quit_mulcheck_mode);
            } else if (v.getId() == R.id.dirbtnlocal) {
                if (mSearchView != null) {
                    mSearchView.onActionViewCollapsed();
                    mSearchView.setVisibility(View.GONE);
                    isOpenSearchView = false;
                    if (mActionBar != null) {
                        mActionBar.setDisplayShowTitleEnabled(true);
                    }
                }

                // The category list is shown before updateActionBarTitle runs, so getIsTopLevel
                // already reports the top level and the app title is set.
                ShowCategoryList(true);
                updateActionBarTitle();
                mActivity.invalidateOptionsMenu();
            } else if (v instanceof TextView) {
                TextView view = (TextView) v;

                Util.hideInputKeyboard(getActivity());

                if (mSearchView != null) {
                    mSearchView.clearFocus();
                }
            }
        }
    };

    public static FileCategoryDetailFragment newInstance() {
        return new FileCategoryDetailFragment();
    }

    /**
     * Keeps the activity and its action bar for later use; the activity is expected to be a
     * FileBrowserMain as well, because several methods cast mActivity to it.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        LogUtils.d("FileBrowser", "FileCategoryDetailFragment onAttach");
        mActivity = activity;
        mActionBar = mActivity.getActionBar();

        bIsAttachActivity = true;
        try {
            // When the activity does not implement FileBrowserInterface the field stays null, and
            // the calls that use it without a null check would then fail.
            mFileBrowserInterface = (BaseFragment.FileBrowserInterface) activity;
        } catch (ClassCastException e) {
            mFileBrowserInterface = null;
            LogUtils.d("FileBrowser", "onAttach the activity is not implement the OnHomeListSelectedListener");
        }
    }

    /**
     * Clearing the flag makes getSearchHint return null instead of calling getString while the
     * fragment is detached.
     */
    public void onDetach() {
        bIsAttachActivity = false;
        super.onDetach();
    }

    /**
     * setHasOptionsMenu is needed so onCreateOptionsMenu and onPrepareOptionsMenu are called;
     * initCom loads the settings and creates empty lists before any view exists.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        LogUtils.d("FileBrowser", "FileCategoryDetailFragment onCreate");
        LogUtils.d("FileBrowser", "---------------------------->  FileCategoryDetailFragment onCreate() ");
        initCom();
    }

    /**
     * Builds the views, puts a SearchView into the action bar's custom view slot, creates the
     * managers and adapters, and starts on the category list.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.category_detail, container, false);

        LogUtils.d("FileBrowser", "---------------------------->  FileCategoryDetailFragment onCreateView() ");
        initComView(mView);

        // The action bar's custom view is replaced with the search layout, and mSearchView is read
        // back from it, so the root of that layout must be a SearchView or the cast fails.
        mActionBar.setCustomView(R.layout.searchview_expand_in_acionbar);
        mActionBar.setDisplayShowCustomEnabled(true);
        mSearchView = (SearchView) mActionBar.getCustomView();

        // Closing the search resets both search flags and rebuilds the options menu, so menu items
        // hidden while searching can appear again; returning false keeps the default close
        // behaviour.
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            public boolean onClose() {
                bIntoSeachMode = false;
                isOpenSearchView = false;
                mActivity.invalidateOptionsMenu();
                return false;
            }
        });

        // The search view stays hidden until showMenuSearch makes it visible and expands it.
        mSearchView.setVisibility(View.GONE);

        // Both managers are created only once per fragment instance, so a view created again keeps
        // the managers that were built with the first view.
        if (mActionModeManager == null) {
            mActionModeManager = new ActionModeManager(mActivity, mView, this);
        }
        if (mTypeManager == null) {
            mTypeManager = new TypeManager(mActivity, this, mSearchView);
        }

        if (position != -1) {
            mSelPosNow = position;
        }

        ShowCategoryList(true);
        // A new FileOperation is created with each view, reporting back through
        // mFileOperateListener.
        mFileOperation = new FileOperation(mActivity, mFileOperateListener);
        if (mActivity != null) {
            mCategoryRecycleViewAdapter = new CategoryRecycleViewAdapter();
            if (categoryMain != null) {
                categoryMain.setAdapter(mCategoryRecycleViewAdapter);
            }
            mCategoryRecycleViewAdapter.setOnCategoryItemClickListener(this);
        }
        return mView;
    }

    /**
     * Refreshes the file count and the new-file count of each category; without write storage
     * permission it returns and the counts stay as they were.
     */
    public void updateFileInfo() {
        LogUtils.d("FileBrowser", "CategoryFragment - updateFileInfo()");
        if (!Util.hasManifestWriteStoragePermission(mActivity)) {
            return;
        }
        // Walks every enum value whose ordinal lies between FB_IMAGE and FB_DOC inclusive, so it
        // depends on those categories being declared next to each other in fTypeMode.
        int itemsSize = fTypeMode.FB_DOC.ordinal();
        for (int i = fTypeMode.FB_IMAGE.ordinal(); i <= itemsSize; i++) {
            fTypeMode typeMode = fTypeMode.valueOf(i);
            updateFileInfoByType(typeMode);
        }
    }

    /**
     * Starts two asynchronous media-store queries for one category, total files and new files, and
     * posts each result to the UI thread before it touches the category adapter.
     */
    public void updateFileInfoByType(final fTypeMode typeMode) {
        if (mActivity != null) {
            MediaStoreModel mediaStoreModel = new MediaStoreModel(mActivity);
            mediaStoreModel.queryFilesNumber(typeMode, new MediaStoreModel.QueryFilesNumberListener() {
                @Override
                public void queryFinish(fTypeMode typeMode, final int fileCount) {
                    if (mCategoryRecycleViewAdapter != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCategoryRecycleViewAdapter.updateFileNumber(typeMode, fileCount);
                            }
                        });
                    }
                }
            });
            // The threshold is the time updataFileList stores with setNewFileTime when this
            // category is opened, so opening a category changes the baseline its new-file count is
            // measured against.
            long timeThreshold = FileGlobal.mSETTING.getNewFileTime(typeMode);
            mediaStoreModel.queryNewFileNumber(timeThreshold, typeMode, new MediaStoreModel.QueryNewFileNumberListener() {
                @Override
                public void queryFinish(final int number) {
                    if (mCategoryRecycleViewAdapter != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCategoryRecycleViewAdapter.updateNewFileNumber(typeMode, number);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Queries the storage volumes asynchronously and posts them to the category adapter on the UI
     * thread; a null or empty result leaves the adapter unchanged.
     */
    public void updateStorageInfo() {
        if (mActivity != null) {
            StorageInfoModel siModel = new StorageInfoModel(mActivity);

            siModel.queryStorageInfo(new StorageInfoModel.StorageInfoListener() {
                @Override
                public void finish(final List<HomeListItem> storageInfos) {
                    if (storageInfos != null && storageInfos.size() > 0 && mCategoryRecycleViewAdapter != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCategoryRecycleViewAdapter.updateStorageInfo(storageInfos);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The visibility of categoryMain is the state that tells the top level from the detail list:
     * getIsTopLevel, isLocalRoot, upLevel and onPrepareOptionsMenu all read it.
     */
    private void ShowCategoryList(boolean isShow) {
        if (isShow) {
            categoryMain.setVisibility(View.VISIBLE);
        } else {
            categoryMain.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes category counts and storage info, then sends a local "data_refresh" broadcast; it
     * does nothing before the fragment is attached.
     */
    public void updateCategory() {
        LogUtils.d("FileBrowser", "---------------------------->  FileCategoryDetailFragment updateCategory() ");

        if (mActivity != null) {
            updateFileInfo();
            updateStorageInfo();
            FileUtil.sendBroadcastWithLocalManager(mActivity, new Intent("data_refresh"));
        }
    }

    /**
     * Reads the display settings and creates empty lists, so later code can call size() and
     * clear() on them before the first query finishes.
     */
    private void initCom() {
        initSetting();
        mFileList = new ArrayList();
        mFileListTmp = new ArrayList();
    }

    /**
     * Wires three lists: categoryMain for the top level, mRecyclerView for the linear detail list
     * with a pinned header and letter bar, and mGridRecyclerView for image thumbnails.
     */
    private void initComView(View mView) {
        categoryMain = (RecyclerView) mView.findViewById(R.id.categoryMain);
        categoryMain.setLayoutManager(new LinearLayoutManager(categoryMain.getContext()));
        // With no item animator, the frequent count and storage updates redraw rows in place
        // without change animations.
        categoryMain.setItemAnimator(null);

        initButtonBarView(mView);

        mFrameLayout = (FrameLayout) mView.findViewById(R.id.fl_lv);
        mRecyclerView = (PinnedHeaderRecyclerView) mView.findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // The group header is inflated once and reused as the pinned header; showFileList attaches
        // or removes it depending on sort order and list size.
        headView = LayoutInflater.from(mActivity).inflate(R.layout.list_group_item, mRecyclerView, false);
        Util.adjustTextViewToRtl(mActivity, (TextView) headView.findViewById(R.id.group_title));


        mGridRecyclerView = (RecyclerView) mView.findViewById(R.id.myGrid);
        // Three-column grid, used only when image mode is shown as thumbnails.
        mGridLayoutManager = new GridLayoutManager(mRecyclerView.getContext(), 3);
        mGridRecyclerView.setLayoutManager(mGridLayoutManager);

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        mGridRecyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));


        mRecyclerView.setPinnedHeaderView(headView);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        mBladeView = (BladeView) mView.findViewById(R.id.mLetterListView);
        // Maps a tapped letter to a list position through the sort worker's SectionIndexer and
        // scrolls there; taps made before the first sort has finished are ignored because
        // mSectionIndexer is still null.
        mBladeView.setOnItemClickListener(new BladeView.OnItemClickListener() {
            @Override
            public void onItemClick(String s) {
                if (null != s) {
                    if (mSectionIndexer == null) {
                        return;
                    }
                    final String ALL_CHARACTER = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
                    // The section index is the letter's offset in the string: "#" gives 0, "A"
                    // gives 1 and "C" gives 3.
                    int section = ALL_CHARACTER.indexOf(s);
                    int position = mSectionIndexer.getPositionForSection(section);
                    LogUtils.d("FileBrowser", "section:" + section + "position:" + position);
                    // A position of -1 is not scrolled to, so tapping a letter with no matching
                    // files leaves the list where it is.
                    if (position != -1) {
                        mLinearLayoutManager.scrollToPosition(position);
                    }
                }
            }
        });
    }

    /**
     * Looks up the breadcrumb views again from the given root and attaches the shared click
     * listener to the local button and all seven numbered text buttons.
     */
    private void initButtonBarView(View mView) {
        mSubDirTextLocal = (TextView) mView.findViewById(R.id.dirbtnlocal);
        mSubDirTextLocal.setText(R.string.File_MultiFileTab);
        mSubDirTextLocal.setOnClickListener(subDirButtonListener);
        mSubDirTextLocal.setVisibility(View.VISIBLE);

        ImageView imgTemp = (ImageView) mView.findViewById(R.id.dirbtnimagelocal);
        imgTemp.setVisibility(View.VISIBLE);

        mSubDirText = new TextView[]{(TextView) mView.findViewById(R.id.dirbtn1),
                (TextView) mView.findViewById(R.id.dirbtn2), (TextView) mView.findViewById(R.id.dirbtn3),
                (TextView) mView.findViewById(R.id.dirbtn4), (TextView) mView.findViewById(R.id.dirbtn5),
                (TextView) mView.findViewById(R.id.dirbtn6), (TextView) mView.findViewById(R.id.dirbtn7)};

        mSubDirImage = new ImageView[]{(ImageView) mView.findViewById(R.id.dirbtnimage1),
                (ImageView) mView.findViewById(R.id.dirbtnimage2), (ImageView) mView.findViewById(R.id.dirbtnimage3),
                (ImageView) mView.findViewById(R.id.dirbtnimage4), (ImageView) mView.findViewById(R.id.dirbtnimage5),
                (ImageView) mView.findViewById(R.id.dirbtnimage6), (ImageView) mView.findViewById(R.id.dirbtnimage7)};

        int itemsSize = mSubDirText.length;
        for (int i = 0; i < itemsSize; i++) {
            mSubDirText[i].setOnClickListener(subDirButtonListener);
        }
    }

    /**
     * Opens the detail list for the category row that was tapped; the row's tag string selects the
     * category.
     */
    public void onItemClick(View v, int position) {
        if (v instanceof LinearLayout) {
            String listName = (String) ((LinearLayout) v).getTag();
            int itemsSize = FILE_LIST_NAME.length;
            for (int i = 0; i < itemsSize; i++) {
                // For example, the tag "video" matches entry 2, so mMode becomes FB_VIDEO; a tag
                // with no match leaves mMode at its previous value.
                if (listName.equals(FILE_LIST_NAME[i])) {
                    mMode = FILE_LIST_TYPE[i];
                }
            }

            FileGlobal.isCategoryToDetail = true;

            // The category list is hidden before updataFileList runs, so the updateActionBarTitle
            // call inside it sees the detail level and shows the category title with a back
            // indicator.
            ShowCategoryList(false);
            mTypeMode = mMode;
            showSubDirBtnTitle(mTypeMode);
            updataFileList(mTypeMode);
            ((FileBrowserMain) mActivity).setmMode(mTypeMode);

            TrackManager.track(mActivity, "FileCategory", TrackManager.getCategoryKey(mTypeMode), 1);
        }
    }

    /**
     * Opens a storage volume: one fixed mount-path value starts a separate cloud viewer, a USB
     * path without permission only requests that permission and returns, and any other path goes
     * to the activity's onHomeListSelected.
     */
    public void onStorageItemSelect(HomeListItem storageInfo) {
        String root = storageInfo.getMountPath();
        if (root.equals("com.vcast.mediamanager")) {
            FileOperationUtil.startVzwCloud(mActivity);
        } else {
            if (OtgManager.isUsbFilePath(root)) {
                IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mActivity, 0);
                IOtgDevice otgDevice = otgManager.getOtgDeviceByRootPath(root);
                if (!otgManager.hasPermission(otgDevice)) {
                    otgManager.requestPermission(otgDevice);
                    return;
                }
            }
            if (mFileBrowserInterface != null) {
                mFileBrowserInterface.onHomeListSelected(storageInfo.getMode(), storageInfo);
            }
        }
    }

    public fTypeMode getTypeMode() {
        return mTypeMode;
    }

    /**
     * Rebuilds the breadcrumb so that the first text button shows the category title in bold with
     * the current-item colour, and hides the separator images after it.
     */
    private void showSubDirBtnTitle(fTypeMode mTypeMode) {
        int i = 0;
        initButtonBarView(mView);
        String subDir = getTitleString(mTypeMode, null);
        mSubDirText[i].setVisibility(View.VISIBLE);
        mSubDirText[i].setText(subDir);
        mSubDirText[i].getPaint().setFakeBoldText(true);
        mSubDirText[i].setTextColor(getResources().getColor(R.color.dir_button_text_current));
        mSubDirText[i].setAlpha(1.0f);
        int j = i + 1;
        while (j < mSubDirText.length) {
            mSubDirImage[j].setVisibility(View.GONE);
            j++;
        }
    }

    /**
     * Enters multi-select mode only when a detail adapter exists and the mode is not already
     * active; it clears the global selection, closes the search, hides the floating button,
     * disables navigation and shows the action mode bar.
     */
    public void intoMultiSelMode() {
        if (mRecyclerViewAdapter != null && !bIsSelMode) {
            bIsSelMode = true;

            if (bIsSelMode) {
                FileGlobal.mSELFILELIST.clear();
            } else {
                selAllList(false);
            }

            if (mSearchView != null) {
                mSearchView.onActionViewCollapsed();
                isOpenSearchView = false;
                mSearchView.setVisibility(View.GONE);
            }

            if (mRecyclerViewAdapter != null) {
                mRecyclerViewAdapter.setIsMulSelect(bIsSelMode);
                mRecyclerViewAdapter.notifyDataSetChanged();
            }

            FloatingActionButton fab = (FloatingActionButton) mActivity.findViewById(R.id.fab);
            if (fab != null) {
                fab.setVisibility(View.GONE);
            }
            mActivity.invalidateOptionsMenu();

            ((FileBrowserMain) mActivity).disableNavigationView();

            if (mActionModeManager != null) {
                mActionModeManager.show();
                // Passes the unzip flag to the action mode bar before any counts are sent.
                mActionModeManager.setIsZipFile(bIsUnZiping);
            }

            // The counts are pushed only when items are already checked; otherwise the bar keeps
            // the counts it already has.
            if (mCheckedCount != 0) {
                updateMultiView(true);
            }
        }
    }

    public void outSelMode() {
        if (bIsSelMode) {
            bIsSelMode = false;
            outMultiSelMode(true);
        }
    }

    /**
     * Leaves multi-select mode: unchecks every item, restores navigation and the floating button,
     * resets the checked count and hides the action mode bar; the adapter is refreshed only when
     * bUpdateUI is true.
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

        FloatingActionButton fab = (FloatingActionButton) mActivity.findViewById(R.id.fab);
        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
        }
        updateMultiView(false);
        mCheckedCount = 0;
        if (mActionModeManager != null) {
            mActionModeManager.hide();
        }

        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Sends the current selection to the action mode bar; with exactly one checked item it also
     * passes that item's path, taken from the first selectable item in mFileList.
     */
    private void updateMultiView(boolean b) {
        if (b && mActionModeManager != null) {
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
            } else if (mCheckedCount == 0) {
            }

            // The total and checked counts are sent on every call, and the manager is then given
            // the whole list so it can decide whether to disable compression.
            mActionModeManager.setTotalCount(itemsSize);
            mActionModeManager.setCheckCount(mCheckedCount);
            mActionModeManager.disableCompressIfNeed(mFileList);
        }
    }

    /**
     * Sets or clears the selectable, checked and animable flags on every item in mFileList.
     */
    private void selAllList(boolean bIsSel) {
        int itemsSize = mFileList.size();
        for (int i = 0; i < itemsSize; i++) {
            mFileList.get(i).setSelectable(bIsSel);
            mFileList.get(i).setChecked(bIsSel);
            mFileList.get(i).setAnimable(bIsSel);
        }

        if (bIsSel) {
            // When selecting all, the count comes from the adapter's item count rather than from
            // mFileList.size().
            mCheckedCount = mRecyclerViewAdapter.getItemCount();
        } else {
            mCheckedCount = 0;
        }
    }

    public void onStart() {
        super.onStart();
        LogUtils.d("FileBrowser", "---------------------------->  FileCategoryDetailFragment onStart() ");
    }

    /**
     * Counts and storage info are refreshed only when the category list is showing; returning to a
     * detail list leaves it as it was.
     */
    public void onResume() {
        super.onResume();
        LogUtils.d("FileBrowser", "----------------------------> FileCategoryDetailFragment onResume() ");

        if (isLocalRoot()) {
            updateCategory();
        }
    }

    public void onPause() {
        super.onPause();
        LogUtils.d("FileBrowser", "---------------------------->  FileCategoryDetailFragment onPause() ");
        // Saves the first visible row of the linear list into mSelPosNow, which the next
        // showFileList call scrolls back to.
        mSelPosNow = mLinearLayoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Opening is ignored while bIsMultiOperationState is set; otherwise FileOperationUtil prepares
     * the file and then calls openFile through the listener.
     */
    public void prepareOpenFile(String filePath) {
        if (!bIsMultiOperationState) {
            FileOperationUtil.prepareOpenFile(mActivity, filePath, new FileOperationUtil.PrepareOpenFileListener() {
                @Override
                public void prepareDone(String filePath) {
                    openFile(filePath);
                }
            });
        }
    }

    /**
     * Returns a content URI to the calling app in get-content mode, enters a zip file as if it
     * were a folder, and otherwise opens the file with the list, the current position and
     * mHandler.
     */
    public void openFile(String filePath) {
        LogUtils.d("FileBrowser", "openFile enter");
        if (FileGlobal.bISGETCONTENT) {
            Uri uri = FileUtil.getUriToSend(filePath, mActivity);
            IntentUtils.setThirdPartyIntentResult(uri, mActivity);
        } else if (FileStr.isZipFile(filePath)) {

            // The zip path is stored in FileGlobal before the activity is told to enter it.
            FileGlobal.zipListPath = filePath;

            mFileBrowserInterface.OnEnterFileDir(filePath);
        } else {
            FileOperationUtil.openFile(mActivity, mSelPosition, mFileList,
                    filePath, bIsUnZiping, mHandler, mTypeMode);
        }
    }

    /**
     * Reloads the detail list for a category, doing nothing while a delete runs, the search view
     * is open or multi-select mode is active.
     */
    public void updataFileList(fTypeMode mode) {
        LogUtils.d("FileBrowser", "debug updataFileList mode = " + mode);
        if (!bIsDeleteing) {
            if (!isOpenSearchView && !bIsSelMode) {
                // A change of category starts at the top (position 0); reloading the same category
                // keeps the first visible row, taken from the grid in image mode and from the
                // linear list otherwise.
                if (!mTypeMode.equals(mode)) {
                    mSelPosition = 0;
                } else if (mTypeMode == fTypeMode.FB_IMAGE) {
                    mSelPosition = mGridLayoutManager.findFirstVisibleItemPosition();
                } else {
                    mSelPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
                }


                mTypeMode = mode;
                initSetting();
                if (FileGlobal.mSETTING != null) {
                    // Opening a category stores the current time as its new-file time, the
                    // threshold that updateFileInfoByType later uses for the new-file count.
                    FileGlobal.mSETTING.setNewFileTime(mTypeMode, System.currentTimeMillis());
                }

                // Recent files, apps, images, videos and history are sorted by time; every other
                // category is sorted by name.
                if (mTypeMode == fTypeMode.FB_RECENTFILE || mTypeMode == fTypeMode.FB_APP
                        || mTypeMode == fTypeMode.FB_IMAGE || mTypeMode == fTypeMode.FB_VIDEO
                        || mTypeMode == fTypeMode.FB_HISTORY) {
                    mSortOrderCategory = FileCompare.sortOrder.fileCom_time;
                } else {
                    mSortOrderCategory = FileCompare.sortOrder.fileCom_name;
                }

                if (mode == fTypeMode.FB_IMAGE) {
                    mBladeView.setVisibility(View.GONE);
                    mFrameLayout.setVisibility(View.GONE);
                } else {
                    mBladeView.setVisibility(View.VISIBLE);
                    mFrameLayout.setVisibility(View.VISIBLE);
                }
                // The old items are cleared and the adapter refreshed before the query starts, so
                // the previous category's files do not stay on screen while the new query runs.
                mFileListSrc.clear();
                if (mFileList != null) {
                    mFileList.clear();
                    if (mRecyclerViewAdapter != null) {
                        mRecyclerViewAdapter.notifyDataSetChanged(mFileList);
                    }
                }

                MediaStoreModel msModel = new MediaStoreModel(mActivity);
                // When the query finishes, its list becomes mFileListTmp, its size becomes
                // mFileListSrcSize, sorting starts, and the unfiltered list is handed to
                // TypeManager for later type filtering.
                msModel.queryFiles(mTypeMode, new MediaStoreModel.QueryFilesListener() {
                    @Override
                    public void queryFinish(List<ListItem> list) {
                        LogUtils.d("FileType", "fragment size:" + list.size());
                        synchronized (mFileListTmp) {
                            mFileListTmp = list;
                            mFileListSrcSize = mFileListTmp.size();
                            sortFileList();
                            if (mTypeManager != null) {
                                mTypeManager.setSrcList(mFileListTmp);
                            }
                        }
                    }
                });

                if (mActionBar == null) {
                    mActionBar = mActivity.getActionBar();
                }
                updateActionBarTitle();
            }
        }
    }

    /**
     * Only in category mode: the top level shows the app name with the menu icon, and the detail
     * level shows the category title with a back indicator.
     */
    public void updateActionBarTitle() {
        if (((FileBrowserMain) mActivity).isCategoryMode()
                && mActionBar != null) {
            if (getIsTopLevel()) {
                mActionBar.setTitle(mActivity.getString(R.string.app_name));
                mActionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
                mActionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                try {
                    // A resource id of 0 asks the action bar for the theme's default up indicator;
                    // if that lookup throws NotFoundException, the explicit back-arrow drawable is
                    // used.
                    mActionBar.setHomeAsUpIndicator(0);
                } catch (Resources.NotFoundException e) {
                    mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
                }
                String title = getTitleString(mTypeMode, null);
                // A null or empty title, as for categories getTitleString does not handle, leaves
                // the previous title in place.
                if (!TextUtils.isEmpty(title)) {
                    mActionBar.setTitle(title);
                }
            }
        }

    }

    public boolean getIsTopLevel() {
        return categoryMain.getVisibility() == View.VISIBLE;
    }

    /**
     * A non-empty text on the given HomeListItem wins over the category; otherwise the title comes
     * from the mode, and modes not listed here return null.
     */
    private String getTitleString(fTypeMode mode, HomeListItem homeListItem) {
        String sResult = null;
        if (homeListItem != null && !TextUtils.isEmpty(homeListItem.getText())) {
            sResult = homeListItem.getText();
        } else if (mode == fTypeMode.FB_RECENTFILE) {
            sResult = getString(R.string.File_RecentFile);
        } else if (mode == fTypeMode.FB_APP) {
            sResult = getString(R.string.File_App);
        } else if (mode == fTypeMode.FB_IMAGE) {
            sResult = getString(R.string.File_Pictures);
        } else if (mode == fTypeMode.FB_DOC) {
            sResult = getString(R.string.File_Doc);
        } else if (mode == fTypeMode.FB_MUSIC) {
            sResult = getString(R.string.File_Audios);
        } else if (mode == fTypeMode.FB_VIDEO) {
            sResult = getString(R.string.File_Videos);
        } else if (mode == fTypeMode.FB_COMPRESS) {
            sResult = getString(R.string.File_Compression);
        } else if (mode == fTypeMode.FB_BOOKMARK) {
            sResult = getString(R.string.File_collection);
        } else if (mode == fTypeMode.FB_GLOBALSEARCH) {
            sResult = getString(R.string.File_GlobalSearch);
        }
        return sResult;
    }

    /**
     * Returns the search hint for the current category; it returns null while detached, because
     * getString needs an attached fragment, and also for categories without a hint.
     */
    private String getSearchHint(fTypeMode mode) {
        String sResult = null;
        if (bIsAttachActivity) {
            if (mode == fTypeMode.FB_APP) {
                sResult = getString(R.string.search_hint_apk);
            } else if (mode == fTypeMode.FB_IMAGE) {
                sResult = getString(R.string.search_hint_pic);
            } else if (mode == fTypeMode.FB_DOC) {
                sResult = getString(R.string.search_hint_doc);
            } else if (mode == fTypeMode.FB_MUSIC) {
                sResult = getString(R.string.search_hint_music);
            } else if (mode == fTypeMode.FB_VIDEO) {
                sResult = getString(R.string.search_hint_video);
            } else if (mode == fTypeMode.FB_COMPRESS) {
                sResult = getString(R.string.search_hint_zip);
            }
        }
        return sResult;
    }

    /**
     * Starts an asynchronous sort of mFileListTmp under a progress dialog; the worker reports
     * completion to mHandler with the "update_sort_over" key, and the list is shown only then.
     */
    private void sortFileList() {
        bIsSorting = true;
        mFileSortWorker = new FileSortingWorker(mFileListTmp);
        if (Util.isCategoryModeEx(mTypeMode)) {
            // In category modes the worker uses this screen's sort order and sorts descending.
            mFileSortWorker.setSortOrder(mSortOrderCategory);
            mFileSortWorker.setIsAsec(false);
        }
        mFileSortWorker.attachHandler(mHandler);
        new FBProgressDialog(mActivity, mFileSortWorker).start();
        LogUtils.d("FileBrowser", "sortFileList out");
    }

    /**
     * Adopts the sorted list, configures the adapter, chooses the grid or the linear list, decides
     * whether the letter bar and pinned header appear, and restores the scroll position.
     */
    private void showFileList() {
        Map<String, Integer> map = new HashMap();
        List<String> letters = new ArrayList<String>();

        int selPos1 = 0;
        // In multi-select mode, checked marks are carried over by matching complete paths: each
        // selected item in the old list marks the first new item with the same path, so the
        // selection survives a reload.
        if (bIsSelMode && !bIsDeleteing) {
            for (int i = 0; i < mFileList.size(); i++) {
                ListItem listItem = mFileList.get(i);
                String itemPath = listItem.getCompleteText();
                if (listItem.isSelectable()) {
                    for (int j = 0; j < mFileListTmp.size(); j++) {
                        if (itemPath.equals(mFileListTmp.get(j).getCompleteText())) {
                            mFileListTmp.get(j).setSelectable(true);
                            mFileListTmp.get(j).setChecked(true);
                            break;
                        }
                    }
                }
            }
            mFileList = mFileListTmp;
        } else {
            mFileList = mFileListTmp;
        }

        LogUtils.d("FileType", "showfilelist - size:" + mFileList.size());

        // The section indexer, letter-to-position map and letter list all come from the last sort
        // worker; without one, the map and letters stay empty.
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

        mRecyclerViewAdapter.setIsLocal(false);
        // The search word is passed on for highlighting only while the search view is visible and
        // holds text; otherwise an empty word is set.
        if (mSearchView != null && !TextUtils.isEmpty(mSearchView.getQuery().toString())
                && mSearchView.getVisibility() == View.VISIBLE) {
            mRecyclerViewAdapter.setSearchWord(mSearchView.getQuery().toString());
        } else {
            mRecyclerViewAdapter.setSearchWord("");
        }
        mRecyclerViewAdapter.setSortOrder(mSortOrderCategory);

        // During an unzip every category except recent files is shown as a simple list, whatever
        // the setting says.
        if (bIsUnZiping && mTypeMode != fTypeMode.FB_RECENTFILE) {
            mRecyclerViewAdapter.setIsSimpleList(true);
        } else {
            mRecyclerViewAdapter.setIsSimpleList(bIsSimpleList);
        }

        if (mTypeMode == fTypeMode.FB_BOOKMARK || mTypeMode == fTypeMode.FB_HISTORY
                || mTypeMode == fTypeMode.FB_RECENTFILE || mTypeMode == fTypeMode.FB_GLOBALSEARCH) {
            mRecyclerViewAdapter.setIsCleanMode(false);
        }

        mRecyclerViewAdapter.setIsHideFileExtensions(bIsHideFileExtensions);
        mRecyclerViewAdapter.setTypeMode(mTypeMode);
        mRecyclerViewAdapter.setIsMulSelect(bIsSelMode);

        mRecyclerViewAdapter.setFileSectionIndexer(mSectionIndexer);
        mRecyclerViewAdapter.setMap(map);
        mRecyclerViewAdapter.setListItems(mFileList);

        LogUtils.d("FileBrowser", "showFileList mFileList.size() = " + mFileList.size());

        // Images appear in the grid unless the user switched to list style with the change menu
        // item, in which case they use the linear list like the other categories.
        if (mTypeMode == fTypeMode.FB_IMAGE && !bIsListImage) {
            mGridRecyclerView.setAdapter(mRecyclerViewAdapter);
            mRecyclerViewAdapter.setGridView(true);

            mRecyclerView.setVisibility(View.GONE);
            mGridRecyclerView.setVisibility(View.VISIBLE);
            mFrameLayout.setVisibility(View.GONE);
        } else {
            if (mTypeMode == fTypeMode.FB_RECENTFILE) {
                // Recent files are capped at FileGlobal.SRECENTSIZE rows; shorter lists show every
                // item.
                if (mFileList.size() > FileGlobal.SRECENTSIZE) {
                    mRecyclerViewAdapter.setCount(FileGlobal.SRECENTSIZE);
                }
            }
            mRecyclerView.setAdapter(mRecyclerViewAdapter);
            mRecyclerViewAdapter.setGridView(false);
            mGridRecyclerView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mFrameLayout.setVisibility(View.VISIBLE);


            // supportN is true only in portrait outside multi-window mode; on platforms without
            // isInMultiWindowMode the error is caught and supportN stays false.
            boolean isPortrait = (mActivity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT);
            boolean supportN = false;
            try {
                supportN = mActivity.isInMultiWindowMode() || !isPortrait ? false : true;
            } catch (NoSuchMethodError | Exception e) {

            }
            // The letter bar appears only for name-sorted category lists in portrait,
            // single-window layout, and it and the pinned header are removed when the list is
            // empty.
            if (mSortOrderCategory == FileCompare.sortOrder.fileCom_name && Util.isCategoryModeEx(mTypeMode) && supportN) {
                mBladeView.setVisibility(View.VISIBLE);
                mRecyclerView.setPinnedHeaderView(headView);

                if (mFileList.size() == 0) {
                    mRecyclerView.setPinnedHeaderView(null);
                    mBladeView.setVisibility(View.GONE);
                }
            } else {
                mBladeView.setVisibility(View.GONE);
                mRecyclerView.setPinnedHeaderView(headView);
                // Size-sorted category lists and empty lists have no pinned header; every other
                // case keeps it.
                if (mSortOrderCategory == FileCompare.sortOrder.fileCom_size && Util.isCategoryModeEx(mTypeMode) || mFileList.size() == 0) {
                    mRecyclerView.setPinnedHeaderView(null);
                }
            }

            mFrameLayout.setVisibility(View.VISIBLE);
        }

        LogUtils.d("FileBrowser", "showFileList mSelPosNow = " + mSelPosNow);
        LogUtils.d("FileBrowser", "showFileList mSelPosition = " + mSelPosition);

        // For example, with mSelPosNow 4 the list scrolls to 4 and mSelPosNow goes back to -1;
        // with mSelPosNow -1 and mSelPosition 12 it scrolls to 12; in both cases mSelPosition ends
        // as the row scrolled to.
        if (mSelPosNow < 0) {
            if (mSelPosition != 0) {
                selPos1 = mSelPosition;
                mSelPosition = 0;
            }
        } else {
            selPos1 = mSelPosNow;
            mSelPosNow = -1;
        }
        if (mTypeMode == fTypeMode.FB_IMAGE) {
            mGridLayoutManager.scrollToPosition(selPos1);
        } else {
            mLinearLayoutManager.scrollToPosition(selPos1);
        }
        LogUtils.d("FileBrowser", "showFileList selPos1 = " + selPos1);
        mSelPosition = selPos1;

        if (!bIntoSeachMode) {
            mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Makes sure the static settings exist, calling initStaticCom if needed, and copies the
     * list-style, file-extension and small-picture flags from them.
     */
    private void initSetting() {
        if (FileGlobal.mSETTING == null) {
            FileBrowserMain.initStaticCom(mActivity);
        }
        bIsSimpleList = FileGlobal.mSETTING.getSimpleList();
        bIsHideFileExtensions = FileGlobal.mSETTING.getShowFileExtensions();
        bIsHideSmallPic = FileGlobal.mSETTING.getHideSmallPic();
    }

    /**
     * Recomputes the image width, sets the category adapter again so its rows rebind for the new
     * configuration, and, in the detail list, redraws images or changes the letter bar for the new
     * orientation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.d("FileBrowser", "---------------------------->  FileCategoryDetailFragment onConfigurationChanged() ");
        FileGlobal.calculateImgWidth(mActivity);
        boolean supportN = false;
        try {
            supportN = mActivity.isInMultiWindowMode();
        } catch (NoSuchMethodError | Exception e) {
        }

        if (mCategoryRecycleViewAdapter != null && mActivity != null && categoryMain != null) {
            categoryMain.setAdapter(mCategoryRecycleViewAdapter);
        }

        if (!isLocalRoot()) {
            if (mTypeMode == fTypeMode.FB_IMAGE) {
                showFileList();
            } else if (mSortOrderCategory == FileCompare.sortOrder.fileCom_name && Util.isCategoryModeEx(mTypeMode)) {
                if (supportN) {
                    if (mBladeView != null) {
                        mBladeView.setVisibility(View.GONE);
                    }
                } else {
                    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (mBladeView != null) {
                            mBladeView.setVisibility(View.GONE);
                        }
                    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (mBladeView != null && !supportN) {
                            mBladeView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
        LogUtils.d("FileBrowser", "---------------------------->  FileCategoryDetailFragment onDestroy() ");
        if (mRecyclerViewAdapter != null) {
            mRecyclerViewAdapter.freeRes();
        }
    }

    /**
     * Messages are identified by which key their bundle holds, checked in order: a sort result,
     * then a finished search, then a ready image list; other messages are ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message paramMessage) {
            Bundle localBundle = paramMessage.getData();
            String str = localBundle.getString("update_sort_over");
            if (str != null) {
                bIsSorting = false;

                // The sort result is a decimal integer string; for example "5" moves mSelPosition
                // to 5, while "0" or a negative value keeps the previous position.
                int highLightSize = Integer.parseInt(str);
                if (highLightSize > 0) {
                    mSelPosition = highLightSize;
                }
                showFileList();
            } else {
                str = localBundle.getString("update_searchsimpleover");
                if (str != null) {
                    disposeHandleMsgUpdateSimpleSearchOver(str);
                } else {
                    str = localBundle.getString("update_imageview_list_over");
                    if (str != null) {
                        disposeHandleMsgUpdateImageViewListOver(str);
                    }
                }
            }
        }
    };

    /**
     * The string is the image position to open; the progress dialog is dismissed before the image
     * viewer starts at that position.
     */
    private void disposeHandleMsgUpdateImageViewListOver(String str) {
        int pos = Integer.valueOf(str).intValue();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        PictureUtil.startImageViewActivity(mActivity, pos);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.category_detail_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Home goes up one level, the type item opens the type filter dialog (never for recent files),
     * and the change item swaps the image grid and list views.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                upLevel();
                break;
            case R.id.menu_type:
                if (mTypeManager != null && mTypeMode != fTypeMode.FB_RECENTFILE) {
                    mTypeManager.initDialog(mTypeMode, mMenuType);
                }
                break;
            case R.id.menu_change:
                switchImageShowStyle();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Flips between grid and list for images and redraws right away with the current list.
     */
    private void switchImageShowStyle() {
        bIsListImage = !bIsListImage;
        showFileList();
    }

    /**
     * Hides the action bar title, then shows and expands the search view unless it is already
     * open.
     */
    public void showMenuSearch() {
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(false);
        }

        if (mSearchView != null && !isOpenSearchView) {
            mSearchView.setVisibility(View.VISIBLE);
            mSearchView.onActionViewExpanded();
            isOpenSearchView = true;
        }
    }

    public void hideMenuSearch() {
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(true);
        }

        if (mSearchView != null) {
            mSearchView.onActionViewCollapsed();
            mSearchView.setVisibility(View.GONE);
            isOpenSearchView = false;
        }
    }

    private void setMenuItemVisible(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    private void hideMenu() {
        setMenuItemVisible(mMenuType, false);
        setMenuItemVisible(mMenuChange, false);
    }

    /**
     * Rebuilds the search hint and listener each time the menu is prepared, and re-expands the
     * search view when it was open, since invalidateOptionsMenu is called often in this class.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (mSearchView != null) {
            mSearchView.setQueryHint(getSearchHint(mTypeMode));
            mSearchView.setOnQueryTextListener(this);
            if (isOpenSearchView) {
                mSearchView.onActionViewExpanded();
            }
        }

        mMenuType = menu.findItem(R.id.menu_type);
        // The type filter item appears only in the detail list of an ordinary category with items,
        // outside search, unzip and download-path selection, and never for recent files, network
        // or category modes.
        if (!bIntoSeachMode && !FileGlobal.bISGETDOWNLOADPATH && !bIsUnZiping && mTypeMode != fTypeMode.FB_RECENTFILE
                && mTypeMode != fTypeMode.FB_NET && !mTypeMode.equals(fTypeMode.FB_CATEGORY)
                && mFileListSrcSize > 0 && categoryMain.getVisibility() == View.GONE) {
            setMenuItemVisible(mMenuType, true);
        } else {
            setMenuItemVisible(mMenuType, false);
        }

        mMenuChange = menu.findItem(R.id.menu_change);
        // The grid/list switch item appears only in the image detail list outside search mode.
        if (!bIntoSeachMode && mTypeMode == fTypeMode.FB_IMAGE && categoryMain.getVisibility() == View.GONE) {
            setMenuItemVisible(mMenuChange, true);
        } else {
            setMenuItemVisible(mMenuChange, false);
        }
    }

    /**
     * Null-safe form of getIsTopLevel, usable before the views exist.
     */
    public boolean isLocalRoot() {
        return categoryMain != null && categoryMain.getVisibility() == View.VISIBLE;
    }

    /**
     * Takes a copy of the search thread's results as the list to sort, then gives
     * mFileListSearchResult a new empty list so the next search thread starts with fresh results.
     */
    private void disposeHandleMsgUpdateSimpleSearchOver(String str) {
        mFileListTmp = new ArrayList<ListItem>(mFBSearchThread.getFileListSearchResult());
        mFileListSearchResult = new ArrayList<ListItem>();

        sortFileList();
        if (mSearchView != null) {
            mSearchView.requestFocus();
        }
    }

    private boolean bIntoSeachMode = false;
    /**
     * Source list handed to each search thread; updataFileList clears it whenever a category is
     * loaded.
     */
    private List<ListItem> mFileListSrc = new ArrayList<>();
    private List<ListItem> mFileListSearchResult = new ArrayList<>();

    public void OnUpdateCheckState(boolean check) {
    }

    /**
     * Each change of text stops the previous search thread with setFlag(true) and starts a new one
     * over the shared lists; results come back to mHandler with the "update_searchsimpleover" key.
     * Typing is ignored in multi-select mode.
     */
    public boolean onQueryTextChange(String inputStr) {
        if (!bIsSelMode) {
            if (mFBSearchThread != null) {
                mFBSearchThread.setFlag(true);
            }
            mFBSearchThread = new FBSearchThread(inputStr, mHandler);
            mFBSearchThread.setFileListSearchResult(mFileListSearchResult);
            mFBSearchThread.setFileListSrc(mFileListSrc);
            mFBSearchThread.setFileListTmp(mFileListTmp);


            mFBSearchThread.setMode(mTypeMode);
            mFBSearchThread.start();
        }
        return false;
    }

    public boolean onQueryTextSubmit(String arg0) {
        return false;
    }

    /**
     * A type filter result replaces the list to show and goes through the same sort-then-show path
     * as a query.
     */
    public void OnTypeClick(List<ListItem> list) {
        mFileListTmp = list;
        sortFileList();
    }

    /**
     * Clones every selected item into the global clipboard and notes whether any path contains the
     * secondary root folder, then either asks for write access to that root or enters directory
     * selection for the paste.
     */
    private void prepareClipBoardList() {
        FileGlobal.mCLIPBOARDLIST.clear();

        try {
            int itemsSize = FileGlobal.mSELFILELIST.size();
            mIsSelectedFilesInSd = false;
            for (int i = 0; i < itemsSize; i++) {
                ListItem oldItem = FileGlobal.mSELFILELIST.get(i);
                ListItem newItem = (ListItem) oldItem.clone();
                FileGlobal.mCLIPBOARDLIST.add(newItem);
                if (!mIsSelectedFilesInSd) {
                    if (FileGlobal.sROOTFOLDER2 != null && newItem.getCompleteText().contains(FileGlobal.sROOTFOLDER2)) {
                        mIsSelectedFilesInSd = true;
                    }
                }
            }
        } catch (Exception e) {
        }

        // A cut from the secondary root without write access sends an "action_file_sd_root"
        // broadcast instead of starting directory selection; copies, and cuts from writable roots,
        // go straight to selection.
        if (FileGlobal.bISCUT && mIsSelectedFilesInSd
                && !FileUtil.canWrite(FileGlobal.sROOTFOLDER2, mActivity)) {
            FileUtil.sendBroadcastWithLocalManager(mActivity, new Intent("action_file_sd_root"));
        } else {
            mFileBrowserInterface.OnBackToHomeSelDirMode(true, true, false, FileGlobal.fbOpeMode.OPE_COPY);
        }
    }

    /**
     * Handles an action mode button: the selection is handed to FileOperation before leaving
     * multi-select mode, because outMultiSelMode unchecks every item.
     */
    public void onActionModeClick(int opeID) {
        if (bIsSelMode && mFileOperation != null) {
            mFileOperation.selFileList(mFileList);
        }
        outMultiSelMode(true);

        // The first visible row is saved so the list can return there after the operation reloads
        // it.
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
            case FileGlobal.OPTIONIDDETAIL:
                if (mFileOperation != null) {
                    mFileOperation.attr(Util.isInSdcardMode(mTypeMode));
                }
                break;
            case FileGlobal.OPTIONIDZIP:
                // A single selected zip file is unzipped; any other selection, one plain file or
                // several files, is zipped, both into FileGlobal.sROOTFOLDER.
                boolean iszip = true;
                if (FileGlobal.mSELFILELIST != null && FileGlobal.mSELFILELIST.size() == 1) {
                    String selPath = FileGlobal.mSELFILELIST.get(0).getCompleteText();
                    if (FileStr.isZipFile(selPath)) {
                        iszip = false;
                    }
                }

                if (iszip) {
                    if (mFileOperation != null) {
                        mFileOperation.zip(FileGlobal.sROOTFOLDER);
                    }
                } else {
                    if (mFileOperation != null) {
                        mFileOperation.unZip(FileGlobal.sROOTFOLDER);
                    }
                }
                break;
        }
    }

    /**
     * Checks or unchecks every item and then refreshes the action mode counts and the adapter;
     * outside multi-select mode it does nothing.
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

    public void onFileAllSelected(boolean selectAll) {
        selAll(selectAll);
    }

    public void onActionModeOut() {
        outSelMode();
        updateActionBarTitle();
    }

    /**
     * Undoes one level per call, in this order: an open search, then multi-select mode, then the
     * detail list back to the category list; returns false when none of these applied.
     */
    public boolean upLevel() {
        boolean handled = false;
        if (mActivity != null) {
            if (mSearchView != null && mSearchView.getVisibility() == View.VISIBLE) {
                mSearchView.clearFocus();
                mSearchView.onActionViewCollapsed();
                mSearchView.setVisibility(View.GONE);
                isOpenSearchView = false;
                if (mActionBar != null) {
                    mActionBar.setDisplayShowTitleEnabled(true);
                }
                handled = true;
            } else if (bIsSelMode) {
                bIsSelMode = false;

                selAllList(false);

                outMultiSelMode(true);
                updateActionBarTitle();
                mCheckedCount = 0;

                mRecyclerViewAdapter.setIsMulSelect(bIsSelMode);
                mRecyclerViewAdapter.notifyDataSetChanged();
                handled = true;
            } else if (categoryMain.getVisibility() == View.GONE) {
                ShowCategoryList(true);
                updateActionBarTitle();
                mActivity.invalidateOptionsMenu();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Removes the items at the given positions, all read against the list as it was before
     * removal; out-of-range positions are skipped and the source size shrinks by the number
     * removed.
     */
    public void removeItem(List<Integer> deletePosList) {
        if (deletePosList != null && mFileList != null) {
            List<ListItem> deleteList = new ArrayList();
            for (int i = 0; i < deletePosList.size(); i++) {
                int pos = deletePosList.get(i);
                if (pos >= 0 && pos < mFileList.size()) {
                    deleteList.add(mFileList.get(pos));
                }
            }

            if (deleteList.size() > 0 && mRecyclerViewAdapter != null) {
                mFileListSrcSize -= deleteList.size();
                mFileList.removeAll(deleteList);
                mRecyclerViewAdapter.notifyDataSetChanged(mFileList);
            }
        }
    }

    /**
     * Click and long-click handling for detail rows, which either toggles selection or opens the
     * file.
     */
    private RecyclerViewAdapter.OnRecyclerViewItemClickListener mOnRecyclerViewItemClickListener = new RecyclerViewAdapter.OnRecyclerViewItemClickListener() {
        public void onItemClick(View v, int position) {
            // Clicks closer than 650 ms apart are dropped outside multi-select mode: with a click
            // accepted at 1000 ms, a click at 1400 ms is dropped and firstClick is reset to 0, so
            // the next click is accepted.
            if ((firstClick == 0 || System.currentTimeMillis() - firstClick >= 650) || bIsSelMode) {
                if (mFileList == null || mFileList.size() == 0 || position > mFileList.size()) {
                    Log.d("FileBrowser", "item clock return,mFileList error");
                    return;
                }
                firstClick = System.currentTimeMillis();
                Util.hideInputKeyboard(getActivity());

                if (mSearchView != null) {
                    mSearchView.clearFocus();
                }

                int pos = position;

                // The position is clamped to the list: a negative value becomes 0 and a value at
                // or past the end becomes the last index, so 5 in a five-item list becomes 4.
                if (pos < 0) {
                    pos = 0;
                } else if (pos >= mFileList.size()) {
                    pos = mFileList.size() - 1;
                }

                String clickedFile;
                // In multi-select mode a click toggles the item's check and moves mCheckedCount up
                // or down to match.
                if (bIsSelMode) {
                    boolean b = mFileList.get(pos).isSelectable();
                    mFileList.get(pos).setSelectable(!b);
                    mFileList.get(pos).setChecked(!b);
                    mFileList.get(pos).setAnimable(true);
                    if (b) {
                        mCheckedCount--;
                    } else {
                        mCheckedCount++;
                    }

                    updateMultiView(true);
                    mRecyclerViewAdapter.notifyDataSetChanged();
                } else if (pos < mFileList.size()) {
                    clickedFile = mFileList.get(pos).getCompleteText();
                    if (clickedFile != null) {
                        mSelPosition = pos;
                        // Only files, not folders, are marked as opened before opening starts; the
                        // clicked row becomes mSelPosition.
                        if (!FileOperation.isDirectory(clickedFile)) {
                            mFileList.get(pos).setIsOpened(true);
                        }
                        prepareOpenFile(clickedFile);
                    }
                }
            } else {
                firstClick = 0;
                Log.d("FileBrowser", "item clock return,firstClick=" + firstClick);
            }

        }

        // A long press outside multi-select mode enters it and toggles the pressed row, which then
        // counts as checked.
        public void onItemLongClick(View v, int position) {
            if (mLinearLayoutManager != null && !bIsSelMode) {
                int pos = position;
                if (!bIsMultiOperationState) {
                    intoMultiSelMode();
                    if (pos < mFileList.size()) {
                        boolean b = mFileList.get(pos).isSelectable();
                        mFileList.get(pos).setSelectable(!b);
                        mFileList.get(pos).setChecked(true);
                        mFileList.get(pos).setAnimable(true);
                        if (b) {
                            mCheckedCount--;
                        } else {
                            mCheckedCount++;
                        }
                        updateMultiView(true);
                        mRecyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };
    private boolean mIsSelectedFilesInSd = false;
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            if (Util.isInSdcardMode(mTypeMode)) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(scanRunnable);
                }
                Bundle localBundle = new Bundle();
                localBundle.putString("update_rename_scan_over", "test");
                if (mHandler != null) {
                    Message localMessage = mHandler.obtainMessage();
                    localMessage.setData(localBundle);
                    mHandler.sendMessage(localMessage);
                }
            }

        }
    };
    /**
     * Tells the adapter whether a fling is settling so it can hold back work while scrolling; on
     * idle it refreshes every row, and dragging or flinging hides the keyboard.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView,
                                         int newState) {

            switch (newState) {
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    if (mRecyclerViewAdapter != null) {
                        mRecyclerViewAdapter.setIsScrolling(false);
                    }
                    Util.hideInputKeyboard(getActivity());

                    break;
                case RecyclerView.SCROLL_STATE_IDLE:
                    if (mRecyclerViewAdapter != null) {
                        mRecyclerViewAdapter.setIsScrolling(false);
                        mRecyclerViewAdapter.notifyDataSetChanged();
                    }
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    if (mRecyclerViewAdapter != null) {
                        mRecyclerViewAdapter.setIsScrolling(true);
                    }
                    Util.hideInputKeyboard(getActivity());

                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The pinned header follows the first visible row of the linear list.
            if (recyclerView instanceof PinnedHeaderRecyclerView) {
                int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
                ((PinnedHeaderRecyclerView) recyclerView).configureHeaderView(firstVisibleItem);

            }

        }
    };
    /**
     * Results of FileOperation work; onFileOperateDone also receives sort results while bIsSorting
     * is set.
     */
    private FileOperation.fileOperateListener mFileOperateListener = new FileOperation.fileOperateListener() {
        public void onFileOperateDone(String result) {
            // When no sort is pending, the result ends a file operation: the clipboard is cleared
            // and, after a delete, removed files are dropped from the list.
            if (!bIsSorting) {
                if (FileGlobal.mCLIPBOARDLIST != null) {
                    FileGlobal.mCLIPBOARDLIST.clear();
                }

                if (bIsDeleteing) {
                    synchronized (FileGlobal.mSELFILEPOS) {
                        // Selected positions are walked from last to first, so removing an item
                        // does not shift the positions still to be checked, as long as they were
                        // stored in ascending order.
                        for (int i = FileGlobal.mSELFILEPOS.size() - 1; i >= 0; i--) {
                            int pos = FileGlobal.mSELFILEPOS.get(i).intValue();

                            if (mFileList != null && pos < mFileList.size()) {
                                ListItem item = mFileList.get(pos);

                                FileOperationModel foModel = new FileOperationModel(mActivity);
                                // An item is removed only if its file no longer exists, so files
                                // that could not be deleted stay in the list.
                                if (!foModel.isExists(item.getCompleteText())) {
                                    mFileList.remove(pos);
                                    mFileListSrcSize--;
                                }
                            }
                        }

                        mRecyclerViewAdapter.setListItems(mFileList);
                        mRecyclerViewAdapter.notifyDataSetChanged();
                        FileGlobal.mSELFILEPOS.clear();
                    }
                }

                bIsDeleteing = false;
            } else {
                bIsSorting = false;
                // Same handling as the sort message in mHandler: a positive number becomes the
                // scroll position, and the list is redrawn.
                int highLightSize = Integer.parseInt(result);
                if (highLightSize > 0) {
                    mSelPosition = highLightSize;
                }
                showFileList();
            }

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }

        // A successful zip enters the path it reports; a failure shows a toast unless the result
        // string is "cancel".
        public void onFileZip(boolean isSuccess, String resultStr) {
            if (isSuccess) {
                if (mFileBrowserInterface != null) {
                    mFileBrowserInterface.OnEnterFileDir(resultStr);
                }
            } else if (!resultStr.equals("cancel")) {
                Util.ToastFactory.getToast(mActivity, R.string.File_ZipFail);
            }
        }

        public void onFileZipListCancel() {
            upLevel();
        }

        public void onFileZipOpenFile(String openFile) {
            prepareOpenFile(openFile);
        }

        public void onFileZipList(List<ListItem> resultList) {
        }

        public void onFileUnZipSub(boolean isSuccess, String resultStr) {
        }

        // After a successful unzip in the compression category, opens the storage volume that
        // holds the output, picking internal or external by root path prefix.
        public void onFileUnZip(boolean isSuccess, String resultStr) {
            if (isSuccess) {
                bIsUnZiping = false;
                if (mTypeMode == fTypeMode.FB_COMPRESS) {
                    String rootPath = Util.getRootPath(mActivity, resultStr);
                    fTypeMode mode = fTypeMode.FB_CARD;
                    HomeListItem homeListItem = new HomeListItem(null, 0, 0);
                    String emmcPath = Util.getEmmcPath();
                    // For example, output under sROOTFOLDER with an eMMC path of "/mnt/sdcard"
                    // opens FB_CARD as internal storage; with any other eMMC path the same output
                    // opens FB_CARD2 as external, and the sROOTFOLDER2 branch swaps these.
                    if (!TextUtils.isEmpty(FileGlobal.sROOTFOLDER) && rootPath.startsWith(FileGlobal.sROOTFOLDER)) {
                        if (emmcPath.equals("/mnt/sdcard")) {
                            mode = fTypeMode.FB_CARD;
                            homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                        } else {
                            mode = fTypeMode.FB_CARD2;
                            homeListItem.setText(getResources().getString(R.string.File_ExternelMMC));
                        }
                        homeListItem.setMountPath(resultStr);
                    } else if (!TextUtils.isEmpty(FileGlobal.sROOTFOLDER2) && rootPath.startsWith(FileGlobal.sROOTFOLDER2)) {
                        if (emmcPath.equals("/mnt/sdcard")) {
                            mode = fTypeMode.FB_CARD2;
                            homeListItem.setText(getResources().getString(R.string.File_ExternelMMC));
                        } else {
                            mode = fTypeMode.FB_CARD;
                            homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                        }
                        homeListItem.setMountPath(resultStr);
                    } else {
                        mode = fTypeMode.FB_CARD;
                        homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                        homeListItem.setMountPath(FileGlobal.sROOTFOLDER);
                    }

                    if (mFileBrowserInterface != null) {
                        mFileBrowserInterface.onHomeListSelected(mode, homeListItem);
                    }
                }
            } else {
                bIsUnZiping = false;
                // A result of "ErrorPwd" means a wrong password; any other failure, including an
                // empty result, is reported as a damaged file.
                if (TextUtils.isEmpty(resultStr) || !resultStr.equals("ErrorPwd")) {
                    Util.ToastFactory.getToast(mActivity, R.string.File_DamageFile);
                } else {
                    Util.ToastFactory.getToast(mActivity, R.string.File_pwd_error_tip);
                }
            }
        }

        public void onFileNewOk(String newDirName) {

        }

        // Updates the renamed item at the first selected position: the full path becomes destPath
        // and the name its last part, so "/a/b/new.txt" gives "new.txt"; the list is then sorted
        // again.
        public void onFileRenameOk(String destPath) {
            int pos = FileGlobal.mSELFILEPOS.get(0).intValue();
            String value = new File(destPath).getName();

            ListItem i = mFileList.get(pos);
            i.setCompleteText(destPath);
            i.setText(value);

            sortFileList();
        }

        // Marks a delete as running so list reloads wait and onFileOperateDone prunes deleted
        // items.
        public void onFileDeleteStart() {
            bIsDeleteing = true;
        }
    };

}
