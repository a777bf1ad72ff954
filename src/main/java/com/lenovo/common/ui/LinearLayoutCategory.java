/*
 * A LinearLayout that can hand a touch gesture to its LinearLayoutExInterface listener. While
 * bIsCanDispatchTouch is true, children get touches, unless ListViewEx.sListViewDispatchTouch is
 * false, which makes it intercept. With bIsCanClickChild on, a drag past 10 pixels turns the flag
 * off, after which every event is intercepted and forwarded to the listener until
 * setCanDispatchTouch(true). Layout and draw passes also notify the listener.
 */
package com.lenovo.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lenovo.common.util.LogUtils;

public class LinearLayoutCategory extends LinearLayout {

	private boolean bIsCanDispatchTouch = true;
	private boolean bIsCanClickChild = false;
	/**
	 * Down point is kept so each move can be measured against it; move values are cleared on every
	 * down.
	 */
	private float mDownX, mDownY = 0, mMoveX, mMoveY = 0;
	private LinearLayoutExInterface mLinearLayoutExInterface;

	public LinearLayoutCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public LinearLayoutCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearLayoutCategory(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int realLength = Math.min(width, height);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Starts as true, so the layout intercepts both when dispatch is off and when the static
		// list flag is false; only with both true does the standard decision apply.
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
		boolean result = true;
		// Dispatch off means every event is consumed; with no listener set it is simply swallowed.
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
					// Distance from the down point: down (100,100) to move (106,108) gives 10,
					// which does not switch, while (107,108) gives about 10.63, which does.
					double timeD = spacing(mDownX, mDownY, mMoveX, mMoveY);
					if (timeD > 10) {
						// Nothing in this class sets the flag back to true; the event is rewritten
						// as a down so the listener starts its gesture at the current point, and
						// the same object then goes on to super.dispatchTouchEvent.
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
		// An Exception from drawing or from the listener is caught and dropped, which also skips
		// onMeasureEnd for that pass.
		try {
			super.dispatchDraw(canvas);
			if (mLinearLayoutExInterface != null) {
				mLinearLayoutExInterface.onMeasureEnd();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only direct children change; deeper descendants keep their enabled state.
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
