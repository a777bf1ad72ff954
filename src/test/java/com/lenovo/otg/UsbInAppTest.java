/*
 * End-to-end Robolectric tests of USB storage in the running app, driven through the main screen's
 * views and, in one test, the storage info screen. setUp clears the cached manager, file store and
 * mount points, then creates a temporary internal storage folder and the first stick's folder.
 * attach, grant and detach change the shadow UsbManager and then broadcast, as the system would;
 * until pumps the main looper and draws frames until a condition holds. The UI helpers reach
 * private fragments and action mode state through reflection, so renaming those fields or methods
 * breaks the tests. Most tests end by checking the real files on disk, not only what the views
 * show.
 */
package com.lenovo.otg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.FileBrowser.storageInfo.FileBrowserStorageInfoActivity;
import com.lenovo.common.util.MountPointManager;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import host.Host;
import host.usb.UsbDiskFolder;

/**
 * USB storage from the app's start: a stick (the host stand-in, a folder per device) plugged in,
 * allowed, browsed, written and hidden through the main screen's own views, then the rules the
 * jobs rest on. The tall screen lets every list row be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class UsbInAppTest {
    /**
     * Also names the backing folder held in usb, so files written there appear on the first stick.
     */
    private static final String DEVICE_NAME = "/dev/bus/usb/001/002";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private UsbManager usbManager;
    private UsbDevice stick;
    private File internal;
    private File usb;
    /**
     * Whichever activity the test started; tearDown takes it through pause, stop and destroy.
     */
    private ActivityController<?> controller;
    private FileBrowserMain main;
    /**
     * The activity whose decor view until draws and reads; set by start or by the storage info
     * test.
     */
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        System.setProperty(UsbDiskFolder.ROOT_PROPERTY, tmp.newFolder("usb").getPath());
        ReflectionHelpers.setStaticField(OtgManagerFactory.class, "sOtgManager", null);
        OtgFileStore.removeInstance();
        // The mount point manager is a singleton; resetting it makes the app see this test's
        // internal storage folder.
        MountPointManager.getInstance(RuntimeEnvironment.getApplication()).resetMountPointManagerObject();
        internal = tmp.newFolder("storage");
        Host.setUp(internal, null);
        app = RuntimeEnvironment.getApplication();
        usbManager = app.getSystemService(UsbManager.class);
        stick = UsbDiskFolder.newMassStorageDevice(DEVICE_NAME, "Stick");
        usb = UsbDiskFolder.folderOf(DEVICE_NAME);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        System.clearProperty(UsbDiskFolder.ROOT_PROPERTY);
    }


    /** Lets the app's delayed and background work run until the condition holds (at most 20 s). */
    private void until(BooleanSupplier condition) {
        // 20 s deadline; on timeout the assertion message lists every text on screen to show where
        // the app stopped.
        long end = System.currentTimeMillis() + 20000;
        View screen = this.screen.getWindow().getDecorView();
        // Sized once from the decor view, so the screen must already be laid out when until is
        // called.
        Canvas canvas = new Canvas(Bitmap.createBitmap(
                screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + Host.texts(screen), System.currentTimeMillis() < end);
            // Advancing the main looper clock 200 ms per turn lets delayed posts run without
            // waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            screen.draw(canvas); // frames drive the drawer's slide
            Host.settle(20);
        }
    }

    /**
     * The view is fetched on each check, so a fragment view created later is still read.
     */
    private static BooleanSupplier shows(Supplier<View> view, String text, boolean shown) {
        return () -> Host.texts(view.get()).contains(text) == shown;
    }

    private void start() {
        // The launcher intent starts the main screen as the home screen would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<FileBrowserMain> started =
                Robolectric.buildActivity(FileBrowserMain.class, launcher).setup().visible();
        controller = started;
        main = started.get();
        screen = main;
        Host.settle(300);
        Host.grantRequested(main);
    }

    private void send(String action, UsbDevice device, boolean granted) {
        // Both extras go on every broadcast; the granted flag matters only for the permission
        // action.
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        Host.settle(100);
    }

    /** The stick plugged in: the system tells the app, which asks the user. */
    private void attach(UsbDevice device) {
        // Listed but not granted, so the app has to ask for permission.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, false);
    }

    /** The user allows the app to use the stick. */
    private void grant(UsbDevice device) {
        // The shadow marks the device granted before the permission broadcast, so the app's checks
        // during that broadcast already see the grant.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        send(OtgManager.ACTION_USB_PERMISSION, device, true);
    }

    private void detach(UsbDevice device) {
        // Removed first, so the device is gone from the UsbManager when the detach broadcast
        // arrives.
        shadowOf(usbManager).removeUsbDevice(device);
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, device, false);
    }

    private View fragmentView(String field) {
        // Reads a private fragment field of the main activity by name.
        Fragment fragment = ReflectionHelpers.getField(main, field);
        return fragment.getView();
    }

    private RecyclerView localCards() {
        return fragmentView("mFileLocalDetailFragment").findViewById(R.id.local_card_list_view);
    }

    private RecyclerView localList() {
        return fragmentView("mFileLocalDetailFragment").findViewById(R.id.recycler_view);
    }

    /**
     * Only laid-out children are searched, which is why the tall screen is configured; with no
     * match the error lists the texts the list holds.
     */
    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + Host.texts(list));
    }

    /** Taps the row, then waits for the list to show this text. */
    private void tap(ViewGroup list, String text, String then) throws InterruptedException {
        // Waits for the row to be laid out before tapping, then waits for the next list to show
        // the expected text.
        until(shows(() -> list, text, true));
        Thread.sleep(700); // the file list drops a second tap within 650 ms as a double tap
        row(list, text).performClick();
        until(shows(this::localList, then, true));
    }

    /** The Local tab at its storage list, then into this storage until it shows a file. */
    private void openStorage(String name, String file) throws InterruptedException {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Presses up at most five times until the Local tab is at its storage list; page 2 of the
        // view pager is the Local tab.
        Object local = ReflectionHelpers.getField(main, "mFileLocalDetailFragment");
        for (int up = 0; !(Boolean) ReflectionHelpers.callInstanceMethod(local, "isLocalRoot"); up++) {
            assertTrue(up < 5);
            // Going up while a folder is still being listed leaves neither list nor storages.
            until(() -> !(Boolean) ReflectionHelpers.getField(local, "bIsBrowsing"));
            shadowOf(main).clickMenuItem(android.R.id.home);
            Host.settle(100);
        }
        tap(localCards(), name, file);
    }

    /** Long-presses the file in the Local list and picks an action of the selection mode. */
    private void act(String name, int actionId) {
        // The long press starts selection mode with this file chosen; the mode is then read from
        // the fragment's action mode callback so its menu action can be performed directly.
        row(localList(), name).performLongClick();
        Host.settle(100);
        Object manager = ReflectionHelpers.getField(
                ReflectionHelpers.getField(main, "mFileLocalDetailFragment"), "mActionModeManager");
        ActionMode mode = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(manager, "mSelectionActionModeCallback"), "getMode");
        // performIdentifierAction returns true only when the action is found and handled.
        assertTrue(mode.getMenu().performIdentifierAction(actionId, 0));
        Host.settle(100);
    }

    /** Pastes into the open folder and waits for the progress to close and the file to show. */
    private void paste(String name) {
        // The newest dialog right after the paste click is taken as the progress dialog; the wait
        // ends when it has closed and the pasted name is listed.
        shadowOf(main).clickMenuItem(R.id.menu_paste);
        Dialog progress = ShadowDialog.getLatestDialog();
        until(() -> !progress.isShowing() && Host.texts(localList()).contains(name));
    }

    /** Types a name into the newest dialog's field and taps OK. */
    private void answer(String name) {
        // Expects the newest dialog to be an AlertDialog holding the EditText_PROM field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.EditText_PROM)).setText(name);
        Host.tapDialog(DialogInterface.BUTTON_POSITIVE);
    }

    private ViewGroup drawerRows() {
        return main.findViewById(R.id.otg_device_ll);
    }

    /** Taps the view of a stick not yet allowed: the app asks again and opens nothing. */
    private void assertOnlyAsks(View view) {
        // Any earlier permission request is cancelled first, so the FLAG_NO_CREATE lookup after
        // the click finds an intent only if this click asked again.
        Intent asked = new Intent(OtgManager.ACTION_USB_PERMISSION).setPackage(app.getPackageName());
        int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE;
        PendingIntent.getBroadcast(app, 0, asked, flags).cancel();
        view.performClick();
        Host.settle(300);
        assertNotNull(PendingIntent.getBroadcast(app, 0, asked, flags));
        // The first detected device must still have no open file system.
        assertFalse(OtgManagerFactory.createOtgManagerImpl(app, 0).getDetectedOtgDevices()[0].isInitialized());
    }

    @Test
    public void attachAsksPermissionThenShowsTheStickUntilDetached() {
        start();
        // Attaching alone makes the app request permission; the drawer lists the stick as USB1
        // beside an empty text, with its checkbox unchecked.
        attach(stick);
        Intent asked = new Intent(OtgManager.ACTION_USB_PERMISSION).setPackage(app.getPackageName());
        assertNotNull(PendingIntent.getBroadcast(app, 0, asked,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
        assertEquals(List.of("USB1", ""), Host.texts(drawerRows()));
        assertFalse(((CheckBox) drawerRows().getChildAt(0).findViewById(R.id.otg_cb)).isChecked());

        // Once granted, the stick shows in the categories, the drawer with its box checked, and
        // the Local tab's storage cards; detaching removes it from all three.
        grant(stick);
        Supplier<View> categories = () -> fragmentView("mFileCategoryDetailFragment");
        until(shows(categories, "USB1", true));
        until(shows(this::drawerRows, "USB1", true));
        assertTrue(((CheckBox) drawerRows().getChildAt(0).findViewById(R.id.otg_cb)).isChecked());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        until(shows(this::localCards, "USB1", true));

        detach(stick);
        until(shows(this::localCards, "USB1", false));
        until(shows(categories, "USB1", false));
        assertFalse(Host.texts(drawerRows()).contains("USB1"));
    }

    @Test
    public void browsesTheSticksFolders() throws Exception {
        // Two folder levels deep, so each tap waits for the next name before the following tap.
        Host.write(new File(usb, "DCIM/Camera/a.jpg"), 10);
        start();
        attach(stick);
        grant(stick);
        openStorage("USB1", "DCIM");
        tap(localList(), "DCIM", "Camera");
        tap(localList(), "Camera", "a.jpg");
    }

    @Test
    public void copiesAndCutsBetweenInternalStorageAndTheStick() throws Exception {
        // Stick files are 3000 bytes and phone files 4000, so each final size shows which way a
        // file went.
        Host.write(new File(usb, "fromUsb.txt"), 3000);
        Host.write(new File(usb, "moveFromUsb.txt"), 3000);
        Host.write(new File(internal, "fromPhone.txt"), 4000);
        Host.write(new File(internal, "moveFromPhone.txt"), 4000);
        start();
        attach(stick);
        grant(stick);

        openStorage("USB1", "fromUsb.txt");
        act("fromUsb.txt", R.id.select_mode_copy);
        openStorage("Internal storage", "fromPhone.txt");
        paste("fromUsb.txt");
        // Each openStorage waits for a file that is still present at that point, such as
        // fromUsb.txt after moveFromUsb.txt has been cut away.
        openStorage("USB1", "moveFromUsb.txt");
        act("moveFromUsb.txt", R.id.select_mode_cut);
        openStorage("Internal storage", "fromPhone.txt");
        paste("moveFromUsb.txt");
        act("fromPhone.txt", R.id.select_mode_copy);
        openStorage("USB1", "fromUsb.txt");
        paste("fromPhone.txt");
        openStorage("Internal storage", "moveFromPhone.txt");
        act("moveFromPhone.txt", R.id.select_mode_cut);
        openStorage("USB1", "fromUsb.txt");
        paste("moveFromPhone.txt");

        // Copies leave the file in both places; cuts leave it only at the destination.
        assertEquals(3000, new File(internal, "fromUsb.txt").length());
        assertEquals(3000, new File(usb, "fromUsb.txt").length());
        assertEquals(3000, new File(internal, "moveFromUsb.txt").length());
        assertFalse(new File(usb, "moveFromUsb.txt").exists());
        assertEquals(4000, new File(usb, "fromPhone.txt").length());
        assertEquals(4000, new File(internal, "fromPhone.txt").length());
        assertEquals(4000, new File(usb, "moveFromPhone.txt").length());
        assertFalse(new File(internal, "moveFromPhone.txt").exists());
    }

    @Test
    public void makesRenamesAndDeletesOnTheStick() throws Exception {
        Host.write(new File(usb, "old.txt"), 10);
        Host.write(new File(usb, "gone.txt"), 10);
        start();
        attach(stick);
        grant(stick);
        openStorage("USB1", "old.txt");

        // Rename and new folder go through the name dialog, and delete through a confirmation
        // dialog.
        act("old.txt", R.id.select_mode_rename);
        answer("new.txt");
        until(shows(this::localList, "new.txt", true));
        act("gone.txt", R.id.select_mode_delete);
        Host.tapDialog(DialogInterface.BUTTON_POSITIVE);
        until(shows(this::localList, "gone.txt", false));
        shadowOf(main).clickMenuItem(R.id.menu_new_folder);
        answer("Made");
        // The new folder opens at once: the path bar names it.
        until(shows(() -> fragmentView("mFileLocalDetailFragment"), "Made", true));

        assertTrue(new File(usb, "Made").isDirectory());
        assertTrue(new File(usb, "new.txt").isFile());
        assertFalse(new File(usb, "old.txt").exists());
        assertFalse(new File(usb, "gone.txt").exists());
    }

    @Test
    public void categoriesAndRecentShowTheSticksFilesUntilHidden() throws Exception {
        // The single image gives the categories a count of "(1)" and appears in the recent list.
        Host.write(new File(usb, "DCIM/big.jpg"), 60 * 1024);
        start();
        attach(stick);
        grant(stick);
        Supplier<View> categories = () -> fragmentView("mFileCategoryDetailFragment");
        Supplier<View> recent = () -> fragmentView("mFileRecentListFragment");
        until(shows(categories, "(1)", true));
        until(shows(recent, "big.jpg", true));

        DrawerLayout drawer = main.findViewById(R.id.dl_main_drawer);
        shadowOf(main).clickMenuItem(android.R.id.home);
        until(() -> drawer.isDrawerOpen(Gravity.START));
        // Tapping the stick's drawer row hides it: its count and recent entry go, and the row's
        // checkbox clears.
        drawerRows().getChildAt(0).performClick();

        until(shows(categories, "(1)", false));
        until(shows(recent, "big.jpg", false));
        assertFalse(((CheckBox) drawerRows().getChildAt(0).findViewById(R.id.otg_cb)).isChecked());
    }

    @Test
    public void storageInfoGainsAndLosesTheSticksTab() {
        // No main screen here, so screen is set to the storage info activity for until; it has one
        // page without a stick and two with one, the second titled USB1.
        ActivityController<FileBrowserStorageInfoActivity> info =
                Robolectric.buildActivity(FileBrowserStorageInfoActivity.class).setup().visible();
        controller = info;
        screen = info.get();
        ViewPager pages = screen.findViewById(R.id.viewpager);
        until(() -> pages.getAdapter().getCount() == 1);

        attach(stick);
        until(() -> pages.getAdapter().getCount() == 2);
        assertEquals("USB1", pages.getAdapter().getPageTitle(1).toString());
        detach(stick);
        until(() -> pages.getAdapter().getCount() == 1);
    }

    @Test
    public void eachStickIsNamedByTheLowestFreeNumberAndHoldsItsOwnFiles() throws Exception {
        // The first stick gets USB1 and the second USB2, and the second's list must not show the
        // first's files.
        UsbDevice second = UsbDiskFolder.newMassStorageDevice("/dev/bus/usb/001/003", "Second");
        UsbDevice third = UsbDiskFolder.newMassStorageDevice("/dev/bus/usb/001/004", "Third");
        Host.write(new File(usb, "first.txt"), 10);
        Host.write(new File(UsbDiskFolder.folderOf(second.getDeviceName()), "second.txt"), 10);
        Host.write(new File(UsbDiskFolder.folderOf(third.getDeviceName()), "third.txt"), 10);
        start();
        attach(stick);
        grant(stick);
        attach(second);
        grant(second);
        openStorage("USB2", "second.txt");
        assertFalse(Host.texts(localList()).contains("first.txt"));

        // Two sticks: the drawer's rows are rebuilt for one before they are filled.
        detach(stick);
        attach(third);
        grant(third);
        // The stick being browsed goes away: the Local tab falls back to the storage list.
        detach(second);
        Object local = ReflectionHelpers.getField(main, "mFileLocalDetailFragment");
        until(() -> (Boolean) ReflectionHelpers.callInstanceMethod(local, "isLocalRoot"));
        until(shows(this::localCards, "USB2", false));
        openStorage("USB1", "third.txt");
    }

    @Test
    public void aStickNotAllowedIsOnlyAskedFor() throws Exception {
        // The stick is attached but never granted before the taps, so each tapped view may only
        // ask again.
        Host.write(new File(usb, "a.txt"), 10);
        start();
        attach(stick);
        View categories = fragmentView("mFileCategoryDetailFragment");
        until(shows(() -> categories, "USB1", true));
        assertOnlyAsks(row(categories.findViewById(R.id.categoryMain), "USB1"));
        // The category tap opened no other page: the pager stays on page 0.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertOnlyAsks(drawerRows().getChildAt(0));
        assertFalse(((CheckBox) drawerRows().getChildAt(0).findViewById(R.id.otg_cb)).isChecked());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        until(shows(this::localCards, "USB1", true));
        assertOnlyAsks(row(localCards(), "USB1"));
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(main, "mFileLocalDetailFragment"), "isLocalRoot"));

        // After the grant the same stick opens normally.
        grant(stick);
        openStorage("USB1", "a.txt");
    }

    @Test
    public void aHiddenStickIsShownAgainWhenPluggedBackIn() throws Exception {
        UsbDevice second = UsbDiskFolder.newMassStorageDevice("/dev/bus/usb/001/003", "Second");
        Host.write(new File(usb, "one.jpg"), 60 * 1024);
        Host.write(new File(UsbDiskFolder.folderOf(second.getDeviceName()), "two.jpg"), 60 * 1024);
        start();
        // Attached first, the second device becomes USB1 and the stick USB2; one image on each
        // gives a count of "(2)".
        attach(second);
        grant(second);
        attach(stick);
        grant(stick);
        Supplier<View> categories = () -> fragmentView("mFileCategoryDetailFragment");
        until(shows(categories, "(2)", true));

        DrawerLayout drawer = main.findViewById(R.id.dl_main_drawer);
        shadowOf(main).clickMenuItem(android.R.id.home);
        until(() -> drawer.isDrawerOpen(Gravity.START));
        // Hiding USB2 from the drawer drops its image from the count.
        row(drawerRows(), "USB2").performClick();
        until(shows(categories, "(1)", true));

        // Unplugging and plugging the stick back in, then granting it again, shows it once more
        // and restores the count of two.
        detach(stick);
        attach(stick);
        grant(stick);
        until(shows(categories, "(2)", true));
    }
}
