/*
 * Hands out one shared IOtgManager, created lazily on the first libaums request; later calls
 * ignore their context, and any other type returns the existing instance or null.
 */
package com.lenovo.otg;

import android.content.Context;

import com.lenovo.otg.impl.OtgManager;

public class OtgManagerFactory {
	public final static int OTG_MANAGER_LIBAUMS = 0;
	
    private static IOtgManager sOtgManager = null;
	
	public static IOtgManager createOtgManagerImpl(Context context, int managerType){	
		switch(managerType){
		case OTG_MANAGER_LIBAUMS:
			if (sOtgManager == null) {
				sOtgManager = new OtgManager(context);
			}
			break;
		default:
			break;
		}
		return sOtgManager;
		
	}
}
