/*
 * Shows per-type progress for image, music, video and other files and drives the worker that
 * copies them to the chosen storage root. Building the view creates one row holder per type, hides
 * rows with no selected files, creates a handler and only then starts the worker with that handler
 * attached. The worker and the row cancel buttons post bundles to the handler, which updates rows,
 * marks the run as over, cancels one type or records the transferred size. Once the run is over
 * the menu item finishes the activity, and back returns to storage selection without asking.
 */
package com.lenovo.keytransfer.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.ui.AlertDiagCom;
import com.lenovo.common.ui.ProgressDiag;
import com.lenovo.common.util.FBProgressDialog;
import com.lenovo.common.util.FBProgressWorker;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.LogUtils;
import com.lenovo.keytransfer.FileKeyTransferDataFactory;
import com.lenovo.keytransfer.FileKeyTransferWorker;
import com.lenovo.keytransfer.KeyTransferUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * one-click transmission progress for fragment
 *
 */
public class FilekeytransferProgressFragment extends Fragment {
	
	/**
	 * Argument key for the destination root; FilekeytransferProgressActivity sets it and onAttach
	 * reads it.
	 */
	public final static String ARG_KEY_ROOT_PATH = "root_path"; 
	
	private List<FBProgressWorker> mComplexOperationList = new ArrayList<FBProgressWorker>();
	private ProgressDialog mProgressDialog = null;

	private View mView;
	private Handler mHandler;
	private TextView mTipView;
	/**
	 * Indexed by file type, the same index carried in handler messages and in the row cancel
	 * button tags.
	 */
	private ViewHolder[] mViewHolder;
	private FileKeyTransferDataFactory mFileKeyTransferDataFactory = null;
	private FileKeyTransferWorker mFileKeyTransferWorker = null;
	/**
	 * Set once the worker reports update_over; after that rows show 100%, the menu item finishes
	 * the activity and back needs no confirmation.
	 */
	private boolean bAllOvered = false;
	/**
	 * Set in onDestroy so that messages still queued from the worker are dropped instead of
	 * touching released views.
	 */
	private boolean bIsDetached = false;
	private MenuItem mMenuItem;
	private String mDestStorageRootPath;
	public Activity mActivity;

	
    /**
     * Each row cancel button carries its type index as a tag. The click becomes the same
     * update_filetype_state message the handler uses to hide that row and cancel that type in the
     * worker.
     */
    private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if (mHandler != null) {
            int i = (Integer) v.getTag();
            Bundle data = new Bundle();
            data.putString("update_filetype_state", Integer.toString(i));
            Message msg = mHandler.obtainMessage();
            msg.setData(data);
            mHandler.sendMessage(msg);
        	}
        }
    };
    
    private long firstClick;
	private AlertDiagCom myAlertDiagCom;
    /**
     * Stop in the confirmation dialog leaves the progress screen.
     */
    private DialogInterface.OnClickListener finishAskStopListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			performBack();
		}    	
    };
    
    ProgressDiag.onProgressCancel onProgressCancel = new ProgressDiag.onProgressCancel() {
		@Override
		public void onCancel() {
			if (mComplexOperationList != null && mComplexOperationList.size() > 0) {
				FBProgressWorker mBasic = mComplexOperationList.get(0);
				if (mBasic != null) {
					mBasic.onCancel();
				}
			}
		}
    };
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		LogUtils.d("FileBrowser", "FilekeytransferProgressFragment onCreate ");
		
		setHasOptionsMenu(true);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;

	    // Arguments must have been set; without them getArguments returns null and the next line
	    // throws.
	    Bundle bundle=getArguments();
	    mDestStorageRootPath = bundle.getString(ARG_KEY_ROOT_PATH);
		
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.filekeytransferprogress_fragment, null);
		
		initCom();
		return mView;
	};

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.onkey_transfer_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The item can be captured after initCom has already run, so the footer is refreshed again
		// now that the item exists.
		mMenuItem = menu.findItem(R.id.onkey_bottom_item);
		updataFootView();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.onkey_bottom_item:
				// Before the run is over updataFootView keeps the item disabled; a click here is
				// still consumed without effect.
				if (bAllOvered) {
					if (mActivity !=null) {						
						mActivity.setResult(Activity.RESULT_OK);
						mActivity.finish();
					}
				}
				return true;
			default: 
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**  
	 * get the num of selected
	 * @param ls
	 * @return
	 */		
	private int getSelectedSize(List<ListItem> ls) {
		// Counts items whose isSelectable returns true; an empty list gives 0.
		int ret = 0;
		for (ListItem item : ls) {
			if (item.isSelectable())
				ret++;
		}
		return ret;
	}
	

	/**
	 * Initialize  controls.
	 */		
	private void initCom() {

		mTipView = (TextView) mView.findViewById(R.id.viewTip);
		// A USB root such as "USB1" reads "/USB1/FileBrowser"; an SD card root is already absolute.
		String tip = getString(R.string.File_KeytransferDestTip) + (mDestStorageRootPath.startsWith("/") ? "" : "/") + mDestStorageRootPath + "/FileBrowser";
		mTipView.setText(tip);
		
		mFileKeyTransferDataFactory = FileKeyTransferDataFactory.getInstance();
		LinearLayout ll = (LinearLayout) mView.findViewById(R.id.okt_items_ll);
		// Assumes the children of okt_items_ll are in file-type order, so child i matches data
		// factory list i; a type with no selected items is hidden.
		for(int i = 0 ; i< ll.getChildCount();i++){
			if(getSelectedSize(mFileKeyTransferDataFactory.getFileList(i)) > 0){
				ll.getChildAt(i).setVisibility(View.VISIBLE);
			}else{
				ll.getChildAt(i).setVisibility(View.GONE);
			}
		}
		// Holders and footer are ready before the handler exists and the worker starts, so the
		// first progress message finds every row.
		initListData();
		updataFootView();

		// progress, finish, per-type cancel and transfer-done messages from the worker and the cancel buttons
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();

				{
					if (bIsDetached)
						return;
						
					String strValue;
					strValue = data.getString("update_value");
					// A progress update; when update_filetype_progress is missing, the type
					// defaults to 0, the image row.
					if (strValue != null) {
						int i = Integer.parseInt(strValue);
						
						int f = 0;
						String s = data.getString("update_filetype_progress");
						if (!TextUtils.isEmpty(s)) {
							f = Integer.parseInt(s);
						}
						
						updateListData(f, i, false);
					} else {
						strValue = data.getString("update_over");
						if (strValue != null) {
							LogUtils.d("FileBrowser", "handleMessage UPDATE_OVER");
							
							// updateListData checks bAllOvered before its type and cancel
							// arguments, so this call fills every row not cancelled to 100%.
							bAllOvered = true;
							updateListData(0, 0, true);
							updataFootView();
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
						} else {
							strValue = data.getString("update_filetype_state");
							if (strValue != null) {
								LogUtils.d("FileBrowser", "handleMessage UPDATE_FILETYPE_STATE");
								
								// The one type index both hides its row and stops that type in the
								// worker.
								int State = Integer.parseInt(strValue);
								updateListData(State, 0, true);
								if (mFileKeyTransferWorker != null) {
									mFileKeyTransferWorker.onCancel(State);
								}
							} else {
								// getLong gives 0 when the key is absent, so a message with none
								// of the known keys does nothing; setLastInfo also ignores
								// negative sizes.
								long sizeCount = data.getLong("update_transfer_done");
								if (sizeCount != 0) {	
									((FilekeytransferProgressActivity) mActivity).setLastInfo(sizeCount);
								}
							}
						}
					}
				}
			}

		};
		KeyTransferPrepare();
	}

	public void KeyTransferPrepare() {
		// Only the first call creates a worker; the handler is attached before start so its
		// messages reach this fragment, and later calls leave the running worker alone.
		if (mFileKeyTransferWorker == null) {
			mFileKeyTransferWorker = new FileKeyTransferWorker();
			mFileKeyTransferWorker.setDestStoragePath(mDestStorageRootPath);
			mFileKeyTransferWorker.attachHandler(mHandler);
			new FBProgressDialog(this.mActivity, mFileKeyTransferWorker).start();
		}
		
	}
	
	/**
	 * For each row not yet cancelled, rewrites the tip with that type's selected count and size.
	 * It then either marks all rows complete or updates only the row whose index equals fileType.
	 * Example: fileType 2, progress 42, bCancel false sets the video bar to 42 and its text to
	 * 0.42 formatted as a percentage, such as 42%; at 100 or more the cancel image is hidden and
	 * made unclickable. With bCancel true the row is flagged and hidden, and every later call
	 * skips it.
	 */
	private void updateListData(int fileType, int progress, boolean bCancel) {
		for (int i = 0; i < mViewHolder.length; i++) {

			ViewHolder h = mViewHolder[i];
			if (h.bIsCancel)
				continue; 
			
			String s = mActivity.getString(R.string.transfer_File_MultiFileSelNum);
			String sFinalAge = String.format(s, mFileKeyTransferDataFactory.getCheckCount(i));
			String strTip = sFinalAge + "\t\t" + FileStr.getFileSizeStr(mActivity, mFileKeyTransferDataFactory.getCheckSize(i));
			if (null != h.tip) {
				h.tip.setText(strTip);
			}
			

			if (bAllOvered) {
				h.stateImage.setClickable(false);
				h.progressBar.setProgress(100);
				h.progressRecord.setText(NumberFormat.getPercentInstance().format(1.0));
			} else  {

				if (fileType == i) {
					if (bCancel) {
						h.bIsCancel = true;
						h.linearLayout.setVisibility(View.GONE);
					} else {
						h.progressBar.setProgress(progress);
						h.progressRecord.setText(NumberFormat.getPercentInstance().format(progress / 100.0));
						
						if (progress >= 100) {
							h.stateImage.setClickable(false);
							h.stateImage.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}
	}

	private void initListData() {
		int i = 0;
		// One holder per file type; indices 0 to 3 below are image, music, video and other,
		// matching the type index in messages.
		mViewHolder = new ViewHolder[KeyTransferUtil.keyTransferFileType.length];
		// image data 
		mViewHolder[i] = new ViewHolder();
		mViewHolder[i].index = i;
		mViewHolder[i].linearLayout = (LinearLayout) mView.findViewById(R.id.kfp_image_linearLayout);
		mViewHolder[i].progressBar = (ProgressBar) mView.findViewById(R.id.kfp_image_progress);
		mViewHolder[i].progressBar.setProgress(0);
		mViewHolder[i].progressRecord = (TextView) mView.findViewById(R.id.kfp_image_progress_record);
		mViewHolder[i].tip = (TextView) mView.findViewById(R.id.kfp_image_progress_tip);
		mViewHolder[i].stateImage = (ImageView) mView.findViewById(R.id.kfp_image_StateImage);
		// The tag is the type index that cancelButtonListener reads back as an Integer.
		mViewHolder[i].stateImage.setTag(i);
		mViewHolder[i].bIsCancel = false;
		mViewHolder[i].stateImage.setOnClickListener(cancelButtonListener);
		
		// music data
		i += 1;
		mViewHolder[i] = new ViewHolder();
		mViewHolder[i].index = i;
		mViewHolder[i].linearLayout = (LinearLayout) mView.findViewById(R.id.kfp_music_linearLayout);
		mViewHolder[i].progressBar = (ProgressBar) mView.findViewById(R.id.kfp_music_progress);
		mViewHolder[i].progressBar.setMax(100);
		mViewHolder[i].progressBar.setProgress(0);
		mViewHolder[i].progressRecord = (TextView) mView.findViewById(R.id.kfp_music_progress_record);
		mViewHolder[i].tip = (TextView) mView.findViewById(R.id.kfp_music_progress_tip);
		mViewHolder[i].stateImage = (ImageView) mView.findViewById(R.id.kfp_music_StateImage);
		mViewHolder[i].bIsCancel = false;
		mViewHolder[i].stateImage.setOnClickListener(cancelButtonListener);
		mViewHolder[i].stateImage.setTag(Integer.valueOf(i));

		// video data
		i += 1;
		mViewHolder[i] = new ViewHolder();
		mViewHolder[i].index = i;
		mViewHolder[i].linearLayout = (LinearLayout) mView.findViewById(R.id.kfp_video_linearLayout);
		mViewHolder[i].progressBar = (ProgressBar) mView.findViewById(R.id.kfp_video_progress);
		mViewHolder[i].progressBar.setProgress(0);
		mViewHolder[i].progressRecord = (TextView) mView.findViewById(R.id.kfp_video_progress_record);
		mViewHolder[i].tip = (TextView) mView.findViewById(R.id.kfp_video_progress_tip);
		mViewHolder[i].stateImage = (ImageView) mView.findViewById(R.id.kfp_video_StateImage);
		mViewHolder[i].bIsCancel = false;
		mViewHolder[i].stateImage.setOnClickListener(cancelButtonListener);
		mViewHolder[i].stateImage.setTag(Integer.valueOf(i));

		// other data
		i += 1;
		mViewHolder[i] = new ViewHolder();
		mViewHolder[i].index = i;
		mViewHolder[i].linearLayout = (LinearLayout) mView.findViewById(R.id.kfp_other_linearLayout);
		mViewHolder[i].progressBar = (ProgressBar) mView.findViewById(R.id.kfp_other_progress);
		mViewHolder[i].progressBar.setProgress(0);
		mViewHolder[i].progressRecord = (TextView) mView.findViewById(R.id.kfp_other_progress_record);
		mViewHolder[i].tip = (TextView) mView.findViewById(R.id.kfp_other_progress_tip);
		mViewHolder[i].stateImage = (ImageView) mView.findViewById(R.id.kfp_other_StateImage);
		mViewHolder[i].bIsCancel = false;
		mViewHolder[i].stateImage.setOnClickListener(cancelButtonListener);
		mViewHolder[i].stateImage.setTag(Integer.valueOf(i));
	}

	private void setMenuText(MenuItem mi, int i) {
		if (null != mi)
			mi.setTitle(i);
	}

	private void setMenuEnable(MenuItem mi, boolean b) {
		if (null != mi)
			mi.setEnabled(b);
	}

	/**
	 * Until the run is over the item stays disabled with its menu title; afterwards it shows the
	 * finish text and is enabled. Calls made before the menu is prepared do nothing because the
	 * item is still null.
	 */
	public void updataFootView() {
		if (!bAllOvered) {
			setMenuEnable(mMenuItem, false);
		} else {

			setMenuText(mMenuItem, R.string.File_keytransferFinish);
			setMenuEnable(mMenuItem, true);
		}

	}

	/**
	 * Any earlier dialog is closed first so only one confirmation shows; the negative button has
	 * no listener and does not touch the transfer.
	 */
	private void finishAsk() {
		int messageId = R.string.File_KeytransferFinishAsk;	
		int positiveStringId = R.string.File_Stop;
		int negativeStringId = R.string.File_Cancel;		
		int titleId = R.string.File_keytransferaskTitle;
		
		if (myAlertDiagCom != null)
			myAlertDiagCom.finish();
		myAlertDiagCom = new AlertDiagCom(this.mActivity);
		
		myAlertDiagCom.setInfo(titleId, messageId, positiveStringId, negativeStringId);
		myAlertDiagCom.setBtn(finishAskStopListener, null);
		myAlertDiagCom.show();
	}
	
	/**
	 * Marks the fragment detached before cancelling the worker, so messages posted during
	 * cancellation are ignored.
	 */
	public void onDestroy() {
		LogUtils.d("FileBrowser", "FilekeytransferProgressFragment onDestroy ");
		
		bIsDetached = true;
		if (mFileKeyTransferWorker != null) {
			mFileKeyTransferWorker.onCancel();
		}
		super.onDestroy();  
	} 
	
	/**
	 * While the transfer runs, back asks for confirmation; once it is over, back returns to
	 * storage selection directly.
	 */
	public void back() {    	
		if (!bAllOvered){
			finishAsk();
		} else {
			performBack();
		}
	}
	
	/**
	 * Storage selection replaces this fragment with no back stack entry, which leads to onDestroy
	 * here and so cancels the worker.
	 */
	public void performBack() {
		Activity activity = this.getActivity();
		if (activity != null) {
			((FilekeytransferProgressActivity) activity).gotoStorageSelecetFragment();
		}
	}

	// view holder
	public final class ViewHolder {
		public int index;
		public LinearLayout linearLayout;
		public ProgressBar progressBar;
		public TextView progressRecord;
		public ImageView stateImage;
		public TextView tip;
		public boolean bIsCancel;
		
	}
	  
}
