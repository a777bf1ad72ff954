/*
 * Abstract base for the compression and extraction classes: subclasses do the archive work through
 * the abstract operations, while the base holds shared state in protected fields and offers a few
 * setters over it. A caller sets the destination with setDestPath before calling getParentPath,
 * which derives a parent folder from it. Progress is reported through the nested progressCallback
 * interface.
 */
package com.lenovo.compression;

import android.content.Context;

import com.lenovo.common.util.ListItem;

import java.util.List;

/*
 * 此类是压缩解压相关基类，所有压缩，解压等实现类都应扩展此类。 
 */
abstract class FileCompressionBase {  
	
	protected String mItemPath;					//压缩或解压目的路径
	protected String unCompressionFolder;   	//解压文件路径 
	protected String mUnCompressionPath;		//解压文件路径 	
	protected boolean bIsCancel = false;		//是否停止操作
	protected boolean bIsCategory = false;		//是否是拖动解压
	protected boolean isEncrypted = false;//是否加密
	protected Context mContext;      //上下文
	
	/*
	 * 获取N个压缩文件的总大小。
	 */
	abstract long getUnCompressionNextSize();
	/*
	 * 解压下一个压缩文件。
	 */
	abstract int unCompressionNext();
	/*
	 * 结束解压。
	 */
	abstract void unCompressionOver();
	/*
	 * 获取压缩文件列表。
	 */
	abstract List<ListItem> unCompressionList(String folder);
	/*
	 * 手机上的文件压缩成单个压缩文件。
	 */
	abstract boolean compressionfile(String filelist);
	/*
	 *手机上的文件夹压缩成单个压缩文件。
	 */
	abstract boolean compressionFolder(String fileFolder);
	/*
	 * 结束压缩。
	 */
	abstract void compressionOver();
	/*
	 * 获取到下一个要压缩或解压的文件的路径。
	 */
	abstract String getNextPath();
	/*
	 * 判断是否还存在子文件。
	 */
	abstract boolean unCompressionhasMoreElements();
		
	/**
	 * This is a non-static inner class, so each instance needs an enclosing FileCompressionBase
	 * instance; a subclass method can create one with new unZipSizeData().
	 */
	public class unZipSizeData {//用于保存解压的文件的信息
		public int num;            // 解压的单个文件的数量
		public long size;          // 解压的单个文件的总大小
	}
	/*
	 * 获取到要解压的文件的size和num。
	 */
	abstract unZipSizeData getUnCompressionItemsSize() ;
	/*
	 * 获取到要单独的文件的size和num。
	 */
	abstract unZipSizeData unCompressionSubFileSize(String dir) ;
	/*
	 * 获取到要单独解压文件的list。
	 */
	abstract void unCompressionSubFile(String subFileName, int type);
	/*
	 * 解压到要单独解压文件路径上。
	 */
	abstract String unCompressionOpenFile(String subFileName);
	/*
	 * 重新初始化解压或压缩变量。
	 */
	abstract void reInit();
	/*
	 * 返回文件是否加密。
	 */
	abstract boolean getIsEncrypted();
	
	interface progressCallback{
		//更新解压目录
		public void updateUnzipPath(String path);
		//更新解压文件名称
		public void updateUnzipFileName(String fileName);
		//单独解压子文件时设置进度
		public void setUnzipSubDirProgress(int value);
		//更新文件解压量
		public void updateCompleteSize(long Block) ;
		//更新已压缩文件量
		public void updateUnzipFileSize(long sizeFile) ;
		}
	/*
	 * 设置解压下来后的路径。
	 */
	public void setDestPath(String folderPath){
		
		unCompressionFolder = folderPath;	
	}
	
	/*
	 * 返回当前路径的父路径。
	 */
	public String getParentPath(){    		
		String parent;
		
		// Keeps everything before the last '/' and then appends '/'. For example,
		// "/sdcard/out/zip1" gives "/sdcard/out/", and a folder that already ends in '/' comes
		// back unchanged. If setDestPath was never called, or the folder has no '/', this throws,
		// because lastIndexOf returns -1 and substring(0, -1) is out of range.
		int last = unCompressionFolder.lastIndexOf('/');
		parent = unCompressionFolder.substring(0, last);
		parent = parent + "/";
		
		return parent;
		
	}
	
	/*
	 * 设置是否是拖动解压。
	 */
	public void setIsCategory(boolean isFromCategory){
		
		bIsCategory = isFromCategory;	
	}
	
	/*
	 * 停止解压。
	 */
	public void setCancel(boolean isCancel){
		
		bIsCancel = isCancel;	
	}
}
