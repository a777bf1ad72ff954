/*
 * Reports itself as focused at all times, so TextView behaviour that depends on focus, such as
 * marquee scrolling, runs without real focus.
 */
package com.lenovo.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ForeverTextView extends TextView
{
    public ForeverTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ForeverTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ForeverTextView(Context context)
    {
        super(context);
    }

    public boolean isFocused()
    {
        return true;
    }
}
