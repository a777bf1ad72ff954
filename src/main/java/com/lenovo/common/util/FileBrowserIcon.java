package com.lenovo.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Process;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.models.FileOperationModel;
import com.lenovo.otg.IOtgFile;
import com.lenovo.otg.impl.OtgManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Icons of list items. The type icons are shared static drawables, so Util.bIsSystemBitmap can
 * tell them from loaded pictures by reference. Thumbnails of pictures, videos and audio covers,
 * apk icons and the app icons of known install folders are loaded in the background by doUpdate,
 * cached under both the item's path and Util.generateKeyForFileBrowserIcon(item), and announced
 * to the caller's handler, whose list then picks them up with getCache.
 */
public final class FileBrowserIcon {

	/** what of the message sent to the doUpdate handler; obj is the ListItem. */
	public static final int MSG_ICON_UPDATED = 0x1c0;

	public static Drawable dDirectory;
	public static Drawable dImage;
	public static Drawable dAudio;
	public static Drawable dVideo;
	public static Drawable dWebtext;
	public static Drawable dPdf;
	public static Drawable dPpt;
	public static Drawable dRar;
	public static Drawable dTar;
	public static Drawable dJar;
	public static Drawable d7z;
	public static Drawable dText;
	public static Drawable dXls;
	public static Drawable dZip;
	public static Drawable dDoc;
	public static Drawable dVcf;
	public static Drawable dApk;
	public static Drawable dMyBlueTooth;
	public static Drawable dMyDownload;
	public static Drawable dMyPicture;
	public static Drawable dMyContact;
	public static Drawable dMyMusic;
	public static Drawable dFolderDel;
	public static Drawable dUnknowFile;
	public static Drawable dGridViewDefault;

	public static class AppStateInfo {
		public String packageName;
		public int versionCode;
	}

	private static final int THUMBNAIL_SIZE_DP = 64;
	/** Larger pictures are not read whole from USB storage for a thumbnail. */
	private static final long MAX_OTG_IMAGE_BYTES = 32L * 1024 * 1024;

	private static FileBrowserIcon sInstance;

	private final Context mContext;
	private final int mThumbnailSize;
	private final LruCache<String, Drawable> mCache;
	private final Map<String, AppStateInfo> mAppStates = new HashMap<String, AppStateInfo>();
	private final Set<String> mLoading = new HashSet<String>();
	private final Set<String> mFailed = new HashSet<String>();
	private final ExecutorService mExecutor;

	public static synchronized FileBrowserIcon getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FileBrowserIcon(context.getApplicationContext());
		}
		return sInstance;
	}

	private FileBrowserIcon(Context context) {
		mContext = context;
		mThumbnailSize = (int) (THUMBNAIL_SIZE_DP * context.getResources().getDisplayMetrics().density);

		// Each static icon is its own instance, so the references stay distinct.
		dDirectory = load(R.drawable.ic_folder_40dp);
		dMyBlueTooth = load(R.drawable.ic_folder_40dp);
		dMyDownload = load(R.drawable.ic_folder_40dp);
		dMyPicture = load(R.drawable.ic_folder_40dp);
		dMyContact = load(R.drawable.ic_folder_40dp);
		dMyMusic = load(R.drawable.ic_folder_40dp);
		dFolderDel = load(R.drawable.ic_folder_40dp);
		dImage = load(R.drawable.ic_file_missing_picture);
		dGridViewDefault = load(R.drawable.ic_file_missing_picture);
		dAudio = load(R.drawable.ic_file_music);
		dVideo = load(R.drawable.ic_file_missing_video);
		dWebtext = load(R.drawable.ic_file_html);
		dPdf = load(R.drawable.ic_file_pdf);
		dPpt = load(R.drawable.ic_file_presentation);
		dRar = load(R.drawable.ic_file_zip);
		dTar = load(R.drawable.ic_file_zip);
		dJar = load(R.drawable.ic_file_zip);
		d7z = load(R.drawable.ic_file_zip);
		dZip = load(R.drawable.ic_file_zip);
		dText = load(R.drawable.ic_file_txt);
		dXls = load(R.drawable.ic_file_spreadsheet);
		dDoc = load(R.drawable.ic_file_document);
		dVcf = load(R.drawable.ic_file_vcf);
		dApk = load(R.drawable.ic_file_apps);
		dUnknowFile = load(R.drawable.ic_file_unknown_file);

		int cacheBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 16, 16L * 1024 * 1024);
		mCache = new LruCache<String, Drawable>(cacheBytes) {
			@Override
			protected int sizeOf(String key, Drawable value) {
				if (value instanceof BitmapDrawable && ((BitmapDrawable) value).getBitmap() != null) {
					return ((BitmapDrawable) value).getBitmap().getByteCount();
				}
				return Math.max(1, value.getIntrinsicWidth() * value.getIntrinsicHeight() * 4);
			}
		};

		mExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable r) {
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
						r.run();
					}
				}, "FileBrowserIcon");
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	private Drawable load(int resId) {
		return mContext.getResources().getDrawable(resId, null);
	}

	/**
	 * The folder icon for an existing directory, otherwise the icon of the file's type.
	 */
	public Drawable getDefaultDrawable(String path) {
		if (!TextUtils.isEmpty(path) && new File(path).isDirectory()) {
			return dDirectory;
		}
		return getDefaultDrawbleForFile(path);
	}

	/**
	 * The icon of a file's type, chosen from its name only (the file need not exist, e.g. a zip
	 * entry).
	 */
	public Drawable getDefaultDrawbleForFile(String path) {
		String ext = FileStr.getFileNameExt(path);
		if (TextUtils.isEmpty(ext)) {
			return dUnknowFile;
		}
		switch (ext) {
			case "apk":
				return dApk;
			case "zip":
				return dZip;
			case "rar":
				return dRar;
			case "7z":
				return d7z;
			case "jar":
				return dJar;
			case "tar":
			case "gz":
			case "tgz":
			case "bz2":
				return dTar;
			case "pdf":
				return dPdf;
			case "doc":
			case "docx":
			case "wps":
			case "rtf":
			case "odt":
				return dDoc;
			case "xls":
			case "xlsx":
			case "csv":
			case "et":
			case "ods":
				return dXls;
			case "ppt":
			case "pptx":
			case "pps":
			case "dps":
			case "odp":
				return dPpt;
			case "txt":
			case "log":
			case "lrc":
			case "ini":
				return dText;
			case "htm":
			case "html":
			case "xhtml":
			case "mht":
			case "xml":
				return dWebtext;
			case "vcf":
				return dVcf;
			default:
				break;
		}
		String mimeType = FileStr.getMimeTypeFromExt(mContext, null, ext);
		if (FileStr.isImageFile(mimeType)) {
			return dImage;
		} else if (FileStr.isAudioFile(mimeType)) {
			return dAudio;
		} else if (FileStr.isVideoFile(mimeType)) {
			return dVideo;
		} else if (mimeType != null && mimeType.startsWith("text/")) {
			return dText;
		}
		return dUnknowFile;
	}

	/**
	 * A loaded icon, looked up by path or by Util.generateKeyForFileBrowserIcon; null if none.
	 */
	public Drawable getCache(String key) {
		if (key == null) {
			return null;
		}
		return mCache.get(key);
	}

	/**
	 * Loads the item's picture in the background unless it is cached, loading or failed before.
	 * When it is ready the handler gets MSG_ICON_UPDATED with the item.
	 */
	public void doUpdate(final ListItem item, final Handler handler) {
		if (item == null || TextUtils.isEmpty(item.getCompleteText())) {
			return;
		}
		final String path = item.getCompleteText();
		final String key = Util.generateKeyForFileBrowserIcon(item);
		final boolean isDir = item.getIsDir();
		final String otgCachedPath = item.getOtgCachedPath();
		final String mimeType = item.getMimeType();
		synchronized (this) {
			Drawable cached = mCache.get(key);
			if (cached != null) {
				// Cached under the key but the path entry was dropped: put it back and tell.
				if (mCache.get(path) != cached) {
					mCache.put(path, cached);
					notifyHandler(handler, item);
				}
				return;
			}
			if (mLoading.contains(key) || mFailed.contains(key)) {
				return;
			}
			mLoading.add(key);
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Drawable drawable = null;
				try {
					drawable = isDir ? loadFolderIcon(path) : loadFileIcon(path, otgCachedPath, mimeType);
				} catch (Throwable t) {
					LogUtils.e("FileBrowserIcon", "load icon failed:" + path + " " + t.toString());
				}
				synchronized (FileBrowserIcon.this) {
					mLoading.remove(key);
					if (drawable != null) {
						mCache.put(key, drawable);
						mCache.put(path, drawable);
					} else {
						mFailed.add(key);
					}
				}
				if (drawable != null) {
					notifyHandler(handler, item);
				}
			}
		});
	}

	private static void notifyHandler(Handler handler, ListItem item) {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(MSG_ICON_UPDATED, item));
		}
	}

	/**
	 * Drops the loaded pictures (the activity is paused); they are loaded again when shown.
	 */
	public synchronized void fluchCache() {
		mCache.evictAll();
	}

	/**
	 * Drops everything learnt so far, so pictures, failures and apk details are read again.
	 */
	public synchronized void clearCache() {
		mCache.evictAll();
		mFailed.clear();
		mAppStates.clear();
	}

	/**
	 * Package name and version code of an apk file, or null if it cannot be parsed.
	 */
	public AppStateInfo getAppState(String apkPath) {
		if (TextUtils.isEmpty(apkPath)) {
			return null;
		}
		File file = new File(apkPath);
		String key = apkPath + ":" + file.length() + ":" + file.lastModified();
		synchronized (this) {
			if (mAppStates.containsKey(key)) {
				return mAppStates.get(key);
			}
		}
		AppStateInfo info = null;
		PackageInfo packageInfo = parseApk(apkPath);
		if (packageInfo != null) {
			info = new AppStateInfo();
			info.packageName = packageInfo.packageName;
			info.versionCode = packageInfo.versionCode;
		}
		synchronized (this) {
			mAppStates.put(key, info);
		}
		return info;
	}

	private PackageInfo parseApk(String apkPath) {
		try {
			return mContext.getPackageManager().getPackageArchiveInfo(apkPath, 0);
		} catch (Exception e) {
			return null;
		}
	}

	/** The icon of the app that owns a preset folder (FilePathManager), if that app is installed. */
	private Drawable loadFolderIcon(String path) {
		HashMap map = FilePathManager.getPathListMap(mContext);
		Object value = map != null ? map.get(path) : null;
		if (!(value instanceof FilePathManager.installPathItem)) {
			return null;
		}
		String packageName = ((FilePathManager.installPathItem) value).packageName;
		if (TextUtils.isEmpty(packageName)) {
			return null;
		}
		try {
			return mContext.getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private Drawable loadFileIcon(String path, String otgCachedPath, String itemMimeType)
			throws java.io.IOException {
		boolean isUsb = OtgManager.isUsbFilePath(path);
		String mimeType = FileStr.getMimeType(mContext, path);
		Bitmap bitmap = null;
		if (FileStr.isImageFile(mimeType) || FileStr.isImageFile(itemMimeType)) {
			if (!isUsb) {
				bitmap = decodeImageFile(path);
			} else if (!TextUtils.isEmpty(otgCachedPath) && new File(otgCachedPath).exists()) {
				bitmap = decodeImageFile(otgCachedPath);
			} else {
				bitmap = decodeOtgImage(path);
			}
		} else if (isUsb) {
			return null;
		} else if (FileStr.isApkPackage(path)) {
			return loadApkIcon(path);
		} else if (FileStr.isVideoFile(mimeType)) {
			bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		} else if (FileStr.isAudioFile(mimeType)) {
			bitmap = decodeAudioCover(path);
		}
		if (bitmap == null) {
			return null;
		}
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, mThumbnailSize, mThumbnailSize,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return thumbnail != null ? new BitmapDrawable(mContext.getResources(), thumbnail) : null;
	}

	private Drawable loadApkIcon(String path) {
		PackageInfo packageInfo = parseApk(path);
		if (packageInfo == null || packageInfo.applicationInfo == null) {
			return null;
		}
		// The archive's resources are only found when the paths point at the file itself.
		ApplicationInfo appInfo = packageInfo.applicationInfo;
		appInfo.sourceDir = path;
		appInfo.publicSourceDir = path;
		return appInfo.loadIcon(mContext.getPackageManager());
	}

	private Bitmap decodeImageFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private Bitmap decodeBytes(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** The largest power of two that keeps both sides at least the thumbnail size. */
	private int sampleSize(int width, int height) {
		int sample = 1;
		while (width / (sample * 2) >= mThumbnailSize && height / (sample * 2) >= mThumbnailSize) {
			sample *= 2;
		}
		return sample;
	}

	private Bitmap decodeAudioCover(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			byte[] picture = retriever.getEmbeddedPicture();
			return picture != null ? decodeBytes(picture) : null;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing to release
			}
		}
	}

	private Bitmap decodeOtgImage(String path) throws java.io.IOException {
		IOtgFile otgFile = new FileOperationModel(mContext).getOtgFileByPath(path);
		if (otgFile == null || otgFile.isDirectory()) {
			return null;
		}
		long length = otgFile.getLength();
		if (length <= 0 || length > MAX_OTG_IMAGE_BYTES) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.allocate((int) length);
		otgFile.read(0, buffer);
		return decodeBytes(buffer.array());
	}
}
