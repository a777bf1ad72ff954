/*
 * Tests that drive the picture viewer end to end under Robolectric. Setup writes three noisy PNGs
 * with staggered modification times into a temporary DCIM folder, starts the main activity from
 * its launcher intent, waits until three images are counted, and opens the Pictures grid. Each
 * test taps a grid cell and captures the intent started for a result. It builds ImageViewActivity
 * from that intent with viewer(), then acts through taps, menu clicks and dialog buttons. until()
 * advances the main looper's clock in 100 ms steps so asynchronous decoding and listing can
 * finish. The fields main and grid are shared between setup and the tests.
 */
package com.lenovo.Picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.categorybrowser.CategoryWorkerFactory;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.MountPointManager;
import com.lenovo.otg.OtgManagerFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import host.Host;

/**
 * The picture viewer as the app opens it: from the main screen's Pictures grid (request 10008),
 * over the list the app builds (a.png newest, then b.png, then c.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureViewerTest {
    /**
     * TemporaryFolder gives each test a fresh root and removes it afterwards, so pictures deleted
     * or kept by one test never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Folder holding the three pictures; deletions are checked directly against its contents.
     */
    private File dcim;
    /**
     * The activity built in setup; viewer results are delivered back to it so the grid can be
     * checked.
     */
    private FileBrowserMain main;
    /**
     * The Pictures grid; its child count tells when loading is done, and its adapter count tells
     * when a deletion has reached it.
     */
    private RecyclerView grid;

    /** A noisy picture, so it passes the "hide small pictures" limit (50 KB). */
    private static void picture(File file, int color, long time) throws Exception {
        // 160 by 120 pixels; the wallpaper test later checks that the 160 width survived.
        int[] pixels = new int[160 * 120];
        // Seeding with the color makes each picture's noise repeatable and different for each of
        // the three colors.
        Random random = new Random(color);
        for (int i = 0; i < pixels.length; i++) {
            // The mask keeps the noise to the low six bits of each of R, G and B and leaves the
            // alpha byte alone. The hue stays near the given color while the noise keeps PNG from
            // compressing the file below the size limit.
            pixels[i] = color ^ (random.nextInt() & 0x3f3f3f);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            Bitmap.createBitmap(pixels, 160, 120, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The modification time fixes the list order: a.png is the newest, so it comes first in
        // the viewer.
        file.setLastModified(time);
    }

    /** Runs the main looper, its clock advancing, until done holds (at most ms of clock). */
    private static void until(BooleanSupplier done, int ms) {
        // The step count is ms / 100, so a limit of 5000 allows at most 50 steps. The condition is
        // checked before every step, so a condition that already holds returns at once, and a
        // limit under 100 runs no step at all.
        for (int i = 0; i < ms / 100 && !done.getAsBoolean(); i++) {
            // idleFor moves the paused main looper's clock forward and runs every task that falls
            // due, so delayed posts fire as they would in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Host.settle(10);
        }
    }

    /**
     * Depth-first search through children in index order for the first TextView whose text equals
     * the given text exactly; it returns null when nothing matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Before
    public void openPicturesGrid() throws Exception {
        // The static instance fields are set to null so their next use builds them against this
        // test's storage rather than an earlier test's.
        ReflectionHelpers.setStaticField(MountPointManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(OtgManagerFactory.class, "sOtgManager", null);
        File root = tmp.newFolder("storage");
        dcim = new File(root, "DCIM");
        dcim.mkdirs();
        // The times are relative to now and one second apart: a.png is 1000 ms old, b.png 2000 ms
        // and c.png 3000 ms.
        long now = System.currentTimeMillis();
        picture(new File(dcim, "a.png"), Color.RED, now - 1000);
        picture(new File(dcim, "b.png"), Color.GREEN, now - 2000);
        picture(new File(dcim, "c.png"), Color.BLUE, now - 3000);
        // The null second argument means no SD card folder, unlike the tests that pass one.
        Host.setUp(root, null);
        // Starting from the launcher intent follows the same path a user's launch takes.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        main = Robolectric.buildActivity(FileBrowserMain.class, launcher).setup().visible().get();
        Host.settle(100);
        Host.grantRequested(main);
        // The grid is only opened once the image category counts all three pictures; opening it
        // earlier could show a partial list.
        until(() -> CategoryWorkerFactory.getListNum(FileGlobal.fTypeMode.FB_IMAGE.ordinal()) == 3, 5000);
        View tile = withText(main.findViewById(R.id.categoryMain), "Pictures");
        // The "Pictures" label itself may not take clicks, so the loop climbs its parents to the
        // enclosing view that does.
        while (!tile.isClickable()) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        grid = main.findViewById(R.id.myGrid);
        // Three bound children means every picture is in the grid, which the first test's tap
        // relies on.
        until(() -> grid.getChildCount() == 3, 5000);
    }

    /** Taps the first picture of the grid; the viewer opens for request 10008. */
    private ShadowActivity.IntentForResult tapFirstPicture() {
        grid.getChildAt(0).performClick();
        // peek leaves the intent queued, so the get that follows returns that same intent.
        until(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 5000);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private ImageViewActivity viewer(Intent intent) {
        // Robolectric records started activities but does not launch them, so the viewer is built
        // here from the captured intent.
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent)
                .setup().visible().get();
        HackyViewPager pager = viewer.findViewById(R.id.pic_pager);
        // Loading is complete when the page at the pager's scroll position has a decoded drawable.
        until(() -> shown(pager) != null && shown(pager).getDrawable() != null, 3000);
        return viewer;
    }

    private static ImageView shown(HackyViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager keeps neighbouring pages as children as well, so the shown page is the one
            // whose left edge equals the scroll offset, not the first child.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                // The cast assumes every page view is an ImageView.
                return (ImageView) pager.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger's tap on the picture. */
    private static void tap(ImageViewActivity viewer) {
        View pager = viewer.findViewById(R.id.pic_pager);
        // Both events share one down time; the up follows 50 ms later at the same point (100,
        // 200), so they read as a single tap.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        // This condition is never true, so the call simply runs 700 ms of looper clock and lets
        // delayed handling of the tap finish before the bars are checked.
        until(() -> false, 700);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a menu entry as a user would, past the menu's 200 ms double-click guard. */
    private static void menu(Activity activity, int id) throws InterruptedException {
        // This is a real sleep, not looper time. The 220 ms clears the guard even when the
        // previous click came just before.
        Thread.sleep(220);
        activity.findViewById(id).performClick();
        Host.settle(50);
    }

    /** Deletes the shown picture, confirming, and waits until the viewer has rebuilt or closed. */
    private static void deleteShown(ImageViewActivity viewer) throws InterruptedException {
        HackyViewPager pager = viewer.findViewById(R.id.pic_pager);
        // The old adapter is remembered so the wait below can tell when the viewer has set a new
        // one after the deletion.
        Object before = pager.getAdapter();
        menu(viewer, R.id.imageview_menu_delete);
        Host.tapDialog(DialogInterface.BUTTON_POSITIVE);
        // The first wait is for a new adapter, and the second is for the new page's picture to
        // decode. Checking the drawable before the swap could still see the old page's picture and
        // pass too early.
        until(() -> viewer.isFinishing() || pager.getAdapter() != before, 3000);
        until(() -> viewer.isFinishing() || shown(pager).getDrawable() != null, 3000);
    }

    @Test
    public void opensTappedPictureSwipesAndTogglesBars() {
        ShadowActivity.IntentForResult opened = tapFirstPicture();
        assertEquals(FileGlobal.requestCodeViewPicture, opened.requestCode);
        ImageViewActivity viewer = viewer(opened.intent);
        View head = viewer.findViewById(R.id.imageview_headview);
        View menu = viewer.findViewById(R.id.imageview_optionmenu);
        // The bars start hidden; only a tap brings them up.
        assertEquals(View.GONE, head.getVisibility());

        tap(viewer);
        assertEquals(View.VISIBLE, head.getVisibility());
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The title is the name without its extension. It reads "a" at 1/3 because a.png, being
        // the newest, is first.
        assertEquals("a", text(viewer, R.id.imageview_title));
        assertEquals("1/3", text(viewer, R.id.imageview_num));

        ((HackyViewPager) viewer.findViewById(R.id.pic_pager)).setCurrentItem(1, false);
        Host.settle(50);
        assertEquals("b", text(viewer, R.id.imageview_title));
        assertEquals("2/3", text(viewer, R.id.imageview_num));

        // A second tap hides the head and the menu again.
        tap(viewer);
        assertEquals(View.GONE, head.getVisibility());
        assertEquals(View.GONE, menu.getVisibility());

        viewer.findViewById(R.id.imageview_back).performClick();
        // The back button finishes the viewer.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void deleteAsksRemovesFileAndMainDropsIt() throws Exception {
        ShadowActivity.IntentForResult opened = tapFirstPicture();
        ImageViewActivity viewer = viewer(opened.intent);
        ((HackyViewPager) viewer.findViewById(R.id.pic_pager)).setCurrentItem(1, false);
        tap(viewer);

        // The shown picture is b.png at 0-based position 1.
        deleteShown(viewer);
        assertFalse(new File(dcim, "b.png").exists());
        assertTrue(new File(dcim, "c.png").exists());
        tap(viewer);
        // With b.png gone, c.png moves into its place and now reads 2 of 2.
        assertEquals("c", text(viewer, R.id.imageview_title));
        assertEquals("2/2", text(viewer, R.id.imageview_num));
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        // The result lists each deleted 0-based position, here 1 for b.png.
        assertEquals(Arrays.asList(1), result.getIntegerArrayListExtra("delete_pic_pos_list"));

        // Delivering the result to main as the system would lets it drop the deleted entry, so the
        // grid goes from 3 items to 2.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, result);
        Host.settle(50);
        assertEquals(2, grid.getAdapter().getItemCount());

        // A picture opened from inside an archive offers no delete.
        PictureUtil.startImageViewActivity(main, new File(dcim, "c.png").getPath(), 1, false);
        // startImageViewActivity starts the viewer for a result on main, so the intent is taken
        // from main's queue.
        viewer = viewer(shadowOf(main).getNextStartedActivityForResult().intent);
        tap(viewer);
        assertEquals(View.GONE, viewer.findViewById(R.id.imageview_menu_delete).getVisibility());
    }

    @Test
    public void sendStartsSendWithThePicture() throws Exception {
        ImageViewActivity viewer = viewer(tapFirstPicture().intent);
        tap(viewer);
        menu(viewer, R.id.imageview_menu_send);

        // Send does not ask for a result, so its intent is read from the plain started-activity
        // queue.
        Intent send = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI is sent rather than a file path; its path still ends with the file's
        // absolute path.
        assertEquals("content", stream.getScheme());
        assertTrue(stream.getPath().endsWith(new File(dcim, "a.png").getPath()));
    }

    @Test
    public void wallpaperOffersSetAsThenFallsBackToWallpaperManager() throws Exception {
        ImageViewActivity viewer = viewer(tapFirstPicture().intent);
        tap(viewer);
        menu(viewer, R.id.imageview_menu_wallpaper);
        // The first press opens a chooser wrapping an ATTACH_DATA intent for a.png.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertTrue(attach.getData().getPath().endsWith("a.png"));

        // With no activity to take the chooser, the picture goes to WallpaperManager itself.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(viewer, R.id.imageview_menu_wallpaper);
        WallpaperManager wallpaper = WallpaperManager.getInstance(viewer);
        until(() -> shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM) != null
                && ShadowToast.getTextOfLatestToast() != null, 3000);
        // The wallpaper bitmap keeps the 160-pixel width that picture() wrote.
        assertEquals(160, shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        // The toast joins the success text and the lowercased set-wallpaper text with a single
        // space.
        assertEquals(viewer.getString(R.string.File_Success) + " "
                + viewer.getString(R.string.File_SetWallPaper).toLowerCase(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slideshowStartsAtTheShownPicture() throws Exception {
        ImageViewActivity viewer = viewer(tapFirstPicture().intent);
        ((HackyViewPager) viewer.findViewById(R.id.pic_pager)).setCurrentItem(2, false);
        tap(viewer);
        menu(viewer, R.id.imageview_menu_slideview);

        Intent slides = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PictureSliderActivity.class.getName(), slides.getComponent().getClassName());
        // The default of -1 would show up here if the position extra were missing.
        assertEquals(2, slides.getIntExtra("image_sel_pos", -1));
        PictureSliderActivity slider = Robolectric.buildActivity(PictureSliderActivity.class, slides)
                .setup().visible().get();
        View shown = slider.getWindow().getDecorView().findViewById(android.R.id.content);
        // The first child of the slider's content view is taken as the picture on show.
        ImageView picture = (ImageView) ((ViewGroup) shown).getChildAt(0);
        until(() -> picture.getDrawable() != null, 3000);
        assertNotNull(picture.getDrawable());
    }

    /** Rules: the opened position is kept, every deleted position is returned, deleting the last picture closes. */
    @Test
    public void positionKeptDeletedPositionsReturnedLastDeleteCloses() throws Exception {
        // The grid's tap builds the list; the app then opens the viewer at the tapped position.
        viewer(tapFirstPicture().intent).finish();
        // Opening at position 2 reuses the list the grid tap built; the earlier viewer is finished
        // first so only one viewer is open.
        PictureUtil.startImageViewActivity(main, 2);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        ImageViewActivity viewer = viewer(opened.intent);
        tap(viewer);
        assertEquals("c", text(viewer, R.id.imageview_title));
        assertEquals("3/3", text(viewer, R.id.imageview_num));

        // Deleting c.png, the last picture, leaves b.png shown at 2 of 2, so the picture before
        // takes its place.
        deleteShown(viewer);
        tap(viewer);
        assertEquals("b", text(viewer, R.id.imageview_title));
        assertEquals("2/2", text(viewer, R.id.imageview_num));
        // This leaves only a.png, and the viewer stays open with one picture.
        deleteShown(viewer);
        assertFalse(viewer.isFinishing());
        // Removing the only remaining picture makes the viewer finish.
        deleteShown(viewer);

        assertTrue(viewer.isFinishing());
        assertEquals(0, dcim.list().length);
        // Positions are reported in the order deleted: c.png at 2, then b.png at 1, then a.png at
        // 0.
        assertEquals(Arrays.asList(2, 1, 0),
                shadowOf(viewer).getResultIntent().getIntegerArrayListExtra("delete_pic_pos_list"));
    }
}
