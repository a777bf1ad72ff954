/*
 * Host stand-in: a file or directory on a USB mass-storage device, as its file system driver
 * gives it, here a file under the device's local folder (see UsbDiskFolder). Not the app's code.
 * Paths are the app's virtual form: the device's root path, then "/"-separated names
 * ("USB1/DCIM/a.jpg"); the root's path is the root path itself.
 */
package host.usb;

import com.lenovo.otg.IOtgFile;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;

public class UsbDiskFolderFile implements IOtgFile {
    private final UsbDiskFolder mDevice;
    private File mFile;

    UsbDiskFolderFile(UsbDiskFolder device, File file) {
        mDevice = device;
        mFile = file;
    }

    /** Bytes held by a file, or by everything under a directory. */
    static long sizeOf(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private File[] children() {
        File[] children = mFile.listFiles();
        if (children == null) {
            return new File[0];
        }
        Arrays.sort(children);
        return children;
    }

    private BasicFileAttributes attributes() throws IOException {
        return Files.readAttributes(mFile.toPath(), BasicFileAttributes.class);
    }

    @Override
    public boolean isAvailable() {
        return mDevice.isOpen() && mFile.exists();
    }

    @Override
    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    @Override
    public boolean isRoot() {
        return mFile.equals(mDevice.folder());
    }

    @Override
    public IOtgFile[] listFiles() {
        File[] children = children();
        IOtgFile[] files = new IOtgFile[children.length];
        for (int i = 0; i < children.length; i++) {
            files[i] = new UsbDiskFolderFile(mDevice, children[i]);
        }
        return files;
    }

    @Override
    public String[] listFilesName() {
        File[] children = children();
        String[] names = new String[children.length];
        for (int i = 0; i < children.length; i++) {
            names[i] = children[i].getName();
        }
        return names;
    }

    @Override
    public IOtgFile getParent() {
        return isRoot() ? null : new UsbDiskFolderFile(mDevice, mFile.getParentFile());
    }

    /** The root is named as its device. */
    @Override
    public String getName() {
        return isRoot() ? mDevice.getName() : mFile.getName();
    }

    /** The path within the device, "/" for the root. */
    @Override
    public String getPath() {
        String full = getAbsolutePath();
        String inner = full.substring(mDevice.getRootPath().length());
        return inner.isEmpty() ? "/" : inner;
    }

    @Override
    public String getAbsolutePath() {
        return mDevice.pathOf(mFile);
    }

    /** A directory's length is what the files under it hold. */
    @Override
    public long getLength() {
        return sizeOf(mFile);
    }

    @Override
    public long createdAt() {
        try {
            return attributes().creationTime().toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public long lastModified() {
        return mFile.lastModified();
    }

    @Override
    public long lastAccessed() {
        try {
            return attributes().lastAccessTime().toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public void setName(String newName) throws IOException {
        if (isRoot()) {
            throw new IOException("Cannot rename the root directory");
        }
        File target = new File(mFile.getParentFile(), newName);
        if (target.exists() || !mFile.renameTo(target)) {
            throw new IOException("Cannot rename " + getAbsolutePath() + " to " + newName);
        }
        mFile = target;
    }

    @Override
    public void close() throws IOException {
        flush();
    }

    @Override
    public void flush() throws IOException {
    }

    @Override
    public void read(long position, ByteBuffer buffer) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(mFile, "r")) {
            FileChannel channel = raf.getChannel();
            while (buffer.hasRemaining()) {
                int n = channel.read(buffer, position);
                if (n < 0) {
                    throw new EOFException("Read past the end of " + getAbsolutePath());
                }
                position += n;
            }
        }
    }

    @Override
    public void write(long position, ByteBuffer buffer) throws IOException {
        if (!mDevice.isOpen()) {
            throw new IOException("Device " + mDevice.getRootPath() + " is not open");
        }
        try (RandomAccessFile raf = new RandomAccessFile(mFile, "rw")) {
            FileChannel channel = raf.getChannel();
            while (buffer.hasRemaining()) {
                position += channel.write(buffer, position);
            }
        }
    }

    @Override
    public boolean delete() throws IOException {
        if (isRoot()) {
            throw new IOException("Cannot delete the root directory");
        }
        return deleteTree(mFile);
    }

    private static boolean deleteTree(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
        }
        return file.delete();
    }

    /** The child directory, made if missing; null if it cannot be. */
    @Override
    public IOtgFile createDirectory(String name) {
        File dir = new File(mFile, name);
        if (!mDevice.isOpen() || !(dir.isDirectory() || dir.mkdir())) {
            return null;
        }
        return new UsbDiskFolderFile(mDevice, dir);
    }

    /** A new empty child file (an existing one is emptied); null if it cannot be made. */
    @Override
    public IOtgFile createFile(String name) {
        File file = new File(mFile, name);
        if (!mDevice.isOpen() || file.isDirectory()) {
            return null;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(0);
        } catch (IOException e) {
            return null;
        }
        return new UsbDiskFolderFile(mDevice, file);
    }

    @Override
    public boolean remove(String name) {
        File child = new File(mFile, name);
        return child.exists() && deleteTree(child);
    }

    @Override
    public IOtgFile search(String name) throws IOException {
        File child = new File(mFile, name);
        return child.exists() ? new UsbDiskFolderFile(mDevice, child) : null;
    }

    @Override
    public int getChildCount() throws IOException {
        String[] names = mFile.list();
        return names == null ? 0 : names.length;
    }
}
