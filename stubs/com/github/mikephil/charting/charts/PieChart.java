/*
 * Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.charts.PieChart), which is not
 * served by Maven Central. Only the members the app calls, written from the app's own use. It draws
 * the first data set's entries as slices in proportion to their values, clockwise from the
 * rotation angle (degrees, 0 = three o'clock, 270 = top), with an optional hole (radius in percent
 * of the pie's radius, see-through or white), a half-transparent ring around the hole, the centre
 * text (spans kept) and the description at the bottom right. animateXY grows the slices from zero.
 * There is no touch rotation or highlight and no legend.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;
import java.util.Locale;

/**
 * This stub extends View directly, while the library's PieChart builds on the library's chart base
 * classes, so the touch, highlight and other members that those bases supply are absent here.
 */
public class PieChart extends View {
    private PieData mData;
    private final Legend mLegend = new Legend();
    private float mHoleRadiusPercent = 50f;
    private float mTransparentCircleRadiusPercent = 55f;
    private boolean mDrawCenterText = true;
    private boolean mDrawHole = true;
    private boolean mHoleTransparent = false;
    private String mDescription = "Description";
    private float mRotationAngle = 270f;
    private boolean mRotationEnabled = true;
    private CharSequence mCenterText = "";
    /** Animation progress of the slices, 0 to 1. */
    private float mPhase = 1f;
    private ValueAnimator mAnimator;

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mCenterTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDescPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mOuter = new RectF();
    private final RectF mInner = new RectF();

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mHolePaint.setColor(Color.WHITE);
        mRingPaint.setColor(Color.WHITE);
        mRingPaint.setAlpha(100);
        mCenterTextPaint.setColor(Color.BLACK);
        mCenterTextPaint.setTextSize(dp(12f));
        mValuePaint.setColor(Color.WHITE);
        mValuePaint.setTextSize(dp(13f));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mDescPaint.setColor(Color.BLACK);
        mDescPaint.setTextSize(dp(9f));
        mDescPaint.setTextAlign(Paint.Align.RIGHT);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
        invalidate();
    }

    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadiusPercent = percent;
        invalidate();
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
        invalidate();
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
        invalidate();
    }

    /** A see-through hole shows what lies behind the chart; otherwise the hole is white. */
    public void setHoleColorTransparent(boolean enabled) {
        mHoleTransparent = enabled;
        invalidate();
    }

    public void setDescription(String desc) {
        mDescription = desc;
        invalidate();
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle % 360f;
        invalidate();
    }

    /** Recorded only: the stand-in does not turn the pie by touch. */
    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
        invalidate();
    }

    public void setCenterTextSizePixels(float sizePixels) {
        mCenterTextPaint.setTextSize(sizePixels);
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setData(PieData data) {
        mData = data;
        invalidate();
    }

    /**
     * Grows the slices from nothing to their full size over the longer of the two durations.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(Math.max(durationMillisX, durationMillisY));
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mPhase = 0f;
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mPhase = 1f;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight();
        float height = getHeight() - top - getPaddingBottom();
        float radius = Math.min(width, height) / 2f - dp(2f);
        if (radius <= 0f) {
            return;
        }
        float cx = left + width / 2f;
        float cy = top + height / 2f;
        float holeRadius = mDrawHole ? radius * mHoleRadiusPercent / 100f : 0f;
        mOuter.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mInner.set(cx - holeRadius, cy - holeRadius, cx + holeRadius, cy + holeRadius);

        drawSlices(canvas, cx, cy, radius, holeRadius);

        if (mDrawHole) {
            float ringRadius = radius * mTransparentCircleRadiusPercent / 100f;
            if (ringRadius > holeRadius) {
                mPath.reset();
                mPath.setFillType(Path.FillType.EVEN_ODD);
                mPath.addCircle(cx, cy, ringRadius, Path.Direction.CW);
                mPath.addCircle(cx, cy, holeRadius, Path.Direction.CW);
                canvas.drawPath(mPath, mRingPaint);
            }
            if (!mHoleTransparent) {
                canvas.drawCircle(cx, cy, holeRadius, mHolePaint);
            }
        }

        if (mDrawCenterText && mCenterText.length() > 0) {
            // The text is kept within a square that fits inside the hole (or the pie).
            float box = (mDrawHole ? holeRadius : radius) * 1.4f;
            int textWidth = Math.max(1, (int) box);
            StaticLayout layout = StaticLayout.Builder
                    .obtain(mCenterText, 0, mCenterText.length(), mCenterTextPaint, textWidth)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .build();
            canvas.save();
            canvas.translate(cx - textWidth / 2f, cy - layout.getHeight() / 2f);
            layout.draw(canvas);
            canvas.restore();
        }

        if (mDescription != null && mDescription.length() > 0) {
            canvas.drawText(mDescription, getWidth() - getPaddingRight() - dp(10f),
                    getHeight() - getPaddingBottom() - dp(10f), mDescPaint);
        }
    }

    private void drawSlices(Canvas canvas, float cx, float cy, float radius, float holeRadius) {
        PieDataSet dataSet = mData == null ? null : mData.getDataSet();
        // With no data set, this stub draws no slices and no message, whereas the library draws
        // its no-data text when no data has been set.
        if (dataSet == null) {
            return;
        }
        List<Entry> entries = dataSet.getYVals();
        float sum = 0f;
        for (Entry entry : entries) {
            sum += Math.abs(entry.getVal());
        }
        if (sum <= 0f) {
            return;
        }
        float space = dataSet.getSliceSpace();
        float angle = mRotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float sliceAngle = Math.abs(entries.get(i).getVal()) / sum * 360f * mPhase;
            float start = angle + space / 2f;
            float sweep = sliceAngle - space;
            angle += sliceAngle;
            if (sweep <= 0f) {
                continue;
            }
            mSlicePaint.setColor(dataSet.getColor(i));
            mPath.reset();
            if (sweep >= 360f) {
                mPath.setFillType(Path.FillType.EVEN_ODD);
                mPath.addCircle(cx, cy, radius, Path.Direction.CW);
                if (holeRadius > 0f) {
                    mPath.addCircle(cx, cy, holeRadius, Path.Direction.CW);
                }
            } else {
                mPath.setFillType(Path.FillType.WINDING);
                mPath.arcTo(mOuter, start, sweep, true);
                if (holeRadius > 0f) {
                    mPath.arcTo(mInner, start + sweep, -sweep);
                } else {
                    mPath.lineTo(cx, cy);
                }
                mPath.close();
            }
            canvas.drawPath(mPath, mSlicePaint);

            // Each value is printed with one decimal in the default locale. The library passes
            // values through its value formatter instead, and this stub has no way to set one.
            if (dataSet.isDrawValuesEnabled()) {
                double middle = Math.toRadians(start + sweep / 2f);
                float r = (radius + holeRadius) / 2f;
                float x = cx + (float) (r * Math.cos(middle));
                float y = cy + (float) (r * Math.sin(middle)) + mValuePaint.getTextSize() / 3f;
                canvas.drawText(String.format(Locale.getDefault(), "%.1f",
                        entries.get(i).getVal()), x, y, mValuePaint);
            }
        }
    }
}
