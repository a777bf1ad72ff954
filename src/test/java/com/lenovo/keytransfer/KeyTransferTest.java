/*
 * Tests key transfer under Robolectric from the main activity. openKeyTransfer sets up the
 * internal folder and an optional SD folder, waits for the category scans and a storage that can
 * receive files, taps the drawer entry and waits for the scan to end. Helpers then read each tab's
 * list, pick files and open the destination screen for a result. Each activity controller is kept
 * so tearDown can shut them down in reverse order. Background work is awaited by advancing the
 * main looper in until, or by joining the threads a tap starts.
 */
package com.lenovo.keytransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.FileBrowser.activities.FragmentAdapter;
import com.lenovo.categorybrowser.CategoryWorkerFactory;
import com.lenovo.categorybrowser.InitCategoryWorker;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.Util;
import com.lenovo.keytransfer.activity.FilekeytransferMainActivity;
import com.lenovo.keytransfer.activity.FilekeytransferProgressActivity;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgFileStore;
import com.lenovo.otg.impl.OtgManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import host.Host;
import host.usb.UsbDiskFolder;

/**
 * Key transfer from the app's start: the drawer entry, the scan into four tabs, picking, the
 * destination, the transfer with per-type progress, and its rules (what counts as Other, the
 * free-space check, cancelling one type).
 */
@RunWith(RobolectricTestRunner.class)
public class KeyTransferTest {
    /**
     * Sizes are built around one MiB, because documents under it are not counted as Other. Adding
     * a small offset gives each file its own size.
     */
    private static final int MB = 1024 * 1024;
    /**
     * USB device path of the stick. UsbDiskFolder.folderOf maps the same path to the host folder
     * that backs the stick.
     */
    private static final String STICK = "/dev/bus/usb/001/002";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File internal;
    private File sd;
    /**
     * Every activity started through start(), in start order, for tearDown.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Intent of the last destination screen opened for a result. It is kept so the test can feed a
     * result back to the key transfer screen.
     */
    private Intent destinationRequest;

    @Before
    public void setUp() throws IOException {
        internal = tmp.newFolder("internal");
        sd = tmp.newFolder("sd");
        // Points the stick's backing folders at a fresh temporary folder; tearDown clears the
        // property.
        System.setProperty(UsbDiskFolder.ROOT_PROPERTY, tmp.newFolder("usb").getPath());
        ReflectionHelpers.setStaticField(OtgManagerFactory.class, "sOtgManager", null);
        // Drops OTG manager and file store instances that an earlier test may have left.
        OtgFileStore.removeInstance();
        ReflectionHelpers.setStaticField(com.lenovo.common.util.MountPointManager.class, "sInstance", null);
        FileGlobal.sROOTFOLDER = null;
        FileGlobal.sROOTFOLDER2 = null;
        // openKeyTransfer waits for SCAN_END, so a SCAN_END left over from an earlier test would
        // end that wait before this test's scan.
        KeyTransferUtil.sKerTransferState = KeyTransferUtil.fbKerTransferState.KEYTRANSFER_STATE_IDLE;
    }

    @After
    public void tearDown() {
        // Shuts down the newest screen first, so screens go before the main activity that opened
        // them.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).pause().stop().destroy();
        }
        System.clearProperty(UsbDiskFolder.ROOT_PROPERTY);
    }

    @Test
    public void scanFillsTheTabsWithLargeInternalFilesOnly() throws IOException {
        // Every file here is over one MiB and lies on internal storage.
        Host.write(new File(internal, "DCIM/a.jpg"), MB + 1);
        Host.write(new File(internal, "Music/b.mp3"), MB + 2);
        Host.write(new File(internal, "Movies/c.mp4"), MB + 3);
        Host.write(new File(internal, "Download/d.zip"), MB + 4);
        Host.write(new File(internal, "e.apk"), MB + 5);
        Host.write(new File(internal, "docs/f.pdf"), MB + 6);
        // Not Other: a type of no category, a document under 1 MiB, a document on the SD card.
        Host.write(new File(internal, "notes.xyz"), MB + 7);
        Host.write(new File(internal, "docs/small.pdf"), 1000);
        Host.write(new File(sd, "g.pdf"), MB + 8);

        // An SD card is present, so some storage can receive files and the entry opens the screen.
        FilekeytransferMainActivity screen = openKeyTransfer(sd, null);

        // Tabs 0 to 3 are pictures, music, video and Other. Other holds the archive, the app
        // package and the large document.
        assertEquals(Set.of("a.jpg"), names(list(screen, 0)));
        assertEquals(Set.of("b.mp3"), names(list(screen, 1)));
        assertEquals(Set.of("c.mp4"), names(list(screen, 2)));
        assertEquals(Set.of("d.zip", "e.apk", "f.pdf"), names(list(screen, 3)));
    }

    @Test
    public void pickingAFileOrSelectAllShowsTheTransferButton() throws IOException {
        // Each file is exactly one MiB. f.pdf and g.txt both appear under Other, where rows 0 and
        // 1 are read below.
        Host.write(new File(internal, "DCIM/a.jpg"), MB);
        Host.write(new File(internal, "docs/f.pdf"), MB);
        Host.write(new File(internal, "docs/g.txt"), MB);
        FilekeytransferMainActivity screen = openKeyTransfer(sd, null);
        View button = screen.findViewById(R.id.key_transfer_btn);
        assertEquals(View.GONE, button.getVisibility());

        AbsListView pictures = list(screen, 0);
        // Picking the only picture selects its whole tab, so the menu title turns to Unselect all.
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        Host.settle(50);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Unselect all", menuTitle(screen));

        showTab(screen, 3);
        assertEquals("Select all", menuTitle(screen));
        shadowOf(screen).clickMenuItem(R.id.sellAll);
        Host.settle(50);
        AbsListView others = list(screen, 3);
        // isSelectable reports whether a row is picked.
        assertTrue(((ListItem) others.getAdapter().getItem(0)).isSelectable());
        assertTrue(((ListItem) others.getAdapter().getItem(1)).isSelectable());
        assertEquals("Unselect all", menuTitle(screen));
        // A second Select all unselects the tab. The transfer button stays visible because the
        // picture is still picked.
        shadowOf(screen).clickMenuItem(R.id.sellAll);
        Host.settle(50);
        assertFalse(((ListItem) others.getAdapter().getItem(0)).isSelectable());
        assertEquals(View.VISIBLE, button.getVisibility());

        showTab(screen, 0);
        // Out of the 200 ms (wall clock) in which a second tap counts as a double tap.
        Object pictureTab = ((FragmentAdapter) ((lenovo.support.v7.view.ViewPager) screen
                .findViewById(R.id.viewpager)).getAdapter()).getItem(0);
        // The wait is in wall-clock time, because the fragment compares the click against its
        // firstClick time in milliseconds.
        until(() -> System.currentTimeMillis()
                - ReflectionHelpers.<Long>getField(pictureTab, "firstClick") >= 200);
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        Host.settle(50);
        // With nothing picked anywhere, the button hides again.
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void transferMovesPickedFilesToTheStickTypeByType() throws IOException {
        Host.write(new File(internal, "DCIM/a.jpg"), MB + 1);
        Host.write(new File(internal, "Music/b.mp3"), MB + 2);
        Host.write(new File(internal, "docs/f.pdf"), MB + 6);
        // The only storage is the stick, and openKeyTransfer grants its permission.
        UsbDevice stick = plugStick();
        FilekeytransferMainActivity screen = openKeyTransfer(null, stick);
        AbsListView pictures = list(screen, 0);
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        showTab(screen, 3);
        // Under Other only f.pdf is present, so Select all picks just that file. b.mp3 is never
        // picked.
        shadowOf(screen).clickMenuItem(R.id.sellAll);

        FilekeytransferProgressActivity destinations = chooseDestination(screen);
        // The stick is the only storage row.
        rows(destinations).getChildAt(0).performClick();
        until(() -> finished(destinations));

        assertEquals("Files are moved to /USB1/FileBrowser", text(destinations, R.id.viewTip));
        File target = new File(UsbDiskFolder.folderOf(STICK), "FileBrowser");
        assertEquals(Set.of("a.jpg"), listed(new File(target, "Pictures")));
        assertEquals(Set.of("f.pdf"), listed(new File(target, "Others")));
        // A length of MB + 6 bytes shows the whole file was copied.
        assertEquals(MB + 6, new File(target, "Others/f.pdf").length());
        assertTrue(listed(new File(target, "Audios")).isEmpty());
        // The picked sources are gone, so the transfer moves files rather than copying them. The
        // unpicked b.mp3 stays.
        assertFalse(new File(internal, "DCIM/a.jpg").exists());
        assertFalse(new File(internal, "docs/f.pdf").exists());
        assertTrue(new File(internal, "Music/b.mp3").exists());
        // A progress row for each type with picked files only.
        assertEquals(100, ((ProgressBar) destinations.findViewById(R.id.kfp_image_progress)).getProgress());
        assertEquals(100, ((ProgressBar) destinations.findViewById(R.id.kfp_other_progress)).getProgress());
        assertEquals("100%", text(destinations, R.id.kfp_other_progress_record));
        // 1,048,582 bytes shown as 1.05 MB matches dividing by 1,000,000 and rounding to two
        // places.
        assertEquals("1 files\t\t1.05 MB", text(destinations, R.id.kfp_other_progress_tip));
        assertEquals(View.GONE, destinations.findViewById(R.id.kfp_music_linearLayout).getVisibility());

        // The done item finishes the screen with RESULT_OK.
        shadowOf(destinations).clickMenuItem(R.id.onkey_bottom_item);
        assertTrue(destinations.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(destinations).getResultCode());
        // Robolectric does not deliver the result by itself. Feeding it back makes the key
        // transfer screen finish too.
        shadowOf(screen).receiveResult(destinationRequest, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void destinationIsTheSdCardOrStickWithMoreFreeSpaceThanPicked() throws IOException {
        // The picked size is MB, which is 1,048,576 bytes.
        File picture = Host.write(new File(internal, "DCIM/a.jpg"), MB);
        plugStick();
        FilekeytransferMainActivity screen = openKeyTransfer(sd, null);
        AbsListView pictures = list(screen, 0);
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        FilekeytransferProgressActivity destinations = chooseDestination(screen);
        LinearLayout rows = rows(destinations);
        // Both the SD card and the plugged stick are offered, SD card first.
        assertEquals(2, rows.getChildCount());
        assertEquals("SD card", String.valueOf(((TextView) rows.getChildAt(0).findViewById(R.id.local_card_tv_title)).getText()));
        assertEquals("USB1", String.valueOf(((TextView) rows.getChildAt(1).findViewById(R.id.local_card_tv_title)).getText()));

        // Exactly the picked size free (256 blocks of 4096 bytes): not enough.
        ShadowStatFs.registerStats(sd, 1000, 256, 256);
        rows.getChildAt(0).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // 256 × 4096 = 1,048,576 bytes is reported as 1.05 MB. Equal space is refused, so the
        // check needs strictly more free space than the picked size.
        assertEquals("Not enough space on this storage: only 1.05 MB is free.",
                String.valueOf(shadowOf(warning).getMessage()));
        // Dismissing the warning brings back the prompt to choose a storage.
        Host.tapDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Choose where to move the selected files", text(destinations, R.id.viewTip));

        // 257 blocks give 1,052,672 bytes, which is more than the picked 1,048,576, so the move
        // goes ahead.
        ShadowStatFs.registerStats(sd, 1000, 257, 257);
        rows.getChildAt(0).performClick();
        until(() -> finished(destinations));
        assertEquals("Files are moved to " + sd.getPath() + "/FileBrowser", text(destinations, R.id.viewTip));
        assertFalse(picture.exists());
        assertTrue(new File(sd, "FileBrowser/Pictures/a.jpg").exists());
    }

    @Test
    public void cancellingOneTypeLeavesItsFilesWhereTheyWere() throws Exception {
        Host.write(new File(internal, "DCIM/a.jpg"), MB);
        File pdf = Host.write(new File(internal, "docs/f.pdf"), MB);
        FilekeytransferMainActivity screen = openKeyTransfer(sd, null);
        AbsListView pictures = list(screen, 0);
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        showTab(screen, 3);
        shadowOf(screen).clickMenuItem(R.id.sellAll);
        FilekeytransferProgressActivity destinations = chooseDestination(screen);

        // The free-space check runs on a thread of its own; let it end before the transfer starts.
        tapFirstStorageAndAwaitSpaceCheck(destinations);
        // The transfer waits for the shared lists while the user taps Others' cancel button.
        synchronized (FileKeyTransferDataFactory.getInstance()) {
            // until runs inside the lock. The Others row may only exist after the main looper has
            // run, and the test thread drives that looper.
            until(() -> destinations.findViewById(R.id.kfp_other_StateImage) != null);
            destinations.findViewById(R.id.kfp_other_StateImage).performClick();
            Host.settle(50);
        }
        // Leaving the synchronized block lets the transfer go on without the cancelled type.
        until(() -> finished(destinations));

        assertEquals(View.GONE, destinations.findViewById(R.id.kfp_other_linearLayout).getVisibility());
        assertTrue(pdf.exists());
        // listed gives an empty set when the Others folder was never created, so this passes
        // whether or not it exists.
        assertTrue(listed(new File(sd, "FileBrowser/Others")).isEmpty());
        assertTrue(new File(sd, "FileBrowser/Pictures/a.jpg").exists());
        assertFalse(new File(internal, "DCIM/a.jpg").exists());
    }

    @Test
    public void aStickPulledBeforeTheTransferStartsLetsTheWakeLockGo() throws Exception {
        File picture = Host.write(new File(internal, "DCIM/a.jpg"), MB);
        UsbDevice stick = plugStick();
        FilekeytransferMainActivity screen = openKeyTransfer(null, stick);
        AbsListView pictures = list(screen, 0);
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        FilekeytransferProgressActivity destinations = chooseDestination(screen);

        // The free-space check passes, then the stick is pulled before the transfer starts.
        tapFirstStorageAndAwaitSpaceCheck(destinations);
        // Reports the stick as detached, as if it had been pulled, after the space check and
        // before any file moved.
        OtgManagerFactory.createOtgManagerImpl(destinations, 0).removeDetachedOtgDevice(stick);
        // The wait ends once the latest wake lock exists and is released. The picture must then
        // still be on internal storage.
        until(() -> ShadowPowerManager.getLatestWakeLock() != null
                && !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(picture.exists());
    }

    /** Runs the main looper, moving its clock on, until the condition holds (at most 60 s). */
    private static void until(BooleanSupplier condition) {
        // The deadline is 60 s of wall time. Each round moves the main looper's clock on by 100 ms
        // and then calls Host.settle(20).
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Host.settle(20);
        }
        // Checks the condition once more, so a timeout fails with "timed out" instead of returning
        // quietly.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() creates, starts and resumes the activity, and visible() attaches its window so
        // views can be clicked.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        // Recorded so that tearDown shuts the activity down.
        controllers.add(controller);
        return controller.get();
    }

    private static boolean categoriesReady() {
        // Checks six category workers: images, music, video, apps, archives and documents.
        for (FileGlobal.fTypeMode mode : new FileGlobal.fTypeMode[] {FileGlobal.fTypeMode.FB_IMAGE,
                FileGlobal.fTypeMode.FB_MUSIC, FileGlobal.fTypeMode.FB_VIDEO, FileGlobal.fTypeMode.FB_APP,
                FileGlobal.fTypeMode.FB_COMPRESS, FileGlobal.fTypeMode.FB_DOC}) {
            InitCategoryWorker worker = CategoryWorkerFactory.getCategoryWorker(mode.ordinal());
            // A missing worker or one that is still updating means the scan data is not ready yet.
            if (worker == null || worker.getUpdating()) {
                return false;
            }
        }
        return true;
    }

    /** A USB stick the user has allowed, attached before the start. */
    private static UsbDevice plugStick() {
        UsbDevice stick = UsbDiskFolder.newMassStorageDevice(STICK, "Stick");
        // The shadow UsbManager lists the stick as attached, and true marks its permission as
        // granted.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(stick, true);
        return stick;
    }

    /** The app's start, then the drawer's key-transfer entry; returns the screen once scanned. */
    private FilekeytransferMainActivity openKeyTransfer(File sdCard, UsbDevice allowedStick) {
        // sdCard may be null, which gives a device with internal storage only.
        Host.setUp(internal, sdCard);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        FileBrowserMain main = start(FileBrowserMain.class, launcher);
        Host.settle(300);
        Host.grantRequested(main);
        // Without this broadcast the app has only its own request and never reads the stick.
        if (allowedStick != null) {
            // The system's answer to the permission request the app made for the stick.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(OtgManager.ACTION_USB_PERMISSION)
                    .putExtra(UsbManager.EXTRA_DEVICE, allowedStick)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
        // The entry opens the screen only once a storage can take the files: the SD card, or the
        // stick when allowed and read (on a thread of its own).
        until(() -> categoriesReady() && Util.hasReceivableStorage(main));
        // Opens the key transfer entry from the drawer.
        main.findViewById(R.id.keytransfer_ll).performClick();
        // As with any startActivity under Robolectric, the intent is only recorded, so the screen
        // is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FilekeytransferMainActivity.class.getName(), intent.getComponent().getClassName());
        FilekeytransferMainActivity screen = start(FilekeytransferMainActivity.class, intent);
        // The screen is returned only after its scan reaches SCAN_END, so the tabs are filled.
        until(() -> KeyTransferUtil.sKerTransferState
                == KeyTransferUtil.fbKerTransferState.KEYTRANSFER_STATE_SCAN_END);
        return screen;
    }

    private static void showTab(Activity screen, int tab) {
        ((lenovo.support.v7.view.ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(tab);
        // Settles after switching pages so the page's views and menu can update.
        Host.settle(50);
    }

    /** The grid (Pictures) or list of a tab. */
    private static AbsListView list(Activity screen, int tab) {
        lenovo.support.v7.view.ViewPager pager = (lenovo.support.v7.view.ViewPager) screen.findViewById(R.id.viewpager);
        // Reads the view of the fragment the pager adapter holds, so that fragment must already
        // have created its view.
        View page = ((FragmentAdapter) pager.getAdapter()).getItem(tab).getView();
        // The pictures tab uses a grid id and the other tabs use a list id.
        return (AbsListView) page.findViewById(tab == 0 ? R.id.myGrid_key : R.id.myList);
    }

    private static Set<String> names(AbsListView list) {
        Set<String> names = new HashSet<>();
        ListAdapter adapter = list.getAdapter();
        // A tab with no adapter yet counts as empty.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((ListItem) adapter.getItem(i)).getText());
        }
        return names;
    }

    private static String menuTitle(Activity screen) {
        // The Select all item's title changes to reflect whether the current tab is fully picked.
        return String.valueOf(shadowOf(screen).getOptionsMenu().findItem(R.id.sellAll).getTitle());
    }

    /** Taps the transfer button; returns the destination screen it opens for a result. */
    private FilekeytransferProgressActivity chooseDestination(FilekeytransferMainActivity screen) {
        screen.findViewById(R.id.key_transfer_btn).performClick();
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        // The request code must be the one the screen checks when the result comes back.
        assertEquals(FilekeytransferMainActivity.FILEKEYTRANSFER_PROGRESS_ACTIVITY_RESULT, next.requestCode);
        destinationRequest = next.intent;
        // Builds the destination screen from the recorded intent; only recording happened on the
        // click.
        FilekeytransferProgressActivity destinations = start(FilekeytransferProgressActivity.class, next.intent);
        Host.settle(50);
        return destinations;
    }

    /** Taps the first storage row and waits for the free-space check's own thread to end. */
    private static void tapFirstStorageAndAwaitSpaceCheck(Activity destinations) throws InterruptedException {
        // Takes a snapshot of the live threads, so any thread that is new after the tap counts as
        // started by it.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        rows(destinations).getChildAt(0).performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Waits up to 60 s for each new thread. A thread that ended before the second
                // snapshot is not seen, and there is nothing left to wait for.
                thread.join(60000);
            }
        }
    }

    private static LinearLayout rows(Activity destinations) {
        // One child per storage, in the order the screen lists them.
        return (LinearLayout) destinations.findViewById(R.id.okt_items_ll);
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static boolean finished(Activity destinations) {
        // Before the options menu is created the result is null, which counts as not finished.
        android.view.Menu menu = shadowOf(destinations).getOptionsMenu();
        return menu != null && menu.findItem(R.id.onkey_bottom_item) != null
                && menu.findItem(R.id.onkey_bottom_item).isEnabled();
    }

    private static Set<String> listed(File dir) {
        Set<String> names = new HashSet<>();
        // File.list gives null for a missing folder or a plain file. Both become an empty set, so
        // tests can expect empty folders that were never created.
        String[] files = dir.list();
        if (files != null) {
            java.util.Collections.addAll(names, files);
        }
        return names;
    }
}
