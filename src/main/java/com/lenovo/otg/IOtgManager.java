/*
 * Contract for the OTG device registry: listing and looking up detected devices, adding and
 * removing them as USB events arrive, requesting USB permission and setting up each device's file
 * system.
 */
package com.lenovo.otg;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

public interface IOtgManager {

    /**
     * The callers shown here iterate the result and read its length directly, so it is used as a
     * non-null array.
     */
    public IOtgDevice[] getDetectedOtgDevices();

    public IOtgDevice getOtgDeviceByName(String name);

    public IOtgDevice getOtgDeviceByRootPath(String path);

    public void addAttachedOtgDevice(UsbDevice usbDevice);

    public void removeDetachedOtgDevice(UsbDevice usbDevice);

    public void detectOtgDevices();

    public void closeOtgDevices();

    public void requestAllUsbPermission();

    public void requestPermission(IOtgDevice otgDevice);

    public void requestPermission(UsbDevice usbDevice);

    public boolean hasPermission(IOtgDevice otgDevice);

    public boolean hasPermission(UsbDevice usbDevice);

    public boolean isInitialized(IOtgDevice otgDevice);

    public void initFileSystem(IOtgDevice otgDevice) throws IOException;
}
