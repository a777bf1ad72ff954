/*
 * Drives the browser's user-facing file actions: paste, delete, new folder, rename, zip and unzip
 * (including listing and opening entries inside an archive), sharing, folder shortcuts and the
 * attributes dialog. Delete, rename, zip, unzip, fileShare and attr read the current selection
 * from FileGlobal.mSELFILELIST, which selFileList fills, so selFileList must run before them. Long
 * work runs in worker objects started through FBProgressDialog. The workers report back through
 * the single mHandler as Bundle string entries, which update the progress dialogs and end in
 * fileOperateListener callbacks. Dialogs opened through showAlertDiagCom share one slot and a few
 * EditText fields, so opening a new one replaces the previous one. The static helpers strip
 * scheme-like prefixes from paths and wrap native paths in FileEx objects.
 */
package com.lenovo.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.FileBrowser.FBGetListSizeThread;
import com.lenovo.FileBrowser.FBRenameThread;
import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.ui.AlertDiagCom;
import com.lenovo.common.ui.ProgressDiag;
import com.lenovo.common.ui.ProgressDiagEx;
import com.lenovo.common.ui.UnzipAlertDiag;
import com.lenovo.compression.FilePathChoiceHolder;
import com.lenovo.compression.FileZip4jWorker;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgFile;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FileOperation {
	/**
	 * Public message code: a message whose what equals this opens the unzip password prompt, and
	 * its Bundle is not read at all.
	 */
	public static final int HANDLE_MSG_PWD_DIALOG = 8;
	/**
	 * Upper limit on the number of files fileShare will send after folders are expanded; 100 files
	 * pass, 101 are refused with a toast.
	 */
	private static final int SHARE_FILES_MAX_NUM = 100;
	private static final String SHORTCUT_ID = "shortcut_folder";

	/**
	 * Scheme-like prefixes recognised by redusePathPrefix; each one selects a menuType and is cut
	 * from the front of the path.
	 */
	private static String sPATHPREFIXNATIVE = "file:////";
	private static String sPATHPREFIXWIFI = "http:////";
	private static String sPATHPREFIXBT = "bt:////";
	private static String sPATHPREFIXFTP = "ftp:////";
	/**
	 * Type detected by the most recent redusePathPrefix call; getFileObject reads it right after
	 * that call, so it only means something immediately after a strip.
	 */
	private static menuType newFileType = menuType.FILE_TYPE_NATIVE;

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates this object. Attached workers and helpers post messages whose Bundle carries a
	 * string key. The else-if chain below handles only the first key it finds, in this order, so a
	 * Bundle holding two known keys triggers just one branch.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Message.getData never returns null; an empty Bundle falls through every branch below
			// and does nothing.
			Bundle b = msg.getData();

			if (msg.what == HANDLE_MSG_PWD_DIALOG) {
				showPwdDialog();
				return;
			} else if (msg.what == 10) {
				Util.ToastFactory.getToast(mActivity, R.string.File_pwd_error_tip);
			}

			String mes;
			// Finish message from a worker: the progress dialog is closed before the listener
			// receives the text that came with it.
			if ((mes = b.getString("update_over")) != null) {
				if (mProDiagEx != null) {
					mProDiagEx.showProgress(false);
				}
				if (mListener != null)
					mListener.onFileOperateDone(mes);
			} else if ((mes = b.getString("copy_error")) != null) {
				Toast.makeText(mActivity, R.string.File_PasteError, Toast.LENGTH_SHORT).show();
			} else if ((mes = b.getString("copy_filename_toolong")) != null) {
				Toast.makeText(mActivity, R.string.File_NameTooLong, Toast.LENGTH_SHORT).show();
			} else if ((mes = b.getString("no_enoughmemory")) != null) {
				Toast.makeText(mActivity, R.string.File_NoMemory, Toast.LENGTH_SHORT).show();
			} else if ((mes = b.getString("update_current_num")) != null) {
				// Progress numbers travel as decimal strings and are parsed here; each counter
				// only updates mProDiagEx and is dropped when no progress dialog exists.
				int currentNum = Integer.parseInt(mes);
				if (mProDiagEx != null)
					mProDiagEx.setTotalCompleteNum(currentNum);
			} else if ((mes = b.getString("update_current_max_size")) != null) {
				long currentMaxSize = Long.parseLong(mes);
				if (mProDiagEx != null)
					mProDiagEx.setCurrentProgressMaxSize(currentMaxSize);
			} else if ((mes = b.getString("update_max_num")) != null) {
				int maxSize = Integer.parseInt(mes);
				if (mProDiagEx != null)
					mProDiagEx.setTotalProgressMaxNum(maxSize);
			} else if ((mes = b.getString("update_current_SIZE")) != null) {
				long currentSize = Long.parseLong(mes);
				if (mProDiagEx != null)
					mProDiagEx.setCurrentCompleteSize(currentSize);
			} else if ((mes = b.getString("update_msg")) != null) {
				// The first tip message of an unzip replaces the indeterminate spinner from
				// prepareUnZip with a real progress dialog. That first message's text is not
				// shown; only later ones reach setCurrentTipText, and only while the dialog is
				// still open.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
					mProDiagEx = new ProgressDiagEx(mActivity, mActivity.getString(R.string.File_UnZip));
					mProDiagEx.setOnProgressCancel(unZiponProgressCancel);
					mProDiagEx.showProgressDiag();
				} else if (mProDiagEx != null && !mProDiagEx.isDismissed()) {
					mProDiagEx.setCurrentTipText(mes, 0);
				}
			} else if ((mes = b.getString("update_max")) != null) {
				long max = Long.parseLong(mes);

				if (mProDiagEx != null)
					mProDiagEx.setTotalProgressMaxSize(max);
			} else if ((mes = b.getString("update_value")) != null) {

				long currentSize = Long.parseLong(mes);

				if (mProDiagEx != null)
					mProDiagEx.setTotalCompleteSize(currentSize);
			} else if ((mes = b.getString("update_getsizeover")) != null) {
				// Late size text for the attributes dialog; it is written only while that dialog
				// is open, because attributeOkListener clears mDialogview on close.
				if (mDialogview != null) {
					((TextView) mDialogview.findViewById(R.id.attribute_size)).setText(mes);
				}
			} else if ((mes = b.getString("unzip_alert")) != null) {
				// Hands the current zip worker to UnzipAlertDiag, which is run on this handler's
				// thread.
				new UnzipAlertDiag(mActivity, mFileZip4jWorker).run();
			} else if ((mes = b.getString("update_unzipover")) != null) {
				disposeHandleMsgUpdateUnzipOver(mes);
			} else if ((mes = b.getString("update_zipFail")) != null) {
				disposeHandleMsgUpdateZipFail(mes);
			} else if ((mes = b.getString("update_zipSuccess")) != null) {
				// Successful zip: either the waiting spinner or the progress dialog may be up, so
				// both are closed before the listener is told.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				
				if (mProDiagEx != null) {
					mProDiagEx.showProgress(false);
				}
				 if (mListener != null)
					mListener.onFileZip(true, mes);
			} else if ((mes = b.getString("update_unzipFail")) != null) {
				disposeHandleMsgUpdateUnzipFail(mes);
			} else if ((mes = b.getString("update_unzipfunlistover")) != null) {
				disposeHandleMsgUpdateUnZipListOver(mes);
			} else if ((mes = b.getString("update_unzipfunsubtover")) != null) {
				disposeHandleMsgUpdateUnZipSubOver(mes);
			} else if ((mes = b.getString("update_unzipfunopentover")) != null) {
				disposeHandleMsgUpdateUnZipOpenOver(mes);
			}
		}
	};

	/**
	 * Receives mHandler, so its messages land in the same chain. After a local rename succeeds, it
	 * is passed to FBRenameThread along with the old and new paths.
	 */
	private MediaStoreHelper mMediaStoreHelper = null;

	private Activity mActivity;
	/**
	 * Workers of the most recent copy, zip or delete. Each new operation replaces the reference,
	 * and the cancel callbacks act on whatever worker is stored at the moment they fire.
	 */
	private FileCopyWorker mFileCopyWorker;
	private FileZip4jWorker mFileZip4jWorker;
	FileDeleteWorker mFileDeleteWorker;
	private FBGetListSizeThread mFBGetListSizeThread;

	/**
	 * Name field of whichever of the zip, new-folder or rename dialogs was built last; the dispose
	 * methods read it, so they act on the dialog that set it most recently.
	 */
	private EditText mEditText;
	private CheckBox mPwdCb;
	private EditText mPwdEt;
	private EditText mUnZipPwdEt;
	private LinearLayout mZipContentll;
	private EditText mZipPathEt;
	private EditText mUnZipPathEt;
	private EditText mUnZipSubPathEt;
	/**
	 * Root view of the attributes dialog while it is open; it is null after OK, so late size
	 * messages are ignored.
	 */
	private View mDialogview;
	private FilePathChoiceHolder mFilePathChoiceHolder;

	private AlertDiagCom myAlertDiagCom;
	/**
	 * Indeterminate spinner used while an archive loads or while a cancelled worker winds down;
	 * finish and fail messages dismiss it.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Progress dialog of the running operation; each start creates a new one, and the handler
	 * updates whichever one is current.
	 */
	ProgressDiagEx mProDiagEx;
	fileOperateListener mListener;
	/**
	 * Folder or archive path the current action works in; newFolder sets it before
	 * disposeNewFileOk builds the child path from it.
	 */
	private String mCurrentDirectory;
	private String mHighLightName;

	/**
	 * OK on the password prompt. A password containing a space is refused and the zip worker is
	 * cancelled. Otherwise the password is handed to the worker and its enter-password flag is
	 * cleared.
	 */
	private DialogInterface.OnClickListener pwdUnzipOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			if (myAlertDiagCom != null) {
				myAlertDiagCom.finish();
			}

			String pwd = mUnZipPwdEt.getText().toString();
			boolean isValid = !pwd.contains(" ");
			if (!isValid) {
				Util.ToastFactory.getToast(mActivity, R.string.File_pwd_error_tip);
				mFileZip4jWorker.onCancel();
			} else {
				if (mFileZip4jWorker != null) {
					mFileZip4jWorker.setPassWord(pwd);
					mFileZip4jWorker.setIsEnterPwd(false);
				}
			}
		}
	};

	/**
	 * Called by the folder chooser with the picked path. Every path field created so far gets the
	 * display form of that path, not only the field in the open dialog, since none of the fields
	 * is ever reset to null.
	 */
	private FilePathChoiceHolder.FilePathInterface filePathInterface = new FilePathChoiceHolder.FilePathInterface() {

		public void refreshFiles() {
		}

		@Override
		public void CallBackPath(String filepath) {
			if (mZipPathEt != null && mFilePathChoiceHolder != null) {
				String zipPathWithoutRoot = zipFilePathForShow(filepath);
				mZipPathEt.setText(zipPathWithoutRoot);
			}

			if (mUnZipPathEt != null && mFilePathChoiceHolder != null) {
				String zipPathWithoutRoot = zipFilePathForShow(filepath);
				mUnZipPathEt.setText(zipPathWithoutRoot);
			}

			if (mUnZipSubPathEt != null && mFilePathChoiceHolder != null) {
				String zipPathWithoutRoot = zipFilePathForShow(filepath);
				mUnZipSubPathEt.setText(zipPathWithoutRoot);
			}

		}
	};

	/**
	 * OK on the extract-entry dialog. It reuses the worker left by the archive listing instead of
	 * building a new one; if no worker exists, the click does nothing after the write check.
	 */
	private DialogInterface.OnClickListener UnzipSubDirOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String DestPath = mUnZipSubPathEt.getText().toString();
			// The field holds the display form; a path under no known storage root converts to an
			// empty string.
			DestPath = zipFilePathReally(DestPath);
			boolean canWrite = FileUtil.canWrite(DestPath, mActivity);

			// When the target cannot be written, the action_file_sd_root broadcast is sent instead
			// of extracting.
			if (!canWrite) {
				Intent intent = new Intent("action_file_sd_root");
				FileUtil.sendBroadcastWithLocalManager(mActivity, intent);
				return;
			}

			if (mFileZip4jWorker != null) {
				mFileZip4jWorker.setZipOperation(FileZip4jWorker.zipOperation.unZipSubDir, FileGlobal.mSELFILELIST,
						null);
				mFileZip4jWorker.setDestPath(DestPath);

				mProDiagEx = new ProgressDiagEx(mActivity, mActivity.getString(R.string.File_UnZip));
				mProDiagEx.setOnProgressCancel(unZiponProgressCancel);
				mProDiagEx.showProgressDiag();
				new FBProgressDialog(mActivity, mFileZip4jWorker).start();
			}
		}
	};

	/**
	 * Cancel on an unzip progress dialog. The worker is told to stop, then a non-cancelable
	 * waiting spinner is shown until the worker's finish or fail message dismisses it.
	 */
	private ProgressDiag.onProgressCancel unZiponProgressCancel = new ProgressDiag.onProgressCancel() {

		@Override
		public void onCancel() {
			if (mFileZip4jWorker != null) {
				mFileZip4jWorker.onCancel();
			}
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mProgressDialog = ProgressDialog.show(mActivity, "", mActivity
					.getString(R.string.File_waiting), true, false);

			LogUtils.d("FileBrowser", "unZiponProgressCancel enter");
		}

	};

	/**
	 * Cancel button of the unzip, extract-entry and password dialogs. It closes any progress UI
	 * and cancels the current zip worker, which may be null if nothing was started yet.
	 */
	private DialogInterface.OnClickListener cancelUnzipOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			if (mProDiagEx != null) {
				mProDiagEx.showProgress(false);
			}

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			if (mFileZip4jWorker != null) {
				mFileZip4jWorker.onCancel();
			}

		}
	};

	private DialogInterface.OnClickListener UnzipOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Turns the displayed destination back into a real path before checking that it can be
			// written.
			String DestPath = mUnZipPathEt.getText().toString();
			DestPath = zipFilePathReally(DestPath);
			boolean canWrite = FileUtil.canWrite(DestPath, mActivity);

			if (!canWrite) {
				Intent intent = new Intent("action_file_sd_root");
				FileUtil.sendBroadcastWithLocalManager(mActivity, intent);
				return;
			}

			String s = FileGlobal.mSELFILELIST.get(0).getText();
			// The last extension of the selected name is cut off to name the target folder.
			// For example, "photos.zip" extracted into "/sdcard" goes to "/sdcard/photos". The
			// write check above runs on the chosen parent folder, not on this subfolder.
			int dot = s.lastIndexOf('.');
			String dest = "/" + (dot > 0 ? s.substring(0, dot) : s);
			
			prepareUnZip(DestPath+dest, FileZip4jWorker.zipOperation.unZipFun);

		}
	};

	/**
	 * disposeZipOk shows its own toast on each failure and returns false; the flag goes to
	 * Util.setDialogDismiss together with the dialog.
	 */
	private DialogInterface.OnClickListener zipOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			boolean bResult = disposeZipOk();
			Util.setDialogDismiss(dialog, bResult);
		}
	};

	private DialogInterface.OnClickListener zipCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	};

	/**
	 * Full target file, folder + "/" + name + ".zip", set by disposeZipOk. zipOperationBegin uses
	 * only its parent, so it must be set before any zip starts, including the start after the
	 * overwrite question.
	 */
	private String mZipDestPath = null;

	/**
	 * Overwrite confirmed: starts the zip with the mZipDestPath chosen earlier.
	 */
	private DialogInterface.OnClickListener overWriteOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
			zipOperationBegin();
		}
	};

	private DialogInterface.OnClickListener overWriteCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		}
	};

	/**
	 * Fallback password and name, used by zipOperationBegin only when no zip dialog field exists;
	 * the password is cleared after one use.
	 */
	private String mPwd = null;
	private String mZipName = null;
	/**
	 * Cancel on the zip progress dialog; the waiting spinner is shown only when a worker exists to
	 * be stopped.
	 */
	private ProgressDiag.onProgressCancel onZipProgressCancelWaiting = new ProgressDiag.onProgressCancel() {
		@Override
		public void onCancel() {
			if (mFileZip4jWorker != null) {
				mFileZip4jWorker.onCancel();
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mProgressDialog = ProgressDialog.show(mActivity, "", mActivity
						.getString(R.string.File_waiting), true, false);
			}
		}
	};

	private DialogInterface.OnClickListener deleteCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// not need to do anything
		}
	};

	/**
	 * Delete confirmed in the dialog opened by delete.
	 */
	private DialogInterface.OnClickListener deleteOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			DeletePrepare();
		}
	};

	/**
	 * disposeNewFileOk returns true only when the folder was created.
	 */
	private DialogInterface.OnClickListener newFileOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			boolean bResult = disposeNewFileOk();
			Util.setDialogDismiss(dialog, bResult);
		}
	};

	/**
	 * Returning true for every drag event consumes it, so the field's default drop handling never
	 * runs and dragged text cannot be dropped into the name.
	 */
	private View.OnDragListener editEDragListener = new View.OnDragListener() {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			return true;
		}
	};

	private DialogInterface.OnClickListener renameOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			boolean bResult = disposeRenameOk(false);
			Util.setDialogDismiss(dialog, bResult);
		}
	};

	/**
	 * Confirms an extension change: disposeRenameOk(true) skips the extension test and renames.
	 */
	private DialogInterface.OnClickListener fileExtChangeOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			boolean bResult = disposeRenameOk(true);
			Util.setDialogDismiss(dialog, bResult);
		}
	};

	/**
	 * Clears the attributes view so a size result that arrives later is not written to a closed
	 * dialog.
	 */
	private DialogInterface.OnClickListener attributeOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			LogUtils.d("FileBrowser", "attributeOkListener");
			mDialogview = null;
		}
	};

	/**
	 * True when the last selFileList call found an item whose path contains the second storage
	 * root; delete reads it.
	 */
	private boolean mIsSelectedFilesInSd = false;

	/**
	 * Must be constructed on a thread with a Looper, normally the UI thread, because mHandler is
	 * bound to that thread at field initialisation.
	 */
	public FileOperation(Activity activity, fileOperateListener listener) {
		this.mActivity = activity;
		this.mListener = listener;
		mMediaStoreHelper = new MediaStoreHelper(mActivity, mHandler);
	}

	/**
	 * Copies or moves the clipboard items into path. The cut flag, item list and category flag are
	 * read from FileGlobal at this moment. Cancel only forwards to the worker; progress and the
	 * final result arrive through mHandler.
	 */
	public void paste(String path) {
		mFileCopyWorker = new FileCopyWorker(FileGlobal.bISCUT);
		mFileCopyWorker.setWorkItems(FileGlobal.mCLIPBOARDLIST);

		mFileCopyWorker.setDstPath(path);
		mFileCopyWorker.setIsCategory(FileGlobal.bISPASTECATEGORYFILE);
		mFileCopyWorker.attachHandler(mHandler);

		if (FileGlobal.bISCUT)
			mProDiagEx = new ProgressDiagEx(mActivity, mActivity.getString(R.string.File_Cuting));
		else
			mProDiagEx = new ProgressDiagEx(mActivity, mActivity.getString(R.string.File_Copying));

		mProDiagEx.setOnProgressCancel(new ProgressDiag.onProgressCancel() {

			@Override
			public void onCancel() {
				if (mFileCopyWorker != null)
					mFileCopyWorker.onCancel();
			}

		});
		mProDiagEx.showProgressDiag();
		new FBProgressDialog(mActivity, mFileCopyWorker).start();
	}

	/**
	 * Password prompt for an encrypted archive, opened by message code 8. OK goes to
	 * pwdUnzipOkListener and Cancel to cancelUnzipOkListener.
	 */
	private void showPwdDialog() {
		LayoutInflater factory = LayoutInflater.from(mActivity);
		View m_view = factory.inflate(R.layout.pwd_dialog, null);

		mUnZipPwdEt = (EditText) m_view.findViewById(R.id.Et_unzip_pwd);

		TextView pwdTip = (TextView) m_view.findViewById(R.id.Tv_tip_pwd);
		pwdTip.setText(mActivity.getResources().getString(R.string.File_pwd_tip));
		Util.showInputMethod(mActivity, mHandler, mUnZipPwdEt);

		showAlertDiagCom(R.string.File_UnZip, 0, android.R.string.ok, android.R.string.cancel,
				m_view, pwdUnzipOkListener, cancelUnzipOkListener);
	}

	/**
	 * Entry opened from an archive. The literal text "cancel" marks a cancelled run, and in that
	 * case the listener is not called.
	 */
	private void disposeHandleMsgUpdateUnZipOpenOver(String zipName) {
		LogUtils.d("FileBrowser", "handleMessage UPDATEUNZIPFUNOPEN_OVER");
		if (mProDiagEx != null) {
			mProDiagEx.showProgress(false);
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (!zipName.equals("cancel")) {
			if (mListener != null) {
				mListener.onFileZipOpenFile(zipName);
			}
		}
	}

	/**
	 * Zip failed: both dialogs are closed and the listener gets false with the error text.
	 */
	private void disposeHandleMsgUpdateZipFail(String errorInfo) {
		if (mProDiagEx != null) {
			mProDiagEx.showProgress(false);
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mListener != null)
			mListener.onFileZip(false, errorInfo);
	}

	/**
	 * Unzip failed: both dialogs are closed and the listener gets false with the name sent by the
	 * worker.
	 */
	private void disposeHandleMsgUpdateUnzipFail(String fileName) {
		LogUtils.d("FileBrowser", "handleMessage UPDATEUNZIP_FAIL");
		if (mProDiagEx != null) {
			mProDiagEx.showProgress(false);
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mListener != null) {
			mListener.onFileUnZip(false, fileName);
		}
	}

	/**
	 * Extract-entry finished; reported through onFileUnZipSub with true.
	 */
	private void disposeHandleMsgUpdateUnZipSubOver(String zipPath) {
		LogUtils.d("FileBrowser", "handleMessage UPDATEUNZIPFUNSUB_OVER");

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		if (mProDiagEx != null) {
			mProDiagEx.showProgress(false);
		}
		if (mListener != null) {
			mListener.onFileUnZipSub(true, zipPath);
		}
	}

	/**
	 * Whole archive extracted; reported with true and the path sent by the worker.
	 */
	private void disposeHandleMsgUpdateUnzipOver(String zipPath) {
		LogUtils.d("FileBrowser", "handleMessage UPDATEUNZIP_OVER");
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		if (mProDiagEx != null) {
			mProDiagEx.showProgress(false);
		}

		if (mListener != null) {
			mListener.onFileUnZip(true, zipPath);
		}
	}

	/**
	 * Archive listing finished. "cancel" reports a cancelled listing. Otherwise the worker's
	 * result list goes to the listener, and a null list is replaced by an empty one so the
	 * listener always receives a list. With no worker stored, neither callback fires.
	 */
	private void disposeHandleMsgUpdateUnZipListOver(String zipName) {
		LogUtils.d("FileBrowser", "handleMessage UPDATEUNZIPFUNLIST_OVER");
		if (mProDiagEx != null) {
			mProDiagEx.showProgress(false);
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		if (zipName.equals("cancel")) {
			if (mListener != null) {
				mListener.onFileZipListCancel();
			}
		} else if (mFileZip4jWorker != null) {
			final List<ListItem> resultList = mFileZip4jWorker.getResultList();
			if (resultList != null) {
				if (mListener != null) {
					mListener.onFileZipList(resultList);
				}
			} else {
				if (mListener != null) {
					mListener.onFileZipList(new ArrayList<ListItem>());
				}
			}
		}
	}

	/**
	 * Hides the soft keyboard after 10 ms on a Timer thread. The task cancels its own timer first,
	 * so the timer's thread ends after this single run.
	 */
	private void TimerHideKeyboard(final View v) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				timer.cancel();
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
			}
		}, 10);
	}

	/**
	 * True for names FileStr reports as zip, rar, 7z, tar or jar; used to refuse opening an
	 * archive nested inside another.
	 */
	private boolean isCompressFile(String zipName) {
		boolean supportFormat = false;
		if (FileStr.isZipFile(zipName) || FileStr.isRarFile(zipName) || FileStr.is7zFile(zipName)
				|| FileStr.isTarFile(zipName) || FileStr.isJarFile(zipName)) {
			supportFormat = true;
		}

		return supportFormat;
	}

	/**
	 * Works inside an archive that an earlier listing loaded into mFileZip4jWorker. A folder entry
	 * is listed again with the same worker and becomes mCurrentDirectory. A file entry is opened,
	 * unless it is itself an archive, which only shows a toast. Results arrive as the list-over or
	 * open-over messages.
	 */
	public void openFileInZip(String zipName, boolean isDir) {
		List<ListItem> zipPathList = new ArrayList<ListItem>();
		ListItem newItem = new ListItem(zipName, null);

		zipPathList.add(newItem);

		if (isDir) {
			mCurrentDirectory = zipName;
			if (mFileZip4jWorker != null)
				mFileZip4jWorker.setZipOperation(FileZip4jWorker.zipOperation.listFun, zipPathList, null);
		} else {
			if (isCompressFile(zipName)) {
				Util.ToastFactory.getToast(mActivity, R.string.File_unsuport_nested_file_preview);
				return;
			}
			mFileZip4jWorker.setZipOperation(FileZip4jWorker.zipOperation.openFile, zipPathList, null);
		}

		// The spinner's cancel listener stops the worker and swaps in a waiting spinner that stays
		// until the worker's finish message.
		mProgressDialog = ProgressDialog.show(mActivity, "", mActivity
				.getString(R.string.File_UnZip), true, false,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (mFileZip4jWorker != null) {
							mFileZip4jWorker.onCancel();
						}
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						mProgressDialog = ProgressDialog.show(mActivity, "", mActivity
								.getString(R.string.File_waiting), true, false);

						LogUtils.d("FileBrowser", "unZiponProgressCancel enter");
					}
				});

		// The worker runs with the application context rather than the activity.
		new FBProgressDialog(mActivity.getApplicationContext(), mFileZip4jWorker).start();
	}

	/**
	 * Starts listing the given archive. The global selection is replaced by this single archive,
	 * so later selection-based actions see only it, and the archive path itself becomes the
	 * worker's destination.
	 */
	public void openFileForZip(String zipName) {
		FileGlobal.mSELFILELIST.clear();
		ListItem newItem = new ListItem(zipName, null);
		FileGlobal.mSELFILELIST.add(newItem);
		mCurrentDirectory = zipName;
		prepareUnZip(mCurrentDirectory, FileZip4jWorker.zipOperation.listFun);
	}

	/**
	 * Dialog for extracting an entry of an open archive. The suggested target is the parent folder
	 * of selPath in display form; tapping the field opens a folder chooser that starts at the
	 * field's current text.
	 */
	public void unZipSub(String selPath) {
		LayoutInflater factory = LayoutInflater.from(mActivity);
		View m_view = factory.inflate(R.layout.unzip_sub_dialog, null);
		mUnZipSubPathEt = (EditText) m_view.findViewById(R.id.EditText_path);
		TextView pathtip = (TextView) m_view.findViewById(R.id.TextView_path);
		pathtip.setText(mActivity.getString(R.string.File_path_tip));

		String zipPath = new File(selPath).getParent();
		zipPath = zipFilePathForShow(zipPath);
		mUnZipSubPathEt.setText(zipPath);

		mUnZipSubPathEt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mFilePathChoiceHolder != null) {
					mFilePathChoiceHolder = null;
				}
				mFilePathChoiceHolder = new FilePathChoiceHolder(mActivity, mHandler);

				mFilePathChoiceHolder.setFilePathInterface(filePathInterface);
				String openpath = mUnZipSubPathEt.getText().toString();
				openpath = zipFilePathReally(openpath);
				mFilePathChoiceHolder.showDialogChoice(openpath, R.string.File_unzip_path);
			}
		});

		showAlertDiagCom(R.string.File_UnZip, 0, android.R.string.ok, android.R.string.cancel,
				m_view, UnzipSubDirOkListener, cancelUnzipOkListener);
		
	}

	/**
	 * Dialog for extracting the selected archive. The target field starts with currentDir in
	 * display form, and the chooser always opens at currentDir, whatever the field shows by then.
	 */
	public void unZip(String currentDir) {
		LayoutInflater factory = LayoutInflater.from(mActivity);
		View m_view = factory.inflate(R.layout.unzip_dialog, null);
		mUnZipPathEt = (EditText) m_view.findViewById(R.id.EditText_path);
		TextView pathtip = (TextView) m_view.findViewById(R.id.TextView_path);
		pathtip.setText(mActivity.getString(R.string.File_path_tip));

		String zipPath = zipFilePathForShow(currentDir);
		mUnZipPathEt.setText(zipPath);

		mUnZipPathEt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mFilePathChoiceHolder != null) {
					mFilePathChoiceHolder = null;
				}
				mFilePathChoiceHolder = new FilePathChoiceHolder(mActivity, mHandler);

				mFilePathChoiceHolder.setFilePathInterface(filePathInterface);
				String openpath = currentDir;
				mFilePathChoiceHolder.showDialogChoice(openpath, R.string.File_unzip_path);
			}
		});

		showAlertDiagCom(R.string.File_UnZip, 0, android.R.string.ok, android.R.string.cancel,
				m_view, UnzipOkListener, cancelUnzipOkListener);
		
	}

	/**
	 * Builds a fresh worker over the selection and shows a loading spinner, dismissing any older
	 * spinner first so only one is shown. The spinner is replaced by a progress dialog on the
	 * first tip message, or closed by a finish or fail message.
	 */
	private void prepareUnZip(String destPath, FileZip4jWorker.zipOperation zipOp) {
		mFileZip4jWorker = new FileZip4jWorker(false);
		mFileZip4jWorker.setWorkItems(FileGlobal.mSELFILELIST);

		mFileZip4jWorker.setDestPath(destPath);
		mFileZip4jWorker.attachHandler(mHandler);
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		mProgressDialog = ProgressDialog.show(mActivity, "", mActivity
				.getString(R.string.File_Loading), true, false);

		mFileZip4jWorker.setZipOperation(zipOp, FileGlobal.mSELFILELIST, null);
		new FBProgressDialog(mActivity.getApplicationContext(), mFileZip4jWorker).start();
	}

	/**
	 * Maps a real path to the label shown in path fields by replacing its storage root with "<card
	 * label>/<storage label>". With card label "Phone" and internal label "Internal", sROOTFOLDER
	 * + "/Music" becomes "Phone/Internal/Music"; the second OTG root gets the OTG label plus "1".
	 * Empty, null or unknown paths give an empty string.
	 */
	private String zipFilePathForShow(String path) {
		String extneralMem = ":";
		String internalMem = ":";
		String internalDisk = ":";
		String externalUsb = ":";
		String rootNameStr = mActivity.getString(R.string.File_Local_Card) + "/";
		String dest = "";

		if (!TextUtils.isEmpty(path)) {
			if (path.startsWith(FileGlobal.sROOTFOLDER)) {
				internalMem = rootNameStr + mActivity.getString(R.string.File_NativeMMC);
				dest = path.replaceFirst(FileGlobal.sROOTFOLDER, internalMem);
			} else if (path.startsWith(FileGlobal.sROOTFOLDER2)) {
				extneralMem = rootNameStr + mActivity.getString(R.string.File_ExternelMMC);
				dest = path.replaceFirst(FileGlobal.sROOTFOLDER2, extneralMem);
			} else if (path.startsWith(FileGlobal.sROOTOTGPATH)) {
				internalDisk = rootNameStr + mActivity.getString(R.string.File_ExternelOTG);
				dest = path.replaceFirst(FileGlobal.sROOTOTGPATH, internalDisk);
			} else if (path.startsWith(FileGlobal.sROOTOTGPATH2)) {
				externalUsb = rootNameStr + mActivity.getString(R.string.File_ExternelOTG) + "1";
				dest = path.replaceFirst(FileGlobal.sROOTOTGPATH2, externalUsb);
			}
		}

		return dest;
	}

	/**
	 * Inverse of zipFilePathForShow: a display-label prefix becomes the matching real root, so
	 * "Phone/Internal/Music" turns back into sROOTFOLDER + "/Music". Text that starts with no
	 * known label, including an empty field, gives an empty string, and callers pass that on to
	 * FileUtil.canWrite.
	 */
	private String zipFilePathReally(String path) {
		String extneralMem = mActivity.getString(R.string.File_Local_Card) + "/" + mActivity.getString(R.string.File_ExternelMMC);
		String internalMem = mActivity.getString(R.string.File_Local_Card) + "/" + mActivity.getString(R.string.File_NativeMMC);
		String internalDisk = mActivity.getString(R.string.File_Local_Card) + "/" + mActivity.getString(R.string.File_ExternelOTG);
		String externalUsb = mActivity.getString(R.string.File_Local_Card) + "/" + mActivity.getString(R.string.File_ExternelOTG) + "1";

		String dest = "";

		// the second OTG name starts with the first one, so it is checked first
		if (path.startsWith(internalMem)) {
			dest = path.replaceFirst(internalMem, FileGlobal.sROOTFOLDER);
		} else if (path.startsWith(extneralMem)) {
			dest = path.replaceFirst(extneralMem,  FileGlobal.sROOTFOLDER2);			
		} else if (path.startsWith(externalUsb)) {
			// With OTG label "OTG", the text "Phone/OTG1/x" matches both OTG labels. This branch
			// turns it into sROOTOTGPATH2 + "/x", where the next branch would have given
			// sROOTOTGPATH + "1/x".
			dest = path.replaceFirst(externalUsb, FileGlobal.sROOTOTGPATH2);
		} else if (path.startsWith(internalDisk)) {
			dest = path.replaceFirst(internalDisk, FileGlobal.sROOTOTGPATH);
		}


		return dest;
	}

	/**
	 * Shows the zip dialog for the current selection, with a name field, an optional password
	 * behind a checkbox, and a destination field that opens a folder chooser. With an empty
	 * selection the method returns before any dialog is shown. OK and the keyboard's done or enter
	 * key both lead to disposeZipOk.
	 */
	public void zip(String currentDir) {
		LayoutInflater factory = LayoutInflater.from(mActivity);
		View m_view = factory.inflate(R.layout.zip_dialog, null);

		mZipContentll = (LinearLayout) m_view.findViewById(R.id.zip_ll);
		mZipContentll.setVisibility(View.VISIBLE);

		mPwdEt = (EditText) m_view.findViewById(R.id.EditText_pwd);
		// The password field stays hidden until the checkbox is ticked. Unticking clears it, so
		// zipOperationBegin then passes an empty password.
		mPwdEt.setVisibility(View.GONE);

		mZipPathEt = (EditText) m_view.findViewById(R.id.EditText_path);
		// Not focusable, so a tap reaches the click listener that opens the chooser instead of
		// raising the keyboard.
		mZipPathEt.setFocusable(false);

		mPwdCb = (CheckBox) m_view.findViewById(R.id.CheckBox_pwd);
		mPwdCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mPwdEt.setVisibility(View.VISIBLE);
					mPwdEt.setFocusable(true);
					Util.showInputMethod(mActivity, mHandler, mPwdEt);
				} else {
					mPwdEt.getText().clear();
					mPwdEt.setVisibility(View.GONE);
				}
			}
		});
		TextView new_prom = (TextView) m_view
				.findViewById(R.id.TextView_PROM);
		new_prom.setText(mActivity.getString(R.string.File_PleaseInputZN));
		TextView pathtip = (TextView) m_view.findViewById(R.id.TextView_path);
		pathtip.setText(mActivity.getString(R.string.File_path_tip));
		mPwdCb.setText(mActivity.getString(R.string.File_pwd_cb_tip));
		
		String zipPath = zipFilePathForShow(currentDir);
		mZipPathEt.setText(zipPath);

		mZipPathEt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mFilePathChoiceHolder != null) {
					mFilePathChoiceHolder = null;
				}

				// Hides the keyboard raised for the name field before the chooser appears.
				TimerHideKeyboard(mEditText);

				mFilePathChoiceHolder = new FilePathChoiceHolder(mActivity, mHandler);

				mFilePathChoiceHolder.setFilePathInterface(filePathInterface);
				String openpath = mZipPathEt.getText().toString();
				openpath = zipFilePathReally(openpath);
				mFilePathChoiceHolder.showDialogChoice(openpath, R.string.File_zip_path);
			}
		});

		mEditText = (EditText) m_view.findViewById(R.id.EditText_PROM);
		mEditText.setOnDragListener(editEDragListener);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null 
					&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {

					// Here the dialog is finished before validation, whatever disposeZipOk
					// returns, unlike the OK button path.
					if (myAlertDiagCom != null) {
						myAlertDiagCom.finish();
					}
					Util.hideInputKeyboard(mActivity);
					disposeZipOk();
					return true;
				}
				return false;
			}
		});

		// Default archive name: several items give the localized zip label, one folder gives its
		// name, and one file gives its name without the last extension.
		if (FileGlobal.mSELFILELIST.size() > 1) {
			mEditText.setText(mActivity.getString(R.string.File_zip));
		} else if (FileGlobal.mSELFILELIST.size() == 0) {
			return;
		} else {
			String title = FileGlobal.mSELFILELIST.get(0).getText();
			boolean isDir = FileGlobal.mSELFILELIST.get(0).getIsDir();
			if (isDir)
				mEditText.setText(title);
			else {
				// For "notes.tar.gz" the last dot gives "notes.tar"; a name without a dot stays
				// whole; ".nomedia" has its dot at index 0 and yields an empty default.
				int i = title.lastIndexOf('.');
				if (i < 0 || i > title.length()) {
					mEditText.setText("");
					if (i < 0)
						mEditText.setText(title);
				} else
					mEditText.setText(title.substring(0, i));
			}
		}

		/* set the cursor position */
		{
			// Puts the cursor after the default name; the cast holds because an EditText's text is
			// an Editable, which is a Spannable.
			CharSequence text = mEditText.getText();
			if (text != null) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
		}

		Util.showInputMethod(mActivity, mHandler, mEditText);

		showAlertDiagCom(R.string.File_zip, 0, android.R.string.ok, android.R.string.cancel,
				m_view, zipOkListener, zipCancelListener);

	}

	/**
	 * Returns true when the destination is a selected folder or lies below one, which stops a
	 * folder from being zipped into itself or its own subfolder. Selected files are ignored.
	 */
	private boolean checkZipPath(String ZipPath) {
		for (ListItem item : FileGlobal.mSELFILELIST) {
			if (item.getIsDir()) {
				if (!TextUtils.isEmpty(ZipPath) && (ZipPath + "/").startsWith(item.getCompleteText() + "/")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Validates the zip dialog in this order: non-empty trimmed name, destination not inside a
	 * selected folder, allowed characters, name length, writable destination, then a password
	 * without spaces. Returns true when the zip starts or the overwrite question is shown, and
	 * false after any toast.
	 */
	private boolean disposeZipOk() {
		boolean bResult = false;
		Util.hideInputKeyboard(mActivity);
		String ZipName = mEditText.getText().toString().trim();
		if (TextUtils.isEmpty(ZipName)) {
			Util.ToastFactory.getToast(mActivity, R.string.FileName_empty);
			bResult = false;
		} else {
			String path = mZipPathEt.getText().toString();
			// A path under no known root becomes an empty string here and is checked as such.
			path = zipFilePathReally(path);
			if (checkZipPath(path)) {
				Toast.makeText(mActivity, R.string.file_zip_dest_path_warning, 
						Toast.LENGTH_SHORT).show();
				bResult = false;
			}else{
				boolean bIsCorrectValue = FileStr.isCorrectPath(ZipName);
				if (!bIsCorrectValue) {
					String msg = mActivity.getString(R.string.File_NameError) + "(\\:*?\"<>|/)";
					Util.ToastFactory.getToast(mActivity, msg);
					bResult = false;
				} else if (bIsCorrectValue && ZipName.getBytes().length != 0) {
					boolean isfreed = true;
					// The limit is in bytes of the platform charset: 251 plus the 4 bytes of
					// ".zip" is 255. In UTF-8, 84 three-byte CJK characters make 252 bytes and are
					// refused.
					if (ZipName.getBytes().length > 251) {
						Util.ToastFactory.getToast(mActivity, R.string.File_NameTooLong);
						bResult = false;
						isfreed = false;
					}
	
					if (isfreed) {
	
						boolean canWrite = FileUtil.canWrite(path, mActivity);
						if (!canWrite) {
							Intent intent = new Intent("action_file_sd_root");
							FileUtil.sendBroadcastWithLocalManager(mActivity, intent);
							bResult = false;
							return bResult;
						}
						mZipDestPath = new String(path + "/" + ZipName + ".zip");
						FileOperationModel fom = new FileOperationModel(mActivity);
						// FileOperationModel.isExists decides whether the target name is already
						// taken.
						boolean fileNameExist = fom.isExists(mZipDestPath);
						if (fileNameExist) {
							if (mPwdEt.getText().toString().contains(" ")) {
								Util.ToastFactory.getToast(mActivity, R.string.zip_password_tip);
								bResult = false;
							} else {
								// An existing archive prompts first. True closes the name dialog
								// while the overwrite question is open, and that question's OK
								// starts the zip.
								overwriteZipAsk();
								bResult = true;// return true to disappear the alert dialog
							}
						} else {
							boolean hasSpace = mPwdEt.getText().toString().contains(" ");
							if (hasSpace) {
								Util.ToastFactory.getToast(mActivity, R.string.zip_password_tip);
								bResult = false;
							} else {
								mHighLightName = ZipName + ".zip";
								zipOperationBegin();
								bResult = true;
							}
						}
					}
				} else {
					Util.ToastFactory.getToast(mActivity, R.string.File_FileNameError);
					bResult = false;
				}
			}
		}
		return bResult;
	}

	private void overwriteZipAsk() {
		showAlertDiagCom(R.string.File_overwriteTitle, R.string.File_overwriteCon, android.R.string.ok,
				android.R.string.cancel, null, overWriteOkListener, overWriteCancelListener);
	}

	/**
	 * Starts the zip worker. The target folder is the parent of mZipDestPath. The password comes
	 * from the dialog field when one was built, empty when the box is unticked, and the archive
	 * name is the trimmed name field, so these fields must still hold the user's input when the
	 * overwrite confirmation runs.
	 */
	private void zipOperationBegin() {
		mFileZip4jWorker = new FileZip4jWorker(true);
		mFileZip4jWorker.setWorkItems(FileGlobal.mSELFILELIST);

		mFileZip4jWorker.setDestPath(new File(mZipDestPath).getParent());

		if (mPwdEt != null) {
			mFileZip4jWorker.setPassWord(mPwdEt.getText().toString());
		} else if (mPwd != null) {
			mFileZip4jWorker.setPassWord(mPwd);
			mPwd = null;
		}

		if (mEditText != null) {
			mFileZip4jWorker.setZipName(mEditText.getText().toString().trim());
		} else if (mZipName != null) {
			mFileZip4jWorker.setZipName(mZipName);
		}

		mFileZip4jWorker.attachHandler(mHandler);

		mProDiagEx = new ProgressDiagEx(mActivity, mActivity.getString(R.string.File_zip));
		mProDiagEx.setOnProgressCancel(onZipProgressCancelWaiting);
		mProDiagEx.showProgressDiag();
		new FBProgressDialog(mActivity.getApplicationContext(), mFileZip4jWorker).start();
	}

	public void delete() {
		// write access to the second storage root is only checked when selected files are on it
		if (mIsSelectedFilesInSd && !FileUtil.canWrite(FileGlobal.sROOTFOLDER2, mActivity)) {
			Intent intent = new Intent("action_file_sd_root");
			FileUtil.sendBroadcastWithLocalManager(mActivity, intent);
		} else {
			int msg;
			int okId = Util.getOkId();
			int cancelId = Util.getCancelId();
			int size = FileGlobal.mSELFILELIST.size();
			// One selected item gets the singular question; any other count, including zero, gets
			// the plural one.
			if (size == 1)
				msg = R.string.file_delete_ask_one;
			else
				msg = R.string.file_delete_ask_many;

			showAlertDiagCom(R.string.File_deleteaskTitle, msg, okId, cancelId, null,
					deleteOkListener, deleteCancelListener);
		}
	}

	/**
	 * Only one dialog of this kind is open at a time: any earlier one is finished first. A zero
	 * message or negative-button id and a null view are passed through unchanged; attr passes 0 as
	 * the negative button.
	 */
	private void showAlertDiagCom(int titleId, int msgId, int posBtn, int negBtn, View Id,
			DialogInterface.OnClickListener posListener,
			DialogInterface.OnClickListener negListener) {
		if (myAlertDiagCom != null) {
			myAlertDiagCom.finish();
		}

		myAlertDiagCom = new AlertDiagCom(mActivity);

		myAlertDiagCom.setInfo(titleId, msgId, posBtn, negBtn);
		myAlertDiagCom.setView(Id);
		myAlertDiagCom.setBtn(posListener, negListener);
		myAlertDiagCom.show();
	}

	/**
	 * Starts deleting the selection. The listener hears onFileDeleteStart after the worker thread
	 * has been started, and the end of the run arrives through mHandler.
	 */
	private void DeletePrepare() {

		mFileDeleteWorker = new FileDeleteWorker();
		mFileDeleteWorker.setWorkItems(FileGlobal.mSELFILELIST);
		mFileDeleteWorker.attachHandler(mHandler);

		mProDiagEx = new ProgressDiagEx(mActivity, mActivity.getString(R.string.File_delete));
		mProDiagEx.setOnProgressCancel(new ProgressDiag.onProgressCancel() {

			@Override
			public void onCancel() {
				if (mFileDeleteWorker != null)
					mFileDeleteWorker.onCancel();
			}

		});
		mProDiagEx.showProgressDiag();
		new FBProgressDialog(mActivity, mFileDeleteWorker).start();

		if (mListener != null)
			mListener.onFileDeleteStart();
	}

	/**
	 * Shows the new-folder dialog for path. USB paths skip the write check; other paths that
	 * cannot be written only send the action_file_sd_root broadcast. The default name is fully
	 * selected so typing replaces it, and the done or enter key closes the dialog only when a
	 * folder was created.
	 */
	public void newFolder(String path) {
		mCurrentDirectory = path;

		if (!OtgManager.isUsbFilePath(mCurrentDirectory) && !FileUtil.canWrite(mCurrentDirectory, mActivity)) {
			Intent intent = new Intent("action_file_sd_root");
			FileUtil.sendBroadcastWithLocalManager(mActivity, intent);
		} else {
			LayoutInflater factory = LayoutInflater.from(mActivity);
			View m_view = factory.inflate(R.layout.dialog, null);
			TextView new_prom = (TextView) m_view.findViewById(R.id.TextView_PROM);
			new_prom.setText(mActivity.getResources().getString(R.string.File_PleaseInputFT));
			new_prom.setVisibility(View.GONE);
			mEditText = (EditText) m_view.findViewById(R.id.EditText_PROM);
			mEditText.setHint(R.string.File_newFolderTitle);
			String input = mActivity.getResources().getString(R.string.File_newFolder);
			mEditText.setText(input);
			mEditText.setSelection(0, input.length());
			mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE || (event != null 
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
						boolean bResult = disposeNewFileOk();
						if (bResult && myAlertDiagCom != null) {
							myAlertDiagCom.finish();
						}
						Util.hideInputKeyboard(mActivity);
						return true;
					}
					return false;
				}
			});
			Util.showInputMethod(mActivity, mHandler, mEditText);

			showAlertDiagCom(R.string.File_newFolder, 0, android.R.string.ok,
					android.R.string.cancel, m_view, newFileOkListener, null);
		}
	}

	/**
	 * Creates the folder typed into mEditText inside mCurrentDirectory. Empty, invalid or
	 * over-255-byte names show a toast and return false at once. Otherwise one result toast
	 * follows: name taken, created, or failed. Failure is the starting value, so an exception on
	 * the USB branch still ends in the failure toast. Returns true only when the folder was
	 * created and the listener was told.
	 */
	private boolean disposeNewFileOk() {
		boolean bResult = false;
		int resultId = R.string.File_newfolderFail;
		String value = mEditText.getText().toString().trim();
		if (TextUtils.isEmpty(value)) {
			resultId = R.string.DirName_empty;
			String msg = mActivity.getResources().getString(resultId);
			Util.ToastFactory.getToast(mActivity, msg);
		} else {
    		int llen = value.getBytes().length;
    		if (llen > 255) {
    			Util.ToastFactory.getToast(mActivity, R.string.File_NameTooLong);
    		} else {
    			boolean bIsCorrectValue = FileStr.isCorrectPath(value);
    			if (!bIsCorrectValue) {
    				String msg = mActivity.getResources().getString(R.string.File_NameError)
    						+ "(\\:*?\"<>|/)";
    				Util.ToastFactory.getToast(mActivity, msg);
    			} else {
    				LogUtils.d("FileBrowser", "newFileOkListener value length = " + value.getBytes().length);
    				String filepath = mCurrentDirectory + "/" + value;
    
    				// USB storage is reached through the OTG device that owns the path's root: the
    				// child name is looked up first, then created in the parent folder.
    				if (OtgManager.isUsbFilePath(filepath)) {
    					IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mActivity, 0);
    					IOtgDevice otgDevice = otgManager
    							.getOtgDeviceByRootPath(OtgManager.extractRootPath(filepath));
    					try {
    						IOtgFile otgFile = otgDevice.searchFileByPath(filepath);
    						if (otgFile != null) {
    							resultId = R.string.File_file_name_exist;
    						} else {
    							IOtgFile otgDirFile = otgDevice.searchFileByPath(mCurrentDirectory);
    							if (bIsCorrectValue && llen <= 255) {
    								otgFile = otgDirFile.createDirectory(value);
    								if (otgFile == null) {
    									resultId = R.string.File_newfolderFail;
    								} else {
    									resultId = R.string.File_newfolderOk;
    									if (mListener != null)
    										mListener.onFileNewOk(filepath);
    									bResult = true;
    								}
    							}
    						}
    					} catch (Exception e) {
    						LogUtils.e("FileBrowser", "create folder faild:" + e.toString());
    					}
    				} else {
    					// Local storage: FileOperationModel checks for an existing entry, then
    					// newDir creates the folder.
    					FileOperationModel file = new FileOperationModel(mActivity);
    					boolean fileCanUse = file.isExists(filepath);
    					if (fileCanUse) {
    						resultId = R.string.File_file_name_exist;
    					} else if (bIsCorrectValue && llen <= 255 && newDir(filepath, mActivity)) {
    						resultId = R.string.File_newfolderOk;
    						if (mListener != null)
    							mListener.onFileNewOk(filepath);
    						bResult = true;
    					}
    				}
    				Util.ToastFactory.getToast(mActivity, resultId);
    			}
    		}
		}
		return bResult;
	}

	/**
	 * Renames a file or folder through FileUtil.renameFolder and returns its result.
	 */
	public static boolean rename(String srcFile, String dstFile, Context ctx) {
		return FileUtil.renameFolder(new File(srcFile), new File(dstFile), ctx);
	}

	/**
	 * Shows the rename dialog for the first selected item only; with no selection nothing is
	 * shown. The name is prefilled with the part before the extension selected, so "report.pdf"
	 * selects "report". Non-USB items that cannot be written only send the action_file_sd_root
	 * broadcast.
	 */
	public void rename() {
		LayoutInflater factory = LayoutInflater.from(mActivity);
		View m_view = factory.inflate(R.layout.dialog, null);
		((TextView) m_view.findViewById(R.id.TextView_PROM)).setVisibility(View.GONE);

		if (FileGlobal.mSELFILELIST != null && FileGlobal.mSELFILELIST.size() > 0) {
			if (!OtgManager.isUsbFilePath(FileGlobal.mSELFILELIST.get(0).getCompleteText())
					&& !FileUtil.canWrite(FileGlobal.mSELFILELIST.get(0).getCompleteText(), mActivity)) {
				Intent intent = new Intent("action_file_sd_root");
				FileUtil.sendBroadcastWithLocalManager(mActivity, intent);
			} else {
				mEditText = (EditText) m_view.findViewById(R.id.EditText_PROM);
				mEditText.setText(FileGlobal.mSELFILELIST.get(0).getText());
				mEditText.setSelection(0, FileStr.getFileNameNoExt(
						FileGlobal.mSELFILELIST.get(0).getText()).length());
				mEditText.setOnDragListener(editEDragListener);
				mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE || (event != null 
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
							boolean bResult = disposeRenameOk(false);
							if (bResult && myAlertDiagCom != null) {
								myAlertDiagCom.finish();
							}
							Util.hideInputKeyboard(mActivity);
							return true;
						}
						return false;
					}
				});

				Util.showInputMethod(mActivity, mHandler, mEditText);

				showAlertDiagCom(R.string.File_rename, 0, android.R.string.ok,
						android.R.string.cancel, m_view, renameOkListener, null);

			}
		}

	}

	private void showFileExtChangeAlert() {
		showAlertDiagCom(R.string.confirm_rename, R.string.msg_rename_ext, android.R.string.ok, 
				android.R.string.cancel, null, fileExtChangeOkListener, null);
	}

	/**
	 * Renames the first selected item to the name in mEditText, within the same folder. The source
	 * must still exist, and the name must be non-empty, use allowed characters and fit in 255
	 * bytes; the target must be free. A changed file extension is not renamed yet: the
	 * confirmation alert is shown and true is returned. That alert's OK calls this method again
	 * with bExtChanged true.
	 */
	private boolean disposeRenameOk(boolean bExtChanged) {
		boolean bResult = false;
		String value;
		String srcFile;
		File srcPath;
		srcFile = FileGlobal.mSELFILELIST.get(0).getCompleteText();
		value = mEditText.getText().toString().trim();

		srcPath = new File(srcFile);
		// USB items are found on their OTG device by path; a lookup error leaves otgSrcFile null,
		// which then counts as a missing source.
		IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(mActivity, 0);
		IOtgDevice otgDevice = null;
		IOtgFile otgSrcFile = null;
		if (OtgManager.isUsbFilePath(srcFile)) {
			otgDevice = otgManager.getOtgDeviceByRootPath(OtgManager.extractRootPath(srcFile));
			try {
				otgSrcFile = otgDevice.searchFileByPath(srcFile);
			} catch (Exception e) {
				LogUtils.e("FileBrowser", "Rename faild:" + e.toString());
			}
		}

		if ((OtgManager.isUsbFilePath(srcFile) && otgSrcFile == null)
				|| (!OtgManager.isUsbFilePath(srcFile) && !srcPath.exists())) {
			Util.ToastFactory.getToast(mActivity, R.string.File_FileNoExist);
		} else if (!TextUtils.isEmpty(value) && !FileStr.isEmptyName(value, srcFile)) {
			
			boolean bIsCorrectValue = FileStr.isCorrectPath(value);
			if (!bIsCorrectValue) {
				String msg = mActivity.getResources().getString(R.string.File_NameError)
						+ "(\\:*?\"<>|/)";
				Util.ToastFactory.getToast(mActivity, msg);
				bResult = false;
			} else {
				int inputLenth = value.getBytes().length;
				if (inputLenth > 255) {
					Util.ToastFactory.getToast(mActivity, R.string.File_NameTooLong);
					bResult = false;
				} else {
					String path2 = srcPath.getParent() + "/" + value;

					IOtgFile otgDestFile = null;
					if (OtgManager.isUsbFilePath(path2) && otgDevice != null) {
						try {
							otgDestFile = otgDevice.searchFileByPath(path2);
						} catch (Exception e) {
							LogUtils.e("FileBrowser", "Remain get dest file faild:" + e.toString());
						}

					}

					// The condition groups as: (srcPath is a directory and any USB entry is one
					// too) or empty name or bExtChanged or same extension. Renaming "a.txt" to
					// "b.txt" goes ahead, "a.txt" to "a.md" goes to the confirmation alert, and a
					// local folder goes ahead.
					if (srcPath.isDirectory() && (otgSrcFile == null || otgSrcFile.isDirectory())
							|| TextUtils.isEmpty(value) || bExtChanged 
							|| !FileStr.isExtensionChange(path2, srcFile)) {
						if ((new FileOperationModel(mActivity).isExists(path2)) || otgDestFile != null) {
							Util.ToastFactory.getToast(mActivity, R.string.File_file_name_exist);
						}else if (bIsCorrectValue) {
	
							try {
								// USB entries are renamed in place through setName. Local ones go
								// through rename, after which FBRenameThread is started with both
								// paths and the media store helper.
								if (otgSrcFile != null) {
									otgSrcFile.setName(value);
									bResult = true;
									if (mListener != null)
										mListener.onFileRenameOk(path2);
								} else if (rename(srcFile, path2, mActivity)) {
									new FBRenameThread(srcFile, path2, mMediaStoreHelper).start();
									bResult = true;
									if (mListener != null)
										mListener.onFileRenameOk(path2);
								} else {
									Util.ToastFactory.getToast(mActivity, R.string.File_RenameFail);
								}
	
								// After a confirmed extension change, the selected item's MIME
								// type is recomputed from the new path.
								if (bExtChanged) {
									ListItem listItem = FileGlobal.mSELFILELIST.get(0);
									listItem.setMimeType(FileStr.getMimeType(mActivity, path2));
								}
							} catch (Exception e) {
								LogUtils.e("FileBrowser", "File rename faild:" + e.toString());
							}
						}
					} else {
						showFileExtChangeAlert();
						bResult = true;
					}
				}
			}
		}else{
			String msg = mActivity.getResources().getString(R.string.FileName_empty);
			Util.ToastFactory.getToast(mActivity, msg);
		}

		return bResult;
	}
	
	/**
	 * Adds a home-screen shortcut that reopens the main activity at filePath; an empty path does
	 * nothing. On API 26 and later the path doubles as the shortcut id: an already pinned one only
	 * shows an alert, and a pin request is made only when the launcher reports support. Older
	 * releases send the launcher's INSTALL_SHORTCUT broadcast with duplicates turned off.
	 */
	public void addShortCut(String filePath){
		if (!TextUtils.isEmpty(filePath)) {
			File f = new File(filePath);
			Intent launcherIntent = new Intent();
				launcherIntent.setAction("com.lenovo.filebrowser.ENTER_SPECIFICPATH");
				launcherIntent.setClassName(mActivity.getPackageName(),"com.lenovo.FileBrowser.activities.FileBrowserMain");
				// CLEAR_TOP closes activities above an existing instance of the target in its
				// task; the folder to open travels in the file_path extra.
				launcherIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				launcherIntent.putExtra("file_path", filePath);
		
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ShortcutManager shortcutManager = mActivity.getSystemService(ShortcutManager.class);
				List<ShortcutInfo> infos = shortcutManager.getPinnedShortcuts();
				Iterator<ShortcutInfo> iterator = infos.iterator();
				while (iterator.hasNext()) {

					ShortcutInfo info = iterator.next();
					if(info.getId().equals(filePath)){
					    new AlertDialog.Builder(mActivity).setMessage(R.string.add_shoutcut_already_exist_alert_dialog)
					      .setPositiveButton(R.string.File_Ok,null).create().show();
					    return;
					}
				}
				if (shortcutManager.isRequestPinShortcutSupported()) {
					ShortcutInfo pinShortcutInfo =   new ShortcutInfo.Builder(mActivity, filePath)
					.setIcon(Icon.createWithResource(mActivity, R.drawable.file_folder_short_cut))
					.setShortLabel(f.getName())
					.setIntent(launcherIntent)
					.build();
					shortcutManager.requestPinShortcut(pinShortcutInfo, null);
				}
			} else {
				Intent addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
				addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, f.getName());
				addShortcutIntent.putExtra("duplicate", false);
				
				Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(mActivity,R.drawable.file_folder_short_cut);
				addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,iconResource);
				addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
				mActivity.sendBroadcast(addShortcutIntent);
			}
		}
	}

	@Deprecated
	@SuppressWarnings("unused")
	private void startToShare()
	{
		boolean isDrmForwardFile = false;

		Intent intent = new Intent();

		if (FileGlobal.mSELFILELIST.size() > 1)
		{
			LogUtils.d("FileBrowser", "Share multiple files");

			int i = 0;
			ArrayList<Parcelable> sendList = new ArrayList<Parcelable>();

			int itemsSize = FileGlobal.mSELFILELIST.size();
			while (i < itemsSize)
			{
				if (!FileGlobal.mSELFILELIST.get(i).getIsDir())
				{
					String url = new String(FileGlobal.mSELFILELIST.get(i).getCompleteText());
					String mimeType = FileStr.getMimeType(mActivity, url);

					if ((null != mimeType) && (mimeType.startsWith("application/vnd.oma.drm.content")))
					{
						isDrmForwardFile = true;
					}

					Uri uUri2 = FileUtil.getUriToSend(url,mActivity);
					sendList.add(uUri2);
					if (sendList.size() >= 200)
					{
						Util.ToastFactory.getToast(mActivity, mActivity.getString(
								R.string.too_many_attachments, 200, 200));
						break;
					}
				}
				i++;
			}

			if (sendList.size() <= 0)
			{
				Util.ToastFactory.getToast(mActivity, R.string.File_SendFail_nofile);
				return;
			}

			if (!isDrmForwardFile)
			{
				intent = new Intent();
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.setType(FileStr.getMultipleMimeType(mActivity, FileGlobal.mSELFILELIST));
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sendList);
				try {
					mActivity.startActivity(intent);
				} catch (Exception e) {
					Log.e("FileBrowser", "Cannot find any activity", e);
					Util.ToastFactory.getToast(mActivity, R.string.File_NoSuitableProgramToOpen);
				}
			} else
			{
				Util.ToastFactory.getToast(mActivity, R.string.drm_forwardforbidden_message);
			}
		} else if (FileGlobal.mSELFILELIST.size() == 1)
		{
			String filePath2 = new String(FileGlobal.mSELFILELIST.get(0).getCompleteText());
			File file = new File(filePath2);
			if (file.isDirectory())
			{
				Util.ToastFactory.getToast(mActivity, R.string.File_SendFail_nofile);
			} else
			{
				Uri uUri = FileUtil.getUriToSend(filePath2,mActivity);

				String cMimeType = FileStr.getMimeType(mActivity, filePath2);

				if (!isDrmForwardFile)
				{
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					intent.setAction(Intent.ACTION_SEND);
					if (TextUtils.isEmpty(cMimeType)
							|| cMimeType.equals("unknown_ext_null_mimeType")
							|| cMimeType.equals("unknown_ext_mimeType"))
					{
						cMimeType = "application/zip";
					}

					intent.setType(cMimeType);
					intent.putExtra(Intent.EXTRA_STREAM, uUri);
					try
					{
						mActivity.startActivity(intent);
					} catch (Exception e)
					{
						Util.ToastFactory.getToast(mActivity, R.string.File_NoSuitableProgramToOpen);
					}
				} else
				{
					Util.ToastFactory.getToast(mActivity, R.string.drm_forwardforbidden_message);
				}
			}
		}
	}
	
	/**
	 * Shares the selected files, with each folder replaced by its files from
	 * generateFileListByPath; more than 100 resulting files are refused. USB files are first
	 * copied into the share cache and sent only after that copy reports back. Otherwise the local
	 * list is shared at once, and an empty result shows the empty-folder toast.
	 */
	public void fileShare(Context context) {
		if (FileGlobal.mSELFILELIST.size() <= 0) {
			Util.ToastFactory.getToast(context, R.string.File_SendFail_nofile);
		} else {
			FileOperationModel foModel = new FileOperationModel(context);
			List<ListItem> list2Share = new ArrayList<ListItem>();
			List<ListItem> otgList2Share = new ArrayList<ListItem>();
			for (ListItem item : FileGlobal.mSELFILELIST) {
				if (OtgManager.isUsbFilePath(item.getCompleteText())) {
					if (item.getIsDir()) {
						otgList2Share.addAll(foModel.generateFileListByPath(item
								.getCompleteText()));
					} else {
						otgList2Share.add(item);
					}
				} else {
					if (item.getIsDir()) {
						list2Share.addAll(foModel.generateFileListByPath(item
								.getCompleteText()));
					} else {
						list2Share.add(item);
					}
				}
			}
			// Two folders of 60 files each give 120 and are refused; 40 local plus 30 USB files
			// give 70 and go on.
			final int allSize = list2Share.size() + otgList2Share.size();
			if (allSize > SHARE_FILES_MAX_NUM) {
				Util.ToastFactory.getToast(context,
						context.getString(R.string.share_too_many_files, 100));
			} else if (otgList2Share.size() > 0) {
				String cachePath = foModel.getShareCachePath();
				foModel.copyFileList2Cache(cachePath, otgList2Share,
						new FileOperationModel.FileOperationListener() {

							@Override
							public void copy2CacheDone(Bundle copyResult) {
								// Only USB items that received a cache path are shared, with their
								// path rewritten to the copy. Items added straight from the
								// selection are the same objects, so the selection's entries
								// change as well.
								for (ListItem item : otgList2Share) {
									String retPath = copyResult.getString(
											item.getCompleteText(), null);
									if (!TextUtils.isEmpty(retPath)) {
										item.setCompleteText(retPath);
										list2Share.add(item);
									}
								}

								if (list2Share.size() > 0) {
									foModel.startToShareFileList(list2Share);
								}
							}
						});
			} else if (list2Share.size() == 0) {
				Util.ToastFactory.getToast(context,
						R.string.file_share_empty_folder_string);
			} else if (list2Share.size() > 0) {
				foModel.startToShareFileList(list2Share);
			}
		}
	}

	/**
	 * Fills and shows the attributes dialog for the selection. The size is computed by a new
	 * FBGetListSizeThread and written later through mHandler; any earlier thread has its flag set
	 * first. Type is shown for any non-empty selection, time and path only for exactly one item,
	 * and the path row is hidden otherwise.
	 */
	public void attr(boolean isLocalPath)
	{
		String cFileType = null;

		String CAttrSizeString = null;

		String CAttrTimeString = null;

		String CAttrPathString = null;
		String commonPath = null;

		mDialogview = LayoutInflater.from(mActivity).inflate(R.layout.attribute_dlg, null);
		CAttrSizeString = null;
		CAttrTimeString = null;

		if (FileGlobal.mSELFILELIST.size() >= 1)
		{
			CAttrSizeString = mActivity.getString(R.string.File_waiting);
			CAttrSizeString = new String(mActivity.getString(R.string.File_AttrSize)
					+ " " + CAttrSizeString);
			((TextView) mDialogview.findViewById(R.id.attribute_size))
					.setText(CAttrSizeString);
			if (mFBGetListSizeThread != null) {
				mFBGetListSizeThread.setFlag (true);
			}
			
			mFBGetListSizeThread = new FBGetListSizeThread(FileGlobal.mSELFILELIST,
					mHandler, mActivity);
			mFBGetListSizeThread.start();

			if (FileGlobal.mSELFILELIST.size() > 1)
			{
				cFileType = mActivity.getString(R.string.File_AttrMul);
			} else
			{
				if (FileGlobal.mSELFILELIST.get(0).getIsDir())
				{
					cFileType = mActivity.getString(R.string.File_AttrFolder);
				} else
				{
					cFileType = mActivity.getString(R.string.File_AttrFile);
				}
			}

			if (FileGlobal.mSELFILELIST.size() == 1)
			{
				CAttrTimeString = FileStr.timeToString(mActivity.getApplicationContext(),
						FileGlobal.mSELFILELIST.get(0).getTime());
				CAttrTimeString = new String(mActivity.getString(R.string.File_AttrTime)
						+ " " + CAttrTimeString);
				((TextView) mDialogview.findViewById(R.id.attribute_time))
						.setText(CAttrTimeString);
			}

			if (FileGlobal.mSELFILELIST.size() == 1)
			{
				CAttrPathString = mActivity.getString(R.string.File_AttrPath) + " ";

			}
		}
		((TextView) mDialogview.findViewById(R.id.attribute_type))
				.setText(cFileType);
		// Path row: when isLocalPath is true the readable path is plain, non-clickable text;
		// otherwise it is an underlined link whose tap opens the containing folder.
		if (!TextUtils.isEmpty(CAttrPathString))
		{
			TextView textview = (TextView) mDialogview
					.findViewById(R.id.attribute_path);

			CAttrPathString = mActivity.getString(R.string.File_AttrPath) + " ";

			if (isLocalPath)
			{
				CAttrPathString += Util.getCommonPath(mActivity, FileGlobal.mSELFILELIST.get(0).getCompleteText());

				textview.setText(CAttrPathString);
				textview.setOnClickListener(null);
				textview.setClickable(false);

			} else
			{
				int len = CAttrPathString.length();

				String tmp = FileGlobal.mSELFILELIST.get(0).getCompleteText();

				commonPath = Util.getCommonPath(mActivity, tmp);

				textview.setClickable(true);
				textview.append(CAttrPathString);
				
				textview.append(Html
						.fromHtml("<a href=" + len
								+ " ><u>" + commonPath + "</u></a>"));				
				
				// The real path is stored as the tag for the click handler, since the visible text
				// holds the display form.
				textview						 
						 .setTag(tmp);
				textview.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (myAlertDiagCom != null) {
							myAlertDiagCom.finish();
                        }
						
						TextView textView = (TextView) arg0;
						String path = (String) textView.getTag();
						// On tap the dialog closes, the item becomes the highlight path, and
						// update_enter_path is broadcast with its folder; a file, local or USB, is
						// replaced by its parent. Outside the main activity the current activity
						// finishes. A path that no longer exists only gets a toast.
						if (new FileOperationModel(mActivity).isExists(path)) {
							FileGlobal.sFileHighLightPath = path;
							String containedPath = path;
							if (OtgManager.isUsbFilePath(path)
									&& !new FileOperationModel(mActivity)
											.getOtgFileByPath(path)
											.isDirectory()) {
								containedPath = new FileOperationModel(
										mActivity).getOtgFileByPath(path)
										.getParent().getAbsolutePath();
							} else if (!isDirectory(path)) {
								containedPath = new File(path).getParent();
							}
							Uri changedPath = Uri.parse("file://"
									+ containedPath);
							FileUtil.sendBroadcastWithLocalManager(mActivity,
									new Intent("update_enter_path",
											changedPath));
							if (!(mActivity instanceof FileBrowserMain)) {
								mActivity.finish();
							}
						} else {
							Util.ToastFactory.getToast(mActivity,
									R.string.File_FileNoExist);
						}

					}
				});
			}
		} else
		{
			mDialogview.findViewById(R.id.attribute_path)
					.setVisibility(
							View.GONE);
		}

		showAlertDiagCom(R.string.File_attr, 0, android.R.string.ok, 0, mDialogview,
				attributeOkListener, null);

	}

	/**
	 * Rebuilds the global selection from mFileList: each selectable item goes into mSELFILELIST
	 * and its index into mSELFILEPOS, in list order. mIsSelectedFilesInSd turns true when any such
	 * path contains the second storage root anywhere, not only at the start. An exception ends the
	 * loop silently and keeps the items added so far.
	 */
	public void selFileList(List<ListItem> mFileList) {
		FileGlobal.mSELFILELIST.clear();
		FileGlobal.mSELFILEPOS.clear();

		try {
			int i = 0;
			int itemsSize = mFileList.size();
			mIsSelectedFilesInSd = false;
			while (i < itemsSize) {
				if (mFileList.get(i).isSelectable()) {
					ListItem listItem = mFileList.get(i);
					if (!mIsSelectedFilesInSd && FileGlobal.sROOTFOLDER2 != null
							&& listItem.getCompleteText().contains(FileGlobal.sROOTFOLDER2)) {
						mIsSelectedFilesInSd = true;
					}

					FileGlobal.mSELFILELIST.add(listItem);
					FileGlobal.mSELFILEPOS.add(Integer.valueOf(i));
				}
				i++;
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * when filePath is complex, it has prefix, this function will reduce it to simple filepath
	 */
	public static String redusePathPrefix(String filePath) {
		String newFilePath = null;

		if (filePath.startsWith(sPATHPREFIXNATIVE)) {
			newFileType = menuType.FILE_TYPE_NATIVE;
			newFilePath = filePath.substring(sPATHPREFIXNATIVE.length(), filePath.length());
		} else if (filePath.startsWith(sPATHPREFIXWIFI)) {
			newFileType = menuType.FILE_TYPE_WIFI;
			newFilePath = filePath.substring(sPATHPREFIXWIFI.length(), filePath.length());
		} else if (filePath.startsWith(sPATHPREFIXBT)) {
			newFileType = menuType.FILE_TYPE_BT;
			newFilePath = filePath.substring(sPATHPREFIXBT.length(), filePath.length());
		} else if (filePath.startsWith(sPATHPREFIXFTP)) {
			newFileType = menuType.FILE_TYPE_FTP;
			newFilePath = filePath.substring(sPATHPREFIXFTP.length(), filePath.length());
		} else {
			newFileType = menuType.FILE_TYPE_NATIVE;
			newFilePath = filePath;
		}

		return newFilePath;
	}

	/**
	 * return the FileEx object depending on the filePath prefix, or null for non-native paths
	 */
	public static FileEx getFileObject(String filePath) {
		// Only native paths get an object; wifi, Bluetooth and FTP prefixes yield null. The static
		// wrappers below call the result directly, so they expect native or unprefixed paths.
		FileEx fileEx = null;

		String newFilePath = FileOperation.redusePathPrefix(filePath);
		switch (newFileType) {
		case FILE_TYPE_NATIVE:
			fileEx = new FileExNative(newFilePath);
			break;

		default:
			break;
		}

		return fileEx;
	}

	/**
	 * get the file/folder list of dirPath, it will depend on the dirPath prefix
	 */
	public static String[] list(String dirPath) {
		FileEx fileEx = FileOperation.getFileObject(dirPath);
		return fileEx.list();
	}

	/**
	 * Same lookup as list, returning entry details; showHiddenFiles is passed straight to
	 * FileEx.list2.
	 */
	public static List<FileEx.fileInfo> list2(String dirPath, boolean showHiddenFiles) {
		FileEx fileEx = FileOperation.getFileObject(dirPath);
		return fileEx.list2(showHiddenFiles);
	}

	/**
	 * judge the dirPath is dir or not
	 */
	public static boolean isDirectory(String dirPath) {
		FileEx fileEx = FileOperation.getFileObject(dirPath);
		return fileEx.isDirectory();
	}

	/**
	 * judge the dirPath is file or not
	 */
	public static boolean isFile(String dirPath) {
		FileEx fileEx = FileOperation.getFileObject(dirPath);
		return fileEx.isFile();
	}

	/**
	 * get the file/folder name
	 */
	public static String getName(String dirPath) {
		FileEx fileEx = FileOperation.getFileObject(dirPath);
		return fileEx.getName();
	}

	/**
	 * get the size of dirPath
	 */
	public static long size(String dirPath) {
		FileEx fileEx = FileOperation.getFileObject(dirPath);
		return fileEx.size();
	}

	/**
	 * get the last modified time depending on the file path
	 */
	public static long lastModified(String dirPath) {
		FileEx fileEx = FileOperation.getFileObject(dirPath);
		return fileEx.lastModified();
	}

	/**
	 * new a directory with filePath
	 */
	public static boolean newDir(String filePath,Context ctx) {
		// Works on the plain path; unlike the FileEx helpers, no prefix is stripped here.
		File f = new File(filePath);
		return FileUtil.mkdir(f,ctx);
	}

	/**
	 * get the parent file path of dirPath
	 */
	public static String getParent(String dirPath) {
		FileEx fileEx = FileOperation.getFileObject(dirPath);
		return fileEx.getParent();
	}

	/**
	 * delete folder with folder path
	 */
	public static boolean deleteFolder(String folder,Context ctx) {
		// Also a plain path; the deletion goes through FileUtil with the given context.
		return FileUtil.deleteFolder( new File(folder),ctx);
	}	
	
	/**
	 * delete file with file path
	 */
	public static boolean deleteFile(String file,Context ctx) {
		return FileUtil.deleteFile(new File(file),ctx );
	}

	/**
	 * enum of all file type
	 */
	private enum menuType {
		/**
		 * Transport types matched by the four path prefixes; only NATIVE leads to a FileEx.
		 */
		FILE_TYPE_NATIVE, FILE_TYPE_WIFI, FILE_TYPE_BT, FILE_TYPE_FTP
	}

	/**
	 * Result callbacks for the actions above, fired from mHandler or from dialog and key
	 * listeners. Zip and unzip results carry a success flag and the path or error text sent by the
	 * worker.
	 */
	public interface fileOperateListener {
		public void onFileNewOk(String filepath);

		public void onFileRenameOk(String filepath);

		public void onFileOperateDone(String path);

		public void onFileDeleteStart();

		public void onFileUnZip(boolean result, String zipPath);

		public void onFileZip(boolean result, String zipPath);

		public void onFileZipList(List<ListItem> rList);

		public void onFileZipListCancel();

		public void onFileZipOpenFile(String filepath);

		public void onFileUnZipSub(boolean result, String zipSubPath);
	}

}
