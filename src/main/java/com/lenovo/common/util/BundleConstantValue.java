/*
 * Defines one string constant used as a key in Android Bundle data.
 */
package com.lenovo.common.util;

public class BundleConstantValue {
	public static final String BUNDLE_KEY_DELETE_PIC_POSITION_LIST = "delete_pic_pos_list";
}
