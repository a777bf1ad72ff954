/*
 * A LinearLayout that lets children take touches until a drag moves the gesture to a
 * LinearLayoutExInterface listener. With bIsCanClickChild on, dispatchTouchEvent records the down
 * point and, once a move lies more than 10 pixels away, turns bIsCanDispatchTouch off. From then
 * on onInterceptTouchEvent returns true and onTouchEvent forwards each event to the listener until
 * setCanDispatchTouch(true) restores normal handling. The listener also hears about every layout
 * and draw pass.
 */
package com.lenovo.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lenovo.common.util.LogUtils;

public class LinearLayoutEx extends LinearLayout {

	private boolean bIsCanDispatchTouch = true;
	private boolean bIsCanClickChild = false;
	private float mDownX, mDownY = 0, mMoveX, mMoveY = 0;
	private LinearLayoutExInterface mLinearLayoutExInterface;

	public LinearLayoutEx(Context context) {
		super(context);
	}

	public LinearLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearLayoutEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// True by default: intercepts when dispatch is off or when
		// ListViewEx.sListViewDispatchTouch is false.
		boolean result = true;
		if (!bIsCanDispatchTouch) {
			LogUtils.d("FileBrowser", "LinearLayoutEx onInterceptTouchEvent");
		} else {
			if (ListViewEx.sListViewDispatchTouch) {
				result = super.onInterceptTouchEvent(event);
			}
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With dispatch off every event is consumed, forwarded only if a listener is set.
		boolean result = true;
		if (!bIsCanDispatchTouch) {
			if (mLinearLayoutExInterface != null) {
				mLinearLayoutExInterface.onTouchEventEx(event);
			}
		} else {
			result = super.onTouchEvent(event);
		}
		return result;
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (bIsCanDispatchTouch) {
			if (bIsCanClickChild) {
				int action = ev.getAction() & MotionEvent.ACTION_MASK;
				if (action == MotionEvent.ACTION_MOVE
						&& mLinearLayoutExInterface != null) {
					mMoveX = ev.getX();
					mMoveY = ev.getY();
					// Pixel distance from the down point; a move from (0,0) to (6,8) is exactly 10
					// and does not switch.
					double timeD = spacing(mDownX, mDownY, mMoveX, mMoveY);
					if (timeD > 10) {
						// The flag stays off until a caller resets it, and the event is turned
						// into a down so the listener sees a fresh gesture start.
						bIsCanDispatchTouch = false;
						ev.setAction(MotionEvent.ACTION_DOWN);
						mLinearLayoutExInterface.onTouchEventEx(ev);
					}
				} else if (action == MotionEvent.ACTION_DOWN) {
					mDownX = ev.getX();
					mDownY = ev.getY();
					mMoveX = 0;
					mMoveY = 0;
				}

			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private double spacing(float leftx, float topy, float rightx, float righty) {
		float x = leftx - rightx;
		float y = topy - righty;
		return Math.sqrt(x * x + y * y);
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

	/**
	 * Enables or disables this layout and its direct children only.
	 */
	public void setEnabledEx(boolean isEnabled) {
		setEnabled(isEnabled);
		int itemsSize = getChildCount();
		for (int i = 0; i < itemsSize; i++) {
			View childView = getChildAt(i);
			if (childView != null) {
				childView.setEnabled(isEnabled);
			}
		}
	}

	public void setCanDispatchTouch(boolean bIsCan) {
		bIsCanDispatchTouch = bIsCan;
	}

	public void setCanClickChild(boolean bIsCan) {
		bIsCanClickChild = bIsCan;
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
