/*
 * Stand-in for the device maker's action-mode widgets (package lenovo.app), which are not
 * served. While an action mode is shown in the activity, the given view (the bar under the
 * action mode, e.g. the tabs) takes the action mode's background so both read as one bar; its
 * own background comes back when the action mode finishes. It follows the action mode through
 * the activity window's callback.
 */
package lenovo.app;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.view.WindowCallbackWrapper;
import android.view.ActionMode;
import android.view.View;
import android.view.Window;

public class ActionModeBackgroundHelper {

    private final Activity mActivity;
    private final View mView;
    private Drawable mSavedBackground;
    private boolean mApplied = false;

    public ActionModeBackgroundHelper(Activity activity, View view) {
        mActivity = activity;
        mView = view;
        Window window = activity.getWindow();
        if (window == null || view == null) {
            return;
        }
        window.setCallback(new WindowCallbackWrapper(window.getCallback()) {
            @Override
            public void onActionModeStarted(ActionMode mode) {
                super.onActionModeStarted(mode);
                apply();
            }

            @Override
            public void onActionModeFinished(ActionMode mode) {
                // Restored before the wrapped callbacks, so helpers set up on the same view
                // undo their changes in reverse order.
                restore();
                super.onActionModeFinished(mode);
            }
        });
    }

    private void apply() {
        if (mApplied) {
            return;
        }
        TypedArray a = mActivity.getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionModeBackground });
        Drawable background = a.getDrawable(0);
        a.recycle();
        if (background == null) {
            return;
        }
        mSavedBackground = mView.getBackground();
        mView.setBackground(background);
        mApplied = true;
    }

    private void restore() {
        if (!mApplied) {
            return;
        }
        mView.setBackground(mSavedBackground);
        mSavedBackground = null;
        mApplied = false;
    }
}
