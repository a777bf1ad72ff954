package com.lenovo.otg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes a file on a USB device from its start, through IOtgFile.write. flush writes pending
 * changes to the device; closing flushes and closes the file, and later calls do nothing.
 */
public class UsbDiskOutputStream extends OutputStream {
    private final IOtgFile mFile;
    private long mPosition = 0;
    private boolean bClosed = false;

    public UsbDiskOutputStream(IOtgFile file) {
        mFile = file;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (bClosed) {
            throw new IOException("Stream closed");
        }
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return;
        }
        mFile.write(mPosition, ByteBuffer.wrap(b, off, len));
        mPosition += len;
    }

    @Override
    public void flush() throws IOException {
        if (!bClosed) {
            mFile.flush();
        }
    }

    @Override
    public void close() throws IOException {
        if (!bClosed) {
            mFile.flush();
            bClosed = true;
            mFile.close();
        }
    }
}
