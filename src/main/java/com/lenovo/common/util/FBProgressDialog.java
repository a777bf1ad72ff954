/*
 * Runs a progress worker on its own thread, calling work with the stored context and then
 * onFinish, both off the caller's thread.
 */
package com.lenovo.common.util;

import android.content.Context;

public class FBProgressDialog extends Thread{
	
	private FBProgressWorker mWorker;
	private Context mContext;
	public FBProgressDialog(Context context, FBProgressWorker worker){
		mContext = context;
		mWorker = worker;
	}
	
	@Override
	public void start() {
		super.start();
	}
	
	@Override
	public void run() {
		super.run();
		mWorker.work(mContext);
		mWorker.onFinish();
	}
}
