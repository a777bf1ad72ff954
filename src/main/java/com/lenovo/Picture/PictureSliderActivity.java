/*
 * Runs a timed slide show: onCreate picks the start position from the intent extra, or from saved
 * state when recreated, resets it to 0 if out of range and shows that picture. onResume schedules
 * mNextRunnable, which moves to the next picture and then posts itself again. onPause removes it,
 * so slides change only while the activity is in front. The position is saved so a recreated
 * activity resumes on the same picture.
 */
package com.lenovo.Picture;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lenovo.common.models.ImageModel;

/**
 * Slide show over PictureUtil.imageFileList, starting at the "image_sel_pos" extra. Each picture
 * stays SLIDE_INTERVAL ms, then the next one follows, going round to the first after the last.
 * A tap ends the show.
 */
public class PictureSliderActivity extends Activity {
    private static final long SLIDE_INTERVAL = 3000;

    private ImageView mImageView;
    private ImageModel mImageModel;
    private int mPos = 0;
    private final Handler mHandler = new Handler();

    private final Runnable mNextRunnable = new Runnable() {
        @Override
        public void run() {
            int count = PictureUtil.imageFileList.size();
            if (count > 0) {
                // The modulo wraps to the first picture; with 5 pictures at position 4, (4 + 1) %
                // 5 = 0.
                mPos = (mPos + 1) % count;
                showPicture();
            }
            // Reposts even when the list is empty, so the loop keeps going until onPause removes
            // it.
            mHandler.postDelayed(this, SLIDE_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mImageView = new ImageView(this);
        mImageView.setBackgroundColor(Color.BLACK);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(mImageView);
        mImageModel = new ImageModel(this);
        mPos = getIntent().getIntExtra("image_sel_pos", 0);
        if (savedInstanceState != null) {
            // Saved state wins over the extra, so recreation resumes on the picture then shown.
            mPos = savedInstanceState.getInt("image_sel_pos", mPos);
        }
        // Guards against a list that has shrunk since the position was chosen.
        if (mPos < 0 || mPos >= PictureUtil.imageFileList.size()) {
            mPos = 0;
        }
        // With no pictures, get(0) in showPicture would throw, so the activity closes first.
        if (PictureUtil.imageFileList.isEmpty()) {
            finish();
            return;
        }
        showPicture();
    }

    private void showPicture() {
        mImageModel.loadImage(PictureUtil.imageFileList.get(mPos), mImageView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler.postDelayed(mNextRunnable, SLIDE_INTERVAL);
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacks(mNextRunnable);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("image_sel_pos", mPos);
    }
}
