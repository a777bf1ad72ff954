/*
 * Caps a LinearLayout at two children and, when they do not fit, measures them again so that the
 * second keeps its natural size and the first takes what is left. Both add paths, addView and
 * addViewInLayout, reject a third child with IllegalArgumentException. onMeasure lets LinearLayout
 * measure first and steps in only when there are exactly two children whose combined size along
 * the orientation reaches the space inside the padding.
 */
package com.lenovo.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 最多容纳两个子View的线性布局，空间不足时先测量第二个子View，第一个子View占据剩余空间
 */

public class TwinsLinearLayout extends LinearLayout {

	public TwinsLinearLayout(Context context) {
		super(context);
	}

	public TwinsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwinsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Checked here and in addViewInLayout because a child can arrive through either path.
		if (getChildCount() < 2) {
			super.addView(child, index, params);
		} else {
			throw new IllegalArgumentException("only two childs allowed!");
		}
	}

	@Override
	protected boolean addViewInLayout(View child, int index,
			ViewGroup.LayoutParams params, boolean preventRequestLayout) {
		if (getChildCount() >= 2) {
			throw new IllegalArgumentException("only two childs allowed!");
		}
		return super.addViewInLayout(child, index, params, preventRequestLayout);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The normal pass supplies each child's natural size, which decides whether the pair
		// overflows.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (getOrientation() == LinearLayout.HORIZONTAL && getChildCount() == 2) {
			int childFrameWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
			View view1 = getChildAt(0);
			View view2 = getChildAt(1);
			// E.g. width 300 with padding 10 on each side leaves 280; if the second child wants
			// 100, the first is measured at exactly 180.
			if (view1.getMeasuredWidth() + view2.getMeasuredWidth() >= childFrameWidth) {
				int view2WidthMeasureSpec = MeasureSpec.makeMeasureSpec(childFrameWidth, MeasureSpec.AT_MOST);
				view2.measure(view2WidthMeasureSpec, heightMeasureSpec);
				int view1WidthMeasureSpec = MeasureSpec.makeMeasureSpec(childFrameWidth - view2.getMeasuredWidth(), MeasureSpec.EXACTLY);
				view1.measure(view1WidthMeasureSpec, heightMeasureSpec);
				// Height becomes the taller child plus padding, while width is taken from the
				// parent's spec.
				int height = getPaddingTop() + getPaddingBottom() + Math.max(view1.getMeasuredHeight(), view2.getMeasuredHeight());
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
			}
		} else if (getOrientation() == LinearLayout.VERTICAL && getChildCount() == 2) {
			int childFrameHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
			View view1 = getChildAt(0);
			View view2 = getChildAt(1);
			if (view1.getMeasuredHeight() + view2.getMeasuredHeight() >= childFrameHeight) {
				// Vertically the second child is capped at half the inner height, e.g. 200 of 400,
				// so the first gets the rest, here at least 200.
				int view2HeightMeasureSpec = MeasureSpec.makeMeasureSpec((childFrameHeight / 2), MeasureSpec.AT_MOST);
				view2.measure(widthMeasureSpec, view2HeightMeasureSpec);
				int view1HeightMeasureSpec = MeasureSpec.makeMeasureSpec((childFrameHeight - view2.getMeasuredHeight()), MeasureSpec.EXACTLY);
				view1.measure(widthMeasureSpec, view1HeightMeasureSpec);
				int width = getPaddingLeft() + getPaddingRight() + Math.max(view1.getMeasuredWidth(), view2.getMeasuredWidth());
				setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
			}
		}
	}
}
