package com.lenovo.Picture;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.lenovo.common.models.ImageModel;
import com.lenovo.common.util.ListItem;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One zoomable page per picture of the list given to setData. The list is kept as given, not
 * copied. A tap anywhere on a page is reported with the page's position.
 */
public class SamplePagerAdapter extends PagerAdapter {

    public interface OnPhotoViewItemClickListener {
        void onItemClick(View v, int position);
    }

    private Context mContext = null;
    private List<ListItem> mList = new ArrayList<ListItem>();
    private OnPhotoViewItemClickListener mOnPhotoViewItemClickListener = null;
    /** The pages now in the pager, so freeCache can release their pictures. */
    private final List<PhotoView> mPages = new ArrayList<PhotoView>();

    public SamplePagerAdapter() {
    }

    /**
     * Without a context the pages load with the pager's own context.
     */
    public SamplePagerAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<ListItem> list) {
        mList = list;
        notifyDataSetChanged();
    }

    public void setOnPhotoViewItemClickListener(OnPhotoViewItemClickListener listener) {
        mOnPhotoViewItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = mContext != null ? mContext : container.getContext();
        ListItem item = mList.get(position);
        PicturePage photoView = new PicturePage(context, item);
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (mOnPhotoViewItemClickListener != null) {
                    // The position is looked up at tap time, as the list may have changed.
                    int pos = mList.indexOf(((PicturePage) view).item);
                    if (pos >= 0) {
                        mOnPhotoViewItemClickListener.onItemClick(view, pos);
                    }
                }
            }
        });
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        new ImageModel(context).loadImage(item, photoView);
        mPages.add(photoView);
        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PhotoView photoView = (PhotoView) object;
        Glide.clear(photoView);
        container.removeView(photoView);
        mPages.remove(photoView);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * A page stays while its picture is in the list and its source is unchanged; a USB picture
     * whose local copy has just arrived gets a new page, loaded from the copy.
     */
    @Override
    public int getItemPosition(Object object) {
        PicturePage page = (PicturePage) object;
        int pos = mList.indexOf(page.item);
        if (pos < 0 || !sameText(page.cachedPath, page.item.getOtgCachedPath())) {
            return POSITION_NONE;
        }
        return pos;
    }

    /**
     * Stops the pending loads and lets go of the pictures of every page.
     */
    public void freeCache() {
        for (PhotoView photoView : mPages) {
            Glide.clear(photoView);
            photoView.setImageDrawable(null);
        }
        mPages.clear();
    }

    private static boolean sameText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A page and the picture it shows. (Glide owns the view's plain tag.)
     */
    private static class PicturePage extends PhotoView {
        final ListItem item;
        /** The cached copy the page was loaded from, null if none. */
        final String cachedPath;

        PicturePage(Context context, ListItem item) {
            super(context);
            this.item = item;
            this.cachedPath = item.getOtgCachedPath();
        }
    }
}
