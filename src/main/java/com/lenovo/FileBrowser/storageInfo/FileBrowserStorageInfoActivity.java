/*
 * Shows storage usage as tabbed pages: a ViewPager backed by StorageFragmentAdapter, with a
 * TabLayout above it. updateViewPager queries StorageInfoModel and rebuilds the tabs and pages. It
 * runs at creation, on media mount and unmount broadcasts, and on OTG attach and detach. Selecting
 * an OTG page asks for USB permission. A one-key clean menu item appears only when some activity
 * handles the file-clean action. Both receivers are registered in onCreate and released in
 * onDestroy.
 */
package com.lenovo.FileBrowser.storageInfo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import com.lenovo.FileBrowser.R;
import com.lenovo.categorybrowser.HomeListItem;
import com.lenovo.common.models.StorageInfoModel;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgBrocastRegister;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgManager;
import com.lenovo.track.TrackManager;

import java.util.List;

import lenovo.support.design.widget.TabLayout;
import lenovo.support.v7.view.ViewPager;

public class FileBrowserStorageInfoActivity extends Activity
{
	public static final String KEY_STORAGE_TYPE = "type";
	/**
	 * Time of the last back press that finished the activity; used by onKeyUp to ignore a quick
	 * repeat.
	 */
	private long firstClick = 0;
	private ViewPager mViewPager;
	private TabLayout mTabLayout;
	private StorageFragmentAdapter adapter;
	private MenuItem mMenu;
	private OtgBrocastRegister mOtgReceiverRegister;
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storage);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setActionBar(toolbar);
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(getString(R.string.File_StorageInfo));
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mTabLayout = (TabLayout) findViewById(R.id.tabs);
		adapter = new StorageFragmentAdapter(getFragmentManager());
		mViewPager.setAdapter(adapter);
		mTabLayout.setupWithViewPager(mViewPager);
		mTabLayout.setTabsFromPagerAdapter(adapter);
		mViewPager.addOnPageChangeListener(mPageChangeListener);
		
		// Runs only after the adapter and the tab layout are in place, since its callback writes
		// to both.
		updateViewPager();
		registerSDlistener();
		registerOtgReceiver();
	}

	ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }
        @Override
        public void onPageSelected(int i) {
        	// request OTG permission when an OTG storage page is selected
        	String storageName = mViewPager.getAdapter().getPageTitle(i).toString();
        	if(OtgManager.isUsbFilePath(storageName)) {
        		IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(FileBrowserStorageInfoActivity.this, 0);
        		IOtgDevice otgDevice = otgManager.getOtgDeviceByName(storageName);
        		// Permission is requested only for a known device that lacks it.
        		// onUsbGrantedPermission does nothing here, so granting does not rebuild the
        		// pager.
        		if(otgDevice != null && !otgManager.hasPermission(otgDevice)) {
        			otgManager.requestPermission(otgDevice);
        		}
        	}
        }
        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

	private void registerSDlistener()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount broadcasts carry a file: data URI. A filter with no data scheme would not
		// match them.
		intentFilter.addDataScheme("file");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private void unRegisterSDlistener()
	{
		unregisterReceiver(mBroadcastReceiver);
	}

	private void registerOtgReceiver() {
		mOtgReceiverRegister = new OtgBrocastRegister(this);
		mOtgReceiverRegister.setOtgStateListener(new OtgBrocastRegister.OtgStateListener(){

			@Override
			public void onUsbAttached() {
				updateViewPager();
			}

			@Override
			public void onUsbDetached() {
				updateViewPager();
			}

			@Override
			public void onUsbGrantedPermission() {
			}
			
			
		});
		mOtgReceiverRegister.resisterOtgReceiver();
	}
    
	private boolean isCleanEnable() {
		boolean handled = false;
		Intent intent = new Intent();
		intent.setAction("com.lenovo.security.action.fileclean");
		// resolveActivity returns null when no installed activity handles the action, which hides
		// the clean item.
		if (getPackageManager().resolveActivity(intent, 0) != null) {
			handled = true;
		}
		return handled;
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only when the clean action resolves. onPrepareOptionsMenu handles
		// the missing item through its null check.
		if(isCleanEnable()) getMenuInflater().inflate(R.menu.onkey_transfer_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mMenu = menu.findItem(R.id.onkey_bottom_item);
		if(mMenu != null) {
			mMenu.setTitle(R.string.File_CleanOneKey);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent;
		switch (item.getItemId()){
			case android.R.id.home:
				finish();
				break;
			case R.id.onkey_bottom_item:
				//start the security app's file cleaning screen
				intent = new Intent();
				intent.putExtra("need_scan", true);
				intent.setAction("com.lenovo.security.action.fileclean");
				// The action is resolved again at tap time, so startActivity is never called when
				// no handler exists. It is tracked only when an activity actually starts.
				if (getPackageManager().resolveActivity(intent, 0) != null) {
					startActivity(intent);
					TrackManager.track(this, "StorageInfo", "cleanDevice", 1);
				}
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		unRegisterSDlistener();
		// mOtgReceiverRegister is always created in onCreate, so it is set here.
		mOtgReceiverRegister.unRegisterOtgReceiver();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			boolean detailResult = true;
			// a second back press within 200 ms is ignored
			if (firstClick != 0 && System.currentTimeMillis() - firstClick < 200) {
				firstClick = 0;
			} else {
				firstClick = System.currentTimeMillis();
				if (detailResult) {
					finish();
				}
			}
		} else {
			// Returning false lets any other key take its default handling.
			handled = false;
		}
		return handled;
	}
	
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED) || 
					action.equals(Intent.ACTION_MEDIA_UNMOUNTED) ||
					action.equals(Intent.ACTION_MEDIA_EJECT) ||
					action.equals(Intent.ACTION_MEDIA_REMOVED)){
				updateViewPager();
			}
		}
	};

	/**
	 * Builds a new StorageInfoModel for each query. Tab and adapter changes are posted with
	 * runOnUiThread so they happen on the main thread.
	 */
	public void updateViewPager() {
		StorageInfoModel storageInfoModel = new StorageInfoModel(this); 
		storageInfoModel.queryStorageInfo(new StorageInfoModel.StorageInfoListener() {
			
			@Override
			public void finish(final List<HomeListItem> storageInfos) {
				// A null or empty result leaves the current tabs and pages unchanged.
				if (storageInfos != null && storageInfos.size() > 0) {
				 runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mTabLayout.removeAllTabs();
						// The current page is read before the rebuild and restored only if it is
						// still in range. For example, index 2 is not restored when a removal
						// leaves two storages.
						int curItem = mViewPager.getCurrentItem();
						for(HomeListItem homeListItem : storageInfos){
							mTabLayout.addTab(mTabLayout.newTab().setText(homeListItem.getText()));
						}
						// The tab row is hidden when there is a single storage, and that page
						// alone is shown.
						if(storageInfos.size() > 1){
							mTabLayout.setVisibility(View.VISIBLE);
						}else{
							mTabLayout.setVisibility(View.GONE);
						}
						
						adapter.notifyDataSetChanged(storageInfos);
						if(curItem < storageInfos.size()){
							mViewPager.setCurrentItem(curItem);
						}
					}
				});
				}
			}
		});
	}

}
