/*
 * Draws a circular progress indicator made of three layers: a full background ring, a progress arc
 * starting at the bottom and sweeping clockwise, and a bold percentage label in the centre.
 * Colours, stroke width, maximum and text style come from the ArcProgress styleable attributes,
 * with the constants as defaults. setProgress accepts only values from 0 to the maximum and
 * requests a redraw that is safe from any thread. The other setters only store values, which take
 * effect on the next draw.
 */
package com.lenovo.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.lenovo.FileBrowser.R;

public class ArcProgress extends View {

    private final int DEFAULT_ARC_BG_COLOR = 0xffe0e0e0;
    private final int DEFAULT_ARC_PROGRESS_COLOR = 0xff0288d1;
    private final float DEFAULT_ARC_STROKE_WIDTH = 16;
    private final float DEFAULT_PERCENT_TEXT_SIZE = 36;

    private final int DEFAULT_MAX = 100;

    private Paint mPaint;
    private float mArcStrokeWidth;
    private int mArcBgColor;
    private int mArcProgressColor;
    private int mMax;
    private int mProgress;
    private int mPercentTextColor;
    private float mPercentTextSize;

    public ArcProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        // Attributes are read by index, so the indexes must match the order of
        // R.styleable.ArcProgress: 0 stroke width, 1 background colour, 2 progress colour, 3 max,
        // 4 text size, 5 text colour.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ArcProgress);
        this.mArcStrokeWidth = styledAttributes.getDimension(0, DEFAULT_ARC_STROKE_WIDTH);
        this.mArcBgColor = styledAttributes.getColor(1, DEFAULT_ARC_BG_COLOR);
        mArcProgressColor = styledAttributes.getColor(2, DEFAULT_ARC_PROGRESS_COLOR);
        mMax = styledAttributes.getInteger(3, DEFAULT_MAX);
        mPercentTextColor = styledAttributes.getColor(5, Color.BLACK);
        mPercentTextSize = styledAttributes.getDimension(4, DEFAULT_PERCENT_TEXT_SIZE);
        styledAttributes.recycle();
    }

    public ArcProgress(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // arc's center coordinates
        int centre = getWidth() / 2;
        // Only the width is used, so the view is expected to be square; for a width of 200 and a
        // stroke of 16, centre is 100 and radius 84.
        int radius = (int) (centre - mArcStrokeWidth);

        // background arc
        mPaint.setColor(mArcBgColor);
        mPaint.setStrokeWidth(mArcStrokeWidth);
        canvas.drawCircle(centre, centre, radius, mPaint);

        // progress arc
        mPaint.setColor(mArcProgressColor);
        RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);
        // The sweep uses integer arithmetic and starts at 90 degrees, which is the bottom of the
        // circle. For example, progress 25 with max 100 gives 25 * 360 / 100 = 90 degrees.
        canvas.drawArc(oval, 90, ((mProgress * 360) / mMax), false, mPaint);

        // percentage text
        mPaint.setStrokeWidth(0);
        // A stroke width of 0 draws a hairline, so the text is outlined only thinly by the STROKE
        // style set in the constructor.
        mPaint.setColor(mPercentTextColor);
        mPaint.setTextSize(mPercentTextSize);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // The float division keeps fractions until the cast, so progress 1 with max 3 gives 33
        // rather than 0.
        int percent = (int) (((float) mProgress / mMax) * 100);
        float textWidth = mPaint.measureText(percent + "%");
        // The text is centred horizontally using its measured width. It is shifted down by half
        // the text size so that its baseline places it roughly at the vertical centre.
        canvas.drawText(percent + "%", centre - textWidth / 2, centre + mPercentTextSize / 2, mPaint);
    }

    public float getArcStrokeWidth() {
        return mArcStrokeWidth;
    }

    public void setArcStrokeWidth(float arcStrokeWidth) {
        this.mArcStrokeWidth = arcStrokeWidth;
    }

    public int getArcBgColor() {
        return mArcBgColor;
    }

    public void setArcBgColor(int arcBgColor) {
        this.mArcBgColor = arcBgColor;
    }

    public int getArcProgressColor() {
        return mArcProgressColor;
    }

    public void setArcProgressColor(int arcProgressColor) {
        this.mArcProgressColor = arcProgressColor;
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        this.mMax = max;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Out-of-range values are ignored and leave the previous progress. postInvalidate lets worker
     * threads update the view.
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0 || progress > this.mMax) {
            return;
        }
        this.mProgress = progress;
        postInvalidate();
    }

    public float getPercentTextSize() {
        return mPercentTextSize;
    }

    public void setPercentTextSize(float percentTextSize) {
        this.mPercentTextSize = percentTextSize;
    }

    public int getPercentTextColor() {
        return mPercentTextColor;
    }

    public void setPercentTextColor(int percentTextColor) {
        this.mPercentTextColor = percentTextColor;
    }
}
