/*
 * Stand-in for the device maker's action-mode list widgets (package lenovo.app), which are not
 * served. One row of an action-mode list: its text and icon, whether it is checked, and whether
 * the next bind should play the check / uncheck animation.
 */
package lenovo.app;

import android.graphics.drawable.Drawable;

public abstract class ActionModeListItemEntry {

    private boolean mChecked = false;

    private boolean mAnimable = false;

    public abstract String getText();

    public abstract Drawable getIcon();

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    /** True when the next bind should animate the row into its checked state. */
    public boolean isAnimable() {
        return mAnimable;
    }

    public void setAnimable(boolean animable) {
        mAnimable = animable;
    }
}
