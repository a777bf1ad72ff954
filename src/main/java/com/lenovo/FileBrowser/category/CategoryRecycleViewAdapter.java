/*
 * Feeds a RecyclerView with one header row of six file-category counts, followed by one row per
 * storage location. Total counts and new-file counts live in two lists, indexed by a type's
 * ordinal minus the image type's ordinal. The count update methods write these lists and rebind
 * the header at position 0, while updateStorageInfo replaces the storage list and rebinds
 * everything. Both view holders read the adapter's lists when bound and send clicks to one
 * listener: header tiles report a category index, and storage rows report their item.
 */
package com.lenovo.FileBrowser.category;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.FileBrowser.R;
import com.lenovo.categorybrowser.HomeListItem;
import com.lenovo.common.ui.LinearLayoutCategory;
import com.lenovo.common.util.FileGlobal.fTypeMode;
import com.lenovo.common.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import lenovo.support.v7.widget.RecyclerView;

public class CategoryRecycleViewAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Receives both header tile clicks and storage row clicks; while it is null, clicks do
	 * nothing.
	 */
	private OnCategoryItemClickListener mOnCategoryItemClickListener;
	private final int VIEW_TYPE_HEADER = 0;
	private final int VIEW_TYPE_BODY = 1;
	/**
	 * Number of rows before the storage rows, so storage item i sits at adapter position i + 1.
	 */
	private final int HEADER_VIEW_COUNT = 1;
	/**
	 * Per-category totals, with one slot per type from the image type to the doc type inclusive.
	 */
	List<Integer> mFileNumberList;
	/**
	 * Per-category new-file counts, indexed the same way as mFileNumberList.
	 */
	List<Integer> mNewFileNumberList;
	/**
	 * Starts empty, so the adapter shows only the header until updateStorageInfo supplies items.
	 */
	List<HomeListItem> mStorageInfos;

	public CategoryRecycleViewAdapter() {
		LogUtils.d("CategoryTest", "CategoryRecycleViewAdapter");
		mFileNumberList = new ArrayList<Integer>();
		mNewFileNumberList = new ArrayList<Integer>();
		mStorageInfos = new ArrayList<HomeListItem>();
		initFileTypeInfo();
	}

	public void setOnCategoryItemClickListener(
			OnCategoryItemClickListener onCategoryItemClickListener) {
		mOnCategoryItemClickListener = onCategoryItemClickListener;
	}

	/**
	 * Adds a zero to both count lists for every ordinal from the image type to the doc type, so
	 * that later set calls and header binding can index them. Calling it again appends more slots.
	 */
	public void initFileTypeInfo() {
		int itemsSize = fTypeMode.FB_DOC.ordinal(); // doc
		for (int i = fTypeMode.FB_IMAGE.ordinal(); i <= itemsSize; i++) {
			mFileNumberList.add(0);
			mNewFileNumberList.add(0);
		}
	}

	@Override
	public int getItemViewType(int position) {
		LogUtils.d("OTGTest", "Adapter - getItemViewType position:" + position);
		if (position < HEADER_VIEW_COUNT)
			return VIEW_TYPE_HEADER;

		return VIEW_TYPE_BODY;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		LogUtils.d("CrashTest",
				"Adapter - onCreateViewHolder viewType:" + viewType);
		if (viewType == VIEW_TYPE_HEADER) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.view_category_header, parent, false);
			CategoryHeaderViewHolder categoryHeaderViewHolder = new CategoryHeaderViewHolder(
					view);
			return categoryHeaderViewHolder;
		}
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.view_category_body_item, parent, false);
		CategoryBodyItemViewHolder categoryBodyItemViewHolder = new CategoryBodyItemViewHolder(
				view);

		return categoryBodyItemViewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		LogUtils.d("CrashTest",
				"Adapter - onBindViewHolder position:" + position);
		// The type is derived again from the position, so each cast below matches the holder that
		// onCreateViewHolder made for that type.
		switch (getItemViewType(position)) {
		case VIEW_TYPE_HEADER:
			CategoryHeaderViewHolder categoryHeaderViewHolder = (CategoryHeaderViewHolder) holder;
			categoryHeaderViewHolder.updateView(position);
			break;
		case VIEW_TYPE_BODY:
			CategoryBodyItemViewHolder categoryBodyItemViewHolder = (CategoryBodyItemViewHolder) holder;
			categoryBodyItemViewHolder.updateView(position);
			break;
		default:
			break;
		}
	}

	@Override
	public int getItemCount() {
		// Header plus storage rows; for example, four storage items give five rows.
		int size = 1;
		size = mStorageInfos.size() + 1;
		LogUtils.d("CrashTest", "Adapter - getItemCount:" + (size));
		return size;
	}

	public synchronized void updateFileNumber(fTypeMode type, int number) {
		// Slot is the enum ordinal relative to the image type; for example, a type two places
		// after it writes slot 2. Types after the doc type fall outside the list and are ignored.
		int index = type.ordinal() - fTypeMode.FB_IMAGE.ordinal();
		if (index < mFileNumberList.size()) {
			mFileNumberList.set(index, number);
			// Only the header shows counts, so only row 0 is rebound.
			notifyItemChanged(0);
		}
	}

	public synchronized void updateNewFileNumber(fTypeMode type, int number) {
		int index = type.ordinal() - fTypeMode.FB_IMAGE.ordinal();
		if (index < mNewFileNumberList.size()) {
			mNewFileNumberList.set(index, number);
			notifyItemChanged(0);
		}
	}

	public synchronized void updateStorageInfo(List<HomeListItem> homeListItems) {
		// A null or empty list is ignored, and the previous storage rows stay on screen.
		if (homeListItems != null && homeListItems.size() > 0) {
			mStorageInfos.clear();
			mStorageInfos.addAll(homeListItems);
			notifyDataSetChanged();
		}
	}

	/**
	 * Header row with six category tiles. Its three lists share one index, in the order picture,
	 * music, video, zip, app, doc, and that index has to match the count slots computed from the
	 * enum ordinals.
	 */
	private class CategoryHeaderViewHolder extends RecyclerView.ViewHolder {

		List<TextView> fileNumberList = new ArrayList<TextView>();
		List<TextView> newFileNumberList = new ArrayList<TextView>();

		private List<LinearLayoutCategory> mLinearLayoutCategories = new ArrayList<LinearLayoutCategory>();

		public CategoryHeaderViewHolder(View itemView) {
			super(itemView);
			TextView pic = (TextView) itemView.findViewById(R.id.pictureNum);
			fileNumberList.add(pic);
			TextView picNew = (TextView) itemView
					.findViewById(R.id.pictureNewFile);
			newFileNumberList.add(picNew);
			LinearLayoutCategory picLayout = (LinearLayoutCategory) itemView
					.findViewById(R.id.filelistpicture);
			picLayout
					.setTag(FileCategoryDetailFragment.FILE_LIST_NAME[0]);
			mLinearLayoutCategories.add(picLayout);

			TextView mus = (TextView) itemView.findViewById(R.id.musicNum);
			fileNumberList.add(mus);
			TextView musNew = (TextView) itemView
					.findViewById(R.id.musicNewFile);
			newFileNumberList.add(musNew);
			LinearLayoutCategory musLayout = (LinearLayoutCategory) itemView
					.findViewById(R.id.filelistmusic);
			musLayout
					.setTag(FileCategoryDetailFragment.FILE_LIST_NAME[1]);
			mLinearLayoutCategories.add(musLayout);

			TextView vid = (TextView) itemView.findViewById(R.id.videoNum);
			fileNumberList.add(vid);
			TextView vidNew = (TextView) itemView
					.findViewById(R.id.videoNewFile);
			newFileNumberList.add(vidNew);
			LinearLayoutCategory vidLayout = (LinearLayoutCategory) itemView
					.findViewById(R.id.filelistvideo);
			vidLayout
					.setTag(FileCategoryDetailFragment.FILE_LIST_NAME[2]);
			mLinearLayoutCategories.add(vidLayout);

			TextView zip = (TextView) itemView.findViewById(R.id.zipNum);
			fileNumberList.add(zip);
			TextView zipNew = (TextView) itemView.findViewById(R.id.zipNewFile);
			newFileNumberList.add(zipNew);
			LinearLayoutCategory zipLayout = (LinearLayoutCategory) itemView
					.findViewById(R.id.filelistzip);
			zipLayout
					.setTag(FileCategoryDetailFragment.FILE_LIST_NAME[3]);
			mLinearLayoutCategories.add(zipLayout);

			TextView app = (TextView) itemView.findViewById(R.id.appNum);
			fileNumberList.add(app);
			TextView appNew = (TextView) itemView.findViewById(R.id.appNewFile);
			newFileNumberList.add(appNew);
			LinearLayoutCategory appLayout = (LinearLayoutCategory) itemView
					.findViewById(R.id.filelistapp);
			appLayout
					.setTag(FileCategoryDetailFragment.FILE_LIST_NAME[4]);
			mLinearLayoutCategories.add(appLayout);

			TextView doc = (TextView) itemView.findViewById(R.id.docNum);
			fileNumberList.add(doc);
			TextView docNew = (TextView) itemView.findViewById(R.id.docNewFile);
			newFileNumberList.add(docNew);
			LinearLayoutCategory docLayout = (LinearLayoutCategory) itemView
					.findViewById(R.id.filelistdoc);
			docLayout
					.setTag(FileCategoryDetailFragment.FILE_LIST_NAME[5]);
			mLinearLayoutCategories.add(docLayout);

		}

		/**
		 * Writes each total as "(n)", so 7 becomes "(7)", then sets the new-file badge. The
		 * holder's lists hold six entries, so the image-to-doc range may not cover more than six
		 * ordinals, or a get call here fails.
		 */
		public void updateView(int position) {
			int itemsSize = fTypeMode.FB_DOC.ordinal(); // doc
			for (int i = fTypeMode.FB_IMAGE.ordinal(); i <= itemsSize; i++) {

				final int index = i - fTypeMode.FB_IMAGE.ordinal();

				int number = mFileNumberList.get(index);
				fileNumberList.get(index).setText("(" + String.valueOf(number) + ")");
				
				number = mNewFileNumberList.get(index);
				setNewFileSizeText(newFileNumberList.get(index), number);
				
				// Listeners are replaced on every bind. The click passes the captured category
				// index, not the adapter position.
				mLinearLayoutCategories.get(index).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (mOnCategoryItemClickListener != null) {
									mOnCategoryItemClickListener.onItemClick(v,
											index);
								}
							}
						});
			}
		}
		
		/**
		 * Shows the badge view with empty text when the count is positive and hides it otherwise;
		 * a null view is left alone.
		 */
		private void setNewFileSizeText(TextView textView, int number) {
			float textsize = 12f;
			Configuration config = textView != null ? textView.getResources()
					.getConfiguration() : new Configuration();
			float s = config.fontScale;
			if (textView != null) {
				if (number > 0) {
					// For counts of 100 or more, the size is divided by the font scale when the
					// scale is at least 1. For example, scale 1.5 gives 12 / 1.5 = 8 sp, which
					// renders at the size 12 sp has at scale 1. Below scale 1 the size stays 12.
					if (number >= 100) {
						textsize = 12f;
						if (s >= 1f) {
							textsize = 12f / s;
						}
						textView.setText("");
						textView.setTextSize(textsize);
						textView.setVisibility(View.VISIBLE);
					}else {
						textView.setTextSize(textsize);
						textView.setText("");
						textView.setVisibility(View.VISIBLE);
						
					}
				} else
					textView.setVisibility(View.GONE);
			}
		}
		
	}

	/**
	 * Storage row with an icon, name, detail text and used-space bar; cloud entries show a cloud
	 * name in place of the name and the bar.
	 */
	private class CategoryBodyItemViewHolder extends RecyclerView.ViewHolder {

		View rootView;
		ImageView storageImg;
		TextView storageName;
		TextView storageInfo;
		TextView cloudName;
		ProgressBar storageSpacePb;

		public CategoryBodyItemViewHolder(View itemView) {
			super(itemView);
			rootView = itemView;
			storageImg = (ImageView) rootView.findViewById(R.id.storage_image_iv);
			storageName = (TextView) rootView.findViewById(R.id.storage_name_tv);
			storageInfo = (TextView) rootView.findViewById(R.id.storage_info_tv);
			cloudName = (TextView) rootView.findViewById(R.id.cloud_name_tv);
			storageSpacePb = (ProgressBar) rootView.findViewById(R.id.storage_space_pb);

		}

		public void updateView(int position) {
			HomeListItem storage = null;
			// Removes the header offset to get the storage index. An index outside the list leaves
			// the views as they were.
			int index = position - HEADER_VIEW_COUNT;
			
			if (mStorageInfos != null && index >= 0
					&& index < mStorageInfos.size()) {
				storage = mStorageInfos.get(index);
			}

			if (storage != null) {
				updateDetail(storage);
			}
		}

		public void updateDetail(final HomeListItem storage) {

			// A null icon keeps whatever drawable the view already shows.
			if (storage.getCategoryIcon() != null) {
				storageImg.setImageDrawable(storage.getCategoryIcon());
			}

			if (!TextUtils.isEmpty(storage.getText())) {
				storageName.setText(storage.getText());
			} else {
				storageName.setText("");
			}

			if (!TextUtils.isEmpty(storage.getDetailInfo())) {
				storageInfo.setText(storage.getDetailInfo());
			} else {
				storageInfo.setText("");
			}

			long totalSize = storage.getTotalSize();
			long avalibleSize = storage.getAvailableSize();
			// The bar is set only when both sizes are non-negative. Sizes are divided by 1,000,000
			// before the int cast; for example, total 64,000,000,000 and available 16,000,000,000
			// give max 64000 and progress 48000.
			if (avalibleSize >= 0 && totalSize >= 0) {
				storageSpacePb.setMax((int) (totalSize / 1000000));
				storageSpacePb.setProgress((int) ((totalSize - avalibleSize) / 1000000));
			}

			String root = storage.getMountPath();
			// A mount path equal to this fixed value marks a cloud entry: its text goes to
			// cloudName, and the name and bar are hidden. Other rows clear cloudName and show both
			// again, which matters because holders are reused.
			if (!TextUtils.isEmpty(root) && root.equals("com.vcast.mediamanager")) {
				cloudName.setText(storage.getText());
				storageName.setVisibility(View.GONE);
				storageSpacePb.setVisibility(View.GONE);
			} else {
				cloudName.setText("");
				storageName.setVisibility(View.VISIBLE);
				storageSpacePb.setVisibility(View.VISIBLE);
			}

			// A row with an empty mount path gets no click listener from this bind.
			if (!TextUtils.isEmpty(storage.getMountPath())) {
				rootView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (mOnCategoryItemClickListener != null) {
							mOnCategoryItemClickListener
									.onStorageItemSelect(storage);
						}
					}
				});
			}
		}

	}

	/**
	 * onItemClick receives the header tile's category index, from 0 for picture through 5 for doc.
	 * onStorageItemSelect receives the storage item of the tapped row.
	 */
	public interface OnCategoryItemClickListener {
		public void onItemClick(View view, int position);

		public void onStorageItemSelect(HomeListItem info);
	}
}
