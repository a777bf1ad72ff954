/*
 * Rebuilds a circular clip path on each size change, and onDraw clips the canvas to it before the
 * image draws.
 */
package com.lenovo.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is clipped to the largest circle that fits inside its padding.
 */
public class CircleImageView extends ImageView {

	private final Path mClipPath = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float width = w - getPaddingLeft() - getPaddingRight();
		float height = h - getPaddingTop() - getPaddingBottom();
		mClipPath.reset();
		// For 100x80 with padding 10 on each side: content 80x60, centre (50, 40), radius 30. With
		// no room left the path stays empty and onDraw draws without clipping.
		if (width > 0 && height > 0) {
			mClipPath.addCircle(left + width / 2f, top + height / 2f,
					Math.min(width, height) / 2f, Path.Direction.CW);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mClipPath.isEmpty()) {
			super.onDraw(canvas);
			return;
		}
		// Saving and restoring keeps the clip from affecting later drawing.
		int saveCount = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
