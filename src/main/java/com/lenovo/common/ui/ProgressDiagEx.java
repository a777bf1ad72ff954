/*
 * Shows a modal progress dialog for long file operations in one of two layouts chosen at
 * construction: a detailed one with a per-file bar, an overall bar and size and count labels, or a
 * compact arc gauge with only a file name and a percent. Callers build it, may register a cancel
 * listener, call showProgressDiag, push sizes and counts through the setters, setting each maximum
 * before its completed value because percentages divide by it, and finally call showProgress to
 * close it. The mIsOpenOtgFile flag decides which views exist, and each setter that touches a bar
 * or label checks it, so arc mode never reaches the detailed views, which stay null there.
 */
package com.lenovo.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.LogUtils;

import java.util.Locale;

public class ProgressDiagEx {
    private TextView mCurrentTipTextView; //标题头提示
    private TextView mCurrentMaxTextView;
    private TextView mOpenFileNameTv;
    private TextView mCurrentCompleteTextView;
    private ProgressBar mCurrentProgressBar;
    private TextView mTotalTipTextView;
    private TextView mTotalMaxTextView;
    private ProgressBar mTotalProgressBar;
    private TextView mTotalCompleteTextView;
    private boolean mIsOpenOtgFile;
    private ArcProgress mArcProgress;
    private int mTotalMaxNum;
    private long mCurrentMaxSize, mTotalMaxSize;
    private Context mContext;
    private Locale mLocale;
    /**
     * The dialog built by whichever init method ran; show, cancelable and dismiss calls all go to
     * it.
     */
    AlertDialog mAlertDialog;
    /**
     * Caller's cancel callback; it may stay null, and then cancelling only closes the dialog.
     */
    ProgressDiag.onProgressCancel mCancelListener;
    String mTitle;
    /**
     * Set only after showProgress dismisses successfully; both cancel handlers skip the callback
     * while it is true.
     */
    boolean bIsDismissed = false;
    
	public ProgressDiagEx(Context context, String aTitle) {
		super();
		mContext = context;
		mTitle = aTitle;    
		// Always the detailed layout here; the flag is cleared afterwards, and initProgressDiag
		// does not read it.
		this.initProgressDiag();
		mIsOpenOtgFile = false;
	}
	public ProgressDiagEx(Context context, String aTitle,boolean isOpenOtgFile) {
		super();
		mContext = context;
		mTitle = aTitle;
		mIsOpenOtgFile = isOpenOtgFile;
		if (isOpenOtgFile) {
			initArcProgressDiag();
		}else {
			initProgressDiag();
		}
	}

	/**
	 * Builds the compact dialog with the gauge at 0 and the title shown as the file name, not as a
	 * dialog title. It has no buttons, so only a back-key cancel reaches mCancelListener, and
	 * mLocale is left unset in this mode.
	 */
	private void initArcProgressDiag() {
		LayoutInflater factory = LayoutInflater.from(mContext);
		final View progressView = factory.inflate(R.layout.view_openning_otg_file, null);
		mArcProgress = (ArcProgress) progressView.findViewById(R.id.arc_progress);
		mArcProgress.setProgress(0);
		
		mOpenFileNameTv = (TextView) progressView.findViewById(R.id.open_file_name);
		mOpenFileNameTv.setText(mTitle);
		AlertDialog.Builder builder = 
			  new AlertDialog.Builder(mContext,R.style.AlertDialogStyle);   
			builder.setView(progressView);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface arg0) {
					if (mCancelListener!=null) {
						if (!bIsDismissed) {
							mCancelListener.onCancel();
						}
					}
				}
		    });

			mAlertDialog = builder.create();
		    // Touches outside the dialog do not cancel it.
		    mAlertDialog.setCanceledOnTouchOutside(false);
	}
	
	private void initProgressDiag(){
		LayoutInflater factory = LayoutInflater.from(mContext);
		final View mProgressView = factory.inflate(R.layout.progressex, null);
		// Read once; the size and count setters check its language for ar and iw to decide which
		// side of the value the slash goes.
		mLocale = mContext.getResources().getConfiguration().locale;
		mCurrentTipTextView = (TextView) mProgressView.findViewById(R.id.current_filename);
		mCurrentTipTextView.setText("");
		mCurrentProgressBar = (ProgressBar) mProgressView.findViewById(R.id.current_progress_bar);
		// Both bars work in percent, 0 to 100; byte counts are converted to percent in the
		// setters.
		mCurrentProgressBar.setMax(100);
		mCurrentProgressBar.setProgress(0);
		mCurrentCompleteTextView = (TextView) mProgressView.findViewById(R.id.currentcompleteText);
		mCurrentCompleteTextView.setText("0");
		mCurrentMaxTextView = (TextView) mProgressView.findViewById(R.id.currentmaxText);
		
		mTotalTipTextView = (TextView) mProgressView.findViewById(R.id.total_progress_text);
		mTotalTipTextView.setText("");
		mTotalProgressBar = (ProgressBar) mProgressView.findViewById(R.id.total_progress_bar);
		mTotalProgressBar.setMax(100);
		mTotalProgressBar.setProgress(0);
		mTotalCompleteTextView = (TextView) mProgressView.findViewById(R.id.total_completeText);
		mTotalCompleteTextView.setText("0");
		mTotalMaxTextView = (TextView) mProgressView.findViewById(R.id.total_maxText);
		
		    	AlertDialog.Builder builder = 
				  new AlertDialog.Builder(mContext);   
				builder.setView(mProgressView);
				if(mTitle!=null){
				    builder.setTitle(mTitle);
				}
				// The Cancel button and a back-key cancel end in the same callback, behind the
				// same null and dismissed checks.
				builder.setNegativeButton(android.R.string.cancel, new
						  DialogInterface.OnClickListener(){
                  public void onClick(DialogInterface dialog, int which) {
                  	if (mCancelListener!=null) {
  						if (!bIsDismissed) {
  							mCancelListener.onCancel();
  						}
  					}
                  }
                 });
				builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface arg0) {
						if (mCancelListener!=null) {
  						if (!bIsDismissed) {
  							mCancelListener.onCancel();
  						}
  					}
					}
				});
				mAlertDialog = builder.create();
			    mAlertDialog.setCanceledOnTouchOutside(false);
		
	}
	public void showProgressDiag()
	{
		// Dialog buttons can only be looked up after show; button2 is the negative (Cancel)
		// button, which gets the initial focus.
		mAlertDialog.show();
		if(!mIsOpenOtgFile){
		    View btn = mAlertDialog.findViewById(android.R.id.button2);
		    if(btn != null){
		        btn.requestFocus();
		    }
		}
	}
	
	public void setOnProgressCancel(ProgressDiag.onProgressCancel aListener){
		mCancelListener = aListener;
	}
	public void setTotalProgressMaxSize(long maxsize)
	{
		//设置总大小，已完成的大小按占总大小的百分比显示
		LogUtils.d("FileBrowser","setTotalProgressMaxSize maxsize = " + maxsize);
		// In arc mode the total size is ignored entirely.
		if(!mIsOpenOtgFile){
			mTotalMaxSize = maxsize;
			mTotalProgressBar.setMax(100);
			String maxString;
	        
	        // For ar and iw the slash follows the size, e.g. 5 MB/ instead of /5 MB.
	        if (mLocale != null && (mLocale.getLanguage().equals("ar") || mLocale.getLanguage().equals("iw"))) {
	            maxString = FileStr.getFileSizeStrShort(mContext, maxsize) + "/";
	        } else {
	            maxString = "/"
	                    + FileStr.getFileSizeStrShort(mContext, maxsize);
	        }
			LogUtils.d("FileBrowser","setTotalProgressMaxSize maxString = " + maxString);
			mTotalMaxTextView.setText(maxString);
		}
	}
	
	public void setTotalProgressMaxNum(int maxnum)
	{
		//设置文件总个数
		if(!mIsOpenOtgFile){
			mTotalMaxNum = maxnum;
			LogUtils.d("FileBrowser","setTotalProgressMaxNum maxnum = " + maxnum);
			// Resets the label to 1/maxnum, e.g. 1/10.
			setTotalCompleteNum(1);
		}
	}
	
	public void setTotalCompleteSize(long completesize)
	{
		//显示已完成的大小占总大小的百分比。
		if(!mIsOpenOtgFile && mTotalMaxSize>0){
			if(completesize>mTotalMaxSize)
				completesize = mTotalMaxSize;
			// E.g. 250 of 1000 bytes gives 25; values above the total were clamped, so the result
			// never exceeds 100.
			int mValue = (int)(completesize*100 / mTotalMaxSize);
			mTotalProgressBar.setProgress(mValue);
			String completeString = FileStr.getFileSizeStrShort(mContext, completesize);
			mTotalCompleteTextView.setText(completeString);
		}
	}
	
	public void setTotalCompleteNum(int completenum)
	{
		//显示已处理的文件个数，要把当前文件算入。
		LogUtils.d("FileBrowser","setTotalCompleteNum completenum = " + completenum);
		if(!mIsOpenOtgFile){
			// Clamped to the total, e.g. 12 of 10 shows 10/10; under ar or iw the order flips, so
			// 3 of 10 shows 10/3.
			if(completenum>mTotalMaxNum)
				completenum = mTotalMaxNum;
			
			String str = completenum+"/"+mTotalMaxNum;
			if (mLocale != null && (mLocale.getLanguage().equals("ar") || mLocale.getLanguage().equals("iw"))) {
                str = mTotalMaxNum + "/" + completenum;
            }
			mTotalTipTextView.setText(str);
		}	
	}
	
	public void setCurrentProgressMaxSize(long maxsize)
	{
		// Stored before the mode check because the arc gauge also needs it to compute its percent.
		mCurrentMaxSize = maxsize;
		if(!mIsOpenOtgFile){
			mCurrentProgressBar.setMax(100);
			String maxString;
	        
	        if (mLocale != null && (mLocale.getLanguage().equals("ar") || mLocale.getLanguage().equals("iw"))) {
	            maxString = FileStr.getFileSizeStrShort(mContext, maxsize) + "/";
	        } else {
	            maxString = "/"
	                    + FileStr.getFileSizeStrShort(mContext, maxsize);
	        }
			mCurrentMaxTextView.setText(maxString);
		}
	}
	
	
	public void setCurrentCompleteSize(long completesize)
	{
		// Nothing happens until a positive current size is set; the same percent then drives
		// either the arc gauge or the bar plus its size label, e.g. 512 of 2048 gives 25.
		if(mCurrentMaxSize>0){
			if(completesize>mCurrentMaxSize)
				completesize = mCurrentMaxSize;
			int mValue = (int)(completesize*100 / mCurrentMaxSize);
			if(mIsOpenOtgFile){
				mArcProgress.setProgress(mValue);
			}else{
				mCurrentProgressBar.setProgress(mValue);
				String completeString = FileStr.getFileSizeStrShort(mContext, completesize);
				mCurrentCompleteTextView.setText(completeString);
			}			
		}
	}
	
	public void setCurrentTipText(String title,int titleid) {
		LogUtils.d("FileBrowser","setCurrentTipText title = " + title);
		// A non-null title wins; otherwise titleid is looked up as a string resource.
		if(!mIsOpenOtgFile){
			if(title!=null)
				mCurrentTipTextView.setText(title);
			else
				mCurrentTipTextView.setText(mContext.getResources().getString(titleid));
		}
	}
	public void showProgress(boolean bOn)
	{
		// If dismiss throws IllegalArgumentException, the error is only logged and bIsDismissed
		// stays false.
		try {
			mAlertDialog.dismiss();
			bIsDismissed = true;
		} catch (IllegalArgumentException  e) {
			LogUtils.e("FileBrowser","Dismiss dialog error:"+e.toString());
		}
		
	}
	
	public void setCancelable(boolean bOn)
	{
		// With true, the back key cancels the dialog and so reaches mCancelListener through the
		// OnCancelListener.
		mAlertDialog.setCancelable(bOn);
	}
	
	public boolean isDismissed() {
		return bIsDismissed;
	}
	
}
