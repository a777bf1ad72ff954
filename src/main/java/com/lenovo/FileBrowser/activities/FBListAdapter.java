/*
 * Renders file-browser entries (ListItem) as list or grid rows for an action-mode list, with
 * thumbnails, app install state, search highlighting and group titles. getView inflates or reuses
 * a row through initConvertView. It then calls disposeIcon, which also runs disposeLabel and
 * disposeAppState. List rows also go through disposeListView, keyword highlighting and a group
 * title chosen by the sort order. Group titles, pinned headers and grid headers all read the same
 * item list, the sort order and the per-group count map. On a thumbnail cache miss, an icon load
 * is started with mCallback, whose messages call notifyDataSetChanged so that rows rebind.
 */
package com.lenovo.FileBrowser.activities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.SortMode.Util.FileSortUtil;
import com.lenovo.FileBrowser.SortMode.View.PinnedHeaderListView;
import com.lenovo.FileBrowser.SortMode.View.StickyGridHeadersSimpleAdapter;
import com.lenovo.common.ui.CircleImageView;
import com.lenovo.common.util.FileBrowserIcon;
import com.lenovo.common.util.FileCompare;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileOperation;
import com.lenovo.common.util.FilePathManager;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lenovo.app.BaseActionModeListAdapter;

/**
 * Serves both header styles: PinnedHeaderAdapter for the list (getPinnedHeaderState,
 * configurePinnedHeader) and StickyGridHeadersSimpleAdapter for the grid (getHeaderId,
 * getHeaderView).
 */
public class FBListAdapter extends BaseActionModeListAdapter implements
		PinnedHeaderListView.PinnedHeaderAdapter, StickyGridHeadersSimpleAdapter {
	private String mKeyWord;
	private Context mContext = null;
	private LayoutInflater mInflater;
	private boolean bIsGridView = false;
	private List<ListItem> mItems = new ArrayList<ListItem>();
	

	/**
	 * When positive, overrides the list size in getCount; -1 or 0 means the size of mItems is
	 * used.
	 */
	private int mCount = -1;
	/**
	 * Each row inflated in getView for a null convertView is appended here.
	 */
	private List<View> mViewList = new ArrayList<View>();

	private OnUpdateCheckStateListener mOnUpdateCheckStateListener = null;

	private OnCleanModeDelListener mOnCleanModeDelListener = null;

	/**
	 * FB_APP selects the app layouts, creates the install-state text and lets titles come from the
	 * app label plus version name.
	 */
	private FileGlobal.fTypeMode mTypeMode = FileGlobal.fTypeMode.FB_CARD;

	private Resources mResources;
	/**
	 * Keyed by a complete path, with FilePathManager.installPathItem values; consulted for the
	 * extra folder label and for folder thumbnails.
	 */
	private HashMap mInstallPathMap = null;

	/**
	 * True only for a TW or CN country when Util.isRowProject() is false; it gates the chineseName
	 * suffix in disposeLabel.
	 */
	private boolean bIsDisposeControy = false;
	private String mLocaleControy;

	/**
	 * getPinnedHeaderState reports no header for the position equal to this value and otherwise
	 * resets it to -1.
	 */
	private int mLocationPosition = -1;
	private ForegroundColorSpan mColorSpan = null;
	private boolean bIsSimpleList = false;
	private boolean bIsZiplisting = false;
	private boolean bIsMulSel = false;
	private boolean bIsHideFileExtensions = false;
	private boolean bIsScrolling = false;

	private boolean bIsCleanMode = false;

	private boolean bIsUpdateThreadQuit = false;

	private boolean bIsDetailFragment = false;

	public static class HeaderViewHolder {
		public TextView mTextView;

	}

	private static Object mSyncObject = new Object();

	public FBListAdapter(Context context, int resource, ItemMode mode,
			int iconId, int iconMaskId, int[] needMoveViewId) {
		super(context, resource, mode, iconId, iconMaskId, needMoveViewId);
		init(context);
	}

	/**
	 * mResources must be set before the locale country is read from its configuration; a country
	 * of "CN", for example, enables the extra label unless it is a row project.
	 */
	private void init(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);

		mResources = mContext.getResources();

		int color = mContext.getResources().getColor(R.color.list_item_time);

		mColorSpan = new ForegroundColorSpan(color);


		mInstallPathMap = FilePathManager.getPathListMap(mContext);

		mLocaleControy = mResources.getConfiguration().locale.getCountry();
		bIsDisposeControy = (mLocaleControy.equals("TW") || mLocaleControy
				.equals("CN")) && !Util.isRowProject();

		// Global date format string read by FileStr.timeToString; notifyDataSetChanged refreshes
		// it again.
		FileGlobal.sDATEFORMATSTRING = FileStr.initDataFormatString(mContext);

		// Suffix appended after every group count, as in "<group>  3" followed by this string.
		strItem = mContext.getResources().getString(R.string.File_item);
	}

	
	/**
	 * Item count per group key: the year-month string for time sort, and "dir", "unknow" or the
	 * file extension for type sort.
	 */
	private Map<String, Integer> map;

	/**
	 * Chooses which group titles getView and configurePinnedHeader draw; any other value hides the
	 * list group titles.
	 */
	private FileCompare.sortOrder order;

	public void setSortOrder(FileCompare.sortOrder order) {
		this.order = order;
	}

	public void setMap(Map<String, Integer> map) {
		this.map = map;
	}
	
	private SectionIndexer mFileSectionIndexer;
	public void setFileSectionIndexer(SectionIndexer mFileSectionIndexer){
		this.mFileSectionIndexer=mFileSectionIndexer;
		
	}

	public void setIsZipListing(boolean zipListing) {
		bIsZiplisting = zipListing;
	}

	/**
	 * Keeps the caller's list itself; getCount and getItem lock on whichever list is current.
	 */
	public void setListItems(List<ListItem> li) {
		mItems = li;
	}

	public void setCount(int c) {
		mCount = c;
	}

	/**
	 * Example: after setCount(20) with 5 items this returns 20, and getView then builds unbound
	 * rows for positions 5 to 19.
	 */
	public int getCount() {
		if (mCount > 0)
			return mCount;

		synchronized (mItems) {
			return mItems.size();
		}

	}

	/**
	 * List.get throws for a position outside the list, so callers must stay below the list size,
	 * not below a larger mCount.
	 */
	public ListItem getItem(int position) {

		synchronized (mItems) {
			return mItems.get(position);
		}
	}

	public void setTypeMode(FileGlobal.fTypeMode type) {
		mTypeMode = type;
	}

	public void setGridView(boolean gv) {
		bIsGridView = gv;
	}

	public boolean isGridView() {
		return bIsGridView;
	}

	public void setIsSimpleList(boolean simpleList) {
		bIsSimpleList = simpleList;
	}

	public void setIsCleanMode(boolean isCleanMode) {
		bIsCleanMode = isCleanMode;
	}

	public void setIsDetailFragment(boolean isDetailFragment) {
		bIsDetailFragment = isDetailFragment;
	}

	public void setIsHideFileExtensions(boolean hideFileExtensions) {
		bIsHideFileExtensions = hideFileExtensions;
	}

	public void setIsMulSelect(boolean bisSel) {
		bIsMulSel = bisSel;
	}

	/**
	 * The id is just the position, so ids do not follow an item when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public void setIsScrolling(boolean b) {
		this.bIsScrolling = b;

	}

	public static interface OnUpdateCheckStateListener {
		public void OnUpdateCheckState(boolean b);
	}

	public static interface OnCleanModeDelListener {
		public void OnCleanModeDel(int pos);
	}

	public void setOnUpdateCheckStateListener(
			OnUpdateCheckStateListener listener) {
		mOnUpdateCheckStateListener = listener;
	}

	public void setOnCleanModeDelListener(OnCleanModeDelListener listener) {
		mOnCleanModeDelListener = listener;
	}

	/**
	 * Holds the sub-views found once in initConvertView; fields missing from the chosen layout
	 * stay null, e.g. fileSize in a simple list or appStateText outside FB_APP.
	 */
	public final class ViewHolder {
		public CircleImageView img;
		public ImageView imgGridTicket;
		public ImageView imgBookmark;
		public ImageView chkImg;
		public TextView title;
		public TextView group_title;
		public TextView fileSize;
		public TextView fileTime;
		public TextView label;
		public TextView appStateText;
		/**
		 * Last position bound to this row, written in multi-select list mode and in grid mode.
		 */
		public int pos;
	}

	public void freeRes() {
	}

	/**
	 * Besides the usual rebind, re-reads the date format string, which also runs when mCallback
	 * reports a finished icon load.
	 */
	public void notifyDataSetChanged() {

		super.notifyDataSetChanged();

		FileGlobal.sDATEFORMATSTRING = FileStr.initDataFormatString(mContext);

	}

	private String strItem = "";

	/**
	 * Picks one of five layouts: grid, or simple or detail list, each with an app variant. Only
	 * list rows get the label, check image and group title; only detail rows get size and time.
	 * All layouts set image, bookmark and title last.
	 */
	private View initConvertView(ViewHolder holder) {
		View convertView;
		if (bIsGridView) {
			convertView = mInflater.inflate(R.layout.gridview, null);
			holder.img = (CircleImageView) convertView.findViewById(R.id.viewImage);
			holder.imgGridTicket = (ImageView) convertView
					.findViewById(R.id.viewImageTicket);
		} else {
			if (bIsSimpleList) {
				if (mTypeMode == FileGlobal.fTypeMode.FB_APP) {
					convertView = mInflater.inflate(R.layout.simplelistview_app,
							null);
				} else {
					convertView = mInflater.inflate(R.layout.simplelistview,
							null);
				}

			} else {
				if (mTypeMode == FileGlobal.fTypeMode.FB_APP) {
					convertView = mInflater.inflate(R.layout.detaillistview_app,
							null);
				} else {
					convertView = mInflater.inflate(R.layout.detaillistview,
							null);
				}
				holder.fileSize = (TextView) convertView
						.findViewById(R.id.viewSize);
				holder.fileTime = (TextView) convertView
						.findViewById(R.id.viewTime);
			}

			if (mTypeMode == FileGlobal.fTypeMode.FB_APP) {
				holder.appStateText = (TextView) convertView
						.findViewById(R.id.appState_text);
			}
			

			holder.group_title = (TextView) convertView
					.findViewById(R.id.group_title);
			holder.label = (TextView) convertView.findViewById(R.id.viewLabel);
			holder.chkImg = (ImageView) convertView
					.findViewById(R.id.checkImage);
			// The check drawable is set once here; disposeListView only toggles its visibility.
			holder.chkImg
					.setImageResource(R.drawable.leac_action_mode_list_item_icon_selected_bg);

		}

		holder.img = (CircleImageView) convertView.findViewById(R.id.viewImage);
		holder.imgBookmark = (ImageView) convertView
				.findViewById(R.id.viewImageBookmark);
		holder.title = (TextView) convertView.findViewById(R.id.viewTitle);

		return convertView;
	}

	/**
	 * Builds the list label: " (n)" for a folder outside zip listing, then two spaces and
	 * chineseName for a mapped path. Example: 12 entries plus a name gives " (12)  <name>"; an
	 * empty result hides the label. Grid rows are left alone.
	 */
	private void disposeLabel(ViewHolder holder, ListItem myItem) {
		if (!bIsGridView) {
			String str = null;

			if (myItem.getIsDir() && !bIsZiplisting) {

				str = String.format(Locale.getDefault(), " (%d)",
						myItem.getCount());

			}

			if (bIsDisposeControy && mInstallPathMap != null) {
				String filePathLow = myItem.getCompleteText();
				if (mInstallPathMap.containsKey(filePathLow)) {
					FilePathManager.installPathItem item = (FilePathManager.installPathItem) mInstallPathMap
							.get(filePathLow);
					String label = item.chineseName;
					if (!TextUtils.isEmpty(label))
						str = (str == null ? "" : str) + "  " + label;
				}
			}

			if (TextUtils.isEmpty(str)) {
				holder.label.setText("");
				holder.label.setVisibility(View.GONE);
			} else {
				holder.label.setText(str);
				holder.label.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Only reached when appStateText exists, i.e. rows inflated in FB_APP list mode; compares the
	 * file's versionCode with the installed one.
	 */
	private void disposeAppState(ViewHolder holder, ListItem myItem) {

		if (!bIsGridView) {
			boolean bShow = false;
			if (mTypeMode == FileGlobal.fTypeMode.FB_APP) {
				String packageName = myItem.getPackageName();
				int versionCode = myItem.getVersionCode();
				// Stays 0 when the global install info or the package entry is absent, which leads
				// to the not-installed state.
				int versionCodeInstall = 0;
				if (null != FileGlobal.mFBINSTALLAPPINFO) {
					HashMap<String, String> installMap = FileGlobal.mFBINSTALLAPPINFO
							.getInstallAppMap();
					LogUtils.d("FileBrowser", "FBListAdapter packageName = "
							+ packageName);
					String str = installMap.get(packageName);
					if (!TextUtils.isEmpty(str))
						versionCodeInstall = Integer.valueOf(str);

					LogUtils.d("FileBrowser",
							"FBListAdapter versionCodeInstall = "
									+ versionCodeInstall);
				}

				int textColor;
				int textRes;
				// Example: file 5 vs installed 3 means can update; 3 vs 3 means installed; 2 vs 3
				// means old version; either value 0 or less means not installed.
				if (versionCodeInstall > 0 && versionCode > 0) {
					if (versionCode > versionCodeInstall) {
						textColor = R.color.appstate_color_canupdate;
						textRes = R.string.File_AppCanUpdate;
					} else if (versionCode == versionCodeInstall) {
						textColor = R.color.appstate_color_hasinstall;
						textRes = R.string.File_AppInstalled;

					} else {
						textColor = R.color.appstate_color_oldversion;
						textRes = R.string.File_AppOldVersion;

					}
				} else {
					textColor = R.color.appstate_color_noinstall;
					textRes = R.string.File_AppNoInstall;

				}

				holder.appStateText.setText(textRes);

				holder.appStateText.setTextColor(mContext.getResources()
						.getColor(textColor));

				bShow = true;
			}

			if (!bShow)
				holder.appStateText.setVisibility(View.GONE);
			else
				holder.appStateText.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * The title comes from the first source available: the item's label plus version in FB_APP,
	 * then the cache's text plus version, then the file name. The name loses its extension when
	 * hiding is on and the item is not a folder. Detail rows also get size and time, and selection
	 * state drives background, check image and activated text.
	 */
	private void disposeListView(View convertView, ViewHolder holder,
			FileGlobal.cacheHolder cache, ListItem myItem, int position) {
		boolean bSetText = false;
		if (mTypeMode == FileGlobal.fTypeMode.FB_APP) {
			// set text by myItem
			String textVer = myItem.getLabelName();
			if (!TextUtils.isEmpty(textVer)) {

				String versionName = myItem.getVersionName();
				if (!TextUtils.isEmpty(versionName)) {
					// Example: label "Notes" with version "2.1" becomes "Notes(2.1)".
					textVer = textVer + "(" + versionName + ")";

				}
				holder.title.setText(textVer);
				bSetText = true;
			}

			// set text by cache
			if (!bSetText && null != cache && !TextUtils.isEmpty(cache.text)) {
				textVer = cache.text;
				if (!TextUtils.isEmpty(cache.versionName)) {
					textVer = cache.text + "(" + cache.versionName + ")";
				}

				holder.title.setText(textVer);
				bSetText = true;
			}
		}

		if (!bSetText) {

			String str = myItem.getText();
			if (bIsHideFileExtensions && !myItem.getIsDir())
				str = FileStr.getFileNameNoExt(myItem.getText());

			holder.title.setText(str);

		}

		if (!bIsSimpleList) {

			// Folders show no size except in clean mode; the trailing tabs pad the size away from
			// the time text.
			if (!bIsCleanMode && myItem.getIsDir()) {
				holder.fileSize.setText("");
			} else {
				holder.fileSize
						.setText(FileStr.getFileSizeStr(mContext,
								myItem.getSize()) + "\t\t\t");
			}

			holder.fileTime.setText(FileStr.timeToString(mContext,
					myItem.getTime()));
		}

		boolean bSel = myItem.isSelectable();
		// In multi-select, a selectable row gets the selected background and the visible check
		// image; otherwise both are cleared so a reused row carries no old state.
		if (bIsMulSel) {
			holder.pos = position;
			holder.title.setSelected(bSel);
			if (bSel) {
				convertView
						.setBackgroundColor(mContext.getResources().getColor(
								R.color.list_item_selected_bg));
				holder.chkImg.setVisibility(View.VISIBLE);
				holder.img.setVisibility(View.VISIBLE);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
				holder.chkImg.setVisibility(View.GONE);
				holder.img.setVisibility(View.VISIBLE);
			}
		} else {

			convertView.setBackgroundColor(Color.TRANSPARENT);
			holder.title.setSelected(false);
			holder.chkImg.setVisibility(View.GONE);
			holder.img.setVisibility(View.VISIBLE);
		}

		// Activated state is set in every mode so text selectors follow selection.
		holder.title.setActivated(bSel);
		holder.label.setActivated(bSel);
		// fileSize and fileTime exist only in detail layouts, hence the guard.
		if (!bIsSimpleList) {
			holder.fileSize.setActivated(bSel);
			holder.fileTime.setActivated(bSel);
		}
	}

	/**
	 * The keyword must be non-null; it is stored lowercased so matching in getView ignores case.
	 */
	public void setSearchWord(String keyword) {
		mKeyWord = keyword.toLowerCase();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Positions past the item list, reachable when mCount exceeds it, get a fresh row with
		// nothing bound and no tag.
		if (position >= mItems.size()) {
			ViewHolder holder = new ViewHolder();
			 convertView = initConvertView(holder);
			 
		} else {
			 
			ListItem myItem = mItems.get(position);
			FileGlobal.cacheHolder cache = null;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = initConvertView(holder);
				convertView.setTag(holder);

				mViewList.add(convertView);
			} else {
				Object tag = convertView.getTag();
				// A recycled view without a ViewHolder tag, such as one made by the branch above,
				// is replaced by a new inflation.
				if (tag instanceof ViewHolder) {
					holder = (ViewHolder) tag;
					
				} else {
					holder = new ViewHolder();
					convertView = initConvertView(holder);
					convertView.setTag(holder);
				}
			}
			disposeIcon(holder, myItem, position);

			if (!bIsGridView) {
				disposeListView(convertView, holder, cache, myItem, position);
				
			       
				// The keyword goes through Util.dealSpecialChar before compiling, and each match
				// in the lowercased title is colored. Example: "rep" on "Report.pdf" colors
				// characters 0 to 3. Any exception leaves the plain title.
				if (!TextUtils.isEmpty(mKeyWord)) {
					try {
						String shown = holder.title.getText().toString();
						SpannableString s = new SpannableString(
								shown);
						Pattern p = Pattern
								.compile(Util.dealSpecialChar(mKeyWord));
						Matcher m = p.matcher(shown.toLowerCase());
						while (m.find()) {
							int start = m.start();
							int end = m.end();
							s.setSpan(new ForegroundColorSpan(
									Color.parseColor("#0288d1")), start, end,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						holder.title.setText(s);
					} catch (Exception e) {
					}
				}

				// A title appears where the key differs from the previous row's key. Example:
				// letters A, A, B show titles on rows 0 and 2; row 0 compares against "" for names
				// and 0 for times.
				if (order == FileCompare.sortOrder.fileCom_name) {
					String currentStr = myItem.getSortLetters();
					String previousStr = (position - 1) >= 0 ? mItems.get(
							position - 1).getSortLetters() : "";
					if (!previousStr.equals(currentStr)) {
						holder.group_title.setVisibility(View.VISIBLE);
						holder.group_title.setText(mItems.get(position)
								.getSortLetters());
					} else {
						holder.group_title.setVisibility(View.GONE);
					}
				} else if (order == FileCompare.sortOrder.fileCom_time) {
					long currentTime = myItem.getTime();
					long previousTime = (position - 1) >= 0 ? mItems.get(
							position - 1).getTime() : 0;
					// Shown when FileSortUtil.isSameDayOfMillis reports the times differ; the text
					// is the year-month string plus its count from map, or 0 when absent.
					if (!FileSortUtil
							.isSameDayOfMillis(currentTime, previousTime)) {
						holder.group_title.setVisibility(View.VISIBLE);
						String time = FileSortUtil.paserTimeToYM(mContext,
								myItem.getTime());

						int count = 0;
						if (map != null && map.get(time) != null) {
							count = map.get(time).intValue();
						}
						holder.group_title.setText(time + "  " + count
								+ strItem);
					} else {
						holder.group_title.setVisibility(View.GONE);
					}
				} else if (order == FileCompare.sortOrder.fileCom_type) {
					String previousExt;
					String currentExt;

					// Group key: "dir" for folders, else the extension, or "unknow" when none is
					// found; the previous row gets the same rule, with "" before row 0.
					if (mItems.get(position).getIsDir())  
						currentExt = "dir"; 
						else {
							currentExt = FileStr.getFileNameExt(mItems.get(position).getText());
							if (currentExt==null) {
								currentExt="unknow";
							}	 
					}
 
 
				 
					ListItem previousItem = (position - 1) >= 0 ?mItems.get(position - 1):null;
					 
					if (previousItem == null) {
						previousExt ="";
					}else if ( previousItem.getIsDir()){
						previousExt ="dir";
					}else{
						previousExt = FileStr.getFileNameExt(previousItem.getText());
						 if (previousExt==null) {
							previousExt="unknow";
						}
					}
					

					LogUtils.d("FileBrowser", ""
							+ mItems.get(position).getCompleteText());

					if (!previousExt.equals(currentExt)) {
						holder.group_title.setVisibility(View.VISIBLE); 
						// String.valueOf prints "null" when the key has no count in map.
						holder.group_title.setText(currentExt + "  "
								+ String.valueOf(map.get(currentExt)) + strItem);

					} else {
						holder.group_title.setVisibility(View.GONE);
					}
				} else {
					holder.group_title.setVisibility(View.GONE);

				}

			} else {

				// Grid rows only resize the image: a selected item in multi-select shrinks to
				// imgWidthSmall and shows the ticket; otherwise the image is imgWidth square.
				if (myItem.isSelectable() && bIsMulSel) {

					setImgViewSmallWH(holder.img);
					holder.imgGridTicket.setVisibility(View.VISIBLE);
				} else {

					setImgViewWH(holder.img);
					holder.imgGridTicket.setVisibility(View.GONE);
				}
				holder.pos = position;
			}
		}
		return convertView;
	}

	/**
	 * Edits the view's existing LayoutParams, so the view must already carry them from inflation.
	 */
	private void setImgViewSmallWH(View view) {
		if (view != null) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.width = FileGlobal.imgWidthSmall;
			lp.height = FileGlobal.imgWidthSmall;
			view.setLayoutParams(lp);
		}
	}

	private void setImgViewWH(View view) {
		if (view != null) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.width = FileGlobal.imgWidth;
			lp.height = FileGlobal.imgWidth;
			view.setLayoutParams(lp);
		}
	}
 

	/**
	 * Converts a value in the given TypedValue unit to pixels, e.g. COMPLEX_UNIT_DIP 8 at density
	 * 2.0 gives 16.
	 */
	public float getRawSize(int unit, float value) {
		Resources res = mContext.getResources();
		return TypedValue.applyDimension(unit, value, res.getDisplayMetrics());
	}

	/**
	 * Sets a default icon first, then a cached thumbnail for mapped non-quick folders and for
	 * image, audio, video or APK files. On a cache miss it starts a load with mCallback, so rows
	 * rebind later and read the cache again. It then fills the label and app state.
	 */
	private void disposeIcon(ViewHolder holder, ListItem myItem, int position) {
		boolean bIsNeedUpdateIcon = false;
		if (bIsGridView) {
			holder.img.setImageDrawable(FileBrowserIcon.dGridViewDefault);
		} else {
			 
			holder.img.setImageDrawable(myItem.getIcon());
		}

		String filePath = myItem.getCompleteText();
		String fileName = FileOperation.getName(filePath);
		
         
		String mimeType= FileStr.getMimeType(mContext, filePath);

		if (myItem.getIsDir()) {

			if (null != mInstallPathMap) {

				if (!myItem.isQuickDir()
						&& mInstallPathMap.containsKey(myItem
								.getCompleteText())) {

					Drawable drawable = FileBrowserIcon.getInstance(mContext)
							.getCache(filePath);
					if (drawable == null) {

						bIsNeedUpdateIcon = true;
					} else {

						holder.img.setImageDrawable(drawable);
					}
				}

			}

		} else {
 
			// Image detection checks both the mime type derived from the path and the item's own
			// mime type.
			if (FileStr.isImageFile(mimeType) || FileStr.isImageFile(myItem!=null?myItem.getMimeType():"") ||  FileStr.isAudioFile(mimeType)
					||  FileStr.isVideoFile(mimeType)  
					|| FileStr.isApkPackage(fileName) ) {

				Drawable drawable = FileBrowserIcon.getInstance(
							mContext).getCache(filePath); 
		
				if (drawable == null) { 
					bIsNeedUpdateIcon = true;
					 
				} else {

					holder.img.setImageDrawable(drawable);
				}
			}

		}

		if (bIsNeedUpdateIcon) {

			FileBrowserIcon.getInstance(mContext).doUpdate(myItem, mCallback);
		}

		disposeLabel(holder, myItem);

		// app install state
		if (null != holder.appStateText)
			disposeAppState(holder, myItem);
	}

 
	
	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread creating the
	 * adapter, which must have one.
	 */
	private Handler mCallback = new Handler() {
		@Override
		public void handleMessage(Message val) {
			super.handleMessage(val);
			notifyDataSetChanged();
		}
	};
	/**
	 * Returns 0 for no header, 2 when the row is the last of its section so the header is pushed
	 * up, and 1 otherwise. Example: sections starting at 0 and 5 make position 4 return 2.
	 */
	@Override
	public int getPinnedHeaderState(int position) {  
		if (position < 0
				|| (mLocationPosition != -1 && mLocationPosition == position)) {
			return 0;
		}

		mLocationPosition = -1;

		if (mFileSectionIndexer != null) {
			int section = mFileSectionIndexer.getSectionForPosition(position);
			int nextPosition = mFileSectionIndexer.getPositionForSection(section + 1);
			// the last item of a section pushes the header up
			if (nextPosition != -1 && position == nextPosition - 1) {
				return 2;
			}
		}
		return 1;
	}
	
	/**
	 * Writes the same text as the list group title for this position's key into the header's
	 * group_title; alpha is not used and out-of-range positions change nothing.
	 */
	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {


		if (position < mItems.size()) {
			if (order == FileCompare.sortOrder.fileCom_name) { 
				((TextView) header.findViewById(R.id.group_title))
						.setText(mItems.get(position).getSortLetters());
			} else if (order == FileCompare.sortOrder.fileCom_time) {
				String time = FileSortUtil.paserTimeToYM(mContext, mItems
						.get(position).getTime());
				int count = 0;
				if (map != null && map.get(time) != null) {
					count = map.get(time).intValue();
				}
				((TextView) header.findViewById(R.id.group_title))
						.setText(time + "  " + count + strItem);

			} else if (order == FileCompare.sortOrder.fileCom_type) {
				String ext;

				if (mItems.get(position).getIsDir())
					ext = "dir";
				else{
					 ext=FileStr.getFileNameExt(mItems.get(position).getText());
					 if (ext==null) {
						ext="unknow";
					}	 
				} 

				int count = 0;
				if (map != null && map.get(ext) != null) {
					count = map.get(ext).intValue();
				}
				((TextView) header.findViewById(R.id.group_title)).setText(ext
						+ "  " + count + strItem);

			}
		}
	}

	/**
	 * The grid groups consecutive items by this section id, so items must be ordered by section.
	 */
	@Override
	public long getHeaderId(int position) {
		 
		return mItems.get(position).getSection();
	}

	/**
	 * Reuses the tagged HeaderViewHolder. The text is always year-month, " | " and the count,
	 * whatever the sort order; a missing count prints "null", and a null map leaves the text
	 * unchanged.
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder mHeaderHolder;
		if (convertView == null) {
			mHeaderHolder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.header, parent,
					false);
			mHeaderHolder.mTextView = (TextView) convertView
					.findViewById(R.id.header);
			convertView.setTag(mHeaderHolder);

		} else {
			mHeaderHolder = (HeaderViewHolder) convertView.getTag();
		}
		 
		String mTime = FileSortUtil.paserTimeToYM(mContext, mItems.get(position)
				.getTime());
		if (mHeaderHolder.mTextView != null && map != null) {
			mHeaderHolder.mTextView.setText(mTime + " | " + map.get(mTime) + strItem);
		}

		return convertView;
	}
}
