/*
 * Wraps an AlertDialog showing a tip line, a percent progress bar and optional done and total
 * texts. The caller sets a real total with setProgressMax, then reports raw values that are scaled
 * to 0–100 for the bar. Cancel button and dialog cancel both reach the onProgressCancel listener,
 * but only before showProgress has dismissed the dialog.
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

public class ProgressDiag {
	private TextView mCompleteTextView;
	private TextView mMaxTextView;
	private TextView mTipTextView;
	private ProgressBar mProgressBar;
	private Context mContext;
	private long mMax;
	/**
	 * Set once the dialog is dismissed through showProgress; suppresses cancel callbacks after
	 * that.
	 */
	boolean bIsDismissed = false;
	onProgressCancel mCancelListener;
	AlertDialog mAlertDialog;
	String mTitle;

	public ProgressDiag(Context context, String title) {
		mContext = context;
		mTitle = title;
		initProgressDiag();
	}

	private void initProgressDiag() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View mProgressView = inflater.inflate(R.layout.progress, null);
		mTipTextView = (TextView) mProgressView.findViewById(R.id.progress_text);
		mTipTextView.setText("");
		mProgressBar = (ProgressBar) mProgressView.findViewById(R.id.progress_bar);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		
		mCompleteTextView = (TextView) mProgressView.findViewById(R.id.completeText);
		mMaxTextView = (TextView) mProgressView.findViewById(R.id.maxText);
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(mProgressView);

		if (mTitle != null) {
			builder.setTitle(mTitle);
		}

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel button and back-key cancel share this check so the listener is told at
				// most once per route after dismissal is ruled out.
				if (mCancelListener != null && !bIsDismissed) {
					mCancelListener.onCancel();
				}
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (mCancelListener != null && !bIsDismissed) {
					mCancelListener.onCancel();
				}
			}
		});

		mAlertDialog = builder.create();
		mAlertDialog.setCanceledOnTouchOutside(false);
	}

	public void showProgressDiag() {
		mAlertDialog.show();
		// Looked up after show because the dialog builds its buttons when first shown; button2 is
		// the negative Cancel button.
		View mBtnView = mAlertDialog.findViewById(android.R.id.button2);
		if (mBtnView != null) {
			mBtnView.requestFocus();
		}
	}

	public void setOnProgressCancel(onProgressCancel cancelListener) {
		mCancelListener = cancelListener;
	}

	public void setProgressTitle(String title, int titleid) {
		// A non-null string wins; otherwise titleid must be a valid string resource.
		if (title != null) {
			mTipTextView.setText(title);
		} else {
			mTipTextView.setText(mContext.getResources().getString(titleid));
		}
	}

	public void setProgressMax(long max) {
		mMax = max;
		// The bar always runs to 100 because it shows a percent; mMax holds the real total.
		mProgressBar.setMax(100);
	}
	
	public void setProgressMaxText(String text) {
		// Texts and values are ignored until a positive total has been set.
		if (mMax > 0) {
			mMaxTextView.setText(text);
			mMaxTextView.setVisibility(View.VISIBLE);
		}
	}	

	public void setProgressValue(long value) {
		if (mMax > 0) {
			// E.g. max 2000 and value 500 give 100*500/2000 = 25.
			int mValue = (int) ((100*value) / mMax);
			mProgressBar.setProgress(mValue);
		}
	}
	
	public void setProgressValueText(String text) {
		if (mMax > 0) {
			mCompleteTextView.setText(text);
			mCompleteTextView.setVisibility(View.VISIBLE);
		}
	}	

	public void showProgressBar(boolean bOn) {
		if (bOn) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	public void showProgress(boolean bOn) {
		// Always dismisses, whatever bOn is, and marks the dialog dismissed.
		mAlertDialog.dismiss();
		bIsDismissed = true;
	}

	public void setCancelable(boolean flag) {
		mAlertDialog.setCancelable(flag);
	}

	public boolean isDismissed() {
		return bIsDismissed;
	}

	public interface onProgressCancel {
		public void onCancel();
	}
}
