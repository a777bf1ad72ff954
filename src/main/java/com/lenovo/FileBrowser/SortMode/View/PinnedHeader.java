package com.lenovo.FileBrowser.SortMode.View;

import android.view.View;

/**
 * The group header that PinnedHeaderListView and PinnedHeaderRecyclerView draw over their top
 * edge. The adapter says, for the first visible position, whether it is gone (0), shown (1) or
 * pushed up by the next group's first row (2).
 */
final class PinnedHeader {
    private static final int PINNED_HEADER_VISIBLE = 1;
    private static final int PINNED_HEADER_PUSHED_UP = 2;
    private static final int MAX_ALPHA = 255;

    View view;
    boolean visible;
    private int mWidth;
    private int mHeight;

    /** The view drawn as the pinned header; null switches the pinned header off. */
    void setView(View header) {
        view = header;
        if (header == null) {
            visible = false;
        }
    }

    /** Takes the header's size once its list has measured it. */
    void measured() {
        mWidth = view.getMeasuredWidth();
        mHeight = view.getMeasuredHeight();
    }

    void layout() {
        view.layout(0, 0, mWidth, mHeight);
    }

    /**
     * Places the header for the adapter's state, below the list's first child; returns the alpha
     * to fill it in with, or -1 when it is gone.
     */
    int place(int state, View firstView) {
        int y = 0;
        int alpha = MAX_ALPHA;
        if (state == PINNED_HEADER_PUSHED_UP) {
            // The header slides up with the bottom of the group's last row and fades as it goes.
            if (firstView != null) {
                int bottom = firstView.getBottom();
                int headerHeight = view.getHeight();
                if (headerHeight > 0 && bottom < headerHeight) {
                    y = bottom - headerHeight;
                    alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
                }
            }
        } else if (state != PINNED_HEADER_VISIBLE) {
            visible = false;
            return -1;
        }
        if (view.getTop() != y) {
            view.layout(0, y, mWidth, mHeight + y);
        }
        visible = true;
        return alpha;
    }
}
