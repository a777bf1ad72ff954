/*
 * Holds one process-wide store of file items split into image, music, video and other categories,
 * each with a running byte total, a checked count and a checked size. Callers pick a category by
 * the ordinal of the scan type; getters and setters send any unknown ordinal to the other
 * category, while adding an item under one drops it. Adding items raises the category total, and a
 * snapshot of the totals taken by initScanCrashSize lets getHasKeyTransferSize report how many
 * bytes have left the lists since then.
 */
package com.lenovo.keytransfer;

import com.lenovo.common.util.ListItem;

import java.util.ArrayList;
import java.util.List;

public class FileKeyTransferDataFactory {
	/**
	 * Created lazily by getInstance and kept for the life of the process; reInitData empties it
	 * rather than replacing it.
	 */
	private static FileKeyTransferDataFactory instance = null;
	
	private List<ListItem> mImageList = new ArrayList<ListItem>();
	private List<ListItem> mMusicList = new ArrayList<ListItem>();
	private List<ListItem> mVideoList = new ArrayList<ListItem>();
	private List<ListItem> mOtherList = new ArrayList<ListItem>();
	
	/**
	 * Totals captured by initScanCrashSize; they stay zero until that call.
	 */
	private long mImageSizeBegin = 0;
    private long mMusicSizeBegin = 0;
	private long mVideoSizeBegin = 0;
	private long mOtherSizeBegin = 0;
	/**
	 * Running sum of item sizes per category, raised by addListItem and recomputed by refreshData.
	 */
	private long mImageSize = 0;
    private long mMusicSize = 0;
	private long mVideoSize = 0;
	private long mOtherSize = 0;
	
	/**
	 * Checked size and count hold only what callers set; nothing here derives them from the lists.
	 */
	private long mImageSizeChecked = 0;
	private long mMusicSizeChecked = 0;
	private long mVideoSizeChecked = 0;
	private long mOtherSizeChecked = 0;
	private int mImageCheckCount = 0;
	private int mMusicCheckCount = 0;
	private int mVideoCheckCount = 0;
	private int mOtherCheckCount = 0;
	
	
	/**
	 * Synchronized so two threads calling it first at the same moment cannot each build an
	 * instance.
	 */
	public static synchronized FileKeyTransferDataFactory getInstance() {
		if(instance == null){
			instance = new FileKeyTransferDataFactory();
		}
		return instance;
	}
	
	public synchronized void reInitData() {
		mImageList.clear();
		mMusicList.clear();
		mVideoList.clear();
		mOtherList.clear();
		
		mImageSizeBegin = 0;
        mMusicSizeBegin = 0;
	    mVideoSizeBegin = 0;
		mOtherSizeBegin = 0;
		mImageSize = 0;
        mMusicSize = 0;
		mVideoSize = 0;
		mOtherSize = 0;
		mImageCheckCount = 0;
		mMusicCheckCount = 0;
		mVideoCheckCount = 0;
		mOtherCheckCount = 0;
		mImageSizeChecked = 0;
		mMusicSizeChecked = 0;
		mVideoSizeChecked = 0;
		mOtherSizeChecked = 0;
	}

	/**
	 * Rebuilds the totals from the list contents, which is needed after callers change a list
	 * obtained from getFileList, since those edits bypass addListItem.
	 */
	public void refreshData(){
		mImageSize = 0;
        mMusicSize = 0;
		mVideoSize = 0;
		mOtherSize = 0;
		for(int i=0; i<mImageList.size(); i++) {
			mImageSize += mImageList.get(i).getSize();
		}
		for(int i=0; i<mMusicList.size(); i++) {
			mMusicSize += mMusicList.get(i).getSize();
		}
		for(int i=0; i<mVideoList.size(); i++) {
			mVideoSize += mVideoList.get(i).getSize();
		}
		for(int i=0; i<mOtherList.size(); i++) {
			mOtherSize += mOtherList.get(i).getSize();
		}
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by the caller show up here and leave the
	 * totals stale until refreshData.
	 */
	public synchronized List<ListItem> getFileList(int nCategoryType){
		if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_MUSIC.ordinal()){
			return mMusicList;
		}else if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_IMAGE.ordinal()){
			return mImageList;
		}else if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_VIDEO.ordinal()){
			return mVideoList;
		}else{
			return mOtherList;
		}
	}

	public synchronized void setCheckCount(int nCategoryType, int nCount){
		if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_IMAGE.ordinal()){
			mImageCheckCount = nCount;
		}else if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_MUSIC.ordinal()){
			mMusicCheckCount = nCount;
		}else if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_VIDEO.ordinal()){
			mVideoCheckCount = nCount;
		}else{
			mOtherCheckCount = nCount;
		}
	}
	
	public synchronized int getCheckCount(int nCategoryType){
		if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_IMAGE.ordinal()){
			return mImageCheckCount;
		}else if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_MUSIC.ordinal()){
			return mMusicCheckCount;
		}else if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_VIDEO.ordinal()){
			return mVideoCheckCount;
		}else{
			return mOtherCheckCount;
		}
	}
	
	public synchronized void setCheckSize(int nCategoryType, long nSize){
		if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_IMAGE.ordinal()){
			mImageSizeChecked = nSize;
		}else if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_MUSIC.ordinal()){
			mMusicSizeChecked = nSize;
		}else if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_VIDEO.ordinal()){
			mVideoSizeChecked = nSize;
		}else{
			mOtherSizeChecked = nSize;
		}
	}
	
	public synchronized long getCheckSize(int nCategoryType){
		if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_IMAGE.ordinal()){
			return mImageSizeChecked;
		}else if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_MUSIC.ordinal()){
			return mMusicSizeChecked;
		}else if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_VIDEO.ordinal()){
			return mVideoSizeChecked;
		}else{
			return mOtherSizeChecked;
		}
	}
	
	public synchronized long getSize(int nCategoryType){
		if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_IMAGE.ordinal()){
			return mImageSize;
		}else if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_MUSIC.ordinal()){
			return mMusicSize;
		}else if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_VIDEO.ordinal()){
			return mVideoSize;
		}else{
			return mOtherSize;
		}
	}
	
	
	public synchronized void addListItem(ListItem item, int nCategoryType){
		if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_IMAGE.ordinal()){
			mImageList.add(item);
			mImageSize += item.getSize();
		}else if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_MUSIC.ordinal()){
			mMusicList.add(item);
			mMusicSize += item.getSize();
		}else if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_VIDEO.ordinal()){
			mVideoList.add(item);
			mVideoSize += item.getSize();
		}else if(nCategoryType == KeyTransferUtil.fbScanFileType.SCAN_FILE_OTHER.ordinal()){
			mOtherList.add(item);
			mOtherSize += item.getSize();
		}
	}
	
	public void initScanCrashSize(){
		mImageSizeBegin = mImageSize;
        mMusicSizeBegin = mMusicSize;
		mVideoSizeBegin = mVideoSize;
		mOtherSizeBegin = mOtherSize;
	}
	
	/**
	 * Begin totals minus current totals: with 500 bytes in the snapshot and 200 left after items
	 * are removed and refreshData runs, it returns 300; items added after the snapshot push it
	 * down, even below zero.
	 */
	public long getHasKeyTransferSize(){
		long nSize = mImageSizeBegin + mMusicSizeBegin + mVideoSizeBegin + mOtherSizeBegin
				     - mImageSize - mMusicSize - mVideoSize - mOtherSize;
		return nSize;
	}
	
	/**
	 * True once any category has a nonzero checked count, as last set through setCheckCount.
	 */
	public boolean isAnyoneSelected(){
		return !(mImageCheckCount == 0 && mMusicCheckCount == 0 && mVideoCheckCount == 0 && mOtherCheckCount == 0);
	}
}
