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

    private static final int PINNED_HEADER_GONE = 0;
    private static final int PINNED_HEADER_VISIBLE = 1;
    private static final int PINNED_HEADER_PUSHED_UP = 2;
    private static final int MAX_ALPHA = 255;

    private View mHeaderView;
    private boolean mHeaderViewVisible;
    private int mHeaderViewWidth;
    private int mHeaderViewHeight;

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
        mHeaderView = view;
        if (mHeaderView != null) {
            setFadingEdgeLength(0);
        } else {
            mHeaderViewVisible = false;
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
        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mHeaderView != null) {
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    public void configureHeaderView(int position) {
        PinnedHeaderAdapter adapter = getPinnedHeaderAdapter();
        if (mHeaderView == null || adapter == null) {
            mHeaderViewVisible = false;
            return;
        }

        int state = adapter.getPinnedHeaderState(position);
        switch (state) {
            case PINNED_HEADER_VISIBLE:
                adapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);
                if (mHeaderView.getTop() != 0) {
                    mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
                }
                mHeaderViewVisible = true;
                break;
            case PINNED_HEADER_PUSHED_UP: {
                // The header slides up with the bottom of the group's last row and fades as it
                // goes.
                View firstView = getChildAt(0);
                int y = 0;
                int alpha = MAX_ALPHA;
                if (firstView != null) {
                    int bottom = firstView.getBottom();
                    int headerHeight = mHeaderView.getHeight();
                    if (headerHeight > 0 && bottom < headerHeight) {
                        y = bottom - headerHeight;
                        alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
                    }
                }
                adapter.configurePinnedHeader(mHeaderView, position, alpha);
                if (mHeaderView.getTop() != y) {
                    mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
                }
                mHeaderViewVisible = true;
                break;
            }
            case PINNED_HEADER_GONE:
            default:
                mHeaderViewVisible = false;
                break;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible && mHeaderView != null) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }
}
