package com.lenovo.common.util;

import android.graphics.drawable.Drawable;

import com.lenovo.FileBrowser.SortMode.Util.FileSortUtil;

import lenovo.app.ActionModeListItemEntry;

/**
 * One row of a file list. Natural order compares display text only, case-sensitively, so items
 * with equal names compare as 0 even when their paths differ.
 */
public class ListItem extends ActionModeListItemEntry implements Comparable<ListItem>,
									Cloneable {
	/**
	 * Defaults to empty, not null, so compareTo() does not throw unless setText(null) was called.
	 */
	private String mText = "";
	
	private Drawable mIcon = null;
	
	private boolean bSelectable = false;
	
	private String mCompleteText = "";
	
	private long mSize = 0;
	private long mTime = 0;
	//sub file  or  folder contain children count
	private int	mCount = 0;
	private boolean bIsDir = false;
	
	private boolean bIsCopyNow = false;
	
	private boolean bIsOpened = false;
	
	private boolean bIsUnknownFile = false;
	
	private boolean bIsQuickDir = false;
	
	private String mPackageName = null;
	private String mVersionName = null;
	private String mLabelName = null;
	
	//file id, only used in internet file
	private String mFileId;
	//file parent id, only used in internet file
	private String mParentId;
	//file parent path, only used in internet file
	private String mParentPath;
	
	private int mSection;
	private String mSortLetters;
	private String mMimeType;
	private int mVersionCode;
	private String mOtgCachedPath;

	/**
	 * -1 means no position was recorded.
	 */
	private int mOriginalPos = -1;

	/**
	 * Only the full path and icon are set; the display text stays empty until setText(), and
	 * getSortLetters() derives from it.
	 */
	public ListItem(String completetext, Drawable bullet) {
		mIcon = bullet;
		mCompleteText = completetext;
	}

	/**
	 * Get the section index of the item in the alphabet index.
	 * 
	 * @return The section index corresponding to the alphabet.
	 */
	public int getSection() {
		return mSection;
	}

	/**
	 * Set the tag to give which tag the item corresponding to in the alphabet
	 * index.
	 * 
	 * @param mSection
	 *            The tag to give which tag the item corresponding to.
	 */
	public void setSection(int mSection) {
		this.mSection = mSection;
	}

	/**
	 * The initials of the sort name.
	 * 
	 * @return the sort name's initials.
	 */
	public String getSortLetters() {
		// Without an explicit value the initials are derived from the display text on every call,
		// so they follow later setText() calls.
		return mSortLetters == null ? FileSortUtil.getFirstLetter(mText) : mSortLetters;
	}

	/**
	 * Set the initials of the sort name
	 * 
	 * @param mSortLetters
	 *            What initials to give the sort name.
	 */
	public void setSortLetters(String mSortLetters) {
		this.mSortLetters = mSortLetters;
	}

	/**
	 * The type of multimedia resources.
	 * 
	 * @return The type of multimedia resources.
	 */
	public String getMimeType() {
		return mMimeType;
	}

	/**
	 * Set the type of multimedia resources.
	 * 
	 * @param mMimeType
	 *            The type to give multimedia resources.
	 */
	public void setMimeType(String mMimeType) {
		this.mMimeType = mMimeType;
	}
	
	public void setIsUnknownFile(boolean isUnknownFile) {
		this.bIsUnknownFile = isUnknownFile;
	}
	
	public boolean getIsUnknownFile() {
		return bIsUnknownFile;
	}
	
	public void setNetFileId(String fileId) {
		this.mFileId = fileId;
	}
	
	public String getNetFileId() {
		return this.mFileId;
	}
	
	public void setParentId(String parentId) {
		this.mParentId = parentId;
	}
	
	public String getParentId() {
		return this.mParentId;
	}
	
	public void setParentPath(String parentPath) {
		this.mParentPath = parentPath;
	}
	
	public String getParentPath() {
		return this.mParentPath;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public final boolean isSelectable() {
		return bSelectable;
	}
	
	public final void setSelectable(boolean bSelectable) {
		this.bSelectable = bSelectable;
	}

	public final boolean isQuickDir() {
		return bIsQuickDir;
	}

	public final void setQuickDir(boolean bIsQuickDir) {
		this.bIsQuickDir = bIsQuickDir;
	}
	
	@Override
	public final String getText() {
		return mText;
	}
	
	public final void setText(String text) {
		this.mText = text;
	}
	
	public final void setIcon(Drawable drawable) {
		this.mIcon = drawable;
	}

	@Override
	public final Drawable getIcon() {
		return mIcon;
	}
	
	public final String getCompleteText() {
		return mCompleteText;
	}
	
	public final void setCompleteText(String CompleteText) {
		this.mCompleteText = CompleteText;
	}
	
	public final long getSize() {
		return mSize;
	}
	
	public final void setSize(long nSize) {
		this.mSize = nSize;
	}

	public final long getTime() {
		return mTime;
	}
	
	public final void setTime(long time) {
		this.mTime = time;
	}
	
	//the count about that some floder contains some fils.
	public final int getCount() {
		return mCount;
	}
	
	public final void setCount(int nCount) {
		this.mCount = nCount;
	}
	
	public final boolean getIsDir() {
		return bIsDir;
	}
	
	public final void setIsDir(boolean IsDir) {
		bIsDir = IsDir;
	}
	
	public final boolean getIsCopyNow() {
		return bIsCopyNow;
	}
	
	public final void setIsCopyNow(boolean IsCopyNow) {
		bIsCopyNow = IsCopyNow;
	}
	
	//have be opened.
	public final boolean getIsOpened() {
		return bIsOpened;
	}
	
	public final void setIsOpened(boolean IsOpened) {
		bIsOpened = IsOpened;
	}
	
	public final String getPackageName() {
		return mPackageName;
	}
	
	public final void setPackageName(String packageName) {
		mPackageName = packageName;
	}
	
	public final String getVersionName() {
		return mVersionName;
	}
	
	public final void setVersionName(String versionName) {
		mVersionName = versionName;
	}
	
	public int getVersionCode() {
		return mVersionCode;
	}

	public void setVersionCode(int mVersionCode) {
		this.mVersionCode = mVersionCode;
	}
	
	public final String getLabelName() {
		return mLabelName;
	}
	
	public final void setLabelName(String labelName) {
		mLabelName = labelName;
	}
	
	@Override
	public int compareTo(ListItem other) {
		if(mText == null) {
			throw new IllegalArgumentException();
		}else {
			return mText.compareTo(other.getText());
		}
	}

	public void setOtgCachedPath(String cachedPath) {
		this.mOtgCachedPath = cachedPath;
	}

	public String getOtgCachedPath() {
		return mOtgCachedPath;
	}

	public int getOriginalPos() {
		return mOriginalPos;
	}

	public void setOriginalPos(int pos) {
		mOriginalPos = pos;
	}
}
