/*
 * Shows a screen that hosts a FileSettingAboutFragment under a toolbar used as the action bar.
 * onCreate inflates the layout, installs the toolbar, adds the fragment, then titles the bar and
 * enables its up arrow; pressing up closes the activity.
 */
package com.lenovo.about;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toolbar;

import com.lenovo.FileBrowser.R;

public class FileSettingAbout extends Activity {
    private ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fileset_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must become the action bar before initActionBar runs, because getActionBar
        // there returns the bar built from it.
        setActionBar(toolbar);
        initViews();
        initActionBar();
    }

    private void initActionBar() {
        mActionBar = getActionBar();
        // getActionBar can return null, in which case the title and up arrow are simply left
        // unset.
        if (null != mActionBar) {
            mActionBar.setTitle(R.string.File_About);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The up arrow arrives as android.R.id.home because DISPLAY_HOME_AS_UP is set, and it
            // ends the activity.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void initViews() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        FileSettingAboutFragment fragment = new FileSettingAboutFragment();
        // replace runs on every onCreate, so after a recreation any restored fragment in the
        // container is swapped for a fresh one.
        fragmentTransaction.replace(R.id.fileset_fragment, fragment);
        fragmentTransaction.commit();

    }
}
