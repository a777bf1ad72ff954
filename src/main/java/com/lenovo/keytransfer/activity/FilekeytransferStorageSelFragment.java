/*
 * Builds a storage picker that lists the external SD card, when a path for it is reported, and
 * then each detected USB OTG device. Each row is tagged with its root path. A tap checks that the
 * path is writable and then starts a memory check. The check's callback moves to the UI thread and
 * either tells the hosting activity to open the transfer progress fragment or shows a
 * not-enough-space dialog. mContext is only set in onAttach, so onAttach must run before
 * onCreateView.
 */
package com.lenovo.keytransfer.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.ui.AlertDiagCom;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.Util;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgManagerFactory;

public class FilekeytransferStorageSelFragment extends Fragment{

    /**
     * Set in onAttach and used for the card path lookup, the drawables and the OTG manager; it
     * stays null until the fragment is attached.
     */
    private Context mContext = null;
    private View mRootView = null;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.filekeytransferprogress_fragment, null);
        // init
        initStorageSelectView(inflater);
        return mRootView;
	}

    @Override
    public void onAttach(Context context){
    	super.onAttach(context);
        mContext = context;
    }


    /**
     * Clears okt_items_ll first, so calling this again does not duplicate rows; the external card
     * row, if any, comes first, then OTG rows in the order the manager returns them, and with
     * neither the list stays empty.
     */
    private void initStorageSelectView(LayoutInflater inflater){
        TextView selectTitleTv = (TextView) mRootView.findViewById(R.id.viewTip);
        selectTitleTv.setText(R.string.select_storage_hint);
        LinearLayout itemLl = (LinearLayout) mRootView.findViewById(R.id.okt_items_ll);
        itemLl.removeAllViews();

		// add externel sdcard
        String mExternelPath = Util.getExternelSdCardPath(mContext);
        // A null or empty path means no external card is present, so no row is added for it.
        if(!TextUtils.isEmpty(mExternelPath)){
            View exStorageView = inflater.inflate(R.layout.local_card_item, null);
            ImageView img = (ImageView) exStorageView.findViewById(R.id.local_card_icon);
            img.setImageDrawable(mContext.getDrawable(R.drawable.ic_sd_40dp));
            TextView title = (TextView) exStorageView.findViewById(R.id.local_card_tv_title);
            title.setText(getString(R.string.File_ExternelMMC));
            // The tag is the only link between a row and its storage; the click listener reads the
            // path back from it.
            exStorageView.setTag(Util.getExternelSdCardPath(mContext));
            exStorageView.setOnClickListener(mStorageSelectItemCilckListener);
            itemLl.addView(exStorageView);
        }

		 //add usb
        IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mContext,
                OtgManagerFactory.OTG_MANAGER_LIBAUMS);

        // The factory returns the shared manager, and this loop only lists devices it already
        // knows about; no detection is started here.
        for (IOtgDevice otgDevice : otgManager.getDetectedOtgDevices()) {
            View usbView = inflater.inflate(R.layout.local_card_item, null);
            ImageView img = (ImageView) usbView.findViewById(R.id.local_card_icon);
            img.setImageDrawable(mContext.getDrawable(R.drawable.ic_usb_40dp));
            TextView title = (TextView) usbView.findViewById(R.id.local_card_tv_title);
            title.setText(otgDevice.getName());
            usbView.setTag(otgDevice.getRootPath());
            usbView.setOnClickListener(mStorageSelectItemCilckListener);
            itemLl.addView(usbView);
        }

    }

    /**
     * Reads the storage path from the tapped row's tag and does nothing if that path is empty or
     * the fragment is no longer attached to an activity.
     */
    private View.OnClickListener mStorageSelectItemCilckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String storagePath = v.getTag().toString();
            if (!TextUtils.isEmpty(storagePath)) {
                LogUtils.d("FileBrowser", "OneKeyTest - onStorageSelected:" + storagePath);
                final Activity activity = getActivity();
                if(activity != null){
                	if(!Util.canWritable(activity, storagePath)){
                	}else{
	                	// Only paths that pass the writability check reach the memory check below.
	                	Util.CheckMemoryListener listener = new Util.CheckMemoryListener(){
	                		public void finish(final boolean result,final long storageRemainSize){
	                			// The result is posted through runOnUiThread so that the fragment
	                			// switch or the dialog always happens on the main thread.
	                			activity.runOnUiThread(new Runnable(){
									public void run(){
										// On success the host is cast to
										// FilekeytransferProgressActivity, so this fragment works
										// only inside that activity; on failure the reported
										// remaining size goes to the warning dialog.
										if(result){
										    //switch to Transfer Progress Fragment
					                    	((FilekeytransferProgressActivity) activity).gotoTransferProgressFragment(storagePath);
					                    } else {
					                        alertNoEnoughMemoryWarning(storageRemainSize);
					                    }
									}
	                			});
	                		}
	                	};

	                	// Starts the check; the outcome arrives later through the listener's
	                	// finish callback.
	                	Util.checkMemory(activity, storagePath, listener);
                	}
                }
            }
        }
    };

    /**
     * Inserts the remaining size, formatted by FileStr, into the no-free-space message and shows
     * it with a single OK button; does nothing when the fragment is detached.
     */
    private void alertNoEnoughMemoryWarning(long storageRemainSize) {
        Activity activity = getActivity();
        if(activity != null){
            AlertDiagCom alertDiagCom=new AlertDiagCom(activity);
            String msgFormatString = getResources().
                    getString(R.string.File_NoFreeSpaceExternalStorage);
            String msg = String.format(msgFormatString, FileStr.getFileSizeStr(activity,
                    storageRemainSize));
            alertDiagCom.setMsg(msg);
            alertDiagCom.setInfo(R.string.file_keytransfer, 0,
                    android.R.string.ok, 0);
            alertDiagCom.setBtn(null, null);
            alertDiagCom.show();
        }
    }


    /**
     * Finishes the whole host activity instead of popping back a fragment; does nothing when the
     * fragment is detached.
     */
    public void back() {
        LogUtils.d("FileBrowser", "OneKeyTest ProgressActiviry - storagefragment - back()");
        Activity activity = getActivity();
        if(activity != null){
            activity.finish();
        }
    }
}
