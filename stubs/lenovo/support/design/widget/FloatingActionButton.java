/*
 * Stand-in for the device maker's fork of the Android support library (package lenovo.support),
 * which is not served. Hands on to android.support.design.widget.FloatingActionButton 28.0.0 and
 * adds the fork's one extra member the app calls, transitionShow.
 */
package lenovo.support.design.widget;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;

public class FloatingActionButton extends android.support.design.widget.FloatingActionButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Puts the given image on the button and shows it (animated when it was hidden). */
    public void transitionShow(@DrawableRes int drawableRes) {
        setImageResource(drawableRes);
        show();
    }
}
