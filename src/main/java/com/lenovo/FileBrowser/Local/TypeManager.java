/*
 * Filters a list of file entries by a type chosen from a submenu and by the search text, then
 * hands the result to a listener. initDialog picks the label set for the current mode and fills
 * the submenu. A label click records its index and calls dispatchSelType, which may show a
 * blocking progress dialog and then starts FBGenerateInfoThread. That thread builds the filtered
 * list in generateResultList and posts a message; the handler closes the dialog, passes
 * mResultList to OnTypeClick and hides the keyboard. setSrcList and initDialog must run before any
 * label is clicked, because the filter reads mSrcList and mCurrentType.
 */
package com.lenovo.FileBrowser.Local;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.SearchView;

import com.lenovo.FileBrowser.R;
import com.lenovo.common.util.FileBrowserIcon;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TypeManager {

    CharSequence typeAll = null;
    CharSequence typeOther = null;
    CharSequence typeDir = null;
    CharSequence typeFile = null;

    /**
     * Both extension-list builders expand a label that stands for two extensions through these
     * arrays, for example DOC into doc and docx.
     */
    String[] docExt = {"doc", "docx"};
    String[] pptExt = {"ppt", "pptx"};
    String[] xlsExt = {"xls", "xlsx"};
    String[] rmExt = {"rm", "rmvb"};
    String[] jpgExt = {"jpg", "jpeg"};

    /**
     * Labels of the current mode's submenu. Index 0 is always typeAll, and in every set except the
     * app and card ones the last entry is typeOther. checkIndex points into this array and is read
     * by the filter thread.
     */
    private CharSequence[] mCurrentType = null;
    private int checkIndex = 0;

    FileGlobal.fTypeMode mTypeMode = FileGlobal.fTypeMode.FB_CARD;

    private Context mContext = null;
    private List<ListItem> mSrcList;
    private List<ListItem> mResultList;
    private SearchView mSearchView;

    /**
     * Finds the clicked title among the labels by equality; if none matches, checkIndex keeps its
     * previous value. Returning false leaves the click unconsumed, so other menu handlers can
     * still see it.
     */
    private MenuItem.OnMenuItemClickListener mMenuItemListener
            = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem menu) {
            for (int i = 0; i < mCurrentType.length; i++) {
                if (mCurrentType[i].equals(menu.getTitle())) {
                    checkIndex = i;
                    break;
                }
            }
            bIsSelType = true;
            dispatchSelType();
            return false;
        }
    };
    private boolean bIsSelType = false;
    // 获取信息时的进度条
    private ProgressDialog mProgressDialog = null;
    // 该变量在设置列表时初始设置为false
    // 当调用 loadAllApkInfomation 时， 初始设置为true
    private boolean bGetApkInfo = false;

    private OnTypeClickListener mOnTypeClickListener;

    public interface OnTypeClickListener {
        void OnTypeClick(List<ListItem> list);
    }

    /**
     * frag must implement OnTypeClickListener, or the cast throws ClassCastException. The Handler
     * binds to the looper of the constructing thread, so this must run on a thread with a looper,
     * normally the UI thread. The result callback then arrives on that thread.
     */
    public TypeManager(Context context, Object frag) {
        mContext = context;
        mOnTypeClickListener = ((OnTypeClickListener) frag);
        mResultList = new ArrayList<ListItem>();

        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                String info = b.getString("update_generationinfoover");
                // Only the completion message from FBGenerateInfoThread carries this key; its
                // empty value still passes the null check.
                if (info != null) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    if (mOnTypeClickListener != null) {
                        mOnTypeClickListener.OnTypeClick(mResultList);
                    }
                    Util.hideInputKeyboard(mContext);
                }
            }
        };
    }

    /**
     * The search view's query text narrows the filtered list beyond the type choice.
     */
    public TypeManager(Context context, Object frag, SearchView searchView) {
        this(context, frag);
        mSearchView = searchView;
    }

    public List<ListItem> getSrcList() {
        return mSrcList;
    }

    public void setSrcList(List<ListItem> srcList) {
        mSrcList = srcList;
        // Resets the selection to typeAll at index 0 for the new list.
        checkIndex = 0;
        //设置列表时必须设置为false
        bGetApkInfo = false;
    }

    public void setMode(FileGlobal.fTypeMode mode) {
        mTypeMode = mode;
    }

    public void initDialog(FileGlobal.fTypeMode mode, MenuItem menu) {
        typeAll = mContext.getString(R.string.File_TypeAll);
        typeOther = mContext.getString(R.string.File_TypeOther);
        typeDir = mContext.getString(R.string.File_TypeDir);
        typeFile = mContext.getString(R.string.File_TypeFile);

        CharSequence[] typeDoc = {
                typeAll, "DOC", "PPT", "XLS", "PDF", "TXT",
                typeOther};
        CharSequence[] typeMusic = {
                typeAll, "MP3", "WMA", "WAV", "OGG", "MID", "AMR",
                typeOther};
        CharSequence[] typeVideo = {
                typeAll, "MP4", "AVI", "3GP", "WMV", "MPEG", "MOV",
                typeOther};
        CharSequence[] typePicture = {
                typeAll, "JPEG", "PNG", "BMP", "GIF",
                typeOther};
        CharSequence[] typeCompression = {
                typeAll, "ZIP", "RAR", "7Z", "JAR", "TAR",
                typeOther};
        // The app labels are ordered so that indices 1 to 4 match the checks in bIsSelTypeApkFile.
        CharSequence[] typeApk = {
                typeAll,
                mContext.getString(R.string.File_AppCanUpdate),
                mContext.getString(R.string.File_AppNoInstall),
                mContext.getString(R.string.File_AppInstalled),
                mContext.getString(R.string.File_AppOldVersion)};

        CharSequence[] typeCard = {
                typeAll, typeDir, typeFile};

        // Card modes share the All, directory and file set. FB_APP gets install-state labels
        // instead of extensions.
        mTypeMode = mode;
        mCurrentType = null;
        switch (mTypeMode) {
            case FB_CARD:
            case FB_CARD2:
            case FB_OTG1:
                mCurrentType = typeCard;
                break;
            case FB_MUSIC:
                mCurrentType = typeMusic;
                break;
            case FB_VIDEO:
                mCurrentType = typeVideo;
                break;
            case FB_IMAGE:
                mCurrentType = typePicture;
                break;
            case FB_DOC:
                mCurrentType = typeDoc;
                break;
            case FB_COMPRESS:
                mCurrentType = typeCompression;
                break;
            case FB_APP:
                mCurrentType = typeApk;
                break;
            default:
                break;
        }

        if (menu != null) {
            SubMenu sub = menu.getSubMenu();
            if (sub != null) {
                // Clearing first keeps labels from an earlier mode out of the submenu; every item
                // shares mMenuItemListener.
                sub.clear();
                for (int i = 0; i < mCurrentType.length; i++) {
                    sub.add(mCurrentType[i]).setOnMenuItemClickListener
                            (mMenuItemListener);
                }
            }
        }
    }

    private void dispatchSelType() {
        bIsSelType = false;
        // A blocking, non-cancelable dialog is shown for lists over 1500 items, or in app mode for
        // lists over 50 items while apk info is not yet flagged as loaded. Example: 60 items in
        // FB_APP right after setSrcList show the dialog; once a non-All app filter has run, the
        // flag is set and 60 items no longer do.
        if ((mSrcList.size() > 1500) ||
                ((bGetApkInfo == false) && (mSrcList.size() > 50)
                        && (mTypeMode.ordinal() == FileGlobal.fTypeMode.FB_APP.ordinal()))) {
            // Any dialog still open is dismissed first, so only one exists at a time.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mProgressDialog = ProgressDialog.show(mContext, "",
                    mContext.getString(R.string.File_Loading), true, false);
        }
        // The filter runs off the calling thread, and mHandler reports back when it finishes.
        new FBGenerateInfoThread().start();
    }

    /**
     * Runs on FBGenerateInfoThread. It builds the filtered list locally and only then swaps it
     * into mResultList, so the handler always passes on a complete list.
     */
    void generateResultList() {
        // checkIndex stays within mCurrentType as long as it comes from the click listener or from
        // setSrcList's reset.
        String selTypeExt = mCurrentType[checkIndex].toString();
        String[] selTypeExtArray = null;
        String keyword = "";

        if (mSearchView != null) {
            keyword = mSearchView.getQuery().toString();
        }
        List<ListItem> resultList = new ArrayList<ListItem>();

        // Any label other than typeAll first becomes an array of extensions, or in sdcard mode the
        // label itself.
        if (selTypeExt != null && !selTypeExt.equals(typeAll)) {
            if (!selTypeExt.equals(typeOther)) {
                selTypeExtArray = generateNorOtherExtList(selTypeExt);
            } else {
                selTypeExtArray = generateOtherExtList();
            }

            String filePath;
            ListItem oldItem;
            for (int i = 0, srcListSize = mSrcList.size(); i < srcListSize; i++) {
                oldItem = mSrcList.get(i);
                filePath = oldItem.getCompleteText();
                // In sdcard mode the first array entry holds the chosen label, so choosing typeDir
                // drops non-directories and choosing typeFile drops directories.
                if (Util.isInSdcardMode(mTypeMode)) {
                    // 按目录/文件过滤
                    if (((selTypeExtArray[0].compareTo(typeDir.toString()) == 0)
                            && (oldItem.getIsDir() == false))
                            ||
                            ((selTypeExtArray[0].compareTo(typeFile.toString()) == 0)
                                    && (oldItem.getIsDir() == true))) {
                        continue;
                    }
                } else if (mTypeMode == FileGlobal.fTypeMode.FB_APP) {
                    // apk file
                    if (bIsSelTypeApkFile(filePath) == false) {
                        continue;
                    }
                } else if (selTypeExt.equals(typeOther)) {
                    // typeOther keeps only paths whose extension belongs to none of the listed
                    // types.
                    if (FileStr.isFileType(filePath, selTypeExtArray)) {
                        continue;
                    }
                } else {
                    if (FileStr.isFileType(filePath, selTypeExtArray) == false) {
                        continue;
                    }
                }

                String text = oldItem.getText();
                // The keyword match is a case-sensitive substring test on the display text. An
                // empty query keeps every item that passed the type test.
                if (TextUtils.isEmpty(keyword)
                        || (!TextUtils.isEmpty(text)
                        && text.contains(keyword))) {
                    resultList.add(oldItem);
                }
            }
        } else {
            // typeAll skips the type tests and applies only the keyword filter.
            for (int i = 0, srcListSize = mSrcList.size(); i < srcListSize; i++) {
                ListItem oldItem = mSrcList.get(i);
                String text = oldItem.getText();
                if (TextUtils.isEmpty(keyword)
                        || (!TextUtils.isEmpty(text)
                        && text.contains(keyword))) {
                    resultList.add(oldItem);
                }
            }
        }
        mResultList = resultList;
    }

    /**
     * Maps checkIndex to an install state by comparing the apk's version code with the installed
     * one from FileGlobal.mFBINSTALLAPPINFO: 1 means newer than installed, 3 equal, 4 older and 2
     * not installed. Example: apk version 12 with installed "10" matches only index 1. A null app
     * state always yields false.
     */
    private boolean bIsSelTypeApkFile(String strFullFilePath) {
        boolean bResult = false;

        if (mTypeMode == FileGlobal.fTypeMode.FB_APP) {
            FileBrowserIcon.AppStateInfo appStateInfo = FileBrowserIcon.getInstance(mContext)
                    .getAppState(strFullFilePath);

            if (appStateInfo != null) {
                int currentVersionCode = appStateInfo.versionCode;
                String packageName = appStateInfo.packageName;
                int installVersionCode = 0;
                if (FileGlobal.mFBINSTALLAPPINFO != null) {
                    HashMap<String, String> hmAppVersion =
                            FileGlobal.mFBINSTALLAPPINFO.getInstallAppMap();
                    String versionCode = hmAppVersion.get(packageName);
                    if (!TextUtils.isEmpty(versionCode)) {
                        installVersionCode = Integer.valueOf(versionCode);
                    }
                }

                // If either code is zero or below, the package counts as not installed, so only
                // index 2 can match.
                if ((installVersionCode > 0) && (currentVersionCode > 0)) {
                    if ((currentVersionCode > installVersionCode) &&
                            (checkIndex == 1)) {
                        bResult = true;
                    } else if ((currentVersionCode == installVersionCode) &&
                            (checkIndex == 3)) {
                        bResult = true;
                    } else if ((currentVersionCode < installVersionCode) &&
                            (checkIndex == 4)) {
                        bResult = true;
                    }
                } else {
                    // 尚未安装
                    if (checkIndex == 2) {
                        bResult = true;
                    }
                }
            }
        }

        return bResult;
    }

    /**
     * Turns one label into the extensions it stands for. Paired labels expand through the ext
     * arrays, and other labels are lowercased, for example PDF to pdf. Sdcard modes keep the label
     * unchanged for the directory and file test. FB_APP returns null after flagging apk info as
     * loaded, because its filter uses checkIndex instead.
     */
    private String[] generateNorOtherExtList(String selTypeExt) {
        String[] selTypeExtArray = null;
        if (mTypeMode == FileGlobal.fTypeMode.FB_DOC) {
            if (selTypeExt.compareTo("DOC") == 0) {
                selTypeExtArray = new String[]{
                        docExt[0], docExt[1]};
            } else if (selTypeExt.compareTo("XLS") == 0) {
                selTypeExtArray = new String[]{
                        xlsExt[0], xlsExt[1]};
            } else if (selTypeExt.compareTo("PPT") == 0) {
                selTypeExtArray = new String[]{
                        pptExt[0], pptExt[1]};
            } else {
                selTypeExtArray = new String[]{selTypeExt.toLowerCase()};
            }
        } else if (mTypeMode == FileGlobal.fTypeMode.FB_VIDEO) {
            if (selTypeExt.compareTo("RMVB") == 0) {
                selTypeExtArray = new String[]{
                        rmExt[0], rmExt[1]};
            } else {
                selTypeExtArray = new String[]{selTypeExt.toLowerCase()};
            }
        } else if (mTypeMode == FileGlobal.fTypeMode.FB_IMAGE) {
            if (selTypeExt.compareTo("JPEG") == 0) {
                selTypeExtArray = new String[]{
                        jpgExt[0], jpgExt[1]};
            } else {
                selTypeExtArray = new String[]{selTypeExt.toLowerCase()};
            }
        } else if (Util.isInSdcardMode(mTypeMode)) {
            selTypeExtArray = new String[]{
                    selTypeExt};
        } else if (mTypeMode == FileGlobal.fTypeMode.FB_APP) {
            loadAllApkInfomation();
        } else {
            selTypeExtArray = new String[]{selTypeExt.toLowerCase()};
        }

        return selTypeExtArray;
    }

    // 标记Apk软件信息已加载
    private void loadAllApkInfomation() {
        try {
            if (mSrcList == null) {
                return;
            }

            // 已经加载的话，直接返回
            if (bGetApkInfo) {
                return;
            }
        } catch (Exception exception) {
        }

        // Reached only when mSrcList is non-null and the flag was false. Setting bGetApkInfo turns
        // off dispatchSelType's 50-item app threshold until setSrcList clears it.
        if (bGetApkInfo == false) {
            // 没有加载过，默认加载了，方便下次判断
            bGetApkInfo = true;
        }
    }

    /**
     * Collects the extensions of every label between typeAll and typeOther, so typeOther can
     * exclude them. length skips those two ends, and extLength adds one slot for each label that
     * expands to two extensions. Example in FB_DOC: 7 labels give length 5 and extLength 8, filled
     * as doc, docx, ppt, pptx, xls, xlsx, pdf, txt.
     */
    private String[] generateOtherExtList() {
        String[] selTypeExtArray = null;
        int length = mCurrentType.length - 2;
        int extLength = length;

        if (mTypeMode == FileGlobal.fTypeMode.FB_DOC) {
            extLength += 3;
        } else if (mTypeMode == FileGlobal.fTypeMode.FB_VIDEO) {
            extLength += 1;
        } else if (mTypeMode == FileGlobal.fTypeMode.FB_IMAGE) {
            extLength += 1;
        }

        if (length > 0) {
            selTypeExtArray = new String[extLength];

            int j = 0;
            // i + 1 skips typeAll at index 0. j advances on its own because a paired label writes
            // two entries.
            for (int i = 0; i < length; i++) {
                boolean hasAdd = false;
                if (mTypeMode == FileGlobal.fTypeMode.FB_DOC) {
                    if (mCurrentType[i + 1].toString().compareTo("DOC") == 0) {
                        hasAdd = true;
                        selTypeExtArray[j] = docExt[0];
                        ++j;
                        selTypeExtArray[j] = docExt[1];
                        ++j;
                    } else if (mCurrentType[i + 1].toString().compareTo("XLS") == 0) {
                        hasAdd = true;
                        selTypeExtArray[j] = xlsExt[0];
                        ++j;
                        selTypeExtArray[j] = xlsExt[1];
                        ++j;
                    } else if (mCurrentType[i + 1].toString().compareTo("PPT") == 0) {
                        hasAdd = true;
                        selTypeExtArray[j] = pptExt[0];
                        ++j;
                        selTypeExtArray[j] = pptExt[1];
                        ++j;
                    }
                } else if (mTypeMode == FileGlobal.fTypeMode.FB_VIDEO) {
                    if (mCurrentType[i + 1].toString().compareTo("RMVB") == 0) {
                        hasAdd = true;
                        selTypeExtArray[j] = rmExt[0];
                        j++;
                        selTypeExtArray[j] = rmExt[1];
                        j++;
                    }
                } else if (mTypeMode == FileGlobal.fTypeMode.FB_IMAGE) {
                    if (mCurrentType[i + 1].toString().compareTo("JPEG") == 0) {
                        hasAdd = true;
                        selTypeExtArray[j] = jpgExt[0];
                        j++;
                        selTypeExtArray[j] = jpgExt[1];
                        j++;
                    }
                }

                if (!hasAdd) {
                    selTypeExtArray[j++] = mCurrentType[i + 1].toString()
                            .toLowerCase();
                }
            }
        }

        return selTypeExtArray;
    }

    /**
     * Runs generateResultList in the background, then posts a message with the completion key to
     * mHandler, which handles it on the constructing thread.
     */
    public class FBGenerateInfoThread extends Thread {
        public void run() {
            super.run();

            generateResultList();

            Bundle bundle = new Bundle();
            bundle.putString("update_generationinfoover", "");
            Message message = mHandler.obtainMessage();
            message.setData(bundle);
            mHandler.sendMessage(message);
        }

        @Override
        public void start() {
            super.start();
        }
    }

    /**
     * Created in the constructor and used by FBGenerateInfoThread to get back to the constructing
     * thread's looper.
     */
    private Handler mHandler;

}
