/*
 * Asks whether existing files should be overwritten during a copy, then lets a paused
 * FileCopyWorker continue. Both choices set the worker's skip flag, mark it as asked and call
 * resumeExecution. The dialog cannot be cancelled, but a back-key release still reaches the
 * negative callback in AlertDiagCom and counts as skipping.
 */
package com.lenovo.common.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.util.FileCopyWorker;

public class CopyAlertDiag {


    private Context mContext;
    private FileCopyWorker mWorker;

    public CopyAlertDiag(Context context,  FileCopyWorker worker) {
        this.mContext = context;
        this.mWorker = worker;
    }

    /**
     * OK means overwrite, so existing files are not skipped.
     */
    private DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            mWorker.mSkipExisting = false;
            mWorker.bIsAsked = true;
            mWorker.resumeExecution();

        }
    };

    /**
     * Cancel, or the back key, means keep existing files, so they are skipped.
     */
    private DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();
            mWorker.mSkipExisting = true;
            mWorker.bIsAsked = true;
            mWorker.resumeExecution();

        }
    };



    public void run() {

        AlertDiagCom myAlertDiagCom = new AlertDiagCom(mContext);
        myAlertDiagCom.setInfo(R.string.File_overwriteTitle,
                R.string.File_overwriteCon, android.R.string.ok, android.R.string.cancel);
        myAlertDiagCom.setBtn(yesListener, noListener);
        myAlertDiagCom.setCancelable(false);
        myAlertDiagCom.show();
    }

}
