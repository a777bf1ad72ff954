package com.lenovo.FileBrowser.SortMode.View;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that draws a group header pinned over its top edge. The adapter says, for the
 * first visible position, whether the header is gone (0), shown (1) or pushed up by the next
 * group's first row (2), and fills in the header's text. The owner calls configureHeaderView
 * with the first visible position whenever the list scrolls.
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter {
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    private final PinnedHeader mHeader = new PinnedHeader();

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The view drawn as the pinned header; null switches the pinned header off.
     */
    public void setPinnedHeaderView(View view) {
        mHeader.setView(view);
        if (view != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    private PinnedHeaderAdapter getPinnedHeaderAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeader.view != null) {
            measureChild(mHeader.view, widthMeasureSpec, heightMeasureSpec);
            mHeader.measured();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mHeader.view != null) {
            mHeader.layout();
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    public void configureHeaderView(int position) {
        PinnedHeaderAdapter adapter = getPinnedHeaderAdapter();
        if (mHeader.view == null || adapter == null) {
            mHeader.visible = false;
            return;
        }
        int alpha = mHeader.place(adapter.getPinnedHeaderState(position), getChildAt(0));
        if (alpha >= 0) {
            adapter.configurePinnedHeader(mHeader.view, position, alpha);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeader.visible && mHeader.view != null) {
            drawChild(canvas, mHeader.view, getDrawingTime());
        }
    }
}
