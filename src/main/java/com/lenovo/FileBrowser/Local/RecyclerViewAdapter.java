/*
 * Binds a list of ListItem entries to file browser rows for a RecyclerView, in grid, simple list
 * or detailed list layouts, and supplies the pinned section header for that view. Callers set the
 * flags, sort order, section counts and list first, and those settings then decide, at each bind,
 * the layout inflated, the icon loading, the text, the group titles and the selection visuals.
 * Icons load through ImageModel with a Handler callback that redraws the whole adapter when a load
 * finishes. Highlighting of a search keyword, a section header per sort group and a highlighted
 * row for FileGlobal.sFileHighLightPath are applied as rows are bound.
 */
package com.lenovo.FileBrowser.Local;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.SortMode.Util.FileSortUtil;
import com.lenovo.FileBrowser.SortMode.View.PinnedHeaderRecyclerView;
import com.lenovo.common.models.ImageModel;
import com.lenovo.common.ui.CircleImageView;
import com.lenovo.common.util.FileBrowserIcon;
import com.lenovo.common.util.FileCompare;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FilePathManager;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.Util;
import com.lenovo.otg.impl.OtgManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lenovo.app.ActionModeListItemAnimationHelper;
import lenovo.app.BaseActionModeListAdapter;
import lenovo.support.v7.widget.RecyclerView;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> implements PinnedHeaderRecyclerView.PinnedHeaderAdapter {

    private boolean bIsSimpleList = false;
    private boolean bIsZiplisting = false;
    private boolean bIsMulSel = false;
    private boolean bIsCleanMode = false;
    private boolean bIsHideFileExtensions = false;
    private boolean bIsScrolling = false;
    private boolean bIsGridView = false;
    private boolean bIsLocal = false;

    private LayoutInflater mInflater;
    /**
     * The list is held by reference, so setListItems and notifyDataSetChanged(List) replace it and
     * do not copy it.
     */
    private List<ListItem> mItems = new ArrayList<>();

    /**
     * Sentinel meaning no forced count; getItemCount then falls back to the size of mItems.
     */
    public static final int COUNT_DEFAULT = -1;
    /**
     * When greater than zero this overrides the list size in getItemCount, so rows can be reported
     * beyond mItems; onBindViewHolder skips those positions.
     */
    private int mCount = COUNT_DEFAULT;

    private Context mContext;
    private Resources mResources;
    private ForegroundColorSpan mColorSpan = null;
    private OnRecyclerViewItemClickListener mOnRecyclerViewItemClickListener;

    private int mHighLightColorId;

    private FileGlobal.fTypeMode mTypeMode = FileGlobal.fTypeMode.FB_CARD;

    /**
     * Stored lower-cased by setSearchWord and compiled as a regular expression when titles are
     * bound.
     */
    private String mKeyWord;
    private FileCompare.sortOrder order;
    /**
     * Per-group item counts looked up by the time string or the extension string shown in a group
     * title, for example "pdf" mapped to 3 gives the header "pdf  3" followed by strItem.
     */
    private Map<String, Integer> map;
    private String strItem = "";
    private SectionIndexer mFileSectionIndexer;
    private HashMap mInstallPathMap = null;

    private String mLocaleControy;
    /**
     * True only for a TW or CN locale when Util.isRowProject() is false; it enables the extra
     * install-path names in disposeLabel.
     */
    private boolean bIsDisposeControy = false;
    /**
     * Position of the last row painted with the highlight colour for
     * FileGlobal.sFileHighLightPath; it is only updated on binding and keeps its old value
     * otherwise.
     */
    private int mHighLightPostion;
    private ActionModeListItemAnimationHelper mAnimationHelper;

    /**
     * Compared in getPinnedHeaderState to report a hidden header; it is reset to -1 there after
     * each non-hidden check.
     */
    private int mLocationPosition = -1;


    /**
     * Loads colours, strings and the install path map once, from the given context. It must run
     * before any ViewHolder is created, because FileGlobal.calculateImgWidth fills the sizes that
     * setImgViewWH reads.
     */
    public RecyclerViewAdapter(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        mResources = context.getResources();

        int color = context.getResources().getColor(R.color.list_item_time);
        mColorSpan = new ForegroundColorSpan(color);

        mInstallPathMap = FilePathManager.getPathListMap(mContext);
        mLocaleControy = mResources.getConfiguration().locale.getCountry();
        bIsDisposeControy = ((mLocaleControy.equals("TW") || mLocaleControy.equals("CN")) && !Util.isRowProject()) ? true : false;

        // Writes a process-wide static, so building any adapter resets the date format string for
        // other users of FileGlobal.
        FileGlobal.sDATEFORMATSTRING = FileStr.initDataFormatString(context);

        strItem = context.getResources().getString(R.string.File_item);

        mAnimationHelper = new ActionModeListItemAnimationHelper(context);
        mHighLightColorId = mResources.getColor(R.color.file_high_light_color);
        FileGlobal.calculateImgWidth(context);
    }


    /**
     * Receives row clicks with the adapter position that was captured when the row was last bound.
     */
    public static interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public void setRecyclerViewOnIteClickListener(OnRecyclerViewItemClickListener mOnRecyclerViewItemClickListener) {
        this.mOnRecyclerViewItemClickListener = mOnRecyclerViewItemClickListener;
    }

    public void setIsLocal(boolean b) {
        this.bIsLocal = b;
    }


    public void setIsZipListing(boolean v) {
        bIsZiplisting = v;
    }

    public void setIsSimpleList(boolean v) {
        bIsSimpleList = v;
    }

    public void setGridView(boolean gv) {
        bIsGridView = gv;
    }

    public void setIsHideFileExtensions(boolean v) {
        bIsHideFileExtensions = v;
    }

    /**
     * Multi-select mode switches rows to checkbox and selected-background visuals and, in grid
     * mode, to the smaller icon size.
     */
    public void setIsMulSelect(boolean bisSel) {
        bIsMulSel = bisSel;
    }

    public void setTypeMode(FileGlobal.fTypeMode type) {
        mTypeMode = type;
    }

    public void setSortOrder(FileCompare.sortOrder what) {
        order = what;
    }

    public void setMap(Map<String, Integer> map) {
        this.map = map;
    }

    public void setIsCleanMode(boolean isCleanMode) {
        this.bIsCleanMode = isCleanMode;
    }

    public void setFileSectionIndexer(SectionIndexer indexer) {
        this.mFileSectionIndexer = indexer;
    }

    /**
     * Does not notify the RecyclerView; callers must call notifyDataSetChanged themselves or use
     * notifyDataSetChanged(List).
     */
    public void setListItems(List<ListItem> li) {
        mItems = li;
    }

    /**
     * While true, binds only reuse the icon already on the item and skip image loading, labels and
     * app state, which keeps fast flings cheap.
     */
    public void setIsScrolling(boolean b) {
        bIsScrolling = b;
    }

    public void setCount(int c) {
        mCount = c;
    }

    public int getHighLightPosition() {
        return mHighLightPostion;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (bIsGridView) {
            // A null parent means the inflated root gets no layout params from the RecyclerView.
            view = mInflater.inflate(R.layout.gridview, null);
        } else if (bIsSimpleList) {
            if (mTypeMode == FileGlobal.fTypeMode.FB_APP) {
                view = mInflater.inflate(R.layout.simplelistview_app, null);
            } else {
                view = mInflater.inflate(R.layout.simplelistview, null);
            }
        } else {
            if (mTypeMode == FileGlobal.fTypeMode.FB_APP) {
                view = mInflater.inflate(R.layout.detaillistview_app, null);
            } else {
                view = mInflater.inflate(R.layout.detaillistview, null);
            }
        }
        return new ViewHolder(view, bIsSimpleList, bIsGridView, mTypeMode);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final View view = holder.mView;

        if (position < mItems.size()) {
            // Listeners capture the position at bind time, so a row that moves without a rebind
            // reports its old position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnRecyclerViewItemClickListener != null) {
                        mOnRecyclerViewItemClickListener.onItemClick(view, position);
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    boolean result = false;
                    if (mOnRecyclerViewItemClickListener != null) {
                        result = true;
                        // The long click is consumed only when a listener is set, so with none the
                        // view falls back to default handling.
                        mOnRecyclerViewItemClickListener.onItemLongClick(view, position);
                    }
                    return result;
                }
            });

            final ListItem myItem = mItems.get(position);
            final FileGlobal.cacheHolder cache = null;
            if (!bIsScrolling) {
                disposeIcon(holder, myItem);
            } else
                disposeScrolling(holder, myItem);
            if (!bIsGridView) {
                disposeListView(view, holder, cache, myItem,position);

                // Re-reads the title just set by disposeListView and colours each keyword match.
                // Matching runs on the lower-cased title while spans go on the original text,
                // which relies on both strings having the same length. A keyword that is not a
                // valid regex throws inside the try, and the title stays plain.
                if (!TextUtils.isEmpty(mKeyWord)) {
                    try {
                        String shown = holder.title.getText().toString();
                        SpannableString s = new SpannableString(shown);
                        Pattern p = Pattern.compile(mKeyWord);
                        Matcher m = p.matcher(shown.toLowerCase());
                        while (m.find()) {
                            int start = m.start();
                            int end = m.end();
                            s.setSpan(
                                    new ForegroundColorSpan(Color
                                            .parseColor("#0288d1")), start,
                                    end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        holder.title.setText(s);
                    } catch (Exception e) {
                    }
                }

                // A group title is shown only on the first row of each run of equal sort letters.
                // For row 0 the previous value is "", so it is shown unless the letters are empty
                // too.
                if (order == FileCompare.sortOrder.fileCom_name) {
                    String currentStr = myItem.getSortLetters();
                    String previousStr = "";
                    if ((position - 1) >= 0) {
                        previousStr = mItems.get(position - 1).getSortLetters();
                    }
                    if (!previousStr.equals(currentStr)) {
                        setVisibility(holder.group_title, View.VISIBLE);
                        setTextValue(holder.group_title, myItem.getSortLetters());
                    } else {
                        setVisibility(holder.group_title, View.GONE);
                    }
                } else if (order == FileCompare.sortOrder.fileCom_time) {
                    // For row 0 previousTime is 0, so the title appears unless the item falls on
                    // the same day as the epoch. The header text uses the year-month string from
                    // paserTimeToYM together with its count in map, for example "2020-05  12"
                    // followed by strItem.
                    long currentTime = myItem.getTime();
                    long previousTime = 0;
                    if ((position - 1) >= 0) {
                        previousTime = mItems.get(position - 1).getTime();
                    }
                    if (!FileSortUtil.isSameDayOfMillis(currentTime, previousTime)) {
                        setVisibility(holder.group_title, View.VISIBLE);
                        String time = FileSortUtil.paserTimeToYM(mContext, myItem.getTime());
                        int count = 0;
                        if (map != null && map.get(time) != null) {
                            count = map.get(time);
                        }

                        setTextValue(holder.group_title, time + "  " + count + strItem);
                    } else {
                        setVisibility(holder.group_title, View.GONE);
                    }

                } else if (order == FileCompare.sortOrder.fileCom_type) {

                    // Directories group as "dir", and files whose extension FileStr cannot find
                    // group as "unknow"; the same keys are used by configurePinnedHeader and must
                    // match the keys in map.
                    String currentExt;
                    if (mItems.get(position).getIsDir()) {
                        currentExt = "dir";
                    } else {
                        currentExt = FileStr.getFileNameExt(mItems.get(position)
                                .getText());
                        if (currentExt == null) {
                            currentExt = "unknow";
                        }
                    }
                    ListItem previousItem = null;
                    if ((position - 1) >= 0) {
                        previousItem = mItems.get(position - 1);
                    }
                    String previousExt = "";
                    if (previousItem != null) {
                        if (previousItem.getIsDir()) {
                            previousExt = "dir";
                        } else {
                            previousExt = FileStr.getFileNameExt(previousItem
                                    .getText());
                            if (previousExt == null) {
                                previousExt = "unknow";
                            }
                        }
                    }
                    LogUtils.d("FileBrowser", myItem.getCompleteText() + "");
                    if (!previousExt.equals(currentExt)) {
                        setVisibility(holder.group_title, View.VISIBLE);
                        int count = 0;
                        if (map != null && map.get(currentExt) != null) {
                            count = map.get(currentExt);
                        }

                        setTextValue(holder.group_title, currentExt + "  "
                                + count + strItem);
                    } else {
                        setVisibility(holder.group_title, View.GONE);
                    }

                } else
                    setVisibility(holder.group_title, View.GONE);
            } else {
                // Grid rows shrink the icon and show the tick only when the item is selectable in
                // multi-select mode; otherwise the full icon size is restored, because holders are
                // recycled.
                if (myItem.isSelectable() && bIsMulSel) {
                    holder.setImgViewSmallWH(holder.img);
                    setVisibility(holder.imgGridTicket, View.VISIBLE);
                } else {
                    holder.setImgViewWH(holder.img);
                    setVisibility(holder.imgGridTicket, View.GONE);
                }

                holder.pos = position;
            }

            // Runs for every bound row, but only list rows are affected.
            startItemAnimator(myItem, view, holder.img, holder.chkImg, position);
        }
    }


    /**
     * In multi-select mode it gives the row the selector background if it has none. It plays the
     * select or deselect animation once per isAnimable flag and then clears the flag, so rebinding
     * does not replay it. In normal mode it clears the background and checked state and re-applies
     * the highlight colour. In list mode disposeListView has already set a background colour, so
     * the background is non-null here and the highlight check runs on each bind.
     */
    private void startItemAnimator(ListItem item, View view, View icon, View mask, int position) {
        if (!bIsGridView) {

            boolean checked = item.isChecked();
            if (bIsMulSel) {
                if (view.getBackground() == null) {
                    view.setBackgroundResource(R.drawable.leac_action_mode_item_selector_bg);
                }

                if (item.isAnimable()) {
                    if (checked) {
                        mAnimationHelper.itemSelectedAnimation(BaseActionModeListAdapter.ItemMode.NormalIcon, mask, icon);
                    } else {
                        mAnimationHelper.itemDeselectedAnimation(BaseActionModeListAdapter.ItemMode.NormalIcon, mask, icon);
                    }
                    item.setAnimable(false);
                }


                if (checked) {
                    setVisibility(mask, View.VISIBLE);
                } else {
                    setVisibility(mask, View.GONE);
                }

            } else {
                if (view.getBackground() != null) {
                    view.setBackground(null);
                    if (bIsLocal && !TextUtils.isEmpty(FileGlobal.sFileHighLightPath)) {
                        String path = item.getCompleteText();
                        // A row matches when its full path equals the global highlight path; only
                        // then is mHighLightPostion updated to this position.
                        if (FileGlobal.sFileHighLightPath.equals(path)) {
                            view.setBackgroundColor(mHighLightColorId);
                            mHighLightPostion = position;
                        }
                    }
                }
                // Leaving multi-select mode clears each bound item's checked flag as a side effect
                // of binding.
                item.setChecked(false);
                setVisibility(mask, View.GONE);
            }
        }


    }

    /**
     * The fast path used while scrolling shows only the drawable already cached on the item, with
     * no image loading.
     */
    private void disposeScrolling(ViewHolder holder, ListItem myItem) {
        if (!bIsGridView) {
            holder.img.setImageDrawable(myItem.getIcon());
        }
    }

    /**
     * In list mode it sets the cached drawable first, so the row is not blank, and then asks
     * ImageModel to load the real icon. When that load finishes, mCallback redraws the adapter.
     */
    private void disposeIcon(ViewHolder holder, ListItem myItem) {
        if (myItem != null) {
            ImageModel iImageModel = new ImageModel(mContext);
            if (bIsGridView) {
                iImageModel.updateIcon(myItem, holder.img, mCallback);
            } else {
                holder.img.setImageDrawable(myItem.getIcon());
                iImageModel.updateIcon(myItem, holder.img, mCallback);
                disposeLabel(holder, myItem);
                // appStateText is only looked up for FB_APP detail and simple layouts, so other
                // layouts skip the app state step.
                if (holder.appStateText != null) {
                    disposeAppState(holder, myItem);
                }
            }
        }

    }

    private void setTextValue(TextView text, String value) {
        if (text != null) {
            text.setText(value);
        }
    }

    private void setActivated(View view, boolean activated) {
        if (view != null) {
            view.setActivated(activated);
        }
    }

    private void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Fills the title, size, time and selection colours of a list row. In FB_APP mode the title is
     * the app label with its version, for example "Maps" with "2.1" gives "Maps(2.1)". A cache
     * entry is used next when present, and the file name is used last. The file name has its
     * extension dropped only for files when extensions are hidden.
     */
    private void disposeListView(View convertView, ViewHolder holder,
                                 final FileGlobal.cacheHolder cache, final ListItem myItem,int position) {
        boolean bSetText = false;
        if (mTypeMode == FileGlobal.fTypeMode.FB_APP) {
            String textVer = myItem.getLabelName();
            if (!TextUtils.isEmpty(textVer)) {
                String versionName = myItem.getVersionName();
                if (!TextUtils.isEmpty(versionName)) {
                    textVer += "(" + versionName + ")";
                }
                setTextValue(holder.title, textVer);
                bSetText = true;
            }
            if (!bSetText && cache != null) {
                if (!TextUtils.isEmpty(cache.text)) {
                    textVer = cache.text;
                    if (!TextUtils.isEmpty(cache.versionName)) {
                        textVer = cache.text + "("
                                + cache.versionName + ")";
                    }
                    setTextValue(holder.title, textVer);
                    bSetText = true;
                }
            }
        }
        // ---------------------------------------------------dispose text
        if (!bSetText) {
            String str = myItem.getText();
            if (bIsHideFileExtensions && !myItem.getIsDir()) {
                str = FileStr.getFileNameNoExt(myItem.getText());
            }
            setTextValue(holder.title, str);
        }

        if (!bIsSimpleList) {
            // ---------------------------------------------------dispose size
            if (!bIsCleanMode && myItem.getIsDir()) {
                setTextValue(holder.fileSize, "");
            } else {
                // The three tabs pad the size text away from the time text in the detail layout.
                setTextValue(holder.fileSize, FileStr.getFileSizeStr(mContext,
                        myItem.getSize()) + "\t\t\t");
            }
            // ---------------------------------------------------dispose time
            setTextValue(holder.fileTime,
                    FileStr.timeToString(mContext, myItem.getTime()));
        }

        boolean bSel = myItem.isSelectable();
        // ---------------------------------------------------dispose selectable
        if (bIsMulSel) {
            // Grid binds set pos elsewhere; here it is set only in multi-select mode.
            holder.pos = position;
            if (holder.title != null) {
                holder.title.setSelected(bSel);
            }
            if (bSel) {
                convertView.setBackgroundColor(mContext.getResources()
                        .getColor(R.color.list_item_selected_bg));
                setVisibility(holder.chkImg, View.VISIBLE);
                setVisibility(holder.img, View.VISIBLE);
            } else {
                // A transparent colour is set instead of clearing the background, so recycled rows
                // lose the selected colour and still keep a non-null background for
                // startItemAnimator.
                convertView.setBackgroundColor(0x00000000);
                setVisibility(holder.chkImg, View.GONE);
                setVisibility(holder.img, View.VISIBLE);
            }
        } else {
            convertView.setBackgroundColor(0x00000000);
            if (holder.title != null) {
                holder.title.setSelected(false);
            }
            setVisibility(holder.chkImg, View.GONE);
            setVisibility(holder.img, View.VISIBLE);
        }
        // The activated state follows selectability in both modes, so the state-list text colours
        // change with it.
        setActivated(holder.title, bSel);
        setActivated(holder.label, bSel);

        if (!bIsSimpleList) {
            setActivated(holder.fileSize, bSel);
            setActivated(holder.fileTime, bSel);
        }
    }


    /**
     * Lower-casing pairs with the lower-cased title used for matching. A null keyword throws here,
     * so callers pass an empty string to turn highlighting off.
     */
    public void setSearchWord(String keyword) {
        this.mKeyWord = keyword.toLowerCase();
    }


    /**
     * Builds the secondary label from a directory's child count, for example " (5)", skipped
     * inside zip listings. When the locale rule in the constructor allows it, the Chinese
     * install-path name is appended, giving " (5)  Name". An empty result hides the label.
     */
    private void disposeLabel(ViewHolder holder, ListItem myItem) {
        if (!bIsGridView) {
            String str = "";
            if (myItem.getIsDir() && !bIsZiplisting) {
                str = String.format(Locale.getDefault(), " (%d)", myItem.getCount());
            }

            if (bIsDisposeControy && mInstallPathMap != null) {
                String filePathLow = myItem.getCompleteText();
                // The lookup is keyed by the item's full path exactly as returned by
                // getCompleteText.
                if (mInstallPathMap.containsKey(filePathLow)) {
                    FilePathManager.installPathItem item = (FilePathManager.installPathItem) mInstallPathMap.get(filePathLow);
                    String label = item.chineseName;
                    if (!TextUtils.isEmpty(label)) {
                        str += "  " + label;
                    }
                }
            }

            if (TextUtils.isEmpty(str)) {
                if (holder.label != null) {
                    holder.label.setText("");
                    holder.label.setVisibility(View.GONE);
                }
            } else {
                if (holder.label != null) {
                    holder.label.setText(str);
                    holder.label.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Shows the installed badge only for FB_APP items on non-USB paths. The package of the app
     * must also have a non-empty entry in the global installed-app map; in every other case the
     * badge is hidden, so recycled rows do not keep it.
     */
    private void disposeAppState(final ViewHolder holder, final ListItem myItem) {
        if (!bIsGridView) {
            boolean bShow = false;
            if (mTypeMode == FileGlobal.fTypeMode.FB_APP) {
                String path = myItem.getCompleteText();
                if (!OtgManager.isUsbFilePath(path)) {
                    FileBrowserIcon.AppStateInfo appStateInfo = FileBrowserIcon.
                            getInstance(mContext).getAppState(path);
                    if (appStateInfo != null) {
                        String packageName = appStateInfo.packageName;
                        if (FileGlobal.mFBINSTALLAPPINFO != null) {
                            HashMap<String, String> installMap = FileGlobal.mFBINSTALLAPPINFO.getInstallAppMap();
                            String str = installMap.get(packageName);
                            if (!TextUtils.isEmpty(str)) {
                                bShow = true;
                                holder.appStateText.setText(R.string.File_AppInstalled);
                                holder.appStateText.setTextColor(mContext.getResources()
                                        .getColor(R.color.appstate_color_hasinstall));
                            }
                        }
                    }
                }
            }
            if (bShow) {
                holder.appStateText.setVisibility(View.VISIBLE);
            } else {
                holder.appStateText.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public int getItemCount() {
        int mCount = 0;
        // A count of 0 or COUNT_DEFAULT falls back to the list size, and only positive counts
        // override it.
        if (this.mCount > 0) {
            mCount = this.mCount;
        } else {
            // The lock is taken on whichever list instance is current, so writers must lock that
            // same instance for the size read to be consistent.
            synchronized (mItems) {
                mCount = mItems.size();
            }
        }

        return mCount;
    }

    /**
     * Holds the views of one row. Which fields are non-null depends on the grid, simple and type
     * flags passed in, and callers null-check those that may be absent.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public ImageView imgBookmark, imgGridTicket;
        public TextView title, label, fileSize, fileTime, appStateText, group_title;
        public CircleImageView img;
        private boolean bIsGridView;
        private boolean bIsSimpleList;
        private FileGlobal.fTypeMode mTypeMode = FileGlobal.fTypeMode.FB_CARD;
        public int pos;
        public TextView imgGridText;
        public ImageView chkImg;

        public ViewHolder(View view, boolean bIsSimpleList, boolean bIsGridView, FileGlobal.fTypeMode t) {
            super(view);
            this.mView = view;

            this.bIsSimpleList = bIsSimpleList;
            this.mTypeMode = t;
            // Grid rows look up the image, tick and grid text and size them square from
            // FileGlobal.imgWidth. List rows look up the text fields and the check image instead.
            if (bIsGridView) {
                img = (CircleImageView) mView.findViewById(R.id.viewImage);
                imgGridTicket = (ImageView) mView.findViewById(R.id.viewImageTicket);
                imgGridText = (TextView) mView.findViewById(R.id.item_image_grid_text);
                setImgViewWH(img);
                setImgViewWH(imgGridText);
            } else {
                if (!bIsSimpleList) {
                    fileSize = (TextView) mView.findViewById(R.id.viewSize);
                    fileTime = (TextView) mView.findViewById(R.id.viewTime);
                }
                if (t == FileGlobal.fTypeMode.FB_APP) {
                    appStateText = (TextView) mView.findViewById(R.id.appState_text);
                }
                group_title = (TextView) mView.findViewById(R.id.group_title);
                label = (TextView) mView.findViewById(R.id.viewLabel);
                // chkImg is dereferenced right away, so every list layout must contain
                // R.id.checkImage.
                chkImg = (ImageView) mView.findViewById(R.id.checkImage);
                chkImg.setImageResource(R.drawable.leac_action_mode_list_item_icon_selected_bg);
                img = (CircleImageView) mView.findViewById(R.id.viewImage);
            }
            imgBookmark = (ImageView) mView.findViewById(R.id.viewImageBookmark);
            title = (TextView) mView.findViewById(R.id.viewTitle);
        }

        /**
         * Forces a square of FileGlobal.imgWidth. The view must already have layout params, which
         * inflation gives it inside its parent layout.
         */
        public void setImgViewWH(View view) {
            if (view != null) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.width = FileGlobal.imgWidth;
                lp.height = FileGlobal.imgWidth;
                view.setLayoutParams(lp);
            }
        }

        public void setImgViewSmallWH(View view) {
            if (view != null) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.width = FileGlobal.imgWidthSmall;
                lp.height = FileGlobal.imgWidthSmall;
                view.setLayoutParams(lp);
            }
        }

    }

    /**
     * Created without an explicit Looper, so it runs on the looper of the thread that builds the
     * adapter. Any message rebinds every visible row once an icon load completes.
     */
    private Handler mCallback = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            notifyDataSetChanged();
        }
    };

    /**
     * Glide clears the memory cache on the calling thread and requires the disk cache to be
     * cleared off the main thread, which is why the disk step runs on a new thread.
     */
    public void freeRes() {
        Glide.get(mContext).clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(mContext).clearDiskCache();
            }
        }).start();
    }

    // Returns 0 for a hidden header, 1 for a visible one and 2 when it is pushed up by the next section.
    @Override
    public int getPinnedHeaderState(int position) {

        // A negative position, or one equal to mLocationPosition, reports a hidden header.
        if (position < 0 || (mLocationPosition != -1 && mLocationPosition == position)) {
            return 0;
        }

        mLocationPosition = -1;


        // Returns 2 when the position is the last row of its section, so the header can be pushed
        // up. For example, if the current section starts at 10 and the next at 15, position 14
        // returns 2. Without an indexer the header is always plainly visible.
        if (mFileSectionIndexer != null) {
            int realPosition = position;
            int section = mFileSectionIndexer.getSectionForPosition(realPosition);
            int nextSectionPosition = mFileSectionIndexer.getPositionForSection(section + 1);
            if (nextSectionPosition != -1 && realPosition == nextSectionPosition - 1) {
                return 2;
            }
        }
        return 1;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // Builds the same text as the inline group title for the current sort order. The header
        // view must contain R.id.group_title, and any other order leaves the header text
        // unchanged.
        if (position < mItems.size()) {
            if (order == FileCompare.sortOrder.fileCom_name) {

                ((TextView) header.findViewById(R.id.group_title))
                        .setText(mItems.get(position).getSortLetters());

            } else if (order == FileCompare.sortOrder.fileCom_time) {

                String time = FileSortUtil.paserTimeToYM(mContext, mItems
                        .get(position).getTime());

                int count = 0;
                if (map != null && map.get(time) != null) {
                    count = map.get(time);
                }

                ((TextView) header.findViewById(R.id.group_title))
                        .setText(time + "  " + count + strItem);
            } else if (order == FileCompare.sortOrder.fileCom_type) {

                String ext;
                if (mItems.get(position).getIsDir()) {
                    ext = "dir";
                } else {
                    ext = FileStr.getFileNameExt(mItems.get(position).getText());
                    if (ext == null) {
                        ext = "unknow";
                    }
                }

                int count = 0;
                if (map != null && map.get(ext) != null) {
                    count = map.get(ext);
                }

                ((TextView) header.findViewById(R.id.group_title))
                        .setText(ext + "  " + count + strItem);
            }
        }

    }

    /**
     * Replaces the list reference, not its contents, and redraws all rows; later changes to the
     * passed list show up on the next bind.
     */
    public void notifyDataSetChanged(List<ListItem> list) {
        mItems = list;
        notifyDataSetChanged();

    }
}
