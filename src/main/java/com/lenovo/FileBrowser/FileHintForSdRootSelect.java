/*
 * Guides the user to grant this app access to the SD card, picking the route by Android version.
 * showDialogChoice either asks the SD volume for an access intent and starts it for a result, or
 * shows a dialog of numbered steps built by HintAdapter. showFloatingWindow checks overlay
 * permission and then either starts EnableSdGuideService as a floating guide through addToWindow,
 * or shows a guide dialog that can send the user to the overlay settings. Results come back to the
 * activity's onActivityResult with REQUEST_CODE_N_CREATE_ACCESS or REQUEST_CODE_ADD_ALERT_WINDOW,
 * and the OK paths call FileHintInterface.
 */
package com.lenovo.FileBrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.common.ui.AlertDiagCom;
import com.lenovo.common.util.MountPointManager;

/**
 * 引导授予SD卡权限，提供对话框和浮窗两种方式
 *
 */

public class FileHintForSdRootSelect {

    /**
     * 悬浮窗权限设置的请求码
     */
    public static final int REQUEST_CODE_ADD_ALERT_WINDOW = 44;
    /**
     * 访问授权的请求码
     */
    public static final int REQUEST_CODE_N_CREATE_ACCESS = 45;

    /**
     * 授权guid步骤
     */
    private int[] idsGuide = {R.drawable.pic_step, 0};
    /**
     * Read in the constructor and paired with idsGuide, whose second entry is zero, so the second
     * step shows no picture. HintAdapter needs this array to have no more entries than idsGuide.
     */
    private String[] titlesGuide = null;

    /**
     * 6.0浮窗授权
     */
    private int[] idsFloating = null;
    /**
     * Chosen in the constructor together with idsFloating, according to the platform level.
     */
    private String[] titlesFloating = null;

    /**
     * Records whether this instance started the guide service, so start and stop are not repeated.
     */
    private boolean mIsFloatingServiceStart = false;

    /**
     * Activity的上下文
     */
    private Activity mContext;


    /**
     * Called from the OK paths of the dialogs and right after the floating guide starts.
     */
    public interface FileHintInterface {
        public void CallBackHint();
    }

    /**
     * Must be set before any OK is tapped, because the listeners call it without a null check.
     */
    private FileHintInterface mFileHintInterface;

    public void setFileHintInterface(FileHintInterface mFileHintInterface) {
        this.mFileHintInterface = mFileHintInterface;
    }

    /**
     * 用户引导的提示框
     */
    private AlertDiagCom myAlertDiagCom;



    /**
     * Needs an Activity, not just a Context, because these flows start other screens for a result.
     */
    public FileHintForSdRootSelect(Activity context) {
        mContext = context;
        Resources res = mContext.getResources();
        titlesGuide = res.getStringArray(R.array.sd_root_guide_steps);
        // Android 7.0 and later use two step pictures, 6.0 uses three, and older versions use
        // three others. Each titles array must have no more entries than its pictures, because
        // HintAdapter reads both by the same position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 7.0
            // Read id and title
            titlesFloating = res.getStringArray(R.array.sd_steps_n);
            idsFloating = new int[2];
            idsFloating[0] = R.drawable.pic_step_android_n_1;
            idsFloating[1] = R.drawable.pic_step_android_n_2;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 6.0
            // Read id and title
            titlesFloating = res.getStringArray(R.array.sd_steps);
            idsFloating = new int[3];
            idsFloating[0] = R.drawable.pic_step_android_m_1;
            idsFloating[1] = R.drawable.pic_step_android_m_2;
            idsFloating[2] = R.drawable.pic_step_android_m_3;
        } else {
            // Read id and title
            titlesFloating = res.getStringArray(R.array.sd_steps);
            idsFloating = new int[3];
            idsFloating[0] = R.drawable.pic_step_1;
            idsFloating[1] = R.drawable.pic_step_2;
            idsFloating[2] = R.drawable.pic_step_3;
        }

    }

    /**
     * Shows the floating guide (EnableSdGuideService) over the system folder picker.
     */
    public void addToWindow() {
        // Calling this twice starts the service only once. The service also ignores a second start
        // while its view is shown.
        if (!mIsFloatingServiceStart) {
            mContext.startService(new Intent(mContext, EnableSdGuideService.class));
            mIsFloatingServiceStart = true;
        }
    }

    /**
     * Stops the floating guide again, if addToWindow started it.
     */
    public void removeWindow() {
        if (mIsFloatingServiceStart) {
            // Stopping the service runs its onDestroy, which removes the overlay.
            mContext.stopService(new Intent(mContext, EnableSdGuideService.class));
            mIsFloatingServiceStart = false;
        }
    }

    /**
     * Show permission dialog
     *
     */
    public void showDialogChoice(int dialogTitleId) {
        // Android 7.1 and later ask the SD volume for access directly; older versions show the
        // step dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            showSDADialog();
        } else {
            showSimpleDialog();
        }

    }

    @SuppressLint("NewApi")
    private void showSDADialog() {
        // Nothing happens when no SD volume is known or when no intent comes back.
        if (MountPointManager.sStorageVolumeSd != null) {
            // Passing null asks for the whole volume rather than one standard folder.
            Intent intent = MountPointManager.sStorageVolumeSd.createAccessIntent(null);
            if (mContext != null && intent != null) {
                // The user's answer arrives in the activity's onActivityResult with
                // REQUEST_CODE_N_CREATE_ACCESS.
                mContext.startActivityForResult(intent, REQUEST_CODE_N_CREATE_ACCESS);
            }
        }
    }

    private void showSimpleDialog(){
        View dialogview = LayoutInflater.from(mContext).inflate(R.layout.hint_dialog, null);
        ListView listView = (ListView)dialogview.findViewById(R.id.hint_lv);
        // The adapter and the dialog are each built once per instance. Later calls reuse them and
        // only show the dialog again if it is hidden.
        if (mHintAdapterGuide == null) {
            mHintAdapterGuide = new HintAdapter(mContext,titlesFloating,idsFloating);
        }
        listView.setAdapter(mHintAdapterGuide);

        if (myAlertDiagCom == null) {
            myAlertDiagCom = new AlertDiagCom(mContext);
            myAlertDiagCom.setInfo(R.string.sd_root_permission_tip, 0, R.string.sd_root_permission_button_ok, android.R.string.cancel);
            myAlertDiagCom.setView(dialogview);
            myAlertDiagCom.setBtn(okListener, cancelListener);
        }
        if (!myAlertDiagCom.isShowing()) {
            myAlertDiagCom.show();
        }
    }

    private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Confirming hands control back to the caller through the interface.
            mFileHintInterface.CallBackHint();
        }
    };
    /**
     * Cancel only closes the dialog.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    private HintAdapter mHintAdapterGuide;
    /**
     * Same numbered step list as in the service: one row per title, with the icon hidden when its
     * id is zero.
     */
    private class HintAdapter extends BaseAdapter{
        private Context context;
        private String[] titles;
        private int[] ids;
        public HintAdapter(Context context,String[] titles,int[] ids){
            this.context=context;
            this.titles=titles;
            this.ids=ids;
        }
        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder=null;
            if(convertView==null){
                holder=new ViewHolder();
                convertView=LayoutInflater.from(context).inflate(R.layout.hint_item,null);
                holder.icon=(ImageView)convertView.findViewById(R.id.imageView1);
                holder.mNumTv = (TextView)convertView.findViewById(R.id.step_num_tv);
                holder.mTitleTv = (TextView)convertView.findViewById(R.id.step_title_tv);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }
            if (ids[position] > 0) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(ids[position]);
            } else {
                holder.icon.setVisibility(View.GONE);
            }
            // Step numbers are one-based: position 0 shows 1.
            holder.mNumTv.setText("" + (position + 1));
            holder.mTitleTv.setText(titles[position]);
            return convertView;
        }
        public class ViewHolder {
            ImageView icon;
            TextView mNumTv;
            TextView mTitleTv;
        }

    }



    private void showFloatingWindow() {
        // Does nothing below Android 6.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If overlay permission is already granted, the floating guide starts at once and the
            // caller continues without a dialog.
            if (Settings.canDrawOverlays(mContext.getApplicationContext())) {
                addToWindow();
                mFileHintInterface.CallBackHint();
            } else {
                View dialogview = LayoutInflater.from(mContext).inflate(R.layout.hint_dialog, null);
                ListView listView = (ListView)dialogview.findViewById(R.id.hint_lv);
                if (mHintAdapterGuide == null) {
                    mHintAdapterGuide = new HintAdapter(mContext,titlesGuide,idsGuide);
                }
                listView.setAdapter(mHintAdapterGuide);

                if (myAlertDiagCom == null) {
                    myAlertDiagCom = new AlertDiagCom(mContext);
                    myAlertDiagCom.setInfo(R.string.sd_root_guide_title, 0, R.string.sd_root_permission_button_ok, android.R.string.cancel);
                    myAlertDiagCom.setView(dialogview);
                    myAlertDiagCom.setBtn(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Permission is checked again on OK, since it may have been
                                // granted after the dialog opened.
                                if (Settings.canDrawOverlays(mContext.getApplicationContext())) {
                                    addToWindow();
                                    mFileHintInterface.CallBackHint();
                                } else {
                                    // Opens the overlay settings page for this package; the result
                                    // returns to the activity with REQUEST_CODE_ADD_ALERT_WINDOW.
                                    Intent intent1 = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mContext.getPackageName()));
                                    mContext.startActivityForResult(intent1, REQUEST_CODE_ADD_ALERT_WINDOW);
                                }
                            } else {
                                addToWindow();
                                mFileHintInterface.CallBackHint();
                            }
                        }
                    }, cancelListener);
                }
                if (!myAlertDiagCom.isShowing()) {
                    myAlertDiagCom.show();
                }
            }
        }
    }
}
