/*
 * Draws the file browser's category page as a single RecyclerView row: six category tiles with
 * item counts and new-file badges, usage rows for internal storage and an SD card, and an optional
 * VZW cloud app entry. onCreateViewHolder inflates the layout, and ViewHolder looks up every
 * widget once, in the same order as FileListName. onBindViewHolder then fills those widgets from
 * CategoryWorkerFactory, Util, FileGlobal and FileOperationUtil each time the row is bound. Tile
 * taps go to the OnCategoryItemClickListener, while the storage rows and the cloud entry start
 * their own activities through mContext.
 */
package com.lenovo.FileBrowser.category;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.FileBrowser.FileOperationUtil;
import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.storageInfo.FileBrowserStorageInfoActivity;
import com.lenovo.categorybrowser.CategoryWorkerFactory;
import com.lenovo.common.ui.LinearLayoutCategory;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.Util;

import lenovo.support.v7.widget.RecyclerView;

public class CategoryItemRecyclerAdapter extends RecyclerView.Adapter<CategoryItemRecyclerAdapter.ViewHolder> {
    /**
     * Used to read resources and font scale, and to start activities from the click handlers, so
     * it must be able to start activities.
     */
    private Context mContext;
    /**
     * Can stay null; tile taps are then ignored.
     */
    private OnCategoryItemClickListener mOnCategoryItemClickListener;

    /**
     * Tag names for the six tiles; the array length sets the size of every ViewHolder array, and
     * the order must match the lookups in the ViewHolder constructor.
     */
    static final String[] FileListName = {"image",
            "audio",
            "video",
            "compression",
            "app",
            "doc"};

    static final FileGlobal.fTypeMode[] FileListType = {
            FileGlobal.fTypeMode.FB_IMAGE,
            FileGlobal.fTypeMode.FB_MUSIC,
            FileGlobal.fTypeMode.FB_VIDEO,
            FileGlobal.fTypeMode.FB_COMPRESS,
            FileGlobal.fTypeMode.FB_APP,
            FileGlobal.fTypeMode.FB_DOC};

    public CategoryItemRecyclerAdapter(Context context){
        mContext = context;
    }

    /**
     * Receives the tapped tile view and its 0-based category slot, not an adapter position.
     */
    public interface OnCategoryItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnCategoryItemClickListener(OnCategoryItemClickListener listener) {
        mOnCategoryItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Attaching is left to the RecyclerView (false), as RecyclerView requires for item views.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.category_list, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }
    @Override
    public int getItemCount() {
        // The whole category page is one item, so only position 0 is ever bound.
        return 1;
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        View mView = holder.mView;

        // Walks the enum ordinals from FB_IMAGE to FB_DOC and maps each to a 0-based slot by
        // subtracting FB_IMAGE's ordinal, so FB_IMAGE fills slot 0; this relies on the six
        // constants being consecutive and in the same order as the tiles.
        final int endLoop = FileGlobal.fTypeMode.FB_DOC.ordinal();
        for (int i = FileGlobal.fTypeMode.FB_IMAGE.ordinal(); i <= endLoop; i++) {
            // Copied into a final local because the anonymous listener can only capture
            // effectively final values; the loop variable keeps changing.
            final int j = i - FileGlobal.fTypeMode.FB_IMAGE.ordinal();
            holder.mLinearLayout[i-FileGlobal.fTypeMode.FB_IMAGE.ordinal()].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnCategoryItemClickListener != null) {
                        mOnCategoryItemClickListener.onItemClick(v, j);
                    }
                }
            });
            // CategoryWorkerFactory is queried by enum ordinal, while the view arrays use the
            // 0-based slot.
            int num = CategoryWorkerFactory.getListNum(i);
            String str = String.valueOf(num);
            setNumText(holder.mTextViewNum[i-FileGlobal.fTypeMode.FB_IMAGE.ordinal()], str);
            int newfilenum = CategoryWorkerFactory.getNewFileSize(i);
            setNewFileSizeText(holder.mTextViewNewFile[i-FileGlobal.fTypeMode.FB_IMAGE.ordinal()], newfilenum);
        }
        /*Internal storage usage*/
        String storagePathNative =  FileGlobal.sROOTFOLDER;
        // A null root path hides the internal storage row instead of showing empty numbers.
        if (storagePathNative != null) {
            long availableStorage = Util.getAvailableSize(storagePathNative);
            long totalStorage = Util.getTotalSize(storagePathNative);
            holder.mStorageDeviceLl.setVisibility(View.VISIBLE);
            // Used space is total minus available; the text is the used label, the used size, the
            // free label and the free size joined together.
            String fileSizeStr = mContext.getResources().getString(R.string.storage_used)
                    + FileStr.getFileSizeStr(mContext, totalStorage - availableStorage) + mContext.getResources().getString(R.string.storage_free)
                    + FileStr.getFileSizeStr(mContext, availableStorage);
            holder.mStorageInfoTv.setText(fileSizeStr);
           // Both values are divided by 1,000,000 so they fit the int range of the ProgressBar;
           // e.g. a total of 64,000,000,000 and 16,000,000,000 available gives max 64000 and
           // progress 48000, a three-quarters bar.
           holder.mStoragePb.setMax((int)(totalStorage/1000000));
            holder.mStoragePb.setProgress((int)((totalStorage-availableStorage)/1000000));

            holder.mStorageDeviceLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the storage info screen with no page extra, unlike the SD card row
                    // below.
                    Intent intent = new Intent(mContext, FileBrowserStorageInfoActivity.class);
                    mContext.startActivity(intent);
                }
            });
        }else{
            holder.mStorageDeviceLl.setVisibility(View.GONE);
        }

        // The same steps as internal storage, driven by the second root folder; null hides the SD
        // card row.
        String sDCardStoragePath =  FileGlobal.sROOTFOLDER2;
        if (sDCardStoragePath != null) {
            long availableStorageSd = Util.getAvailableSize(sDCardStoragePath);
            long totalStorageSd = Util.getTotalSize(sDCardStoragePath);
            holder.mSDCardLl.setVisibility(View.VISIBLE);
            String fileSizeStr = mContext.getResources().getString(R.string.storage_used)
                    + FileStr.getFileSizeStr(mContext, totalStorageSd - availableStorageSd) +mContext.getResources().getString(R.string.storage_free)
                    + FileStr.getFileSizeStr(mContext, availableStorageSd);
            holder.mSDCardInfoTv.setText(fileSizeStr);
            holder.mSDCardPb.setMax((int)(totalStorageSd/1000000));
            holder.mSDCardPb.setProgress((int)((totalStorageSd-availableStorageSd)/1000000));

            holder.mSDCardLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, FileBrowserStorageInfoActivity.class);
                    // Passes page number 1 to the storage info screen, where the internal storage
                    // row passes none.
                    intent.putExtra("file_storage_page_num", 1);
                    mContext.startActivity(intent);
                }
            });
        }else{
            holder.mSDCardLl.setVisibility(View.GONE);
        }

        // A null result hides the entry; otherwise its name and icon are taken from the returned
        // VZWCloudInfo.
        VZWCloudInfo appInfo = FileOperationUtil.checkVZWCloudApp(mContext);
        if (appInfo != null) {
            holder.mLayoutVZWCloudAppEntry.setVisibility(View.VISIBLE);
            holder.mTxtVZWTitle.setText(appInfo.appName);
            holder.mImgVZWCloud.setImageDrawable(appInfo.appIcon);
            holder.mLayoutVZWCloudAppEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileOperationUtil.startVzwCloud(mContext);
                }
            });
        } else {
            holder.mLayoutVZWCloudAppEntry.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the row's widgets after a single findViewById pass so binding does no lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public final View mView;
        private LinearLayoutCategory[] mLinearLayout;
        private TextView[] mTextViewNum;
        private TextView[] mTextViewNewFile;
        private LinearLayout mStorageDeviceLl;
        private LinearLayout mSDCardLl;
        private TextView mStorageInfoTv;
        private TextView mSDCardInfoTv;
        private ProgressBar mStoragePb;
        private ProgressBar mSDCardPb;

        private LinearLayout mLayoutVZWCloudAppEntry;
        private ImageView mImgVZWCloud;
        private TextView mTxtVZWTitle;

        public ViewHolder(View view){
            super(view);
            mView  = view;
            // All three arrays are sized by FileListName, so there are six slots; each block below
            // fills one slot and advances i, so adding a category needs a new block here and a new
            // name in FileListName.
            mLinearLayout = new LinearLayoutCategory[FileListName.length];
            mTextViewNum = new TextView[FileListName.length];
            mTextViewNewFile = new TextView[FileListName.length];
            int i = 0;
            mLinearLayout[i] = (LinearLayoutCategory) mView.findViewById(R.id.filelistpicture);
            mTextViewNum[i] = (TextView) mView.findViewById(R.id.pictureNum);
            mTextViewNewFile[i] = (TextView) mView.findViewById(R.id.pictureNewFile);
            mLinearLayout[i].setTag(FileListName[i]);
            mLinearLayout[i].setFocusable(true);
            // Only the first tile asks for focus, so keyboard or D-pad navigation starts on
            // images.
            mLinearLayout[i].requestFocus();
            ++i;
            mLinearLayout[i] = (LinearLayoutCategory) mView.findViewById(R.id.filelistmusic);
            mTextViewNum[i] = (TextView) mView.findViewById(R.id.musicNum);
            mTextViewNewFile[i] = (TextView) mView.findViewById(R.id.musicNewFile);
            mLinearLayout[i].setTag(FileListName[i]);
            mLinearLayout[i].setFocusable(true);
            ++i;
            mLinearLayout[i] = (LinearLayoutCategory) mView.findViewById(R.id.filelistvideo);
            mTextViewNum[i] = (TextView) mView.findViewById(R.id.videoNum);
            mTextViewNewFile[i] = (TextView) mView.findViewById(R.id.videoNewFile);
            mLinearLayout[i].setTag(FileListName[i]);
            mLinearLayout[i].setFocusable(true);
            ++i;
            mLinearLayout[i] = (LinearLayoutCategory) mView.findViewById(R.id.filelistzip);
            mTextViewNum[i] = (TextView) mView.findViewById(R.id.zipNum);
            mTextViewNewFile[i] = (TextView) mView.findViewById(R.id.zipNewFile);
            mLinearLayout[i].setTag(FileListName[i]);
            mLinearLayout[i].setFocusable(true);
            ++i;
            mLinearLayout[i] = (LinearLayoutCategory) mView.findViewById(R.id.filelistapp);
            mTextViewNum[i] = (TextView) mView.findViewById(R.id.appNum);
            mTextViewNewFile[i] = (TextView) mView.findViewById(R.id.appNewFile);
            mLinearLayout[i].setTag(FileListName[i]);
            mLinearLayout[i].setFocusable(true);
            ++i;
            mLinearLayout[i] = (LinearLayoutCategory) mView.findViewById(R.id.filelistdoc);
            mTextViewNum[i] = (TextView) mView.findViewById(R.id.docNum);
            mTextViewNewFile[i] = (TextView) mView.findViewById(R.id.docNewFile);
            mLinearLayout[i].setTag(FileListName[i]);
            mLinearLayout[i].setFocusable(true);

            mStorageDeviceLl = (LinearLayout) mView.findViewById(R.id.storage_device_ll);
            mSDCardLl = (LinearLayout) mView.findViewById(R.id.sd_card_ll);
            mStorageInfoTv = (TextView) mView.findViewById(R.id.storageinfo_tv);
            mSDCardInfoTv = (TextView) mView.findViewById(R.id.sdcard_info_tv);
            mStoragePb = (ProgressBar) mView.findViewById(R.id.storage_pb);
            mSDCardPb = (ProgressBar) mView.findViewById(R.id.sd_card_pb);

            mLayoutVZWCloudAppEntry = (LinearLayout) mView.findViewById(R.id.vzw_cloud_app_entry_ll);
            mImgVZWCloud = (ImageView) mView.findViewById(R.id.vzw_cloud_app_entry_img);
            mTxtVZWTitle = (TextView) mView.findViewById(R.id.vzw_cloud_app_entry_txt);

        }


    }

    /**
     * Wraps the count in parentheses, e.g. "42" becomes "(42)"; a null view or empty string leaves
     * the text unchanged.
     */
    private void setNumText(TextView numTextView, String numStr) {
        if (numTextView != null && !TextUtils.isEmpty(numStr)) {
            numTextView.setText("(" + numStr + ")");
        }
    }

    /**
     * Hides the badge when the count is zero or negative and shows it otherwise.
     */
    private void setNewFileSizeText(TextView textView, int newFileNum){
        float textSize = 12;
        // The system font scale is read so the badge can be shrunk for large counts.
        Configuration config = mContext.getResources().getConfiguration();
        float setting = config.fontScale;
        if (textView != null) {
            if (newFileNum <= 0) {
                textView.setVisibility(View.GONE);
            } else {
                // At 100 or more the 12sp size is divided by a font scale of 1.0 or more, e.g. a
                // scale of 1.3 gives about 9.23sp; setTextSize uses sp, so the scale is cancelled
                // and the badge keeps its base size.
                if (newFileNum >= 100) {
                    if (setting >= 1.0F) {
                        textSize = textSize / setting;
                    }
                    textView.setText("");
                    textView.setTextSize(textSize);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setTextSize(textSize);
                    textView.setText("");
                    textView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
