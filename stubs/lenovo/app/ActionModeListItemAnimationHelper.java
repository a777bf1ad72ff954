/*
 * Stand-in for the device maker's action-mode list widgets (package lenovo.app), which are not
 * served. Plays the short animations of a row being checked or unchecked: the check mask grows
 * and fades in (or shrinks and fades out) over the icon, and the icon gives a small bounce.
 * Final visibility stays with the caller; a checked mask is made visible so it can be seen.
 */
package lenovo.app;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

public class ActionModeListItemAnimationHelper {

    private final long mDuration;

    public ActionModeListItemAnimationHelper(Context context) {
        mDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void itemSelectedAnimation(BaseActionModeListAdapter.ItemMode mode, View mask,
            View icon) {
        if (mask != null) {
            mask.setVisibility(View.VISIBLE);
            mask.startAnimation(maskAnimation(0f, 1f));
        }
        if (icon != null) {
            icon.startAnimation(iconBounce());
        }
    }

    public void itemDeselectedAnimation(BaseActionModeListAdapter.ItemMode mode, View mask,
            View icon) {
        if (mask != null) {
            mask.startAnimation(maskAnimation(1f, 0f));
        }
        if (icon != null) {
            icon.startAnimation(iconBounce());
        }
    }

    private Animation maskAnimation(float from, float to) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new AlphaAnimation(from, to));
        set.setInterpolator(to > from ? new DecelerateInterpolator() : new AccelerateInterpolator());
        set.setDuration(mDuration);
        return set;
    }

    private Animation iconBounce() {
        ScaleAnimation scale = new ScaleAnimation(1f, 0.85f, 1f, 0.85f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(mDuration / 2);
        scale.setRepeatMode(Animation.REVERSE);
        scale.setRepeatCount(1);
        return scale;
    }
}
