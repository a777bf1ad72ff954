/*
 * Serves a device file as a sequential InputStream. One position counter moves forward on every
 * read and skip. Each read is bounded by getLength minus that position, so the end of the file
 * gives -1 without asking the device.
 */
package com.lenovo.otg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a file on a USB device from its start to its length, through IOtgFile.read. Closing the
 * stream closes the file.
 */
public class UsbDiskInputStream extends InputStream {
    private final IOtgFile mFile;
    private long mPosition = 0;
    private boolean bClosed = false;

    public UsbDiskInputStream(IOtgFile file) {
        mFile = file;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // The byte is masked to 0..255 so that a byte of 0xFF is not returned as -1, which would
        // mean end of stream.
        int n = read(one, 0, 1);
        return n < 0 ? -1 : (one[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (bClosed) {
            throw new IOException("Stream closed");
        }
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        // Example: length 1000, position 900 and len 4096 give count 100. The next call finds 0
        // remaining and returns -1.
        long remaining = mFile.getLength() - mPosition;
        if (remaining <= 0) {
            return -1;
        }
        int count = (int) Math.min(len, remaining);
        // The wrap limits the buffer to count bytes starting at off, so the device read stays
        // inside the caller's range.
        mFile.read(mPosition, ByteBuffer.wrap(b, off, count));
        mPosition += count;
        return count;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        // Skipping stops at the end of the file and never goes back: n larger than what remains
        // moves the position to the length.
        long skipped = Math.min(n, Math.max(0, mFile.getLength() - mPosition));
        mPosition += skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        if (bClosed) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, mFile.getLength() - mPosition));
    }

    @Override
    public void close() throws IOException {
        if (!bClosed) {
            bClosed = true;
            mFile.close();
        }
    }
}
