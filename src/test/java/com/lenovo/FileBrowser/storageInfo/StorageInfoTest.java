/*
 * Checks the storage info screen opened from the main screen's drawer, one pager page and tab per
 * storage. setUp clears static mount and USB singletons, writes one file of each category into
 * internal storage and a picture on SD, gives both folders StatFs figures, starts the main screen
 * and waits until its category scan has counted them, then opens the info screen from the drawer.
 * Pages are found by their left offset, and expected sizes go through Formatter so the text
 * matches the screen's own formatting.
 */
package com.lenovo.FileBrowser.storageInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.categorybrowser.CategoryWorkerFactory;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.MountPointManager;
import com.lenovo.common.util.MountReceiver;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgFileStore;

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
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Host;
import host.usb.UsbDiskFolder;
import lenovo.support.design.widget.TabLayout;
import lenovo.support.v7.view.ViewPager;

/**
 * Storage info as the app opens it: the main screen's drawer entry, one page per storage. The
 * storages are small (StatFs: internal 8,192,000 bytes with 4,096,000 free; SD 409,600 with
 * 368,640 free) so the slices can be told apart.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageInfoTest {
    /**
     * Size views in display order: picture, music, video, zip, apk, document, other, free;
     * sizeTexts returns them in this order.
     */
    private static final int[] SIZE_TEXTS = {R.id.category_picture_volume, R.id.category_music_volume,
            R.id.category_video_volume, R.id.category_zip_volume, R.id.category_apk_volume,
            R.id.category_document_volume, R.id.category_other_volume, R.id.category_free_volume};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File internal;
    private File sd;
    private FileBrowserMain main;
    private ActivityController<FileBrowserStorageInfoActivity> info;
    private ViewPager pager;
    private TabLayout tabs;

    /**
     * Each round advances the main looper clock by 100 ms and settles, up to ms / 100 rounds (5000
     * gives 50); it returns silently, so callers assert afterwards.
     */
    private static void until(BooleanSupplier done, int ms) {
        for (int i = 0; i < ms / 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Host.settle(10);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Mount receiver state, mount points and the OTG manager are static, so they are reset
        // before each test.
        ReflectionHelpers.setStaticField(MountPointManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MountReceiver.class, "mMountReceiver", null);
        ReflectionHelpers.setStaticField(MountReceiver.class, "resSize", 0);
        ReflectionHelpers.setStaticField(OtgManagerFactory.class, "sOtgManager", null);
        OtgFileStore.removeInstance();
        System.setProperty(UsbDiskFolder.ROOT_PROPERTY, tmp.newFolder("usb").getPath());
        internal = tmp.newFolder("storage");
        // Seven files of 100,000 to 700,000 bytes; the six category files sum to 2,100,000, and
        // misc.bin counts in no category.
        Host.write(new File(internal, "DCIM/a.jpg"), 100000);
        Host.write(new File(internal, "Music/s.mp3"), 200000);
        Host.write(new File(internal, "Movies/v.mp4"), 300000);
        Host.write(new File(internal, "Download/z.zip"), 400000);
        Host.write(new File(internal, "Download/p.apk"), 500000);
        Host.write(new File(internal, "Documents/d.pdf"), 600000);
        Host.write(new File(internal, "misc.bin"), 700000);
        sd = tmp.newFolder("sd");
        Host.write(new File(sd, "DCIM/b.jpg"), 110000);
        Host.setUp(internal, sd);
        // StatFs figures are block counts of 4096 bytes: 2000 blocks is 8,192,000 bytes with 1000
        // (4,096,000) free; the SD card's 100 and 90 give 409,600 and 368,640.
        ShadowStatFs.registerStats(internal, 2000, 1000, 1000);
        ShadowStatFs.registerStats(sd, 100, 90, 90);

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        main = Robolectric.buildActivity(FileBrowserMain.class, launcher).setup().visible().get();
        Host.settle(100);
        Host.grantRequested(main);
        // Waits until one document and two pictures, a.jpg and the SD card's b.jpg, are counted
        // before opening the screen.
        until(() -> CategoryWorkerFactory.getListNum(FileGlobal.fTypeMode.FB_DOC.ordinal()) == 1
                && CategoryWorkerFactory.getListNum(FileGlobal.fTypeMode.FB_IMAGE.ordinal()) == 2, 5000);

        main.findViewById(R.id.storageinfo_ll).performClick();
        // The info screen is built from the intent the drawer entry started.
        info = Robolectric.buildActivity(FileBrowserStorageInfoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible();
        pager = info.get().findViewById(R.id.viewpager);
        tabs = info.get().findViewById(R.id.tabs);
        // Waits for both storage pages to be laid out.
        until(() -> pager.getChildCount() == 2, 3000);
    }

    @After
    public void tearDown() {
        System.clearProperty(UsbDiskFolder.ROOT_PROPERTY);
    }

    private View page(int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page for position p sits at p times the pager width, whatever its order among
            // the children.
            if (page.getLeft() == position * pager.getWidth()) {
                return page;
            }
        }
        throw new AssertionError("no page " + position);
    }

    private List<String> sizeTexts(int position) {
        List<String> texts = new ArrayList<String>();
        for (int id : SIZE_TEXTS) {
            texts.add(((TextView) page(position).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private List<Float> slices(int position) {
        // The chart's data is read from its mData field.
        PieData data = ReflectionHelpers.getField(page(position).findViewById(R.id.spread_pie_chart), "mData");
        List<Float> slices = new ArrayList<Float>();
        for (Entry entry : data.getDataSet().getYVals()) {
            // Rounded to four places, so 100,000 / 8,192,000 = 0.012207 compares as 0.0122.
            slices.add(Math.round(entry.getVal() * 10000) / 10000f);
        }
        return slices;
    }

    private List<String> tabTexts() {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            texts.add(tabs.getTabAt(i).getText().toString());
        }
        return texts;
    }

    private String size(long bytes) {
        return Formatter.formatFileSize(info.get(), bytes);
    }

    @Test
    public void drawerEntryShowsEachStoragesSizesAndRefreshes() throws Exception {
        assertEquals(Arrays.asList("Internal storage", "SD card"), tabTexts());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Other: 8,192,000 total - 2,100,000 in the categories - 4,096,000 free.
        assertEquals(Arrays.asList("100 kB", "200 kB", "300 kB", "400 kB", "500 kB", "600 kB",
                size(1996000), size(4096000)), sizeTexts(0));
        // SD: only pictures (110,000); other is 409,600 - 110,000 - 368,640 = -69,040, passed to
        // Formatter as it is.
        assertEquals(Arrays.asList("110 kB", "0 B", "0 B", "0 B", "0 B", "0 B",
                size(409600 - 110000 - 368640), size(368640)), sizeTexts(1));

        // A new picture: the main screen rescans after the media scan, the page shows it on its
        // next resume.
        Host.write(new File(internal, "DCIM/c.jpg"), 200000);
        // Announces a finished media scan of internal storage; the wait holds until three pictures
        // are counted.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(internal)));
        until(() -> CategoryWorkerFactory.getListNum(FileGlobal.fTypeMode.FB_IMAGE.ordinal()) == 3, 5000);
        // The page rereads its sizes on resume: pictures become 100,000 + 200,000 = 300 kB.
        info.pause().resume();
        Host.settle(50);
        assertEquals("300 kB", sizeTexts(0).get(0));
    }

    /** Rules: each slice is its share of the storage, at least 0.01, so a negative "other" stays 0.01. */
    @Test
    public void slicesAreSharesOfTheStorageNeverBelowMinimum() {
        // Internal: 100,000 / 8,192,000 = 0.0122 up to 600,000 = 0.0732; other 1,996,000 /
        // 8,192,000 = 0.2437; free 0.5.
        assertEquals(Arrays.asList(0.0122f, 0.0244f, 0.0366f, 0.0488f, 0.061f, 0.0732f, 0.2437f, 0.5f),
                slices(0));
        // SD: 110,000 of 409,600 in pictures; the rest empty; "other" is below zero; 0.9 free.
        assertEquals(Arrays.asList(0.2686f, 0.01f, 0.01f, 0.01f, 0.01f, 0.01f, 0.01f, 0.9f), slices(1));
    }

    /** Rule: one tab per storage, following unmount, mount and USB sticks; no strip for one. */
    @Test
    public void oneTabPerStorageFollowingMountsAndUsb() throws Exception {
        StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        // The volume list is rebuilt with internal storage only, then an SD unmount is announced;
        // one tab remains and the tab strip is hidden.
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated", internal, "Internal storage",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(sd)));
        until(() -> tabs.getTabCount() == 1, 3000);
        assertEquals(Arrays.asList("Internal storage"), tabTexts());
        assertEquals(View.GONE, tabs.getVisibility());

        // Adding the SD volume back and announcing the mount restores two tabs and shows the
        // strip.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sdcard", sd, "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sd)));
        until(() -> tabs.getTabCount() == 2, 3000);
        assertEquals(Arrays.asList("Internal storage", "SD card"), tabTexts());
        assertEquals(View.VISIBLE, tabs.getVisibility());

        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        UsbDevice stick = UsbDiskFolder.newMassStorageDevice("/dev/bus/usb/001/002", "Stick");
        // The stick is registered with permission granted; attaching it adds a third tab named
        // "USB1".
        shadowOf(usb).addOrUpdateUsbDevice(stick, true);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        until(() -> tabs.getTabCount() == 3, 3000);
        assertEquals(Arrays.asList("Internal storage", "SD card", "USB1"), tabTexts());

        // Removing the stick and announcing the detach brings the tabs back to the two storages.
        shadowOf(usb).removeUsbDevice(stick);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        until(() -> tabs.getTabCount() == 2, 3000);
        assertEquals(Arrays.asList("Internal storage", "SD card"), tabTexts());
    }
}
