/*
 * Runs the file browser's main screen: three tabbed fragments for categories, recent files and
 * local storage, a navigation drawer of storage filters and OTG devices, and background workers
 * that count files per category. onCreate builds the views, fragments and mHandler, then shows the
 * CTA declaration or asks for storage permissions. The first onStart posts initResRunnable, which
 * starts every category worker and the storage watchers. Media, mount, volume, OTG and local
 * broadcasts funnel into prepareUpdateDb, a debounced rescan, and into refreshNavigation and
 * disposeMountState. Requests to open a path go through startFromPath, then onHomeListSelected,
 * then updateDetailFragment.
 */
package com.lenovo.FileBrowser.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Message;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.lenovo.FileBrowser.FileHintForSdRootSelect;
import com.lenovo.FileBrowser.IntentUtils;
import com.lenovo.FileBrowser.Local.FileLocalDetailFragment;
import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.category.FileCategoryDetailFragment;
import com.lenovo.FileBrowser.globalSearch.FileGlobalSearchActivity;
import com.lenovo.FileBrowser.recent.FileRecentListFragment;
import com.lenovo.FileBrowser.recent.InitCategoryRecentWorker;
import com.lenovo.FileBrowser.setting.FileSettingActivity;
import com.lenovo.FileBrowser.storageInfo.FileBrowserStorageInfoActivity;
import com.lenovo.categorybrowser.CategoryWorkerFactory;
import com.lenovo.categorybrowser.HomeListItem;
import com.lenovo.categorybrowser.InitCategoryWorker;
import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.models.ImageModel;
import com.lenovo.common.models.MediaStoreModel;
import com.lenovo.common.models.OtgModel;
import com.lenovo.common.ui.BaseFragment;
import com.lenovo.common.util.FBProgressDialog;
import com.lenovo.common.util.FileBrowserIcon;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileOperation;
import com.lenovo.common.util.FilePathManager;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.FileUtil;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.MountPointManager;
import com.lenovo.common.util.MountReceiver;
import com.lenovo.common.util.Util;
import com.lenovo.ftp.FTPActivity;
import com.lenovo.keytransfer.activity.FilekeytransferMainActivity;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgFileStore;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgBrocastRegister;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgFileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lenovo.support.design.widget.AppBarLayout;
import lenovo.support.design.widget.FloatingActionButton;
import lenovo.support.design.widget.NavigationView;
import lenovo.support.design.widget.TabLayout;
import lenovo.support.v4.widget.DrawerLayout;
import lenovo.support.v7.app.ActionBarDrawerToggle;
import lenovo.support.v7.view.ViewPager;

/**
 * The activity is also the callback target for its fragments (FileBrowserInterface) and for card
 * mount events (MountListener), so it holds the fragment references and routes navigation, mode
 * changes and refreshes between them.
 */
@TargetApi(23)
public class FileBrowserMain extends Activity implements BaseFragment.FileBrowserInterface, MountReceiver.MountListener {
    private static final String TAG = "FileBrowser";
    /**
     * Mode of the content being shown. onActivityResult reads it after settings close to decide
     * which list to reload, and OnBackToHomeList compares it with FB_GLOBALSEARCH.
     */
    public FileGlobal.fTypeMode mMode = FileGlobal.fTypeMode.FB_CATEGORY;
    /**
     * Mode read back from saved state in onCreate. onRestoreHandle reopens it by mode, or by
     * mRestorePath when it is a card mode.
     */
    public FileGlobal.fTypeMode mModeRestore = FileGlobal.fTypeMode.FB_DOC;
    private String mRestorePath = null;
    /**
     * Starting folder for the download-location pick. It stays null unless the intent's path has a
     * known mount root and exists (see getInitialDownloadPath).
     */
    public String mDownloadPath = null;
    /**
     * Path from the "select_path" extra. onStartToDetailFileHandle opens it when no uri or
     * download path takes priority.
     */
    private String mSelFilePath = null;
    /**
     * Folder from the "file_path" extra of an enter-specific-path intent. It becomes the parent
     * folder when the extra names a file.
     */
    private String mEnterSpecFilePath = null;
    private MediaContentObserver mMediaContentObserver = null;
    private FileCategoryDetailFragment mFileCategoryDetailFragment = null;
    private FileRecentListFragment mFileRecentListFragment = null;
    private FileLocalDetailFragment mFileLocalDetailFragment = null;
    private FileHintForSdRootSelect mFileHintForSdRootSelect = null;
    /**
     * One worker slot per category, indexed by mode ordinal minus FB_RECENTFILE's ordinal. Slot 0
     * is the recent-files worker. The array is also the lock for every read and write of its
     * slots, so it must be created in initCom before any update runs.
     */
    private InitCategoryWorker[] mCategoryWorker = null;

    /**
     * Main-thread handler created in initCom. It runs the delayed runnables and receives the
     * workers' result messages, so it must exist before onStart or any prepareUpdateDb call.
     */
    private Handler mHandler = null;

    private static final String FILE_CLEAN_EXTRA = "state";
    private static final String FILE_CLEAN_ACTION = "com.lenovo.security.FILE_CLEAN_ACTION";
    private BroadcastReceiver mReceiver = null;
    private MountReceiver mMountReceiver = null;
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Set in onDestroy so worker messages that arrive late are ignored by mHandler.
     */
    private boolean bIsDestroyed = false;
    /**
     * Makes onStart post initResRunnable only the first time, not on every return to the
     * foreground.
     */
    private boolean bIsStarted = false;
    /**
     * True when no saved folder needs restoring. onConfigurationChanged re-checks storage on
     * rotation only while this is true.
     */
    public boolean bIsInMainView = false;
    /**
     * Set by processExtraData when the intent asks to open a path. onResume consumes it once to
     * switch to the local tab and navigate.
     */
    private boolean bIsStartDetailFile = false;
    private boolean bIsRestoreState = false;
    /**
     * Set for a view intent so onResume posts onStartToDetailFileHandle once, which then opens
     * mBaseUri.
     */
    private boolean bIsActionView = false;
    private Uri mBaseUri = null;
    private String mBaseMimeType = null;
    /**
     * The two deny flags are filled from the permission result. A cancelled return from the
     * permission hint screen finishes the activity according to them.
     */
    private boolean mIsDenyInternetAccess = false;
    private boolean mIsDenyStorageAccess = false;

    final String AUTHORITY = "com.android.packageinstaller.CommonProvider";
    final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/SetPermission");
    final String PACKAGE_NAME = "package_name";
    final String PERMISSIONS = "PERMISSIONS";

    /**
     * Three request codes for startActivityForResult and requestPermissions. Each one is routed by
     * value in onActivityResult or onRequestPermissionsResult, so they must stay distinct from
     * FileGlobal's and FileHintForSdRootSelect's codes.
     */
    private static final int DIRECTORY_CHOOSE_REQ_CODE = 42;
    private static final int REQUEST_CODE_PERMISSIONS = 2;
    private static final int REQUEST_CODE_PERMISSIONS_FROM_SAFE_CENTER = 3;

    /**
     * True once the app-details dialog has been shown. onStart then either shows it again while
     * permissions are still missing, or rescans and clears the flag once they are granted.
     */
    private boolean isShowing = false;
    /**
     * Preferences for the drawer filters, opened lazily on the first toggle in updatePrefenceData.
     */
    private SharedPreferences sp = null;
    /**
     * Tab indices. They must match the order the fragments are added in setupViewPager, because
     * every check of getCurrentItem compares against them.
     */
    private static final int TAB_CATEGORY = 0;
    private static final int TAB_RECENT = 1;
    private static final int TAB_LOCAL = 2;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private FragmentAdapter adapter;
    private FloatingActionButton fab;
    /**
     * Drawer filter items from FileFilterUtil. The click handler and refreshNavigation read index
     * 0 as internal storage, 1 as the external card and 2 as OTG.
     */
    private List<HomeListItem> mData = null;
    private RelativeLayout nativeRl;
    private CheckBox nativeCb;
    private TextView nativeTv;
    private ImageView nativeIm;
    private RelativeLayout extendRl;
    private CheckBox extendCb;
    private TextView extendTv;
    private ImageView extendIm;
    private RelativeLayout otgRl;
    private CheckBox otgCb;
    private TextView otgTv;
    private ImageView otgIm;
    private LinearLayout mOtgLl;

    private NavigationView mNavigationView;
    private RelativeLayout storageInfoLl;
    private RelativeLayout keyTransferLl;
    private RelativeLayout ftpLl;
    private RelativeLayout settingLl;
    private DrawerLayout mDrawerLayout;

    private Locale mLocale;
    private float mFontScale;
    private StorageManager mStorageManager;
    private OtgBrocastRegister mOtgReceiverRegister;
    /**
     * Time of the last handled back press. A second press within 200 ms is swallowed by onKeyUp.
     */
    private long firstClick;

    /**
     * One listener for every drawer row, told apart by view id. A storage row only toggles when
     * its item exists; otherwise the row is greyed and disabled.
     */
    private View.OnClickListener mSlideMenuListner = new View.OnClickListener() {

        public void onClick(View v) {
            CheckBox otgItemCb = null;
            TextView otgdeviceTv = null;
            ImageView otgdeviceIv = null;
            String key;
            switch (v.getId()) {
                case R.id.native_rl:
                    if (mData != null && mData.size() > 0) {
                        HomeListItem nativeItem = mData.get(0);
                        if(nativeItem.isExist()){
                        nativeRl.setEnabled(true);
                        // The model item and its checkbox are flipped together, then saved under
                        // "file_filter_key" plus the item's mode. Closing the drawer fires
                        // onDrawerClosed, which marks every category dirty and schedules a rescan,
                        // so the filter change shows in the counts.
                        nativeItem.setSeleted(!nativeItem.isSeleted());
                        nativeCb.setChecked(!nativeCb.isChecked());
                        key = "file_filter_key" + nativeItem.getMode();
                        updatePrefenceData(key, nativeItem.isSeleted());
                        nativeTv.setTextColor(Color.BLACK);
                        nativeTv.setAlpha(0.87f);
                        nativeIm.setAlpha(0.54f);
                        mDrawerLayout.closeDrawer(mNavigationView);
                        }else{
                            nativeRl.setEnabled(false);
                            nativeTv.setTextColor(Color.parseColor("#4B000000"));
                            nativeIm.setAlpha(0.38f);
                        }
                    }
                    break;
                case R.id.extend_rl:
                    if (mData != null && mData.size() > 1) {
                        HomeListItem extendItem = mData.get(1);
                        if(extendItem.isExist()){
                        extendRl.setEnabled(true);
                        extendItem.setSeleted(!extendItem.isSeleted());
                        extendCb.setChecked(!extendCb.isChecked());
                        key = "file_filter_key" + extendItem.getMode();
                        updatePrefenceData(key, extendItem.isSeleted());
                        extendTv.setTextColor(Color.BLACK);
                        extendTv.setAlpha(0.87f);
                        extendIm.setImageTintList(ContextCompat.getColorStateList(FileBrowserMain.this,R.drawable.sidebar_storage_image_unselect));
                        extendIm.setAlpha(0.54f);
                        mDrawerLayout.closeDrawer(mNavigationView);
                        }else{
                            extendRl.setEnabled(false);
                            extendTv.setTextColor(Color.parseColor("#4B000000"));
                            extendIm.setAlpha(0.38f);
                        }
                    }
                    break;
                case R.id.otg_rl:
                    if (mData != null && mData.size() > 2) {
                        HomeListItem otgItem = mData.get(2);
                        if(otgItem.isExist()){
                        otgRl.setEnabled(true);
                        otgItem.setSeleted(!otgItem.isSeleted());
                        otgCb.setChecked(!otgCb.isChecked());
                        key = "file_filter_key" + otgItem.getMode();
                        updatePrefenceData(key, otgItem.isSeleted());
                        otgTv.setTextColor(Color.BLACK);
                        otgTv.setAlpha(0.87f);
                        otgIm.setAlpha(0.54f);
                        }else{
                            otgRl.setEnabled(false);
                            otgTv.setTextColor(Color.parseColor("#4B000000"));
                            otgIm.setAlpha(0.38f);
                        }
                    }
                    break;
                // A per-device OTG row. Its tag holds the device root path that refreshNavigation
                // set. The checkbox changes only for a device that has permission and is
                // initialized.
                case R.id.otg_item_ll:
                    otgItemCb = (CheckBox) v.findViewById(R.id.otg_cb);
                    otgdeviceTv  = (TextView) v.findViewById(R.id.otg_tv);
                    otgdeviceIv = (ImageView) v.findViewById(R.id.otg_im);
                    String otgRootPath = v.getTag().toString();
                    IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(FileBrowserMain.this, 0);
                    IOtgDevice otgDevice = otgManager.getOtgDeviceByRootPath(otgRootPath);
                    if (otgDevice == null) {
                        return;
                    }
                    if (otgManager.hasPermission(otgDevice) && otgManager.isInitialized(otgDevice)) {
                        otgItemCb.setChecked(!otgItemCb.isChecked());
                         mDrawerLayout.closeDrawer(mNavigationView);
                        // Checked means the device's files are shown: handleOtgCheckboxClick
                        // removes the path from the OTG hide list, and unchecked adds it.
                        handleOtgCheckboxClick(v.getTag().toString(), otgItemCb.isChecked());
                    } else {
                        // Without access, USB permission is requested and the box is left
                        // unchecked. A grant comes back through onUsbGrantedPermission in
                        // registerOtgReceiver.
                        otgManager.requestPermission(otgDevice);
                        otgItemCb.setChecked(false);
                    }
                    break;
                case R.id.storageinfo_ll:
                    Intent intent = new Intent(FileBrowserMain.this, FileBrowserStorageInfoActivity.class);
                    startActivity(intent);
                    mDrawerLayout.closeDrawer(mNavigationView);
                break;
                case R.id.keytransfer_ll:
                    // Key transfer needs internal storage and somewhere to receive. With no
                    // internal path the click does nothing; with no receiving storage a toast
                    // explains why.
                    String nativelPath = Util.getNativeSdCardPath(FileBrowserMain.this);
                    if (TextUtils.isEmpty(nativelPath)) {
                        return;
                    }
                    if (!Util.hasReceivableStorage(FileBrowserMain.this)) {
                        Util.ToastFactory.getToast(FileBrowserMain.this, R.string.File_NoExternalStorage);
                        return;
                    }
                    Class<?> className = FilekeytransferMainActivity.class;
                    intent = new Intent(FileBrowserMain.this, className);
                    startActivity(intent);
                    mDrawerLayout.closeDrawer(mNavigationView);
                    break;
                case R.id.ftp_ll:
                    intent = new Intent(FileBrowserMain.this,FTPActivity.class);
                    startActivity(intent);
                    mDrawerLayout.closeDrawer(mNavigationView);
                    break;
                case R.id.setting_ll:
                    intent = new Intent(FileBrowserMain.this,FileSettingActivity.class);
                    intent.putExtra("from", true);
                    // Request code requestCodeSetting makes onActivityResult reload the current
                    // list after settings close.
                    startActivityForResult(intent, FileGlobal.requestCodeSetting);
                    mDrawerLayout.closeDrawer(mNavigationView);
                    break;
                default:
                    break;

            }
        }

    };

    /**
     * Switching tabs first takes all three fragments out of selection mode, so a multi-selection
     * never carries over to another tab.
     */
    private ViewPager.OnPageChangeListener OnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int indexTabSelected) {
            if (mFileCategoryDetailFragment != null) {
                mFileCategoryDetailFragment.outSelMode();
                mFileCategoryDetailFragment.hideMenuSearch();
            }
            if (mFileRecentListFragment != null) {
                mFileRecentListFragment.outSelMode();
            }
            if (mFileLocalDetailFragment != null) {
                mFileLocalDetailFragment.outSelMode();
            }
            // The highlight path is kept only for the local tab, where refreshHighLightItem uses
            // it.
            if (indexTabSelected != TAB_LOCAL) {
                FileGlobal.sFileHighLightPath = "";
            }

            switch (indexTabSelected) {
                case TAB_CATEGORY:
                    if (mFileCategoryDetailFragment != null) {
                        mFileCategoryDetailFragment.updateActionBarTitle();
                        // The category list is reloaded only when it shows a category below its
                        // root.
                        if (!mFileCategoryDetailFragment.isLocalRoot()) {
                            mFileCategoryDetailFragment.updataFileList(mFileCategoryDetailFragment.getTypeMode());
                        }
                    }
                    fab.transitionShow(R.drawable.ic_search_white_24dp);
                    break;
                case TAB_RECENT:
                    if (mFileRecentListFragment != null) {
                        mFileRecentListFragment.updateActionBarTitle();
                    }
                    fab.transitionShow(R.drawable.ic_search_white_24dp);
                    break;
                case TAB_LOCAL:
                    // Without write permission the local tab asks for it and stops here. The break
                    // also skips the fab update below.
                    if (!Util.hasManifestWriteStoragePermission(FileBrowserMain.this)) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_CODE_PERMISSIONS);
                        break;
                    } else {
                        if (mFileLocalDetailFragment != null) {
                            mFileLocalDetailFragment.updateActionBarTitle();
                            mFileLocalDetailFragment.refreshHighLightItem();
                            boolean needInitLocalEnterPath = false;
                            String externalPath = Util.getExternelSdCardPath(FileBrowserMain.this);
                            OtgModel otgModel = new OtgModel(FileBrowserMain.this);
                            IOtgDevice[] otgDevices = otgModel.getOtgDevices();
                            // With neither an external card nor an OTG device there is nothing
                            // else to choose, so the tab goes straight into internal storage.
                            if (TextUtils.isEmpty(externalPath) && (otgDevices == null || otgDevices.length == 0)) {
                                needInitLocalEnterPath = true;
                            }
                            if (needInitLocalEnterPath) {
                                mFileLocalDetailFragment.enterInternalStorage();
                            }
                        }
                    }
                    fab.transitionShow(R.drawable.ic_search_white_24dp);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

    };

    /**
     * The toolbar home button opens the drawer at the root of the category or local tab, and
     * always on the recent tab. Below a root it moves the current tab's list up one folder
     * instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Util.hideInputKeyboard(FileBrowserMain.this);

        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                int mCurrentItem = mViewPager.getCurrentItem();
                if (mCurrentItem == TAB_RECENT || (mCurrentItem == TAB_CATEGORY && mFileCategoryDetailFragment.isLocalRoot())
                        || (mCurrentItem == TAB_LOCAL && mFileLocalDetailFragment.isLocalRoot())) {
                    mDrawerLayout.openDrawer(Gravity.START);
                    break;
                }
                if (mFileLocalDetailFragment != null && mCurrentItem == TAB_LOCAL) {
                    mFileLocalDetailFragment.upLevel();
                }
                if (mFileCategoryDetailFragment != null && mCurrentItem == TAB_CATEGORY) {
                    mFileCategoryDetailFragment.upLevel();
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }


    /**
     * True when some installed activity handles the revoke-permissions hint action.
     * onRequestPermissionsResult uses it to choose that screen over the app-details dialog.
     */
    private boolean isSafeCenterSupportPermissionHint() {
        Intent intent = new Intent("lenovo.security.action.SHOW_REVOKE_PERMISSIONS_HINT");
        boolean enable = (getPackageManager().resolveActivity(intent, 0) != null);
        return enable;
    }

    /**
     * Only REQUEST_CODE_PERMISSIONS is handled here. An empty result, as after an interrupted
     * request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS: {
                if (grantResults == null || grantResults.length <= 0) {
                    break;
                }
                List<String> mlist=new ArrayList<String>();
                for(int i=0;i<grantResults.length;i++){
                   if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // A granted entry schedules a rescan and ends the loop, so entries after it
                    // are not examined.
                    prepareUpdateDb();
                    break;
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if(permissions[i].equals(Manifest.permission.INTERNET)){
                        mIsDenyInternetAccess = true;
                    }
                    if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        mIsDenyStorageAccess = true;
                    }
                    mlist.add(permissions[i]);
                }
                }
                // Any denied permissions collected above are shown on the hint screen, which
                // returns REQUEST_CODE_PERMISSIONS_FROM_SAFE_CENTER, or else the app-details
                // dialog explains how to grant them.
                if(mlist.size()>0){
                        if (isSafeCenterSupportPermissionHint()) {
                            Intent intent = new Intent("lenovo.security.action.SHOW_REVOKE_PERMISSIONS_HINT");
                            intent.putExtra("lenovo.extra.REQUEST_PERMISSIONS_NAMES", mlist.toArray(new String[mlist.size()]));
                            startActivityForResult(intent, REQUEST_CODE_PERMISSIONS_FROM_SAFE_CENTER, null);
                        } else
                            showAppInfoIntent();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The flag stores "still show the dialog" and defaults to true, so the CTA dialog appears
     * until the user accepts with the check box ticked.
     */
    private static final String PREF_INTERNET_DIALOG_IS_SHOWED = "PREF_INTERNET_DIALOG_IS_SHOWED";
    private boolean isNeedShowCtaDialog() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_INTERNET_DIALOG_IS_SHOWED, true);
    }
    private void setNeedShowCtaDialog(boolean show) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_INTERNET_DIALOG_IS_SHOWED, show);
        // commit writes synchronously, so the choice is saved before needPermission runs in the
        // same click.
        editor.commit();
    }
    /**
     * Returns true when the declaration dialog was shown. onCreate then skips its own
     * needPermission call because the accept button makes it. The dialog can't be cancelled, and
     * declining finishes the activity.
     */
    private boolean ctaDeclaration() {
        boolean needDecalaration = false;
        if (!Util.isRowProject() && isNeedShowCtaDialog()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.cta_alert_dialog, null);
            builder.setView(layout);
            final CheckBox cb = (CheckBox) layout.findViewById(R.id.check);
            builder.setTitle(getApplicationInfo().loadLabel(getPackageManager()));
            builder.setIcon(getApplicationInfo().loadIcon(getPackageManager()));
            StringBuffer permissionNames = new StringBuffer();
            NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
            // NFC is listed among the declared permissions only on devices that report an NFC
            // adapter. The two storage names always follow.
            if (nfcManager != null) {
                NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
                if (nfcAdapter != null) {
                    permissionNames.append(getString(R.string.cta_declaration_permission_nfc)).append(", ");
                }
            }
            permissionNames.append(getString(R.string.cta_declaration_permission_read_storage))
                    .append(", ").append(getString(R.string.cta_declaration_permission_write_storage));
            String sInfoFormat = getString(R.string.cta_declaration_msg);
            String appName = getString(R.string.app_name);
            // The format takes the app name first and the comma-separated permission names second.
            String msg = String.format(sInfoFormat, appName, permissionNames.toString());
            TextView tvMsg = (TextView) layout.findViewById(R.id.tv_cta_message);
            if (tvMsg != null) {
                tvMsg.setText(msg);
            }
            builder.setNegativeButton(R.string.cta_declaration_btn_exit_app, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setPositiveButton(R.string.cta_declaration_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    setNeedShowCtaDialog(!cb.isChecked());
                    dialog.dismiss();
                    needPermission();
                }
            });
            builder.setCancelable(false);
            builder.show();
            needDecalaration = true;
        }
        return needDecalaration;
    }

    /**
     * Requests whichever of write and read storage is not yet granted. When both are granted, or
     * below API 23, nothing is asked.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void needPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] s = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            List<String> mlist=new ArrayList<>();
            for(int i=0;i<s.length;i++){
                int hasWriteStoragePermission = checkSelfPermission(s[i]);
                if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    mlist.add(s[i]);
                }
            }
            if(mlist.size()>0){
                requestPermissions(mlist.toArray(new String[mlist.size()]), REQUEST_CODE_PERMISSIONS);
            }
        }
    }

    /**
     * Shows a dialog sending the user to this app's system details page to grant permissions. A
     * first back press, not a key repeat, finishes the activity.
     */
    private void showAppInfoIntent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_permission_title);
        builder.setMessage(R.string.app_permission_content);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                boolean ret = false;
                if (i == KeyEvent.KEYCODE_BACK) {
                    if (keyEvent.getRepeatCount() == 0) {
                        finishActivity();
                        ret = true;
                    }
                }
                return ret;
            }
        });
        builder.setPositiveButton(R.string.app_program_info_btn, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                // The action is resolved to a concrete component before starting, and the package
                // uri selects this app's page.
                intent.setComponent(intent.resolveActivity(FileBrowserMain.this.getPackageManager()));
                Uri uri = Uri.fromParts("package", FileBrowserMain.this.getPackageName(), null);
                intent.setData(uri);
                FileBrowserMain.this.startActivity(intent);
            }
        });
        builder.show();
        // Marks the dialog as shown so onStart can re-show it or, once permissions are granted,
        // rescan.
        isShowing = true;
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Inflates the drawer header and binds its rows to mSlideMenuListner. The header's top spacer
     * is sized from the platform "status_bar_height" dimen so the header sits below the status
     * bar.
     */
    private void setSideMenuListener(NavigationView navigationView) {
        View headerView = navigationView.inflateHeaderView(R.layout.navigation_header);
        TextView tv = (TextView) headerView.findViewById(R.id.navigation_header_status_bar);
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = getResources().getDimensionPixelOffset(id);
        if (tv != null) {
            tv.setHeight(height);
        }
        nativeRl = (RelativeLayout) headerView.findViewById(R.id.native_rl);
        nativeRl.setOnClickListener(mSlideMenuListner);
        nativeTv = (TextView) headerView.findViewById(R.id.native_tv);
        nativeCb = (CheckBox) headerView.findViewById(R.id.native_cb);
        nativeIm = (ImageView) headerView.findViewById(R.id.native_im);

        extendRl = (RelativeLayout) headerView.findViewById(R.id.extend_rl);
        extendRl.setOnClickListener(mSlideMenuListner);
        extendTv = (TextView) headerView.findViewById(R.id.extend_tv);
        extendCb = (CheckBox) headerView.findViewById(R.id.extend_cb);
        extendIm = (ImageView) headerView.findViewById(R.id.extend_im);

        otgRl = (RelativeLayout) headerView.findViewById(R.id.otg_rl);
        otgRl.setOnClickListener(mSlideMenuListner);
        otgTv = (TextView) headerView.findViewById(R.id.otg_tv);
        otgCb = (CheckBox) headerView.findViewById(R.id.otg_cb);
        otgIm = (ImageView) headerView.findViewById(R.id.otg_im);
        mOtgLl = (LinearLayout) headerView.findViewById(R.id.otg_device_ll);

        storageInfoLl = (RelativeLayout) headerView.findViewById(R.id.storageinfo_ll);
        storageInfoLl.setOnClickListener(mSlideMenuListner);

        keyTransferLl = (RelativeLayout) headerView.findViewById(R.id.keytransfer_ll);
        keyTransferLl.setOnClickListener(mSlideMenuListner);

        ftpLl = (RelativeLayout) headerView.findViewById(R.id.ftp_ll);
        ftpLl.setOnClickListener(mSlideMenuListner);

        settingLl = (RelativeLayout) headerView.findViewById(R.id.setting_ll);
        settingLl.setOnClickListener(mSlideMenuListner);

        // After binding, refreshNavigation paints each row from the current filter data. It
        // returns early if any storage text or checkbox lookup came back null.
        mNavigationView.invalidate();
        refreshNavigation();
    }

    /**
     * Rebuilds the OTG device rows as blank items. refreshNavigation then fills them. The do-while
     * always adds at least one row: zero devices give one disabled row, and two devices give two
     * rows.
     */
    public void initSideBarOtgView(LinearLayout ogtLl) {
        LogUtils.d(TAG, "SideBar main - initSideBarOtgView()");
        ogtLl.removeAllViews();
        int otgNum = 0;
        IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(this, 0);
        if (otgManager != null) {
            IOtgDevice[] otgDevices = otgManager.getDetectedOtgDevices();
            if (otgDevices != null) {
                otgNum = otgDevices.length;
            }
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        int index = 0;
        do {
            View view = inflater.inflate(R.layout.navigation_header_storage_item, null);
            ogtLl.addView(view);
            index++;
        } while (index < otgNum);
    }

    /**
     * Repaints the drawer from FileFilterUtil's filter data. A storage checkbox is checked only
     * when its item both exists and is selected, so a removed card never shows as active.
     */
    private void refreshNavigation() {
        if (nativeTv == null || nativeCb == null || extendTv == null || extendCb == null
				|| otgTv == null || otgCb == null) {
            return;
        }
        mData = FileFilterUtil.getFilterData(FileBrowserMain.this);
        if (mData != null){
            HomeListItem item = mData.get(0);
            if (item.isExist()){
                nativeTv.setTextColor(Color.BLACK);
                nativeTv.setAlpha(0.87f);
                nativeIm.setAlpha(0.54f);
                nativeCb.setEnabled(true);
            } else{
                nativeTv.setTextColor(Color.parseColor("#4B000000"));
                nativeIm.setAlpha(0.38f);
                nativeCb.setEnabled(false);
            }
            nativeCb.setChecked(item.isExist() && item.isSeleted());

            item = mData.get(1);
            if (item.isExist()){
                extendTv.setTextColor(Color.BLACK);
                extendTv.setAlpha(0.87f);
                extendRl.setEnabled(true);
                extendIm.setAlpha(0.54f);
                extendCb.setEnabled(true);
            } else{
                extendTv.setTextColor(Color.parseColor("#4B000000"));
                extendIm.setAlpha(0.38f);
                extendCb.setEnabled(false);
            }
            extendCb.setChecked(item.isExist() && item.isSeleted());

            item = mData.get(2);
            if (item.isExist()){
                otgTv.setTextColor(Color.BLACK);
                otgTv.setAlpha(0.87f);
                otgRl.setEnabled(true);
                otgIm.setAlpha(0.54f);
            } else{
                otgTv.setTextColor(Color.parseColor("#4B000000"));
                otgIm.setAlpha(0.38f);
            }
            otgCb.setChecked(item.isExist() && item.isSeleted());

            // Each OTG row i is paired with otgDevices[i], so while any device is present the row
            // count must not exceed the device count. initSideBarOtgView keeps the two equal.
            if (mOtgLl != null) {
                int itemNum = mOtgLl.getChildCount();
                int otgNum = 0;
                IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(this, 0);
                IOtgDevice[] otgDevices = null;
                if (otgManager != null) {
                    otgDevices = otgManager.getDetectedOtgDevices();
                    if (otgDevices != null) {
                        otgNum = otgDevices.length;
                    }
                }
                LogUtils.d(TAG, "SideBar refreshNavigation() -  itemNum:" + itemNum + " otgNum:" + otgNum);
                for (int i = 0; i < itemNum; i++) {
                    View itemView = mOtgLl.getChildAt(i);
                    if (itemView != null) {
                        // Every row is first reset to the disabled look. Only rows backed by a
                        // device are then enabled and tagged with its root path.
                        itemView.setEnabled(false);
                        TextView otgdeviceTv = (TextView) itemView.findViewById(R.id.otg_tv);
                        otgdeviceTv.setTextColor(Color.parseColor("#4B000000"));
                        ImageView otgdeviceIv = (ImageView) itemView.findViewById(R.id.otg_im);
                        otgdeviceIv.setAlpha(0.38f);
                        CheckBox otgdeviceCb = (CheckBox) itemView.findViewById(R.id.otg_cb);
                        otgdeviceCb.setEnabled(false);
                        if (otgNum > 0) {
                            IOtgDevice otgDevice = otgDevices[i];
                            itemView.setEnabled(true);
                            itemView.setTag(otgDevice.getRootPath());
                            itemView.setOnClickListener(mSlideMenuListner);
                            otgdeviceCb.setEnabled(true);
                            otgdeviceTv.setTextColor(Color.BLACK);
                            otgdeviceTv.setAlpha(0.87f);
                            otgdeviceTv.setText(otgDevice.getName());
                            otgdeviceIv.setAlpha(0.54f);
                            LogUtils.d(TAG, "SideBar refreshNavigation() -  hasPermission:" + otgManager.hasPermission(otgDevice)
                                    + " isInitialized:" + otgManager.isInitialized(otgDevice));
                            // The hide-list state is read only for devices with permission. For
                            // others the checkbox keeps whatever state it had.
                            if (otgManager.hasPermission(otgDevice)) {
                                MediaStoreModel msModel = new MediaStoreModel(this);
                                boolean isHide = msModel.isHide(otgDevice);
                                LogUtils.d(TAG, "SideBar refreshNavigation() -  get status:" + isHide);
                                otgdeviceCb.setChecked(!isHide);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checked means visible: the root path is removed from MediaStoreModel's OTG hide list, and
     * unchecked adds it.
     */
    public void handleOtgCheckboxClick(String rootPath, boolean isChecked) {
        LogUtils.d(TAG, "SideBar handleOtgCheckboxClick:" + rootPath + "   isCheck:" + isChecked);
        MediaStoreModel msModel = new MediaStoreModel(this);
        if (isChecked) {
            msModel.removeFromOtgHideList(rootPath);
        } else {
            msModel.addToOtgHideList(rootPath);
        }

    }

    /**
     * Saves one drawer filter flag in the private "file_filter_pre" preferences. commit makes it
     * visible before the rescan that closing the drawer starts.
     */
    private void updatePrefenceData(String key, boolean value) {
        if (sp == null) {
            sp = getSharedPreferences("file_filter_pre", MODE_PRIVATE);
        }
        SharedPreferences.Editor sharedata = sp.edit();
        sharedata.putBoolean(key, value);
        sharedata.commit();

    }

    private void setupDrawerContent(NavigationView navigationView) {
        setSideMenuListener(navigationView);
    }

    /**
     * Creates only the fragments that are still null, so it can be called from onResume, onKeyUp
     * and showFragment without replacing live instances.
     */
    private void initFragment() {
        if (mFileRecentListFragment == null) {
            mFileRecentListFragment = new FileRecentListFragment();
        }
        if (mFileCategoryDetailFragment == null) {
            mFileCategoryDetailFragment = new FileCategoryDetailFragment();
        }
        if (mFileLocalDetailFragment == null) {
            mFileLocalDetailFragment = new FileLocalDetailFragment();
        }
    }


    /**
     * The fragments are added in TAB_CATEGORY, TAB_RECENT, TAB_LOCAL order to match the constants.
     * An offscreen limit of 3 keeps all three pages alive, so the cached fragment fields stay
     * usable from any tab.
     */
    private void setupViewPager() {
        mTabLayout = (TabLayout) findViewById(R.id.tabs);

        List<String> titles = new ArrayList<String>();
        Resources res = getResources();
        titles.add(res.getString(R.string.File_MultiFileTab));
        titles.add(res.getString(R.string.File_RecentFile));
        titles.add(res.getString(R.string.File_Local_Card));
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(0)));
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(1)));
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(2)));

        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(mFileCategoryDetailFragment);
        fragments.add(mFileRecentListFragment);
        fragments.add(mFileLocalDetailFragment);

        adapter = new FragmentAdapter(getFragmentManager(), fragments, titles);
        mViewPager.setAdapter(adapter);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(adapter);
        mViewPager.setOffscreenPageLimit(3);
        // The first page is selected before the page listener is attached, so this initial
        // selection does not run onPageSelected.
        mViewPager.setCurrentItem(TAB_CATEGORY);
        mViewPager.setOnPageChangeListener(OnPageChangeListener);
    }

    /**
     * Reacts to USB storage. Attach updates storage info, side rows and the local list. Detach
     * also rescans and refreshes categories. A permission grant scans the OTG file store and
     * rescans both at once and when that scan finishes.
     */
    public void registerOtgReceiver() {
        mOtgReceiverRegister = new OtgBrocastRegister(this);
        mOtgReceiverRegister.setOtgStateListener(new OtgBrocastRegister.OtgStateListener() {
            @Override
            public void onUsbAttached() {
                updateCategoryStorageInfo();
                if (mOtgLl != null) {
                	initSideBarOtgView(mOtgLl);
                }
                updateLocalFragment();
            }

            @Override
            public void onUsbDetached() {
                prepareUpdateDb();
                updateCategoryFragment();
                if (mOtgLl != null) {
                	initSideBarOtgView(mOtgLl);
                }
                updateLocalFragment();
            }

            @Override
            public void onUsbGrantedPermission() {
                IOtgFileStore otgFileStore = OtgFileStore.getInstance(FileBrowserMain.this);
                otgFileStore.setScanDevicesListener(new OtgFileStore.ScanDevicesListener() {
                    @Override
                    public void onScanOver() {
                        prepareUpdateDb();
                    }
                });
                otgFileStore.scanDevices();
                prepareUpdateDb();
                updateCategoryStorageInfo();
                updateLocalFragment();
            }
        });
        mOtgReceiverRegister.resisterOtgReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LogUtils.d(TAG, "---------------------------->  FileBrowserMain onCreate() ");
        // The volume listener is registered first, and checkStorageExist may finish the activity
        // at once when neither internal nor external storage is present.
        mStorageManager = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
        mStorageManager.registerListener(mListener);
        checkStorageExist();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
			setActionBar(toolbar);
		}
        ActionBar ab = getActionBar();
        if (ab != null) {
			ab.setHomeAsUpIndicator(R.drawable.ic_menu);
			ab.setDisplayHomeAsUpEnabled(true);
		}

        mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_main_drawer);

        // Closing the drawer marks every category dirty and schedules a rescan, so drawer filter
        // changes reach the category counts.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                setAllCategoryDirty();
                prepareUpdateDb();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        mNavigationView = (NavigationView) findViewById(R.id.nv_main_navigation);
        if (mNavigationView != null) {
            setupDrawerContent(mNavigationView);
        }
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In the category tab below its root, the search box inside the fragment is used.
                // Everywhere else the global search screen opens with request code
                // FileGlobal.requestCodeSearch, whose results onActivityResult handles.
                if (isCategoryMode() && !isCategoryModeRoot()) {
                    if (mFileCategoryDetailFragment != null) {
                        mFileCategoryDetailFragment.showMenuSearch();
                    }
                } else {
                    Intent i = new Intent(FileBrowserMain.this, FileGlobalSearchActivity.class);
                    i.putExtra("mode", FileGlobal.fTypeMode.FB_GLOBALSEARCH.ordinal());
                    startActivityForResult(i, FileGlobal.requestCodeSearch);
                }
            }
        });

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // processExtraData runs before the fragments exist, so it only records paths and flags.
        // onResume acts on them later.
        processExtraData();
        {
            if (getIntent().getAction() == Intent.ACTION_VIEW) {
                mBaseMimeType = getIntent().getType();
                bIsActionView = true;
                mBaseUri = getIntent().getData();
            }
        }
        mOrientation = getResources().getConfiguration().orientation;
        // Listens for system-dialog closes to spot the home key. It stays registered until
        // onDestroy.
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        initFragment();
        setupViewPager();
        // initCom creates the worker array and mHandler, so it must come before the permission
        // flow below, whose results call prepareUpdateDb.
        initCom();
        // When the saved state says a folder was open ("bIsDirView" false), its mode and
        // "current_path" are kept and bIsRestoreState is set.
        if (savedInstanceState != null) {
            bIsInMainView = savedInstanceState.getBoolean("bIsDirView");
            if (bIsInMainView == false) {
                mModeRestore = FileGlobal.fTypeMode.values()[savedInstanceState.getInt("mode")];
                mRestorePath = savedInstanceState.getString("current_path");
                bIsRestoreState = true;
            }
        }

        if (!ctaDeclaration()) {
            needPermission();
        }

        // The enter-path receiver lives from here to onDestroy, unlike the local broadcasts, which
        // are tied to onStart and onStop.
        registerEnterPathBroadcast();
        registerOtgReceiver();
    }

    /**
     * Locks the drawer closed so neither a swipe nor the home button path through DrawerLayout can
     * open it.
     */
    public void disableNavigationView() {
        if (mNavigationView != null && mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mNavigationView);
        }
    }

    public void enableNavigationView(){
        if (mNavigationView != null && mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(3, mNavigationView);
        }
    }

    /**
     * A language change restarts the activity in a new, cleared task so every string reloads.
     * mLocale stays null until initResRunnable has run, so changes before that are not compared.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.hideInputKeyboard(FileBrowserMain.this);

        if (newConfig != null) {
            if (mLocale != null) {
                if (!newConfig.locale.getLanguage().equals(mLocale.getLanguage())) {
                    Intent intent = new Intent(this, FileBrowserMain.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
            // On rotation, storage is checked again only while the main view is showing.
            if (mOrientation != newConfig.orientation) {
                mOrientation = newConfig.orientation;
                if (bIsInMainView == true) {
                    checkStorageExist();
                }
            }
        }
    }

    /**
     * True only if the package manager reports both write and read storage as not denied. It is
     * used on return from the permission screens.
     */
    private boolean hasPermission(){
        boolean result = true;
        PackageManager pm = this.getPackageManager();
        String pkgName = this.getPackageName();
        String[] s = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        for(int i=0;i<s.length;i++){
           if(pm.checkPermission(s[i], pkgName) == PackageManager.PERMISSION_DENIED){
            result = false;
           }
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.d(TAG, "---------------------------->  FileBrowserMain onStart() ");

        // Back from system settings: re-prompt while permissions are still missing, or rescan once
        // they are granted, then clear the flag.
        if(!hasPermission() && isShowing){
            showAppInfoIntent();
        }else if(isShowing){
            prepareUpdateDb();
            isShowing = false;
        }
        FileGlobal.isKeyHomeToDesk = false;
        // The heavy setup in initResRunnable runs once, 1000 ms after the first start, so the
        // first frame is not delayed.
        if (bIsStarted == false) {
            bIsStarted = true;
            mHandler.postDelayed(initResRunnable, UPDATE_DELAY_TIME);
        }

        // Paired with unRegisterLocalBroadcast in onStop. The flag inside prevents double
        // registration.
        registerLocalBroadcast();
    }

    /**
     * Runs on every onResume. An add-file or get-content intent switches the app into pick mode
     * through the global flag. A request for the contacts phone type is refused with a toast and
     * the activity finishes.
     */
    private void processGetContent() {
        if ("com.lenovo.filebrowser.ADD_FILE".equals(getIntent().getAction())
                || Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
            FileGlobal.bISGETCONTENT = true;
            setTitle(R.string.File_SelectFile);
            String type = getIntent().getType();
            if (!TextUtils.isEmpty(type)) {
                if ("vnd.android.cursor.item/phone_v2".equals(type)) {
                    Util.ToastFactory.getToast(this, R.string.current_operation_is_not_supported);
                    finish();
                }
            }
        }
    }

    /**
     * Reads the launching intent into fields and flags only. onResume and
     * onStartToDetailFileHandle do the navigation.
     */
    private void processExtraData() {
        mSelFilePath = getIntent().getStringExtra("select_path");
        if ("com.lenovo.filebrowser.DOWNLOAD_LOCATION".equals(getIntent().getAction())) {
            FileGlobal.bISGETDOWNLOADPATH = true;
            mDownloadPath = getInitialDownloadPath();
            setTitle(R.string.File_SelectPath);
        }
        // A detail start is flagged when the download pick has a valid starting folder, or,
        // failing that, when a "select_path" extra was given.
        if (!FileGlobal.bISGETDOWNLOADPATH || mDownloadPath == null) {
            if (mSelFilePath != null) {
                bIsStartDetailFile = true;
            }
        } else {
            bIsStartDetailFile = true;
        }

        if ("com.lenovo.filebrowser.ENTER_SPECIFICPATH".equals(getIntent().getAction())) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mEnterSpecFilePath = extras.getString("file_path");
            }
            FileOperationModel fileOperationModel = new FileOperationModel(getApplicationContext());
            boolean hasPermission = true;
			// If the permission check throws, the failure is logged and hasPermission stays true,
			// so the path is still tried.
			try
			{
				hasPermission = fileOperationModel.hasPermission(mEnterSpecFilePath);
			}
			catch (Exception e)
			{
				LogUtils.w(TAG, "processExtraData:" + e.toString());
			}
			if (!hasPermission) {
                String warning = String.format(getString(R.string.otg_abnormal_warning_string), mEnterSpecFilePath);
                Toast.makeText(FileBrowserMain.this,
                        warning,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(mEnterSpecFilePath)
                    || !fileOperationModel.isExists(mEnterSpecFilePath)) {
                Util.ToastFactory.getToast(this, R.string.File_FileNoExist);
            } else {
                // A file path is reduced to its parent folder, so "dir/a.txt" opens "dir" with the
                // file inside it.
                if (FileOperation.isFile(mEnterSpecFilePath)) {
                    mEnterSpecFilePath = FileOperation.getParent(mEnterSpecFilePath);
                }
                bIsStartDetailFile = true;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes processExtraData and later getIntent calls read the new intent. The
        // following onResume then acts on the flags it sets.
        setIntent(intent);
        processExtraData();
    }

    @Override
    public void onStop() {
        unRegisterLocalBroadcast();
        LogUtils.d(TAG, "---------------------------->  FileBrowserMain onStop() ");
        super.onStop();
    }

    /**
     * Opens internal storage on the local tab. mOpe is cleared first so updataFileList skips its
     * copy/cut and zip-list branches and reaches updateDetailFragment.
     */
    private void enterDefaultSdcard() {
        LogUtils.d(TAG, "---------------------------->  FileBrowserMain enterDefaultSdcard() ");
        HomeListItem homeListItem = new HomeListItem(null, 0, 0);
        String nativePath = Util.getNativeSdCardPath(FileBrowserMain.this);
        homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
        if (nativePath != null) {
            homeListItem.setMountPath(nativePath);
        }
        mMode = FileGlobal.fTypeMode.FB_CARD;
        mOpe = null;
        showFragment();
        updataFileList(FileGlobal.fTypeMode.FB_CARD, homeListItem);
    }

    /**
     * Only makes sure the three fragments exist; the ViewPager shows them.
     */
    private void showFragment() {
        initFragment();
    }

    /**
     * Unregisters every listener and receiver registered over the lifetime and deletes the
     * temporary folder. It then drops all four pending runnables and sets bIsDestroyed before
     * freeing caches, so no delayed work or worker message touches released state.
     */
    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "---------------------------->  FileBrowserMain onDestroy() ");
        mStorageManager.unregisterListener(mListener);
        FileOperation.deleteFolder(FileGlobal.temporaryDirPath, this);
        unregisterReceiver(mHomeKeyEventReceiver);
        stopWatchingExternalStorage();
        unRegisterEnterPathBroadcast();
        mOtgReceiverRegister.unRegisterOtgReceiver();
        CategoryWorkerFactory.freeCache();
        mHandler.removeCallbacks(updateDbRunnable);
        mHandler.removeCallbacks(initResRunnable);
        mHandler.removeCallbacks(onRestoreHandle);
        mHandler.removeCallbacks(onStartToDetailFileHandle);
        bIsDestroyed = true;
        new ImageModel(this).clearCache();
        FileGlobal.FBInstallAppInfoFactory.freeCache();
        FileGlobal.QuickDirMapFactory.freeCache();
        FilePathManager.freeRes();
        FileGlobal.SettingFactory.freeCache();
        clearManagers();
        FileOperationModel foModel = new FileOperationModel(FileBrowserMain.this);
        foModel.clearCache();
        super.onDestroy();
    }

    public void clearManagers() {
        MountPointManager.getInstance(this).resetMountPointManagerObject();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtils.d(TAG, "FileBrowserActivity onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        LogUtils.d(TAG, "FileBrowserActivity onRestoreInstanceState");
        super.onSaveInstanceState(outState);
    }

    /**
     * The media observer is dropped while paused and added again in onResume. A download-location
     * pick finishes as soon as the screen is left and resets its global flag. bOnPaused makes the
     * next onResume rescan.
     */
    @Override
    public void onPause() {
        LogUtils.d(TAG, "---------------------------->  FileBrowserMain onPause() ");
        unregisterMediaChange();
        Util.hideInputKeyboard(FileBrowserMain.this);
        if (FileGlobal.bISGETDOWNLOADPATH) {
            finish();
            FileGlobal.bISGETDOWNLOADPATH = false;
        }
        // fluch cache when pause;
        FileBrowserIcon.getInstance(this).fluchCache();
        bOnPaused = true;
        super.onPause();
    }

    /**
     * processGetContent and registerMediaChange run on every resume, because the intent may have
     * changed in onNewIntent and onPause unregistered the observer.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d(TAG, "---------------------------->  FileBrowserMain onResume() ");
        processGetContent();
        registerMediaChange();
        initFragment();

        if (mOrientation != getResources().getConfiguration().orientation) {
            mOrientation = getResources().getConfiguration().orientation;
        }
        if (bIsRestoreState) {
            bIsRestoreState = false;
        }
        // A path request switches to the local tab and navigates 500 ms later (half of
        // UPDATE_DELAY_TIME), giving the tab time to attach its fragment.
        if (bIsStartDetailFile) {
            bIsStartDetailFile = false;
            if (mViewPager != null) {
                mViewPager.setCurrentItem(TAB_LOCAL);
            }
            mHandler.postDelayed(onStartToDetailFileHandle, UPDATE_DELAY_TIME / 2);
        }
        if (bIsActionView) {
            bIsActionView = false;
            // Delayed like the detail start above, so the local tab's fragment is attached first.
            mHandler.postDelayed(onStartToDetailFileHandle, UPDATE_DELAY_TIME / 2);
        }
        // Changes made while paused were not observed, so a rescan is scheduled on return.
        if (bOnPaused) {
            bOnPaused = false;
            prepareUpdateDb();
        }
    }

    /**
     * bKeyDown records that the key press started in this activity. onKeyUp handles only such keys
     * and passes stray key-ups to the framework.
     */
    private boolean bOnPaused = false;
    private boolean bKeyDown = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        bKeyDown = true;
        ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    /**
     * Back, handled on key-up: a press within 200 ms of the last handled one is swallowed; an open
     * drawer closes; otherwise the current tab goes up a level. At the top level the category tab
     * finishes and any other tab returns to categories.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (bKeyDown == false) {
            ret = super.onKeyUp(keyCode, event);
        } else {

            initFragment();
            bKeyDown = false;

            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                LogUtils.d(TAG, "onKeyUp enter");
                boolean detailResult = false;

                // Example: handled presses at 1000 ms and 1150 ms are 150 ms apart, so the second
                // is ignored and resets firstClick to 0, and the next press is handled normally.
                if (firstClick != 0 && System.currentTimeMillis() - firstClick < 200) {
                    firstClick = 0;
                } else {
                    NavigationView navigationView = (NavigationView) findViewById(R.id.nv_main_navigation);
                    if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(navigationView)) {
                        mDrawerLayout.closeDrawer(navigationView);
                    } else {
                        firstClick = System.currentTimeMillis();
                        // Only the visible tab's fragment is asked to go up, and detailResult
                        // stays false when it is already at its top level.
                        if (!detailResult && mFileLocalDetailFragment != null && mViewPager.getCurrentItem() == TAB_LOCAL) {
                            detailResult = mFileLocalDetailFragment.upLevel();
                        }
                        if (!detailResult && mFileRecentListFragment != null && mViewPager.getCurrentItem() == TAB_RECENT) {
                            detailResult = mFileRecentListFragment.upLevel();
                        }
                        if (!detailResult && mFileCategoryDetailFragment != null && mViewPager.getCurrentItem() == TAB_CATEGORY) {
                            detailResult = mFileCategoryDetailFragment.upLevel();
                        }
                        LogUtils.d(TAG, "onKeyUp enter detailResult = " + detailResult);
                        if (!detailResult) {
                            if (mViewPager.getCurrentItem() == TAB_CATEGORY) {
                                finish();
                            } else {
                                mViewPager.setCurrentItem(TAB_CATEGORY);
                            }
                        }
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
                if (isCategoryMode()) {
                    OnToggleMenu();
                }
                invalidateOptionsMenu();
                ret = super.onKeyUp(keyCode, event);
            } else if (keyCode == KeyEvent.KEYCODE_DEL && event.getRepeatCount() == 0) {
                return ret;
            } else {
                ret = super.onKeyUp(keyCode, event);
            }
        }
        return ret;
    }

    /**
     * Built with mHandler, so onChange runs on the main thread. Every media change marks all
     * categories dirty, schedules a debounced rescan and repaints the drawer.
     */
    class MediaContentObserver extends ContentObserver {

        public MediaContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            LogUtils.d(TAG, "----------------------------> FileBrowserMain.MediaContentObserver onChange() ");
            super.onChange(selfChange);
            setAllCategoryDirty();
            prepareUpdateDb();
            refreshNavigation();
        }
    }

    /**
     * One observer instance is reused across resumes. Only the video uri also watches descendant
     * uris; audio, images and the generic object table watch exact uris.
     */
    private void registerMediaChange() {
        if (mMediaContentObserver == null) {
            mMediaContentObserver = new MediaContentObserver(mHandler);
        }
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false,
                mMediaContentObserver);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
                mMediaContentObserver);
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
                mMediaContentObserver);
        getContentResolver().registerContentObserver(Uri.parse("content://media/external/object"), false,
                mMediaContentObserver);
    }

    private void unregisterMediaChange() {
        if (mMediaContentObserver != null) {
            getContentResolver().unregisterContentObserver(mMediaContentObserver);
        }
    }

    /**
     * Shows the prompt to pick the SD card root. Its callback opens the tree picker. The helper is
     * created once and reused.
     */
    private void hintForSdRootSelect() {
        if (mFileHintForSdRootSelect == null) {
            mFileHintForSdRootSelect = new FileHintForSdRootSelect(FileBrowserMain.this);
            mFileHintForSdRootSelect.setFileHintInterface(new FileHintForSdRootSelect.FileHintInterface() {
                @Override
                public void CallBackHint() {
                        performDirectoryChoose();
                }
            });
        }
        mFileHintForSdRootSelect.showDialogChoice(R.string.sd_root_permission_tip1);
    }

    /**
     * Opens the system folder-tree picker. The result comes back under DIRECTORY_CHOOSE_REQ_CODE.
     */
    private void performDirectoryChoose(){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, DIRECTORY_CHOOSE_REQ_CODE);
    }

    /**
     * The category fragment is refreshed after every result, whatever the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri treeUri = null;
        LogUtils.d(TAG, "---------------------------->  FileBrowserMain onActivityResult() ");

        switch (requestCode) {
            case FileGlobal.requestCodeSetting:
                // requestCodeSetting is the settings screen. On return the visible list reloads: a
                // local card or OTG folder when not at its root, a category when mMode falls
                // between FB_IMAGE and FB_DOC in enum order, or the recent list.
                if ((mMode == FileGlobal.fTypeMode.FB_CARD || mMode == FileGlobal.fTypeMode.FB_CARD2
                        || mMode == FileGlobal.fTypeMode.FB_OTG1) && mFileLocalDetailFragment != null
                        && !mFileLocalDetailFragment.isLocalRoot()) {
                    mFileLocalDetailFragment.updataFileList(mMode, mHomeListItem);
                }
                if (mMode.ordinal() >= FileGlobal.fTypeMode.FB_IMAGE.ordinal()
                        && mMode.ordinal() <= FileGlobal.fTypeMode.FB_DOC.ordinal()) {
                    mFileCategoryDetailFragment.updataFileList(mMode);
                }
                if (mMode == FileGlobal.fTypeMode.FB_RECENTFILE) {
                    mFileRecentListFragment.updateFileList(mMode);
                }
                break;
            case REQUEST_CODE_PERMISSIONS_FROM_SAFE_CENTER:
                // After returning from the permission hint, missing permissions are requested
                // again, or a rescan runs if all of them are now granted.
                if (resultCode == Activity.RESULT_OK) {
                    if (!hasPermission()) {
                        needPermission();
                    } else {
                        prepareUpdateDb();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED && (mIsDenyStorageAccess || !mIsDenyInternetAccess)) {
                    finish();
                }
                break;
            case DIRECTORY_CHOOSE_REQ_CODE:
                // The overlay hint is removed whether or not a folder was picked.
                if (mFileHintForSdRootSelect != null) {
                    mFileHintForSdRootSelect.removeWindow();
                }
                if (resultCode == Activity.RESULT_OK) {
                    treeUri = data.getData();
                    String path = treeUri.getPath();
                    if(!TextUtils.isEmpty(path)){
                        // Only a card root is accepted. A tree path such as "/tree/ABCD:" splits
                        // into one part, because trailing empty strings are dropped, and is taken.
                        // "/tree/ABCD:Music" splits into two parts and, like any "primary" path,
                        // re-shows the hint.
                        String[] split = path.split(":");
                        if (path.contains("primary") || (split != null && split.length > 1)) {
                            hintForSdRootSelect();
                        } else {
                            Toast.makeText(this, R.string.sd_root_permission_tip3, Toast.LENGTH_LONG).show();
                            // Only the read and write grant bits from the result are kept, and
                            // they are made persistable so card access survives restarts.
                            final int takeFlags = data.getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                        }
                    }

                }
                break;
            case FileHintForSdRootSelect.REQUEST_CODE_ADD_ALERT_WINDOW:
                // The hint overlay needs permission to draw over other apps. Only once it is
                // granted does the overlay appear and the picker open.
                if(Settings.canDrawOverlays(this)){
                    mFileHintForSdRootSelect.addToWindow();
                    performDirectoryChoose();
                }
                break;
            case FileHintForSdRootSelect.REQUEST_CODE_N_CREATE_ACCESS:
                if (resultCode == Activity.RESULT_OK) {
                    treeUri = data.getData();
                    Toast.makeText(this, R.string.sd_root_permission_tip3, Toast.LENGTH_LONG).show();
                    final int takeFlags = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                }
                break;
            case FileGlobal.requestCodeSearch:
                // Result codes come from the global search screen started with requestCodeSearch.
                // RESULT_OK in get-content mode carries the picked file's uri on to the calling
                // app. resultCodeOpenDir browses to the folder of "browser_filepath",
                // resultCodeOpenZipFile opens "open_zip_filepath" as a zip, resultCodeToPaste
                // opens the native root in multi-select, and resultCodeDoZipFile,
                // resultCodeDoUnZipFile and resultCodeRename open the returned path, falling back
                // to the native root when the file is missing.
                if (resultCode == Activity.RESULT_OK && FileGlobal.bISGETCONTENT) {
                    IntentUtils.setThirdPartyIntentResult(data.getData(), this);
                } else if (resultCode == FileGlobal.resultCodeOpenDir && mFileLocalDetailFragment != null) {
                    // go to the folder of the file
                    String filepath = data.getStringExtra("browser_filepath");
                    mFileLocalDetailFragment.ShowLocalItemData(false);
                    mFileLocalDetailFragment.browseTo(filepath, 0, false);

                } else if (resultCode == FileGlobal.resultCodeOpenZipFile && mFileLocalDetailFragment != null) {
                    // enter the zip
                    mFileLocalDetailFragment.ShowLocalItemData(false);
                    String filepath = data.getStringExtra("open_zip_filepath");
                    mFileLocalDetailFragment.openFileForZip(filepath);

                } else if (resultCode == FileGlobal.resultCodeToPaste && mFileLocalDetailFragment != null) {
                    mFileLocalDetailFragment.ShowLocalItemData(false);
                    HomeListItem homeListItem = new HomeListItem(null, 0, 0);
                    String nativePathJump = Util.getNativeSdCardPath(FileBrowserMain.this);
                    homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                    if (nativePathJump != null) {
                        homeListItem.setMountPath(nativePathJump);
                    }
                    mFileLocalDetailFragment.updataFileList(FileGlobal.fTypeMode.FB_CARD, homeListItem);
                    mFileLocalDetailFragment.enterMutilOperationState(true);
                } else if (resultCode == FileGlobal.resultCodeDoZipFile && mFileLocalDetailFragment != null) {
                    mFileLocalDetailFragment.ShowLocalItemData(false);
                    HomeListItem homeListItem = new HomeListItem(null, 0, 0);
                    String nativePath = Util.getNativeSdCardPath(FileBrowserMain.this);
                    homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                    String filepath = data.getStringExtra("zip_filepath");
                    if (filepath != null && new File(filepath).exists()) {
                        homeListItem.setMountPath(filepath);
                    } else {
                        homeListItem.setMountPath(nativePath);
                    }
                    mFileLocalDetailFragment.updataFileList(FileGlobal.fTypeMode.FB_CARD, homeListItem);
                } else if (resultCode == FileGlobal.resultCodeDoUnZipFile && mFileLocalDetailFragment != null) {
                    mFileLocalDetailFragment.ShowLocalItemData(false);
                    HomeListItem homeListItem = new HomeListItem(null, 0, 0);
                    String nativePath = Util.getNativeSdCardPath(FileBrowserMain.this);
                    homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                    String filepath = data.getStringExtra("unzip_item");
                    if (filepath != null && new File(filepath).exists()) {
                        homeListItem.setMountPath(filepath);
                    } else {
                        homeListItem.setMountPath(nativePath);
                    }
                    mFileLocalDetailFragment.updataFileList(FileGlobal.fTypeMode.FB_CARD, homeListItem);
                } else if (resultCode == FileGlobal.resultCodeRename && mFileLocalDetailFragment != null) {
                    mFileLocalDetailFragment.ShowLocalItemData(false);
                    HomeListItem homeListItem = new HomeListItem(null, 0, 0);
                    String nativePath = Util.getNativeSdCardPath(FileBrowserMain.this);
                    String filepath = data.getStringExtra("rename_filepath");
                    // The label is internal storage when the renamed path lies under sROOTFOLDER,
                    // and external otherwise; the mode is FB_CARD either way.
                    if(filepath.startsWith(FileGlobal.sROOTFOLDER)){
                        homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                    }else{
                        homeListItem.setText(getResources().getString(R.string.File_ExternelMMC));
                    }
                    if (filepath != null && new File(filepath).exists()) {
                        homeListItem.setMountPath(filepath);
                    } else {
                        homeListItem.setMountPath(nativePath);
                    }
                    mFileLocalDetailFragment.updataFileList(FileGlobal.fTypeMode.FB_CARD, homeListItem);
                } else if (resultCode == FileGlobal.RESULT_CODE_SEARCH_DELETE && mViewPager.getCurrentItem() == TAB_LOCAL
                        && mFileLocalDetailFragment != null) {
                    mFileLocalDetailFragment.refreshFileList();
                }
                // Any result other than a cancel ends on the local tab.
                if (resultCode != Activity.RESULT_CANCELED && mViewPager != null) {
					mViewPager.setCurrentItem(TAB_LOCAL);
				}
                break;
            case FileGlobal.requestCodeViewPicture: {
                if (Activity.RESULT_OK == resultCode && data != null) {
                    // The picture viewer returns the list positions of deleted pictures, and only
                    // the visible tab's list removes them.
                    List<Integer> deletePosList = data.getIntegerArrayListExtra("delete_pic_pos_list");
                    if (deletePosList != null && deletePosList.size() > 0) {
                        int currentItem = mViewPager.getCurrentItem();
                        if (mFileLocalDetailFragment != null && currentItem == TAB_LOCAL) {
                            mFileLocalDetailFragment.removeItem(deletePosList);
                        }
                        if (mFileRecentListFragment != null && currentItem == TAB_RECENT) {
                            mFileRecentListFragment.removeItem(deletePosList);
                        }
                        if (mFileCategoryDetailFragment != null && currentItem == TAB_CATEGORY) {
                            mFileCategoryDetailFragment.removeItem(deletePosList);
                        }
                    }
                }
            }
            break;
            default:
                break;
        }

        if (mFileCategoryDetailFragment != null) {
            mFileCategoryDetailFragment.updateCategory();
        }
    }

    /**
     * Maps a file path to a storage mode and item, then opens it through onHomeListSelected. A
     * null path does nothing.
     */
    private void startFromPath(String path) {
        if (path != null) {
            // The old "/mnt/sdcard" prefix is rewritten to sROOTFOLDER. Adding "/" makes
            // "/mnt/sdcard" itself match, while "/mnt/sdcardX/a" does not start with
            // "/mnt/sdcard/" and stays as it is.
            if ((path + "/").startsWith("/mnt/sdcard/") || (path + "/").equals("/mnt/sdcard/")) {
                path = path.replace("/mnt/sdcard", FileGlobal.sROOTFOLDER);
            }
            String rootPath = Util.getRootPath(this, path);
            HomeListItem homeListItem = new HomeListItem(null, 0, 0);
            FileGlobal.fTypeMode mode;
            String emmcPath = Util.getEmmcPath();
            // With no known mount root the path is opened as internal storage, or sROOTFOLDER is
            // opened when the path is empty.
            if (TextUtils.isEmpty(rootPath)) {
                mode = FileGlobal.fTypeMode.FB_CARD;
                homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                if (TextUtils.isEmpty(path)) {
                    homeListItem.setMountPath(FileGlobal.sROOTFOLDER);
                } else {
                    homeListItem.setMountPath(path);
                }
            } else if (!new FileOperationModel(getApplicationContext()).isExists(path)) {
                mode = FileGlobal.fTypeMode.FB_CARD;
                homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                homeListItem.setMountPath(FileGlobal.sROOTFOLDER);
            } else if (!TextUtils.isEmpty(FileGlobal.sROOTFOLDER) && rootPath.startsWith(FileGlobal.sROOTFOLDER)) {
                // Paths under sROOTFOLDER are internal storage when the eMMC path is "/mnt/sdcard"
                // and the external card otherwise. The sROOTFOLDER2 branch below mirrors this
                // mapping.
                if (emmcPath.equals("/mnt/sdcard")) {
                    mode = FileGlobal.fTypeMode.FB_CARD;
                    homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                } else {
                    mode = FileGlobal.fTypeMode.FB_CARD2;
                    homeListItem.setText(getResources().getString(R.string.File_ExternelMMC));
                }
                homeListItem.setMountPath(path);
            } else if (!TextUtils.isEmpty(FileGlobal.sROOTFOLDER2) && rootPath.startsWith(FileGlobal.sROOTFOLDER2)) {
                if (emmcPath.equals("/mnt/sdcard")) {
                    mode = FileGlobal.fTypeMode.FB_CARD2;
                    homeListItem.setText(getResources().getString(R.string.File_ExternelMMC));
                } else {
                    mode = FileGlobal.fTypeMode.FB_CARD;
                    homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                }
                homeListItem.setMountPath(path);
            } else if (new FileOperationModel(getApplicationContext()).isExists(path)) {
                mode = FileGlobal.fTypeMode.FB_OTG1;
                homeListItem.setText(getResources().getString(R.string.File_ExternelOTG));
                homeListItem.setMountPath(path);
            } else {
                mode = FileGlobal.fTypeMode.FB_CARD;
                homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                homeListItem.setMountPath(FileGlobal.sROOTFOLDER);
            }
            onHomeListSelected(mode, homeListItem);
        }
    }

    /**
     * One LocalBroadcastManager is shared by both local receivers. Each flag below guards its own
     * receiver against double registration and double removal.
     */
    LocalBroadcastManager mLocalBroadcastManager;
    private boolean mIsLocalBroadcastRegisterd = false;
    private boolean mIsEnterPathBroadcast = false;

    private void unRegisterLocalBroadcast() {
        if (mIsLocalBroadcastRegisterd == true) {
            if (mLocalBroadcastManager != null) {
                mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
            }
            mIsLocalBroadcastRegisterd = false;
        }
    }

    private void unRegisterEnterPathBroadcast() {
        if (mIsEnterPathBroadcast == true) {
            if (mLocalBroadcastManager != null) {
                mLocalBroadcastManager.unregisterReceiver(mEnterPathBroadcastReceiver);
            }
            mIsEnterPathBroadcast = false;
        }
    }

    BroadcastReceiver mEnterPathBroadcastReceiver = null;

    /**
     * An "update_enter_path" broadcast with a file uri replaces mBaseUri and runs
     * onStartToDetailFileHandle at once. That handler checks mBaseUri first, so this uri wins over
     * any other pending path.
     */
    private void registerEnterPathBroadcast() {
        if (mIsEnterPathBroadcast == false) {
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            IntentFilter enterPath_update = new IntentFilter();
            enterPath_update.addAction("update_enter_path");
            enterPath_update.addDataScheme("file");

            if (mEnterPathBroadcastReceiver == null) {
                mEnterPathBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        if (intent.getAction().equals("update_enter_path")) {
                            Uri fileUri = (Uri) intent.getData();
                            if (fileUri != null) {
                                mBaseUri = fileUri;
                                mHandler.post(onStartToDetailFileHandle);
                            }
                        }
                    }
                };
            }

            mLocalBroadcastManager.registerReceiver(mEnterPathBroadcastReceiver, enterPath_update);
            mIsEnterPathBroadcast = true;
        }
    }

    BroadcastReceiver mLocalBroadcastReceiver = null;

    /**
     * Scanner-finished triggers a rescan. "FileBrowser_update_pic" rebuilds only the image
     * category, and action_file_sd_root shows the SD root prompt.
     */
    private void registerLocalBroadcast() {

        if (mIsLocalBroadcastRegisterd == false) {
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            IntentFilter filter = new IntentFilter();
            filter.addAction("FileBrowser_scanner_finished");
            filter.addAction("FileBrowser_update_pic");
            filter.addAction("action_file_sd_root");

            if (mLocalBroadcastReceiver == null) {
                mLocalBroadcastReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {

                        if (intent.getAction().equals("FileBrowser_scanner_finished")) {
                            prepareUpdateDb();
                        } else if (intent.getAction().equals("FileBrowser_update_pic")) {
                            // Same slot formula as updateOneCategory: image ordinal minus recent
                            // ordinal. The dirty mark lets updateOneCategory replace the worker,
                            // and bEnforce true lets it run even while a category tab is in use.
                            int categoryOrdinal = FileGlobal.fTypeMode.FB_IMAGE.ordinal()
                                    - FileGlobal.fTypeMode.FB_RECENTFILE.ordinal();
                            synchronized (mCategoryWorker) {
                                InitCategoryWorker worker = mCategoryWorker[categoryOrdinal];
                                if (worker != null) {
                                    worker.setDirty(true);
                                }
                            }
                            updateOneCategory(FileGlobal.fTypeMode.FB_IMAGE, true);
                        } else if (intent.getAction().equals("action_file_sd_root")) {
                            hintForSdRootSelect();
                        }
                    }
                };
            }

            mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, filter);
            mIsLocalBroadcastRegisterd = true;
        }
    }

    /**
     * One receiver object is registered for two filters, media-scanner-finished on file uris and
     * the file-clean action. Both lead to onBroadcastReceive. Card mount changes come separately
     * through Util's receiver into onMountStateChangeReceiver.
     */
    private void startWatchingExternalStorage() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcastReceive(intent);
            }
        };

        mMountReceiver = Util.registerSdcardStatusReceiver(this, this);

        IntentFilter scanner_filter = new IntentFilter();
        scanner_filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        scanner_filter.addDataScheme("file");
        registerReceiver(mReceiver, scanner_filter);

        IntentFilter fileClean = new IntentFilter();
        fileClean.addAction(FILE_CLEAN_ACTION);
        registerReceiver(mReceiver, fileClean);
    }

    private void stopWatchingExternalStorage() {
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
        Util.unregisterSdcardStatusReceiver(this, mMountReceiver, this);
    }

    /**
     * Mount actions re-check whether the open storage is still present. Scanner-finished rescans.
     * A finished clean ("clean_doned") marks every category dirty before rescanning, so workers
     * that are current still rebuild.
     */
    protected void onBroadcastReceive(Intent intent) {
        String action = intent.getAction();
        LogUtils.d(TAG, "---------------------------->  FileBrowserMain onBroadcastReceive() action = " + action);

        if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_EJECT)
                || action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            disposeMountState();
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            prepareUpdateDb();
        } else if (action.equals(FILE_CLEAN_ACTION)) {
            String state = intent.getStringExtra(FILE_CLEAN_EXTRA);
            if ("clean_doned".equals(state)) {
                setAllCategoryDirty();
                prepareUpdateDb();
            }
        }
    }

    /**
     * Sets up state shared by the rest of the activity: the worker array, static settings, and the
     * handler that applies worker results.
     */
    private void initCom() {
        mCategoryWorker = CategoryWorkerFactory.newInstance();

        FileBrowserMain.initStaticCom(FileBrowserMain.this);

        mHandler = new Handler() {
            public void handleMessage(Message paramMessage) {
                Bundle localBundle = paramMessage.getData();
                if (bIsDestroyed == true) {
                    return;
                }

                // Messages that carry "update_over" are ignored. Otherwise "update_category_media"
                // holds a mode ordinal as a decimal string, and that category's counts are
                // refreshed; "update_category_recent_media" reloads the recent list.
                String str = localBundle.getString("update_over");
                if (str == null) {
                    String update_category_media = localBundle.getString("update_category_media");
                    if (update_category_media != null) {
                        int typeModeOrdinal = Integer.parseInt(update_category_media);
                        LogUtils.d(TAG, "debug UPDATE_CATEGORY_MEIDA: mMode = " + mMode + " ordinal = " + typeModeOrdinal);
                        // The category fragment is recovered from the adapter when the field is
                        // null, so results are not lost.
                        if (mFileCategoryDetailFragment == null && adapter != null) {
                            mFileCategoryDetailFragment = (FileCategoryDetailFragment) adapter.getItem(TAB_CATEGORY);
                        }
                        if (mFileCategoryDetailFragment != null) {
                            FileGlobal.fTypeMode typeMode = FileGlobal.fTypeMode.valueOf(typeModeOrdinal);
                            mFileCategoryDetailFragment.updateFileInfoByType(typeMode);
                        }
                    } else if (localBundle.getString("update_category_recent_media") != null) {
                        if (mFileRecentListFragment != null) {
                            mFileRecentListFragment.updateFileList(FileGlobal.fTypeMode.FB_RECENTFILE);
                        }
                    }
                }
            }
        };
    }

    /**
     * Static and synchronized: it resets global settings and the highlight path shared by every
     * screen.
     */
    public static synchronized void initStaticCom(Context context) {
        FileGlobal.SettingFactory.newInstance(context);

        FileGlobal.sFileHighLightPath = "";
    }

    public void setmMode(FileGlobal.fTypeMode mMode) {
        this.mMode = mMode;
    }

    /**
     * mHomeListItem is the storage item last opened. The settings return and disposeMountState
     * read it. mOpe is the operation in progress when select-dir mode was entered.
     */
    private HomeListItem mHomeListItem;
    private FileGlobal.fbOpeMode mOpe;

    /**
     * Records the mode and item, then routes the request. Copy or cut first puts the local
     * fragment into its paste action mode. A zip-list operation only sets the zip path and shows
     * the local tab, skipping updateDetailFragment.
     */
    private void updataFileList(FileGlobal.fTypeMode mode, HomeListItem homeListItem) {
        mMode = mode;
        mHomeListItem = homeListItem;
        if (mFileLocalDetailFragment != null && (mOpe == FileGlobal.fbOpeMode.OPE_COPY || mOpe == FileGlobal.fbOpeMode.OPE_CUT)) {
            mFileLocalDetailFragment.setActionMode();
        }
        if (mFileLocalDetailFragment != null && mOpe == FileGlobal.fbOpeMode.OPE_ZIP) {
        }
        if (mFileLocalDetailFragment != null && mOpe == FileGlobal.fbOpeMode.OPE_ZIPLIST) {
            mFileLocalDetailFragment.setZipListPath();
            mViewPager.setCurrentItem(TAB_LOCAL);
        } else {
            updateDetailFragment();
        }
    }

    private void prepareInitMedia() {
        updateAllCategory();
    }

    /**
     * Returns the intent's "download path" only when Util finds a mount root for it and the folder
     * exists. Otherwise it returns null, so the pick does not start from that folder.
     */
    private String getInitialDownloadPath() {
        String s = null;
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            LogUtils.d(TAG, "Receive data from intent is null");
        } else {
            String downloadPath = extras.getString("download path");
            LogUtils.d(TAG, "Retrieve path from intent: " + downloadPath);
            if (downloadPath == null) {
                LogUtils.d(TAG, "Path retrieved from intent is null");
            } else {
                String selectedVolumeMountPoint = Util.getRootPath(this, downloadPath);
                if (selectedVolumeMountPoint == null) {
                    LogUtils.d(TAG, "Receive Illegal Download Path");
                } else {
                    File f = new File(downloadPath);
                    if (f.exists()) {
                        s = downloadPath;
                    }
                }
            }
        }
        return s;
    }

    /**
     * Rebuilds one category only with write permission and when the mode is a category. Unless
     * forced, it also runs only while mMode is not a category mode. A running or clean worker is
     * kept and only re-attached to mHandler, so repeated calls never start duplicate scans.
     */
    private void updateOneCategory(FileGlobal.fTypeMode mode, boolean bEnforce) {
        if (Util.hasManifestWriteStoragePermission(this) &&
                (bEnforce || Util.isCategoryMode(mMode) == false)
                && Util.isCategoryMode(mode)) {
            // Example: FB_RECENTFILE gives slot 0 and uses the recent worker class; the next
            // category in the enum gives slot 1.
            int categoryOrdinal = mode.ordinal() - FileGlobal.fTypeMode.FB_RECENTFILE.ordinal();
            synchronized (mCategoryWorker) {
                InitCategoryWorker worker = mCategoryWorker[categoryOrdinal];
                if (worker == null || (worker.getDirty() == true && worker.getUpdating() == false)) {
                    if (worker != null) {
                        worker.onCancel();
                    }
                    if (mode.ordinal() == FileGlobal.fTypeMode.FB_RECENTFILE.ordinal()) {
                        mCategoryWorker[categoryOrdinal] = new InitCategoryRecentWorker(true, mode.ordinal());
                    } else {
                        mCategoryWorker[categoryOrdinal] = new InitCategoryWorker(true, mode.ordinal());
                    }
                    mCategoryWorker[categoryOrdinal].attachHandler(mHandler);
                    FBProgressDialog thread = new FBProgressDialog(this, mCategoryWorker[categoryOrdinal]);
                    thread.start();
                } else {
                    mCategoryWorker[categoryOrdinal].attachHandler(mHandler);
                }
            }
        }
    }

    /**
     * Marks every idle worker dirty first, so each idle slot is rebuilt while workers still
     * updating keep running. Seven slots are covered: slot 0 is recent files and slot i is mode
     * FB_RECENTFILE.ordinal()+i. The threads run at minimum priority to spare the UI.
     */
    private void updateAllCategory() {
        LogUtils.d(TAG, "updateAllCategory");
        if(Util.hasManifestWriteStoragePermission(this)){
            setAllCategoryDirty();
            synchronized (mCategoryWorker) {
                for (int i = 0; i < 7; i++) {
                    InitCategoryWorker worker = mCategoryWorker[i];
                    if (worker == null || (worker.getDirty() == true && worker.getUpdating() == false)) {
                        if (worker != null) {
                            worker.onCancel();
                        }
                        if (i == 0) {
                            mCategoryWorker[i] = new InitCategoryRecentWorker(true, FileGlobal.fTypeMode.FB_RECENTFILE.ordinal());
                        } else {
                            mCategoryWorker[i] = new InitCategoryWorker(true, FileGlobal.fTypeMode.FB_RECENTFILE.ordinal() + i);
                        }
                        mCategoryWorker[i].attachHandler(mHandler);
                        FBProgressDialog thread = new FBProgressDialog(this, mCategoryWorker[i]);
                        thread.setPriority(Thread.MIN_PRIORITY);
                        thread.start();
                    }
                }
            }
        }
    }

    /**
     * Workers still updating are skipped so an in-flight scan is not marked dirty.
     */
    private void setAllCategoryDirty() {
        synchronized (mCategoryWorker) {
            for (int i = 0; i < 7; i++) {
                InitCategoryWorker worker = mCategoryWorker[i];
                if (worker != null && worker.getUpdating() == false) {
                    worker.setDirty(true);
                }
            }
        }
    }

    /**
     * Runs the full category rebuild. prepareUpdateDb schedules it.
     */
    Runnable updateDbRunnable = new Runnable() {

        public void run() {
            LogUtils.d(TAG, "updateDbRunnable");
            prepareInitMedia();
        }
    };

    /**
     * Reopens the saved view: non-card modes by mode alone, card modes through startFromPath with
     * the saved path.
     */
    Runnable onRestoreHandle = new Runnable() {

        public void run() {
            if (mModeRestore != FileGlobal.fTypeMode.FB_CARD && mModeRestore != FileGlobal.fTypeMode.FB_CARD2) {
                onHomeListSelected(mModeRestore, null);
            } else {
                startFromPath(mRestorePath);
            }
        }
    };

    /**
     * Opens the requested location. A view or enter-path uri comes first, then the
     * download-location folder, then "select_path", then the specific path from processExtraData.
     */
    Runnable onStartToDetailFileHandle = new Runnable() {

        public void run() {
            if (mBaseUri != null) {
                String filePath = null;
                if (mBaseUri.getScheme().equals("file")) {
                    filePath = Uri.decode(mBaseUri.toString()).replace("file://", "");
                } else if (mBaseUri.getScheme().equals("content")) {
                    // resolve the real file path of a content uri
                    String[] proj = {"_data"};
                    Cursor cursor = getContentResolver().query(mBaseUri, proj, null, null, null);
                    if (cursor != null) {
                        // Content URIs are resolved through their "_data" column. A provider
                        // without that column, or with no rows, leaves the path unset.
                        try {
                            int dataColumnIndex = cursor.getColumnIndex("_data");
                            if (dataColumnIndex >= 0 && cursor.moveToFirst()) {
                                filePath = cursor.getString(dataColumnIndex);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                // A missing file, or a zip-typed intent whose file is not a zip, shows a toast and
                // finishes, since there is nothing to display.
                if (!TextUtils.isEmpty(filePath)) {
                    if (!new FileOperationModel(getApplicationContext()).isExists(filePath)) {
                        Util.ToastFactory.getToast(FileBrowserMain.this, R.string.File_FileNoExist);
                        finish();
                    } else if (!TextUtils.isEmpty(mBaseMimeType) && mBaseMimeType.equalsIgnoreCase("application/zip")
                            && !FileStr.isZipFile(filePath)) {
                        Util.ToastFactory.getToast(FileBrowserMain.this, R.string.File_NoSuitableProgramToOpen);
                        finish();
                    } else {
                        startFromPath(filePath);
                    }
                }
            } else if (FileGlobal.bISGETDOWNLOADPATH && mDownloadPath != null) {
                startFromPath(mDownloadPath);
                // The folder is chosen in the paste state: its confirm hands the folder back.
                if (mFileLocalDetailFragment != null) {
                    mFileLocalDetailFragment.setActionMode();
                }
            } else if (mSelFilePath != null) {
                startFromPath(mSelFilePath);
            } else if (mEnterSpecFilePath != null) {
                startFromPath(mEnterSpecFilePath);
            }
        }
    };

    /**
     * One-time setup after the first start: warms the icon cache, starts all category workers,
     * records the locale and font scale for onConfigurationChanged, starts storage watching if not
     * yet started, and loads path data.
     */
    Runnable initResRunnable = new Runnable() {

        public void run() {
            FileBrowserIcon.getInstance(FileBrowserMain.this);
            updateAllCategory();
            if (Build.VERSION.SDK_INT >= 24) {
                mLocale = LocaleList.getDefault().get(0);
            } else {
                mLocale = getResources().getConfiguration().locale;
            }
            mFontScale = getResources().getConfiguration().fontScale;
            FileUtil.checkCategoryExistence(FileBrowserMain.this);
            if (mReceiver == null) {
                startWatchingExternalStorage();
            }
            initStaticField();
            FilePathManager.getPathListMap(FileBrowserMain.this);
        }
    };

    /**
     * mLastUpdateTime is the time of the last prepareUpdateDb call. Rescans wait UPDATE_DELAY_TIME
     * (1000 ms), longer when calls come 1000 to 2000 ms (UPDATE_THRESHOLD) apart.
     */
    private long mLastUpdateTime = 0;
    private final int UPDATE_DELAY_TIME = 1000;
    private final int UPDATE_THRESHOLD = 2000;

    /**
     * Debounces rescans: each call cancels the pending one. Calls 300 ms apart keep pushing a 1000
     * ms delay, so a burst gives one rescan. Calls 1500 ms apart wait 1500 + 500 = 2000 ms. Calls
     * 3000 ms apart wait 1000 ms.
     */
    private void prepareUpdateDb() {
        mHandler.removeCallbacks(updateDbRunnable);
        int delayTime = UPDATE_DELAY_TIME;
        long currentTime = System.currentTimeMillis();
        int interval = (int) (currentTime - mLastUpdateTime);
        mLastUpdateTime = currentTime;
        if (UPDATE_DELAY_TIME < interval && interval <= UPDATE_THRESHOLD) {
            delayTime = interval + UPDATE_DELAY_TIME / 2;
        }
        mHandler.postDelayed(updateDbRunnable, delayTime);
    }

    /**
     * Builds the installed-app and quick-dir global caches; onDestroy frees them.
     */
    private synchronized void initStaticField() {
        FileGlobal.FBInstallAppInfoFactory.newInstance(FileBrowserMain.this);
        FileGlobal.QuickDirMapFactory.newInstance(FileBrowserMain.this);
    }

    /**
     * Finishes with a toast when neither internal nor external storage can be found, since there
     * is nothing to browse.
     */
    private void checkStorageExist() {
        LogUtils.d(TAG, "---------------------------->  FileBrowserMain checkStorageExist() ");

        String nativePath = Util.getNativeSdCardPath(this);
        String externelPath = Util.getExternelSdCardPath(this);

        if (nativePath == null && externelPath == null) {
            String noSdcard = getString(R.string.File_NoSdcard);
            Util.ToastFactory.getToast(FileBrowserMain.this, noSdcard);
            finish();
        }
    }

    /**
     * When the storage the user is browsing has gone, the local fragment returns home. A path
     * starting with "USB" is an OTG device checked through OtgModel; other non-internal paths are
     * checked as external cards. With no storage opened yet, this does nothing.
     */
    private void disposeMountState() {
        LogUtils.d(TAG, "---------------------------->  FileBrowserMain disposeMountState() ");
        if (mHomeListItem == null) return;

        String currentEnterMountPath = mHomeListItem.getMountPath();
        LogUtils.d(TAG, "---------------------------->  FileBrowserMain disposeMountState() mountPath = " + currentEnterMountPath);
        //if native/external sd was unmounted.
        if (!TextUtils.isEmpty(currentEnterMountPath)) {
            String internalPath = Util.getInternalStoragePath();
            if (!internalPath.equals(currentEnterMountPath)) {
                if (!currentEnterMountPath.startsWith("USB")) {
                    if (!Util.checkExternelCardMount(this, currentEnterMountPath)) {
                        mFileLocalDetailFragment.enterLocalHome();
                    }
                } else {
                    IOtgDevice otgDevice = new OtgModel(this).getOtgDevice(currentEnterMountPath);
                    if (otgDevice == null) {
                        mFileLocalDetailFragment.enterLocalHome();
                    }
                }
            }
        }
        return;
    }

    /**
     * Pressing home sets the global home flag and removes the SD root hint overlay, so the overlay
     * does not stay over other apps.
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {

        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    FileGlobal.isKeyHomeToDesk = true;
                    if (mFileHintForSdRootSelect != null) {
                        mFileHintForSdRootSelect.removeWindow();
                    }
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {

                }
            }
        }
    };

    /**
     * Entry point for opening a mode or storage item. It first asks for write permission and
     * stops. An item whose running status is 0 gets a warning toast instead of opening. Settings
     * and key transfer open their own screens; everything else goes to updateDetailFragment.
     */
    @Override
    public void onHomeListSelected(FileGlobal.fTypeMode mode, HomeListItem homeListItem) {
        LogUtils.d(TAG, "FileBrowserMain onHomeListSelected enter");
        if (!Util.hasManifestWriteStoragePermission(this)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSIONS);
            return;
        }
        if (homeListItem != null) {
            int runningStatus = homeListItem.getRunningStatus();
            String warning = String.format(getString(R.string.otg_abnormal_warning_string), homeListItem.getText());
            if (runningStatus == 0) {
                Toast.makeText(FileBrowserMain.this,
                        warning,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        bIsInMainView = false;
        mMode = mode;
        if (mode == FileGlobal.fTypeMode.FB_SETTING) {
            Intent intent = new Intent(FileBrowserMain.this, FileSettingActivity.class);
            intent.putExtra("from", true);
            startActivityForResult(intent, FileGlobal.requestCodeSetting);
        } else if (mode == FileGlobal.fTypeMode.FB_KEYTRANSFER) {
            // Unless FileGlobal.bTest is set, key transfer needs internal storage plus an external
            // card or at least one OTG mount.
            if (!FileGlobal.bTest) {
                String nativelPath = Util.getNativeSdCardPath(FileBrowserMain.this);
                String externelPath = Util.getExternelSdCardPath(FileBrowserMain.this);
                List<String> otgPaths = Util.getOtgMountPath(FileBrowserMain.this);
                if (TextUtils.isEmpty(nativelPath) || (TextUtils.isEmpty(externelPath) && otgPaths.size() == 0)) {
                    Util.ToastFactory.getToast(FileBrowserMain.this, R.string.File_NoExternalStorage);
                    return;
                }
            }
            Class<?> className = FilekeytransferMainActivity.class;
            Intent intent = new Intent(FileBrowserMain.this, className);
            startActivity(intent);
        } else {
            mHomeListItem = homeListItem;
            updateDetailFragment();
        }
    }

    /**
     * Both checks read the selected tab, not mMode, and are false before the ViewPager exists.
     */
    public boolean isCategoryMode() {
        return mViewPager != null && mViewPager.getCurrentItem() == TAB_CATEGORY;
    }

    public boolean isLocalMode() {
        return mViewPager != null && mViewPager.getCurrentItem() == TAB_LOCAL;
    }

    private boolean isCategoryModeRoot() {
        return mFileCategoryDetailFragment != null && mFileCategoryDetailFragment.isLocalRoot();
    }

    /**
     * Card and OTG modes switch to the local tab and load the stored item. The category fragment
     * is always refreshed, and is recovered from the adapter if the field is null.
     */
    private void updateDetailFragment() {
        LogUtils.d(TAG, "---------------------------->  FileBrowserMain updateDetailFragment() ");
        showFragment();

        if (mMode == FileGlobal.fTypeMode.FB_CARD || mMode == FileGlobal.fTypeMode.FB_CARD2
                || mMode == FileGlobal.fTypeMode.FB_OTG1) {
            mViewPager.setCurrentItem(TAB_LOCAL);
            mFileLocalDetailFragment.updataFileList(mMode, mHomeListItem);
        }
        if (mFileCategoryDetailFragment == null && adapter != null) {
            mFileCategoryDetailFragment = (FileCategoryDetailFragment) adapter.getItem(TAB_CATEGORY);
        }
        if (mFileCategoryDetailFragment != null) {
            mFileCategoryDetailFragment.updateCategory();
        }
    }

    public void updateCategoryFragment() {
        if (mFileCategoryDetailFragment == null && adapter != null) {
            mFileCategoryDetailFragment = (FileCategoryDetailFragment) adapter.getItem(TAB_CATEGORY);
        }
        if (mFileCategoryDetailFragment != null) {
            mFileCategoryDetailFragment.updateCategory();
        }
    }

    /**
     * The local fragment is recovered from adapter position 2 (TAB_LOCAL) when needed. Its list is
     * refreshed before disposeMountState decides whether the open storage still exists.
     */
    public void updateLocalFragment() {
        if (adapter != null) {
            if (mFileLocalDetailFragment == null && adapter.getCount() >= 3) {
                mFileLocalDetailFragment = (FileLocalDetailFragment) adapter.getItem(2);
            }
            if (mFileLocalDetailFragment != null) {
                mFileLocalDetailFragment.refreshListData();
            }
        }
        disposeMountState();
        refreshNavigation();
    }

    /**
     * Back from a category list: modes from FB_RECENTFILE to FB_HISTORY in enum order return to
     * the category home. The second branch checks the field mMode, not the argument; coming back
     * from global search resets to FB_NULL. Any other mode at or beyond FB_GLOBALSEARCH finishes
     * the activity.
     */
    @Override
    public void OnBackToHomeList(FileGlobal.fTypeMode mode, boolean bupdate) {

        LogUtils.d(TAG, "FileBrowserMain OnBackToHomeList enter");

        if (mode.ordinal() >= FileGlobal.fTypeMode.FB_RECENTFILE.ordinal() && mode.ordinal() <= FileGlobal.fTypeMode.FB_HISTORY.ordinal()) {
            mMode = FileGlobal.fTypeMode.FB_CATEGORY;
            onHomeListSelected(mMode, null);
        } else if (mMode == FileGlobal.fTypeMode.FB_GLOBALSEARCH) {
            mMode = FileGlobal.fTypeMode.FB_NULL;
            onHomeListSelected(mMode, null);
        } else if (mode.ordinal() >= FileGlobal.fTypeMode.FB_GLOBALSEARCH.ordinal()) {
            finish();
        }

    }

    /**
     * Entering folder selection for an operation: when it must start from storage and is not
     * already in card mode, internal storage and its home are opened first. The local fragment
     * then takes the operation and the multi-select setting.
     */
    @Override
    public void OnBackToHomeSelDirMode(boolean b, boolean bMultiSel, boolean bIsInCardMode, FileGlobal.fbOpeMode ope) {
        LogUtils.d(TAG, "FileBrowserMain OnBackToHomeSelDirMode enter");
        mOpe = ope;
        if (b && !bIsInCardMode) {
            enterDefaultSdcard();
            mFileLocalDetailFragment.enterLocalHome();
        }

        if (mFileLocalDetailFragment != null) {
            mFileLocalDetailFragment.enterSelDirMode(bMultiSel, ope);
        }
    }

    @Override
    public void OnEnterMultiMode(boolean b) {

    }

    @Override
    public void OnToggleMenu() {

    }

    /**
     * A fragment's request to open a folder goes through the same path mapping as intent paths.
     */
    @Override
    public void OnEnterFileDir(String filePath) {
        startFromPath(filePath);
    }

//==========================listener===================================
    private final StorageEventListener mListener = new StorageEventListener() {
        @Override
        public void onVolumeStateChanged(VolumeInfo vol, int oldState, int newState) {
            if (vol.getPath() != null) {
                onVolumeStateChangedInternal(vol);
            }
        }
    };

    private void onVolumeStateChangedInternal(VolumeInfo vol) {
        switch (vol.getType()) {
            case VolumeInfo.TYPE_PUBLIC:
                onPublicVolumeStateChangedInternal(vol);
                break;
        }
    }

    /**
     * Mounted, unmounted and read-only states rebuild the mount point list first, so the local
     * list, the mount check, the drawer and the category counts all see the new set of volumes.
     */
    private void onPublicVolumeStateChangedInternal(VolumeInfo vol) {
        switch (vol.getState()) {
            case VolumeInfo.STATE_MOUNTED:
            case VolumeInfo.STATE_UNMOUNTED:
            case VolumeInfo.STATE_MOUNTED_READ_ONLY:
                MountPointManager.getInstance(this).getAllMountPoints();//status change, refresh all mount point.
                if(adapter != null){
                    if(mFileLocalDetailFragment == null && adapter.getCount() >= 3){
                        mFileLocalDetailFragment = (FileLocalDetailFragment) adapter.getItem(2);
                    }
                    if(mFileLocalDetailFragment != null){
                        mFileLocalDetailFragment.refreshListData();
                    }
                }
                LogUtils.d(TAG, "---------------------------->  FileBrowserMain onPublicVolumeStateChangedInternal() vol.getState():"
                    + vol.getState());
                disposeMountState();
                refreshNavigation();
                if(mFileCategoryDetailFragment != null){
                    mFileCategoryDetailFragment.updateCategory();
                }
                break;
        }

    }

    /**
     * Acts only below API 23. From API 23 the StorageEventListener above handles the same changes,
     * so they are not refreshed twice.
     */
    @Override
    public void onMountStateChangeReceiver(String nativePath, String externelPath, Intent intent) {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        LogUtils.d(TAG, "---------------------------->  FileBrowserMain onMountStateChangeReceiver() action:"
                + intent.getAction());
        if (currentapiVersion < Build.VERSION_CODES.M) {
            if(adapter != null){
                if(mFileLocalDetailFragment == null && adapter.getCount() >= 3){
                    mFileLocalDetailFragment = (FileLocalDetailFragment) adapter.getItem(2);
                }
                if(mFileLocalDetailFragment != null){
                    mFileLocalDetailFragment.refreshListData();
                }
            }
            disposeMountState();
            refreshNavigation();
        }
    }

    @Override
    public void OnUpdateMultiSelPara(int selNum) {

    }

    /**
     * Sets the scroll flags of the app bar's first child. With the flag set it scrolls away and
     * comes back on any upward scroll; with 0 it stays pinned.
     */
    public void setAppbarScroll(boolean socrollFlag) {
         AppBarLayout appbar = (AppBarLayout)findViewById(R.id.appbar);
         AppBarLayout.LayoutParams mParams=(AppBarLayout.LayoutParams)appbar.getChildAt(0).getLayoutParams();
         if(socrollFlag){
             mParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS| AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
         }else{
             mParams.setScrollFlags(0);
         }

    }

    /**
     * Only refreshes the category fragment's storage summary, used when a USB device is attached
     * or granted.
     */
    public void updateCategoryStorageInfo() {
        if(mFileCategoryDetailFragment != null){
            mFileCategoryDetailFragment.updateStorageInfo();
        }
    }
}
