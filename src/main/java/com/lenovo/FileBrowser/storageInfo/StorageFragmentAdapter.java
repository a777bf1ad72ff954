package com.lenovo.FileBrowser.storageInfo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.lenovo.FileBrowser.FileOperationUtil;
import com.lenovo.FileBrowser.activities.FragmentAdapter;
import com.lenovo.categorybrowser.HomeListItem;
import com.lenovo.common.util.FileGlobal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One FileBrowserStorageInfo page per storage volume, titled with the volume's name. A page's
 * "type" argument is 1 for internal storage, 2 for the SD card and 3 + k for the k-th USB device.
 * The list is replaced as a whole by notifyDataSetChanged(List), and every page is then rebuilt;
 * a volume keeps its page while it stays.
 */
public class StorageFragmentAdapter extends FragmentAdapter {
    private final List<Fragment> mFragments;
    private final List<String> mTitles;
    private final List<Integer> mTypes = new ArrayList<Integer>();
    private final Map<Integer, Fragment> mPages = new HashMap<Integer, Fragment>();

    public StorageFragmentAdapter(FragmentManager fm) {
        this(fm, new ArrayList<Fragment>(), new ArrayList<String>());
    }

    private StorageFragmentAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm, fragments, titles);
        mFragments = fragments;
        mTitles = titles;
    }

    /**
     * Takes the volumes in the order given. The cloud app entry is not a volume and gets no page.
     */
    public void notifyDataSetChanged(List<HomeListItem> storageList) {
        mFragments.clear();
        mTitles.clear();
        mTypes.clear();
        int otgIndex = 0;
        for (HomeListItem item : storageList) {
            if (FileOperationUtil.VZW_CLOUD_PACKAGE_NAME.equals(item.getMountPath())) {
                continue;
            }
            int type;
            if (item.getMode() == FileGlobal.fTypeMode.FB_CARD) {
                type = FileBrowserStorageInfo.TYPE_NATIVE;
            } else if (item.getMode() == FileGlobal.fTypeMode.FB_CARD2) {
                type = FileBrowserStorageInfo.TYPE_EXTERNEL;
            } else {
                type = FileBrowserStorageInfo.TYPE_OTG + otgIndex++;
            }
            Fragment page = mPages.get(type);
            if (page == null) {
                page = new FileBrowserStorageInfo();
                Bundle args = new Bundle();
                args.putInt(FileBrowserStorageInfoActivity.KEY_STORAGE_TYPE, type);
                page.setArguments(args);
                mPages.put(type, page);
            }
            mFragments.add(page);
            mTitles.add(item.getText());
            mTypes.add(type);
        }
        notifyDataSetChanged();
    }

    /** A page is known by its storage type, so it stays when other volumes come or go. */
    @Override
    protected String getItemTag(int viewId, int position) {
        return "storage:" + viewId + ":" + mTypes.get(position);
    }

    /**
     * The volumes may have changed, so every page is rebuilt; its fragment is found again by tag.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
