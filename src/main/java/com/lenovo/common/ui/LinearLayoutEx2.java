/*
 * A LinearLayout whose touch handling a caller switches with setCanDispatchTouch. While the flag
 * is true it behaves as a plain LinearLayout; once false it intercepts every event and forwards
 * each to its LinearLayoutExInterface listener, consuming it. It switches only through
 * setCanDispatchTouch, and it reports each layout and draw pass to the listener.
 */
package com.lenovo.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.lenovo.common.util.LogUtils;

public class LinearLayoutEx2 extends LinearLayout {

	private boolean bIsCanDispatchTouch = true;
	private LinearLayoutExInterface mLinearLayoutExInterface;

	public LinearLayoutEx2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LinearLayoutEx2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearLayoutEx2(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Unlike the other layouts, false by default, so normal interception applies unless
		// dispatch is off.
		boolean result = false;
		if (!bIsCanDispatchTouch) {
			result = true;
			LogUtils.d("FileBrowser", "LinearLayoutEx onInterceptTouchEvent");
		} else {
			result = super.onInterceptTouchEvent(event);
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true while dispatch is off so the rest of the gesture keeps coming here.
		boolean result = false;
		if (!bIsCanDispatchTouch) {
			result = true;
			if (mLinearLayoutExInterface != null) {
				mLinearLayoutExInterface.onTouchEventEx(event);
			}
		} else {
			result = super.onTouchEvent(event);
		}
		return result;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mLinearLayoutExInterface != null) {
			mLinearLayoutExInterface.onGetLayoutSie();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Exceptions from drawing or the callback are caught and dropped.
		try {
			super.dispatchDraw(canvas);
			if (mLinearLayoutExInterface != null) {
				mLinearLayoutExInterface.onMeasureEnd();
			}
		} catch (Exception e) {
		}
	}

	public void setCanDispatchTouch(boolean bIsCan) {
		bIsCanDispatchTouch = bIsCan;
	}

	public void setOnLinearLayoutExInterface(LinearLayoutExInterface inter) {
		mLinearLayoutExInterface = inter;
	}

	public interface LinearLayoutExInterface {
		public void onTouchEventEx(MotionEvent event);

		public void onTouchEventUp();

		public void onMeasureEnd();

		public void onGetLayoutSie();
	}
}
