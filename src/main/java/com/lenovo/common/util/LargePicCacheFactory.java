/*
 * Holds one process-wide LruCache of large picture holders, shared through reference counting.
 * Each newInstance call adds a reference and creates the cache only when none exists; each
 * freeCache call removes one, and the last release evicts everything and drops the cache. Calls
 * must be paired, and getCache returns null before the first newInstance and after the last
 * freeCache.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

public class LargePicCacheFactory {
	private static int resSize = 0;
	private static int mBitmapCacheSize = 1024 * 1024 * 6;
	private static LruCache<String, FileGlobal.largePicCacheHolder> mCache = null;
	public static void newInstance(Context context) {
		if (mCache == null) {
			int memoryClass = Util.getAppHeapMax(context);
			// Integer math on a megabyte heap figure: 192 gives 64, a budget of 64 MiB, while 200
			// gives 66.
			mBitmapCacheSize = memoryClass / 3 * 1024 * 1024;
			mCache = new LruCache<String, FileGlobal.largePicCacheHolder>(mBitmapCacheSize) {
				@Override
				protected int sizeOf(String key, FileGlobal.largePicCacheHolder holder) {
					// Entries are weighed by bitmap bytes so the limit is a byte budget; a holder
					// with no drawable, or one that is not a BitmapDrawable, counts as 0.
					int size = 0;
					try {
						if (holder.drawable != null) {
							size = ((BitmapDrawable) (holder.drawable)).getBitmap()
									.getByteCount();
						}
					} catch (Exception e) {
						size = 0;
					}

					return size;
				}

				@Override
				protected void entryRemoved(boolean evicted, String key, FileGlobal.largePicCacheHolder oldValue,
						FileGlobal.largePicCacheHolder newValue) {
				}
			};
		}
		
		resSize++;
	}

	public static LruCache<String, FileGlobal.largePicCacheHolder> getCache() {
		return mCache;
	}

	public static void freeCache() {
		resSize--;
		// Only the final release clears the cache; earlier releases leave it for other holders.
		if (resSize == 0 && mCache != null) {
			mCache.evictAll();
			mCache = null;
		}
	}
}
