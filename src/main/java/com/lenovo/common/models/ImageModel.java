/*
 * Chooses and loads list-row thumbnails and full-size images for file items, and clears both image
 * caches. updateIcon sorts each item by directory membership, USB location and MIME type. It then
 * hands the item either to loadFileIcon, which reads the FileBrowserIcon cache or asks it to build
 * the icon with the caller's Handler, or to loadImageIcon, which lets Glide load the local file.
 * Each Glide request carries a signature from Util, so a changed signature makes Glide miss its
 * earlier cache entries for that item.
 */
package com.lenovo.common.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.lenovo.common.util.FileBrowserIcon;
import com.lenovo.common.util.FileOperation;
import com.lenovo.common.util.FilePathManager;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.Util;
import com.lenovo.otg.impl.OtgManager;

import java.io.File;
import java.util.HashMap;

public class ImageModel {
    private static ImageModel mImageModel = null;
    private Context mContext = null;

    public ImageModel(@NonNull Context ctx) {
        mContext = ctx;
    }

    /**
     * 用来设置Image
     */
    public void updateIcon(ListItem item, ImageView img, Handler handler) {
        if (item == null || img == null) {
            return;
        }

        String path = item.getCompleteText();
        if (item.getIsDir()) {
            HashMap map = FilePathManager.getPathListMap(mContext);
            // A directory gets an icon only when its path is a key in the FilePathManager map and
            // it is not a quick dir; any other directory leaves the view unchanged.
            if (map != null && !item.isQuickDir() && map.containsKey(path)) {
                loadFileIcon(item, img, handler);
            }
        } else {
            String mimeType = FileStr.getMimeType(mContext, path);
            String name = FileOperation.getName(path);
            // A USB file gets an icon only if the MIME type from its path or the item's own MIME
            // type is an image; USB audio, video and APK files get nothing here.
            if (OtgManager.isUsbFilePath(path)) {
                if (FileStr.isImageFile(mimeType) ||
                        FileStr.isImageFile(item != null ? item.getMimeType() : "")) {
                    loadFileIcon(item, img, handler);
                }
            } else if (FileStr.isAudioFile(mimeType) || FileStr.isVideoFile(mimeType)
                    || FileStr.isApkPackage(name)) {
                // Audio, video and APK icons come from FileBrowserIcon rather than from Glide.
                loadFileIcon(item, img, handler);
            } else if (FileStr.isImageFile(mimeType) ||
                    FileStr.isImageFile(item != null ? item.getMimeType() : "")) {
                if (!OtgManager.isUsbFilePath(path)) {
                    File file = new File(path);
                    // A local image file that no longer exists is skipped, so Glide is never asked
                    // to load it.
                    if (file.exists()) {
                        loadImageIcon(item, img);
                    }
                } else {
                    loadFileIcon(item, img, handler);
                }
            }
        }
    }

    private void loadFileIcon(ListItem item, ImageView img, Handler handler) {
        if (item == null || img == null) {
            return;
        }

        String key = Util.generateKeyForFileBrowserIcon(item);
        Drawable drawable = FileBrowserIcon.getInstance(mContext).getCache(key);
        // On a cache miss the view is not changed in this call; the item and handler go to
        // doUpdate, which produces the icon.
        if (drawable == null) {
            FileBrowserIcon.getInstance(mContext).doUpdate(item, handler);
        } else {
            img.setImageDrawable(drawable);
        }
    }

    private void loadImageIcon(ListItem item, ImageView img) {
        if (item == null || img == null) {
            return;
        }
        String path = item.getCompleteText();
        String signature = Util.generateSignatureForGlide(item);
        String url = Util.getUrl(path);
        // If either the URL or the signature is empty, no request is made and the view keeps its
        // current image.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(signature)) {
            if (url.endsWith(".gif")) {
                // For a GIF icon, asBitmap decodes a single still frame, and the result bypasses
                // Glide's memory cache.
                Glide.with(mContext).load(url).asBitmap().signature(new StringSignature(signature)).skipMemoryCache(true).into(img);
            } else {
                Glide.with(mContext).load(url).fitCenter().signature(new StringSignature(signature)).into(img);
            }
        }
    }

    public void loadImage(ListItem item, ImageView img) {
        if (item == null || img == null) {
            return;
        }

        String path = item.getCompleteText();
        // A USB file with a non-empty cached copy loads from that copy; without one, the USB path
        // itself goes to Util.getUrl.
        if (OtgManager.isUsbFilePath(path) && !TextUtils.isEmpty(item.getOtgCachedPath())) {
            path = item.getOtgCachedPath();
        }
        String signature = Util.generateSignatureForGlide(item);
        String url = Util.getUrl(path);
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(signature)) {
            if (url.endsWith(".gif")) {
                // Here a GIF plays animated, and DiskCacheStrategy.SOURCE keeps the original data
                // on disk rather than resized results.
                Glide.with(mContext).load(url).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .signature(new StringSignature(signature)).into(img);
            } else {
                Glide.with(mContext).load(url).fitCenter().signature(new StringSignature(signature)).into(img);
            }
        }
    }

    public void clearCache() {
        FileBrowserIcon.getInstance(mContext).clearCache();
        // Glide requires clearMemory on the main thread, so clearCache must be called there.
        Glide.get(mContext).clearMemory();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Glide requires clearDiskCache off the main thread, so it runs on a new thread
                // and may still be working after clearCache returns.
                Glide.get(mContext).clearDiskCache();
            }
        })).start();
    }
}
