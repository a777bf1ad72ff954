/*
 * Lists the license titles kept as keys of FileGlobal.LICENSE_MAP. When one is tapped, it opens
 * FileSettingLicenseDetailActivity with that title. onCreate binds the layout, toolbar and action
 * bar, onStart fills the list, and the home button just finishes.
 */
package com.lenovo.FileBrowser.license;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.util.FileGlobal;

import java.util.ArrayList;
import java.util.List;

public class FileSettingLicenseActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private ListView mlistView;
	private ActionBar mActionBar;

	/**
	 * Must equal the extra key that FileSettingLicenseDetailActivity reads to look the title up in
	 * the same map.
	 */
	private static final String TITLE = "title";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar);
		initViews();
		initActionBar();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A fresh adapter is built on every onStart, so coming back from a detail screen rebuilds
		// the list from the current map keys.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		List<String> testList = getData();
		for (String string : testList) {
			adapter.add(string);
		}
		mlistView.setAdapter(adapter);
		mlistView.setOnItemClickListener(this);
	}
	
	private void initActionBar() {
		mActionBar = getActionBar();
		if (null != mActionBar) {
			mActionBar.setTitle(R.string.setting_about_license_title);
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

	private List<String> getData() {
		// Titles follow the map's key iteration order; an empty map gives an empty list.
		List<String> list = new ArrayList<String>(
				FileGlobal.LICENSE_MAP.keySet());
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The title is read back from the row's text1 view, the only TextView in
		// simple_list_item_1, so it is exactly the map key that was added.
		String title = (String) ((TextView) view
				.findViewById(android.R.id.text1)).getText();
		Intent it = new Intent(this, FileSettingLicenseDetailActivity.class);
		it.putExtra(TITLE, title);
		startActivity(it);
	}

	private void initViews() {
		mlistView = (ListView) findViewById(R.id.license_item);
	}

}
