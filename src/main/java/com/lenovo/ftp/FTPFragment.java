/*
 * Drives the screen that starts and stops the FTP server service and edits its login, home
 * directory and charset settings. updateUi reads the Wi-Fi state and FTPServerService status, then
 * redraws the labels, icon, address and start/stop button. It runs on resume, on Wi-Fi broadcasts
 * and when message 0 reaches the handler registered with UiUpdater. The button calls ftp(), which
 * starts the service only after a storage check, an optional network warning dialog and a one-time
 * login dialog. Credentials go into the shared preferences named by FtpSettings as a username, a
 * random salt and a SHA hash of password plus salt.
 */
package com.lenovo.ftp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.FileBrowser.FileHintForSdRootSelect;
import com.lenovo.FileBrowser.FileSharedPreference;
import com.lenovo.FileBrowser.R;
import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.ui.AlertDiagCom;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.Util;
import com.lenovo.compression.FilePathChoiceHolder;
import org.apache.ftpserver.util.EncryptUtils;
import com.lenovo.track.TrackManager;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Holds cached views and menu items between lifecycle callbacks, so most methods assume
 * onCreateView has already set mActivity and mRootView.
 */
public class FTPFragment extends Fragment {

    private TextView ipText;

    private LinearLayout mIpLayout;
    private LinearLayout mInstructionLayout;
    private TextView instructionText1;
    private TextView startStopButton;
    private TextView mWifiSetting;

    private Activity mActivity;
    private View mRootView;

    /**
     * Refresh requests reach the UI thread through this handler once it is registered with
     * UiUpdater.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // Drops any other pending what-0 messages first, so a burst of refresh
                    // requests leads to a single updateUi run.
                    removeMessages(0);
                    updateUi();
                    break;

                }
                case 1: {
                    // Case 1 only clears its pending duplicates and triggers nothing else here.
                    removeMessages(1);
                }
                default:
            }
        }

        ;
    };
    /**
     * Stays null until onCreateView registers it for the first time; onDestroy unregisters it.
     */
    private BroadcastReceiver storageReceiver = null;
    /**
     * menuSetPwd, menuClearPwd and menuSetCharset are cached in onPrepareOptionsMenu so that
     * starting or stopping the server can enable or disable them without the menu being rebuilt.
     */
    private MenuItem menuSetPwd;
    private MenuItem menuClearPwd;
    private MenuItem menuSetCharset;
    /**
     * Index into the ftp_charsets arrays of the charset currently selected in the charset dialog.
     */
    private int mCharsetId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment's ftp_menu entries are inflated into the activity's options menu.
        setHasOptionsMenu(true);
        // Location permission is requested on API levels above 26. updateUi reads the Wi-Fi SSID
        // through getConnectionInfo, and the platform gates that value behind location permission
        // on these versions.
        if (Build.VERSION.SDK_INT > 26) {
            Util.requestLocationPermission(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mActivity = getActivity();
        mRootView = inflater.inflate(R.layout.ftp_fragment, container, false);

        Context myContext = FtpSettings.getContext();

        // FtpSettings keeps a static context. It is seeded with the application context, not the
        // activity, so it does not keep this activity alive.
        if (myContext == null) {
            FtpSettings.setContext(mActivity.getApplicationContext());
        }
        // A non-empty stored username counts as a password being set; this flag decides which of
        // the two password menu items is visible.
        mHasPassword = !TextUtils.isEmpty(getSharedPreferences().getString("username", null));
        ipText = (TextView) mRootView.findViewById(R.id.ip_address);

        mIpLayout = (LinearLayout) mRootView.findViewById(R.id.ip_layout);
        mInstructionLayout = (LinearLayout) mRootView.findViewById(R.id.instruction_info_layout);

        instructionText1 = (TextView) mRootView.findViewById(R.id.instruction1);

        TextView wifiState = (TextView) mRootView.findViewById(R.id.wifi_state);
        // When Util.isWifiCertPass() is true and the locale country is not CN, the word WLAN in
        // the label becomes Wi-Fi. The same swap repeats for every Wi-Fi string on this screen.
        wifiState.setText(Util.isWifiCertPass() && !getResources().getConfiguration().locale.getCountry().equals("CN") ? getString(R.string.wifi_state).replace("WLAN", "Wi-Fi") : getString(R.string.wifi_state));
        DisplayMetrics metric = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Limit the instruction lines on small screens
        if (metric.heightPixels <= 800) {
            // For example, a 480x800 display gets 3 instruction lines and 2 state lines. An
            // 854-pixel-high display only gets the 4-line limit. Taller screens keep the layout
            // defaults.
            instructionText1.setMaxLines(3);
            wifiState.setMaxLines(2);
        } else if (metric.heightPixels <= 860) {
            instructionText1.setMaxLines(4);
        }
        // On devices whose model name contains a588, the picture block and the Wi-Fi block each
        // get a fixed 10-pixel bottom margin.
        if (Build.MODEL.toLowerCase().contains("a588")) {
            LinearLayout imgLinearLayout = (LinearLayout) mRootView.findViewById(R.id.img_layout);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgLinearLayout.getLayoutParams();
            params.bottomMargin = 10;
            imgLinearLayout.setLayoutParams(params);

            imgLinearLayout = (LinearLayout) mRootView.findViewById(R.id.wifi_info_layout);
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) imgLinearLayout.getLayoutParams();
            params1.bottomMargin = 10;
            imgLinearLayout.setLayoutParams(params1);
        }

        mWifiSetting = (TextView) mRootView.findViewById(R.id.ftp_wifi_setting);
        mWifiSetting.setText(Util.isWifiCertPass() && !getResources().getConfiguration().locale.getCountry().equals("CN") ? getString(R.string.wifi_set).replace("WLAN", "Wi-Fi") : getString(R.string.wifi_set));
        mWifiSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening system Wi-Fi settings can fail where no activity handles the action; the
                // exception is swallowed so the tap simply does nothing.
                try {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });

        startStopButton = (TextView) mRootView.findViewById(R.id.bottom_bar_btn);
        startStopButton.setOnClickListener(startStopListener);

        // The null check keeps this receiver from being registered twice if the view is created
        // again while the fragment instance survives.
        if (storageReceiver == null) {
            storageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // When a volume unmounts and neither the internal nor the external card path
                    // can be found anymore, the activity is closed because there is nothing left
                    // to serve.
                    if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                        String nativePath = Util.getNativeSdCardPath(context);
                        String externelPath = Util.getExternelSdCardPath(context);
                        if (nativePath == null && externelPath == null) {
                            mActivity.finish();
                        }
                    }
                }
            };
            IntentFilter storageFilter = new IntentFilter();
            storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media broadcasts carry a file: data URI, so the filter must declare that scheme or
            // the unmount action would never match.
            storageFilter.addDataScheme("file");
            mActivity.registerReceiver(storageReceiver, storageFilter);

            // Runs once with the first registration; it may finish the activity before the view is
            // even shown.
            warnIfNoExternalStorage();
        }

        UiUpdater.registerClient(handler);

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on each resume because onPause and onStop unregister it.
        UiUpdater.registerClient(handler);

        // Refreshes right away, since the Wi-Fi or server state may have changed while the
        // fragment was paused.
        updateUi();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered here and unregistered in onPause. The two calls must stay paired, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        mActivity.registerReceiver(wifiReceiver, filter);
        // The SD-root listener follows the same resume/pause pairing, guarded by
        // mIsSdPermissionCheckOn.
        registerSdPermissionCheck();
    };


    @Override
    public void onPause() {
        UiUpdater.unregisterClient(handler);
        mActivity.unregisterReceiver(wifiReceiver);
        unRegisterSdPermissionCheck();
        super.onPause();
    };


    @Override
    public void onStop() {
        UiUpdater.unregisterClient(handler);
        super.onStop();
    };


    @Override
    public void onDestroy() {
        // onDestroy unregisters storageReceiver with no null check. It relies on onCreateView
        // having registered it earlier in this lifecycle.
        UiUpdater.unregisterClient(handler);
        mActivity.unregisterReceiver(storageReceiver);
        super.onDestroy();
    };


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ftp_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    };

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menuSetPwd = menu.findItem(R.id.ftp_set_password);
        // Only one of the two password items is visible at a time: set when no username is stored,
        // clear when one is.
        if (menuSetPwd != null) menuSetPwd.setVisible(!mHasPassword);

        menuClearPwd = menu.findItem(R.id.ftp_disable_password);
        if (menuClearPwd != null) menuClearPwd.setVisible(mHasPassword);

        menuSetCharset = menu.findItem(R.id.ftp_set_charset);
        // The charset item is always hidden here, so setCharset can only run if some other path
        // shows the item.
        if (menuSetCharset != null) menuSetCharset.setVisible(false);

        // While the server runs, the password entries are greyed out so the login cannot change
        // under an active server.
        if (FTPServerService.isRunning()) {
            if (menuSetPwd != null) menuSetPwd.setEnabled(false);
            if (menuClearPwd != null) menuClearPwd.setEnabled(false);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Opens the login dialog with no dismiss callback, so closing it does not start the
            // server.
            case R.id.ftp_set_password: {
                showSetPasswordDialog(null);
                // add Log
                TrackManager.track(mActivity, "FtpManager",
                        "setFtpPassword", 1);
                break;
            }
            case R.id.ftp_disable_password: {
                clearFtpPassword();
                // add Log
                TrackManager.track(mActivity, "FtpManager",
                        "clearFtpLoginPassword", 1);
                // Returns true at once, skipping the call to the superclass that the other cases
                // fall through to.
                return result;
            }
            case R.id.ftp_set_home_directory:
                setHomeDirectory();
                break;
            case R.id.ftp_set_charset:
                setCharset();
                break;
            default:
                break;
        }
        result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Shows a single-choice list whose labels come from ftp_charsets_key and whose stored values
     * come from ftp_charsets_value at the same index. Tapping an entry saves it and closes the
     * dialog, so the dialog has no positive button.
     */
    private void setCharset() {
        final String[] charsetKeys = getResources().getStringArray(R.array.ftp_charsets_key);
        final String[] charsetValues = getResources().getStringArray(R.array.ftp_charsets_value);
        String hasCharset = FileSharedPreference.getFtpCharset(mActivity);
        // Pre-selects the entry matching the saved charset, or the default worked out by
        // getCharsetIdByCharsetName when nothing is saved.
        mCharsetId = getCharsetIdByCharsetName(hasCharset);
        int negBtnId = com.lenovo.common.util.Util.getCancelId();

        AlertDiagCom alertDiagHelper = new AlertDiagCom(getActivity());
        alertDiagHelper.setInfo(R.string.ftp_set_charset, 0, 0, negBtnId);
        alertDiagHelper.setSingleChoiceItems(charsetKeys, mCharsetId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mCharsetId = which;
                String encode = charsetValues[which];
                FileSharedPreference.setFtpCharset(mActivity,encode);
                com.lenovo.common.util.Util.setDialogDismiss(dialog, true);
            }
        });
        alertDiagHelper.setBtn(null, null);
        alertDiagHelper.show();
    }

    /**
     * An empty saved charset is first replaced by a default. When Util.isRowProject() is true, the
     * default is BIG5 for locale country TW and UTF-8 for anything else. Otherwise it is GBK. The
     * name is then matched against ftp_charsets_value ignoring case, so utf-8 finds UTF-8. A name
     * missing from the array falls back to index 0.
     */
    private int getCharsetIdByCharsetName(String charset) {
        if (charset.equals("")) {
            if (Util.isRowProject()) {
                Locale locale = getResources().getConfiguration().locale;
                if (locale.getCountry().equals("TW")){
                    charset = "BIG5";
                }else{
                    charset ="UTF-8";
                }
            }
            else {
                charset = "GBK";
            }
        }
        String[] charsetValues = getResources().getStringArray(R.array.ftp_charsets_value);
        int index = 0;
        for (int i=0; i<charsetValues.length; i++) {
            if (charsetValues[i].equalsIgnoreCase(charset)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Obtained when the SD-root listener is registered and reused when it is unregistered.
     */
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Tracks whether sdPermissionReceiver is registered, so repeated resume and pause calls
     * neither double-register nor unregister a receiver that is not registered.
     */
    private boolean mIsSdPermissionCheckOn = false;
    private void registerSdPermissionCheck() {
        if (!mIsSdPermissionCheckOn && mActivity!= null) {
            IntentFilter sdRoot = new IntentFilter();
            // A local broadcast, delivered only inside this app, that asks the user to grant
            // access to the root of a removable card.
            sdRoot.addAction("action_file_sd_root");
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(mActivity.getApplicationContext());
            mLocalBroadcastManager.registerReceiver(sdPermissionReceiver, sdRoot);
            mIsSdPermissionCheckOn = true;
        }
    }
    private void unRegisterSdPermissionCheck() {
        if (mIsSdPermissionCheckOn && mLocalBroadcastManager!=null) {
            mLocalBroadcastManager.unregisterReceiver(sdPermissionReceiver);
            mIsSdPermissionCheckOn = false;
        }
    }

    private BroadcastReceiver sdPermissionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action_file_sd_root broadcast shows the SD-root hint dialog again.
            hintForSdRootSelect();
        }

    };

    private FileHintForSdRootSelect mFileHintForSdRootSelect;
    /**
     * The helper is built once and reused. Its callback opens the document tree picker, whose
     * result comes back under DIRECTORY_CHOOSE_REQ_CODE.
     */
    private void hintForSdRootSelect() {
        if (mFileHintForSdRootSelect== null) {
            mFileHintForSdRootSelect = new FileHintForSdRootSelect(mActivity);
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
     * Request code for the tree picker. FileHintForSdRootSelect's REQUEST_CODE_ADD_ALERT_WINDOW
     * and REQUEST_CODE_N_CREATE_ACCESS are also handled in onActivityResult.
     */
    private static final int DIRECTORY_CHOOSE_REQ_CODE = 88;
    private void performDirectoryChoose() {
        // ACTION_OPEN_DOCUMENT_TREE lets the user pick a directory tree; the app gets a grant for
        // it only if onActivityResult persists it.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, DIRECTORY_CHOOSE_REQ_CODE);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case DIRECTORY_CHOOSE_REQ_CODE:
                // The hint overlay is removed whatever the picker returned.
                if (mFileHintForSdRootSelect != null) {
                    mFileHintForSdRootSelect.removeWindow();
                }
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = data.getData();
                    String path = treeUri.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        // A tree path looks like /tree/VOLUME:subpath. For /tree/1234-ABCD: the
                        // split drops the trailing empty string and gives one element, so the
                        // volume root is accepted. For /tree/1234-ABCD:Music it gives two
                        // elements. Any path containing primary is rejected, and a rejected choice
                        // shows the hint again.
                        String[] split = path.split(":");
                        // Only the root of a removable volume is accepted; otherwise ask again
                        if (!path.contains("primary") && (split == null || split.length <= 1)) {
                            Toast.makeText(mActivity, R.string.sd_root_permission_tip3, Toast.LENGTH_LONG).show();
                            int takeFlags = data.getFlags();
                            // Only the read and write grant bits are kept, because
                            // takePersistableUriPermission accepts only those flags. Persisting
                            // the grant keeps access after the app restarts.
                            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            mActivity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                            break;
                        }
                        hintForSdRootSelect();
                    }
                }
                break;
            case FileHintForSdRootSelect.REQUEST_CODE_ADD_ALERT_WINDOW:
                // This result arrives after the overlay settings screen. The hint window is added
                // and the picker opened only if overlay drawing is now allowed; otherwise nothing
                // happens.
                if (Settings.canDrawOverlays(mActivity)) {
                    mFileHintForSdRootSelect.addToWindow();
                    performDirectoryChoose();
                }
                break;

            case FileHintForSdRootSelect.REQUEST_CODE_N_CREATE_ACCESS:
                // Persists the tree grant returned through this request code in the same way,
                // without checking which volume was picked.
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = data.getData();
                    Toast.makeText(mActivity, R.string.sd_root_permission_tip3, Toast.LENGTH_LONG).show();
                    int takeFlags = data.getFlags();
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    mActivity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Preference key that defaults to true until the first start has offered the login dialog.
     */
    private static final String FIRST_TIME_START_FTP = "first_time_start_ftp";
    private CheckBox mCBShowPassword;
    private EditText mETPassword;
    private EditText mETUsername;
    /**
     * Built on first use and reused for every later call to showSetPasswordDialog, together with
     * the views cached beside it.
     */
    private AlertDialog mSetPasswordDialog;
    private Button mSaveButton;
    private boolean mHasPassword;
    private TextView mTVErrorPassword;
    private TextView mTVErrorUsername;
    private ColorStateList mDefaultColorStateList;
    /**
     * Opens the folder chooser at the saved home directory if it still exists, or else at
     * FileGlobal.sROOTFOLDER. The chosen path is stored under directory by filePathInterface.
     */
    private void setHomeDirectory() {
        if (getActivity() != null) {
            String directory = getSharedPreferences().getString("directory", null);
            String currentDir = FileGlobal.sROOTFOLDER;
            int titleId = R.string.ftp_menu_set_home_directory;
            if (!TextUtils.isEmpty(directory)&&new FileOperationModel(mActivity).isExists(directory)) {
                currentDir = directory;
            }
            // The fragment's handler is handed to the chooser, so any message it posts with what 0
            // also triggers updateUi.
            FilePathChoiceHolder mFilePathChoiceHolder = new FilePathChoiceHolder(mActivity,handler);
            mFilePathChoiceHolder.setFilePathInterface(filePathInterface);
            mFilePathChoiceHolder.showDialogChoice(currentDir,titleId);
        }
    }

    private FilePathChoiceHolder.FilePathInterface filePathInterface = new FilePathChoiceHolder.FilePathInterface() {
        @Override
        public void CallBackPath(String value) {
            // Skipped once the fragment is detached, because getSharedPreferences needs a live
            // activity.
            if (getActivity() != null) {
                SharedPreferences settings = getSharedPreferences();
                settings.edit().putString("directory", value).apply();
            }
        }

        @Override
        public void refreshFiles() {
        }
    };

    /**
     * Recomputes every visible element from the current Wi-Fi state and server status and caches
     * both in isWifiReady and running. It also stops the service when it runs without Wi-Fi or
     * without a Wi-Fi address.
     */
    public void updateUi() {
        WifiManager wifiMgr = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiMgr.getConnectionInfo();
        String wifiId = (info != null) ? info.getSSID() : null;
        // The platform reports this placeholder when the real SSID cannot be read, for example
        // without location permission, so a localized unknown-network name is shown.
        if (wifiId != null && wifiId.equals("<unknown ssid>")) {
            wifiId = getString(R.string.unknown_wifi_name);
        }

        // The server's own Wi-Fi check decides readiness, not the WifiInfo just read.
        isWifiReady = FTPServerService.isWifiEnabled();

        setText(R.id.wifi_state,
                isWifiReady ? wifiId
                        : (Util.isWifiCertPass() && !getResources().getConfiguration().locale.getCountry().equals("CN")?getString(R.string.no_wifi_connect).replace("WLAN", "Wi-Fi"):getString(R.string.no_wifi_connect)));

        setTextColorRes(R.id.wifi_state,
                isWifiReady?R.color.tools_fragment_bg:R.color.ftp_wifistate_no_color);

        //to set the wifi icon depending on the wifi state
        ImageView wifiImg = (ImageView) mRootView.findViewById(R.id.wifi_state_image);
        wifiImg.setImageResource(
                isWifiReady?R.drawable.ic_file_wifi_on_150dp:R.drawable.ic_file_wifi_off_150dp);


        running = FTPServerService.isRunning();
        if (running) {
            InetAddress address = FTPServerService.getWifiIp();

            if (address != null) {
                // The port is shown only when it is not the default FTP port. Port 2121 adds :2121
                // to the address, while port 21 adds nothing.
                String s = ":" + FTPServerService.getPort();
                ipText.setText("ftp://" + address.getHostAddress() +
                        ((FTPServerService.getPort() == 21) ? "" : s));
                // Focus on the address view lets a focus-based marquee or selection work on the
                // long URL.
                ipText.requestFocus();
            }
            else { // No Wi-Fi address: stop the server
                // A running server with no Wi-Fi address is stopped, because no client could reach
                // it. The application context is used so the call does not depend on this
                // activity.
                Context context = mActivity.getApplicationContext();
                Intent intent = new Intent(context, FTPServerService.class);

                context.stopService(intent);
                ipText.setText("");
            }
        }

        // The Wi-Fi settings link and the start/stop button are mutually exclusive: the link shows
        // only without Wi-Fi, the button only with it.
        mWifiSetting.setVisibility(isWifiReady? View.GONE: View.VISIBLE);
        startStopButton.setVisibility(isWifiReady? View.VISIBLE: View.GONE);
        startStopButton.setEnabled(isWifiReady);

        // This finds the same view as startStopButton (R.id.bottom_bar_btn).
        TextView startStopButtonText = (TextView) mRootView.findViewById(R.id.bottom_bar_btn);
        if(isWifiReady == true){
            startStopButtonText.setText(running ? R.string.stop_server : R.string.start_server);
        }
        else{
            // Losing Wi-Fi while the server runs stops it here as well.
            if(FTPServerService.isRunning()){
                Context context = mActivity.getApplicationContext();
                Intent intent = new Intent(context, FTPServerService.class);
                context.stopService(intent);
            }
            startStopButtonText.setText(Util.isWifiCertPass() && !getResources().getConfiguration().locale.getCountry().equals("CN")?getString(R.string.no_wifi).replace("WLAN", "Wi-Fi"):getString(R.string.no_wifi));
        }
        ipText.setVisibility(running ? View.VISIBLE : View.GONE);
        ipText.requestFocus();
        mIpLayout.setVisibility(running ? View.VISIBLE : View.GONE);

        if(running) {
            // instruction_open is a format string that receives the SSID. With no Wi-Fi, wifiId
            // may be null and is formatted as the text null.
            String runningTip = String.format(getString(R.string.instruction_open), wifiId);
            instructionText1.setText(Util.isWifiCertPass() && !getResources().getConfiguration().locale.getCountry().equals("CN")?runningTip.replace("WLAN", "Wi-Fi"):runningTip);
        } else {
            instructionText1.setText(R.string.instruction_close);
            // On a pad, the pad-specific closed text replaces the one set just above.
            if (Util.isPad()) {
                instructionText1.setText(R.string.instruction_pad_close);
            }
            // When the server is stopped, the instruction block shows only if Wi-Fi is ready;
            // while running, its visibility is left untouched.
            if(isWifiReady) {
                if (mInstructionLayout != null) {
                    mInstructionLayout.setVisibility(View.VISIBLE);
                }
            } else if (mInstructionLayout != null) {
                mInstructionLayout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * isWifiReady and running are snapshots taken by the last updateUi call; other methods ask
     * FTPServerService directly instead of reading them.
     */
    private boolean isWifiReady = false;
    private boolean running = false;

    /**
     * Looks the view up in mRootView on every call, so it only works after onCreateView.
     */
    private void setText(int id, String text) {
        TextView tv = (TextView) mRootView.findViewById(id);
        tv.setText(text);
    }

    private void setTextColorRes(int id, int colorRes) {
        TextView tv = (TextView) mRootView.findViewById(id);
        tv.setTextColor(getResources().getColor(colorRes));
    }

    /**
     * Shows a confirmation dialog with a checkbox and message built from the cta_alert_dialog
     * layout. Cancel just closes it. OK stores the checkbox under show_dialog_trusted_network and
     * continues to checkIfFirstTimeUse. A checked box means ftp() skips this dialog on later
     * starts.
     */
    private void warnIfTrustedNetwork() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        RelativeLayout layout = (RelativeLayout) ((LayoutInflater) mActivity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cta_alert_dialog, null);
        builder.setView(layout);
        final CheckBox cb = (CheckBox) layout.findViewById(R.id.check);
        TextView tvMsg = (TextView) layout.findViewById(R.id.tv_cta_message);
        if (tvMsg!=null) {
            tvMsg.setText(R.string.ftp_warn_if_trusted_network_msg);
        }
        builder.setNegativeButton(R.string.File_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.File_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getSharedPreferences().edit().putBoolean("show_dialog_trusted_network", cb.isChecked()).apply();
                dialog.dismiss();
                checkIfFirstTimeUse();
            }
        });
        // Not cancelable, so Back or an outside tap cannot dismiss it; the user must choose one of
        // the two buttons.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Starts the service through the application context and records one start event with
     * TrackManager. It disables the cached menu items, which ftp() re-enables when the server is
     * stopped.
     */
    private void startFTPService() {
        Context context = mActivity.getApplicationContext();
        Intent intent = new Intent(context, FTPServerService.class);

        context.startService(intent);
        // track Ftp start times
        TrackManager.track(mActivity, "FtpManager",
                "startFtpService", 1);

        if (menuSetCharset!= null) menuSetCharset.setEnabled(false);
        if (menuSetPwd!= null) menuSetPwd.setEnabled(false);
        if (menuClearPwd!= null) menuClearPwd.setEnabled(false);
    }

    private void checkIfFirstTimeUse() {
        // Shown only on the very first start, and only when no username is stored. The server
        // starts from the dialog's dismiss callback, so it starts whether the user saves or
        // cancels.
        if (getSharedPreferences().getBoolean(FIRST_TIME_START_FTP, true) && !mHasPassword) {
            showSetPasswordDialog(new Runnable() {
                @Override
                public void run() {
                    startFTPService();
                }
            });

            // Cleared right after the dialog is shown, not when it closes, so the prompt never
            // appears a second time even if the app is killed meanwhile.
            getSharedPreferences().edit().putBoolean(FIRST_TIME_START_FTP, false).apply();
        } else {
            startFTPService();
        }
    }

    private View.OnClickListener startStopListener = new View.OnClickListener() {
        public void onClick(View v) {
            ftp();
        }
    };

    /**
     * Wi-Fi state and connectivity broadcasts only trigger a full UI refresh, which may also stop
     * the server.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUi();
        }
    };

    /**
     * Toggles the server. Starting first checks storage, which can finish the activity, and
     * requires the external storage state to be mounted. It then either shows the network warning,
     * when show_dialog_trusted_network is false or unset, or goes straight to checkIfFirstTimeUse.
     * Stopping re-enables the menu items.
     */
    private void ftp() {
        Context context = mActivity.getApplicationContext();
        Intent intent = new Intent(context, FTPServerService.class);

        if (!FTPServerService.isRunning()) {
            warnIfNoExternalStorage();

            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)){

                boolean showDialogTrustedNetwork = getSharedPreferences().getBoolean("show_dialog_trusted_network", false);
                if (showDialogTrustedNetwork) {
                    checkIfFirstTimeUse();
                } else {
                    warnIfTrustedNetwork();
                }
            }
        }
        else {
            context.stopService(intent);
            if (menuSetCharset!= null) menuSetCharset.setEnabled(true);
            if (menuSetPwd!= null) menuSetPwd.setEnabled(true);
            if (menuClearPwd!= null) menuClearPwd.setEnabled(true);
        }
    }

    /**
     * Finishes the activity after a toast when neither the internal nor the external card path is
     * found; callers continue running after this returns.
     */
    private void warnIfNoExternalStorage() {
        String nativePath = Util.getNativeSdCardPath(mActivity);
        String externelPath = Util.getExternelSdCardPath(mActivity);
        String noSdcard = getString(R.string.File_NoSdcard);
        if (nativePath == null && externelPath == null) {
            Util.ToastFactory.getToast(mActivity,noSdcard);
            mActivity.finish();
        }
    }

    /**
     * Prefers the settings object from FTPServerService and falls back to this activity's private
     * preferences when it returns null.
     */
    SharedPreferences getSettings() {
        SharedPreferences settings = FTPServerService.getSettings();
        if (settings == null)
            settings = mActivity.getPreferences(Activity.MODE_PRIVATE);
        return settings;
    }

    /**
     * Builds the login dialog once and shows it prefilled from the stored username and password
     * values. When dissmissCallbck is given, it runs on the next dismiss only.
     */
    private void showSetPasswordDialog(final Runnable dissmissCallbck) {
        final Context context = getActivity();
        if (context != null) {
            if (mSetPasswordDialog == null) {
                View dialogView = LayoutInflater.from(context).inflate(R.layout.ftp_password_dialog_view, null);
                mETUsername = (EditText) dialogView.findViewById(R.id.ftp_password_dialog_username);
                mETPassword = (EditText) dialogView.findViewById(R.id.ftp_password_dialog_password);
                mTVErrorUsername = (TextView) dialogView.findViewById(R.id.ftp_password_error_username);
                mTVErrorPassword = (TextView) dialogView.findViewById(R.id.ftp_password_error_password);
                mDefaultColorStateList = mETUsername.getBackgroundTintList();

                mETUsername.addTextChangedListener(new TextWatcher() {
                    // tmp holds the last filtered text, which lets afterTextChanged tell its own
                    // setText echo apart from user input.
                    String tmp = "";
                    boolean isNoneAscii = false;
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Keeps the caret at the end, including after the filter below rewrites
                        // the text.
                        mETUsername.setSelection(s.length());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every character above 127 is removed and an error is shown. For example,
                        // typing aé1 gives tmp a1, and setText(a1) calls this method again. On
                        // that second call str equals tmp, so only updateInputTips runs and the
                        // error is applied again. This matters because updateInputTips may have
                        // just cleared it.
                        String str = s.toString();
                        if (str.equals(tmp)) {
                            updateInputTips();
                            if (isNoneAscii) {
                                setEditTextError(mETUsername, mTVErrorUsername, getResources().getString(R.string.ftp_account_only_support_basic_character));
                            }
                        } else {
                            StringBuffer sb = new StringBuffer();
                            isNoneAscii = false;
                            setEditTextError(mETUsername, mTVErrorUsername, null);
                            for (int i = 0; i < str.length(); i++) {
                                if (str.charAt(i) > 127) {
                                    isNoneAscii = true;
                                    setEditTextError(mETUsername, mTVErrorUsername, getResources().getString(R.string.ftp_account_only_support_basic_character));
                                } else {
                                    sb.append(str.charAt(i));
                                }
                            }
                            tmp = sb.toString();
                            if (isNoneAscii) {
                                mETUsername.setText(tmp);
                            } else {
                                updateInputTips();
                            }
                        }
                    }
                });

                mETPassword.addTextChangedListener(new TextWatcher() {
                    String tmp = "";
                    boolean isNoneAscii = false;
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        mETPassword.setSelection(s.length());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String str = s.toString();
                        // The password field is filtered the same way as the username field; see
                        // that watcher for the re-entry through setText.
                        if (str.equals(tmp)) {
                            updateInputTips();
                            if (isNoneAscii) {
                                setEditTextError(mETPassword, mTVErrorPassword, getResources().getString(R.string.ftp_account_only_support_basic_character));
                            }
                        } else {
                            StringBuffer sb = new StringBuffer();
                            isNoneAscii = false;
                            setEditTextError(mETPassword, mTVErrorPassword, null);
                            for (int i = 0; i < str.length(); i++) {
                                if (str.charAt(i) > 127) {
                                    isNoneAscii = true;
                                    setEditTextError(mETPassword, mTVErrorPassword, getResources().getString(R.string.ftp_account_only_support_basic_character));
                                } else {
                                    sb.append(str.charAt(i));
                                }
                            }
                            tmp = sb.toString();
                            if (isNoneAscii) {
                                mETPassword.setText(tmp);
                            } else {
                                updateInputTips();
                            }
                        }
                    }
                });
                mCBShowPassword = (CheckBox) dialogView.findViewById(R.id.ftp_password_dialog_show_password);
                mCBShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // HideReturnsTransformationMethod shows the plain text, while
                        // PasswordTransformationMethod masks it. The caret is moved back to the
                        // end because swapping the method resets the selection.
                        mETPassword.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance()
                                : PasswordTransformationMethod.getInstance());
                        mETPassword.setSelection(mETPassword.getText().toString().length());
                    }
                });

                mSetPasswordDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.password_dialog_title)
                        .setPositiveButton(R.string.password_dialog_save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both values are trimmed before saving, so surrounding spaces are
                                // never stored.
                                String username = mETUsername.getText().toString().trim();
                                String password = mETPassword.getText().toString().trim();
                                saveUsernameAndPassword(username, password);
                            }
                        }).setView(dialogView)
                        .setNegativeButton(R.string.password_dialog_no, null)
                        .create();
            }
            mSetPasswordDialog.show();
            // Read after show() so the button exists. It is taken before the fields are filled
            // below, so the text watchers fired by setText can already enable or disable it.
            mSaveButton = mSetPasswordDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (dissmissCallbck!= null) {
                mSetPasswordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dissmissCallbck.run();
                        // The listener removes itself so that opening the reused dialog later from
                        // the menu does not start the server again.
                        mSetPasswordDialog.setOnDismissListener(null); // Remove its self
                    }
                });
            }
            SharedPreferences settings = context.getSharedPreferences(FtpSettings.getSettingsName(), FtpSettings.getSettingsMode());
            String user = settings.getString("username", null);
            String pwd = settings.getString("password", null);
            mETUsername.setText(user);
            mETPassword.setText(pwd);
            mETUsername.setSelection(user != null ? user.length() : 0);
            mETPassword.setSelection(pwd != null ? pwd.length() : 0);
            // Each opening starts with the password masked.
            mCBShowPassword.setChecked(false);
        }
    }

    /**
     * Save is enabled only when the trimmed username and password are both empty or both
     * non-empty. For example, username bob with an empty password disables Save and marks the
     * password field. Spaces-only input that trims to an empty username marks the username field.
     */
    private void updateInputTips() {
        String oldUserName = mETUsername.getText().toString();
        String oldPassword = mETPassword.getText().toString();

        String username = mETUsername.getText().toString().trim();
        String password = mETPassword.getText().toString().trim();

        if (!oldUserName.equals(username)&&username.length() == 0) {
            if (mSaveButton != null)
                mSaveButton.setEnabled(false);
            setEditTextError(mETUsername, mTVErrorUsername, getResources().getString(R.string.password_dialog_error_username));
        }else if(!oldUserName.equals(username)&&username.length() == 0&&!oldPassword.equals(password)&&password.length() == 0){
            if (mSaveButton != null)
                mSaveButton.setEnabled(false);
            setEditTextError(mETUsername, mTVErrorUsername, getResources().getString(R.string.password_dialog_error_username));
        }else if (username.length() == 0 && password.length() > 0) {
            if (mSaveButton != null)
                mSaveButton.setEnabled(false);
            setEditTextError(mETUsername, mTVErrorUsername, getResources().getString(R.string.password_dialog_error_username));
        } else if (username.length() > 0 && password.length() == 0) {
            if (mSaveButton != null)
                mSaveButton.setEnabled(false);
            setEditTextError(mETPassword, mTVErrorPassword, getResources().getString(R.string.password_dialog_error_password));
        } else if ((username.length() == 0 && password.length() == 0) ||
                (username.length() > 0 && password.length() > 0)) {
            if (mSaveButton != null)
                mSaveButton.setEnabled(true);
            setEditTextError(mETPassword, mTVErrorPassword, null);
            setEditTextError(mETUsername, mTVErrorUsername, null);
        }
    }

    /**
     * A null error clears both the message and the tint. mutate() gives this EditText its own
     * drawable state, so the red color filter does not spread to other views sharing the same
     * background.
     */
    private void setEditTextError(EditText et, TextView errorTextView, String error) {
        errorTextView.setText(error);
        Drawable background = et.getBackground();
        background = background.mutate();
        if (error != null) {
            background.setColorFilter(getResources().getColor(android.R.color.holo_red_light), PorterDuff.Mode.SRC_ATOP);
        } else {
            background.setColorFilter(null);
        }
    }

    /**
     * Returns early when the given values equal the stored ones. Otherwise it writes the username,
     * a salt and the hash together. Both empty stores empty strings and clears mHasPassword. Any
     * other input gets a salt of 6 random bytes, which Base64 with NO_WRAP turns into 8
     * characters.
     */
    private void saveUsernameAndPassword(String username, String password) {
        if (getActivity() != null) {
            SharedPreferences settings = getSharedPreferences();
            String savedUsername = settings.getString("username", null);
            String savedPassword = settings.getString("password", null);
            if (username.equals(savedUsername) && password.equals(savedPassword)) {
                return;
            } else {
                String salt;

                if (TextUtils.isEmpty(username)&&TextUtils.isEmpty(password)) {
                    salt = "";
                } else {
                    SecureRandom secureRandom = new SecureRandom();
                    byte[] randomArray = new byte[6];
                    secureRandom.nextBytes(randomArray);
                    salt = android.util.Base64.encodeToString(randomArray, android.util.Base64.NO_WRAP);
                }
                String encryptedPassword = "";
                if (!TextUtils.isEmpty(password)) {
                    // The stored password is the encryptSHA hash of the password with the salt
                    // appended, and an empty password is stored as an empty string.
                    encryptedPassword = EncryptUtils.encryptSHA(password + salt);
                }

                settings.edit().putString("username", username).putString("password_salt", salt).putString("password", encryptedPassword).apply();
                // the password menus depend on whether a username is set
                mHasPassword = !TextUtils.isEmpty(username);
                if (menuSetPwd != null) menuSetPwd.setVisible(!mHasPassword);
                if (menuClearPwd != null) menuClearPwd.setVisible(mHasPassword);
            }
        }
    }

    private SharedPreferences getSharedPreferences() {
        // Throws if the fragment is detached, because getActivity() then returns null; callers
        // that can run late check getActivity() first.
        return getActivity().getSharedPreferences(FtpSettings.getSettingsName(), FtpSettings.getSettingsMode());
    }

    /**
     * Saving empty strings empties the stored username, salt and hash, which also switches the
     * menu back to the set-password item.
     */
    private void clearFtpPassword() {
        saveUsernameAndPassword("","");
    }
}
