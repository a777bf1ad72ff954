package com.lenovo.FileBrowser.category;

import android.graphics.Rect;
import android.view.View;

import lenovo.support.v7.widget.RecyclerView;

/**
 * Puts an even gap between grid cells: half the spacing on every side of each item, so two
 * neighbouring cells are one full spacing apart.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public SpacesItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int half = mSpace / 2;
        outRect.set(half, half, mSpace - half, mSpace - half);
    }
}
