/*
 * Host stand-in: a USB mass-storage device and its file system driver, which a host machine does
 * not have. It is not the app's code: the app's OtgManager opens one of these for each attached
 * mass-storage UsbDevice it sees. The "stick" is a local folder, one per device, named by the
 * device (its device name with '/' replaced), under the folder that the system property
 * "filebrowser.usb.root" names (default: filebrowser-usb under java.io.tmpdir). Its capacity is
 * the system property "filebrowser.usb.capacity" in bytes (default 8 GiB).
 */
package host.usb;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgFile;

import java.io.File;
import java.io.IOException;

public class UsbDiskFolder implements IOtgDevice {
    public static final String ROOT_PROPERTY = "filebrowser.usb.root";
    public static final String CAPACITY_PROPERTY = "filebrowser.usb.capacity";
    private static final long DEFAULT_CAPACITY = 8L * 1024 * 1024 * 1024;

    private final UsbDevice mUsbDevice;
    private final String mRootPath;
    private final File mFolder;
    private volatile boolean mInitialized = false;
    private volatile boolean mClosed = false;

    private UsbDiskFolder(UsbDevice usbDevice, String rootPath) {
        mUsbDevice = usbDevice;
        mRootPath = rootPath;
        mFolder = new File(rootFolder(), folderName(usbDevice.getDeviceName()));
    }

    /** The driver's entry point: the device for this UsbDevice, shown under rootPath. */
    public static IOtgDevice open(UsbDevice usbDevice, String rootPath) {
        return new UsbDiskFolder(usbDevice, rootPath);
    }

    /** The folder holding one folder per device. */
    public static File rootFolder() {
        String path = System.getProperty(ROOT_PROPERTY);
        if (path == null || path.isEmpty()) {
            path = new File(System.getProperty("java.io.tmpdir"), "filebrowser-usb").getPath();
        }
        return new File(path).getAbsoluteFile();
    }

    /** The folder that holds the files of the device with this device name. */
    public static File folderOf(String deviceName) {
        return new File(rootFolder(), folderName(deviceName));
    }

    private static String folderName(String deviceName) {
        String name = deviceName.replace('/', '_');
        while (name.startsWith("_")) {
            name = name.substring(1);
        }
        return name;
    }

    /**
     * For a host plugging in a stick: a UsbDevice with one mass-storage (class 8, SCSI, bulk-only)
     * interface, e.g. deviceName "/dev/bus/usb/001/002".
     */
    public static UsbDevice newMassStorageDevice(String deviceName, String productName) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "Mass Storage",
                UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        final String serial = folderName(deviceName);
        return new UsbDevice.Builder(deviceName, 0x0781, 0x5567, 0, 0, 0, "Host",
                productName, "1.00", new UsbConfiguration[] {configuration}, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    File folder() {
        return mFolder;
    }

    boolean isOpen() {
        return mInitialized && !mClosed;
    }

    private void checkOpen() throws IOException {
        if (!isOpen()) {
            throw new IOException("File system of " + mRootPath + " is not initialized");
        }
    }

    @Override
    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    @Override
    public String getName() {
        return mRootPath;
    }

    @Override
    public boolean isInitialized() {
        return isOpen();
    }

    @Override
    public long getTotalSize() throws IOException {
        checkOpen();
        return Long.getLong(CAPACITY_PROPERTY, DEFAULT_CAPACITY);
    }

    @Override
    public long getFreeSize() throws IOException {
        return Math.max(0, getTotalSize() - getUsedSize());
    }

    @Override
    public long getUsedSize() throws IOException {
        checkOpen();
        return UsbDiskFolderFile.sizeOf(mFolder);
    }

    @Override
    public IOtgFile getRootDirectory() throws IOException {
        checkOpen();
        return new UsbDiskFolderFile(this, mFolder);
    }

    /** Makes the directory at this path (the full path or one within the device) and its parents. */
    @Override
    public boolean createDirectory(String path) {
        if (!isOpen()) {
            return false;
        }
        File dir = toLocal(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    @Override
    public IOtgFile searchFileByPath(String path) throws IOException {
        checkOpen();
        File file = toLocal(path);
        return file.exists() ? new UsbDiskFolderFile(this, file) : null;
    }

    private File toLocal(String path) {
        String inner = path == null ? "" : path;
        if (inner.equals(mRootPath) || inner.startsWith(mRootPath + "/")) {
            inner = inner.substring(mRootPath.length());
        }
        File file = mFolder;
        for (String part : inner.split("/")) {
            if (!part.isEmpty() && !part.equals(".")) {
                file = new File(file, part);
            }
        }
        return file;
    }

    /** The full path ("USB1/dir/name") of a local file of this device. */
    String pathOf(File file) {
        String inner = file.getPath().substring(mFolder.getPath().length()).replace(File.separatorChar, '/');
        return inner.isEmpty() ? mRootPath : mRootPath + inner;
    }

    @Override
    public String getRootPath() {
        return mRootPath;
    }

    @Override
    public void initFileSystem() throws IOException {
        if (mClosed) {
            throw new IOException("Device " + mRootPath + " is closed");
        }
        if (!mFolder.isDirectory() && !mFolder.mkdirs()) {
            throw new IOException("Cannot open " + mFolder);
        }
        mInitialized = true;
    }

    @Override
    public void close() {
        mClosed = true;
        mInitialized = false;
    }
}
