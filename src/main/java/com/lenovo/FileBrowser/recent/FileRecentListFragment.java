/*
 * Shows a category's files, such as recent files, in a pinned-header RecyclerView and handles
 * selecting and operating on them. updateFileList fetches the category list from
 * CategoryWorkerFactory and sortFileList hands it to a FileSortingWorker run under an
 * FBProgressDialog. The worker's "update_sort_over" message reaches mHandler, which calls
 * showFileList to bind the adapter, the letter blade and the pinned header and to restore the
 * scroll position. A long press enters selection mode; ActionModeManager then reports button
 * clicks, which are routed to FileOperation, whose mFileOperateListener refreshes the list when an
 * operation ends. State is shared with the rest of the app through FileGlobal statics (selection
 * lists, clipboard, cut flag, settings), and onAttach and onCreateView must run before
 * updateFileList because it uses mActivity and mLinearLayoutManager.
 */
package com.lenovo.FileBrowser.recent;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lenovo.FileBrowser.FBGetListSizeThread;
import com.lenovo.FileBrowser.FileOperationUtil;
import com.lenovo.FileBrowser.IntentUtils;
import com.lenovo.FileBrowser.Local.ActionModeManager;
import com.lenovo.FileBrowser.Local.RecyclerViewAdapter;
import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.SortMode.Util.FileSortingWorker;
import com.lenovo.FileBrowser.SortMode.View.BladeView;
import com.lenovo.FileBrowser.SortMode.View.PinnedHeaderListView;
import com.lenovo.FileBrowser.SortMode.View.PinnedHeaderRecyclerView;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.Picture.PictureUtil;
import com.lenovo.categorybrowser.CategoryWorkerFactory;
import com.lenovo.categorybrowser.HomeListItem;
import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.ui.BaseFragment;
import com.lenovo.common.ui.ProgressDiag;
import com.lenovo.common.ui.ProgressDiagEx;
import com.lenovo.common.util.FBProgressDialog;
import com.lenovo.common.util.FileCompare;
import com.lenovo.common.util.FileDeleteWorker;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileOperation;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.FileUtil;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.Util;
import com.lenovo.compression.FileZip4jWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lenovo.support.design.widget.FloatingActionButton;
import lenovo.support.v7.widget.LinearLayoutManager;
import lenovo.support.v7.widget.RecyclerView;

/**
 * Receives the selection bar's button clicks, select-all and exit from ActionModeManager; the
 * AbsListView scroll methods implement the interface, while the RecyclerView itself is driven by
 * mOnScrollListener.
 */
public class FileRecentListFragment extends Fragment implements
        AbsListView.OnScrollListener, ActionModeManager.onActionModeClickListener {
    private final static String TAG = "FileBrowser";

    private Activity mActivity;
    private ProgressDiag mProDiag;
    private View mDialogview;
    /**
     * List bound to the adapter; showFileList points it at mFileListTmp, and every row position
     * used by taps, removeItem and the delete refresh indexes into it.
     */
    private List<ListItem> mFileList;
    /**
     * Freshly fetched category list that is given to the sorting worker and adopted as mFileList
     * when sorting completes.
     */
    private List<ListItem> mFileListTmp;
    /**
     * Number of rows when the list was fetched, reduced by one for each row dropped after a
     * delete.
     */
    private int mFileListSrcSize;
    private String mHighLightName;
    private FileDeleteWorker mFileDeleteWorker;
    private ProgressDialog mProgressDialog;

    private PinnedHeaderRecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private FrameLayout mFrameLayout;
    private RecyclerViewAdapter mRecyclerViewAdapter;
    private BladeView mBladeView;
    private SectionIndexer mSectionIndexer;
    private boolean bIsHideSmallPic;

    /**
     * Set in onAttach; updateFileList does nothing while it is false.
     */
    private boolean bIsAttachActivity;

    private ActionBar mActionBar;

    private BaseFragment.FileBrowserInterface mFileBrowserInterface;

    private boolean bIsSimpleList;
    private boolean bIsHideFileExtensions;

    /**
     * Number of checked rows in selection mode: plus or minus one per tap, the adapter's item
     * count after select-all, zero after clearing.
     */
    private int mCheckedCount;
    private boolean bIsSelMode;

    private Locale mLocale;
    /**
     * Set by onFileDeleteStart and cleared in onFileOperateDone; while true updateFileList ignores
     * refresh requests and showFileList does not carry checks over.
     */
    private boolean bIsDeleteing;
    /**
     * Reset to time order by updateFileList; showFileList uses it to decide whether the letter
     * blade and the pinned header are shown.
     */
    private FileCompare.sortOrder mSortOrderCategory = FileCompare.sortOrder.fileCom_time;
    /**
     * True from sortFileList until the sort result is handled; onFileOperateDone reads it to tell
     * a sort completion from the end of a file operation.
     */
    private boolean bIsSorting;
    private FileSortingWorker mFileSortWorker;
    /**
     * While true, taps do not open files and long presses do not start selection mode.
     */
    private boolean bIsMultiOperationState;

    private FileZip4jWorker mFileZip4jWorker;
    private FileZip4jWorker.zipOperation mZipOperation;
    private FBGetListSizeThread mFBGetListSizeThread;
    private String mZipDestPath;
    private String mCurrentZipPath = null;
    private boolean bIsZipState;
    private boolean bIsRar;
    /**
     * Cleared when an extraction reports back; while true in a non-recent category the adapter
     * uses the simple layout, and the value is passed to the action mode bar.
     */
    private boolean bIsUnZiping;
    /**
     * Row to scroll to on the next showFileList: the first visible row, the tapped row, or a
     * highlight index from a sort result.
     */
    private int mSelPosition;
    /**
     * First visible row saved in onPause, -1 when none; showFileList prefers it over mSelPosition
     * and resets it to -1 after use.
     */
    private int mSelPosNow = -1;
    /**
     * Category currently displayed; FB_NULL until the first updateFileList, so the first call
     * always counts as a category change.
     */
    private FileGlobal.fTypeMode mTypeMode = FileGlobal.fTypeMode.FB_NULL;

    private FileOperation mFileOperation;
    private boolean bIsCopying = false;
    private FBProgressDialog mFBProgressDialog;
    private ProgressDiagEx mProDiagEx;
    private ActionModeManager mActionModeManager;
    /**
     * Pinned header row inflated from the group layout; showFileList attaches or detaches it
     * depending on sort order and list size.
     */
    private View headView;

    /**
     * Bound to the looper of the thread that constructs the fragment; each message carries a
     * Bundle and the key present in it selects the branch.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            String fileName;

            Bundle bundle = message.getData();
            if (bIsAttachActivity == false) {
            }

            // The value is a numeric string: "7" sets mSelPosition to 7 before showFileList
            // scrolls there, while "0" keeps the current position; a non-numeric value makes
            // parseInt throw.
            fileName = bundle.getString("update_sort_over");
            if (fileName != null) {
                bIsSorting = false;
                int highLightSize = Integer.parseInt(fileName);
                if (highLightSize > 0) {
                    mSelPosition = highLightSize;
                }
                showFileList();
                return;
            }

            // Image viewer list is ready: the value is the position to open at.
            fileName = bundle.getString("update_imageview_list_over");
            if (fileName != null) {
                disposeHandleMsgUpdateImageViewListOver(fileName);
                return;
            }
        }
    };

    /**
     * Keeps the activity and its action bar; when the activity does not implement
     * FileBrowserInterface the field stays null and only the call sites that check for null skip
     * it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        LogUtils.d(TAG, "FileRecentListFragment onAttach ");
        mActivity = activity;
        mActionBar = mActivity.getActionBar();
        bIsAttachActivity = true;

        try {
            mFileBrowserInterface = (BaseFragment.FileBrowserInterface) activity;
        } catch (ClassCastException e) {
            mFileBrowserInterface = null;
            LogUtils.d(TAG, "onAttach the activity is not implement the OnHomeListSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locale is captured here but not read anywhere else in this class.
        mLocale = getResources().getConfiguration().locale;

        LogUtils.d(TAG, "FileRecentListFragment onCreate");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView;

        // initComView must run before ActionModeManager is built and before any list update, since
        // the scroll and position code depends on mLinearLayoutManager.
        mView = inflater.inflate(R.layout.recent_list, container, false);
        initComView(mView);

        // Created once per fragment instance and kept if the view is recreated.
        if (mActionModeManager == null) {
            mActionModeManager = new ActionModeManager(mActivity, mView, this);
        }

        // A new FileOperation is built per view so that results of rename, delete, zip and the
        // rest come back through mFileOperateListener.
        mFileOperation = new FileOperation(mActivity, mFileOperateListener);

        return mView;
    }

    /**
     * Wires the RecyclerView with a linear layout manager, a pinned header whose title is adjusted
     * for right-to-left layouts, the scroll listener and the letter blade.
     */
    private void initComView(View mView)
    {
        mFrameLayout = (FrameLayout) mView.findViewById(R.id.fl_lv);
        mRecyclerView = (PinnedHeaderRecyclerView)mView.findViewById(R.id.recentList);
        mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        headView = (View) LayoutInflater.from(mActivity).inflate(R.layout.list_group_item, mRecyclerView, false);
        Util.adjustTextViewToRtl(mActivity, (TextView) (headView.findViewById(R.id.group_title)));
        mRecyclerView.setPinnedHeaderView(headView);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.addOnScrollListener(mOnScrollListener);
        mBladeView = (BladeView) mView.findViewById(R.id.mLetterListView);
    }

    /**
     * Enters selection mode; it is a no-op before the first list is shown or while already
     * selecting. It clears the global selection list, switches the adapter to checkbox rendering,
     * hides the floating button, disables the navigation drawer and shows the action bar; the cast
     * to FileBrowserMain throws if the host is another activity.
     */
    public void intoMultiSelMode() {
        if(mRecyclerViewAdapter == null)
        {
            return;
        }
        if (bIsSelMode) {
            return;
        }

        bIsSelMode = true;
        if(!bIsSelMode)
        {
            selAllList(false);
        }else{
            FileGlobal.mSELFILELIST.clear();
        }
        if(mRecyclerViewAdapter != null)
        {
            mRecyclerViewAdapter.setIsMulSelect(bIsSelMode);
            mRecyclerViewAdapter.notifyDataSetChanged();
        }

        FloatingActionButton fab = (FloatingActionButton) mActivity.findViewById(R.id.fab);
        if (fab != null) {
            fab.setVisibility(View.GONE);
        }
        mActivity.invalidateOptionsMenu();
        ((FileBrowserMain) mActivity).disableNavigationView();
        if(mActionModeManager != null) {
            mActionModeManager.show();
            mActionModeManager.setIsZipFile(bIsUnZiping);
        }
        // After a long press the count is still zero here, so the caller refreshes the action bar
        // itself once the pressed row is checked.
        if(mCheckedCount !=0)
        {
            updateMultiView(true);
        }
    }

    /**
     * Public exit that does nothing unless selection mode is active, so repeated calls are
     * harmless.
     */
    public void outSelMode() {
        if (bIsSelMode) {
            bIsSelMode = false;
            outMultiSelMode(true);
        }
    }

    /**
     * Unchecks every row, restores the drawer and the floating button and hides the action bar;
     * with bUpdateUI false the adapter is left in checkbox rendering.
     */
    private void outMultiSelMode(boolean bUpdateUI) {
        bIsSelMode = false;
        selAllList(false);
        mActivity.invalidateOptionsMenu();
        ((FileBrowserMain) mActivity).enableNavigationView();
        if(mRecyclerViewAdapter != null && bUpdateUI) {
            mRecyclerViewAdapter.setIsMulSelect(false);
            mRecyclerViewAdapter.notifyDataSetChanged();
        }
        updateMultiView(false);
        mCheckedCount = 0;

        if(mActionModeManager != null) {
            mActionModeManager.hide();
        }

        FloatingActionButton fab = (FloatingActionButton) mActivity.findViewById(R.id.fab);
        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pushes the selection state to ActionModeManager when b is true: total rows, checked count,
     * the list for the compress check and, for exactly one checked row, its path. For example,
     * with 10 rows and only row 3 tapped, it sends row 3's path, total 10 and count 1.
     */
    private void updateMultiView(boolean b) {
        if(b) {
            if(mActionModeManager == null)
            {
                return;
            }
            int itemsSize = mFileList.size();
            // Tapping sets the selectable and checked flags together, so the first row with the
            // selectable flag is the single checked row.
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
            mActionModeManager.setTotalCount(itemsSize);
            mActionModeManager.setCheckCount(mCheckedCount);
            mActionModeManager.disableCompressIfNeed(mFileList);
        }
    }

    /**
     * Sets the selectable, checked and animable flags on every row; selecting all needs a non-null
     * adapter because the count is taken from its item count.
     */
    private void selAllList(boolean bIsSel) {
        int itemsSize = mFileList.size();
        for (int i = 0; i < itemsSize; i++) {
            mFileList.get(i).setSelectable(bIsSel);
            mFileList.get(i).setChecked(bIsSel);
            mFileList.get(i).setAnimable(bIsSel);
        }

        if (bIsSel) {
            mCheckedCount = mRecyclerViewAdapter.getItemCount();
        } else {
            mCheckedCount = 0;
        }
    }

    /**
     * Delegates preparation to FileOperationUtil, which calls back with a path that is then opened
     * through openFile.
     */
    public void prepareOpenFile(String filePath) {
        if(bIsMultiOperationState) {
            return;
        }
        FileOperationUtil.prepareOpenFile(mActivity, filePath, new FileOperationUtil.PrepareOpenFileListener() {
            @Override
            public void prepareDone(String filePath) {
                openFile(filePath);
            }
        });
    }

    /**
     * Three cases: when another app requested content the file's URI is returned to it; an archive
     * is recorded in FileGlobal.zipListPath and opened by the host as a folder; anything else is
     * opened by FileOperationUtil with the list, tapped row and mHandler.
     */
    public void openFile(String filePath) {
        LogUtils.d(TAG, "openFile enter");
        if (FileGlobal.bISGETCONTENT) {
            Uri uri = FileUtil.getUriToSend(filePath, mActivity);
            IntentUtils.setThirdPartyIntentResult(uri, mActivity);
        } else if (FileStr.isZipFile(filePath)) {
            FileGlobal.zipListPath = filePath;
            mFileBrowserInterface.OnEnterFileDir(filePath);
        } else {
            FileOperationUtil.openFile(mActivity, mSelPosition, mFileList, filePath, bIsUnZiping, mHandler, mTypeMode);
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
     * Saves the first visible row so the next showFileList returns to it; the view must still
     * exist here.
     */
    @Override
    public void onPause() {
        super.onPause();
        mSelPosNow = mLinearLayoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Entry point for showing a category. It returns early while deleting, while detached or in
     * selection mode so a refresh cannot wipe the user's checks.
     */
    public void updateFileList(FileGlobal.fTypeMode mode) {
        LogUtils.d(TAG, "debug updataFileList mode = " + mode);
        if (bIsDeleteing) {
            return;
        }
        if (!bIsAttachActivity) {
            return;
        }

        if(bIsSelMode)
        {
            return;
        }

        // Changing category starts at the top; refreshing the same category keeps the first
        // visible row, e.g. row 12 stays in view after a refresh of recent files.
        if (mTypeMode.equals(mode) == false) {
            mSelPosition = 0;
        }else{
            mSelPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
        }

        mTypeMode = mode;
        initSetting();

        // Records the current time as this category's new-file time in the settings.
        if (FileGlobal.mSETTING != null) {
            FileGlobal.mSETTING.setNewFileTime(mTypeMode, System.currentTimeMillis());
        }

        mSortOrderCategory = FileCompare.sortOrder.fileCom_time;
        // The category list is looked up by the mode's ordinal.
        mFileListTmp = CategoryWorkerFactory.getFileList(mode.ordinal());
        mFileListSrcSize = mFileListTmp.size();

        // Sorting finishes later on mHandler, so mFileList still holds the previous list when this
        // method returns.
        sortFileList();
        if (mActionBar == null) {
            mActionBar = mActivity.getActionBar();
        }
        LogUtils.d(TAG, "updataFileList out");
    }

    /**
     * Sorts by time, newest first (setIsAsec(false)); a new worker replaces the previous reference
     * each time, and showFileList reads the section data of the last one created.
     */
    private void sortFileList() {
        bIsSorting = true;
        mFileSortWorker = new FileSortingWorker(mFileListTmp);
        mFileSortWorker.setSortOrder(FileCompare.sortOrder.fileCom_time);
        mFileSortWorker.setIsAsec(false);
        mFileSortWorker.attachHandler(mHandler);
        new FBProgressDialog(mActivity, mFileSortWorker).start();
        LogUtils.d(TAG, "sortFileList out");
    }

    /**
     * Adopts the sorted list, binds it to the adapter with the current settings, sets the letter
     * blade and pinned header, then scrolls to the saved row.
     */
    private void showFileList() {
        int selPos = 0;

        // Carries checks over to the new list by path: if "/a/b.txt" was checked and now sits at
        // index 4, row 4 of the new list is checked; the nested loops cost old size times new
        // size.
        if (bIsSelMode && !bIsDeleteing) {
            for(int i = 0; i< mFileList.size(); i++) {
                ListItem listItem = mFileList.get(i);
                String itemPath = listItem.getCompleteText();
                if(listItem.isSelectable()) {
                    for (int j = 0; j < mFileListTmp.size(); j++) {
                        if(itemPath.equals(mFileListTmp.get(j).getCompleteText())){
                            mFileListTmp.get(j).setSelectable(true);
                            mFileListTmp.get(j).setChecked(true);
                        }
                    }
                }
            }
            mFileList = mFileListTmp;
        } else {
            mFileList = mFileListTmp;
        }

        // Defaults to an empty map and letter list when no sorting worker exists yet.
        Map<String, Integer> map = new HashMap<String, Integer>();
        List<String> letters = new ArrayList<String>();
        if (mFileSortWorker != null) {
            mSectionIndexer = mFileSortWorker.getSectionIndexer();
            map = mFileSortWorker.getMap();
            LogUtils.d(TAG, "sort map:" + (map == null));
            letters = mFileSortWorker.getLetters();
        }
        mBladeView.setenableLetter(letters);
        // One adapter is created and reused; every call reapplies all its settings before binding.
        if (mRecyclerViewAdapter == null) {
            mRecyclerViewAdapter = new RecyclerViewAdapter(mActivity);
        }
        mRecyclerViewAdapter.setRecyclerViewOnIteClickListener(mOnRecyclerViewItemClickListener);
        mRecyclerViewAdapter.setIsLocal(false);
        mRecyclerViewAdapter.setSortOrder(mSortOrderCategory);
        // During an extraction outside the recent category the simple layout is forced regardless
        // of the user setting.
        if (bIsUnZiping == true && mTypeMode != FileGlobal.fTypeMode.FB_RECENTFILE) {
            mRecyclerViewAdapter.setIsSimpleList(true);
        } else {
            mRecyclerViewAdapter.setIsSimpleList(bIsSimpleList);
        }
        mRecyclerViewAdapter.setIsCleanMode(false);
        mRecyclerViewAdapter.setIsHideFileExtensions(bIsHideFileExtensions);
        mRecyclerViewAdapter.setTypeMode(mTypeMode);
        mRecyclerViewAdapter.setIsMulSelect(bIsSelMode);
        mRecyclerViewAdapter.setFileSectionIndexer(mSectionIndexer);
        mRecyclerViewAdapter.setMap(map);
        mRecyclerViewAdapter.setListItems(mFileList);
        LogUtils.d(TAG, "showFileList mFileList.size() = " + mFileList.size());
        // The recent view shows at most SRECENTSIZE (50) rows. With 51 items setCount(50) is
        // passed; with 50 or fewer, COUNT_DEFAULT (-1) is passed.
        if(mTypeMode == FileGlobal.fTypeMode.FB_RECENTFILE) {
            if (mFileList.size() > FileGlobal.SRECENTSIZE) {
                mRecyclerViewAdapter.setCount(FileGlobal.SRECENTSIZE);
            } else {
                mRecyclerViewAdapter.setCount(RecyclerViewAdapter.COUNT_DEFAULT);
            }
        }
        // Setting the adapter again resets the view's position, which is why the scroll target is
        // applied afterwards.
        mRecyclerView.setAdapter(mRecyclerViewAdapter);
        mRecyclerViewAdapter.setGridView(false);
        mRecyclerView.setVisibility(View.VISIBLE);

        // The letter blade appears for name order in extended category modes with at least one
        // row; the header is removed for an empty list or for size order in those modes.
        if (mSortOrderCategory == FileCompare.sortOrder.fileCom_name && Util.isCategoryModeEx(mTypeMode)) {
            mBladeView.setVisibility(View.VISIBLE);
            mRecyclerView.setPinnedHeaderView(headView);
            if(mFileList.size() == 0) {
                mRecyclerView.setPinnedHeaderView(null);
                mBladeView.setVisibility(View.GONE);
            }
        } else {
            mBladeView.setVisibility(View.GONE);
            mRecyclerView.setPinnedHeaderView(headView);
            if ((mSortOrderCategory == FileCompare.sortOrder.fileCom_size && Util.isCategoryModeEx(mTypeMode)) || mFileList.size() == 0) {
                mRecyclerView.setPinnedHeaderView(null);
            }
        }
        mFrameLayout.setVisibility(View.VISIBLE);
        LogUtils.d(TAG, "showFileList mSelPosNow = " + mSelPosNow);
        LogUtils.d(TAG, "showFileList mSelPosition = " + mSelPosition);
        // A position saved in onPause wins and is consumed: mSelPosNow 5 scrolls to 5 and resets
        // it to -1. Otherwise mSelPosition 9 scrolls to 9; either way mSelPosition ends equal to
        // the row scrolled to.
        if (mSelPosNow < 0) {
            if (mSelPosition != 0){
                selPos = mSelPosition;
                mSelPosition = 0;
            }
        } else {
            selPos = mSelPosNow;
            mSelPosNow = -1;
        }
        mLinearLayoutManager.scrollToPosition(selPos);
        LogUtils.d(TAG, "showFileList selPos1 = " + selPos);
        mSelPosition = selPos;

        // Options menu is rebuilt because the list contents changed.
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Initialises the static settings through FileBrowserMain when absent, then reads the list
     * layout, file extension and small picture preferences.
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
     * Fling marks the adapter as scrolling; going idle clears it and rebinds every row so rows
     * drawn during the fling are refreshed; touch and fling hide the keyboard.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (mRecyclerViewAdapter != null) {
                    mRecyclerViewAdapter.setIsScrolling(false);
                    mRecyclerViewAdapter.notifyDataSetChanged();
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                if (mRecyclerViewAdapter != null) {
                    mRecyclerViewAdapter.setIsScrolling(false);
                }
                Util.hideInputKeyboard(getActivity());
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                if (mRecyclerViewAdapter != null) {
                    mRecyclerViewAdapter.setIsScrolling(true);
                }
                Util.hideInputKeyboard(getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the pinned header in step with the first visible row when the view is a
     * PinnedHeaderListView.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    /**
     * Parses the position, dismisses and releases the progress dialog, then starts the image
     * viewer at that position.
     */
    private void disposeHandleMsgUpdateImageViewListOver(String fileName) {
        int pos = Integer.valueOf(fileName);

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        PictureUtil.startImageViewActivity(mActivity, pos);
    }

    /**
     * Back handling: leaving selection mode consumes the press and returns true; otherwise false
     * lets the host handle it.
     */
    public boolean upLevel() {
        if (mActivity == null) {
            return false;
        }

        boolean bRet = false;
        if (bIsSelMode) {
            bIsSelMode = false;
            selAllList(false);
            outMultiSelMode(true);
            mCheckedCount = 0;
            mRecyclerViewAdapter.setIsMulSelect(bIsSelMode);
            mRecyclerViewAdapter.notifyDataSetChanged();
            bRet = true;
        }

        return bRet;
    }

    /**
     * Ignores null input and out-of-range positions; for positions [1, 3] in five rows it removes
     * the items originally at 1 and 3.
     */
    public void removeItem(List<Integer> deletePosList) {
        if (deletePosList == null || mFileList == null) {
            return;
        }

        // Items are collected before any removal so earlier removals cannot shift the later
        // positions.
        List<ListItem> deleteList = new ArrayList<ListItem>();
        for (int i = 0; i < deletePosList.size(); i++) {
            int pos = deletePosList.get(i);
            if(pos >=0 && pos < mFileList.size()) {
                deleteList.add(mFileList.get(pos));
            }
        }
        if (deleteList.size() > 0 && mRecyclerViewAdapter != null){
            mFileList.removeAll(deleteList);
            mRecyclerViewAdapter.notifyDataSetChanged(mFileList);
        }
    }

    /**
     * Resets the action bar to the app name with the menu icon as the home indicator.
     */
    public void updateActionBarTitle() {
        if (mActionBar != null) {
            mActionBar.setTitle(mActivity.getString(R.string.app_name));
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle(mActivity.getString(R.string.app_name));
        }
    }

    private FileOperation.fileOperateListener mFileOperateListener = new FileOperation.fileOperateListener() {
        // Updates the row at the first global selected position with the new path and name, then
        // re-sorts so the row moves to its new place; the global position list must not be empty.
        @Override
        public void onFileRenameOk(String destPath) {
            ListItem item;
            int pos = FileGlobal.mSELFILEPOS.get(0);
            String fileName = new File(destPath).getName();

            item = mFileList.get(pos);
            item.setCompleteText(destPath);
            item.setText(fileName);

            sortFileList();
        }

        @Override
        public void onFileNewOk(String destPath) {

        }

        // On success in the recent category the host opens the storage that holds the destination.
        // Which of the two roots counts as internal depends on whether the eMMC path equals the
        // fixed path, e.g. a destination under sROOTFOLDER2 with that fixed path gives FB_CARD2
        // with the external label. Other destinations fall back to the internal card at
        // sROOTFOLDER. On failure "ErrorPwd" shows the wrong-password toast and anything else the
        // damaged-file toast; both outcomes clear bIsUnZiping.
        @Override
        public void onFileUnZip(boolean isSuccess, String destPath) {
            if (isSuccess == true) {
                bIsUnZiping = false;
                if (mTypeMode == FileGlobal.fTypeMode.FB_RECENTFILE) {
                    String rootPath = Util.getRootPath(mActivity, destPath);
                    FileGlobal.fTypeMode newTypeMode = FileGlobal.fTypeMode.FB_CARD;
                    HomeListItem newItem = new HomeListItem(null, 0, 0);
                    String emmcPath = Util.getEmmcPath();

                    if (!TextUtils.isEmpty(FileGlobal.sROOTFOLDER) && rootPath.startsWith(FileGlobal.sROOTFOLDER)) {
                        if (emmcPath.equals("/mnt/sdcard")) {
                            newTypeMode = FileGlobal.fTypeMode.FB_CARD;
                            newItem.setText(getResources().getString(R.string.File_NativeMMC));
                        } else {
                            newTypeMode = FileGlobal.fTypeMode.FB_CARD2;
                            newItem.setText(getResources().getString(R.string.File_ExternelMMC));
                        }
                        newItem.setMountPath(destPath);
                    } else if (!TextUtils.isEmpty(FileGlobal.sROOTFOLDER2) && rootPath.startsWith(FileGlobal.sROOTFOLDER2)) {
                        if (emmcPath.equals("/mnt/sdcard")) {
                            newTypeMode = FileGlobal.fTypeMode.FB_CARD2;
                            newItem.setText(getResources().getString(R.string.File_ExternelMMC));
                        } else {
                            newTypeMode = FileGlobal.fTypeMode.FB_CARD;
                            newItem.setText(getResources().getString(R.string.File_NativeMMC));
                        }
                        newItem.setMountPath(destPath);
                    } else {
                        newTypeMode = FileGlobal.fTypeMode.FB_CARD;
                        newItem.setText(getResources().getString(R.string.File_NativeMMC));
                        newItem.setMountPath(FileGlobal.sROOTFOLDER);
                    }
                    if (mFileBrowserInterface != null) {
                        mFileBrowserInterface.onHomeListSelected(newTypeMode, newItem);
                    }
                }
            }else{
                bIsUnZiping = false;
                if(!TextUtils.isEmpty(destPath) && destPath.equals("ErrorPwd")) {
                    Util.ToastFactory.getToast(mActivity, R.string.File_pwd_error_tip);
                }else {
                    Util.ToastFactory.getToast(mActivity, R.string.File_DamageFile);
                }
            }
        }

        @Override
        public void onFileUnZipSub(boolean isSuccess, String destPath) {

        }

        // Success opens the archive's destination folder in the host; failure shows a toast unless
        // the result was "cancel".
        @Override
        public void onFileZip(boolean isSuccess, String destPath) {
            if (isSuccess == true) {
                if (mFileBrowserInterface != null) {
                    mFileBrowserInterface.OnEnterFileDir(destPath);
                }
            } else {
                if(destPath.equals("cancel")) {
                }else {
                    Util.ToastFactory.getToast(mActivity, R.string.File_ZipFail);
                }
            }
        }

        // Serves two roles: when no sort is running it ends a file operation, clearing the
        // clipboard and pruning deleted rows; during a sort it treats err as the highlight index,
        // like the "update_sort_over" message.
        @Override
        public void onFileOperateDone(String err) {
            if (bIsSorting == false) {
                if (FileGlobal.mCLIPBOARDLIST != null) {
                    FileGlobal.mCLIPBOARDLIST.clear();
                }
                if (bIsDeleteing) {
                    synchronized (FileGlobal.mSELFILEPOS) {
                        // Walks the selected positions from last to first: for [2, 5] both
                        // deleted, it removes 5 then 2, whereas going upward would leave 5
                        // pointing at the row that was 6. Rows whose file still exists stay.
                        for (int i = FileGlobal.mSELFILEPOS.size() - 1; i >= 0; i--) {
                            int pos = FileGlobal.mSELFILEPOS.get(i);
                            if(mFileList != null && pos < mFileList.size()) {
                                ListItem item = mFileList.get(pos);
                                if (!new FileOperationModel(mActivity).isExists(item.getCompleteText())) {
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
                int highLightSize = Integer.parseInt(err);
                if (highLightSize > 0) {
                    mSelPosition = highLightSize;
                }
                showFileList();
            }
            // The progress dialog is dismissed in both roles.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }

        @Override
        public void onFileZipList(List<ListItem> resultList) {

        }

        // An archive entry extracted to a temporary file is opened through the normal open path.
        @Override
        public void onFileZipOpenFile(String fileTmpPath) {
            prepareOpenFile(fileTmpPath);
        }

        // Cancelling an archive listing behaves like back.
        @Override
        public void onFileZipListCancel() {
            upLevel();
        }

        // Marks a delete as running so refresh requests are ignored until onFileOperateDone.
        @Override
        public void onFileDeleteStart() {
            bIsDeleteing = true;
        }
    };

    /**
     * In SD card modes it removes its own pending posts and sends an "update_rename_scan_over"
     * message to mHandler.
     */
    private Runnable scanRunnable = new Runnable(){
        @Override
        public void run() {
            if(Util.isInSdcardMode(mTypeMode)) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(scanRunnable);
                }

                Bundle tmpBundle = new Bundle();
                tmpBundle.putString("update_rename_scan_over", "test");
                if(mHandler != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.setData(tmpBundle);
                    mHandler.sendMessage(msg);
                }
            }

        }
    };


    /**
     * Recomputed by each prepareClipBoardList; true when any selected path contains the second
     * storage root.
     */
    private boolean mIsSelectedFilesInSd = false;
    /**
     * Fills the clipboard with clones of the global selection; an exception stops the loop and
     * keeps the clones made so far. A cut from the second storage without write access sends a
     * local "action_file_sd_root" broadcast; otherwise the host opens destination selection in
     * copy mode, with bISCUT telling cut from copy.
     */
    private void prepareClipBoardList() {
        FileGlobal.mCLIPBOARDLIST.clear();
        try {
            int n = FileGlobal.mSELFILELIST.size();
            ListItem item;
            mIsSelectedFilesInSd = false;
            for (int i = 0; i < n; i++) {
                item = FileGlobal.mSELFILELIST.get(i);
                ListItem newItem = (ListItem) item.clone();
                FileGlobal.mCLIPBOARDLIST.add(newItem);
                if (mIsSelectedFilesInSd == false && FileGlobal.sROOTFOLDER2 != null) {
                    if (newItem.getCompleteText().contains(FileGlobal.sROOTFOLDER2)) {
                        mIsSelectedFilesInSd = true;
                    }
                }
            }
        } catch (Exception e) {
        }

        if (FileGlobal.bISCUT && mIsSelectedFilesInSd == true && !FileUtil.canWrite(FileGlobal.sROOTFOLDER2, mActivity)) {
            FileUtil.sendBroadcastWithLocalManager(mActivity, new Intent("action_file_sd_root"));
        } else {
            mFileBrowserInterface.OnBackToHomeSelDirMode(true, true, false, FileGlobal.fbOpeMode.OPE_COPY);
        }
    }

    @Override
    public void onActionModeClick(int opeID) {
        // The selection must be handed to FileOperation before outMultiSelMode clears the row
        // flags.
        if(bIsSelMode && mFileOperation != null) {
            mFileOperation.selFileList(mFileList);
        }
        outMultiSelMode(true);
        // Remembers the first visible row so the refresh after the operation returns to it.
        mSelPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
        switch (opeID) {
            case FileGlobal.OPTIONIDDELETE:
                if (mFileOperation != null)
                mFileOperation.delete();
                break;
            case FileGlobal.OPTIONIDCOPY:
                FileGlobal.bISCUT = false;
                prepareClipBoardList();
                ((FileBrowserMain)mActivity).setAppbarScroll(false);
                break;
            case FileGlobal.OPTIONIDCUT:
                FileGlobal.bISCUT = true;
                prepareClipBoardList();
                ((FileBrowserMain)mActivity).setAppbarScroll(false);
                break;
            case FileGlobal.OPTIONIDFILESHARE:
                if (mFileOperation != null)
                mFileOperation.fileShare(mActivity);
                break;
            case FileGlobal.OPTIONIDRENAME:
                if (mFileOperation != null)
                mFileOperation.rename();
                break;
            case FileGlobal.OPTIONIDDETAIL: // attributes
                if (mFileOperation != null)
                mFileOperation.attr(Util.isInSdcardMode(mTypeMode));
                break;
            // Skipped while an extraction with a current archive path is running.
            case FileGlobal.OPTIONIDZIP: // compress or extract
                if (mCurrentZipPath != null && bIsUnZiping) {
                    break;
                }
                boolean isZip = true;
                // Exactly one selected archive is extracted; two files, or a single non-archive,
                // are compressed; both target sROOTFOLDER.
                if (FileGlobal.mSELFILELIST != null && FileGlobal.mSELFILELIST.size() == 1) {
                    String selPath = FileGlobal.mSELFILELIST.get(0).getCompleteText();
                    if (FileStr.isZipFile(selPath)) {
                        isZip = false;
                    }
                }
                if (isZip) {
                    if (mFileOperation != null)
                    mFileOperation.zip(FileGlobal.sROOTFOLDER);
                } else {
                    if (mFileOperation != null)
                    mFileOperation.unZip(FileGlobal.sROOTFOLDER);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFileAllSelected(boolean b) {
        selAll(b);
    }

    @Override
    public void onActionModeOut() {
        outSelMode();
    }

    /**
     * Acts only in selection mode: checks or clears every row, updates the action bar counts and
     * rebinds.
     */
    public void selAll(boolean b) {
        if(bIsSelMode) {
            if (b == true) {
                selAllList(true);
            } else {
                selAllList(false);
            }
            updateMultiView(true);
            mRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * RecyclerView counterpart of the AbsListView callbacks; each scroll repositions the pinned
     * header for the first visible row.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener(){
        @Override
        public void onScrolled(RecyclerView recyclerView,int dx,int dy){
            super.onScrolled(recyclerView,dx,dy);
            if(recyclerView instanceof PinnedHeaderRecyclerView)
                ((PinnedHeaderRecyclerView)recyclerView).configureHeaderView(mLinearLayoutManager.findFirstVisibleItemPosition());
        }
        @Override
        public void onScrollStateChanged( RecyclerView recyclerView, int newState){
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
            }
        }
    };

    /**
     * Time of the last accepted tap; 0 means the next tap is accepted whatever its timing.
     */
    private long firstClick;
    private RecyclerViewAdapter.OnRecyclerViewItemClickListener mOnRecyclerViewItemClickListener = new RecyclerViewAdapter.OnRecyclerViewItemClickListener(){
        @Override
        public void onItemClick(View view ,int position){
            // Ignore a repeated tap within 650 ms outside of selection mode
            if(firstClick!=0&&System.currentTimeMillis()-firstClick< 650&&!bIsSelMode){
                // Resetting after a rejected tap lets the next tap through: taps at 0, 300 and 400
                // ms open, reject, then open.
                firstClick=0;
                Log.d(TAG, "item clock return,firstClick="+firstClick);
                return;
            }
            // An empty list is rejected; a position equal to the size passes and is clamped to the
            // last row below.
            if(mFileList == null || mFileList.size()==0 || position > mFileList.size()){
                Log.d(TAG, "item clock return,mFileList error");
                return;
            }
            firstClick=System.currentTimeMillis();

            Util.hideInputKeyboard(getActivity());
            int pos = position;

            if (pos < 0) {
                pos = 0;
            } else if (pos >= mFileList.size()) {
                pos = mFileList.size() - 1;
            }
            // Toggles the row and adjusts the count to match, e.g. count 2 becomes 3 when an
            // unchecked row is tapped.
            if (bIsSelMode) {
                boolean bIsSel = mFileList.get(pos).isSelectable();
                mFileList.get(pos).setSelectable(!bIsSel);
                mFileList.get(pos).setChecked(!bIsSel);
                mFileList.get(pos).setAnimable(true);
                if (bIsSel) {
                    mCheckedCount--;
                } else {
                    mCheckedCount++;
                }
                updateMultiView(true);
                mRecyclerViewAdapter.notifyDataSetChanged();
            } else {
                // Remembers the tapped row for the next list refresh and marks files, not folders,
                // as opened before opening them.
                if (pos < mFileList.size()) {
                    String fileName = mFileList.get(pos).getCompleteText();
                    if (fileName != null) {
                        mSelPosition = pos;
                        if (FileOperation.isDirectory(fileName) == false) {
                            mFileList.get(pos).setIsOpened(true);
                        }
                        prepareOpenFile(fileName);
                    }
                }
            }
        }
        // Ignored in selection mode or while a multi-operation runs; otherwise enters selection
        // mode, checks the pressed row and refreshes the action bar.
        @Override
        public void onItemLongClick(View view, int position) {
            // Guards against a press arriving before the view and its layout manager exist.
            if (mLinearLayoutManager == null) {
                return;
            }

            if(bIsSelMode) {
                return;
            }

            int pos = position;
            if(!bIsMultiOperationState) {
                intoMultiSelMode();

                if (pos < mFileList.size()) {
                    boolean bIsSel = mFileList.get(pos).isSelectable();
                    mFileList.get(pos).setSelectable(!bIsSel);
                    mFileList.get(pos).setChecked(true);
                    mFileList.get(pos).setAnimable(true);
                    if (bIsSel) {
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

}
