package com.lenovo.otg;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * OTG file's description
 *
 */
public interface IOtgFile {

    /**
     * Reports whether the file can currently be used.
     */
    public boolean isAvailable();

    public boolean isDirectory();

    public boolean isRoot();

    /**
     * Children as file objects; listFilesName() returns only their names.
     */
    public IOtgFile[] listFiles();

    public String[] listFilesName();

    public IOtgFile getParent();

    public String getName();

    public String getPath();

    /**
     * Separate from getPath(); compare paths using the same form on both sides.
     */
    public String getAbsolutePath();

    /**
     * read and write take byte offsets within this length.
     */
    public long getLength();

    /**
     *
     * @return Creation time
     */
    public long createdAt();

    /**
     *
     * @return Last modified time
     */
    public long lastModified();

    /**
     *
     * @return Last accessed time
     */
    public long lastAccessed();

    /**
     * Rename the file.
     *
     * @param newName
     */
    public void setName(String newName) throws IOException;

    /**
     * @throws java.io.IOException
     */
    public void close() throws IOException;

    /**
     * Write pending changes to the device.
     */
    public void flush() throws IOException;

    /**
     * Read data from the file.
     *
     * @param position file offset in bytes
     * @param buffer   Buffer to receive data
     */
    public void read(long position, ByteBuffer buffer) throws IOException;

    /**
     * Write data to the file.
     *
     * @param position file offset in bytes
     * @param buffer   Buffer containing data to write
     * @throws IOException If an error occurs
     */
    public void write(long position, ByteBuffer buffer) throws IOException;

    /**
     * Delete the file and return true, if failed return false.
     *
     * @throws IOException
     */
    public boolean delete() throws IOException;

    /**
     * Creates a child directory with this name under this file and returns it.
     */
    public IOtgFile createDirectory(String name);

    /**
     * Creates a child file with this name under this file and returns it.
     */
    public IOtgFile createFile(String name);

    /**
     * remove file by name
     */
    public boolean remove(String name);

    /**
     * search child file
     * @param name
     * @return file
     * @throws IOException
     */
    public IOtgFile search(String name) throws IOException;
    /**
     * get file's child count
     * @return
     * @throws IOException
     */
    public int getChildCount() throws IOException;
}
