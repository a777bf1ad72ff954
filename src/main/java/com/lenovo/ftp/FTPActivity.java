/*
 * Hosts the FTP screen: it inflates the layout, installs its toolbar as the action bar, looks up
 * the FTP list fragment and titles the bar. The back key and the home button both finish the
 * activity. When the location permission is granted, it opens the system location settings.
 */
package com.lenovo.ftp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toolbar;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.Util;

public class FTPActivity extends Activity {
	private ActionBar mActionBar;

	private FTPFragment mFTPFragment;

	private long firstClick= 0L;

	/**
	 * The toolbar must become the action bar before initActionBar runs, or getActionBar() would
	 * not return the toolbar's bar to title.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.d("FileBrowser", "FTPActivity onCreate ");
		setContentView(R.layout.ftp_activity);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setActionBar(toolbar);
		
		initCom();
		initActionBar();
	}

	private void initCom() {
		mFTPFragment = (FTPFragment) getFragmentManager().findFragmentById(R.id.ftp_list);
	}

	private void initActionBar() {
		mActionBar = getActionBar();
		if (mActionBar != null) {
			mActionBar.setTitle(R.string.file_ftp);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayOptions(
				ActionBar.DISPLAY_HOME_AS_UP
			| ActionBar.DISPLAY_SHOW_TITLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isMatched = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				isMatched = true;
				// A second back press within 200 ms is swallowed.
				if (this.firstClick == 0L || System.currentTimeMillis() - this.firstClick >= 200L) {
					LogUtils.d("FileBrowser", "onKeyUp enter");
					boolean detailResult = true;
					firstClick= System.currentTimeMillis();
					if (detailResult) {
						finish();
					}
				}
				else {
					firstClick= 0L;
				}
			}
		}
		if (!isMatched) {
			return false;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isMatched = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			isMatched = true;
			break;
		}
		if (isMatched) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull
			String[] permissions, @NonNull  int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode) {
		case Util.REQUEST_CODE_LOCATION_PERMISSION:
			if (grantResults.length > 0) {
				int result = grantResults[0];
				if (result == PackageManager.PERMISSION_GRANTED) {
					Util.startLocationSettings(this);
				}
			}
			break;
		default:
			break;
		}
	}
}
