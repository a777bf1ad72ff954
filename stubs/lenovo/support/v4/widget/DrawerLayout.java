/*
 * Stand-in for the device maker's fork of the Android support library (package lenovo.support),
 * which is not served. Hands on to android.support.v4.widget.DrawerLayout 28.0.0; DrawerListener,
 * LayoutParams and the lock-mode constants are inherited.
 */
package lenovo.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;

public class DrawerLayout extends android.support.v4.widget.DrawerLayout {

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
