package com.lenovo.Picture;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lenovo.FileBrowser.FileHintForSdRootSelect;

/**
 * Full-screen picture viewer. It holds one PictureFragment, which reads this activity's intent
 * ("image_sel_pos", "image_can_delete") and sets its result ("delete_pic_pos_list").
 */
public class ImageViewActivity extends Activity {
    private static final String FRAGMENT_TAG = "picture";
    private PictureFragment mPictureFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        PictureUtil.screenWidth = dm.widthPixels;
        PictureUtil.screenHeight = dm.heightPixels;

        FragmentManager fm = getFragmentManager();
        mPictureFragment = (PictureFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (mPictureFragment == null) {
            mPictureFragment = new PictureFragment();
            fm.beginTransaction().add(android.R.id.content, mPictureFragment, FRAGMENT_TAG).commit();
        }
    }

    /**
     * The SD-card access hint starts its requests (overlay permission, volume access) from this
     * activity; their results belong to the fragment that showed the hint.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FileHintForSdRootSelect.REQUEST_CODE_ADD_ALERT_WINDOW
                || requestCode == FileHintForSdRootSelect.REQUEST_CODE_N_CREATE_ACCESS) {
            if (mPictureFragment != null) {
                mPictureFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
