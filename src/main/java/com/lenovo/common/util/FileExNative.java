/*
 * Wraps a java.io.File so the file-browser abstraction FileEx can list, create, rename, delete and
 * query local files and read or write them through lazily opened buffered streams. The path
 * constructor builds mFile, and every query and listing method reads it. read and write each open
 * their stream on first use and keep it in the stream fields inherited from FileEx. Later calls
 * continue on that same stream. close releases both streams and clears those fields, so the next
 * read or write starts again at the beginning of the file.
 */
package com.lenovo.common.util;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileExNative extends FileEx {

	/**
	 * Set only by the path constructor; the stream constructors leave it null.
	 */
	private File mFile = null;

	public FileExNative(String filePath) {
		super(filePath);
		mFile = new File(mFilePath);
	}

	public FileExNative(OutputStream out) {
		super(out);
	}

	public FileExNative(InputStream in) {
		super(in);
	}

	@Override
	public String[] list() {
		// Returns null, not an empty array, both when listFiles gives null (not a directory, or an
		// I/O error) and when the directory has no entries.
		String []fileList = null;
		File[] files = mFile.listFiles();
		int len = 0;
		if (files != null) {
			len = files.length;
		}
		
		if (len > 0) {
			fileList = new String[len];
			for(int i = 0; i < len; i++){
				fileList[i] = files[i].getAbsolutePath();
	        }
		}
		return fileList;
	}

	@Override
	public List<fileInfo> list2(boolean showHiddenFiles) {
		// Unlike list, an unreadable or empty directory yields an empty list rather than null.
		// Each item copies path, name, type, hidden flag, time and size as they stand at the
		// moment of the call.
		List<fileInfo> fileList = new ArrayList<fileInfo>();
		File[] files = mFile.listFiles();
		int len = 0;
		if (files != null) {
			len = files.length;
		}
		
		if (len > 0) {
			for(int i = 0; i < len; i++){
				fileInfo fileListItem = new fileInfo();
				fileListItem.filePath = files[i].getAbsolutePath();
				fileListItem.fileName = files[i].getName();
				fileListItem.bIsDir = files[i].isDirectory();
				fileListItem.bIsHidden = files[i].isHidden();
				fileListItem.fileTime = files[i].lastModified();
				fileListItem.fileSize = files[i].length();
				fileList.add(fileListItem);
	        }
		}
		return fileList;
	}

	@Override
	public boolean delete() {
		return mFile.delete();
	}

	@Override
	public boolean rename(String newFilePath) {
		File newFile= new File(newFilePath);
		return mFile.renameTo(newFile);
	}

	@Override
	public boolean newfile() {
		boolean bRes = false;
		try {
			// createNewFile returns false if the file already exists; an IOException is logged and
			// also reported as false.
			bRes = mFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bRes;
	}

	@Override
	public boolean newDir() {
		return mFile.mkdir();
	}

	@Override
	public boolean canExecute() {
		return false;
	}

	@Override
	public boolean canRead() {
		return mFile.canRead();
	}

	@Override
	public boolean canWrite() {
		return mFile.canWrite();
	}

	@Override
	public String getName() {
		return mFile.getName();
	}

	@Override
	public String getParent() {
		return mFile.getParent();
	}

	@Override
	public String getPath() {
		return mFile.getPath();
	}

	@Override
	public boolean isDirectory() {
		return mFile.isDirectory();
	}

	@Override
	public boolean isFile() {
		return mFile.isFile();
	}

	@Override
	public boolean isExists() {
		return mFile.exists();
	}

	@Override
	public boolean isHidden() {
		return mFile.isHidden();
	}

	@Override
	public long lastModified() {
		return mFile.lastModified();
	}

	@Override
	public long size() {
		// File.length gives 0 for a missing file, so a missing file and an empty one both report 0
		// here.
		long filesize = 0;
		try {
			filesize = mFile.length();
		} catch (Exception e) {
		}
		return filesize;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int readByte = -1;
		try {
			// The first read opens the file at its start; each later read continues from where the
			// previous one stopped until close resets the stream.
			if (mInputStream == null) {
				mInputStream = new FileInputStream(mFile); 
				mBufferedInputStream = new BufferedInputStream(mInputStream);
			}

			// Gives the number of bytes placed in buffer, or -1 once the end of the file is
			// reached.
			readByte = mBufferedInputStream.read(buffer);
		} catch (FileNotFoundException e) {
			throw e;
		}
		
		return readByte;
	}

	@Override
	public boolean write(byte[] buffer, int offset, int length) {
		boolean bRes = false;
		try {
			// The first write opens a FileOutputStream, which truncates any existing content.
			// Later writes add to that same stream, and bytes can stay in the buffer until flush
			// or close.
			if (mOutputStream == null) {
				mOutputStream = new FileOutputStream(mFile); 
				mBufferedOutputStream = new BufferedOutputStream(mOutputStream);
			}
			
			mBufferedOutputStream.write(buffer, offset, length);
			bRes = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bRes;
	}

	@Override
	public void flush() {
		try {
			mBufferedOutputStream.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void close(){
		try {
			// Clearing the fields after closing is what lets the next read or write open a fresh
			// stream from the start of the file.
			if (mBufferedInputStream != null) {
				mBufferedInputStream.close();
				mInputStream = null;
				mBufferedInputStream = null;
			}
			
			if (mBufferedOutputStream != null){
				mBufferedOutputStream.close();
				mOutputStream = null;
				mBufferedOutputStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public Uri toURI() {
		return Uri.fromFile(mFile);
	}

	@Override
	public void disConnect() {

	}
}
