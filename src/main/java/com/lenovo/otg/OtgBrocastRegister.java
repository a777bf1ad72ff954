/*
 * Wraps a broadcast receiver that keeps the shared OTG manager in step with USB attach and detach
 * events and passes attach, detach and permission events on to an optional listener. Call
 * resisterOtgReceiver to start receiving and unRegisterOtgReceiver to stop. The listener is
 * checked for null on each event, so it can be set or replaced at any time.
 */
package com.lenovo.otg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.lenovo.common.models.MediaStoreModel;
import com.lenovo.otg.impl.OtgFileStore;

public class OtgBrocastRegister {

    private Context mContext;
    private OtgStateListener mOtgStateListener = null;
    private BroadcastReceiver mReceiver;

    /**
     * The receiver is created once, so register and unregister work on the same instance.
     */
    public OtgBrocastRegister(Context context) {
        mContext = context;
        mReceiver = new OtgReceiver();
    }

    public void setOtgStateListener(OtgStateListener otgStateListener) {
        mOtgStateListener = otgStateListener;
    }

    public void resisterOtgReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // A custom action; when it arrives, the receiver only notifies the listener that
        // permission was granted.
        intentFilter.addAction("com.lenovo.USB_PERMISSION");
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    public void unRegisterOtgReceiver() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread.
     */
    private class OtgReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) { //OTG device attached
                UsbDevice attachedUsbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(context,
                        OtgManagerFactory.OTG_MANAGER_LIBAUMS);
                // The device is added to the shared manager before any permission request, so the
                // manager already knows the device when permission is asked for.
                otgManager.addAttachedOtgDevice(attachedUsbDevice);

                // The extra defaults to false when it is absent, so an attach broadcast without it
                // always leads to a permission request.
                boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                        false);

                if (!hasPermission) {
                    otgManager.requestPermission(attachedUsbDevice);
                }
                // The listener is called after the manager has been updated, so it sees the new
                // device list.
                if (mOtgStateListener != null)
                    mOtgStateListener.onUsbAttached();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) { //OTG device detached
                UsbDevice detachedUsbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(context,
                        OtgManagerFactory.OTG_MANAGER_LIBAUMS);

                // The device is removed from the manager first, and then the hide list is updated
                // for that device.
                otgManager.removeDetachedOtgDevice(detachedUsbDevice);

                MediaStoreModel mediaStoreModel = new MediaStoreModel(context);
                mediaStoreModel.updateOtgHideList(detachedUsbDevice);

                // When no devices remain, the manager closes its devices and the shared file store
                // instance is dropped.
                int otgDevices = otgManager.getDetectedOtgDevices().length;
                if (otgDevices <= 0) {
                    otgManager.closeOtgDevices();
                    OtgFileStore.removeInstance();
                }
                if (mOtgStateListener != null)
                    mOtgStateListener.onUsbDetached();
            } else if ("com.lenovo.USB_PERMISSION".equals(action)) {
                if (mOtgStateListener != null)
                    mOtgStateListener.onUsbGrantedPermission();
            }
        }
    }

    public interface OtgStateListener {
        void onUsbAttached();

        void onUsbDetached();

        void onUsbGrantedPermission();
    }
}
