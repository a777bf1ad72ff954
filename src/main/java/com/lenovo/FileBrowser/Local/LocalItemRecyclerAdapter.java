package com.lenovo.FileBrowser.Local;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.FileBrowser.R;
import com.lenovo.categorybrowser.HomeListItem;

import java.util.ArrayList;
import java.util.List;

import lenovo.support.v7.widget.RecyclerView;

/**
 * The storage list at the root of the local tab: one row per storage with its icon, name, used
 * and free space and a usage bar, drawn like the storage rows of the category tab. A tap reports
 * the row's item.
 */
public class LocalItemRecyclerAdapter extends
        RecyclerView.Adapter<LocalItemRecyclerAdapter.LocalItemViewHolder> {

    private OnLocalItemClickListener mOnLocalItemClickListener;
    private final List<HomeListItem> mItems = new ArrayList<HomeListItem>();

    public LocalItemRecyclerAdapter() {
    }

    public void setOnLocalItemClickListener(OnLocalItemClickListener listener) {
        mOnLocalItemClickListener = listener;
    }

    /**
     * Replaces the rows with the given list; null empties the list.
     */
    public void notifyDataSetChanged(List<HomeListItem> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public LocalItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.view_category_body_item, parent, false);
        return new LocalItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LocalItemViewHolder holder, int position) {
        if (position >= 0 && position < mItems.size()) {
            holder.updateView(mItems.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class LocalItemViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final ImageView storageImg;
        final TextView storageName;
        final TextView storageInfo;
        final TextView cloudName;
        final ProgressBar storageSpacePb;

        LocalItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            storageImg = (ImageView) itemView.findViewById(R.id.storage_image_iv);
            storageName = (TextView) itemView.findViewById(R.id.storage_name_tv);
            storageInfo = (TextView) itemView.findViewById(R.id.storage_info_tv);
            cloudName = (TextView) itemView.findViewById(R.id.cloud_name_tv);
            storageSpacePb = (ProgressBar) itemView.findViewById(R.id.storage_space_pb);
            cloudName.setVisibility(View.GONE);
        }

        void updateView(final HomeListItem item) {
            // The storage's own 40dp icon when it has one, else its category icon.
            if (item.getLocalIcon() != 0) {
                storageImg.setImageResource(item.getLocalIcon());
            } else {
                storageImg.setImageDrawable(item.getCategoryIcon());
            }

            storageName.setText(TextUtils.isEmpty(item.getText()) ? "" : item.getText());
            storageInfo.setText(TextUtils.isEmpty(item.getDetailInfo()) ? "" : item.getDetailInfo());

            // Sizes are shown in units of 1,000,000 bytes, as in the category tab. A storage whose
            // sizes are unknown (a USB device without permission) shows no bar.
            long totalSize = item.getTotalSize();
            long availableSize = item.getAvailableSize();
            if (totalSize > 0 && availableSize >= 0) {
                storageSpacePb.setMax((int) (totalSize / 1000000));
                storageSpacePb.setProgress((int) ((totalSize - availableSize) / 1000000));
                storageSpacePb.setVisibility(View.VISIBLE);
            } else {
                storageSpacePb.setVisibility(View.INVISIBLE);
            }

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnLocalItemClickListener != null) {
                        mOnLocalItemClickListener.onItemClick(item);
                    }
                }
            });
        }
    }

    public interface OnLocalItemClickListener {
        void onItemClick(HomeListItem homeListItem);
    }
}
