package com.lenovo.common.util;

import android.view.View;

/**
 * Fades views in and out. A fade-in shows the view at once and raises its alpha; a fade-out
 * lowers the alpha and hides the view (GONE) when it ends. A new fade on the same view cancels
 * the one still running.
 */
public class AnimationController {

	public AnimationController() {
	}

	public void fadeIn(View view, long durationMillis, long delayMillis) {
		if (view == null) {
			return;
		}
		view.animate().cancel();
		view.setAlpha(0f);
		view.setVisibility(View.VISIBLE);
		view.animate().alpha(1f).setDuration(durationMillis)
				.setStartDelay(delayMillis);
	}

	public void fadeOut(final View view, long durationMillis, long delayMillis) {
		if (view == null) {
			return;
		}
		view.animate().cancel();
		view.animate().alpha(0f).setDuration(durationMillis)
				.setStartDelay(delayMillis).withEndAction(new Runnable() {
					@Override
					public void run() {
						view.setVisibility(View.GONE);
						view.setAlpha(1f);
					}
				});
	}
}
