/*
 * Hosts a FileSettingFragment under a toolbar-backed action bar. onCreate installs the toolbar,
 * puts the fragment into the fileset_fragment container, then titles the bar from the "from"
 * extra. The home/up button just finishes the activity.
 */
package com.lenovo.FileBrowser.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toolbar;

import com.lenovo.FileBrowser.R;

public class FileSettingActivity extends Activity {
    
    private ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fileset_activity);
        Toolbar toolbar = (Toolbar)findViewById(com.lenovo.FileBrowser.R.id.toolbar);
        // initActionBar reads getActionBar(), so the toolbar has to be installed before it runs.
        setActionBar(toolbar);
        initViews();
        initActionBar();
    }

    private void initActionBar() {
    	mActionBar = getActionBar();
    	if(mActionBar != null) {
    		Bundle bd = getIntent().getExtras();
    		boolean isFromOther = false;
    		if(bd != null) {
    			// getBoolean returns false for a missing key, so an intent without "from" gets the
    			// app-name title.
    			isFromOther = bd.getBoolean("from");
    		}
    		if(isFromOther) {
    			mActionBar.setTitle(R.string.File_set);
    		}else {
    			mActionBar.setTitle(R.string.app_name);
    		}
    		mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    	}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}


    
	private void initViews() {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		FileSettingFragment indexFragment = new FileSettingFragment();
		// replace, not add: when onCreate runs again after recreation, any fragment already in the
		// container is swapped out instead of a second one being stacked on it.
		fragmentTransaction.replace(R.id.fileset_fragment, indexFragment);
		fragmentTransaction.commit();
	}
}
