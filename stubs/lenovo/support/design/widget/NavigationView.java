/*
 * Stand-in for the device maker's fork of the Android support library (package lenovo.support),
 * which is not served. Hands on to android.support.design.widget.NavigationView 28.0.0;
 * OnNavigationItemSelectedListener is inherited.
 */
package lenovo.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;

public class NavigationView extends android.support.design.widget.NavigationView {

    public NavigationView(Context context) {
        super(context);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
