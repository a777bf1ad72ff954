/*
 * Stand-in for the device maker's fork of the Android support library (package lenovo.support),
 * which is not served. This class hands on to android.support.v7.widget.RecyclerView 28.0.0;
 * nested types (Adapter, ViewHolder, State, LayoutManager...) are inherited. The fork's callback
 * types pass the fork's RecyclerView, so OnScrollListener and ItemDecoration are redeclared here
 * with that parameter type and forward from the support callbacks.
 */
package lenovo.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerView extends android.support.v7.widget.RecyclerView {

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Scroll callbacks that receive this RecyclerView type. */
    public abstract static class OnScrollListener
            extends android.support.v7.widget.RecyclerView.OnScrollListener {

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public final void onScrollStateChanged(
                android.support.v7.widget.RecyclerView recyclerView, int newState) {
            if (recyclerView instanceof RecyclerView) {
                onScrollStateChanged((RecyclerView) recyclerView, newState);
            }
        }

        @Override
        public final void onScrolled(android.support.v7.widget.RecyclerView recyclerView,
                int dx, int dy) {
            if (recyclerView instanceof RecyclerView) {
                onScrolled((RecyclerView) recyclerView, dx, dy);
            }
        }
    }

    /** Item offsets that receive this RecyclerView type. */
    public abstract static class ItemDecoration
            extends android.support.v7.widget.RecyclerView.ItemDecoration {

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            super.getItemOffsets(outRect, view, parent, state);
        }

        @Override
        public final void getItemOffsets(Rect outRect, View view,
                android.support.v7.widget.RecyclerView parent, State state) {
            if (parent instanceof RecyclerView) {
                getItemOffsets(outRect, view, (RecyclerView) parent, state);
            } else {
                super.getItemOffsets(outRect, view, parent, state);
            }
        }
    }
}
