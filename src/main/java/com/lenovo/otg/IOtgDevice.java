package com.lenovo.otg;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/**
 * OTG device description
 *
 */
public interface IOtgDevice {
    /**
     *get UsbDevice instacne
     *@return UsbDevice
     */
    public UsbDevice getUsbDevice();

    /**
     *@return device name
     */
    public String getName();

    /**
     *is file system initialized
     *@return is initialized
     */
    public boolean isInitialized();

    /**
     *get total size of device's mount path
     *@return total size
     * @throws java.io.IOException
     */
    public long getTotalSize() throws IOException;

    /**
     *get free size of device's mount path
     *@return free size
     * @throws java.io.IOException
     */
    public long getFreeSize() throws IOException;

    /**
     *get used size of device's mount path
     *@return used size
     * @throws java.io.IOException
     */
    public long getUsedSize() throws IOException;

    /**
     *get root directory
     *@return root directory
     * @throws java.io.IOException
     */
    public IOtgFile getRootDirectory() throws IOException;

    /**
     *create directory
     *@return is created success
     * @param path
     */
    public boolean createDirectory(String path);

    /**
     * Search a file by path.
     * @param path
     * @return null if not found
     * @throws IOException
     */
    public IOtgFile searchFileByPath(String path) throws IOException;

    /**
     *get device root path
     *@return device mount root path
     */
    public String getRootPath();

    /**
     * Sets up the device's file system; isInitialized() reports whether this has been done.
     */
    public void initFileSystem() throws IOException;

    /**
     * Releases the device. The manager's closeOtgDevices is called when the last device is
     * detached.
     */
    public void close();


}
