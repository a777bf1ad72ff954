/*
 * Builds the storage choices a file filter can offer: the internal card, the external card and up
 * to two USB OTG drives. Each choice is tagged with its mode and with a selected flag read from
 * private shared preferences. Returns null instead of a list when neither card path is found.
 */
package com.lenovo.FileBrowser.activities;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.FileBrowser.R;
import com.lenovo.categorybrowser.HomeListItem;
import com.lenovo.common.util.FileGlobal.fTypeMode;
import com.lenovo.common.util.Util;

import java.util.ArrayList;
import java.util.List;

public class FileFilterUtil {

	/**
	 * When a list is returned it holds four items, in the order internal card, external card,
	 * first OTG, second OTG. Each preference key is "file_filter_key" followed by the mode's
	 * string form, and a missing key counts as selected.
	 */
	public static List<HomeListItem> getFilterData(Context context) {
		List<HomeListItem> mData = new ArrayList<HomeListItem>();
		final String mSdcardMount = Util.getNativeSdCardPath(context);
		final String mExternal_SdcardMount = Util
				.getExternelSdCardPath(context);
		
		// Only one of the two card paths needs to be found; OTG drives on their own do not produce
		// a list.
		if (mSdcardMount != null || mExternal_SdcardMount != null) {
			String mInternal_SdcardTitle = context
					.getString(R.string.File_NativeMMC);
			String mExternal_SdcardTitle = context
					.getString(R.string.File_ExternelMMC);
			String mOtgTitle = context.getString(R.string.File_ExternelOTG);
			List<String> usbList = Util
					.getOtgMountPath(context);
			SharedPreferences pref = null;
			String key = "";
			if (pref == null) {
				pref = context.getSharedPreferences("file_filter_pre", Context.MODE_PRIVATE);
			}
			key = "file_filter_key" + fTypeMode.FB_CARD;
			HomeListItem mInternal_Sdcard = new HomeListItem(
					mInternal_SdcardTitle, R.drawable.ic_memory_40dp, 0);
			mInternal_Sdcard.setMountPath(mSdcardMount);
			mInternal_Sdcard.setExist(true);
			mInternal_Sdcard.setSeleted(pref.getBoolean(key, true));
			mInternal_Sdcard.setMode(fTypeMode.FB_CARD);
			mData.add(mInternal_Sdcard);

			key = "file_filter_key" + fTypeMode.FB_CARD2;
			HomeListItem mExternal_Sdcard = new HomeListItem(
					mExternal_SdcardTitle, R.drawable.ic_sd_40dp, 0);
			mExternal_Sdcard.setMountPath(mExternal_SdcardMount);
			// The external card is listed even when its path is null, but it is flagged as not
			// existing.
			mExternal_Sdcard.setExist(mExternal_SdcardMount != null);
			mExternal_Sdcard.setSeleted(pref.getBoolean(key, true));
			mExternal_Sdcard.setMode(fTypeMode.FB_CARD2);
			mData.add(mExternal_Sdcard);

			key = "file_filter_key" + fTypeMode.FB_OTG1;
			HomeListItem mUSBItemOne = new HomeListItem(mOtgTitle,
					R.drawable.ic_usb_40dp, 0);
			// The first OTG item takes the first mount path; with no OTG paths it gets an empty
			// path and is flagged as not existing.
			boolean usb1Exsit = usbList != null && usbList.size() > 0;
			mUSBItemOne.setExist(usbList != null && usbList.size() > 0);
			mUSBItemOne.setSeleted(pref.getBoolean(key, true));
			mUSBItemOne.setMountPath(usb1Exsit ? usbList.get(0) : "");
			mUSBItemOne.setMode(fTypeMode.FB_OTG1);
			mData.add(mUSBItemOne);

			key = "file_filter_key" + fTypeMode.FB_OTG2;
			HomeListItem mUSBItemTwo = new HomeListItem(mOtgTitle + "1",
					R.drawable.ic_usb_40dp, 0);
			// Needs at least two OTG paths; for example, a list of size 1 leaves this item not
			// existing, with an empty path.
			boolean usb2Exsit = usbList != null && usbList.size() > 1;
			mUSBItemTwo.setMountPath(usb2Exsit ? usbList.get(1) : "");
			mUSBItemTwo.setExist(usb2Exsit);
			mUSBItemTwo.setSeleted(pref.getBoolean(key, true));
			mUSBItemTwo.setMode(fTypeMode.FB_OTG2);
			mData.add(mUSBItemTwo);

		} else {
			String mToast = context.getString(R.string.File_NoSdcard);
			mData = null;
		}
		return mData;
	}

}
