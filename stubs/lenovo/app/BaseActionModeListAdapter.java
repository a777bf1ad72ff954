/*
 * Stand-in for the device maker's action-mode list widgets (package lenovo.app), which are not
 * served. A BaseAdapter whose rows show a check mark over the icon while the list is in action
 * (selection) mode: subclasses bind their rows, then call getView here, which plays the
 * check / uncheck animation once for an entry marked animable and sets the activated state of
 * the row's background views from the entry's checked state.
 */
package lenovo.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseActionModeListAdapter extends BaseAdapter {

    /** How the row shows its selection. */
    public enum ItemMode {
        /** A check mask laid over the normal file icon. */
        NormalIcon
    }

    private final Context mContext;
    private final int mLayoutId;
    private final ItemMode mItemMode;
    private final int mIconViewId;
    private final int mCheckViewId;
    private final int[] mBgViewIds;
    private ActionModeListItemAnimationHelper mAnimationHelper;
    private boolean mInActionMode = false;

    public BaseActionModeListAdapter(Context context, int layoutId) {
        this(context, layoutId, ItemMode.NormalIcon, 0, 0, null);
    }

    /**
     * @param iconViewId  the row's icon view (0: none)
     * @param checkViewId the check mask shown over the icon when checked (0: none)
     * @param bgViewIds   views whose activated state follows the checked state
     */
    public BaseActionModeListAdapter(Context context, int layoutId, ItemMode itemMode,
            int iconViewId, int checkViewId, int[] bgViewIds) {
        mContext = context;
        mLayoutId = layoutId;
        mItemMode = itemMode;
        mIconViewId = iconViewId;
        mCheckViewId = checkViewId;
        mBgViewIds = bgViewIds == null ? new int[0] : bgViewIds;
    }

    /** From now on rows are bound with their checked state and animations. */
    public void startActionMode() {
        mInActionMode = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        }
        if (!mInActionMode) {
            return view;
        }
        Object item = getItem(position);
        if (!(item instanceof ActionModeListItemEntry)) {
            return view;
        }
        ActionModeListItemEntry entry = (ActionModeListItemEntry) item;
        if (entry.isAnimable()) {
            View icon = mIconViewId != 0 ? view.findViewById(mIconViewId) : null;
            View mask = mCheckViewId != 0 ? view.findViewById(mCheckViewId) : null;
            if (mAnimationHelper == null) {
                mAnimationHelper = new ActionModeListItemAnimationHelper(mContext);
            }
            if (entry.isChecked()) {
                mAnimationHelper.itemSelectedAnimation(mItemMode, mask, icon);
            } else {
                mAnimationHelper.itemDeselectedAnimation(mItemMode, mask, icon);
            }
            entry.setAnimable(false);
        }
        for (int id : mBgViewIds) {
            View bg = view.findViewById(id);
            if (bg != null) {
                bg.setActivated(entry.isChecked());
            }
        }
        return view;
    }
}
