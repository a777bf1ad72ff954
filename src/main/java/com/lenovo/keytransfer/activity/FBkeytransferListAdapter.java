/*
 * Adapter for the key-transfer file browser that shows each ListItem either as a square grid tile
 * (image mode) or as a simple or detailed list row. getView inflates or reuses a row, keeps a
 * KeyTransferViewHolder in the row's tag, and then binds it. disposeIcon fills the picture: Glide
 * loads it in image mode, and other modes use a cached or item icon. disposeListView fills the
 * text and selection styling for the list modes. The mode, simple-list and hide-extension flags
 * are read each time rows are inflated or bound. When an icon is not yet cached, a background
 * update posts to mCallback, which redraws the list.
 */
package com.lenovo.keytransfer.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lenovo.FileBrowser.R;
import com.lenovo.common.ui.CircleImageView;
import com.lenovo.common.util.FileBrowserIcon;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileOperation;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.Util;
import com.lenovo.keytransfer.KeyTransferUtil;

import java.util.ArrayList;
import java.util.List;

import lenovo.app.BaseActionModeListAdapter;

public class FBkeytransferListAdapter extends BaseActionModeListAdapter {
	private Context mContext = null;
	private List<ListItem> mItems = new ArrayList<ListItem>();
	/**
	 * Every row view that getView inflates is appended here, so the list grows by one on each new
	 * inflation.
	 */
	private List<View> mViewList = new ArrayList<View>();
	/**
	 * The lock is static, so getView binding is serialized across all adapter instances, while
	 * getCount, getItem and isSelectable lock on the current item list instead.
	 */
	private static Object mSyncObject = new Object();
	private OnUpdateCheckStateListener mOnUpdateCheckStateListener = null;

	private KeyTransferUtil.fbKeyTransferMode mKeyTransferMode = KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_IMAGE;
	private KeyTransferUtil.fbKerTransferState mKeyTransferState = KeyTransferUtil.fbKerTransferState.KEYTRANSFER_STATE_IDLE;
	private boolean bIsScrolling = false;
	private boolean bIsSimpleList = false;
	private boolean bIsHideFileExtensions = false;
	private boolean bIsUpdateThreadQuit = false;
	private LayoutInflater mInflater;
	private Resources mResources;

	private static final String HANDLER_SET_IMAGE_POS = "set_icon_pos";
	
	/**
	 * One holder is created per inflated row and stored as its tag. Which fields are set depends
	 * on the layout: grid rows fill img, imgGridTicket, imgGridText and title, and detail rows
	 * fill fileSize, fileTime, chkImg, img and title. Simple rows leave fileSize and fileTime
	 * null.
	 */
	public static final class KeyTransferViewHolder {
		public ImageView img;
		public TextView title;
		public TextView fileSize;
		public TextView fileTime;
		public ImageView chkImg;
		public ImageView imgGridTicket;
		public TextView imgGridText;
		public int pos;

	}

	public interface OnUpdateCheckStateListener {
		public void OnUpdateCheckState(boolean bIsSelected, int nPos);
	}

	public FBkeytransferListAdapter(Context context,int textViewResourceId) {
		super(context, textViewResourceId);
		init(context);
	}

	public FBkeytransferListAdapter(Context context,int textViewResourceId,
			ItemMode itemMode, int touchViewId, int movedViewId,
			int[] bgChangeViewId) {
		super(context, textViewResourceId, itemMode, touchViewId, movedViewId,
				bgChangeViewId);
		init(context);
	}

	/**
	 * FileGlobal.calculateImgWidth runs here, before any row is sized with FileGlobal.imgWidth or
	 * imgWidthSmall in getView.
	 */
	private void init(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mResources = mContext.getResources();
		FileGlobal.calculateImgWidth(this.mContext);
	}

	/**
	 * Only the reference is swapped and nothing is redrawn here. Later locks in getCount and
	 * getItem then synchronize on this new list object.
	 */
	public void setListItems(List<ListItem> li) {
		mItems = li;
	}

	@Override
	public int getCount() {
		synchronized (mItems) {
			return mItems.size();
		}
	}

	@Override
	public ListItem getItem(int position) {
		synchronized (mItems) {
			return mItems.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		// The position itself is the id, so ids follow positions rather than items when the list
		// changes.
		return position;
	}

	public boolean areAllItemsSelectable() {
		return true;
	}

	/**
	 * The item's isSelectable flag is the selected state; disposeListView and getView use it for
	 * highlighting and the tick overlay.
	 */
	public boolean isSelectable(int position) {
		synchronized (mItems)
		{
			return mItems.get(position).isSelectable();
		}
	}

	public void setKeyTransferMode(KeyTransferUtil.fbKeyTransferMode kTranferMode) {
		synchronized (mItems) {
			this.mKeyTransferMode = kTranferMode;
		}
	}

	public void setKeyTransferState(KeyTransferUtil.fbKerTransferState kTransferState) {
		mKeyTransferState = kTransferState;
	}

	public void setIsScrolling(boolean b) {
		bIsScrolling = b;
	}

	public void setIsSimpleList(boolean b) {
		bIsSimpleList = b;
	}

	public void setIsHideFileExtensions(boolean b) {
		bIsHideFileExtensions = b;
	}

	public void setOnUpdateCheckStateListener(
			OnUpdateCheckStateListener listener) {
		mOnUpdateCheckStateListener = listener;
	}

	/**
	 * The memory cache is cleared on the calling thread, and the disk cache on a new background
	 * thread because Glide does not allow disk clearing on the main thread.
	 */
	public void freeRes() {
		Glide.get(mContext).clearMemory(); //清理内存缓存  可以在UI主线程中进行
    	
    	//清理磁盘缓存需要在子线程中执行
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(mContext).clearDiskCache();
            }
        }).start();
	}

	// Refreshes the list once an icon has been loaded in the background
	private Handler mCallback = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
		}
	};

	/**
	 * In image mode, GIF URLs load as animated GIFs with the source cached on disk, and other URLs
	 * load fit-centered. In other modes, the item's own icon is shown first. Image, audio, video
	 * and APK files then take a cached thumbnail if one exists; on a cache miss, doUpdate is asked
	 * to load one and later signal mCallback.
	 */
	private void disposeIcon(KeyTransferViewHolder viewHolder,
			final ListItem myItem, int position) {
		boolean bIsNeedUpdateIcon = false;
		String filePath = myItem.getCompleteText();
		String fileName = FileOperation.getName(filePath);
		String mimeType = FileStr.getMimeType(mContext, filePath);
		// Comparing ordinals is the same as comparing the two enum constants for equality.
		if(mKeyTransferMode.ordinal() == KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_IMAGE
				.ordinal()){
			// The suffix check is case-sensitive, so a URL ending in ".GIF" takes the static
			// fitCenter branch.
			if(Util.getUrl(myItem.getCompleteText()).endsWith(".gif")){
				Glide.with( mContext )
				.load(Util.getUrl(myItem.getCompleteText()))
				.asGif()
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.into( viewHolder.img );
			}else{
				Glide.with( mContext )
				.load(Util.getUrl(myItem.getCompleteText()))
				.fitCenter()
				.into( viewHolder.img );
			}
			
			
		}else{
		viewHolder.img.setImageDrawable(myItem.getIcon());
		if (FileStr.isImageFile(mimeType) || FileStr.isAudioFile(mimeType)
				|| FileStr.isVideoFile(mimeType) || FileStr.isApkPackage(fileName)) {
			Drawable d = FileBrowserIcon.getInstance(mContext).getCache(
					filePath);
	
			if (d == null) {			
				bIsNeedUpdateIcon = true;
			} else
				viewHolder.img.setImageDrawable(d);
		}
		if (bIsNeedUpdateIcon)
			FileBrowserIcon.getInstance(mContext).doUpdate(myItem, mCallback);
		}
	}

	private void disposeListView(View view, KeyTransferViewHolder viewHolder,
			FileGlobal.cacheHolder cache, final ListItem myItem, int position) {
		String strTitle;
		// When extensions are hidden, the title comes from FileStr.getFileNameNoExt rather than
		// the full name.
		if (bIsHideFileExtensions == true) {
			strTitle = FileStr.getFileNameNoExt(myItem.getText());
		} else {
			strTitle = myItem.getText();
		}
		viewHolder.title.setText(strTitle);

		if (!bIsSimpleList) {
			// The three tabs appended after the size keep it spaced apart from the time text in
			// the detail row.
			viewHolder.fileSize.setText(FileStr.getFileSizeStr(mContext,
					myItem.getSize()) + "\t\t\t");
			viewHolder.fileTime.setText(FileStr.timeToString(mContext,
					myItem.getTime()));
		}
		boolean bSel = myItem.isSelectable();
		viewHolder.pos = position;
		viewHolder.title.setSelected(bSel);
		// A selected row gets the highlight color and a visible check image, and an unselected row
		// goes transparent with the check removed. Both branches set every property, so a recycled
		// row never keeps stale styling.
		if (bSel) {
			view.setBackgroundColor(mContext.getResources().getColor(
					R.color.list_item_selected_bg));
			viewHolder.chkImg.setVisibility(View.VISIBLE);
			viewHolder.img.setVisibility(View.VISIBLE);
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
			viewHolder.chkImg.setVisibility(View.GONE);
			viewHolder.img.setVisibility(View.VISIBLE);
		}
		viewHolder.title.setActivated(bSel);
		if (!bIsSimpleList) {
			viewHolder.fileSize.setActivated(bSel);
			viewHolder.fileTime.setActivated(bSel);
		}
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// Out-of-range positions and a null list return null before any lock is taken.
		if (position < 0 || mItems == null || position >= mItems.size()) {
			return null;
		}

		synchronized (mSyncObject) {
			ListItem myItem = mItems.get(position);
			KeyTransferViewHolder viewHolder = null;
			// A new row is inflated only when none is offered for reuse, and the layout is chosen
			// from the current mode and the simple-list flag.
			if (convertView == null) {
				viewHolder = new KeyTransferViewHolder();
				if (mKeyTransferMode.ordinal() == KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_IMAGE
						.ordinal()) {
					convertView = mInflater.inflate(R.layout.gridview, null);
					viewHolder.img = (CircleImageView)convertView
							.findViewById(R.id.viewImage);
					viewHolder.imgGridTicket= (ImageView) convertView.findViewById(R.id.viewImageTicket);
					viewHolder.imgGridText=(TextView)convertView.findViewById(R.id.item_image_grid_text);
					setImgViewWH(viewHolder.img);
					// The overlay text is sized to the same square as the tile image so it covers
					// it exactly.
					setImgViewWH(viewHolder.imgGridText);

				} else {
					if (bIsSimpleList) {
						convertView = mInflater.inflate(R.layout.simplelistview,
								null);
					} else {
						convertView = mInflater.inflate(R.layout.detaillistview,
								null);
						viewHolder.fileSize = (TextView) convertView
								.findViewById(R.id.viewSize);
						viewHolder.fileTime = (TextView) convertView
								.findViewById(R.id.viewTime);
					}
					viewHolder.chkImg = (ImageView) convertView
							.findViewById(R.id.checkImage);
					viewHolder.chkImg
							.setImageResource(R.drawable.leac_action_mode_list_item_icon_selected_bg);
				}
				// img is looked up again for every layout, which replaces the grid branch's
				// CircleImageView reference with the same view.
				viewHolder.img = (ImageView) convertView
						.findViewById(R.id.viewImage);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.viewTitle);
				convertView.setTag(viewHolder);
				mViewList.add(convertView);
				
			} else {
				viewHolder = (KeyTransferViewHolder) convertView.getTag();
			}
			disposeIcon(viewHolder, myItem, position);

			// List modes bind text and selection here. Grid mode shrinks a selected tile to
			// imgWidthSmall and shows the tick, and resizes an unselected one back to imgWidth,
			// because a recycled tile keeps its previous size.
			if (mKeyTransferMode.ordinal() != KeyTransferUtil.fbKeyTransferMode.KEYTRANSFER_MODE_IMAGE
					.ordinal()) {
				disposeListView(convertView, viewHolder, null, myItem, position);
			}
			else{
				if (myItem.isSelectable()){
					setImgViewSmallWH(viewHolder.img);
					viewHolder.imgGridTicket.setVisibility(View.VISIBLE);

				}
					
				else{
					setImgViewWH(viewHolder.img);
					viewHolder.imgGridTicket.setVisibility(View.GONE);
				}
					

			}
			viewHolder.pos = position;
		}
		// The base action-mode adapter processes the row outside the lock, and its return value is
		// ignored in favor of convertView.
		super.getView(position, convertView, parent);
		return convertView;
	}

	/**
	 * The value is converted to pixels using the display metrics; for example, COMPLEX_UNIT_DIP
	 * with 10 on a density-2.0 screen gives 20.
	 */
	public float getRawSize(int unit, float value) {
		Resources res = mContext.getResources();
		return TypedValue.applyDimension(unit, value, res.getDisplayMetrics());
	}

	/**
	 * The view is made square at the small width, and a null view is ignored.
	 */
	private void setImgViewSmallWH(View v) {
		if (v != null) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.width = FileGlobal.imgWidthSmall;
			lp.height = FileGlobal.imgWidthSmall;
			v.setLayoutParams(lp);
		}
	}

	/**
	 * The view is made square at the full grid width, and a null view is ignored.
	 */
	private void setImgViewWH(View v) {
		if (v != null) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.width = FileGlobal.imgWidth;
			lp.height = FileGlobal.imgWidth;
			v.setLayoutParams(lp);
		}
	}
}
