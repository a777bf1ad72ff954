/*
 * Acts either as the global search screen or, when started with ACTION_VIEW, as a one-shot opener
 * for the path in the intent data. In the view case onCreate finishes and hands the intent to
 * handleBundle. That method resets the path and passes it to browserto, which opens
 * FileBrowserMain for a directory and openActionFile for a file. Otherwise the toolbar becomes the
 * action bar and a search detail fragment with empty arguments fills the content frame.
 */
package com.lenovo.FileBrowser.globalSearch;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toolbar;

import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.Picture.PictureUtil;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.FileUtil;
import com.lenovo.common.util.Util;
import com.lenovo.track.TrackManager;

import java.io.File;

public class FileGlobalSearchActivity extends Activity {
	public static final String ACTION_PATH = "action_path";
	public static final String IS_ACTION_INTENT = "is_action_intent";
	private String mFilePath;
	private FileGlobal.fTypeMode mMode;
	private int position;
	private ActionBar mActionBar;
	private FileGlobalSearchDetailFragment mFileSearchDetailFragment;
	private boolean mIsActionIntent = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar);
		Intent intent = getIntent();
		String action = intent.getAction();
		// finish() only marks the activity for closing, so handleBundle still runs afterwards and
		// launches the target from this activity, which never shows its own content.
		if (Intent.ACTION_VIEW.equals(action)) {
			finish();
			handleBundle(intent);
		} else {
			initActionbar();
			getFragment();
			TrackManager.track(this, "GlobalSearch", "startGlobalSearch", 1);
		}
	}

	/**
	 * The whole data URI string, scheme included, goes through Util.resetCommonPath before
	 * browserto; a missing or empty URI is only logged.
	 */
	private void handleBundle(Intent intent) {
		String path = null;
		if (intent.getData() != null) {
			path = intent.getData().toString();
		}
		if (TextUtils.isEmpty(path)) {
			Log.v("FileBrowser", "handleIntent intent uri path == null");
		} else {
		String resetPath = Util.resetCommonPath(this, path);
		browserto(resetPath);
		}

	}

	private void browserto(String path) {
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.isDirectory()) {
				Intent intent2 = new Intent(FileGlobalSearchActivity.this, FileBrowserMain.class);
				// The chosen directory travels under the select_path key, and the browser starts
				// in a new task.
				intent2.putExtra("select_path", path);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent2);
			} else {
				openActionFile(path);
			}
		}
	}

	public void openActionFile(String filePath) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// The MIME type is taken from the path before any prefix is added below.
		String mimetype = FileStr.getMimeType(this, filePath);
		// Paths outside /mnt and /storage gain a /mnt prefix, so /sdcard/a.txt becomes
		// /mnt/sdcard/a.txt while /storage/emulated/0/a.txt is kept.
		if (!filePath.startsWith("/mnt") && !filePath.startsWith("/storage")) {
			filePath = "/mnt" + filePath;
		}
		Uri uri = FileUtil.getUriToSend(filePath, this);
		// Images go to the picture viewer with the prefixed path. Other types are sent as
		// ACTION_VIEW with the URI and MIME type, and a toast appears when no app can handle them.
		if (FileStr.isImageFile(mimetype)) {
			PictureUtil.startImageViewActivity(this, filePath,0,true);
		} else {
			intent.setDataAndType(uri, mimetype);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Util.ToastFactory.getToast(this, R.string.File_NoSuitableProgramToOpen);
			}
		}
	}

	private void initActionbar() {
		mActionBar = getActionBar();
		if (null != mActionBar) {
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
		}
	}

	private void getFragment() {
		mFileSearchDetailFragment = new FileGlobalSearchDetailFragment();
		Bundle bundle = new Bundle();
		mFileSearchDetailFragment.setArguments(bundle);
		FragmentManager fragmentManager = this.getFragmentManager();
		fragmentManager.beginTransaction()
				.add(R.id.content_frame, mFileSearchDetailFragment).commit();
	}
}
