/*
 * Robolectric tests of the USB storage layer, run through IOtgManager and OtgFileStore rather than
 * through any screen. Each test starts from an empty per-test device root, a cleared static
 * manager and a removed file store, so no device, grant or scan result carries over from an
 * earlier test. The shadow UsbManager decides which devices are present and whether each is
 * granted, and files written under a device's folder are what the manager and the store later
 * list. The tests cover virtual path rules, permission before the file system opens, attach and
 * detach broadcasts, and the store's categories, sizes and hide list.
 */
package com.lenovo.otg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.lenovo.common.util.FileGlobal.fTypeMode;
import com.lenovo.otg.impl.OtgFileStore;
import com.lenovo.otg.impl.OtgManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.usb.UsbDiskFolder;

/**
 * The USB storage rules: virtual paths, permission before the file system, and the file store's
 * categories over the device stand-in (a folder per stick under filebrowser.usb.root).
 */
@RunWith(RobolectricTestRunner.class)
public class OtgRulesTest {
    /**
     * Used both to build the device and to find its backing folder, so the two stay tied to the
     * same string.
     */
    private static final String DEVICE_NAME = "/dev/bus/usb/001/002";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private UsbManager usbManager;
    private UsbDevice stick;

    @Before
    public void setUp() throws IOException {
        // A fresh root per test keeps every device folder empty at the start; tearDown clears the
        // property so it does not outlive the test.
        System.setProperty(UsbDiskFolder.ROOT_PROPERTY, tmp.newFolder("usb").getPath());
        // The manager is cached in this static field; nulling it makes the next factory call build
        // one over this test's application and UsbManager.
        ReflectionHelpers.setStaticField(OtgManagerFactory.class, "sOtgManager", null);
        OtgFileStore.removeInstance();
        app = RuntimeEnvironment.getApplication();
        usbManager = app.getSystemService(UsbManager.class);
        stick = UsbDiskFolder.newMassStorageDevice(DEVICE_NAME, "Stick");
    }

    @After
    public void tearDown() {
        System.clearProperty(UsbDiskFolder.ROOT_PROPERTY);
    }

    /**
     * The tests call this repeatedly and expect each call to see the same device list, as when a
     * device from one call is compared with a lookup through another.
     */
    private IOtgManager manager() {
        return OtgManagerFactory.createOtgManagerImpl(app, OtgManagerFactory.OTG_MANAGER_LIBAUMS);
    }

    /**
     * Keeps the store's order, so the list assertions also check order.
     */
    private static List<String> paths(List<IOtgFile> files) {
        List<String> paths = new ArrayList<String>();
        for (IOtgFile file : files) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    @Test
    public void usbPathsAreVirtualAndNullSafe() {
        shadowOf(usbManager).addOrUpdateUsbDevice(stick, true);
        IOtgDevice device = manager().getDetectedOtgDevices()[0];

        // Real storage paths and names with a non-numeric suffix are rejected; "USB1/DCIM/a.jpg"
        // reduces to the root "USB1", which finds the first attached device.
        assertFalse(OtgManager.isUsbFilePath(null));
        assertFalse(OtgManager.isUsbFilePath("/storage/emulated/0/USB1/a.jpg"));
        assertFalse(OtgManager.isUsbFilePath("USBX/a.jpg"));
        assertTrue(OtgManager.isUsbFilePath(device.getRootPath()));
        assertTrue(OtgManager.isUsbFilePath(device.getName()));
        assertEquals(device.getRootPath(), OtgManager.extractRootPath(device.getRootPath() + "/DCIM/a.jpg"));
        assertEquals(device, manager().getOtgDeviceByRootPath(OtgManager.extractRootPath("USB1/DCIM/a.jpg")));
        assertNull(OtgManager.extractRootPath(null));
    }

    @Test
    public void fileSystemOpensOnlyWithPermission() throws IOException {
        // Listed but not granted, so opening the file system must fail.
        shadowOf(usbManager).addOrUpdateUsbDevice(stick, false);
        IOtgManager manager = manager();
        IOtgDevice device = manager.getOtgDeviceByRootPath("USB1");

        // A null device reports neither permission nor an open file system instead of throwing.
        assertFalse(manager.hasPermission((IOtgDevice) null));
        assertFalse(manager.isInitialized(null));
        assertFalse(manager.hasPermission(device));
        // Asking alone grants nothing here: the shadow still reports no grant, so initFileSystem
        // throws IOException and the device stays uninitialized.
        manager.requestPermission(device);
        try {
            manager.initFileSystem(device);
            fail("opened without permission");
        } catch (IOException expected) {
            assertFalse(manager.isInitialized(device));
        }

        // Re-adding the same device as granted lets the same device object open, with its root
        // directory at the stick's root.
        shadowOf(usbManager).addOrUpdateUsbDevice(stick, true);
        manager.initFileSystem(device);
        assertTrue(manager.isInitialized(device));
        assertTrue(device.getRootDirectory().isRoot());
    }

    @Test
    public void attachAndDetachBroadcastsKeepTheDeviceList() {
        manager();
        OtgBrocastRegister register = new OtgBrocastRegister(app);
        register.resisterOtgReceiver();
        shadowOf(usbManager).addOrUpdateUsbDevice(stick, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        // The broadcast is delivered on the main looper; idling runs the receiver before the
        // device list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, manager().getDetectedOtgDevices().length);
        IOtgDevice device = manager().getDetectedOtgDevices()[0];

        // The device leaves the UsbManager before the detach broadcast, so the receiver finds it
        // gone.
        shadowOf(usbManager).removeUsbDevice(stick);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        shadowOf(Looper.getMainLooper()).idle();
        register.unRegisterOtgReceiver();

        assertArrayEquals(new IOtgDevice[0], manager().getDetectedOtgDevices());
        assertFalse(device.isInitialized());
    }

    @Test
    public void storeSortsFilesByTypeAndHidesHiddenDevices() throws Exception {
        File folder = UsbDiskFolder.folderOf(DEVICE_NAME);
        // Eight files are written, but only six fall into categories: catalog.txt and the
        // extensionless notes are counted in none. The image is 60 * 1024 = 61440 bytes so its
        // size can be told from the 10-byte files.
        Host.write(new File(folder, "DCIM/a.jpg"), 60 * 1024);
        Host.write(new File(folder, "Music/b.mp3"), 10);
        Host.write(new File(folder, "c.mp4"), 10);
        Host.write(new File(folder, "d.zip"), 10);
        Host.write(new File(folder, "e.apk"), 10);
        Host.write(new File(folder, "docs/f.pdf"), 10);
        Host.write(new File(folder, "docs/catalog.txt"), 10);
        Host.write(new File(folder, "notes"), 10);
        shadowOf(usbManager).addOrUpdateUsbDevice(stick, true);
        IOtgDevice device = manager().getDetectedOtgDevices()[0];

        // The scan finishes off the test thread; the flag is polled for up to 5 s, idling the main
        // looper each turn so the listener's callback can run.
        final boolean[] over = {false};
        OtgFileStore store = OtgFileStore.getInstance(app);
        store.setScanDevicesListener(new OtgFileStore.ScanDevicesListener() {
            @Override
            public void onScanOver() {
                over[0] = true;
            }
        });
        store.scanDevices();
        long end = System.currentTimeMillis() + 5000;
        while (!over[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertTrue(over[0]);
        assertEquals(List.of("USB1/DCIM/a.jpg"), paths(store.getShowFilesByType(fTypeMode.FB_IMAGE)));
        assertEquals(List.of("USB1/Music/b.mp3"), paths(store.getShowFilesByType(fTypeMode.FB_MUSIC)));
        assertEquals(List.of("USB1/c.mp4"), paths(store.getShowFilesByType(fTypeMode.FB_VIDEO)));
        assertEquals(List.of("USB1/d.zip"), paths(store.getShowFilesByType(fTypeMode.FB_COMPRESS)));
        assertEquals(List.of("USB1/e.apk"), paths(store.getShowFilesByType(fTypeMode.FB_APP)));
        assertEquals(List.of("USB1/docs/f.pdf"), paths(store.getShowFilesByType(fTypeMode.FB_DOC)));
        assertTrue(store.getShowFilesByType(fTypeMode.FB_RECENTFILE).isEmpty());
        assertEquals(6, store.getAllTypeFiles().size());
        assertEquals(60 * 1024, store.getFileListSize(fTypeMode.FB_IMAGE));

        // Hiding empties the shown list, yet the image size stays 61440, so getFileListSize also
        // counts files of hidden devices.
        store.addToOtgHideList(device);
        assertTrue(store.getShowFilesByType(fTypeMode.FB_IMAGE).isEmpty());
        assertEquals(60 * 1024, store.getFileListSize(fTypeMode.FB_IMAGE));
        // Passing the UsbDevice itself takes the matching device back off the hide list.
        store.updateOtgHideList(stick);
        assertFalse(store.isHide(device));

        IOtgFile image = device.searchFileByPath("USB1/DCIM/a.jpg");
        assertTrue(image.delete());
        // The file is deleted on the device first; updating the store with it then drops it from
        // the image list.
        store.updateOtgFileStore(true, image);
        assertTrue(store.getShowFilesByType(fTypeMode.FB_IMAGE).isEmpty());
    }
}
