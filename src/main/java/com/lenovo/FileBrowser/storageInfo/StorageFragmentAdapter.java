package com.lenovo.FileBrowser.storageInfo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.FileBrowser.FileOperationUtil;
import com.lenovo.categorybrowser.HomeListItem;
import com.lenovo.common.util.FileGlobal;

import java.util.ArrayList;
import java.util.List;

/**
 * One FileBrowserStorageInfo page per storage volume, titled with the volume's name. A page's
 * "type" argument is 1 for internal storage, 2 for the SD card and 3 + k for the k-th USB device.
 * The list is replaced as a whole by notifyDataSetChanged(List), and every page is then rebuilt.
 */
public class StorageFragmentAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;
    private Fragment mCurrentPrimaryItem = null;
    private List<HomeListItem> mStorageList = new ArrayList<HomeListItem>();
    private List<Integer> mTypes = new ArrayList<Integer>();

    public StorageFragmentAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Takes the volumes in the order given. The cloud app entry is not a volume and gets no page.
     */
    public void notifyDataSetChanged(List<HomeListItem> storageList) {
        List<HomeListItem> items = new ArrayList<HomeListItem>();
        List<Integer> types = new ArrayList<Integer>();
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
            items.add(item);
            types.add(type);
        }
        mStorageList = items;
        mTypes = types;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mStorageList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mStorageList.get(position).getText();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        int type = mTypes.get(position);
        String name = makeFragmentName(container.getId(), type);
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = new FileBrowserStorageInfo();
            Bundle args = new Bundle();
            args.putInt(FileBrowserStorageInfoActivity.KEY_STORAGE_TYPE, type);
            fragment.setArguments(args);
            mCurTransaction.add(container.getId(), fragment, name);
        }
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * The volumes may have changed, so every page is rebuilt; its fragment is found again by tag.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    private static String makeFragmentName(int viewId, int type) {
        return "storage:" + viewId + ":" + type;
    }
}
