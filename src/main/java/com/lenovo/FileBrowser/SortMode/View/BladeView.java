/*
 * Draws 27 labels, "#" then A to Z, each in an equal slice of the padded height, and turns touches
 * into letter picks. setenableLetter stores which labels are live. onDraw colours each label by
 * that set and by mChoose. onTouchEvent maps the finger's y to a slice, and for a live label other
 * than the last pick it records the label and calls the listener. Lifting or cancelling clears the
 * pick and the pressed background.
 */
package com.lenovo.FileBrowser.SortMode.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical index bar of "#" and "A" to "Z". The letters that have items (setenableLetter) are
 * drawn dark, the others faint. Touching or dragging along the bar reports each enabled letter
 * under the finger once.
 */
public class BladeView extends View {

    /**
     * Order matters: index i is slice i from the top, and both drawing and touch lookup index this
     * array.
     */
    private static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * ARGB colours: the three greys are black at falling alpha (0xDE, 0x42, 0x1F), so disabled
     * letters read fainter than enabled ones and the pressed background fainter still.
     */
    private static final int COLOR_ENABLED = 0xDE000000;
    private static final int COLOR_DISABLED = 0x42000000;
    private static final int COLOR_TOUCHED = 0xFF0288D1;
    private static final int COLOR_PRESSED_BG = 0x1F000000;

    private OnItemClickListener mOnItemClickListener;
    private final List<String> mEnableLetters = new ArrayList<String>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 12sp in pixels, the cap on label size; smaller slices get smaller text.
     */
    private final float mMaxTextSize;
    /**
     * Index of the last reported letter, -1 when none; it keeps a drag inside one slice from
     * reporting the same letter again.
     */
    private int mChoose = -1;
    private boolean mPressed = false;

    public BladeView(Context context) {
        this(context, null);
    }

    public BladeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BladeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics());
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * The letters that have items; null or empty leaves every letter disabled.
     */
    public void setenableLetter(List<String> letters) {
        mEnableLetters.clear();
        if (letters != null) {
            mEnableLetters.addAll(letters);
        }
        invalidate();
    }

    private boolean isEnabledLetter(int index) {
        // contains compares strings, so the enabled list must hold the exact labels, "#" or an
        // uppercase letter, to light one up.
        return mEnableLetters.contains(LETTERS[index]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (mPressed) {
            canvas.drawColor(COLOR_PRESSED_BG);
        }
        // Example: 540 px of content gives 20 px per slice, and text size is the smaller of 12sp
        // and 16 px.
        float itemHeight = (float) height / LETTERS.length;
        mPaint.setTextSize(Math.min(mMaxTextSize, itemHeight * 0.8f));
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // (itemHeight minus text height) / 2 is the gap above the text; subtracting ascent, which
        // is negative, moves from that top edge down to the baseline, centring each label in its
        // slice.
        float baselineOffset = (itemHeight - (fm.descent - fm.ascent)) / 2 - fm.ascent;
        // With CENTER alignment, x is the middle of the area between left and right padding.
        float x = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight()) / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            // The touched colour wins over the enabled state while a letter is picked.
            if (i == mChoose) {
                mPaint.setColor(COLOR_TOUCHED);
            } else {
                mPaint.setColor(isEnabledLetter(i) ? COLOR_ENABLED : COLOR_DISABLED);
            }
            float y = getPaddingTop() + itemHeight * i + baselineOffset;
            canvas.drawText(LETTERS[i], x, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return false;
        }
        // The finger's share of the content height times 27, truncated: y = 270 in 540 px gives
        // 13.5, so index 13, "M". Touches above or below the bar are clamped to the first or last
        // label.
        int index = (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length);
        if (index < 0) {
            index = 0;
        } else if (index >= LETTERS.length) {
            index = LETTERS.length - 1;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (!mPressed) {
                    mPressed = true;
                    // Done once per press so a parent such as a scrolling list does not take the
                    // drag away before the finger lifts.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Disabled letters are passed over and mChoose keeps the last live one, so
                // dragging across faint letters reports nothing new.
                if (index != mChoose && isEnabledLetter(index)) {
                    mChoose = index;
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(LETTERS[index]);
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPressed = false;
                // Clearing the pick lets the next press report the same letter again.
                mChoose = -1;
                invalidate();
                break;
            default:
                break;
        }
        // True for every action, so the view keeps getting the rest of the gesture.
        return true;
    }

    public interface OnItemClickListener {
        void onItemClick(String s);
    }
}
