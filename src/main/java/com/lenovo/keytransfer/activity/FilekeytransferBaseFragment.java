/*
 * Base fragment for the key-transfer category tabs. It inflates one layout that holds both a list
 * and a grid, shows the grid for the image mode and the list for every other mode, and binds a
 * FBkeytransferListAdapter to the visible view once scanning has ended. mMode must be set before
 * onCreateView runs, because initCom reads it straight away. Selection state lives in two places:
 * the selectable flag on each ListItem in mFileList, and the running count and size total kept
 * here. After each change those totals are written to the shared FileKeyTransferDataFactory under
 * the mode's ordinal, and the hosting FilekeytransferMainActivity is asked to refresh its floating
 * button and its select-all menu entry.
 */
package com.lenovo.keytransfer.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.LogUtils;
import com.lenovo.keytransfer.FileKeyTransferDataFactory;
import com.lenovo.keytransfer.KeyTransferUtil;
import com.lenovo.keytransfer.activity.FBkeytransferListAdapter.OnUpdateCheckStateListener;

import java.util.List;

import lenovo.app.ActionModeListItemEntry;
import lenovo.app.BaseActionModeListAdapter.ItemMode;

/**
 * Listens to scroll events from both the list and the grid, and to check changes that the adapter
 * reports through OnUpdateCheckStateListener.
 */
public abstract class FilekeytransferBaseFragment extends Fragment implements OnScrollListener,
        OnUpdateCheckStateListener {

    protected Handler mHandler;
    protected View mView;

    private ActionBar mActionbar;

    /**
     * The category this fragment shows. Its ordinal is the key for the factory's per-mode lists
     * and totals, and it is compared with the activity's current page index.
     */
    protected KeyTransferUtil.fbKeyTransferMode mMode;
    protected ListView mListViewEx;
    protected GridView mGridViewEx;
    protected Activity mActivity;
    protected FBkeytransferListAdapter mFBkeytransferListAdapter;
    protected TextView mEmptyView = null;
    protected FileKeyTransferDataFactory mFileKeyTransferDataFactory = null;
    protected List<ListItem> mFileList = null;
    protected FileKeyTransInterface mFileKeyTransInterface = null;
    /**
     * Number of selected items in mFileList. OnUpdateCheckState changes it by one per toggle, and
     * setCheckAll sets it to the list size or to zero. Comparing it with the list size chooses the
     * select-all or unselect-all label.
     */
    protected  int mCheckedCount = 0;
    /**
     * Sum of getSize() over the selected items, kept in step with mCheckedCount.
     */
    protected  long mCheckedFileSize = 0;
    protected boolean bIsFinishing = false;
    protected boolean bIsDetached = false;
    /**
     * Becomes true once the view and its widgets exist and false again in onDestroy. updateScanEnd
     * does nothing while it is false.
     */
    private boolean bIsViewCreated = false;
    protected TextView mTextViewTip;
    /**
     * Time in milliseconds of the last accepted item click, or 0 after a click was suppressed.
     */
    protected long firstClick;

    /**
     * Implemented by the host activity, which receives the mode ordinal whose selection just
     * changed.
     */
    public interface FileKeyTransInterface {
        public void onUpdateCheckSize(int mode);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mActionbar = mActivity.getActionBar();
        // The host activity must implement FileKeyTransInterface, otherwise this cast throws
        // ClassCastException during attach.
        mFileKeyTransInterface = (FileKeyTransInterface) activity;
        bIsDetached = false;
        LogUtils.d("FileBrowser", "FileCleanBaseFragment onAttach");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LogUtils.d("FileBrowser", "FileCleanBaseFragment onActivityCreated");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        bIsDetached = true;
        LogUtils.d("FileBrowser", "FileCleanBaseFragment onDetach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d("FileBrowser", "FileCleanBaseFragment onCreate");
        // Shared singleton that holds the scanned file list for each mode and the per-mode check
        // totals.
        mFileKeyTransferDataFactory = FileKeyTransferDataFactory.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtils.d("FileBrowser", "FileCleanBaseFragment onCreateView");
        mView = inflater.inflate(R.layout.filekeytransfer_fragment, container, false);

        // initCom runs before bIsViewCreated is set, so an updateScanEnd call cannot reach widgets
        // that do not exist yet.
        initCom();
        bIsViewCreated = true;
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.d("FileBrowser", "FileCleanBaseFragment onStart");
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtils.d("FileBrowser", "FileCleanBaseFragment onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        LogUtils.d("FileBrowser", "FileCleanBaseFragment onDestroy");

        // Nulling the adapter makes later calls such as updateView skip it through their own null
        // checks.
        if (mFBkeytransferListAdapter != null) {
            mFBkeytransferListAdapter.freeRes();
            mFBkeytransferListAdapter = null;
        }

        super.onDestroy();
        bIsViewCreated = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * One listener serves both the list and the grid, so position always indexes mFileList
     * directly.
     */
    OnItemClickListener onItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // A second click within 200 ms is ignored
            if (firstClick != 0 && (System.currentTimeMillis() - firstClick) < 200) {
                // Resetting to 0 means only the first fast repeat is dropped. With clicks at 0,
                // 150 and 180 ms, the second is ignored and the third is accepted.
                firstClick = 0;
                return;
            } else if (mFileList == null || mFileList.size() == 0) {
                return;
            } else {
                if (position > mFileList.size()) {
                    return;
                }
                firstClick = System.currentTimeMillis();
            }
            boolean bChecked = false;
            int pos = 0;
            pos = position;
            // The old flag is read before it is inverted. The adapter entry, the counters and the
            // redraw below all work from this flipped state.
            bChecked = mFileList.get(pos).isSelectable();
            mFileList.get(pos).setSelectable(!bChecked);
            startItemAnimator(position,bChecked);
            OnUpdateCheckState(!bChecked, pos);
            mFBkeytransferListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Looks up the widgets, picks list or grid by mode, fetches this mode's list and, if scanning
     * has already ended, builds the adapter at once. Otherwise it shows only the header and the
     * "scanning" empty text until updateScanEnd.
     */
    private void initCom() {
        mTextViewTip = (TextView) mView.findViewById(R.id.viewTip);
        mListViewEx = (ListView) mView.findViewById(R.id.myList);
        mListViewEx.setOnScrollListener(this);
        mListViewEx.setDividerHeight(0);
        mListViewEx.setDivider(null);
        mListViewEx.setOnItemClickListener(onItemClickListener);
        mGridViewEx = (GridView) mView.findViewById(R.id.myGrid_key);
        mGridViewEx.setOnScrollListener(this);
        mGridViewEx.setOnItemClickListener(onItemClickListener);
        mEmptyView = (TextView) mView.findViewById(android.R.id.empty);
        mEmptyView.setVisibility(View.VISIBLE);
        // Both views share one empty TextView, and each view toggles it according to its own
        // adapter.
        mListViewEx.setEmptyView(mEmptyView);
        mGridViewEx.setEmptyView(mEmptyView);

        if (mMode.ordinal() == (KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_IMAGE.ordinal())) {
            mGridViewEx.setVisibility(View.VISIBLE);
            mListViewEx.setVisibility(View.GONE);
        } else {
            mGridViewEx.setVisibility(View.GONE);
            mListViewEx.setVisibility(View.VISIBLE);
        }

        if (mFileKeyTransferDataFactory != null)
            mFileList = mFileKeyTransferDataFactory.getFileList(mMode.ordinal());

        // The scan state is a global in KeyTransferUtil, so a tab created after the scan finished
        // goes straight to the full view.
        if (KeyTransferUtil.sKerTransferState.ordinal() == KeyTransferUtil.fbKerTransferState.KEYTRANSFER_STATE_SCAN_END
                .ordinal()) {
            showAllView();
        } else {
            updataHeadView();
            showListEmptyTextView();
        }
    }

    /**
     * Marks the adapter's entry with the new checked state and flags it as animatable.
     * Invalidating the data set makes the views rebuild, so the change can be drawn.
     */
    private void startItemAnimator(int position,boolean bChecked) {
        if (mFBkeytransferListAdapter != null) {
            mListViewEx.isItemChecked(position);
            ActionModeListItemEntry item=mFBkeytransferListAdapter.getItem(position);
            item.setChecked(!bChecked);
            item.setAnimable(true);
            mFBkeytransferListAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Builds the "last transferred" header from the stored time and size, and shows its row only
     * when the stored size is above zero. In the grid, padding is p on every side when the header
     * shows. Without it the top becomes 3p, so p = 8 px gives 8, 24, 8, 8.
     */
    public void updataHeadView() {

        String strHead = null;
        long last_size = FileGlobal.mSETTING.getLastKeyTransferSize();
        if (last_size > 0) {

            long mlmLastSuccessTime = FileGlobal.mSETTING.getLastKeyTransferTime();
            strHead = getString(R.string.file_last_transferred) + " "
                    + FileStr.timeToString(mActivity.getApplicationContext(), mlmLastSuccessTime) + " "
                    + getString(R.string.file_last_transferred_num) + FileStr.getFileSizeStr(mActivity, last_size);

        }

        if (mTextViewTip != null) {

            if (!TextUtils.isEmpty(strHead)) {
                ((LinearLayout) mTextViewTip.getParent()).setVisibility(View.VISIBLE);     
                mTextViewTip.setText(strHead);
                if (mGridViewEx.getVisibility() == View.VISIBLE) {
                    int padding = (int) getResources().getDimension(R.dimen.gridview_pading_top);
                    mGridViewEx.setPadding(padding, padding, padding, padding);
                }
            } else {
                ((LinearLayout) mTextViewTip.getParent()).setVisibility(View.GONE); 
                if (mGridViewEx.getVisibility() == View.VISIBLE) {
                    int padding = (int) getResources().getDimension(R.dimen.gridview_pading_top);
                    mGridViewEx.setPadding(padding, padding * 3, padding, padding);
                }
            }
        }
    }

    public long getCheckFileSize() {
        return mCheckedFileSize;
    }

    /**
     * Selects or clears every item and recomputes the total from scratch rather than adjusting it.
     * For sizes 100, 200 and 300, selecting all gives a total of 600 and a count of 3, and
     * clearing gives 0 and 0. bUpdate decides whether the adapter redraws here. When mFileList is
     * null the total becomes 0 and the count is left unchanged.
     */
    public void setCheckAll(boolean bIsSel, boolean bUpdate) {
        mCheckedFileSize = 0;
        if (mFileList != null) {
            int itemsSize = mFileList.size();

            for (int i = 0; i < itemsSize; i++) {
                mFileList.get(i).setSelectable(bIsSel);
                mFileList.get(i).setChecked(bIsSel);
                mFileList.get(i).setAnimable(true);
                if (mListViewEx != null)
                    mListViewEx.setItemChecked(i, bIsSel);

                if (bIsSel) {
                    mCheckedFileSize += mFileList.get(i).getSize();
                }
            }

            if (bIsSel) {
                mCheckedCount = mFileList.size();
            } else {
                mCheckedCount = 0;
            }
        }

        if (bUpdate && mFBkeytransferListAdapter != null) {
            mFBkeytransferListAdapter.notifyDataSetChanged();
        }
        // The factory keeps totals per mode ordinal, so each tab writes only its own slot.
        if (mFileKeyTransferDataFactory != null) {
            mFileKeyTransferDataFactory.setCheckSize(mMode.ordinal(), mCheckedFileSize);
            mFileKeyTransferDataFactory.setCheckCount(mMode.ordinal(), mCheckedCount);
        }
        if (mActivity != null) {
            ((FilekeytransferMainActivity) mActivity).updateFab(mFileKeyTransferDataFactory
                    .isAnyoneSelected());
        }

    }

    /**
     * Re-reads this mode's list reference from the factory, which updateScanEnd needs before it
     * rebuilds the view.
     */
    protected void initListDate() {
        if (mFileKeyTransferDataFactory != null)
            mFileList = mFileKeyTransferDataFactory.getFileList(mMode.ordinal());
    }

    /**
     * Creates the adapter once, with a row layout for the list or a cell layout for the grid.
     * Later calls only refresh the empty text and the menu label. The adapter is always given the
     * scan-ended state, whatever the global state is.
     */
    private void showFileList() {
        if (mFBkeytransferListAdapter == null) {
            if (mMode.ordinal() != KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_IMAGE.ordinal())
                mFBkeytransferListAdapter = new FBkeytransferListAdapter(mActivity, R.layout.detaillistview,
                        ItemMode.NormalIcon, R.id.viewImage, R.id.checkImage, new int[] {
                                R.id.viewTitle
                        });
            else
                mFBkeytransferListAdapter = new FBkeytransferListAdapter(mActivity, R.layout.gridview,
                        ItemMode.NormalIcon, 0, R.id.icon_mask, new int[] {
                                R.id.viewTitle
                        });

            mFBkeytransferListAdapter.setListItems(mFileList);
            mFBkeytransferListAdapter.setKeyTransferMode(mMode);
            mFBkeytransferListAdapter
                    .setKeyTransferState(KeyTransferUtil.fbKerTransferState.KEYTRANSFER_STATE_SCAN_END);
            mFBkeytransferListAdapter.setOnUpdateCheckStateListener(this);
            if (mMode.ordinal() != KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_IMAGE.ordinal())
                mListViewEx.setAdapter(mFBkeytransferListAdapter);
            else
                mGridViewEx.setAdapter(mFBkeytransferListAdapter);
        }
        showListEmptyTextView();
        updateMulSetImageView();

    }

    /**
     * Chooses the empty-view text by scan state and mode. A mode that matches none of the four
     * branches keeps the image "scanning" text.
     */
    private void showListEmptyTextView() {

        int strResId = R.string.File_ImageScanEmptyScaning;

        if (KeyTransferUtil.sKerTransferState.ordinal() == KeyTransferUtil.fbKerTransferState.KEYTRANSFER_STATE_SCAN_END
                .ordinal()) {

            if (mMode.ordinal() == (KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_IMAGE.ordinal())) {
                strResId = R.string.File_KeytransferNoImageFile;

            } else if (mMode.ordinal() == (KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_MUSIC.ordinal())) {
                strResId = R.string.File_KeytransferNoMusicFile;

            } else if (mMode.ordinal() == (KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_VIDEO.ordinal())) {
                strResId = R.string.File_KeytransferNoVideoFile;

            } else if (mMode.ordinal() == (KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_OTHER.ordinal())) {
                strResId = R.string.File_KeytransferNoOtherFile;
            }
        } else {
            if (mMode.ordinal() == (KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_IMAGE.ordinal())) {
                strResId = R.string.File_ImageScanEmptyScaning;

            } else if (mMode.ordinal() == (KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_MUSIC.ordinal())) {
                strResId = R.string.File_MusicScanEmptyScaning;

            } else if (mMode.ordinal() == (KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_VIDEO.ordinal())) {
                strResId = R.string.File_VideoScanEmptyScaning;

            } else if (mMode.ordinal() == (KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_OTHER.ordinal())) {
                strResId = R.string.File_OtherScanEmptyScaning;
            }
        }

        mEmptyView.setText(strResId);
    }

    /**
     * Refreshes the header and then makes sure the adapter exists and is bound.
     */
    public void showAllView() {
        updataHeadView();
        showFileList();
    }

    /**
     * Called when the scan finishes. Before the view exists it is ignored, and initCom's own state
     * check covers that case later. After showAllView the adapter is non-null, so the adapter
     * calls below are reached only with an adapter in place.
     */
    public void updateScanEnd() {
        if (bIsViewCreated) {
            initListDate();
            showAllView();
            // Multiple choice is set on the list even in image mode, where the grid is the visible
            // view.
            mListViewEx.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mFBkeytransferListAdapter.startActionMode();
            mFBkeytransferListAdapter.notifyDataSetChanged();
        }
    }

    public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
    }

    /**
     * Tells the adapter whether a fling is in progress. On idle the flag is cleared and the data
     * set is refreshed so the visible rows redraw. A touch scroll also counts as not scrolling.
     */
    public void onScrollStateChanged(AbsListView arg0, int scrollState) {
        switch (scrollState) {
        case OnScrollListener.SCROLL_STATE_IDLE:
            mFBkeytransferListAdapter.setIsScrolling(false);
            mFBkeytransferListAdapter.notifyDataSetChanged();
            break;
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            mFBkeytransferListAdapter.setIsScrolling(false);
            break;
        case SCROLL_STATE_FLING:
            mFBkeytransferListAdapter.setIsScrolling(true);
            break;
        }
    }

    /**
     * Adjusts the totals by one item instead of recounting. With a count of 2 and a total of 300,
     * checking an item of size 50 gives 3 and 350, and unchecking it returns to 2 and 300. It is
     * invoked from the click listener and, as the adapter's listener, from the adapter. It then
     * pushes the totals to the factory, the floating button, the host callback and the menu label.
     */
    public void OnUpdateCheckState(boolean check, int pos) {

        long filesize = mFileList.get(pos).getSize();

        if (check) {
            mCheckedCount++;
            mCheckedFileSize += filesize;
        } else {
            mCheckedCount--;
            mCheckedFileSize -= filesize;
        }

        if (mFileKeyTransferDataFactory != null) {

            mFileKeyTransferDataFactory.setCheckSize(mMode.ordinal(), mCheckedFileSize);
            mFileKeyTransferDataFactory.setCheckCount(mMode.ordinal(), mCheckedCount);
        }
        if (mActivity != null) {
            ((FilekeytransferMainActivity) mActivity).updateFab(mFileKeyTransferDataFactory
                    .isAnyoneSelected());
        }

        if (mFileKeyTransInterface != null) {
            mFileKeyTransInterface.onUpdateCheckSize(mMode.ordinal());
        }

        updateMulSetImageView();
    }

    public void updateMulSetImageView() {
        // Only the fragment whose mode ordinal equals the activity's current page index touches
        // the shared menu, so hidden tabs do not overwrite it.
        if (mActivity != null && mFBkeytransferListAdapter != null) {
            int index = ((FilekeytransferMainActivity) mActivity).getCurrentPostion();
            if (index == mMode.ordinal()) {
                // An empty list hides the menu entry, with an empty label.
                if (mFileList.size() == 0) {
                    ((FilekeytransferMainActivity) mActivity).updateMenu(false, "");
                } else {
                    // When every item is selected the entry offers unselect-all, otherwise
                    // select-all.
                    if (mCheckedCount == mFileList.size()) {
                        ((FilekeytransferMainActivity) mActivity).updateMenu(true,
                                mActivity.getString(R.string.File_unselect_all));
                    } else {
                        ((FilekeytransferMainActivity) mActivity).updateMenu(true,
                                mActivity.getString(R.string.File_select_all));
                    }
                }
            }
        }
    }

    /**
     * Toggles between all and none. If every item is checked it clears them, otherwise it selects
     * all. The label is set to the action the next tap will perform. It returns true in every
     * case, including when mFileList is null.
     */
    public boolean multi_sel_click() {
        if (mFileList != null) {
            boolean bSelCheckBox = false;
            if (mCheckedCount == mFileList.size()) {
                bSelCheckBox = true;
            }

            if (!bSelCheckBox) {
                ((FilekeytransferMainActivity) mActivity).updateMenu(true,
                        mActivity.getString(R.string.File_unselect_all));
            } else {
                ((FilekeytransferMainActivity) mActivity).updateMenu(true,
                        mActivity.getString(R.string.File_select_all));
            }
            setCheckAll(!bSelCheckBox, true);

        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the image cell width for the new configuration before the grid is rebound.
        FileGlobal.calculateImgWidth(mActivity);

        if (mMode.ordinal() == (KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_IMAGE.ordinal())) {

            showFileList();

            if (mFBkeytransferListAdapter != null && mActivity != null && mGridViewEx != null) {
                // Setting the same adapter again makes the grid rebuild its cells, so they pick up
                // the new width.
                mGridViewEx.setAdapter(mFBkeytransferListAdapter);
            }
        }
    }

    /**
     * Redraws the current rows from the adapter's data without changing any selection state.
     */
    public void updateView() {
        if (mFBkeytransferListAdapter != null) {
            mFBkeytransferListAdapter.notifyDataSetChanged();
        }
    }
}
