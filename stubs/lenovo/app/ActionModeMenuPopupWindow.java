/*
 * Stand-in for the device maker's action-mode widgets (package lenovo.app), which are not
 * served. Puts a title with a drop-down arrow into the action mode; tapping it opens a small
 * popup with "Select all" (view id android.R.id.selectAll) and "Deselect all" (view id
 * android.R.id.empty). A tap on an enabled entry is reported to the click listener with that
 * view.
 */
package lenovo.app;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.FileBrowser.R;

public class ActionModeMenuPopupWindow {

    private final Activity mActivity;
    private final TextView mTitleView;
    private final TextView mSelectAllView;
    private final TextView mDeselectAllView;
    private final PopupWindow mPopupWindow;
    private View.OnClickListener mOnItemClickListener;

    public ActionModeMenuPopupWindow(Activity activity, ActionMode mode) {
        mActivity = activity;

        // The title sits on the action mode's bar, so it takes the theme's action bar colours.
        TypedValue barTheme = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.actionBarTheme, barTheme, true);
        mTitleView = new TextView(barTheme.resourceId != 0
                ? new ContextThemeWrapper(activity, barTheme.resourceId) : activity);
        mTitleView.setTextAppearance(android.R.style.TextAppearance_Material_Widget_ActionMode_Title);
        mTitleView.setSingleLine(true);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        mTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                android.R.drawable.arrow_down_float, 0);
        mTitleView.setCompoundDrawablePadding(dp(4));
        mTitleView.setPadding(0, 0, dp(8), 0);
        mTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show();
            }
        });
        if (mode != null) {
            mode.setCustomView(mTitleView);
        }

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, dp(8), 0, dp(8));
        mSelectAllView = addEntry(content, android.R.id.selectAll,
                R.string.leac_action_mode_select_all);
        mDeselectAllView = addEntry(content, android.R.id.empty,
                R.string.leac_action_mode_deselect_all);

        mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        Drawable background = themeDrawable(android.R.attr.popupBackground);
        mPopupWindow.setBackgroundDrawable(background != null ? background
                : new ColorDrawable(Color.WHITE));
        mPopupWindow.setElevation(dp(8));
        mPopupWindow.setOutsideTouchable(true);
    }

    private TextView addEntry(LinearLayout parent, int id, int textRes) {
        TextView entry = new TextView(mActivity);
        entry.setId(id);
        entry.setText(textRes);
        entry.setTextAppearance(android.R.style.TextAppearance_Material_Menu);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setMinHeight(dp(48));
        entry.setMinWidth(dp(160));
        entry.setPadding(dp(16), 0, dp(16), 0);
        Drawable selector = themeDrawable(android.R.attr.selectableItemBackground);
        if (selector != null) {
            entry.setBackground(selector);
        }
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isEnabled() && mOnItemClickListener != null) {
                    mOnItemClickListener.onClick(v);
                }
            }
        });
        parent.addView(entry, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return entry;
    }

    /** Receives the clicked entry; its id is android.R.id.selectAll or android.R.id.empty. */
    public void setOnItemClickListener(View.OnClickListener listener) {
        mOnItemClickListener = listener;
    }

    /** Opens the popup under the action mode title. */
    private void show() {
        if (!mPopupWindow.isShowing() && mTitleView.getWindowToken() != null) {
            mPopupWindow.showAsDropDown(mTitleView);
        }
    }

    public void dismiss() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public void setSelectedAllEnable(boolean enable) {
        mSelectAllView.setEnabled(enable);
    }

    public void setCancelSelectedAllEnable(boolean enable) {
        mDeselectAllView.setEnabled(enable);
    }

    public void setActionModeTitle(String title) {
        mTitleView.setText(title);
    }

    private Drawable themeDrawable(int attr) {
        TypedArray a = mActivity.getTheme().obtainStyledAttributes(new int[] { attr });
        Drawable drawable = a.getDrawable(0);
        a.recycle();
        return drawable;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mActivity.getResources().getDisplayMetrics());
    }
}
