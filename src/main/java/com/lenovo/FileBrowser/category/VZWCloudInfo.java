package com.lenovo.FileBrowser.category;

import android.graphics.drawable.Drawable;

/**
 * Holder with two public fields, both null until assigned.
 */
public class VZWCloudInfo {

	/**
	 * app name
	 */
	public String appName;
	/**
	 * app icon
	 */
	public Drawable appIcon;
}
