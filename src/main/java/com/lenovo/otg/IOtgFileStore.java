package com.lenovo.otg;

import android.hardware.usb.UsbDevice;

import com.lenovo.common.util.FileGlobal;
import com.lenovo.otg.impl.OtgFileStore;

import java.util.List;

/**
 * Otg file store's description
 *
 */
public interface IOtgFileStore {
    /**
     * scan otg devices in order to get otg file database
     */
    public void scanDevices();
	/**
	 * get all type files (include particular type files in show list)
	 * @param typeMode
	 * @return obtain list of the specific type
	 */
	public List<IOtgFile> getShowFilesByType(FileGlobal.fTypeMode typeMode);
	
    /**
     * get all type files(not include particular type in show list)
     * @return all particular type files
     */
	public List<IOtgFile> getAllTypeFiles();
	
	/**
	 * get file size by fTypeMode
	 * @param typeMode
	 * @return
	 */
	public long getFileListSize(FileGlobal.fTypeMode typeMode);
	
	/**
	 * add device name to hide list
	 *
	 * @param otgDevice
	 */
	public void addToOtgHideList(IOtgDevice otgDevice);

	/**
	 * remove device name from hide list
	 *
	 * @param otgDevices
	 */
	public void removeFromOtgHideList(IOtgDevice otgDevices);

	/**
	 * check if otg device name belong to already HIDE list
	 * 
	 * @param otgDevice
	 * @return
	 */
	public boolean isHide(IOtgDevice otgDevice);

    /**
     * update hide list by usb device
     * @param usbDevice
     */
    public void updateOtgHideList(UsbDevice usbDevice);

    /**
     * Brings the store in line after a delete attempt on otgFile. isDeleteSuccces says whether the
     * removal happened.
     */
    public void updateOtgFileStore(boolean isDeleteSuccces,IOtgFile otgFile);

    /**
     * Receives scanDevices results. The listener type is nested in the implementation class
     * OtgFileStore.
     */
    public void setScanDevicesListener(OtgFileStore.ScanDevicesListener scanDevicesListener);
}
