/*
 * Keeps an in-memory map from each installed package name to its version code, stored as a string.
 * The constructor registers a receiver for package added, changed and removed broadcasts on the
 * application context. It then starts a worker thread that rebuilds the map from the package
 * manager, and bIsInitOver turns true once that first load returns. After that, broadcasts keep
 * the map current by putting or removing single entries, and every write holds the map's own lock.
 * freeCache unregisters the receiver when the owner is done with the object.
 */
package com.lenovo.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import java.util.HashMap;
import java.util.List;

public class FBInstallAppInfo {

	private FBInstallAppInfo mFBInstallAppInfo = null;
	private Handler mHandler;
	private Context mContext = null;
	private PackageManager mPackageManager ;
	private HashMap<String, String> mInstallListMap = null;
	private boolean bIsCancel = false;
	private boolean bIsGetOver = false;
	private BroadcastReceiver mPackageReceiver ;
	public FBInstallAppInfo(Context context){
		// The application context is kept so that registering here and unregistering in freeRes
		// use the same context.
		mContext = context.getApplicationContext();
		mPackageManager = mContext.getPackageManager();
		mInstallListMap = new HashMap<String, String>();
		
		mPackageReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				onBroadcastReceive(intent);
			}
		};
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		iFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		iFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a package: URI, so without this data scheme the filter would
		// match none of them.
		iFilter.addDataScheme("package");
		mContext.registerReceiver(mPackageReceiver, iFilter);
		
		// The initial scan runs off the calling thread; until it finishes, the map may be empty or
		// only partly filled.
		FBLoadInstallAppInfoThread loadAppInfoThread = new FBLoadInstallAppInfoThread();
		loadAppInfoThread.start();
	}
	
	/**
	 * This is an instance method: it lazily builds one further FBInstallAppInfo, caches it in this
	 * object's field and returns that same object on later calls; that object registers its own
	 * receiver and starts its own load thread.
	 */
	public FBInstallAppInfo newInstance(Context context){
		if(null == mFBInstallAppInfo){
			mFBInstallAppInfo = new FBInstallAppInfo(context);
		}
		
		return mFBInstallAppInfo;
	}
	
	public void freeCache(){
		freeRes();
	}
	

	/**
	 * The package name is the URI's scheme-specific part. Added and changed packages are looked up
	 * again so the stored version code is current; if a lookup throws, the exception is swallowed
	 * and the map is left unchanged.
	 */
	protected void onBroadcastReceive(Intent pIntent) {
		String action = pIntent.getAction();
		Uri uri = pIntent.getData();
		
		LogUtils.d("FileBrowser", "onBroadcastReceive action = " + action);
		if(uri != null){
			String packageName = uri.getSchemeSpecificPart();
			if(packageName == null){
				return ;
			}
			
			LogUtils.d("FileBrowser", "onBroadcastReceive packageName = " + packageName);
			if(action.equals(Intent.ACTION_PACKAGE_ADDED)
					|| action.equals(Intent.ACTION_PACKAGE_CHANGED)){
				PackageInfo info = null;
				try {
					if(mPackageManager != null){
						info = mPackageManager.getPackageInfo(packageName, 0);
						if(info != null){
							synchronized(mInstallListMap){
								mInstallListMap.put(info.packageName, String.valueOf(info.versionCode));
							}
						}
					}
				} catch (Exception e) {
				}
			}else if(action.equals(Intent.ACTION_PACKAGE_REMOVED)){
				synchronized(mInstallListMap){
					mInstallListMap.remove(packageName);
				}
			}
		} 
	}
	
	/**
	 * Frees a cached instance from newInstance first, then unregisters this receiver; any
	 * exception, such as unregistering a second time, is swallowed.
	 */
	private void freeRes(){
		try {
			if(mFBInstallAppInfo != null && mFBInstallAppInfo != this){
				mFBInstallAppInfo.freeRes();
			}
			if(mPackageReceiver != null){
				mContext.unregisterReceiver(mPackageReceiver);
			}
			
			mFBInstallAppInfo = null;
		} catch (Exception e) {
		}
	}
	
	public void setCancel(boolean bCancel){
		bIsCancel = bCancel;
	}
	
	/**
	 * The package list is fetched before the lock is taken; clearing and refilling happen in one
	 * locked block, so a reader that also locks the map sees either the old set or the complete
	 * new one.
	 */
	public void loadInstallAppInfomation() {
		List<PackageInfo> ayAppPackageInfoList = null;
		ayAppPackageInfoList = mPackageManager.getInstalledPackages(0);
		synchronized(mInstallListMap){
			mInstallListMap.clear();
			LogUtils.d("FileBrowser", "loadInstallAppInfomation begin");
			
			final int size = ayAppPackageInfoList.size();
			for(int i = 0; i < size; i++){
				PackageInfo packageInfo = ayAppPackageInfoList.get(i);
				if(packageInfo.packageName != null){
					mInstallListMap.put(packageInfo.packageName, String.valueOf(packageInfo.versionCode));
				}
			}
		}
		LogUtils.d("FileBrowser", "loadInstallAppInfomation end");
	}
	
	public class FBLoadInstallAppInfoThread extends Thread{
		@Override
		public void start() {
			super.start();
		}
		
		@Override
		public void run() {
			super.run();
			loadInstallAppInfomation();
			// Set only after the load returns; it stays false if the load throws.
			bIsGetOver = true;
		}
	}
	
	public boolean bIsInitOver(){
		return bIsGetOver;
	}
	
	/**
	 * Returns the live map, not a copy; readers should synchronize on it, because the loader
	 * thread and the broadcasts modify it.
	 */
	public HashMap<String, String> getInstallAppMap(){
		return mInstallListMap;
	}
	
}
