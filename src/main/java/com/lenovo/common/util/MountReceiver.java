/*
 * Shares one broadcast receiver across the app. It rescans storage whenever media is mounted or
 * unmounted and passes the new native and external roots, plus the broadcast intent, to each
 * registered listener. registerMountReceiver creates and registers it on the application context
 * the first time and counts every call; freeCache undoes one call and unregisters the receiver
 * once the count returns to zero. Paths come from the shared MountPointManager, so listeners see
 * the scan done for that broadcast.
 */
package com.lenovo.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public class MountReceiver extends BroadcastReceiver {
    private static final String TAG = "MountReceiver";
    public static MountReceiver mMountReceiver = null;
    private MountPointManager mMountPointManager = null;

    private final ArrayList<MountListener> mMountListenerList = new ArrayList<MountListener>();
    /**
     * Number of registerMountReceiver calls not yet balanced by freeCache; the receiver is
     * unregistered when it drops to zero.
     */
    private static int resSize = 0;

    public interface MountListener {
        public void onMountStateChangeReceiver(String nativeSdPath,
                String externelSdPath, Intent intent);
    }

    private MountReceiver(Context context) {
        init(context);
    }

    private void free(Context context) {
        if (mMountPointManager != null) {
            MountPointManager.freeCache(context);
        }
    }

    public void init(Context context) {
        mMountPointManager = MountPointManager.getInstance(context);
    }

    public void registerMountListener(MountListener listener) {
        mMountListenerList.add(listener);
    }

    public void unregisterMountListener(MountListener listener) {
        mMountListenerList.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Rescanning before reading the getters is what gives listeners the post-change paths;
        // either path may be null when that root is not mounted read-write.
        mMountPointManager.getAllMountPoints();
        String nativePath = mMountPointManager.getNativeSdCardPath();
        String externelPath = mMountPointManager.getExternelSdCardPath();
        for (MountListener listener : mMountListenerList) {
            LogUtils.d("FileBrowser", "MountReceiver onMountStateChangeReceiver");
            listener.onMountStateChangeReceiver(nativePath, externelPath,
                    intent);
        }
    }

    public synchronized static MountReceiver registerMountReceiver(
            Context context) {
        // Counted even when the receiver already exists, so each call needs its own freeCache.
        resSize++;
        if (mMountReceiver != null) {
            return mMountReceiver;
        } else {
            mMountReceiver = new MountReceiver(context);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media broadcasts carry a file: URI, so without this scheme the filter would not
            // match them.
            intentFilter.addDataScheme("file");
            context.getApplicationContext().registerReceiver(
                    mMountReceiver, intentFilter);
            return mMountReceiver;
        }
    }

    public synchronized static void freeCache(Context context) {
        resSize--;
        if (resSize == 0 && mMountReceiver != null) {
            context.getApplicationContext().unregisterReceiver(mMountReceiver);
            mMountReceiver.free(context);
            mMountReceiver = null;
        }
    }
}
