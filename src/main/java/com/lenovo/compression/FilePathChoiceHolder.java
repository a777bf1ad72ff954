/*
 * Shows a folder-picker dialog and lets the user move between storage roots and their visible
 * subfolders. mCurrentPath is the shared cursor: list clicks, the back icon and folder creation
 * all read and update it, and OK hands it to the FilePathInterface callback. Creating a folder
 * closes the picker, opens a name dialog, creates the folder under mCurrentPath, then reopens the
 * picker and asks the host to refresh. setFilePathInterface must be called before OK is pressed or
 * a folder is created, because both use the callback without a null check.
 */
package com.lenovo.compression;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.R;
import com.lenovo.categorybrowser.HomeListItem;
import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.ui.AlertDiagCom;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileOperation;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.FileUtil;
import com.lenovo.common.util.MediaStoreHelper;
import com.lenovo.common.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilePathChoiceHolder {
	private Context mContext;
	private ListView mPathLv;
	private EditText mEditText;
	private AlertDiagCom mNewFolderDialog;
	private AlertDiagCom mPathDialog;
	private Handler mHandler;
	private FilePathInterface mFilePathInterface;
	private String mCurrentPath;
	private String mResultPath;
	private ImageView mBackIv;
	private ImageView mAddFolderIv;
	private String mUpPath;
	private TextView mStorageName;
	private int titleId;
	private PathAdapter mPathAdapter;
	private List<String> pathlist;
	private MediaStoreHelper mMediaStoreHelper = null;
	
	/**
	 * OK records the folder currently shown as the result and reports it. If the user was on the
	 * storage list, this is the root last set by uplevel.
	 */
	private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mResultPath = mCurrentPath;
			mFilePathInterface.CallBackPath(mCurrentPath);
		}
	};
	
	/**
	 * Cancel leaves mResultPath and the callback untouched, so getResultPath still returns the
	 * previous choice, or null.
	 */
	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};
	
	public FilePathChoiceHolder(Context context, Handler handler){
		mContext = context;
		mHandler = handler;
		mMediaStoreHelper = new MediaStoreHelper(context, handler);
	}
	
	
	/**
	 * set callback that receives the chosen path.
	 * @param filePathInterface
	 */
	public void setFilePathInterface(FilePathInterface filePathInterface){
		mFilePathInterface = filePathInterface;
	}
	/**
	 * <p>instration:show path alertDialog</p>
	 * path_dialog.xml
	 * @param currentPath
	 * @param title_id
	 */
	public void showDialogChoice(String currentPath, int title_id){
		// Each call inflates a new view and rebinds every view field, so later navigation always
		// works on the most recent dialog. titleId is stored so the new-folder flow can reopen the
		// picker with the same title.
		View dialogview = LayoutInflater.from(mContext).inflate(R.layout.path_dialog, null);
		titleId = title_id;
		mPathLv = (ListView) dialogview.findViewById(R.id.path_lv);
		mBackIv = (ImageView) dialogview.findViewById(R.id.back_iv);
		mAddFolderIv = (ImageView) dialogview.findViewById(R.id.add_folder_iv);
		mBackIv.setOnClickListener(mOnClickListener);
		mAddFolderIv.setOnClickListener(mOnClickListener);
		mStorageName = (TextView) dialogview.findViewById(R.id.storage_name);
		String showPath = replaceFilePathName(currentPath);
		mStorageName.setText(showPath);
		mPathLv.setOnItemClickListener(mOnItemClickListener);
		mCurrentPath = currentPath;
		// getFileDir on a root also calls storageCount, which fills mData; getRootDir later relies
		// on that list.
		getFileDir(currentPath);
		mPathDialog = new AlertDiagCom(mContext);
		mPathDialog.setInfo(title_id, 0, android.R.string.ok, android.R.string.cancel);
		mPathDialog.setView(dialogview);
		mPathDialog.setBtn(okListener, cancelListener);
		mPathDialog.show();
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.back_iv:
				// mUpPath comes from getFileDir. It is the parent folder, or the root itself
				// when already at a root.
				uplevel(mUpPath);
				break;
				
			case R.id.add_folder_iv:
				// The picker dialog is finished before the name dialog opens. When the name dialog
				// is cancelled or succeeds, showDialogChoice rebuilds the picker at mCurrentPath.
				// If the folder is not writable, only a local broadcast is sent and the picker
				// stays open.
				if(FileUtil.canWrite(mCurrentPath,mContext)){
					mPathDialog.finish();
					NewFilePrepare();
				}else{
					FileUtil.sendBroadcastWithLocalManager(mContext, new Intent("action_file_sd_root"));
				}
				break;
			}
		}
	};
	
	/**
	 * <p>instration:go up one level; always returns false.</p>
	 * @param filePath
	 * @return
	 */
	private boolean uplevel(String filePath) {
			// With one storage, back simply lists mUpPath. At a root that is the root itself, so
			// the view does not change. If storageCount finds no card it returns 0 after a toast,
			// and this else branch is taken.
			if (storageCount() > 1) {
				if (!isRootPath(filePath)) {
					getFileDir(filePath);
					mCurrentPath = filePath;
				} else {
					// At a root, mUpPath equals the root. A second back press therefore finds
					// mCurrentPath already at the root and shows the storage list.
					if (isRootPath(mCurrentPath)){
						mCurrentPath = filePath;
						getRootDir();
					}else{
						getFileDir(filePath);
						mCurrentPath = filePath;
					}
 				}
			} else {
				getFileDir(filePath);
				mCurrentPath = filePath;
			}		
			// The title is refreshed from mCurrentPath, so on the storage list it shows the root
			// that was just left.
			String showPath = replaceFilePathName(mCurrentPath);
			mStorageName.setText(showPath);
			return false;
	}
	
	/**
	 * @param currentPath
	 * @return display path with the storage root replaced by the local card
	 *         title and the storage name
	 */
	private String replaceFilePathName(String currentPath) {
		// Prefixes are tested in order and the first match wins; a path under none of the four
		// roots yields "". For example, sROOTFOLDER + "/Download" becomes the local-card title,
		// "/", the native card name and then "/Download". replaceFirst treats the root as a
		// regular expression.
		String closePath = mContext.getString(R.string.File_Local_Card) + "/";
		String currentPathName = "";

		if (currentPath.startsWith(FileGlobal.sROOTFOLDER)) {
			String NATIVE_CARD = mContext
					.getString(R.string.File_NativeMMC);

			closePath = closePath + NATIVE_CARD;
			currentPathName = currentPath.replaceFirst(FileGlobal.sROOTFOLDER, closePath);
		} else if (currentPath.startsWith(FileGlobal.sROOTFOLDER2)) {
			String EXTERNAL_CARD = mContext
					.getString(R.string.File_ExternelMMC);
			closePath = closePath + EXTERNAL_CARD;
			currentPathName = currentPath
					.replaceFirst(FileGlobal.sROOTFOLDER2, closePath);
		} else if (currentPath.startsWith(FileGlobal.sROOTOTGPATH)) {
			String OTG = mContext.getString(R.string.File_ExternelOTG);
			closePath = closePath + OTG;
			currentPathName = currentPath
					.replaceFirst(FileGlobal.sROOTOTGPATH, closePath);
		} else if (currentPath.startsWith(FileGlobal.sROOTOTGPATH2)) {
			String OTG2 = mContext.getString(R.string.File_ExternelOTG);
			// The second OTG root gets a "1" suffix, the same label that storageCount gives it.
			closePath = closePath + OTG2 + "1";
			currentPathName = currentPath.replaceFirst(FileGlobal.sROOTOTGPATH2,
					closePath);
		}
		return currentPathName;
	}
	
	private List<HomeListItem> mData = new ArrayList<HomeListItem>();

	/**
	 * @return return storage count(may be card,sdcard,usb)
	 */
	private int storageCount() {
		// mData is rebuilt on every call as a side effect, with at most four entries: native card,
		// external card and up to two OTG mounts. When neither card path exists, 0 is returned and
		// mData stays empty, even if an OTG device is mounted.
		mData.clear();
		String NativeSdcardPath = Util.getNativeSdCardPath(mContext);
		String ExternelSdcardPath = Util.getExternelSdCardPath(mContext);
		int count = 0;
		if ((NativeSdcardPath == null) && (ExternelSdcardPath == null)) {
			String NO_SDCARD = mContext.getString(R.string.File_NoSdcard);
			Util.ToastFactory.getToast(mContext, NO_SDCARD);
			return 0;
		}

		String NATIVE_CARD = mContext.getString(R.string.File_NativeMMC);
		String EXTERNAL_CARD = mContext.getString(R.string.File_ExternelMMC);
		String EXTERNAL_OTG_CARD = mContext
				.getString(R.string.File_ExternelOTG);

		List<String> mOtgMountPath = Util.getOtgMountPath(mContext);

		if (NativeSdcardPath != null) {
			HomeListItem item = new HomeListItem(NATIVE_CARD,
					R.drawable.ic_memory_40dp, 0);
			item.setMountPath(NativeSdcardPath);
			item.setMode(FileGlobal.fTypeMode.FB_CARD);
			mData.add(item);
			count++;
		}
		if (ExternelSdcardPath != null) {
			HomeListItem item = new HomeListItem(EXTERNAL_CARD,
					R.drawable.ic_sd_40dp, 0);
			item.setMountPath(ExternelSdcardPath);
			item.setMode(FileGlobal.fTypeMode.FB_CARD2);
			mData.add(item);
			count++;
		}

		if (mOtgMountPath != null && mOtgMountPath.size() > 0) {
			HomeListItem item = new HomeListItem(EXTERNAL_OTG_CARD,
					R.drawable.ic_usb_40dp, 0);
			item.setMountPath(mOtgMountPath.get(0));
			item.setMode(FileGlobal.fTypeMode.FB_OTG1);
			mData.add(item);
			count++;
		}

		if (mOtgMountPath != null && mOtgMountPath.size() > 1) {
			HomeListItem item = new HomeListItem(EXTERNAL_OTG_CARD + "1",
					R.drawable.ic_usb_40dp, 0);
			item.setMountPath(mOtgMountPath.get(1));
			item.setMode(FileGlobal.fTypeMode.FB_OTG2);
			mData.add(item);
			count++;
		}
		return count;
	}
	
	/**
	 * @return choice folder path
	 */
	public String getResultPath() {
		return mResultPath;
	}

	private void updateButton(boolean show) {
		if (show) {
			mBackIv.setVisibility(View.VISIBLE);
			mAddFolderIv.setVisibility(View.VISIBLE);
		} else {
			mBackIv.setVisibility(View.GONE);
			mAddFolderIv.setVisibility(View.GONE);
		}
	}

	/**
	 * show rootPath icon
	 */
	private void getRootDir() {
		// Back and add-folder are hidden here, so the storage list has no navigation icons.
		updateButton(false);
		String showName = replaceFilePathName(mCurrentPath);
		mStorageName.setText(showName);
		ArrayList<String> items = new ArrayList<String>();
		pathlist = new ArrayList<String>();
		// Inserting at index 0 reverses mData while keeping items and pathlist index-aligned. For
		// mData [native, external, otg], the rows read otg, external, native.
		for (int i = 0; i < mData.size(); i++) {
			HomeListItem item = mData.get(i);
			items.add(0, item.getText());
			pathlist.add(0, item.getMountPath());
		}

		if (mPathAdapter != null) {
			mPathAdapter = null;
		}
		mPathAdapter = new PathAdapter(mContext, pathlist, items);
		mPathLv.setAdapter(mPathAdapter);
	}

	/**
	 * list the visible sub folders of filepath
	 * @param filepath
	 */
	private void getFileDir(String filepath) {
		// listFiles returns null for a path that is not a readable directory, which gives an empty
		// list. Inserting at the front reverses the order that listFiles returned.
		ArrayList<String> items = new ArrayList<String>();
		pathlist = new ArrayList<String>();
		File sfile = new File(filepath);
		File[] files = sfile.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory() && !file.isHidden()) {
					// under /mnt only the sdcard folders are shown
					if (!filepath.equals("/mnt") || file.getName().startsWith("sdcard")) {
						items.add(0, file.getName());
						pathlist.add(0, file.getPath());
					}
				}
			}
		}
		updateButton(true);
		// Outside a root, back goes to the parent. At a root, mUpPath is the root itself, and the
		// back icon stays only when more than one storage exists so the storage list can be
		// reached. Add-folder is always shown.
		if (!isRootPath(filepath)) {
			mUpPath = sfile.getParent();
		} else {
			if (storageCount() > 1) {
				updateButton(true);
			} else {
				updateButton(false);
			}
			mAddFolderIv.setVisibility(View.VISIBLE);
			mUpPath = filepath;
		}
		if (mPathAdapter != null) {
			mPathAdapter = null;
		}
		mPathAdapter = new PathAdapter(mContext, pathlist, items);
		mPathLv.setAdapter(mPathAdapter);
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener  = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The guard ignores a click whose position is past the current pathlist, for example
			// after the list was rebuilt. mCurrentPath and the title are updated before the
			// directory check, so a non-directory entry changes the selection without relisting.
			if (pathlist.size() != 0 && position < pathlist.size()) {
				String filePath = pathlist.get(position);
				String showPath = replaceFilePathName(filePath);
				mStorageName.setText(showPath);
				mCurrentPath = filePath;
				File f = new File(filePath);
				if (f.isDirectory()){
					getFileDir(filePath);
				}
			}	
		}
	};
	
	/**
	 * @param filePath
	 * @return if is rootPath return true,or return false;
	 */
	private boolean isRootPath(String filePath) {
		// Exact string equality is used, so a root written with a trailing '/' does not count as a
		// root.
		return filePath.equals(FileGlobal.sROOTFOLDER)
				|| filePath.equals(FileGlobal.sROOTFOLDER2)
				|| filePath.equals(FileGlobal.sROOTOTGPATH)
				|| filePath.equals(FileGlobal.sROOTOTGPATH2);
	}
	
	/**
	 * pathList and items are parallel lists, so each row shows items at the same index as its
	 * path. getItem and getItemId return fixed values, and click handling looks up pathlist
	 * directly instead.
	 */
	private class PathAdapter extends BaseAdapter {
		private Context context;
		private List<String> pathList;
		private List<String> items;

		public PathAdapter(Context context, List<String> pathList,
				List<String> items) {
			this.context = context;
			this.pathList = pathList;
			this.items = items;
		}

		public int getCount() {
			return pathList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Recycled rows reuse the ViewHolder stored in the view's tag, so findViewById runs only
		 * when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.path_item, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.imageView1);
				holder.tv = (TextView) convertView.findViewById(R.id.textView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv.setText(items.get(position));
			return convertView;
		}

		public class ViewHolder {
			ImageView icon;
			TextView tv;
		}
	}
	
	/**
	 * <p>instration:get NewFile dialog,show create file dialog</p>
	 */
	public void NewFilePrepare() {
		View dialogview = LayoutInflater.from(mContext).inflate(
				R.layout.dialog, null);
		TextView TextView_PROM = (TextView) dialogview
				.findViewById(R.id.TextView_PROM);

		TextView_PROM
				.setText(mContext.getResources().getString(
						R.string.File_PleaseInputFT));
		mEditText = (EditText) dialogview
				.findViewById(R.id.EditText_PROM);
		mEditText.setHint(R.string.File_newFolderTitle);
		String FileText = mContext.getResources().getString(
				R.string.File_newFolder);
		mEditText.setText(FileText);
		// The default name is fully selected so that typing replaces it.
		mEditText.setSelection(0, FileText.length());
		mEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView arg0, int arg1,
							KeyEvent arg2) {
						boolean bResult = false;
						// Handles either the IME Done action or an Enter key-down event. arg2 is
						// checked for null before its key code is read.
						if ((arg1 == EditorInfo.IME_ACTION_DONE | (arg2 != null
								&& arg2.getKeyCode() == KeyEvent.KEYCODE_ENTER && arg2
								.getAction() == KeyEvent.ACTION_DOWN))) {
							bResult = disposeNewFileOk();
							// After a successful create, the name dialog is closed, the picker
							// reopens at mCurrentPath (the parent of the new folder, not the
							// folder itself) and the host is told to refresh. The keyboard is
							// hidden and the event consumed whether or not creation worked.
							if (bResult) {
								if(mNewFolderDialog != null){
									mNewFolderDialog.finish();
								}
								showDialogChoice(mCurrentPath,titleId);
								mFilePathInterface.refreshFiles();
									
							}
							Util.hideInputKeyboard(mContext);
							return true;
						} else {
							return false;
						}
						
					}
				});
		Util.showInputMethod(mContext, mHandler, mEditText);
		
		showAlertDiagCom(R.string.File_newFolder, 0,
				android.R.string.ok, android.R.string.cancel, dialogview,
				newFileOkListener, newFileCancelListener);
	}
	
	/**
	 * <p>instration:showAlertDialogCom</p>
	 * @param title
	 * @param msg
	 * @param posBtn
	 * @param negBtn
	 * @param view
	 * @param posBtnListener
	 * @param negBtnListener
	 */
	private void showAlertDiagCom(int title, int msg, int posBtn, int negBtn,
			View view, DialogInterface.OnClickListener posBtnListener,
			DialogInterface.OnClickListener negBtnListener) {
		// Any earlier name dialog is finished first, so only one is open at a time.
		if(mNewFolderDialog != null){
			mNewFolderDialog.finish();
		}
		
		mNewFolderDialog = new AlertDiagCom(mContext);
		mNewFolderDialog.setInfo(title, msg, posBtn, negBtn);
		mNewFolderDialog.setView(view);
		mNewFolderDialog.setBtn(posBtnListener, negBtnListener);
		mNewFolderDialog.show();
	}

	/**
	 * <p>instration:cancel new folder, show the path dialog again</p>
	 */
	private DialogInterface.OnClickListener newFileCancelListener = new DialogInterface.OnClickListener() {
		// The picker was finished when the name dialog opened, so cancelling rebuilds it at the
		// same folder.
		public void onClick(DialogInterface dialog, int which) {
			showDialogChoice(mCurrentPath,titleId);
		}
	};

	/**
	 * <p>instration:DisposeNewFileOk</p>
	 * @return
	 */
	private boolean disposeNewFileOk() {
		// Returns true only when a folder was actually created. Each failure shows exactly one
		// toast: an empty name after trimming, a name too long, invalid characters, a name that
		// already exists, or a failed create (File_newfolderFail).
		boolean bResult = false;
		int resultId = R.string.File_newfolderFail;
		String NewDirName = mEditText.getText().toString().trim();
		if (TextUtils.isEmpty(NewDirName)) {
			String Toast = mContext.getResources().getString(R.string.DirName_empty);
			Util.ToastFactory.getToast(mContext, Toast);
		} else {
			byte bytes[] = NewDirName.getBytes();
			int llen = bytes.length;

			// The limit counts bytes in the default charset (UTF-8 on Android), not characters.
			// For example, 85 three-byte CJK characters make 255 bytes and pass, while 86 make 258
			// and are rejected.
			if (llen > 255) {
				Util.ToastFactory.getToast(
						mContext, R.string.File_NameTooLong);
			} else {
				boolean bIsCorrectValue = FileStr.isCorrectPath(NewDirName);
				if (bIsCorrectValue == false) {
					String error = mContext
							.getResources()
							.getString(R.string.File_NameError) + "(\\:*?\"<>|/)";
					Util.ToastFactory.getToast(mContext, error);
				} else {
					String sNewFolder = mCurrentPath + "/" + NewDirName;
					FileOperationModel fileOperationModel=new FileOperationModel(mContext);

					if(fileOperationModel.isExists(sNewFolder)){
						
						resultId = R.string.File_file_name_exist;
						
					}else{
					
					if (bIsCorrectValue == true && llen <= 255
							&& FileOperation.newDir(sNewFolder,mContext)) {
						resultId = R.string.File_newfolderOk;
						// The listing is rebuilt on the current folder so that the new folder
						// appears.
						getFileDir(mCurrentPath);
						bResult = true;
					}
					}
					
					Util.ToastFactory.getToast(mContext, resultId);
				}
			}
		}
		return bResult;
	}
	
	private DialogInterface.OnClickListener newFileOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Same success path as the keyboard handler: the picker reopens at the parent folder
			// and the host refreshes. The result is also passed to Util.setDialogDismiss with this
			// dialog.
			boolean bResult = disposeNewFileOk();

			Util.setDialogDismiss(dialog, bResult);
			if (bResult) {
				
				showDialogChoice(mCurrentPath,titleId);
				mFilePathInterface.refreshFiles();
				
			}

		}
	};
	
	/**
	 * CallBackPath receives the folder shown when OK is pressed. refreshFiles is called after each
	 * successful folder creation.
	 */
	public interface FilePathInterface{
		void CallBackPath(String resutltPath);
		void refreshFiles();
	}
	
}
