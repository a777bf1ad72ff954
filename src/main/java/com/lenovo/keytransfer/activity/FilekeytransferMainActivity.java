/*
 * Hosts a four-tab screen (pictures, audio, video, others) where files found by a background scan
 * are chosen for transfer. onCreate builds the fragments, the pager and the floating button, then
 * initCom creates a main-thread Handler and schedules the scan 500 ms later. The scan reports back
 * through that Handler with an "update_over" message, which sets the shared transfer state to
 * scan-end and refreshes every fragment. Once the scan has ended and at least one category has
 * checked files, the button opens the progress activity for a result; RESULT_OK closes this
 * screen, and any other result refreshes the current page. The activity also handles SD card root
 * access through the document-tree picker, and it finishes when a mount callback reports an empty
 * storage path.
 */
package com.lenovo.keytransfer.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.lenovo.FileBrowser.FileHintForSdRootSelect;
import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.activities.FragmentAdapter;
import com.lenovo.common.ui.AlertDiagCom;
import com.lenovo.common.ui.ProgressDiag;
import com.lenovo.common.util.FBProgressDialog;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.MountReceiver;
import com.lenovo.common.util.Util;
import com.lenovo.keytransfer.FileKeyTransferDataFactory;
import com.lenovo.keytransfer.FileKeyTransferScan;
import com.lenovo.keytransfer.KeyTransferUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lenovo.support.design.widget.FloatingActionButton;
import lenovo.support.design.widget.TabLayout;
import lenovo.support.v7.view.ViewPager;

/**
 * Serves as the fragments' callback target through FileKeyTransInterface and as the mount
 * listener; both callbacks read the data factory obtained in initCom.
 */
public class FilekeytransferMainActivity extends Activity implements
		FilekeytransferBaseFragment.FileKeyTransInterface, MountReceiver.MountListener {

	/**
	 * Request code for the document-tree picker; its result removes the hint window and may take a
	 * persistable grant.
	 */
	private static final int DIRECTORY_CHOOSE_REQ_CODE = 43;

	/**
	 * Request code 0 for the progress activity started by selectReceiveStorage; RESULT_OK from it
	 * finishes this activity.
	 */
	public static final int FILEKEYTRANSFER_PROGRESS_ACTIVITY_RESULT = 0;
	
	/**
	 * These indices match the order of titles and fragments in setupViewPager, the slots in
	 * mFragmentList and the cases in onPageSelected, so all four must change together.
	 */
	private static final int TAB_INDEX_IMAGE = 0;
	private static final int TAB_INDEX_MUSIC = 1;
	private static final int TAB_INDEX_VIDEO = 2;
	private static final int TAB_INDEX_OTHER = 3;

	private FilekeytransferImageFragment mFilekeytransferImageFragment;
	private FilekeytransferMusicFragment mFilekeytransferMusicFragment;
	private FilekeytransferVideoFragment mFilekeytransferVideoFragment;
	private FilekeytransferOtherFragment mFilekeytransferOtherFragment;
	/**
	 * Sized from KeyTransferUtil.keyTransferFileType.length; initFragments writes slots 0 to 3, so
	 * that array needs at least four entries.
	 */
	private FilekeytransferBaseFragment mFragmentList[];
	private TabLayout mTabLayout;
	ViewPager mViewPager;
	private FragmentAdapter adapter;

	public TextView mItem;
	private int mCurrentIndex = 0;
	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
	
	/**
	 * Menu state written by updateMenu and applied in onPrepareOptionsMenu.
	 */
	MenuItem itemSellAll;
	private boolean isMenuShow;
	private String textTitle;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig != null) {
			// A null configuration leaves mOrientation unchanged.
			if (mOrientation != newConfig.orientation) {
				mOrientation = newConfig.orientation;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.transfer_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private MountReceiver mMountReceiver = null;

    /**
     * The setMenuText and setMenuEnable helpers do nothing when the menu item is null.
     */
    private void setMenuText(MenuItem menu, int TextRes) {
        if (menu != null) {
            menu.setTitle(TextRes);
        }
    }
    private void setMenuText(MenuItem menu, String TextRes) {
        if (menu != null) {
            menu.setTitle(TextRes);
        }
    }
    private void setMenuEnable(MenuItem menu, boolean enable) {
        if (menu != null) {
            menu.setEnabled(enable);
        }
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		itemSellAll = menu.findItem(R.id.sellAll);
		itemSellAll.setVisible(isMenuShow);
        if (isMenuShow) {
        	itemSellAll.setTitle(textTitle);
        }
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Stores the state first, then invalidateOptionsMenu makes the framework call
	 * onPrepareOptionsMenu, which applies it.
	 */
	public void updateMenu(boolean isShow, String title){
		this.isMenuShow = isShow;
		this.textTitle = title;
		this.getActionBar();
		this.invalidateOptionsMenu();
	}
	
	/**
	 * Home closes the screen; sellAll toggles multi-select on the fragment the pager is showing,
	 * found through adapter.getItem, then recomputes the checked size.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.sellAll:
			if(adapter != null) {
				FilekeytransferBaseFragment mFragment = (FilekeytransferBaseFragment)(adapter.getItem(mViewPager.getCurrentItem()));
				if ( mFragment != null ) {
					mFragment.multi_sel_click();
				}
			}
			onUpdateCheckSize(0);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}
	
	private FileHintForSdRootSelect mFileHintForSdRootSelect;
	/**
	 * The helper is created once and reused; its callback opens the directory picker, and each
	 * call shows the choice dialog again.
	 */
	private void hintForSdRootSelect() {
		if(mFileHintForSdRootSelect == null) {
			mFileHintForSdRootSelect = new FileHintForSdRootSelect(this);
			mFileHintForSdRootSelect.setFileHintInterface(new FileHintForSdRootSelect.FileHintInterface() {
				
				@Override
				public void CallBackHint() {
					FilekeytransferMainActivity.this.performDirectoryChoose();
				}
			});
		}
		mFileHintForSdRootSelect.showDialogChoice(R.string.sd_root_permission_tip1);
	}
	private void performDirectoryChoose() {
		// The user picks a directory tree; the result arrives in onActivityResult under
		// DIRECTORY_CHOOSE_REQ_CODE.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		startActivityForResult(intent, DIRECTORY_CHOOSE_REQ_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case FILEKEYTRANSFER_PROGRESS_ACTIVITY_RESULT:			 
					LogUtils.d("FileBrowser", "OneKeyTest  transfer main activity result");
					// RESULT_OK means the transfer screen finished its work, so this screen closes
					// too; otherwise the current page redraws.
					if(resultCode == Activity.RESULT_OK) {
						finish();
					}else {
						if(adapter != null) {
							FilekeytransferBaseFragment mFragment = (FilekeytransferBaseFragment)(adapter.getItem(mViewPager.getCurrentItem()));
							mFragment.updateView();
						}						
					}
					break;
            case DIRECTORY_CHOOSE_REQ_CODE:
				// The hint window is removed whatever the picker returned.
				if(mFileHintForSdRootSelect != null) {
					mFileHintForSdRootSelect.removeWindow();
				}
                if(resultCode == RESULT_OK) {
                    Uri uri = data.getData();
					String fullPath = uri.getPath();
					if (!TextUtils.isEmpty(fullPath)) {
						// For example, "/tree/ABCD-1234:Music" splits into two parts and the user
						// is asked again, while "/tree/ABCD-1234:" yields one part because split
						// drops trailing empty strings, so it is accepted.
						String split[] = fullPath.split(":");
						// internal storage or a subfolder was chosen, ask again for the SD card root
						if (fullPath.contains("primary") || (split != null && split.length > 1)) {
						    hintForSdRootSelect();
						    break;
						}
			            Toast.makeText(this, R.string.sd_root_permission_tip3, Toast.LENGTH_LONG).show();
			            // Only the read and write grant bits from the result intent are kept;
			            // takePersistableUriPermission then holds that access across restarts.
			            int flag = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
			                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			            getContentResolver().takePersistableUriPermission(uri, flag);
					}
                }
                break;
            case 44:
                // The hint window is added back and the picker opened only when the app may draw
                // overlays.
                if(Settings.canDrawOverlays(this)) {
                    mFileHintForSdRootSelect.addToWindow();
                    performDirectoryChoose();
                }
			break;
	        case 45:
	            // Takes the same persistable grant as the picker branch, but without checking for
	            // the root path.
	            if(resultCode == RESULT_OK) {
	                Uri uri = data.getData();
	                Toast.makeText(this, R.string.sd_root_permission_tip3, Toast.LENGTH_LONG).show();
	                int flag = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
	                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	                getContentResolver().takePersistableUriPermission(uri, flag);
	            }
	            break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keytransfer);
		LogUtils.d("FileBrowser", "FilekeytransferMainActivity onCreate ");

		// Created here and released by freeCache in onDestroy.
		FileGlobal.SettingFactory.newInstance(this);

		mFragmentList = new FilekeytransferBaseFragment[KeyTransferUtil.keyTransferFileType.length];
		mOrientation = this.getResources().getConfiguration().orientation;

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setActionBar(toolbar);
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle( getString(R.string.file_keytransfer));
		}
		// The pager must be found before setupViewPager, which sets its adapter.
		mViewPager = (ViewPager) findViewById(R.id.viewpager);

		// Order matters: the fragments must exist before setupViewPager adds them to the adapter,
		// setupViewPager binds fab through initKeyTransfer, and initCom runs last because the
		// Handler it creates refreshes mFragmentList and the adapter's pages.
		initFragments();
		setupViewPager();

		initCom();
	}

	/**
	 * The null checks make repeat calls harmless; each fragment is stored both in its own field
	 * and in its mFragmentList slot.
	 */
	private void initFragments() {
		if (mFilekeytransferImageFragment == null) {
			mFilekeytransferImageFragment = new FilekeytransferImageFragment();
			mFragmentList[TAB_INDEX_IMAGE] = mFilekeytransferImageFragment;
		}
		if (mFilekeytransferMusicFragment == null) {
			mFilekeytransferMusicFragment = new FilekeytransferMusicFragment();
			mFragmentList[TAB_INDEX_MUSIC] = mFilekeytransferMusicFragment;
		}
		if (mFilekeytransferVideoFragment == null) {
			mFilekeytransferVideoFragment = new FilekeytransferVideoFragment();
			mFragmentList[TAB_INDEX_VIDEO] = mFilekeytransferVideoFragment;
		}
		if (mFilekeytransferOtherFragment == null) {
			mFilekeytransferOtherFragment = new FilekeytransferOtherFragment();
			mFragmentList[TAB_INDEX_OTHER] = mFilekeytransferOtherFragment;
		}
	}

	/**
	 * Returns 0 until the pager has been found.
	 */
	public int getCurrentPostion() {
		if (mViewPager != null) {
			return mViewPager.getCurrentItem();
		} else {
			return 0;
		}
	}

	private void setupViewPager() {
		mTabLayout = (TabLayout) findViewById(R.id.tabs);
		List<String> titles = new ArrayList<String>();
        Resources res  = getResources();
        titles.add(res.getString(R.string.File_Pictures));
        titles.add(res.getString(R.string.File_Audios));
        titles.add(res.getString(R.string.File_Videos));
        titles.add(res.getString(R.string.File_Others));

        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(0)));
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(1)));
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(2)));
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(3)));

        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(mFilekeytransferImageFragment);
        fragments.add(mFilekeytransferMusicFragment);
        fragments.add(mFilekeytransferVideoFragment);
        fragments.add(mFilekeytransferOtherFragment);

        // The adapter keeps the fragment list; other methods look up the visible fragment with
        // adapter.getItem(mViewPager.getCurrentItem()).
        adapter = new FragmentAdapter(getFragmentManager(),fragments,titles);
        mViewPager.setAdapter(adapter);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(adapter);
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setCurrentItem(TAB_INDEX_IMAGE);
		// onPageSelected uses fab, which initKeyTransfer assigns on the next line, so it is set
		// before the user can change pages.
		mViewPager.setOnPageChangeListener(OnPageChangeListener);
		
		initKeyTransfer();
	}

	private ViewPager.OnPageChangeListener OnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}
 
		@Override
		public void onPageSelected(int position) {
			switch (position) {
			
			case TAB_INDEX_IMAGE:
				mFilekeytransferImageFragment.updateMulSetImageView();
				mFilekeytransferImageFragment.updateScanEnd();
				fab.transitionShow(R.drawable.ic_fab_transfer);
				break;
			case TAB_INDEX_MUSIC:
				mFilekeytransferMusicFragment.updateMulSetImageView();
				mFilekeytransferMusicFragment.updateScanEnd();
				fab.transitionShow(R.drawable.ic_fab_transfer);
				break;
			case TAB_INDEX_VIDEO:
				mFilekeytransferVideoFragment.updateMulSetImageView();
				mFilekeytransferVideoFragment.updateScanEnd();
				fab.transitionShow(R.drawable.ic_fab_transfer);
				break;
			case TAB_INDEX_OTHER:
				mFilekeytransferOtherFragment.updateMulSetImageView();
				mFilekeytransferOtherFragment.updateScanEnd();
				fab.transitionShow(R.drawable.ic_fab_transfer);
				break;
				
			}
		}

	};

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private boolean bIsDestroyed = false;

	/**
	 * The flag is set first so that messages still queued are ignored by the Handler; the scan is
	 * then cancelled, any pending start of the scan is removed, and the mount receiver and
	 * settings cache are released.
	 */
	@Override
	public void onDestroy() {
		bIsDestroyed = true;
		if (mFileKeyTransferScan != null) {
			mFileKeyTransferScan.onCancel();
		}
		super.onDestroy();
		mHandler.removeCallbacks(scanRunnable);
		
		Util.unregisterSdcardStatusReceiver(this, mMountReceiver, this);
		
		FileGlobal.SettingFactory.freeCache();
	}

	private Locale mLocale;
	private ProgressDiag mProDiag;
	private Handler mHandler;
	private FileKeyTransferScan mFileKeyTransferScan;
	private FileKeyTransferDataFactory mFileKeyTransferDataFactory = null;
	private FloatingActionButton fab;
    private int mScanFileType = 0;
    private boolean bIsKeyTransfering = false;

	private long mCheckedFileSize = 0;

	/**
	 * Must run after setupViewPager, because the Handler's refresh reads mFragmentList and the
	 * adapter.
	 */
	private void initCom() {
		mFileKeyTransferDataFactory = FileKeyTransferDataFactory.getInstance();
		mLocale = this.getResources().getConfiguration().locale;

		mMountReceiver = Util.registerSdcardStatusReceiver(this, this);
		// Created on the main thread in onCreate, so handleMessage runs on the UI thread and may
		// touch views.
		mHandler = new Handler(){
			public void handleMessage(Message paramMessage)
			{
				Bundle localBundle = paramMessage.getData();
				if (!bIsDestroyed) {
					
					// Only a bundle carrying "update_over" counts as the end of the scan; other
					// messages change nothing.
					String str = localBundle.getString("update_over");
					if (str != null) {	
						KeyTransferUtil.sKerTransferState = KeyTransferUtil.fbKerTransferState.KEYTRANSFER_STATE_SCAN_END;
						mFileKeyTransferDataFactory.initScanCrashSize();
						for(int i=0;i<mFragmentList.length;i++) {
							if(mFragmentList[i] != null){
								mFragmentList[i].updateScanEnd();
							}
						}
						updateScanSize();
						updateSelectAll();
					}
				}
			}
		};
		prepareScan();
	}

	/**
	 * Adds up getSize for categories 0 to 3; for example, sizes 10, 20, 0 and 5 give
	 * mCheckedFileSize 35. onUpdateCheckSize overwrites the same field from getCheckSize instead.
	 */
	private void updateScanSize() {
		// update list size
		mCheckedFileSize = 0;
		long filesize = 0;

		for (int i = 0; i < 4; i++) {
			filesize = mFileKeyTransferDataFactory.getSize(i);
			mCheckedFileSize = mCheckedFileSize + filesize;
		}
	}

	/**
	 * Refreshes only the page the pager is showing; the adapter is set in setupViewPager alongside
	 * the pager.
	 */
	private void updateSelectAll() {

		FilekeytransferBaseFragment mFragment;
		if (mViewPager != null) {
			mFragment = (FilekeytransferBaseFragment) adapter
					.getItem(mViewPager.getCurrentItem());
			if (mFragment != null) {
				mFragment.updateMulSetImageView();
			}
		}
	}

	private AlertDiagCom myAlertDiagCom;

	/**
	 * Builds the confirmation dialog: each category line shows its checked size, and the title
	 * carries the total. For example, 2 MB of pictures plus 3 MB of videos gives a title ending in
	 * the formatted 5 MB total.
	 */
	private void keyTransferAsk() {
		int posBtnId = android.R.string.ok,
				negBtnId = android.R.string.cancel, titleId = 0;

		LayoutInflater factory = LayoutInflater.from(FilekeytransferMainActivity.this);

		long fileSize = 0;
		long fileSizeTotal = 0;

		titleId = R.string.File_keytransferaskTitle;

		View DialogView = factory.inflate(R.layout.filekeytransfer_info_dlg,
				null);
		TextView[] myInfo = {
				(TextView) DialogView.findViewById(R.id.ImageInfo),
				(TextView) DialogView.findViewById(R.id.MusicInfo),
				(TextView) DialogView.findViewById(R.id.VideoInfo),
				(TextView) DialogView.findViewById(R.id.OtherInfo), };

		String[] infoPreList = {
				FilekeytransferMainActivity.this.getString(R.string.File_Pictures),
				FilekeytransferMainActivity.this.getString(R.string.File_Music),
				FilekeytransferMainActivity.this.getString(R.string.File_Videos),
				FilekeytransferMainActivity.this.getString(R.string.File_Others) };

		for (int i = 0; i < 4; i++) {
			fileSize = mFileKeyTransferDataFactory.getCheckSize(i);
			fileSizeTotal = fileSizeTotal + fileSize;
			myInfo[i].setText(infoPreList[i] + ": "
					+ FileStr.getFileSizeStr(FilekeytransferMainActivity.this, fileSize));
		}
		// Any dialog still open is closed before the new one is built.
		if (myAlertDiagCom != null) {
			myAlertDiagCom.finish();
		}
		myAlertDiagCom = new AlertDiagCom(FilekeytransferMainActivity.this);

		String titleStr = getString(titleId) + "("
				+ FileStr.getFileSizeStr(FilekeytransferMainActivity.this, fileSizeTotal)
				+ ")";
		myAlertDiagCom.setTitle(titleStr);
		myAlertDiagCom.setInfo(0, 0, posBtnId, negBtnId);
		myAlertDiagCom.setView(DialogView);
		myAlertDiagCom.setBtn(keyTransferOkListener, keyTransferCancelListener);
		myAlertDiagCom.show();

	}

	private DialogInterface.OnClickListener keyTransferCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,
				int which) {
		}
	};

	/**
	 * Starts the progress activity without asking for a result and closes this screen, unlike
	 * selectReceiveStorage, which waits for a result.
	 */
	private DialogInterface.OnClickListener keyTransferOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,
				int which) {
			Intent intent = new Intent(FilekeytransferMainActivity.this, FilekeytransferProgressActivity.class);
			FilekeytransferMainActivity.this.startActivity(intent);
			finish();
		}
	};

    /**
     * Posted to mHandler, so startScan runs on the main thread and only creates and starts the
     * scan thread.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.d("FileBrowser", "wuyg startScan");
            startScan();
        }
    };

    private void prepareScan() {
    	// Does nothing before initCom has created mHandler.
    	if(mHandler != null) {
            // Avoid scheduling the scan more than once.
			mHandler.removeCallbacks(scanRunnable);
            mHandler.postDelayed(scanRunnable, 500);
		}
	}

	private void startScan() {
		// The data is reset on every call, but a scanner is created and started only when none
		// exists yet.
		mFileKeyTransferDataFactory.reInitData();
		if (mFileKeyTransferScan == null) {
	        mFileKeyTransferScan = new FileKeyTransferScan();
	        mFileKeyTransferScan.attachHandler(mHandler);
	        FBProgressDialog thread = new FBProgressDialog(this, mFileKeyTransferScan);
	        // Priority 1 is Thread.MIN_PRIORITY, which keeps the scan below the UI thread.
	        thread.setPriority(1);
	        thread.start();
	        // Set after the thread starts; the Handler changes it to SCAN_END on "update_over",
	        // and the button only acts in SCAN_END.
	        KeyTransferUtil.sKerTransferState = KeyTransferUtil.fbKerTransferState.KEYTRANSFER_STATE_SCANING;
		}
    }

	/**
	 * Launched for a result, which is handled by the FILEKEYTRANSFER_PROGRESS_ACTIVITY_RESULT
	 * branch of onActivityResult.
	 */
	private void selectReceiveStorage() {
			Intent intent = new Intent(this,
					FilekeytransferProgressActivity.class);
			startActivityForResult(intent, FILEKEYTRANSFER_PROGRESS_ACTIVITY_RESULT);
	}    

	@Override
	public void onUpdateCheckSize(int nOperationStyle) {
		mCheckedFileSize = 0;
		long filesize = 0;
		for (int i = 0; i < 4; i++) {
			filesize = mFileKeyTransferDataFactory.getCheckSize(i);
			mCheckedFileSize = mCheckedFileSize + filesize;
		}
	}

	@Override
	public void onMountStateChangeReceiver(String nativePath, String externelPath,
			Intent intent) {
		LogUtils.d("FileBrowser", "FilekeytransferMainActivity onMountStateChangeReceiver");
		// An empty native or external path closes the screen, because the storage it lists may be
		// gone.
		if (TextUtils.isEmpty(nativePath) || TextUtils.isEmpty(externelPath)) {
			finish();
		}
	}

	/**
	 * The button stays hidden until updateFab shows it.
	 */
	private void initKeyTransfer() {
		fab = (FloatingActionButton) findViewById(R.id.key_transfer_btn);
		fab.setVisibility(View.GONE);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean bHasSelected = false;
				if(KeyTransferUtil.sKerTransferState.ordinal() == KeyTransferUtil.fbKerTransferState.KEYTRANSFER_STATE_SCAN_END.ordinal()){
					if(mFileKeyTransferDataFactory != null){
						// Walks the ordinals from SCAN_FILE_IMAGE to SCAN_FILE_OTHER and stops at
						// the first category with checked files; with counts 0 and then 3, it
						// stops at the second and opens the progress activity.
						for(int i = KeyTransferUtil.fbScanFileType.SCAN_FILE_IMAGE.ordinal();i <= KeyTransferUtil.fbScanFileType.SCAN_FILE_OTHER.ordinal();i++){
							int count = mFileKeyTransferDataFactory.getCheckCount(i);
							LogUtils.d("FileBrowser", "OneKeyTest - read to transfer i:"+i+"  num:"+count);
							if (count > 0) {
								bHasSelected = true;
								break;
							}
						}
						if (bHasSelected) {
							selectReceiveStorage();
							
						}
					}
				}		
			}
		});
	}
	
	/**
	 * Shows the button when something is selected and hides it otherwise; it does nothing before
	 * initKeyTransfer has assigned fab.
	 */
	public void updateFab(boolean isAnyoneSelected) {
		if (fab != null) {
			if (isAnyoneSelected) {
				fab.setVisibility(View.VISIBLE);
			} else {
				fab.setVisibility(View.GONE);
			}
		}
	}
}
