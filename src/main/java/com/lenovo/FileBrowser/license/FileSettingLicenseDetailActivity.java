/*
 * Shows one license text. The title extra sets the action bar title and, through
 * FileGlobal.LICENSE_MAP, names an asset file under license/ whose contents fill the text view.
 * initActionBar reads the title once during onCreate. onStart reads it again and reloads the asset
 * each time the screen becomes visible.
 */
package com.lenovo.FileBrowser.license;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toolbar;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;

public class FileSettingLicenseDetailActivity extends Activity {

	private TextView mTextView;
	private ActionBar mActionBar;

	private static final String TITLE = "title";
	
	private static final String PATH = "license/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_detail_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar);
		initViews();
		initActionBar();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The text stays empty when there is no intent or no title extra, or when reading fails;
		// the IOException is only printed.
		String data = "";
		Intent it = getIntent();
		if (it != null) {
			String value = it.getStringExtra(TITLE);
			if (value != null) {
				try {
					data = getData(value);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		mTextView.setText(data);
	}

	private void initActionBar() {
		mActionBar = getActionBar();
		if (null != mActionBar) {
			// A missing title extra leaves the action bar title blank.
			String title = "";
			Intent it = getIntent();
			if (it != null) {
				String value = it.getStringExtra(TITLE);
				if (value != null) {
					title = value;
				}
			}
			mActionBar.setTitle(title);
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void initViews() {
		mTextView = (TextView) findViewById(R.id.license_detail_text);
	}

	/**
	 * A title mapped to, say, gpl.txt opens asset license/gpl.txt and returns its whole contents.
	 * An unmapped title returns an empty string without touching the assets.
	 */
	private String getData(String title) throws IOException {
		String text = "";
		String file = FileGlobal.LICENSE_MAP.get(title);
		if (file != null) {
			AssetManager assetManager = getAssets();
			
			InputStream inputStream = assetManager.open(PATH + file);
			text = FileUtil.readFileToString(inputStream);
		}
		return text;
	}

}
