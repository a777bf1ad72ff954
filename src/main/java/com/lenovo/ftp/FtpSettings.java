/*
 * Holds the FTP server's shared static settings and helpers, keyed to one application Context set
 * through setContext. initRootList fills the display names for the two storage roots and for the
 * virtual category folders such as /image and /music. The category lookups match a client path
 * against categoryDirEx by prefix and map it, by the same index, to a file-type ordinal. From that
 * ordinal they choose a Download subfolder as a copy target or build a localized error reply. It
 * also converts packed int IPv4 addresses to dotted strings or InetAddress objects.
 */
package com.lenovo.ftp;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.models.MediaStoreModel;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileOperation;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.MediaStoreHelper;
import com.lenovo.common.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class FtpSettings {

	private static Context context = null;

	public final static String FTP_USERNAME = "username";
	public final static String FTP_PASSWORD = "password";
	public final static String FTP_PASSWORD_SALT = "password_salt";
	public final static String FTP_HOME_DIRECTORY = "directory";
	public final static String FTP_SHOW_DIALOG_TRUSTED_NETWORK = "show_dialog_trusted_network";
	public static String sSTRINGENCODING = "";

	/**
	 * Default listening port, public and mutable, so other classes may change it at runtime.
	 */
	public static int portNumber = 2121;
	
	protected static int settingsMode = 0;

	protected static String settingsName = "ftpserver";

	public static String ftpRootDir = "/";
	/**
	 * Built once from the initial ftpRootDir value, so later changes to ftpRootDir do not move it.
	 */
	private static File chrootDir = new File(ftpRootDir);
	private static MediaStoreHelper mMediaStoreHelper;
	
	public static String categoryErrString = "550 "+"Recent files,Apps,Pics,Docs,Music,Videos,Zips"+" can not copy file"+"\r\n";
	/**
	 * Index 0 is the device's own storage and index 1 the external card; initRootList overwrites
	 * both slots, or sets a slot to null when that storage has no path.
	 */
	public static String[] chrootDirEx  = new String[] {"/storage/sdcard0","/storage/sdcard1"};
	public static String[] chrootDirExName = new String[] {"",""};
	
	/**
	 * categoryDirOrdinal, categoryDirEx and categoryDirExName are parallel arrays: entry i of each
	 * describes the same category, so their order must stay in step when any one of them is
	 * edited.
	 */
	public static Integer[] categoryDirOrdinal = new Integer[] {
		FileGlobal.fTypeMode.FB_RECENTFILE.ordinal(),
		FileGlobal.fTypeMode.FB_APP.ordinal(),
		FileGlobal.fTypeMode.FB_IMAGE.ordinal(),
		FileGlobal.fTypeMode.FB_DOC.ordinal(),
		FileGlobal.fTypeMode.FB_MUSIC.ordinal(),
		FileGlobal.fTypeMode.FB_VIDEO.ordinal(),
		FileGlobal.fTypeMode.FB_COMPRESS.ordinal(),
		};
	
	public static String[] categoryDirEx  = new String[] {
		"/recentfile",
		"/app",
		"/image",
		"/doc",
		"/music",
		"/video",
		"/compress",
		};
	
	public static String[] categoryDirExName = new String[] {"","","","","","",""};
	
	/**
	 * All Download targets are derived from FileGlobal.sROOTFOLDER when the class loads, so a
	 * later change to that root does not update them.
	 */
	public static String sDOWNLOADCATEGORYPATH = FileGlobal.sROOTFOLDER+"/Download";
	public static String sDOWNLOADPICTURECATEGORYPATH = sDOWNLOADCATEGORYPATH+"/Pictures";
	public static String sDOWNLOADVIDEOCATEGORYPATH = sDOWNLOADCATEGORYPATH+"/Videos";
	public static String sDOWNLOADAUDIOCATEGORYPATH = sDOWNLOADCATEGORYPATH+"/Audio";
	public static String sDOWNLOADAPPLICATIONCATEGORYPATH = sDOWNLOADCATEGORYPATH+"/Applications";
	public static String sDOWNLOADOTHERSCATEGORYPATH = sDOWNLOADCATEGORYPATH+"/Others";

	public static String getSettingsName() {
		return settingsName;
	}

	public static void setSettingsName(String settingsName) {
		FtpSettings.settingsName = settingsName;
	}

	public static int getSettingsMode() {
		return settingsMode;
	}

	public static void setSettingsMode(int settingsMode) {
		FtpSettings.settingsMode = settingsMode;
	}
	
	public static MediaStoreHelper getMediaStoreHelper(){
	    return mMediaStoreHelper;
	}

	public static Context getContext() {  
		return context;
	}

	/**
	 * A null argument is ignored and keeps the previous Context and helper; otherwise a new
	 * MediaStoreHelper is created with a Handler on the main looper. Until the first non-null
	 * call, getContext and getMediaStoreHelper return null.
	 */
	public static void setContext(Context mContext) {
	    if (mContext != null) {
	        context = mContext;	
	        mMediaStoreHelper = new MediaStoreHelper(mContext, new Handler(mContext.getMainLooper()));
	    }
	}
	/**
	 * If the thread is interrupted, Thread.sleep throws, which clears the interrupt flag, and this
	 * method returns early without passing the interruption on.
	 */
	public static void sleepIgnoreInterupt(long l) {
		try {
			Thread.sleep(l);
		} catch (InterruptedException e) {
			/* ignore */
		}
	}

	/**
	 * Shifts right by 8 bits per index, and the cast keeps only the low 8 bits, so which = 0 gives
	 * the lowest byte; the result is signed, for example 0xC0 comes back as -64.
	 */
	public static byte byteOfInt(int value, int which)
	{
		int shift = which * 8;
		return (byte) (value >> shift);
	}

	public static String ipToString(int addr, String sep)
	{
		String s = null;
		if (addr != 0) {
			// mask each octet so values above 127 are printed unsigned
			final StringBuffer buf = new StringBuffer();
			buf.append(byteOfInt(addr, 0) & 0xff).append(sep).append(
					byteOfInt(addr, 1) & 0xff).append(sep).append(byteOfInt(addr, 2) & 0xff)
					.append(sep).append(byteOfInt(addr, 3) & 0xff);

			s = buf.toString();
		}

		return s;
	}

	/**
	 * Uses the same byte order as ipToString, lowest byte first; if getByAddress throws, the
	 * exception is caught and null is returned.
	 */
	public static InetAddress intToInet(int value)
	{
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			bytes[i] = byteOfInt(value, i);
		}
		InetAddress address = null;
		try {
			address = InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
		}
		return address;
	}

	public static String ipToString(int addr)
	{
		return addr == 0 ? null : ipToString(addr, ".");
	}

	public static File getChrootDir() {
		return chrootDir;
	}

	public static void setChrootDir(File rootDir) {
		if (rootDir.isDirectory()) {
		}
	}	

	/**
	 * Does nothing for a null context. Otherwise it reads the two storage paths and fills
	 * chrootDirEx/chrootDirExName, then fills categoryDirExName in the same order as
	 * categoryDirEx, so the string list below must follow that array's order.
	 */
	public static void initRootList(Context context){
		if(context != null){
			String native_external_path = Util.getNativeSdCardPath(context);
			String expanded_external_path = Util.getExternelSdCardPath(context);
			int i = 0;
			if(!TextUtils.isEmpty(native_external_path)){
				chrootDirEx[i] = native_external_path;
				chrootDirExName[i] = context.getResources().getString(R.string.File_NativeMMC);
			}else{
				chrootDirEx[i] = null;
			}
			++i;
			if(!TextUtils.isEmpty(expanded_external_path)){
				chrootDirEx[i] = expanded_external_path;
				chrootDirExName[i] = context.getResources().getString(R.string.File_ExternelMMC);
			}else{
				chrootDirEx[i] = null;
			}	
			
			int j = 0;
			categoryDirExName[j] = context.getResources().getString(R.string.File_RecentFile);
			++j;
			categoryDirExName[j] = context.getResources().getString(R.string.File_App);
			++j;
			categoryDirExName[j] = context.getResources().getString(R.string.File_Pictures);
			++j;
			categoryDirExName[j] = context.getResources().getString(R.string.File_Doc);
			++j;
			categoryDirExName[j] = context.getResources().getString(R.string.File_Music);
			++j;
			categoryDirExName[j] = context.getResources().getString(R.string.File_Videos);
			++j;
			categoryDirExName[j] = context.getResources().getString(R.string.File_Compression);
		}
	}
	
	/**
	 * An exact match only: "/image" is a category folder, but "/image/a.jpg" is not; compare
	 * bIsContainCategoryDir, which also accepts paths inside it.
	 */
	public static boolean bIsCategoryDir(String mPath){
		boolean bResult = false;
		for(int i = 0;i < categoryDirEx.length;++i){
			if(TextUtils.isEmpty(categoryDirEx[i])){
				continue;
			}			
			if(mPath.equals(categoryDirEx[i])){
				bResult = true;
				break;
			}
		}
		return bResult;
	}
	
	/**
	 * A prefix test, so any path that starts with a category string matches, including "/image/x"
	 * and also "/imagex".
	 */
	public static boolean bIsContainCategoryDir(String mPath){
		boolean bResult = false;
		for(int i = 0;i < categoryDirEx.length;++i){
			if(TextUtils.isEmpty(categoryDirEx[i])){
				continue;
			}			
			if(mPath.startsWith(categoryDirEx[i])){
				bResult = true;
				break;
			}
		}
		return bResult;
	}

	/**
	 * Returns the index of the first item whose text equals name, or -1 if none does; items with
	 * empty text are skipped.
	 */
	public static int getFileListPos(List<ListItem> mFileList,String name){
		int bResult = -1;
		for(int i = 0;i < mFileList.size();++i){
			ListItem file = mFileList.get(i);
			if(TextUtils.isEmpty(file.getText())){
				continue;
			}			
			if(name.equals(file.getText())){
				bResult = i;
				break;
			}
		}
		return bResult;
	}


	/**
	 * Returns the ordinal of the first category whose path is a prefix of mPath, or 0 when none
	 * matches.
	 */
	public static int getCategoryOrdinal(String mPath){	
		int bResult = 0;
		for(int i = 0;i < categoryDirEx.length;++i){
			if(TextUtils.isEmpty(categoryDirEx[i])){
				continue;
			}	
			if(mPath.startsWith(categoryDirEx[i])){
				bResult = categoryDirOrdinal[i];
				break;
			}
		}
		return bResult;
	}
	/**
	 * Returns a destination only when the file's type matches the category folder it sits under.
	 * For example, "a.jpg" with an image MIME type under "/image/..." gives
	 * sDOWNLOADPICTURECATEGORYPATH + "/a.jpg". Documents and archives both go to the Others
	 * folder. A null context, an empty name or no match returns null.
	 */
	public static String getCategoryCopyDestPath(Context context, String mPath, String file_name){
		String copyDestPath = null;
		if(context != null && !TextUtils.isEmpty(file_name)){
			String mimeType = FileStr.getMimeType(context, file_name);
			int category = getCategoryOrdinal(mPath);
			if(FileStr.isImageFile(mimeType)&&category==FileGlobal.fTypeMode.FB_IMAGE.ordinal()){
				copyDestPath = sDOWNLOADPICTURECATEGORYPATH;
			}else if(FileStr.isAudioFile(mimeType)&&category==FileGlobal.fTypeMode.FB_MUSIC.ordinal()){
				copyDestPath = sDOWNLOADAUDIOCATEGORYPATH;
			}else if(FileStr.isVideoFile(mimeType)&&category==FileGlobal.fTypeMode.FB_VIDEO.ordinal()){
				copyDestPath = sDOWNLOADVIDEOCATEGORYPATH;
			}else if(FileStr.isApkPackage(file_name)&&category==FileGlobal.fTypeMode.FB_APP.ordinal()){
				copyDestPath = sDOWNLOADAPPLICATIONCATEGORYPATH;
			}else if(FileStr.isFileType(file_name, MediaStoreModel.LIST_DOC_EXTENSION)&&category==FileGlobal.fTypeMode.FB_DOC.ordinal()){
				copyDestPath = sDOWNLOADOTHERSCATEGORYPATH;
			}else if(FileStr.isFileType(file_name, MediaStoreModel.LIST_COMPRESS_EXTENSION)&&category==FileGlobal.fTypeMode.FB_COMPRESS.ordinal()){
				copyDestPath = sDOWNLOADOTHERSCATEGORYPATH;
			}
			// The target folder is created before its path is joined with the file name, so the
			// caller receives a full file path inside an existing directory.
			if(!TextUtils.isEmpty(copyDestPath)){
				FileOperation.newDir(copyDestPath, context);
				copyDestPath = copyDestPath+File.separator+file_name;
			}
		}
		return copyDestPath;
	}

	/**
	 * Builds a reply from a localized "no write" prefix followed by the category's localized name,
	 * ending in CRLF. A null context returns an empty string, and a path outside every category
	 * gets the prefix alone.
	 */
	public static String getCategoryCopyError(Context context, String mPath) {
		StringBuffer errString = new StringBuffer("");
		if (context == null) {
			return errString.toString();
		}
		Resources res = context.getResources();
		int category = getCategoryOrdinal(mPath);

		errString.append(res.getString(R.string.no_write_operation_category));

		if (category == FileGlobal.fTypeMode.FB_IMAGE.ordinal()) {
			errString.append(res.getString(R.string.File_Pictures));
		}else if(category==FileGlobal.fTypeMode.FB_MUSIC.ordinal()){
			errString.append(res.getString(R.string.File_Music));
		}else if(category==FileGlobal.fTypeMode.FB_VIDEO.ordinal()){
			errString.append(res.getString(R.string.File_Videos));
		}else if(category==FileGlobal.fTypeMode.FB_APP.ordinal()){
			errString.append(res.getString(R.string.File_App));
		}else if(category==FileGlobal.fTypeMode.FB_DOC.ordinal()){
			errString.append(res.getString(R.string.File_Doc));
		}else if(category==FileGlobal.fTypeMode.FB_COMPRESS.ordinal()){
			errString.append(res.getString(R.string.File_Compression));
		}else if (category == FileGlobal.fTypeMode.FB_RECENTFILE.ordinal()) {
			errString = new StringBuffer("550 ");
			errString.append(res.getString(R.string.no_write_operation_latest));
		}
		errString.append("\r\n");
		return errString.toString();
	}
}
