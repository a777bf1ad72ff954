/*
 * Draws ordinary TextView content rotated about the view's centre, by 45 degrees unless the
 * constructor taking an angle supplies another.
 */
package com.lenovo.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class TiltedTextView extends TextView {

	private float x, y;
	private float mRotateDegrees = 45.0f; // 默认旋转45度,可自定义
	public TiltedTextView(Context context) {
		super(context);
	}
	 public TiltedTextView(Context context, float aRotateDegrees, float x, float y) {
	        super(context);
	        mRotateDegrees = aRotateDegrees;
	        this.x = x;
	        this.y = y;
	    }
	 public TiltedTextView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public TiltedTextView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }
	@Override
	protected void onDraw(Canvas canvas) {
		// Rotating before super.onDraw makes the text paint into the turned canvas; measurement
		// and layout are unaffected.
		canvas.rotate(mRotateDegrees, getMeasuredWidth()/2.0f, getMeasuredHeight()/2.0f);
		super.onDraw(canvas);
	}
}
