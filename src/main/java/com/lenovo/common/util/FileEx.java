/*
 * Abstract file handle that concrete storage types implement, covering existence and permission
 * queries, creation, deletion, renaming, listing, and byte reads and writes. Each constructor
 * either stores a path or wraps the given stream in a buffered stream, keeping both in protected
 * fields for subclasses.
 */
package com.lenovo.common.util;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class FileEx {
	protected String mFilePath;
	protected OutputStream mOutputStream = null;
	protected BufferedOutputStream mBufferedOutputStream = null;
	protected InputStream mInputStream = null;
	protected BufferedInputStream mBufferedInputStream = null;

	public abstract String getPath();
	//return the URI for the path.
	public abstract Uri toURI();
	public abstract boolean isExists(); 
	public abstract long size();
	public abstract boolean delete(); 
	public abstract boolean isFile();
	public abstract boolean isDirectory();
	public abstract String getParent();
	public abstract boolean isHidden();
	public abstract boolean newfile();
	public abstract boolean newDir();
	public abstract void close() ;
	public abstract boolean canRead(); 
	public abstract boolean canWrite(); 
	public abstract boolean canExecute(); 
	public abstract boolean rename(String new_name);
	public abstract String [] list();
	public abstract List<fileInfo> list2(boolean showHiddenFiles);
	public abstract String getName();
	public abstract long lastModified();
	public abstract void disConnect();
	
	public abstract boolean write(final byte[] bs, int i,final int j);
	public abstract int read(byte[] bs)throws IOException;
	public abstract void flush();

	public FileEx(){
		
	}
	
	public FileEx(String filePath){
		mFilePath = filePath;
	}
	
	/**
	 * Keeps both the raw stream and a buffered wrapper over it; the path stays null.
	 */
	public FileEx(OutputStream outputStream){
		mOutputStream = outputStream;
		mBufferedOutputStream = new BufferedOutputStream(mOutputStream);
	}
	
	public FileEx(InputStream inputStream){
		mInputStream = inputStream;
		mBufferedInputStream = new BufferedInputStream(mInputStream);
	}
	
	/**
	 * Plain holder for one listing entry, as returned by list2. As a non-static inner class,
	 * creating one needs an enclosing FileEx instance.
	 */
	public final class fileInfo{
		public String fileName;
		public String filePath;
		public long   fileSize;
		public long   fileTime;
		public boolean  bIsDir;
		public boolean  bIsHidden;
	}
}
