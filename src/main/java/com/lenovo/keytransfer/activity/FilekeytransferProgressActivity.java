/*
 * Hosts the one-click transfer flow in a single content frame. It first shows the storage
 * selection fragment. Once a destination root is chosen, it shows the transfer progress fragment,
 * which receives that root as an argument. The back key and the action bar home button both go to
 * whichever of the two fragments is current, and that fragment decides what back means. For its
 * lifetime the activity keeps a mount receiver and the shared settings cache, closes itself when a
 * mount event has no mount point, and records the size and time of the last transfer.
 */
package com.lenovo.keytransfer.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;
import android.widget.Toolbar;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.MountReceiver;
import com.lenovo.common.util.Util;

/**
 * one-click transmission Progress main activity
 *
 */
public class FilekeytransferProgressActivity extends Activity implements MountReceiver.MountListener {
	private ActionBar mActionBar;
	private Fragment mFragment = null;
	private MountReceiver mMountReceiver = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filekeytransferprogress_activity);
		// Registered here and unregistered in onDestroy; mount events arrive at
		// onMountStateChangeReceiver.
		mMountReceiver = Util.registerSdcardStatusReceiver(this, this);
		// Creates the shared settings object that setLastInfo writes through FileGlobal.mSETTING;
		// it is freed again in onDestroy.
		FileGlobal.SettingFactory.newInstance(this);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setActionBar(toolbar);
		}
		initActionbar();
		gotoStorageSelecetFragment();
	}

    private void initActionbar(){
        mActionBar = getActionBar();
        if(mActionBar!=null){
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

	/**
	 * goto the Storage select fragment
	 */
	public void gotoStorageSelecetFragment() {
		mFragment = new FilekeytransferStorageSelFragment();
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, mFragment).commit();
	}

	/**
	 * The root path travels as a fragment argument because the progress fragment reads it in
	 * onAttach, before its view exists.
	 */
	public void gotoTransferProgressFragment(String root) {
		mFragment = new FilekeytransferProgressFragment();
		Bundle bundle = new Bundle();
		bundle.putString(FilekeytransferProgressFragment.ARG_KEY_ROOT_PATH,root);
		mFragment.setArguments(bundle);
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, mFragment)
		.commit();

	}

	private long firstClick;
	/**
	 * Returns true for every key, so key-up events never reach default handling. Only a
	 * non-repeated back key does anything, and a press ignored as too quick also clears the
	 * timestamp, so a third quick press counts again.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
    		// a second back press within 200 ms is ignored
    		if (firstClick != 0 && (System.currentTimeMillis() - firstClick) < 200) {
    			firstClick = 0;
    		} else {
    			firstClick = System.currentTimeMillis();
        		back();
    		}
        }
		return true;
	}

	/**
	 * Zero or negative sizes leave the previous record untouched, so an empty transfer does not
	 * overwrite the last size and time.
	 */
	public void setLastInfo(long size) {
		if (size > 0) {
			FileGlobal.mSETTING.setLastKeyTransferSize(size);
			FileGlobal.mSETTING.setLastKeyTransferTime(System.currentTimeMillis());
		}
	}

	public void onDestroy() {
		super.onDestroy();
		Util.unregisterSdcardStatusReceiver(this, mMountReceiver, this);
		FileGlobal.SettingFactory.freeCache();
	}

	@Override
	public void onMountStateChangeReceiver(String action, String mountPoint, Intent intent) {
		if (TextUtils.isEmpty(mountPoint)) {
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 45:
				if (resultCode == Activity.RESULT_OK) {
				    Uri uri = data.getData();

					Toast.makeText(this, R.string.sd_root_permission_tip3, Toast.LENGTH_LONG).show();
					// Keeps only the read and write grant bits returned with the result, the only
					// flags takePersistableUriPermission accepts.
					int takeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
					getContentResolver().takePersistableUriPermission(uri, takeFlags);
				}
				break;
			default:
				break;
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				back();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * mFragment holds the last fragment placed in the frame, so the check reaches the screen on
	 * view; any other value does nothing.
	 */
	private void back() {
    	if (mFragment instanceof FilekeytransferStorageSelFragment) {						
			((FilekeytransferStorageSelFragment) mFragment).back();
		} else if (mFragment instanceof FilekeytransferProgressFragment) {
			((FilekeytransferProgressFragment) mFragment).back();;
		}		
	}
	
}
