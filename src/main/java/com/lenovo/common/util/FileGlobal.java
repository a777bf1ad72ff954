/*
 * Holds process-wide constants for the file browser: category names, handler message keys,
 * activity request and result codes, menu option ids and storage paths. It also holds mutable
 * static state that screens share, such as the selection lists, the clipboard list, root paths and
 * mode flags. Three nested factories share one object each (the quick-directory label map, the
 * settings store and the installed-app info) by reference counting. The first newInstance creates
 * the object, and getters return it. When the freeCache calls bring the count back to zero, the
 * object is dropped. Each newInstance therefore needs one matching freeCache.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lenovo.FileBrowser.FileSharedPreference;
import com.lenovo.FileBrowser.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FileGlobal {
	/**
	 * The private constructor blocks instances, so everything here is reached statically.
	 */
	private FileGlobal() {}

	public final static String TAG = "FileBrowser";
	/**
	 * Together with resultCodeOpenDir through RESULT_CODE_SEARCH_DELETE (10002 to 10009), this
	 * fills a 10001–10009 range kept apart from the small request codes 1 and 2 below.
	 */
	public static final int requestCodeSearch = 10001;
	public static final String CATEGORY_MUSIC = "Music";
	public static final String CATEGORY_IMAGE = "Image";
	public static final String CATEGORY_VIDEO = "Video";
	public static final String CATEGORY_APP = "Application";
	public static final String CATEGORY_DOC = "Doc";
	public static final String CATEGORY_COMPRESS = "Compression";
	public static final String CATEGORY_BOOKMARK = "Bookmark";
	public static final String CATEGORY_HISTORY = "History";
	//for category of quickdir
	public static final String CATEGORY_QUICKDIR = "QuickDir";

	public static final String CATEGORY_RECENTFILE = "RecentFile";
	public static final String CATEGORY_NATIVEEMMC = "NativeEMMC";
	public static final String CATEGORY_EXTERNELEMMC = "ExternelEMMC";
	public static final String UPDATE_MSG = "update_msg";
	public static final String UPDATE_MAX = "update_max";
	public static final String UPDATE_VALUE = "update_value";
    public static final String UPDATE_IMAGEVIEW_LIST_SHOW_PREGRESS = "update_imageview_list_show_progress";
	public static final String UPDATE_IMAGEVIEW_LIST_OVER = "update_imageview_list_over";
	public static final String UPDATE_TRANSFER_DONE = "update_transfer_done";
	public static final String UPDATE_MAX_NUM = "update_max_num";
	public static final String SGETDOWNLOADPATHACTION = "com.lenovo.filebrowser.DOWNLOAD_LOCATION";
	public static final String SENTERSPECIFICPATHACTION = "com.lenovo.filebrowser.ENTER_SPECIFICPATH";
	public static final String SGETFILEACTION = "com.lenovo.filebrowser.ADD_FILE";
	public static final String SFILEBROWSERFILEDIR = "FileBrowser";
	public static final String SFILEBROWSEREXTRANAME = "download path";
	public static final String SFILEBROWSEREXTRAPATHNAME = "file_path";
	public static final int SFILEPATHMAXLEN = 255;
	public static final String sFILEBROWSER_PACKAGEWHITE = "lenovotest";
	//add for intent broadcast
	public static final String SFILEBROWSERPRIVATEMODECHANGE = "com.lenovo.security.CHANGE_PRIVATE_MODE";

//if the total file size(icon) less than the value we don't show wait dialog
	public static final int sizeNeedWaitDialog = 1500;
	public static final int sizeApkNeedWaitDialog = 50;
	public static final String UPDATE_OVER = "update_over";
	public static final String UPDATE_LIST_OVER = "update_listover";
	public static final String UPDATE_GETSIZE_OVER = "update_getsizeover";
	public static final String UPDATE_GENERATIONINFO_OVER = "update_generationinfoover";

	//update category media
	public static final String UPDATE_CATEGORY_MEIDA = "update_category_media";
	public static final String UPDATE_CATEGORY_RECENT_MEIDA = "update_category_recent_media";
	public static final String UPDATE_CURRENT_NUM = "update_current_num";
	public static final String UPDATE_CURRENT_SIZE = "update_current_SIZE";
	public static final String UPDATE_CURRENT_MAX_SIZE = "update_current_max_size";

	//update unzip function
	public static final String UPDATEUNZIPFUNLIST_OVER = "update_unzipfunlistover";
	public static final String UPDATEUNZIPFUNOPEN_OVER = "update_unzipfunopentover";
	public static final String UPDATEUNZIPFUNOPEN_FAILED = "update_unzipfunopentfailed";
	public static final String UPDATEUNZIPFUNSUB_OVER = "update_unzipfunsubtover";
	public static final String UPDATEUNZIP_OVER = "update_unzipover";
	public static final String UPDATEUNZIP_FAIL = "update_unzipFail";
	//update zip function
	public static final String UPDATEZIP_SUCCESS = "update_zipSuccess";
	public static final String UPDATEZIP_FAIL = "update_zipFail";

	public static final String UPDATE_SORT_OVER = "update_sort_over";
	public static final String UPDATE_SEARCHSIMPLE_OVER = "update_searchsimpleover";
	public static final String UPDATE_DIRLIST = "update_dirlist";
	public static final String UPDATE_RENAME_SCAN_OVER = "update_rename_scan_over";
	public static final String UPDATE_LIST_DIR_SIZE = "update_list_dir_size";
	public static final String UPDATE_LIST_DIR_SIZE_OVER = "update_list_dir_list_over";
	public static final String UPDATE_LIST_SHOW_DIR_SIZE_OVER = "update_list_show_dir_list_over";
    public static final String UPDATE_ENTER_PATH = "update_enter_path";
	public static final String HANDLER_SET_WALLPAPER = "set_wallpaper";

    public static final String UNZIP_ALERT = "unzip_alert";
	public static final String UNZIP_ITEM = "unzip_item";
    public static final String COPY_ALERT = "copy_alert";
	public static final String COPY_ERROR = "copy_error";
	public static final String COPY_ERROR_SUBDIR = "copy_error_subdir";
	public static final String COPY_FILE_NOT_EXIST_ERROR = "copy_file_not_exist_error";
    public static final String COPY_FILENAME_TOOLONG = "copy_filename_toolong";
	public static final String NO_ENOUGHMEMEORY = "no_enoughmemory";
//IS_CUT:set when copy/cut files/folders;used for UPDATE_DIRLIST
public static final String IS_CUT = "is_cut";

	public static final String RENAME_FILEPATH = "rename_filepath";
	public static final String ZIP_FILEPATH = "zip_filepath";
	public static final String OPEN_ZIP_FILEPATH = "open_zip_filepath";
	public static final String BROWSER_FILEPATH = "browser_filepath";
	public static final String SET_CLIPBOARDLIST = "set_clipboardlist";

    public static final String SFILEBROWSERSCANNERFINISHED = "FileBrowser_scanner_finished";
    public static final String SFILEBROWSERUPDATEPIC = "FileBrowser_update_pic";
    public static final String SFILEBROWSERSELECTPATH = "select_path";
    public static final String UNDERLINE = "_";
    public static final int requestCodeOpenUnzipFile = 1;//open unzip by default application to go system
    public static final int requestCodeSetting = 2;//setting page
    public static final String GROUP_TITLE_MARGIN = "  ";

	public static final int resultCodeOpenDir = 10002;
    public static final int resultCodeOpenZipFile = 10003;
    public static final int resultCodeDoZipFile = 10004;
    public static final int resultCodeDoUnZipFile = 10005;
    public static final int resultCodeToPaste = 10006;
    public static final int resultCodeRename = 10007;
    public static final int requestCodeViewPicture = 10008;
    public static final int RESULT_CODE_SEARCH_DELETE = 10009;//delete,should refresh search result

    public static final int OPTIONIDWALLPAPER = 18;
    public static final int OPTIONIDSLIDERVIEW = 19;
    public static final int OPTIONIDDELETE = 8;
    public static final int OPTIONIDCOPY = 9;
    public static final int OPTIONIDCUT = 10;
    public static final int OPTIONIDFILESHARE = 12;
    public static final int OPTIONIDADDSHORTCUT = 133;
    public static final int OPTIONIDRENAME = 14;
    public static final int OPTIONIDDETAIL = 15;
    public static final int OPTIONIDZIP = 16;

    public static final String FILE_FILTER_PRE = "file_filter_pre";
    public static final String FILE_FILTER_KEY = "file_filter_key";
	public static final String FILE_STORAGE_PAGE_NUM = "file_storage_page_num";

	public static final String STORAGESD1 = "/mnt/sdcard";
	public static final String STORAGESD2 = "/mnt/sdcard2";

    public static boolean bTest = false;
    public static boolean sBFUSEPROJECT = false;
//support show lenovofolder for test.
    public static String sLENOVOFOLDER = "lenovofolder";

    public static String sROOTFOLDER = null;
    public static String sROOTFOLDER2 = null;
    public static String sROOTOTGPATH = null;
    public static String sROOTOTGPATH2 = null;
	public static String sDATEFORMATSTRING = "yyyy-MM-dd HH:mm";
    public static int mMAXWIDTH = 480;
	public static boolean bISCANCONNECTNET = false;//whether can connect net
	/**
	 * These Util checks run once, when the class is first loaded, not on each read.
	 */
	public static boolean bHASMEDIASTOREFILENAME = Util.bIsHasFileName();
	public final static boolean bISPAD = Util.isPad();
	public static boolean bISPASTECATEGORYFILE = false;

	public static boolean bISGETCONTENT = false;//whether to get content
	public static boolean bISGETDOWNLOADPATH = false;//whether to set download path
	public static boolean bBABPass = Util.isBQBPass();//whether Bab passed
	//add for private mode
	public final static String PRIVATE_PREF = "private_mode_pref";
	public final static String KEY_MODE = "private_mode_pattern";
	public static int iPrivateMode = 0; //0:PRIVATE_MODE_PATTERN_NONE
	//1:PRIVATE_MODE_PATTERN_SYSTEM   2:PRIVATE_MODE_PATTERN_PRIVATE
	public static int PRIVATE_MODE_PATTERN_NONE = 0;
	public static int PRIVATE_MODE_PATTERN_SYSTEM = 1;
	public static int PRIVATE_MODE_PATTERN_PRIVATE = 2;
	public final static String PRIVATE_FILE_EXT = ".prvm";

	public static boolean isCategoryToDetail = false;
	public static String zipListPath = "";
	public static String sFileHighLightPath = "";

	public static boolean isKeyHomeToDesk = false;

    public final static int SRECENTSIZE = 50;//save size of recent file
    public final static String temporaryDirPath
    = Environment.getExternalStorageDirectory() + "/.FileBrowser/";
    public final static int SUBDIRBTNTOTEL = 7;//the subdir button to the tel of screen

    public static FileSharedPreference mSETTING = null;
    /**
     * Plain static lists shared by every screen; a change made on one screen is seen by all the
     * others.
     */
    public static List<ListItem> mSELFILELIST = new ArrayList<>();//saved for OPTIONIDDELETE
    //saved for OPTIONIDDELETE,unchecked:position
	public static List<Integer> mSELFILEPOS = new ArrayList<>();
    public static List<ListItem> mCLIPBOARDLIST = new ArrayList<>();//saved for cut and copy

    public static FBInstallAppInfo mFBINSTALLAPPINFO;
    public static boolean bISCUT = false;//set when copy/cut files/folders;used for UPDATE_DIRLIST

    public static int imgWidth = 0;
	public static int imgWidthSmall = 0;
	/**
	 * Parallel to quickDirLabel: the entry at index i is labelled by quickDirLabel[i], so adding
	 * or reordering a folder means changing both arrays together.
	 */
	public static final String[]  quickDirString = {
			"Download","DCIM","Audio","Bluetooth","Contact"
	};
	public static final int[] quickDirLabel = {
			R.string.File_MyDownloads,
			R.string.File_MyDCIM,
			R.string.File_MyAudios,
			R.string.File_MyBluetooth,
			R.string.File_MyContacts
	};

    public enum fTypeMode {
        FB_CATEGORY,
        FB_CARD,
		FB_CARD2,
		FB_OTG1,
		FB_OTG2,
		FB_KEYTRANSFER,
		FB_FTP,
		FB_NET,
		FB_STORAGEINFO,
		FB_GLOBALSEARCH,
        FB_QUIT,
        FB_SETTING,
		FB_RECENTFILE,
		FB_IMAGE,
		FB_MUSIC,
		FB_VIDEO,
		FB_COMPRESS,
		FB_APP,
		FB_DOC,
		FB_BOOKMARK,
		FB_HISTORY,
		FB_OTHER,
		FB_HOME,
		FB_QUICK,
		FB_TOOLS,
		FB_NULL;

		/**
		 * Maps a stored ordinal back to its constant, for example 0 to FB_CATEGORY and 25 to
		 * FB_NULL. Anything outside 0..25 throws IndexOutOfBoundsException. Reordering the
		 * constants changes what saved ordinals mean.
		 */
		public static fTypeMode valueOf(int ordinal) {
			if (ordinal < 0 || ordinal >= values().length) {
				throw new IndexOutOfBoundsException("Invalid ordinal");
			}
			return values()[ordinal];
		}
    }

	public enum fbOpeMode {
		OPE_COPY,
		OPE_CUT,
		OPE_ZIP,
		OPE_CLEANMODE,
		OPE_UNZIP,
		OPE_DETAIL,
		OPE_ZIPLIST
	}


	public enum fbMode {
		FB_HOME,
		FB_MUSIC,
		FB_IMAGE,
		FB_VIDEO,
		FB_DOC,
		FB_APP,
		FB_COMPRESS
	}
	/**
	 * Pairs a loaded large image with its path; bBadImage marks an image recorded as unusable.
	 */
	public static final class largePicCacheHolder {
		public Drawable drawable;
		public String imagePath;
		public boolean bBadImage;
	}
    
	/**
	 * One cached entry per app or file, holding its icon, label, package and version data; bUsed
	 * and bDel are flags the callers keep.
	 */
	public static final class cacheHolder {
		public Drawable drawable;
        public String packageName;
		public String text;
		public boolean bUsed = false;
		public boolean bDel = false;
		public String mimeType = "";
        public int versionCode;
        public String versionName;
    }
	
	/**
	 * Grid cells take a third of the screen width minus twice the item padding. For example, a
	 * 1080-pixel screen with 10-pixel padding gives 360 − 20 = 340. getDimension returns pixels as
	 * a float, and the int cast truncates it.
	 */
	public static void calculateImgWidth(Context  mContext) {
		DisplayMetrics dm = new DisplayMetrics();  
		((WindowManager) (mContext.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getMetrics(dm);  
		int w_screen = dm.widthPixels;
		FileGlobal.imgWidth= w_screen/3 - (int)mContext.getResources().getDimension(R.dimen.gridview_pading_left)*2;//this is the padding of item in the grid
		FileGlobal.imgWidthSmall = w_screen/3 - (int)mContext.getResources().getDimension(R.dimen.gridview_selected_left)*2;
	}

	/**
	 * resSize counts the live newInstance calls. The map is built only while the count is at or
	 * below zero, so later callers share the existing map.
	 */
	public static class QuickDirMapFactory {
		private static int resSize = 0;
		private static HashMap<String, String> mQuickDirMap = null; 
		public static void newInstance(Context mContext) {
			if (resSize <= 0) {
				mQuickDirMap = new HashMap<String, String>();
				int itemsSize = quickDirString.length;
				boolean bSupportBT = Util.bSupportBlueTooth();
				for (int i = 0; i < itemsSize; i++) {
					// Bluetooth is left out when the device lacks it. The five entries then shrink
					// to four, and getQuickDirMap has no "Bluetooth" key.
					if (bSupportBT || !quickDirString[i].equals("Bluetooth")) {
						mQuickDirMap.put(quickDirString[i], mContext.getString(quickDirLabel[i]));
					}
				}
			}
			resSize++;
		}

		/**
		 * Null before the first newInstance and again after freeCache has brought the count back
		 * to zero.
		 */
		public static HashMap<String, String> getQuickDirMap() {
			return mQuickDirMap;
		}

		public static void freeCache() {
			resSize--;
			if (resSize == 0) {
				if (mQuickDirMap != null) {
					mQuickDirMap = null;
				}
			}
		}
	}
	/**
	 * Reference-counted holder for the shared mSETTING preference store, following the same
	 * pattern as QuickDirMapFactory.
	 */
	public static class SettingFactory {
		private static int resSize = 0;
		public static void newInstance(Context mContext) {
			// A store already in mSETTING, however it was set, is reused instead of being
			// replaced.
			if (mSETTING == null) {
				mSETTING = new FileSharedPreference(mContext);
			}
			resSize++;
		}
		
		public static FileSharedPreference getSetting() {
			return mSETTING;
		}
		
		public static void freeCache() {
			resSize--;
			if (resSize == 0) {
				// mSETTING is public, so clearing it here also clears it for any code that reads
				// the field directly.
				if (mSETTING != null) {
					mSETTING = null;
				}			
			}
		}
	}	
	
	/**
	 * Reference-counted holder for mFBINSTALLAPPINFO. Unlike the other factories, it asks the
	 * object to free its own cache before dropping it.
	 */
	public static class FBInstallAppInfoFactory {
		private static int resSize = 0;
		public static void newInstance(Context mContext) {
			if (mFBINSTALLAPPINFO == null) {
				mFBINSTALLAPPINFO = new FBInstallAppInfo(mContext);
			}
			resSize++;
		}
		
		public static FBInstallAppInfo getFBInstallAppInfo() {
			return mFBINSTALLAPPINFO;
		}
		
		public static void freeCache() {
			resSize--;
			if (resSize == 0) {
				if (mFBINSTALLAPPINFO != null) {
					// The object releases its internal cache before the shared reference is
					// cleared; once the reference is gone it could not be reached to do so.
					mFBINSTALLAPPINFO.freeCache();
					mFBINSTALLAPPINFO = null;
				}			
			}
		}
	}
    /**
     * Maps each third-party component name shown to the user to the name of its license text. An
     * anonymous HashMap subclass fills the map in an instance initializer.
     */
    public static final Map<String, String> LICENSE_MAP = new HashMap<String, String>() {
		{
			put("Apache MINA Core version 2.0.4","LICENSE_for_Apache_MINA_Core_version_2.0.4");
			put("Apache FtpServer Parent version 1.0.6","LICENSE_for_Apache_FtpServer_Parent_version_1.0.6");
			put("PinnedHeaderListView.java","LICENSE_for_PinnedHeaderListView.java");
			put("StickyGridHeaders","LICENSE_for_StickyGridHeaders");
			put("DiskLruCache.java","LICENSE_for_DiskLruCache.java");
			put("Apache log4j - 1.2.14","LICENSE_for_Apache_log4j_1.2.14");
			put("MPAndroidChart version 2.1.6","LICENSE_for_mpandroidchartlibrary_2.1.6");
			put("Android Compatibility Library v4","LICENSE_for_android_support_v4");
			// A single key can hold two components separated by a newline, and both share one
			// license entry.
			put("slf4j-api-1.5.2.jar\nslf4j-log4j12-1.5.2.jar","LICENSE_for_slf4j_api_1.5.2_and_slf4j_log4j12_1.5.2");
			put("Zip4j version 1.3.2","LICENSE_for_zip4j_1.3.2");
			put("PhotoView version 1.2.4","LICENSE_for_PhotoView_1.2.4");
			put("Glide version 3.6.1","LICENSE_for_glide_3.6.1");
			put("Libaums version 0.5.5","LICENSE_for_libaums_0.5.5");
		}
	};
}
