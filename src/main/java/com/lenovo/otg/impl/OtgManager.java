package com.lenovo.otg.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.lenovo.common.util.LogUtils;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import host.usb.UsbDiskFolder;

/**
 * Keeps the attached USB mass-storage devices, in the order they were seen. Each device gets a
 * virtual root path "USB<n>" (the lowest n not in use, kept while the device stays attached),
 * which is also its name; the files on it have paths "USB<n>/dir/name".
 */
public class OtgManager implements IOtgManager {
    private static final String TAG = "OtgManager";
    public static final String ACTION_USB_PERMISSION = "com.lenovo.USB_PERMISSION";
    private static final String USB_ROOT_PREFIX = "USB";

    private Context mContext;
    private UsbManager mUsbManager;
    private final List<IOtgDevice> mOtgDevices = new ArrayList<IOtgDevice>();

    public OtgManager(Context context) {
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // Devices attached before the app started send no attach broadcast.
        detectOtgDevices();
    }

    /**
     * True for "USB<n>" and the paths under it ("USB<n>/..."); false for null.
     */
    public static boolean isUsbFilePath(String path) {
        if (path == null || !path.startsWith(USB_ROOT_PREFIX)) {
            return false;
        }
        int end = path.indexOf('/');
        if (end < 0) {
            end = path.length();
        }
        if (end == USB_ROOT_PREFIX.length()) {
            return false;
        }
        for (int i = USB_ROOT_PREFIX.length(); i < end; i++) {
            if (!Character.isDigit(path.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The device root path a USB path lies under: "USB1/DCIM/a.jpg" gives "USB1". Null for null.
     */
    public static String extractRootPath(String path) {
        if (path == null) {
            return null;
        }
        int end = path.indexOf('/');
        return end < 0 ? path : path.substring(0, end);
    }

    private static boolean isMassStorage(UsbDevice usbDevice) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                return true;
            }
        }
        return false;
    }

    private IOtgDevice findByUsbDevice(UsbDevice usbDevice) {
        for (IOtgDevice device : mOtgDevices) {
            if (device.getUsbDevice().getDeviceName().equals(usbDevice.getDeviceName())) {
                return device;
            }
        }
        return null;
    }

    private String nextRootPath() {
        for (int n = 1; ; n++) {
            String rootPath = USB_ROOT_PREFIX + n;
            if (getOtgDeviceByRootPath(rootPath) == null) {
                return rootPath;
            }
        }
    }

    @Override
    public synchronized IOtgDevice[] getDetectedOtgDevices() {
        return mOtgDevices.toArray(new IOtgDevice[mOtgDevices.size()]);
    }

    @Override
    public synchronized IOtgDevice getOtgDeviceByName(String name) {
        for (IOtgDevice device : mOtgDevices) {
            if (device.getName().equals(name)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public synchronized IOtgDevice getOtgDeviceByRootPath(String path) {
        for (IOtgDevice device : mOtgDevices) {
            if (device.getRootPath().equals(path)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Only mass-storage devices are kept; a device already known is left as it is.
     */
    @Override
    public synchronized void addAttachedOtgDevice(UsbDevice usbDevice) {
        if (usbDevice == null || !isMassStorage(usbDevice) || findByUsbDevice(usbDevice) != null) {
            return;
        }
        IOtgDevice device = UsbDiskFolder.open(usbDevice, nextRootPath());
        mOtgDevices.add(device);
        LogUtils.d(TAG, "attached " + usbDevice.getDeviceName() + " as " + device.getRootPath());
    }

    @Override
    public synchronized void removeDetachedOtgDevice(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return;
        }
        IOtgDevice device = findByUsbDevice(usbDevice);
        if (device != null) {
            mOtgDevices.remove(device);
            device.close();
            LogUtils.d(TAG, "detached " + device.getRootPath());
        }
    }

    /**
     * Brings the list in line with the devices UsbManager reports now.
     */
    @Override
    public synchronized void detectOtgDevices() {
        if (mUsbManager == null) {
            return;
        }
        HashMap<String, UsbDevice> attached = mUsbManager.getDeviceList();
        for (IOtgDevice device : getDetectedOtgDevices()) {
            if (!attached.containsKey(device.getUsbDevice().getDeviceName())) {
                removeDetachedOtgDevice(device.getUsbDevice());
            }
        }
        List<String> names = new ArrayList<String>(attached.keySet());
        Collections.sort(names);
        for (String name : names) {
            addAttachedOtgDevice(attached.get(name));
        }
    }

    @Override
    public synchronized void closeOtgDevices() {
        for (IOtgDevice device : mOtgDevices) {
            device.close();
        }
        mOtgDevices.clear();
    }

    @Override
    public void requestAllUsbPermission() {
        for (IOtgDevice device : getDetectedOtgDevices()) {
            if (!hasPermission(device)) {
                requestPermission(device);
            }
        }
    }

    @Override
    public void requestPermission(IOtgDevice otgDevice) {
        if (otgDevice != null) {
            requestPermission(otgDevice.getUsbDevice());
        }
    }

    /**
     * The answer comes as a broadcast with action ACTION_USB_PERMISSION; the system adds the
     * device and the grant to it, so the PendingIntent is mutable where that must be said.
     */
    @Override
    public void requestPermission(UsbDevice usbDevice) {
        if (usbDevice == null || mUsbManager == null) {
            return;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.setPackage(mContext.getPackageName());
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, flags);
        mUsbManager.requestPermission(usbDevice, permissionIntent);
    }

    @Override
    public boolean hasPermission(IOtgDevice otgDevice) {
        return otgDevice != null && hasPermission(otgDevice.getUsbDevice());
    }

    @Override
    public boolean hasPermission(UsbDevice usbDevice) {
        return usbDevice != null && mUsbManager != null && mUsbManager.hasPermission(usbDevice);
    }

    @Override
    public boolean isInitialized(IOtgDevice otgDevice) {
        return otgDevice != null && otgDevice.isInitialized();
    }

    /**
     * The file system can be opened only with the user's permission for the device.
     */
    @Override
    public void initFileSystem(IOtgDevice otgDevice) throws IOException {
        if (otgDevice == null) {
            throw new IOException("No USB device");
        }
        if (!hasPermission(otgDevice)) {
            throw new IOException("No permission for " + otgDevice.getRootPath());
        }
        if (!otgDevice.isInitialized()) {
            otgDevice.initFileSystem();
        }
    }
}
