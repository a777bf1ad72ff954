/*
 * Searches device storage for files whose names contain the typed text and shows the matches in a
 * list that can be sorted and switched into a multi-select action mode. Each change to the query
 * starts a SearchTask, which reads MediaStore and USB results off the UI thread, copies them into
 * mFileList and hands the list to a FileSortingWorker. The worker reports back through mHandler,
 * whose message makes showFileList rebuild the adapter and restore the scroll position. Selection
 * lives in each ListItem's selectable flag and in mCheckedCount. Action-mode commands pass that
 * selection to FileOperation before selection mode is left. Many finished operations, and opening
 * a folder or zip, return a result code to the hosting activity and finish it.
 */
package com.lenovo.FileBrowser.globalSearch;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lenovo.FileBrowser.FileOperationUtil;
import com.lenovo.FileBrowser.IntentUtils;
import com.lenovo.FileBrowser.Local.ActionModeManager;
import com.lenovo.FileBrowser.Local.TypeManager;
import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.SortMode.Util.FileSortingWorker;
import com.lenovo.FileBrowser.SortMode.View.BladeView;
import com.lenovo.FileBrowser.SortMode.View.PinnedHeaderListView;
import com.lenovo.FileBrowser.activities.FBListAdapter;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.Picture.PictureUtil;
import com.lenovo.categorybrowser.HomeListItem;
import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.ui.BaseFragment;
import com.lenovo.common.util.FBProgressDialog;
import com.lenovo.common.util.FileCompare;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileOperation;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.FileUtil;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lenovo.app.BaseActionModeListAdapter;

public class FileGlobalSearchDetailFragment extends Fragment
        implements FBListAdapter.OnUpdateCheckStateListener, SearchView.OnQueryTextListener,
        TypeManager.OnTypeClickListener,ActionModeManager.onActionModeClickListener,AbsListView.OnScrollListener
{
    public static FileGlobalSearchDetailFragment newInstance()
    {
        FileGlobalSearchDetailFragment fragment = new FileGlobalSearchDetailFragment();

        return fragment;
    }

    /**
     * Row cap written into the MediaStore selection by generateQueryCondition, so one query
     * returns at most 200 rows before the name filter and USB results are added.
     */
    private final int   SEARCH_RESULT_LIMIT = 200;


    private FileGlobal.fTypeMode              mTypeMode = FileGlobal.fTypeMode.FB_GLOBALSEARCH;
    private ActionModeManager           mActionModeManager;
    private FileSortingWorker           mFileSortWorker;
    private Activity                    mActivity;
    private FileOperation               mFileOperation;
    private BladeView                   mBladeView;
    private TextView                    mEmptyTv;

    private PinnedHeaderListView        mListView;
    /**
     * List the adapter shows. After showFileList runs it is the same object as mFileListTmp, so
     * items added to one are seen through the other until either field is reassigned.
     */
    private List<ListItem>              mFileList;
    /**
     * Input to the next sort. OnTypeClick, the simple-search message and showFileList's aliasing
     * replace it.
     */
    private List<ListItem>              mFileListTmp;
    private boolean                     bIsAttachActivity;
    /**
     * Set by onFileDeleteStart and cleared when the delete finishes. While it is true,
     * updataFileList does nothing, and the "update_over" message prunes deleted rows.
     */
    private boolean                     bIsDeleteing;
    private FileCompare.sortOrder       mSortOrderCategory = FileCompare.sortOrder.fileCom_time;
    private ActionBar            mActionBar;
    private FBListAdapter        mFBListAdapter;
    private ProgressDialog              mProgressDialog;
    private boolean                     bIsSelMode;
    /**
     * First visible row saved in onPause. -1 means none is saved. showFileList uses it ahead of
     * mSelPosition, then resets it to -1.
     */
    private int                         mSelPosNow=-1;
    /**
     * Last non-empty query. outMultiSelMode and onFileOperateDone use it to rerun the search,
     * because empty queries never overwrite it.
     */
    private String                      mKeyWord ="";
    /**
     * Row to scroll to or open. It is set by clicks, by sort results greater than zero and by
     * updataFileList. showFileList consumes it and resets it to 0.
     */
    private int                         mSelPosition;
    private boolean                     bIsUnZiping;
    private boolean                     bIsSorting;
    private int                         mCheckedCount ;
    private boolean                     bIsSimpleList;
    private SectionIndexer              mSectionIndexer;
    private boolean                     bIsHideFileExtensions;
    private SearchView      searchView;
    private SearchTask      mSearchTask;
    private FrameLayout                 mFrameLayout;
    private BaseFragment.FileBrowserInterface        mFileBrowserInterface;

    private Object                      mSyncObject = new Object();
    /**
     * Built in the constructor, so it is bound to the looper of the thread that creates the
     * fragment. The sort worker and the file-open helper post their results here.
     */
    private Handler mHandler;
    /**
     * Reads display settings before the list fields are created, so later list code always finds
     * non-null lists.
     */
    private void initCom()
    {
        initSetting();
        mFileList = new ArrayList<ListItem>();
        mFileListTmp = new ArrayList<ListItem>();
    }

    /**
     * Caches the activity and its action bar. The activity is cast to FileBrowserInterface, and
     * the field is left null when it does not implement it. bIsAttachActivity gates every message
     * handled by mHandler.
     */
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        LogUtils.d("FileBrowser", "FileCategoryDetailFragment onAttach");
        mActivity = activity;
        mActionBar = mActivity.getActionBar();
        bIsAttachActivity = true;
        try
        {
            mFileBrowserInterface = (BaseFragment.FileBrowserInterface)activity;
        }
        catch(ClassCastException ex)
        {
            mFileBrowserInterface = null;
            LogUtils.d("FileBrowser", "onAttach the activity is not implement the OnHomeListSelectedListener");
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        LogUtils.d("FileBrowser", "FileCategoryDetailFragment onCreate");

        initCom();
    }

    private View                        mView;
    private View                        headView;
    /**
     * Order matters here: the list views must exist before updataFileList, which reads the first
     * visible position and calls showFileList. The search view is the action bar's custom view,
     * which onCreateOptionsMenu and onPrepareOptionsMenu then configure.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.search_global, container, false);

        initComView(mView);

        if (mActionBar==null)
            mActionBar = mActivity.getActionBar();

        View customview = inflater.inflate(R.layout.searchview_expand_in_acionbar, null);
        ActionBar.LayoutParams customlp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);

        mActionBar.setCustomView(customview, customlp);
        mActionBar.setDisplayShowCustomEnabled(true);

        // Takes the SearchView from the action bar rather than from the fragment layout. Every
        // later search-view call goes through this reference.
        searchView = (SearchView) mActionBar.getCustomView();

        // ActionModeManager receives this fragment as its click listener, so action-mode buttons
        // come back through onActionModeClick, onFileAllSelected and onActionModeOut.
        if (mActionModeManager == null)
            mActionModeManager = new ActionModeManager(mActivity,mView, this);

        // Operation results arrive in mFileOperateListener, declared near the end of the class.
        mFileOperation = new FileOperation(mActivity,mFileOperateListener);

        updataFileList(mTypeMode, null);

        return mView;
    }

    private void initComView(View mView)
    {
        // Wires the list, its pinned section header, the click handlers and the letter index bar.
        // The scroll listener is needed so onScroll can reposition the pinned header.
        mFrameLayout = (FrameLayout) mView.findViewById(R.id.fl_lv);
        mListView  = (PinnedHeaderListView) mView.findViewById(R.id.myList);
        headView = (View) LayoutInflater.from(mActivity).inflate(R.layout.list_group_item, mListView,
                false);
        Util.adjustTextViewToRtl(mActivity, (TextView) headView.findViewById(R.id.group_title));
        mListView.setPinnedHeaderView(headView);
        mListView.setVisibility(View.VISIBLE);
        mListView.setOnScrollListener(FileGlobalSearchDetailFragment.this);

        mListView.setOnItemClickListener(onItemClickListener);
        mListView.setOnItemLongClickListener(mItemLongClickListener);

        mBladeView = (BladeView) mView.findViewById(R.id.mLetterListView);
        mBladeView.setOnItemClickListener(new BladeView.OnItemClickListener()
        {
            @Override
            public void onItemClick(String s)
            {
                // Maps the tapped letter to its index in "#ABCDEFGHIJKLMNOPQRSTUVWXYZ" and asks
                // the section indexer for the first row of that section. For example, "C" gives
                // section 3. A result of -1 leaves the list where it is.
                int position;
                if (s != null && mSectionIndexer != null) {
                    String ALL_CHARACTER = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

                    int section = ALL_CHARACTER.indexOf(s);
                    position = mSectionIndexer.getPositionForSection(section);
                    LogUtils.d("FileBrowser","section:"+section+"position:"+position);
                    if (position != -1) {
                        mListView.setSelection(position);
                    }
                }
            }
        });
        mEmptyTv = (TextView) mView.findViewById(R.id.search_empty_tv);
    }

    /**
     * Runs only when an adapter exists and selection mode is off. It clears the shared
     * FileGlobal.mSELFILELIST and collapses the search view so the action mode can take the bar.
     * The action mode is told whether unzipping is in progress.
     */
    public void intoMultiSelMode()
    {
        if (mFBListAdapter != null && !bIsSelMode)
        {
            bIsSelMode = true;

            if(!bIsSelMode)
                selAllList(false);
            else
                FileGlobal.mSELFILELIST.clear();

            if (searchView != null)
                searchView.onActionViewCollapsed();

            if (mFBListAdapter != null)
            {
                mFBListAdapter.setIsMulSelect(bIsSelMode);
                mFBListAdapter.notifyDataSetChanged();
            }
            if (mActionModeManager != null)
            {
                mActionModeManager.show();
                mActionModeManager.setIsZipFile(bIsUnZiping);
            }
            if (mCheckedCount != 0)
                updateMultiView(true);
        }
    }

    /**
     * Public entry used by onActionModeOut. It does nothing unless selection mode is on.
     */
    public void outSelMode()
    {
        if (bIsSelMode)
        {
            bIsSelMode = false;
            outMultiSelMode(true);
        }
    }
    /**
     * Clears every item's selected flag, resets the count, hides the action mode and reruns the
     * last keyword through onQueryTextChange. Because bIsSelMode is already false, an empty
     * keyword clears the list.
     */
    private void outMultiSelMode(boolean bUpdateUI)
    {
        bIsSelMode = false;
        selAllList(false);
        mActivity.invalidateOptionsMenu();
        if (mFBListAdapter != null && bUpdateUI)
        {
            mFBListAdapter.setIsMulSelect(false);
            mFBListAdapter.notifyDataSetChanged();
        }
        updateMultiView(false);
        mCheckedCount = 0;
        if (mActionModeManager != null)
            mActionModeManager.hide();

        if (searchView !=  null)
            this.onQueryTextChange(mKeyWord);
    }
    /**
     * Pushes the selection state to the action mode. With exactly one item checked, it passes the
     * path of the first selected row so single-item actions know their target. Totals use
     * mFileList's size.
     */
    private void updateMultiView(boolean b)
    {
        if (b && mActionModeManager != null)
        {
            int itemsSize = mFileList.size();
            if (mCheckedCount == 1)
            {
                String selPath = null;
                for (int i = 0; i < itemsSize; i++)
                {
                    if (mFileList.get(i).isSelectable())
                    {
                        selPath = mFileList.get(i).getCompleteText();
                        break;
                    }
                }
                mActionModeManager.setOneCheckPath(selPath);
            }
            else if (mCheckedCount > 1)
            {

            }
            mActionModeManager.setTotalCount(itemsSize);
            mActionModeManager.setCheckCount(mCheckedCount);
            mActionModeManager.disableCompressIfNeed(mFileList);
        }
    }
    /**
     * Sets or clears every item's flag. When selecting, the count comes from the adapter's count
     * rather than the list size, which can differ in recent-file mode where the adapter is capped.
     */
    private void selAllList(boolean bIsSel)
    {
        int itemsSize = mFileList.size();
        for(int i = 0; i < itemsSize; i++)
        {
            mFileList.get(i).setSelectable(bIsSel);
        }
        if(bIsSel)
            mCheckedCount = mFBListAdapter.getCount();
        else
            mCheckedCount = 0;
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll position so the next showFileList call returns to the same row.
     */
    public void onPause()
    {
        super.onPause();
        mSelPosNow = mListView.getFirstVisiblePosition();
    }

    /**
     * Opening is done in two steps: FileOperationUtil prepares the path asynchronously, then calls
     * back into openFile with the prepared path.
     */
    public void prepareOpenFile(String path)
    {
        FileOperationUtil.prepareOpenFile(mActivity, path, new FileOperationUtil.PrepareOpenFileListener()
        {
            @Override
            public void prepareDone(String path)
            {
                FileGlobalSearchDetailFragment.this.openFile(path);
            }
        });

    }

    public void openFile(String filepath)
    {
        LogUtils.d("FileBrowser","openFile enter");
        // In get-content mode the file is not opened. Its URI is returned to the requesting app.
        if (FileGlobal.bISGETCONTENT)
        {
            Uri uriToSend = FileUtil.getUriToSend(filepath, mActivity);
            IntentUtils.setThirdPartyIntentResult(uriToSend, mActivity);
        }
        else if (FileStr.isZipFile(filepath))
        {
            // Zip files are handed back to the caller with result code resultCodeOpenZipFile
            // instead of being opened here.
            Intent mData = new Intent();
            mData.putExtra("open_zip_filepath", filepath);
            mData.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mData.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mActivity.setResult(FileGlobal.resultCodeOpenZipFile, mData);
            mActivity.finish();
        }
        else
        {
            // Other files are opened with the whole list and mSelPosition, so the helper can open
            // neighbouring items as well. mHandler can receive its "update_imageview_list_over"
            // reply.
            FileOperationUtil.openFile(mActivity, mSelPosition, mFileList, filepath,
                    bIsUnZiping, mHandler,mTypeMode);
        }
    }

    private AbsListView getVisibalListView()
    {
        return mListView;
    }
    /**
     * Does nothing while a delete is running. Switching to another mode resets the scroll target
     * to the top, while refreshing the same mode keeps the current first visible row. In
     * global-search mode the list is emptied and redrawn.
     */
    public void updataFileList(FileGlobal.fTypeMode type, HomeListItem itemp)
    {
        LogUtils.d("FileBrowser", "debug updataFileList mode = " + type);
        if(!bIsDeleteing)
        {
            if (!mTypeMode.equals(type))
                mSelPosition = 0;
            else
                mSelPosition = getVisibalListView().getFirstVisiblePosition();

            mTypeMode = type;
            initSetting();

            if (FileGlobal.mSETTING != null)
                FileGlobal.mSETTING.setNewFileTime(mTypeMode, System.currentTimeMillis());

            if (type == FileGlobal.fTypeMode.FB_GLOBALSEARCH)
            {
                mFileList.clear();
                showFileList();
            }

            if(mActionBar==null)
                mActionBar = mActivity.getActionBar();
        }
    }

    /**
     * Sorts mFileListTmp on a worker shown under a progress dialog. bIsSorting stays true until
     * mHandler receives a sort-finished message, and that message calls showFileList. Category
     * modes sort by mSortOrderCategory in descending order.
     */
    private void sortFileList()
    {
        bIsSorting = true;
        mFileSortWorker = new FileSortingWorker(mFileListTmp);
        if(Util.isCategoryModeEx(mTypeMode))
        {
            mFileSortWorker.setSortOrder(mSortOrderCategory);
            mFileSortWorker.setIsAsec(false);
        }
        mFileSortWorker.attachHandler(mHandler);
        new FBProgressDialog(mActivity,mFileSortWorker).start();
        LogUtils.d("FileBrowser", "sortFileList out");
    }
    /**
     * Rebuilds the adapter each time: the old one's resources are freed, and a new one is
     * configured from the current mode, settings, sort indexer and mFileList.
     */
    private void showFileList()
    {
        // From here mFileList and mFileListTmp are the same list object.
        mFileList = mFileListTmp;

        Map<String,Integer> map = new HashMap<String,Integer>();
        List<String> letters = new ArrayList<String>();
        if (mFileSortWorker != null)
        {
            mSectionIndexer = mFileSortWorker.getSectionIndexer();
            map = mFileSortWorker.getMap();
            letters = mFileSortWorker.getLetters();
        }
        mBladeView.setenableLetter(letters);

        if (mFBListAdapter != null)
        {
            mFBListAdapter.freeRes();
            mFBListAdapter = null;
        }
        // The simple layout is used while unzipping (except in recent-file mode) or when the
        // simple-list setting is on. Otherwise the detailed layout is used.
        if (bIsUnZiping && mTypeMode!= FileGlobal.fTypeMode.FB_RECENTFILE)
        {
            mFBListAdapter = new FBListAdapter(mActivity, R.layout.simplelistview,
                    BaseActionModeListAdapter.ItemMode.NormalIcon, R.id.viewImage,
                    R.id.checkImage, new int[] { R.id.viewTitle });
            mFBListAdapter.setIsSimpleList(true);
        }
        else
        {
            if(bIsSimpleList)
            {
                mFBListAdapter = new FBListAdapter(mActivity, R.layout.simplelistview,
                        BaseActionModeListAdapter.ItemMode.NormalIcon, R.id.viewImage,
                        R.id.checkImage, new int[] { R.id.viewTitle });
            }
            else
            {
                mFBListAdapter = new FBListAdapter(mActivity, R.layout.detaillistview,
                        BaseActionModeListAdapter.ItemMode.NormalIcon, R.id.viewImage,
                        R.id.checkImage, new int[] { R.id.viewTitle });
            }
            mFBListAdapter.setIsSimpleList(bIsSimpleList);
        }
        if (searchView !=null && !TextUtils.isEmpty(searchView.getQuery().toString()))
        {
            mFBListAdapter.setSearchWord(searchView.getQuery().toString());
        }
        mFBListAdapter.setSortOrder(mSortOrderCategory);
        if (mTypeMode == FileGlobal.fTypeMode.FB_BOOKMARK
                || mTypeMode == FileGlobal.fTypeMode.FB_HISTORY
                || mTypeMode == FileGlobal.fTypeMode.FB_RECENTFILE || mTypeMode == FileGlobal.fTypeMode.FB_GLOBALSEARCH)
        {
            mFBListAdapter.setIsCleanMode(false);
        }
        mFBListAdapter.setIsHideFileExtensions(bIsHideFileExtensions);
        mFBListAdapter.setTypeMode(mTypeMode);
        mFBListAdapter.setIsMulSelect(bIsSelMode);
        mFBListAdapter.setFileSectionIndexer(mSectionIndexer);
        mFBListAdapter.setMap(map);
        mFBListAdapter.setListItems(mFileList);
        mFBListAdapter.setIsDetailFragment(true);
        LogUtils.d("FileBrowser", "showFileList mFileList.size() = " + mFileList.size());

        mFBListAdapter.setOnUpdateCheckStateListener(this);

        if (mTypeMode == FileGlobal.fTypeMode.FB_RECENTFILE)
        {
            // Recent-file mode shows at most FileGlobal.SRECENTSIZE rows even if the list holds
            // more.
            if( mFileList.size() > FileGlobal.SRECENTSIZE)
            {
                mFBListAdapter.setCount(FileGlobal.SRECENTSIZE);
            }
        }

        mListView.setAdapter(mFBListAdapter);

        // An empty list shows mEmptyTv through the list's empty view.
        if (mFileList.size() > 0)
             mListView.setAdapter(mFBListAdapter);
        else
             mListView.setEmptyView(mEmptyTv);

        mFBListAdapter.setGridView(false);
        mListView.setVisibility(View.VISIBLE);


        // The letter bar appears only for name sorting in category modes with a non-empty list.
        // The pinned header is removed when the list is empty or, in category modes, when sorting
        // by size.
        if(  mSortOrderCategory == FileCompare.sortOrder.fileCom_name &&
                Util.isCategoryModeEx(mTypeMode))
        {
            mBladeView.setVisibility(View.VISIBLE);
            mListView.setPinnedHeaderView(headView);
            if (mFileList.size()==0)
            {
                mListView.setPinnedHeaderView(null);
                mBladeView.setVisibility(View.GONE);
            }
        }
        else
        {
            mBladeView.setVisibility(View.GONE);
            mListView.setPinnedHeaderView(headView);
            if ((mSortOrderCategory == FileCompare.sortOrder.fileCom_size
                    && Util.isCategoryModeEx(mTypeMode))|| mFileList.size()==0)
                mListView.setPinnedHeaderView(null);
        }

        mFrameLayout.setVisibility(View.VISIBLE);
        // Picks the scroll target. A position saved by onPause wins. Otherwise a non-zero
        // mSelPosition is used. Each is reset after use. For example, pausing at row 12 leads the
        // next rebuild to select row 12.
        int selPos = 0;
        if (mSelPosNow < 0)
        {
            if (mSelPosition != 0)
            {
                selPos = mSelPosition;
                mSelPosition = 0;
            }
        }
        else
        {
            selPos = mSelPosNow;
            mSelPosNow = -1;
        }
        getVisibalListView().setSelection(selPos);
    }

    /**
     * If global settings have not been created yet, they are initialized from the activity first.
     * Reading them on an uninitialized state would fail.
     */
    private void initSetting()
    {
        if(FileGlobal.mSETTING==null)
            FileBrowserMain.initStaticCom(mActivity);

        bIsSimpleList=FileGlobal.mSETTING.getSimpleList();
        bIsHideFileExtensions = FileGlobal.mSETTING.getShowFileExtensions();
    }

    public void onDestroy()
    {
        super.onDestroy();
    }
    public FileGlobalSearchDetailFragment()
    {
        // Dispatches on which key the message bundle carries: "update_over", "update_sort_over",
        // "update_searchsimpleover" or "update_imageview_list_over". The keys are checked in that
        // order, and messages are ignored unless the fragment was attached.
        mHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                Bundle bundle = msg.getData();
                if (bIsAttachActivity)
                {
                    String isOver;
                    isOver = bundle.getString("update_over");
                    if (isOver != null)
                    {
                        disposeHandleMsgUpdateOver(isOver);
                    }
                    else
                    {
                        // A sort result carries the row to highlight. For example, "5" sets
                        // mSelPosition to 5 before the list is redrawn, while "0" keeps the
                        // current target.
                        isOver = bundle.getString("update_sort_over");
                        if (isOver !=null)
                        {
                            bIsSorting = false;
                            int highLightSize = Integer.parseInt(isOver);
                            if(highLightSize > 0)
                                mSelPosition = highLightSize;
                            showFileList();
                        }
                        else
                        {
                            isOver = bundle.getString("update_searchsimpleover");
                            if (isOver !=null)
                            {
                                disposeHandleMsgUpdateSimpleSearchOver(isOver);
                            }
                            else
                            {
                                isOver = bundle.getString("update_imageview_list_over");
                                if(isOver != null)
                                    disposeHandleMsgUpdateImageViewListOver(isOver);
                            }
                        }
                    }
                }
            }
        };
    }
    /**
     * The message value is the image index to start the viewer at. Any progress dialog is closed
     * first.
     */
    private void disposeHandleMsgUpdateImageViewListOver(String isOver)
    {
        int index = Integer.valueOf(isOver);
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        PictureUtil.startImageViewActivity(mActivity, index);
    }
    /**
     * When no sort is running this message means a file operation ended: the clipboard is cleared
     * and, after a delete, rows whose files no longer exist are dropped. When a sort is running it
     * is treated as the sort result.
     */
    private void disposeHandleMsgUpdateOver(String isOver)
    {
        LogUtils.d("FileBrowser","handleMessage UPDATE_OVER");
        if (!bIsSorting)
        {
            if (FileGlobal.mCLIPBOARDLIST != null)
                FileGlobal.mCLIPBOARDLIST.clear();
            if (bIsDeleteing)
            {
                synchronized (FileGlobal.mSELFILEPOS)
                {
                    //删除时是从后往前删的
                    for (int i = FileGlobal.mSELFILEPOS.size()-1; i >= 0; i--)
                    {
                        int pos = FileGlobal.mSELFILEPOS.get(i);
                        if (mFileList!=null && pos<mFileList.size())
                        {
                            ListItem lit = mFileList.get(pos);
                            FileOperationModel m = new FileOperationModel(mActivity);
                            String path = lit.getCompleteText();
                            boolean isFileExist = m.isExists(path);
                            if ( !isFileExist )
                                mFileList.remove(pos);
                        }
                    }
                    mFBListAdapter.setListItems(mFileList);
                    mFBListAdapter.notifyDataSetChanged();
                    FileGlobal.mSELFILEPOS.clear();
                }
            }
            bIsDeleteing = false;
        }
        else
        {
            bIsSorting = false;
            int highLightSize = Integer.parseInt(isOver);
            if(highLightSize > 0)
                mSelPosition = highLightSize;
            showFileList();
        }
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    /**
     * Finds the SearchView's internal text field by its framework resource name and makes its text
     * white. Any failure, such as the field not being found, is printed and ignored.
     */
    public void setSearchViewAttr(SearchView mSearchView)
    {
        if (mSearchView != null)
        {
            try
            { // look up the SearchView's internal text field by resource name
                int sv_searchTextId = mSearchView.getContext().getResources()
                        .getIdentifier("android:id/search_src_text", null, null);
                TextView mv_searchText = (TextView)mSearchView.findViewById(sv_searchTextId);
                mv_searchText.setTextColor(0xffffffff);

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every keystroke restarts the search. Returning false leaves the SearchView's default
     * handling in place.
     */
    public boolean onQueryTextChange(String inputStr)
    {
        requestSearch(inputStr);
        return false;
    }

    public boolean onQueryTextSubmit(String query)
    {
        return false;
    }
    /**
     * A non-empty query cancels the running task before starting a new one, so an older search
     * cannot publish results over a newer one. An empty query outside selection mode clears the
     * list instead.
     */
    private void requestSearch(String query) {
        if (query != null && !query.isEmpty()) {
            if (mSearchTask != null) {
                mSearchTask.cancel(true);
            }
            mSearchTask =  new SearchTask(query, mActivity.getContentResolver());
            mSearchTask.execute();
            mKeyWord = query;
        }else if (!bIsSelMode) {
            mFileList.clear();
            showFileList();
            if (searchView !=null) {
                searchView.requestFocus();
            }
        }
    }

    /**
     * Moves the collected simple-search results into the sort input and gives
     * mFileListSearchResult a fresh list, so the next search does not append to results that are
     * being sorted.
     */
    private void disposeHandleMsgUpdateSimpleSearchOver(String isOver)
    {
        mFileListTmp = mFileListSearchResult;
        mFileListSearchResult = new ArrayList<ListItem>();
        sortFileList();

        if (searchView!=null)
            searchView.requestFocus();
    }
    public void OnUpdateCheckState(boolean bIsChecked)
    {
    }
    /**
     * Type filtering replaces the sort input with the given list and re-sorts it. The result
     * reaches the screen through mHandler.
     */
    public void OnTypeClick(List<ListItem> mFileListType)
    {
        mFileListTmp = mFileListType;
        sortFileList();
    }
    /**
     * Runs one query per instance. The background half builds mFileListSearch, and
     * onProgressUpdate moves it onto the UI list.
     */
    class SearchTask extends AsyncTask<Integer, String, Integer> {

        private final ContentResolver mContentResolver;
        private final String mSearchName;
        private final List<ListItem> mFileListSearch = new ArrayList<ListItem>();

        public SearchTask(String searchName, ContentResolver mContentResolver) {
            this.mContentResolver = mContentResolver;
            this.mSearchName = searchName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns null, and publishes nothing, when the query throws or yields no cursor, so the
         * shown list stays as it was. DATA_INDEX 2 is the DATA column in the projection.
         */
        @Override
        protected Integer doInBackground(Integer... arg0) {
            Uri base = MediaStore.Files.getContentUri("external");
            String[] projection = new String[] {
                    "_id",
                    MediaStore.Files.FileColumns.TITLE,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DATE_MODIFIED,
                    MediaStore.Files.FileColumns.SIZE
            };
            final int DATA_INDEX = 2;
            String selection = generateQueryCondition();
            Integer ret = 0;

            Cursor match = null;
            try {
                match = mContentResolver.query(base, projection, selection, null, null);
            } catch (Exception er) {
                LogUtils.e("FileBrowser", "GlobalSearch query error:" + er.toString());
            }

            if (match == null) {
                return null;
            }

            ListItem lit;
            mFileListSearch.clear();

            FileOperationModel m = new FileOperationModel(mActivity);


            match.moveToFirst();

            try {
                while (!match.isAfterLast() && !isCancelled()) {
                    String fullpath = match.getString(DATA_INDEX);
                    if (TextUtils.isEmpty(fullpath)) {
                        match.moveToNext();
                        continue;
                    }
                    File sourceFile = new File(fullpath);
                    boolean isexist = sourceFile.exists();
                    if (!isexist) {
                        match.moveToNext();
                        continue;
                    }
                    // The SQL already matched the text anywhere in the path, so this narrows
                    // matches to the file name, case-insensitively. For example, query "doc"
                    // matches "/sdcard/docs/a.txt" in SQL, but that row is dropped here.
                    String title = sourceFile.getName().toLowerCase();
                    String tmp = mSearchName.toLowerCase();
                    if (title.contains(tmp)) {
                        lit = m.createListItem(sourceFile);
                        mFileListSearch.add(lit);
                    }
                    match.moveToNext();
                }
                mFileListSearch.addAll(m.searchUsbFiles(mSearchName));
            } finally {
                match.close();
            }
            // Results are published only when the task was not cancelled by a newer query.
            // publishProgress is used instead of the return value to deliver them.
            if (isCancelled() == false) {
                publishProgress("test");
            }
            return ret;

        }

        /**
         * Runs on the UI thread. It clones each found item into mFileList, then sorts; since
         * mFileList normally aliases mFileListTmp, the sort sees these clones.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            mFileList.clear();
            ListItem newItem;
            try{
                if ( mFileListSearch != null)
                {
                    int itemsSize = mFileListSearch.size();
                    for(int i = 0; i < itemsSize; i++)
                    {
                        ListItem oldItem = mFileListSearch.get(i);
                        newItem = (ListItem)oldItem.clone();
                        mFileList.add(newItem);
                    }
                }
            }catch(Exception e){}
            LogUtils.d("FileBrowser","onProgressUpdate");

            sortFileList();

            if (searchView!=null) {
                searchView.requestFocus();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }

        /**
         * Builds LIKE clauses on the full path under internal storage and the external SD card,
         * each matching the search text anywhere after the root. The tail closes a parenthesis,
         * adds a SEARCH_RESULT_LIMIT row limit and opens an SQL line comment, so the clause parses
         * only when the provider wraps the selection in parentheses.
         */
        private String generateQueryCondition(){
            StringBuilder builder = new StringBuilder();
            String internalPath = Util.getInternalStoragePath();
            if (!TextUtils.isEmpty(internalPath)) {
                builder.append("_data like ");
                DatabaseUtils.appendEscapedSQLString(builder, internalPath + "%" + mSearchName + "%");
            }
            String externalPath = Util.getExternelSdCardPath(mActivity);
            if (!TextUtils.isEmpty(externalPath)) {
                builder.append(" or ").append("_data like ");
                DatabaseUtils.appendEscapedSQLString(builder, externalPath + "%" + mSearchName + "%");
            }
            builder.append(") limit " + SEARCH_RESULT_LIMIT + " -- (");
            return builder.toString();
        }
    }
    /**
     * Filled by other code before the "update_searchsimpleover" message.
     * disposeHandleMsgUpdateSimpleSearchOver swaps it out.
     */
    private        List<ListItem>       mFileListSearchResult = new ArrayList<ListItem>();

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
            {
                // Outside selection mode, a click within 650 ms of the last accepted click is
                // dropped. The timer is reset, so a third quick click goes through.
                if (firstClick != 0
                        && (long) (System.currentTimeMillis() - firstClick) < 650
                        && !bIsSelMode) {
                    firstClick = 0;
                    Log.d("FileBrowser", "item clock return,firstClick=" + firstClick);
                    return;
                }
                if (mFileList == null || mFileList.size() == 0 || position > mFileList.size())
                {
                    Log.d("FileBrowser", "item clock return,mFileList error");
                    return;
                }
                firstClick = System.currentTimeMillis();
                Util.hideInputKeyboard(getActivity());
                if (searchView !=null ) {
                    searchView.clearFocus();
                }
                // Converts the adapter position to a list index by removing header rows, then
                // clamps it into range. For example, with one header, position 3 becomes index 2.
                position = position - mListView.getHeaderViewsCount();
                if (position < 0)
                    position = 0;
                else if (position >= mFileList.size())
                    position = mFileList.size() - 1;

                // In selection mode a click toggles the item and adjusts the count instead of
                // opening it.
                if (bIsSelMode) {
                    boolean isSelectable = mFileList.get(position).isSelectable();
                    mFileList.get(position).setSelectable(!isSelectable);
                    if(isSelectable)
                        mCheckedCount--;
                    else
                        mCheckedCount++;
                    updateMultiView(true);
                    mFBListAdapter.notifyDataSetChanged();
                } else {
                    if (position < mFileList.size()) {
                        ListItem listItem = mFileList.get(position);
                        String filePath = listItem.getCompleteText();
                        if (TextUtils.isEmpty(filePath))
                            return;
                        mSelPosition = position;
                        // Folders are not browsed here. The path is returned to the caller with
                        // result code resultCodeOpenDir.
                        if (listItem.getIsDir()) {
                            // hand the folder back to the caller to browse it
                            Intent intent = new Intent();
                            intent.putExtra("browser_filepath", filePath);
                            mActivity.setResult(FileGlobal.resultCodeOpenDir, intent);
                            mActivity.finish();
                        } else {
                            listItem.setIsOpened(true);
                            prepareOpenFile(listItem.getCompleteText());
                        }
                    }
                }
            }
        }
    };
    /**
     * Time of the last accepted item click, used by the double-click guard. 0 means no recent
     * click.
     */
    private long                    firstClick;
    /**
     * A long press outside selection mode enters it and selects the pressed row. It always returns
     * true so no normal click follows.
     */
    private AdapterView.OnItemLongClickListener         mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long arg3) {
            if (mListView != null) {
                if (!bIsSelMode) {
                    position = position - mListView.getHeaderViewsCount();
                    intoMultiSelMode();
                    if (searchView != null) {
                        searchView.clearFocus();
                    }
                    if (position < mFileList.size())
                    {
                        boolean isSelectable = mFileList.get(position).isSelectable();
                        mFileList.get(position).setSelectable(!isSelectable);
                        if(isSelectable)
                            mCheckedCount--;
                        else
                            mCheckedCount++;
                        updateMultiView(true);
                        mFBListAdapter.notifyDataSetChanged();
                    }
                    Util.hideInputKeyboard(mActivity);
                }
            }
            return true;
        }
    };

    /**
     * Set by prepareClipBoardList when any clipboard path contains FileGlobal.sROOTFOLDER2.
     */
    private boolean mIsSelectedFilesInSd = false;
    /**
     * Copies the shared selection into the clipboard list. If cutting, any item lies under
     * sROOTFOLDER2, and that root is not writable, a local "action_file_sd_root" broadcast is
     * sent. In every other case the activity finishes with result code resultCodeToPaste.
     */
    private void prepareClipBoardList()
    {
        FileGlobal.mCLIPBOARDLIST.clear();
        ListItem oldItem, newItem;
        try
        {
            int itemsSize = FileGlobal.mSELFILELIST.size();
            mIsSelectedFilesInSd = false;
            for(int i = 0; i < itemsSize; i++)
            {
                oldItem = FileGlobal.mSELFILELIST.get(i);
                newItem = (ListItem)oldItem.clone();
                FileGlobal.mCLIPBOARDLIST.add(newItem);
                if(!mIsSelectedFilesInSd && FileGlobal.sROOTFOLDER2 != null
                        && newItem.getCompleteText().
                            contains(FileGlobal.sROOTFOLDER2))
                {
                    mIsSelectedFilesInSd = true;
                }
            }
        }catch(Exception e)
        {

        }

        if(FileGlobal.bISCUT && mIsSelectedFilesInSd &&
                !FileUtil.canWrite(FileGlobal.sROOTFOLDER2, mActivity))
        {
            Intent intent = new Intent("action_file_sd_root");
            FileUtil.sendBroadcastWithLocalManager(mActivity, intent);
        }
        else
        {
            Intent mData = new Intent();
            mActivity.setResult(FileGlobal.resultCodeToPaste, mData);
            mActivity.finish();
        }
    }

    /**
     * The selection is handed to FileOperation before outMultiSelMode runs, because that call
     * clears every item's selected flag. Clipboard actions, and later operation results, then
     * return the selection to the caller.
     */
    @Override
    public void onActionModeClick(int opeID)
    {
        if (bIsSelMode && mFileOperation!=null)
        {
            mFileOperation.selFileList(mFileList);
        }
        outMultiSelMode(true);
        mSelPosition = mListView.getFirstVisiblePosition();
        boolean iszip = true;
        switch (opeID)
        {
            case FileGlobal.OPTIONIDCUT:
                FileGlobal.bISCUT = true;
                prepareClipBoardList();
                break;
            case FileGlobal.OPTIONIDCOPY:
                FileGlobal.bISCUT = false;
                prepareClipBoardList();
                break;
            case FileGlobal.OPTIONIDFILESHARE:
                if (mFileOperation!=null)
                    mFileOperation.fileShare(mActivity);
                break;
            case FileGlobal.OPTIONIDDELETE:
                if (mFileOperation!=null)
                    mFileOperation.delete();
                break;
            case FileGlobal.OPTIONIDDETAIL:
                if (mFileOperation!=null)
                    mFileOperation.attr(Util.isInSdcardMode(mTypeMode));
                break;
            case FileGlobal.OPTIONIDRENAME:
                if (mFileOperation!=null)
                    mFileOperation.rename();
                break;
            // Exactly one selected zip file is unzipped. Any other selection is zipped. Both use
            // FileGlobal.sROOTFOLDER as the target.
            case FileGlobal.OPTIONIDZIP:
                if(FileGlobal.mSELFILELIST != null && FileGlobal.mSELFILELIST.size() == 1)
                {
                    String filePath = FileGlobal.mSELFILELIST.get(0).getCompleteText();

                    if(FileStr.isZipFile(filePath))
                        iszip = false;
                }

                if(iszip)
                {
                    if (mFileOperation!=null)
                        mFileOperation.zip(FileGlobal.sROOTFOLDER);
                }
                else
                {
                    if (mFileOperation!=null)
                        mFileOperation.unZip(FileGlobal.sROOTFOLDER);
                }

                break;
            case FileGlobal.OPTIONIDADDSHORTCUT:
                if (mFileOperation!=null)
                    mFileOperation.addShortCut(FileGlobal.mSELFILELIST.get(0).getCompleteText());
                break;
            default:
        }
    }

    /**
     * Has an effect only in selection mode. It refreshes the action-mode counters and the list
     * after changing every flag.
     */
    public void selAll(boolean bSelAll)
    {
        if(bIsSelMode)
        {
            if (bSelAll)
                selAllList(true);
            else
                selAllList(false);
            updateMultiView(true);
            mFBListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFileAllSelected(boolean selected)
    {
        selAll(selected);
    }
    @Override
    public void onActionModeOut()
    {
        outSelMode();
    }

    /**
     * Receives FileOperation results. Zip, unzip and rename return their result to the calling
     * activity and finish it, while a delete only records RESULT_CODE_SEARCH_DELETE and stays
     * open.
     */
    private FileOperation.fileOperateListener mFileOperateListener = new FileOperation.fileOperateListener() {

        @Override
        public void onFileZipList(List<ListItem> fileList)
        {
        }

        @Override
        public void onFileUnZip(boolean bSuccess, String msg) {
            Intent mData = new Intent();
            mData.putExtra("unzip_item", msg);
            mActivity.setResult(FileGlobal.resultCodeDoUnZipFile, mData);
            mActivity.finish();
        }

        @Override
        public void onFileUnZipSub(boolean bSuccess, String msg) {

        }

        @Override
        public void onFileZipOpenFile(String msg) {
            prepareOpenFile(msg);
        }

        @Override
        public void onFileZipListCancel() {
            // Cancelling a zip listing behaves like Back: it leaves selection mode or finishes the
            // activity.
            upLevel();
        }

        @Override
        public void onFileDeleteStart() {
            bIsDeleteing = true;
        }

        @Override
        public void onFileZip(boolean bSuccess, String msg) {
            Intent mData = new Intent();
            mData.putExtra("zip_filepath", msg);
            mActivity.setResult(FileGlobal.resultCodeDoZipFile, mData);
            mActivity.finish();
        }

        @Override
        public void onFileRenameOk(String path)
        {

            Intent mData = new Intent();
            File oldFile = new File(path);
            // The caller receives the renamed file's parent folder, not the file itself.
            mData.putExtra("rename_filepath", oldFile.getParent());
            mActivity.setResult(FileGlobal.resultCodeRename, mData);
            mActivity.finish();
        }

        @Override
        public void onFileOperateDone(String msg)
        {
            // Putting the last keyword back into the search view and submitting it refreshes the
            // results after the operation.
            if (searchView !=  null)
                searchView.setQuery(mKeyWord, true);
            if (bIsDeleteing)
            {
                // After a delete the activity's result is set to RESULT_CODE_SEARCH_DELETE, but
                // the activity is not finished.
                mActivity.setResult(FileGlobal.RESULT_CODE_SEARCH_DELETE);
                bIsDeleteing = false;
            }
        }

        @Override
        public void onFileNewOk(String path) {

        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {

    }

    /**
     * Lets the pinned header follow the section of the first visible row as the list scrolls.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount)
    {
        if (view instanceof PinnedHeaderListView)
        {
            ((PinnedHeaderListView)view).configureHeaderView(firstVisibleItem);
        }
    }

    /**
     * Returns true when it only left selection mode. Otherwise it finishes the activity and
     * returns false, as it also does when no activity is attached.
     */
    public boolean upLevel()
    {
        boolean bRet = false;
        if(mActivity != null)
        {
            if (bIsSelMode)
            {
                bIsSelMode = false;
                selAllList(false);
                outMultiSelMode(true);
                mCheckedCount = 0;
                mFBListAdapter.setIsMulSelect(bIsSelMode);
                mFBListAdapter.notifyDataSetChanged();
                bRet = true;
            }
            else
                mActivity.finish();
        }
        return bRet;
    }
    /**
     * Relies on searchView having been set in onCreateView, which runs before the options menu is
     * created.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        searchView.onActionViewExpanded();
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bRet = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                upLevel();
                bRet = true;
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    /**
     * Applies the search view's colour, hint and listeners on each menu preparation. Closing the
     * search view outside selection mode finishes the activity.
     */
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        if (searchView != null) {
            setSearchViewAttr(searchView);
            searchView.setQueryHint(getString(R.string.File_GlobalSearch));
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {

                    if (!bIsSelMode)
                        mActivity.finish();

                    return false;

                }
            });

            if (mTypeMode == FileGlobal.fTypeMode.FB_GLOBALSEARCH && !bIsSelMode)
                searchView.onActionViewExpanded();
        }
    }
}
