/*
 * Shows the same category page as a Fragment that wires the views itself in initCom after
 * inflating them in onCreateView. A tile tap looks up its category by tag, opens
 * FileGlobalSearchActivity with that mode using request code 0, and onActivityResult refreshes the
 * counts when that screen returns. A Handler built in initCom receives messages from
 * updateSdCardState and can send the activity back to the home list; bIsDetached makes it drop
 * messages after detach. Select-directory mode, set from FileGlobal or setSelDirMode and applied
 * in onResume, disables all tiles.
 */
package com.lenovo.FileBrowser.category;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.globalSearch.FileGlobalSearchActivity;
import com.lenovo.categorybrowser.CategoryWorkerFactory;
import com.lenovo.common.ui.BaseFragment;
import com.lenovo.common.ui.LinearLayoutCategory;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileOperation;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.Util;

public class FileCategoryListFragment extends Fragment {

	private Activity mActivity;
	/**
	 * Stays null if the host activity does not implement the interface.
	 */
	private BaseFragment.FileBrowserInterface mFileBrowserInterface;

	private Handler mHandler;
	private View mView;
	/**
	 * Starts as FB_CARD and is replaced by the tapped tile's type; a tag with no match keeps the
	 * previous value.
	 */
	private FileGlobal.fTypeMode mMode = FileGlobal.fTypeMode.FB_CARD; 
	/**
	 * Checked by the Handler to decide whether a card removal should leave this page.
	 */
	private String mMountPath = null;

	private LinearLayoutCategory[] mLinearLayout;
	private TextView[] mTextViewNum;
	private TextView[] mTextViewNewFile;
	/**
	 * Tag names for the six tiles, in the same order as FileListType, so index j in one array
	 * matches index j in the other.
	 */
	static final String[] FileListName = {"image",
			"audio",
			"video",
			"compression",
			"app",
			"doc"};

	static final FileGlobal.fTypeMode[] FileListType = {
		FileGlobal.fTypeMode.FB_IMAGE,
		FileGlobal.fTypeMode.FB_MUSIC,
		FileGlobal.fTypeMode.FB_VIDEO,
		FileGlobal.fTypeMode.FB_COMPRESS,
		FileGlobal.fTypeMode.FB_APP,
		FileGlobal.fTypeMode.FB_DOC};

	private boolean bIsFinishing = false;
	/**
	 * Set in onAttach and onDetach; the Handler ignores messages once this is true.
	 */
	private boolean bIsDetached = false;
	/**
	 * Only read in onResume, so a change takes effect on the next resume.
	 */
	private boolean bIsSelDirMode = false;

	public static FileCategoryListFragment newInstance() {
		FileCategoryListFragment fragment = new FileCategoryListFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		try {
			// The cast fails with ClassCastException when the host does not implement the
			// interface; it is caught so attaching still succeeds.
			mFileBrowserInterface = (BaseFragment.FileBrowserInterface) activity;
		} catch (ClassCastException e) {
			mFileBrowserInterface = null;
			LogUtils.d("FileBrowser",
					"onAttach the activity is not implement the OnHomeListSelectedListener");
		}
		bIsDetached = false;
		LogUtils.d("FileBrowser", "FileDirListFragment onAttach");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		bIsDetached = true;
		LogUtils.d("FileBrowser", "FileDirListFragment onDetach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.category_list, container, false);
		initCom();
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-applied on each resume so the tiles stay disabled while a directory is being chosen.
		if (FileGlobal.bISGETDOWNLOADPATH || bIsSelDirMode) {
			enterSelDirMode(true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Deletes the shared temporary folder before the fragment is torn down.
		FileOperation.deleteFolder(FileGlobal.temporaryDirPath, mActivity);
		super.onDestroy();
	}

	public void setSelDirMode(boolean sel) {
		bIsSelDirMode = sel;
	}

	/**
	 * Must run after mView is inflated; it fills the view arrays and creates mHandler, and
	 * updateCategory and updateSdCardState skip their work until this has run.
	 */
	private void initCom() {

		mLinearLayout = new LinearLayoutCategory[FileListName.length];
		mTextViewNum = new TextView[FileListName.length];
		mTextViewNewFile = new TextView[FileListName.length];

		int i = 0;
		// Every tile shares linearLayoutListener and is tagged with its FileListName entry, which
		// the listener uses to find the category.
		mLinearLayout[i] = (LinearLayoutCategory) mView.findViewById(R.id.filelistpicture);
		mTextViewNum[i] = (TextView) mView.findViewById(R.id.pictureNum);
		mTextViewNewFile[i] = (TextView) mView.findViewById(R.id.pictureNewFile);
		mLinearLayout[i].setOnClickListener(linearLayoutListener);
		mLinearLayout[i].setTag(FileListName[i]);
		mLinearLayout[i].setFocusable(true);
		mLinearLayout[i].requestFocus();
		++i;
		mLinearLayout[i] = (LinearLayoutCategory) mView.findViewById(R.id.filelistmusic);
		mTextViewNum[i] = (TextView) mView.findViewById(R.id.musicNum);
		mTextViewNewFile[i] = (TextView) mView.findViewById(R.id.musicNewFile);
		mLinearLayout[i].setOnClickListener(linearLayoutListener);
		mLinearLayout[i].setTag(FileListName[i]);
		mLinearLayout[i].setFocusable(true);
		++i;
		mLinearLayout[i] = (LinearLayoutCategory) mView.findViewById(R.id.filelistvideo);
		mTextViewNum[i] = (TextView) mView.findViewById(R.id.videoNum);
		mTextViewNewFile[i] = (TextView) mView.findViewById(R.id.videoNewFile);
		mLinearLayout[i].setOnClickListener(linearLayoutListener);
		mLinearLayout[i].setTag(FileListName[i]);
		mLinearLayout[i].setFocusable(true);
		++i;
		mLinearLayout[i] = (LinearLayoutCategory) mView.findViewById(R.id.filelistzip);
		mTextViewNum[i] = (TextView) mView.findViewById(R.id.zipNum);
		mTextViewNewFile[i] = (TextView) mView.findViewById(R.id.zipNewFile);
		mLinearLayout[i].setOnClickListener(linearLayoutListener);
		mLinearLayout[i].setTag(FileListName[i]);
		mLinearLayout[i].setFocusable(true);
		++i;
		mLinearLayout[i] = (LinearLayoutCategory) mView.findViewById(R.id.filelistapp);
		mTextViewNum[i] = (TextView) mView.findViewById(R.id.appNum);
		mTextViewNewFile[i] = (TextView) mView.findViewById(R.id.appNewFile);
		mLinearLayout[i].setOnClickListener(linearLayoutListener);
		mLinearLayout[i].setTag(FileListName[i]);
		mLinearLayout[i].setFocusable(true);
		++i;
		mLinearLayout[i] = (LinearLayoutCategory) mView.findViewById(R.id.filelistdoc);
		mTextViewNum[i] = (TextView) mView.findViewById(R.id.docNum);
		mTextViewNewFile[i] = (TextView) mView.findViewById(R.id.docNewFile);
		mLinearLayout[i].setOnClickListener(linearLayoutListener);
		mLinearLayout[i].setTag(FileListName[i]);
		mLinearLayout[i].setFocusable(true);

		// Created without a Looper argument, so it is bound to the thread that runs initCom, which
		// is the UI thread here via onCreateView.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (bIsDetached == true) {
					return;
				}
				// Only messages carrying the "update_dirlist" key are handled; updateSdCardState
				// stores an empty string, which is still non-null.
				if (msg.getData().getString("update_dirlist") != null) {
					if (FileGlobal.bISGETDOWNLOADPATH) {
						enterSelDirMode(true);
					}
					LogUtils.d("FileBrowser", "FileDirListFragment bIsFinishing = " + bIsFinishing);
					// When the watched mount path is no longer mounted, the activity is sent back
					// to the card home list.
					if (bIsFinishing == false && mMountPath != null && !Util.checkExternelCardMount(getActivity(), mMountPath)) {
						((BaseFragment.FileBrowserInterface) getActivity()).OnBackToHomeList(FileGlobal.fTypeMode.FB_CARD, false);
					}
				}
			}
		};
	}

	/**
	 * True disables every tile and false enables them, through setEnabledEx.
	 */
	public void enterSelDirMode(boolean b) {
		int len = mLinearLayout.length;
		for (int i = 0; i < len; i++) {
			mLinearLayout[i].setEnabledEx(!b);
			LogUtils.d("FileBrowser", "enterSelDirMode b = " + b);
		}
	}

	private void setNewFileSizeText(TextView textView, int newFileNum){
		float textSize = 12;
		// Falls back to a new Configuration when the view is null; the null check below then skips
		// all work.
		Configuration config = textView != null ? textView.getResources().getConfiguration() : new Configuration();
		float setting = config.fontScale;
        if (textView != null) {
            if (newFileNum <= 0) {
                textView.setVisibility(View.GONE);
            } else {
                // Counts of 100 or more show "99+" at 12sp divided by a font scale of 1.0 or more,
                // e.g. 150 new files at scale 1.2 gives "99+" at 10sp; smaller counts show the
                // number at 12sp.
                if (newFileNum >= 100) {
                    if (setting >= 1.0F) {
                        textSize = textSize / setting;
                    }
                    textView.setText(String.valueOf(99) + "+");
                    textView.setTextSize(textSize);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setTextSize(textSize);
                    textView.setText(String.valueOf(newFileNum));
                    textView.setVisibility(View.VISIBLE);
                }
            }
        }
	}
	public void updateCategory() {
		// Null until initCom runs, so a call before the view exists does nothing.
		if (mTextViewNum != null) {
			final int endLoop = FileGlobal.fTypeMode.FB_DOC.ordinal();
			// Enum ordinals are mapped to 0-based view slots by subtracting FB_IMAGE's ordinal, as
			// in the tile lookups.
			for (int i = FileGlobal.fTypeMode.FB_IMAGE.ordinal(); i <= endLoop; i++) {
				int num = CategoryWorkerFactory.getListNum(i);
				String str = String.valueOf(num);
				setNumText(mTextViewNum[i-FileGlobal.fTypeMode.FB_IMAGE.ordinal()], str);
				int newfilenum = CategoryWorkerFactory.getNewFileSize(i);
				setNewFileSizeText(mTextViewNewFile[i-FileGlobal.fTypeMode.FB_IMAGE.ordinal()], newfilenum);
			}
		}
	}

	private void setNumText(TextView numTextView, String numStr) {
		if (numTextView != null && !TextUtils.isEmpty(numStr)) {
			numTextView.setText("(" + numStr + ")");
		}
	}

	private View.OnClickListener linearLayoutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof LinearLayout) {
				final String strName = (String) ((LinearLayout) v).getTag();
				final int len = FileListName.length;
				// Finds the tile's category by comparing its tag with FileListName and takes the
				// type at the same index.
				for (int j = 0; j < len; j++) {
					if (strName.equals(FileListName[j])) {
						mMode = FileListType[j];
					}
				}
				// Sets a global flag before opening the search screen in category mode.
				FileGlobal.isCategoryToDetail = true;
				Intent i = new Intent(mActivity, FileGlobalSearchActivity.class);
				i.putExtra("mode", mMode.ordinal());
				// Request code 0 makes onActivityResult refresh the counts when the search screen
				// returns.
				startActivityForResult(i, 0);
				mMountPath = null;
			}
		}
	};

	public void updateSdCardState() {
		LogUtils.d("FileBrowser", "updateSdCardState enter");
		// Does nothing before initCom has created the Handler; the work then runs later on the
		// Handler's thread.
		if (mHandler != null) {
			Bundle b = new Bundle();
			b.putString("update_dirlist", "");
			Message msg = mHandler.obtainMessage();
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Sets the list view height to the sum of its item heights and dividers.
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// An adapter-less list is left as it is.
		ListAdapter listAdapter = listView.getAdapter(); 
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		final int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) {
			// Each row is built and measured with unspecified width and height (0, 0) to get its
			// natural height.
			View listItem = listAdapter.getView(i, null, listView);
			if (listItem == null) {continue;}
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight(); 
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds one divider between each pair of rows, e.g. three rows of 50px with a 2px divider
		// give 150 + 2 * 2 = 154px.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// Any result for request code 0 refreshes the counts, whatever its resultCode.
			case 0:
				updateCategory();
				break;
		}
	}
}
