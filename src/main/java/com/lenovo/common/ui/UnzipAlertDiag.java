/*
 * Asks the user whether existing files may be overwritten while a FileZip4jWorker extracts an
 * archive, then hands the answer back to it. Either button dismisses the dialog, marks the worker
 * as asked, sets bAutoOverwrite to the choice and calls resumeExecution so the worker continues.
 */
package com.lenovo.common.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.lenovo.FileBrowser.R;
import com.lenovo.compression.FileZip4jWorker;

public class UnzipAlertDiag {
	private Context mContext;
	private FileZip4jWorker mWorker;
	
	private DialogInterface.OnClickListener yesListener =
		      new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int which) {		  			  
		  			  dialog.dismiss();
		  			  // Both flags are set before resumeExecution so the worker sees the answer as
		  			  // soon as it continues.
		  			  mWorker.bIsAsked = true;
		  			  mWorker.bAutoOverwrite = true;
		  			  mWorker.resumeExecution();
		          	}
		    };

		    private DialogInterface.OnClickListener noListener =
		      new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int which) {
		        	  dialog.dismiss();
		        	  mWorker.bIsAsked = true;
		        	  mWorker.bAutoOverwrite = false;
		        	  mWorker.resumeExecution();
		          	}
		    };
	public UnzipAlertDiag(Context context,FileZip4jWorker worker) {
		mContext = context;
		mWorker = worker;
	}
	
	/**
	 * Builds a new dialog on each call; the ok and cancel labels are passed in the same order as
	 * yesListener and noListener.
	 */
	public void run(){
		AlertDiagCom myAlertDiagCom = new AlertDiagCom(mContext);
		myAlertDiagCom.setInfo(R.string.File_overwriteTitle,R.string.File_overwriteCon, android.R.string.ok, android.R.string.cancel);
		myAlertDiagCom.setBtn(yesListener, noListener);
		myAlertDiagCom.show();
	}
}
