/*
 * Stand-in for the device maker's fork of the Android support library (package lenovo.support),
 * which is not served. Hands on to android.support.design.widget.AppBarLayout 28.0.0;
 * LayoutParams and the behaviours are inherited.
 */
package lenovo.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AppBarLayout extends android.support.design.widget.AppBarLayout {

    public AppBarLayout(Context context) {
        super(context);
    }

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
