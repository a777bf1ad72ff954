/*
 * Holds the data for one home-screen entry: label, icon resource ids or a drawable, mount path,
 * position, sizes, a running status and a category mode, plus existence and selection flags. It is
 * a plain bean. Every instance field has a paired getter and setter except the category drawable,
 * which only the constructors set. Nothing here derives one value from another, so callers must
 * keep sizes and flags consistent themselves.
 */
package com.lenovo.categorybrowser;

import android.graphics.drawable.Drawable;

import com.lenovo.common.util.FileGlobal;

import java.io.Serializable;

public class HomeListItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String mText = null;
    private int mLocalIcon = 0;
    private int mIconUnable = 0;
    private boolean bIsUnable = false;
    private boolean bIsOpened = false;
    /**
     * Held as an int, unlike the long mAvailableSize and mTotalSize.
     */
    private int mSize = 0;
    private String mMountPath = null;
    private int mPos = 0;
    private long mAvailableSize = 0;
    private long mTotalSize = 0;
    private String mDetailInfo = null;
    public static final int RUNNING_STATUS_NORMAL = 1;
    public static final int RUNNING_STATUS_ABNORMAL = 0;
    private Drawable mCategoryIcon;

    /**
     * Starts as RUNNING_STATUS_NORMAL. setRunningStatus accepts any int, so values other than the
     * two constants pass through unchecked.
     */
    private int mRunningStatus = RUNNING_STATUS_NORMAL;
    /**
     * This default is kept by the constructors that take no mode.
     */
    private FileGlobal.fTypeMode mMode = FileGlobal.fTypeMode.FB_CARD;
    
    private boolean isExist;
    private boolean isSeleted;

    public boolean isExist() {
        return isExist;
    }

    public void setExist(boolean isExist) {
        this.isExist = isExist;
    }

    public boolean isSeleted() {
        return isSeleted;
    }

    public void setSeleted(boolean isSeleted) {
        this.isSeleted = isSeleted;
    }

    /**
     * Leaves the mount path, detail info and drawable null and the mode at FB_CARD.
     */
    public HomeListItem(String text, int localId, int iconUnable) {
        super();
        this.mIconUnable = iconUnable;
        this.mLocalIcon = localId;
        this.mText = text;
    }

    public HomeListItem(String rootPath, String text, int localId,
            Drawable categoryIcon, FileGlobal.fTypeMode mode) {
        mMountPath = rootPath;
        this.mText = text;
        this.mLocalIcon = localId;
        this.mCategoryIcon = categoryIcon;
        this.mMode = mode;
    }

    /**
     * The local icon stays 0 and the mode stays FB_CARD.
     */
    public HomeListItem(String rootPath, String text, Drawable categoryIcon) {
        mMountPath = rootPath;
        this.mText = text;
        this.mCategoryIcon = categoryIcon;
    }

    public boolean isUnable() {
        return bIsUnable;
    }

    public void setUnable(boolean unable) {
        this.bIsUnable = unable;
    }

    public boolean isOpened() {
        return bIsOpened;
    }

    public void setOpened(boolean isOpened) {
        this.bIsOpened = isOpened;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public void setLocalIcon(int id) {
        this.mLocalIcon = id;
    }

    public int getLocalIcon() {
        return mLocalIcon;
    }

    public void setPos(int pos) {
        this.mPos = pos;
    }

    public int getPos() {
        return mPos;
    }

    public void setIconUnable(int unable) {
        this.mIconUnable = unable;
    }

    public int getIconUnable() {
        return this.mIconUnable;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        this.mSize = size;
    }

    public String getMountPath() {
        return mMountPath;
    }

    public void setMountPath(String path) {
        this.mMountPath = path;
    }

    public FileGlobal.fTypeMode getMode() {
        return mMode;
    }

    public void setMode(FileGlobal.fTypeMode mode) {
        this.mMode = mode;
    }

    public String getDetailInfo() {
        return mDetailInfo;
    }

    public void setDetailInfo(String mDetailInfo) {
        this.mDetailInfo = mDetailInfo;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public void setTotalSize(long mTotalSize) {
        this.mTotalSize = mTotalSize;
    }

    public long getAvailableSize() {
        return mAvailableSize;
    }

    public void setAvailableSize(long mAvailableSize) {
        this.mAvailableSize = mAvailableSize;
    }

    public void setRunningStatus(int mAvailable) {
        this.mRunningStatus = mAvailable;
    }

    public int getRunningStatus() {
        return this.mRunningStatus;
    }

    public Drawable getCategoryIcon() {
        return this.mCategoryIcon;
    }
}
