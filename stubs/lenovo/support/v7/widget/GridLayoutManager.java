/*
 * Stand-in for the device maker's fork of the Android support library (package lenovo.support),
 * which is not served. Hands on to android.support.v7.widget.GridLayoutManager 28.0.0.
 */
package lenovo.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayoutManager extends android.support.v7.widget.GridLayoutManager {

    public GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation,
            boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /** Used when a layout names this class in app:layoutManager. */
    public GridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
