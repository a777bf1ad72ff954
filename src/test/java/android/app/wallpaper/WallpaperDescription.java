/*
 * Host stand-in (tests only): a platform class of Android 16 that Robolectric 4.18.1's
 * WallpaperManager shadow names in its method signatures. The SDK 35 classes the tests run on
 * lack it, so without this empty class WallpaperManager cannot even be initialised on the host.
 * Nothing calls it; the app never sees it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
