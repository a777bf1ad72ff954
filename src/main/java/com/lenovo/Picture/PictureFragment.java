/*
 * Shows a full-screen pager over the shared static PictureUtil.imageFileList, with a header and
 * footer toolbar that a tap toggles and that hides itself, and footer actions to send, delete, set
 * as wallpaper or start a slideshow for the current image. mSelPos links these parts: page
 * changes, taps and deletes update it, and each action runs on a one-item selection built from it.
 * Background work (the delete worker and the wallpaper thread) reports back to mHandler through
 * Bundle keys; the handler closes dialogs and rebuilds the pager from the shared list, and
 * finishes the activity once that list is empty. USB images are copied to a local cache before
 * they are shown, and sending and wallpaper use that cached copy.
 */
package com.lenovo.Picture;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.FileBrowser.FileHintForSdRootSelect;
import com.lenovo.FileBrowser.R;
import com.lenovo.common.models.FileOperationModel;
import com.lenovo.common.ui.AlertDiagCom;
import com.lenovo.common.ui.ProgressDiag;
import com.lenovo.common.util.AnimationController;
import com.lenovo.common.util.FBProgressDialog;
import com.lenovo.common.util.FBProgressWorker;
import com.lenovo.common.util.FileDeleteWorker;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.FileUtil;
import com.lenovo.common.util.ListItem;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.Util;
import com.lenovo.otg.impl.OtgManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureFragment extends Fragment{

    /**
     * Bundle key under which onSaveInstanceState stores the pager's lock state and onCreateView
     * reads it back.
     */
    private static final String ISLOCKED_ARG = "isLocked";

    public Activity mActivity = null;
    private View mHeadView = null;
    private View mFootView = null;
    private ImageView mImageViewBack = null;
    private TextView mTextViewTitle = null;
    private TextView mTextViewNum = null;
    private ViewPager mViewPager = null;
    private SamplePagerAdapter mSamplePagerAdapter = null;
    /**
     * Index of the current image in PictureUtil.imageFileList. deleteItemFromList can set it to -1
     * once the list is empty, so readers check its range.
     */
    private int mSelPos = 0;
    /**
     * Whether the header and footer are visible. It starts false, so the first tap on a photo
     * shows them.
     */
    private boolean mToolbarShow = false;
    /**
     * Read from the launching intent. When false, the delete menu is hidden and disabled in
     * onViewCreated and again in showFileList.
     */
    private boolean bIsCanDel = true;
    private boolean bIsActionView = false;
    private Uri mBaseUri = null;
    /**
     * Request code for the document-tree picker; onActivityResult checks the chosen tree under
     * this code.
     */
    private static final int DIRECTORY_CHOOSE_REQ_CODE = 89;
    /**
     * Holds only the current image (see prepareSelList). It is passed as-is to the delete worker
     * and read by send and wallpaper.
     */
    public List<ListItem> mSelFileList = new ArrayList<ListItem>();
    private LinearLayout mMenuWallpaper;
    private LinearLayout mMenuDelete;
    private LinearLayout mMenuSend;
    private LinearLayout mMenuSliderView;
    private ProgressDiag mProDiag;
    private ProgressDialog mProgressDialog = null;
    /**
     * Original positions of every image deleted in this fragment's lifetime. It is never cleared,
     * so each delete's result intent reports all earlier deletes as well.
     */
    private ArrayList<Integer> mOriginalPositions = new ArrayList<>();
    /**
     * Time of the last accepted menu click in milliseconds, or 0 after a click was dropped, which
     * lets the next click through.
     */
    private long firstClick;
    /**
     * Running progress workers. Cancel acts on the first entry, and each update_over message
     * removes the last entry.
     */
    private List<FBProgressWorker> mComplexOperationList = new ArrayList<FBProgressWorker>();
    private FileDeleteWorker mFileDeleteWorker;
    private FileHintForSdRootSelect mFileHintForSdRootSelect;

    /**
     * For view intents, records the intent's data URI and finishes the activity at once when no
     * URI was supplied.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        if(mActivity.getIntent().getAction()== Intent.ACTION_VIEW)
        {
            bIsActionView = true;
            mBaseUri = mActivity.getIntent().getData();
            if (null==mBaseUri)
            {
                mActivity.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout and, on re-creation, restores the lock flag saved by onSaveInstanceState
     * onto the new pager before it is shown.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.picture_fragment, null);
        if (null!=savedInstanceState) {
            boolean isLocked = savedInstanceState.getBoolean(ISLOCKED_ARG, false);
            HackyViewPager pager = (HackyViewPager) view.findViewById(R.id.pic_pager);
            if (pager != null) {
                pager.setLocked(isLocked);
            }
        }
        return view;
    }

    /**
     * Reads the start position and delete permission from the intent, binds the pager to the
     * shared image list, then wires the toolbar views and menu buttons. The integer tag on each
     * menu layout is the key that menuCommonListener switches on.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        Intent intent = mActivity.getIntent();
        mSelPos = intent.getIntExtra("image_sel_pos", 0);
        bIsCanDel = intent.getBooleanExtra("image_can_delete", true);
        mViewPager = (HackyViewPager) view.findViewById(R.id.pic_pager);
        mSamplePagerAdapter = new SamplePagerAdapter();
        mSamplePagerAdapter.setData(PictureUtil.imageFileList);
        mSamplePagerAdapter.setOnPhotoViewItemClickListener(mOnPhotoViewItemClickListener);
        mViewPager.setAdapter(mSamplePagerAdapter);
        // Jumps to the requested start page; out-of-range positions are ignored, which leaves the
        // pager on page 0.
        setCurrentItem(mSelPos);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                mSelPos = position;
                updateImageInfo();
                setCurrentItem(mSelPos);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mHeadView = view.findViewById(R.id.imageview_headview);
        mFootView = view.findViewById(R.id.imageview_optionmenu);
        mTextViewTitle = (TextView) view.findViewById(R.id.imageview_title);
        mTextViewNum = (TextView) view.findViewById(R.id.imageview_num);
        mImageViewBack = (ImageView) view.findViewById(R.id.imageview_back);
        mImageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        mMenuWallpaper = (LinearLayout)view.findViewById(R.id.imageview_menu_wallpaper);
        mMenuWallpaper.setTag(Integer.valueOf(18));
        mMenuWallpaper.setOnClickListener(menuCommonListener);
        mMenuDelete = (LinearLayout) view.findViewById(R.id.imageview_menu_delete);
        mMenuDelete.setTag(Integer.valueOf(8));
        mMenuDelete.setOnClickListener(menuCommonListener);
        mMenuDelete.setEnabled(bIsCanDel);
        mMenuDelete.setVisibility(bIsCanDel ? View.VISIBLE : View.GONE);
        mMenuSend = (LinearLayout) view.findViewById(R.id.imageview_menu_send);
        mMenuSend.setTag(Integer.valueOf(12));
        mMenuSend.setOnClickListener(menuCommonListener);
        mMenuSliderView= (LinearLayout) view.findViewById(R.id.imageview_menu_slideview);
        mMenuSliderView.setTag(Integer.valueOf(19));
        mMenuSliderView.setOnClickListener(menuCommonListener);
        // A slideshow needs at least two images, so its button is hidden for a list of zero or
        // one.
        if(PictureUtil.imageFileList.size() <= 1){
            mMenuSliderView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the message's Bundle keys in a fixed order and handles only the first one present, so
     * each sender puts a single key. The update_max and update_value values must be decimal long
     * strings, or Long.parseLong throws.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            String text = null;
            Bundle b = msg.getData();
            String temp = b.getString("update_msg");
            if(temp!=null)
            {
                // Unlike the other progress branches, this one does not check mProDiag for null,
                // so it relies on DeletePrepare having created the dialog.
                mProDiag.setProgressTitle(temp, 0);
            }
            else
            {
                temp = b.getString("copy_error");
                if(temp!=null)
                {
                    Util.ToastFactory.getToast(mActivity, R.string.File_PasteError);
                }
                else
                {
                    temp = b.getString("update_max");
                    if(temp!=null)
                    {
                        long value = Long.parseLong(temp);
                        if(mProDiag!=null)
                        {
                            mProDiag.setProgressMax(value);
                        }
                    }
                    else
                    {
                        temp = b.getString("update_value");
                        if(temp!=null)
                        {
                            long value = Long.parseLong(temp);
                            if(mProDiag!=null)
                            {
                                mProDiag.setProgressValue(value);
                            }
                        }
                        else
                        {
                            // update_over marks the end of a worker: it hides the progress,
                            // rebuilds the pager from the now-shorter shared list (finishing the
                            // activity if that list is empty), closes any spinner and removes the
                            // newest worker from the list.
                            text = b.getString("update_over");
                            if(null!=text)
                            {
                                LogUtils.d("FileBrowser", "handleMessage UPDATE_OVER");
                                if(mProDiag!=null)
                                {
                                    mProDiag.showProgress(false);
                                }
                                showFileList();
                                if(mProgressDialog != null)
                                {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }
                                if(mComplexOperationList.size()>0){
                                  mComplexOperationList.remove(mComplexOperationList.size() -1);
                                }
                            }
                            else
                            {
                                // Result of FBSetWWallpaperThread: "success" or anything else. The
                                // spinner started in setWallPaper is dismissed before the toast.
                                text = b.getString("set_wallpaper");
                                if(null!=text)
                                {
                                    if(mProgressDialog != null)
                                    {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                    // The toast reads as the success or failure word plus the
                                    // lower-cased wallpaper label; when Util.getLanguage("ru") is
                                    // true the label is dropped and only the word is shown.
                                    String strSuffix = " " + mActivity.getResources().getString(R.string.File_SetWallPaper).toLowerCase();
                                    if(Util.getLanguage("ru"))
                                    {
                                        strSuffix = "";
                                    }
                                    String strWallPaperInfo;
                                    if(text.equals("success"))
                                    {
                                        strWallPaperInfo = mActivity.getResources().getString(R.string.File_Success) + strSuffix;
                                    }
                                    else
                                    {
                                        strWallPaperInfo = mActivity.getResources().getString(R.string.File_Fail) + strSuffix;
                                    }
                                    Util.ToastFactory.getToast(mActivity, strWallPaperInfo);
                                }
                                else
                                {
                                    // Carries a new selected index as text; Integer.valueOf throws
                                    // if it is not numeric. The pager is then rebuilt at that
                                    // index.
                                    text = b.getString("update_imageview_list_over");
                                    if(null!=text)
                                    {
                                        int selpos = Integer.valueOf(text);
                                        if(mProgressDialog!=null)
                                        {
                                            mProgressDialog.dismiss();
                                            mProgressDialog = null;
                                        }
                                        mSelPos = selpos;
                                        showFileList();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the pager with a new adapter rather than notifying the old one, freeing the old
     * adapter's cache first, then returns to mSelPos. A null or empty shared list closes the
     * activity, which is how deleting the last image leaves the viewer.
     */
    private void showFileList() {
        if(null != PictureUtil.imageFileList&&PictureUtil.imageFileList.size()>0)
        {
            if(null != mSamplePagerAdapter)
            {
                mSamplePagerAdapter.freeCache();
                mSamplePagerAdapter = null;
            }
            mSamplePagerAdapter = new SamplePagerAdapter(getActivity());
            mSamplePagerAdapter.setData(PictureUtil.imageFileList);
            mSamplePagerAdapter.setOnPhotoViewItemClickListener(mOnPhotoViewItemClickListener);
            mViewPager.setAdapter(mSamplePagerAdapter);
            setCurrentItem(mSelPos);
            mMenuDelete.setEnabled(bIsCanDel);
            mMenuDelete.setVisibility(bIsCanDel ? View.VISIBLE : View.GONE);
        }
        else
        {
            mActivity.finish();
        }
    }


    /**
     * A tap on a photo makes that page current and flips toolbar visibility.
     */
    private SamplePagerAdapter.OnPhotoViewItemClickListener mOnPhotoViewItemClickListener =
            new SamplePagerAdapter.OnPhotoViewItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    mSelPos = position;
                    showToolbar(!mToolbarShow);
                }
            };


    /**
     * Builds the one-item selection every menu action uses. mSelPos must be a valid index here, or
     * get throws.
     */
    private void prepareSelList(){
        mSelFileList.clear();
        mSelFileList.add(PictureUtil.imageFileList.get(mSelPos));
    }

    /**
     * Dispatches footer buttons by their tag: 12 send, 8 delete, 18 wallpaper, 19 slideshow. Any
     * other tag does nothing.
     */
    private View.OnClickListener menuCommonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Ignore a second click within 200 ms
            if(firstClick != 0 && System.currentTimeMillis() - firstClick < 200)
            {
                // Resetting to 0 means only the click right after an accepted one is dropped; a
                // third quick click goes through.
                firstClick = 0;
                return;
            }
            firstClick = System.currentTimeMillis();
            if(v instanceof LinearLayout)
            {
                int buttonNum = (Integer) ((LinearLayout)v).getTag();
                prepareSelList();
                switch (buttonNum){
                    case 12:
                        prepareSend();
                        break;
                    case 8:
                        ListItem tmpListItem = null;
                        if (mSelFileList.size() > 0) {
                            tmpListItem = mSelFileList.get(0);
                        }
                        // Delete is allowed straight away for USB paths or writable paths.
                        // Otherwise the user is first sent to grant access through the
                        // document-tree picker, and must tap delete again afterwards.
                        if (tmpListItem != null) {
                            String filePath = tmpListItem.getCompleteText();
                            if (!OtgManager.isUsbFilePath(filePath)
                                    && !FileUtil.canWrite(filePath, mActivity)) {
                                hintForSdRootSelect();
                            } else {
                                deleteAsk();
                            }
                        }
                        break;
                    case 18:
                        setWallPaper();
                        break;
                    case 19:
                        startSliderView();
                        break;
                    default:
                        break;

                }
            }
        }

    };

    /**
     * Cancel from the progress dialog reaches only the first running worker in the list.
     */
    private ProgressDiag.onProgressCancel onProgressCancel = new ProgressDiag.onProgressCancel()
    {
        @Override
        public void onCancel() {
            if(null != mComplexOperationList && mComplexOperationList.size() > 0)
            {
                FBProgressWorker FBProgressWorker = mComplexOperationList.get(0);
                if(null != FBProgressWorker)
                {
                    FBProgressWorker.onCancel();
                }
            }
        }
    };

    /**
     * Order matters: the worker gets the selection and mHandler before it starts, so its progress
     * and update_over messages reach this fragment. The image is removed from the shared list
     * right after the worker starts, without waiting for the worker to finish. The activity result
     * then carries every original position deleted so far.
     */
    public void DeletePrepare(){
        mFileDeleteWorker = new FileDeleteWorker();
        mFileDeleteWorker.setWorkItems(mSelFileList);
        mFileDeleteWorker.attachHandler(mHandler);
        mComplexOperationList.add(mFileDeleteWorker);
        String title = getString(R.string.File_delete);
        mProDiag = new ProgressDiag(mActivity, title);
        mProDiag.setOnProgressCancel(onProgressCancel);
        mProDiag.showProgressDiag();
        FBProgressDialog pDialog = new FBProgressDialog(mActivity, mFileDeleteWorker);
        pDialog.start();
        // Removing the entry here means the update_over rebuild shows the next image, or finishes
        // the activity when none is left.
        deleteItemFromList();

        Intent intent=new Intent();
        intent.putIntegerArrayListExtra("delete_pic_pos_list",mOriginalPositions);
        mActivity.setResult(Activity.RESULT_OK,intent);
    }

    /**
     * Records the current image's original position, removes it from the shared list and moves
     * mSelPos back when it now points past the end. Example: three images with mSelPos 2 leave two
     * images and mSelPos 1; one image with mSelPos 0 leaves an empty list and mSelPos -1.
     */
    private void deleteItemFromList() {
        if (PictureUtil.imageFileList != null) {
            synchronized (PictureUtil.imageFileList) {
                if (mSelPos >= 0) {
                    mOriginalPositions.add(PictureUtil.imageFileList.get(mSelPos).getOriginalPos());
                    if (mSelPos < PictureUtil.imageFileList.size())
                        PictureUtil.imageFileList.remove(mSelPos);
                    if (mSelPos >= PictureUtil.imageFileList.size()) {
                        mSelPos = PictureUtil.imageFileList.size() - 1;
                    }
                }
            }
        }
    }

    /**
     * Confirming the delete dialog starts the whole delete flow; cancelling does nothing.
     */
    private DialogInterface.OnClickListener deleteOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DeletePrepare();
        }
    };

    private DialogInterface.OnClickListener deleteCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Shows the single-file delete confirmation with the platform OK and Cancel labels from Util.
     */
    private void deleteAsk() {
        AlertDiagCom myAlertDiagCom = new AlertDiagCom(mActivity);
        myAlertDiagCom.setInfo(R.string.File_deleteaskTitle, R.string.file_delete_ask_one, Util.getOkId(), Util.getCancelId());
        myAlertDiagCom.setBtn(deleteOkListener, deleteCancelListener);
        myAlertDiagCom.show();
    }

    /**
     * The hint dialog is created once and reused. Its callback opens the document-tree picker, and
     * a wrong pick in onActivityResult brings the hint back.
     */
    private void hintForSdRootSelect() {
        if (mFileHintForSdRootSelect == null) {
            mFileHintForSdRootSelect = new FileHintForSdRootSelect(mActivity);
            mFileHintForSdRootSelect.setFileHintInterface(new FileHintForSdRootSelect.FileHintInterface() {
                @Override
                public void CallBackHint() {
                    performDirectoryChoose();
                }
            });
        }
        mFileHintForSdRootSelect.showDialogChoice(R.string.sd_root_permission_tip1);
    }

    /**
     * Used to choose directory which to give permission.
     * */
    private void performDirectoryChoose() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, DIRECTORY_CHOOSE_REQ_CODE);
    }

    /**
     * The three request codes are handled separately. For 44, the overlay permission must be
     * granted before the hint window is added and the picker opened. For 45, any returned tree is
     * accepted. The picker's own code checks which tree was chosen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        switch (requestCode) {
            case 44:
                if (Settings.canDrawOverlays(mActivity)) {
                    mFileHintForSdRootSelect.addToWindow();
                    performDirectoryChoose();
                }
                break;
            case 45:
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = resultData.getData();
                    // For an accepted tree, only the read and write grant bits the picker returned
                    // are kept, and the permission is persisted so it outlasts this process.
                    Toast.makeText(mActivity, R.string.sd_root_permission_tip3, Toast.LENGTH_LONG).show();
                    int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    mActivity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                }
                break;
            // The hint window is removed whatever the result. A cancelled picker then does nothing
            // further.
            case DIRECTORY_CHOOSE_REQ_CODE:
                if (mFileHintForSdRootSelect != null) {
                    mFileHintForSdRootSelect.removeWindow();
                }
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = resultData.getData();
                    String path = treeUri.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        // Only the root of a non-primary volume is accepted. Example: "/tree/vol:"
                        // splits into one part (the trailing empty part is dropped) and is
                        // accepted, while "/tree/vol:DCIM" gives two parts and "/tree/primary:"
                        // contains "primary", and both reopen the hint.
                        String[] str = path.split(":");
                        if (!path.contains("primary") && (str == null || str.length <= 1)) {
                            Toast.makeText(mActivity, R.string.sd_root_permission_tip3, Toast.LENGTH_LONG).show();
                            int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            mActivity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                        } else {
                            hintForSdRootSelect();
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Tries three routes in turn: an activity that handles the custom wallpaper action, given the
     * file URI as a string extra "path"; then a "set as" chooser for ACTION_ATTACH_DATA; and only
     * if starting that chooser throws, setting the wallpaper in place from a background thread.
     */
    private void setWallPaper() {
        Intent wallPaperIntent = new Intent();
        final String WALL_PAPER_ACTION = "android.intent.action.ThirdWallpaperSupport";
        wallPaperIntent.setAction(WALL_PAPER_ACTION);
        String sPath;
        if (mSelFileList.size() > 0) {
            String filePath = mSelFileList.get(0).getCompleteText();
            // USB images are read from their local cached copy, which setCurrentItem filled in
            // when the page was shown.
            if (OtgManager.isUsbFilePath(filePath)) {
                filePath = mSelFileList.get(0).getOtgCachedPath();
            }
            sPath = filePath;
            if (mActivity.getPackageManager().resolveActivity(wallPaperIntent, 0) != null) {
                wallPaperIntent.putExtra("path", FileUtil.getUriToSend(sPath, mActivity).toString());
                mActivity.startActivity(wallPaperIntent);
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    Uri uri = FileUtil.getUriToSend(sPath, mActivity);
                    intent.setDataAndType(uri, "image/*");
                    // The receiving app gets temporary read access to the content URI, since it
                    // cannot open the file path itself.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("mimeType", intent.getType());
                    startActivity(Intent.createChooser(intent, mActivity.getString(R.string.wallpager_set_as)));
                } catch (Exception e) {
                    // inJustDecodeBounds reads only the image's width and height without
                    // allocating pixels, so oversized images are rejected cheaply. Example:
                    // 5000x3000 is refused because its width exceeds 4096.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(sPath, options);
                    if(options.outHeight > 4096 || options.outWidth > 4096){
                        Util.ToastFactory.getToast(mActivity, R.string.File_LargeImageToast);
                    }else {
                        // The thread posts "set_wallpaper" to mHandler when done, and that handler
                        // branch closes the spinner shown just below. Any earlier spinner is
                        // closed first so only one stays open.
                        FBSetWWallpaperThread myWallpaper = new FBSetWWallpaperThread(mActivity, mHandler, sPath);
                        myWallpaper.start();
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }

                        mProgressDialog = ProgressDialog.show(mActivity, "", getString(R.string.File_SetWallPapering), true, false);

                    }
                }
            }
        }
    }

    /**
     * Auto-hide task posted by showToolbar; it runs on mHandler.
     */
    Runnable runnable = new Runnable(){
        public void run(){
            showToolbar(false);
        }
    };

    /**
     * Any pending auto-hide is cancelled first, so each call restarts the timer. Nothing happens
     * when the state does not change. Showing refreshes the title and counter, fades both bars in
     * and schedules a hide after 5000 ms. Hiding only fades them out.
     */
    private void showToolbar(boolean show) {
        mHandler.removeCallbacks(runnable);
        if(mToolbarShow!= show){
            mToolbarShow = show;
            LogUtils.d("FileBrowser", "ImageViewFragment showToolbar mToolbarShow = " + mToolbarShow);
            if(show){
                updateImageInfo();
                AnimationController mAnimationController = new AnimationController();
                mAnimationController.fadeIn(mHeadView, PictureUtil.sTOOLBARANIMATIONDURATION, 0);
                mAnimationController.fadeIn(mFootView, PictureUtil.sTOOLBARANIMATIONDURATION, 0);
                mHandler.postDelayed(runnable, 5000);

            }else{
                AnimationController mAnimationController = new AnimationController();
                mAnimationController.fadeOut(mHeadView, PictureUtil.sTOOLBARANIMATIONDURATION, 0);
                mAnimationController.fadeOut(mFootView, PictureUtil.sTOOLBARANIMATIONDURATION, 0);
            }
        }
    }

    /**
     * Skips silently when mSelPos is out of range, for example -1 after the last delete.
     */
    private void updateImageInfo() {
        if(PictureUtil.imageFileList == null||mSelPos<0||mSelPos>=PictureUtil.imageFileList.size())
        {
            return;
        }
        ListItem listItem = PictureUtil.imageFileList.get(mSelPos);
        String imageTitle = FileStr.getFileNameNoExt(listItem.getText());
        if(null!=mTextViewTitle)
        {
            mTextViewTitle.setText(imageTitle);
        }
        if(null!=mTextViewNum)
        {
            // The counter is one-based: mSelPos 0 in a list of 5 shows "1/5".
            String str = String.valueOf(mSelPos+1)+"/"+String.valueOf(PictureUtil.imageFileList.size());
            mTextViewNum.setText(str);
        }
    }

    /**
     * Shares the current image with ACTION_SEND, using its MIME type and a stream URI from
     * FileUtil. USB images are sent from their cached copy. A directory path or a missing
     * receiving app each gives a toast instead.
     */
    private void prepareSend() {
        boolean isDrmOrCTA = false;
        Intent sendIntent = new Intent();
        if (mSelFileList.size() > 0) {
            String filePath = mSelFileList.get(0).getCompleteText();
            if (OtgManager.isUsbFilePath(filePath)) {
                filePath = mSelFileList.get(0).getOtgCachedPath();
            }
            File file = new File(filePath);
            if (file.isDirectory()) {
                Util.ToastFactory.getToast(mActivity, R.string.File_SendFail_nofile);
            } else {
                Uri uri = FileUtil.getUriToSend(filePath, mActivity);
                String mimeType=FileStr.getMimeType(mActivity,filePath);

                if (!isDrmOrCTA) {
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType(mimeType);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    try {
                        startActivity(sendIntent);
                    } catch (Exception e) {
                        Util.ToastFactory.getToast(mActivity, R.string.File_NoSuitableProgramToOpen);
                    }
                } else {
                    Util.ToastFactory.getToast(mActivity, R.string.drm_forwardforbidden_message);
                }
            }
        }
    }

    /**
     * Passes the current position under the same extra key that onViewCreated reads, so the
     * slideshow starts at the image being viewed.
     */
    protected void startSliderView() {
        Intent intent = new Intent(mActivity , PictureSliderActivity.class);
        intent.putExtra("image_sel_pos",mSelPos);
        try {
            startActivityForResult(intent, 100);
        } catch (Exception e) {
            Util.ToastFactory.getToast(mActivity, R.string.File_NoSuitableProgramToOpen);
        }
    }

    /**
     * Static nested thread, so it holds no reference to the fragment, only the context, handler
     * and path it is given. It always posts exactly one result message, which is "fail" unless
     * setStream completes.
     */
    public static class FBSetWWallpaperThread extends Thread {
        private Context paperContext = null;
        private Handler handlerWallPaper = null;
        private Bitmap wallpaperBitmap = null;
        private String filePath;
        public FBSetWWallpaperThread(Context context, Handler handler, String path)
        {
            paperContext = context;
            handlerWallPaper = handler;
            filePath = path;
        }
        public void run()
        {
            super.run();
            String strTempSW = "fail";
            if(filePath != null)
            {
                try
                {
                    WallpaperManager wallpaperTempM = WallpaperManager.getInstance(paperContext);
                    if(wallpaperTempM != null)
                    {
                        // The stream is closed in finally, even when setStream throws; the
                        // exception then reaches the outer catch and the result stays "fail".
                        InputStream stream = new FileInputStream(filePath);
                        try {
                            wallpaperTempM.setStream(stream);
                            strTempSW = "success";
                        } finally {
                            stream.close();
                        }
                        LogUtils.d("FileBrowser", "FBSetWWallpaperThread wallpaperManager setBitmap");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    strTempSW = "fail";
                    LogUtils.d("FileBrowser", "FBSetWWallpaperThread wallpaperManager setBitmap fail");
                }
            }
            // Sent even when filePath is null, so the waiting spinner is always closed.
            Bundle bundle = new Bundle();
            bundle.putString("set_wallpaper", strTempSW);
            Message message = handlerWallPaper.obtainMessage();
            message.setData(bundle);
            handlerWallPaper.sendMessage(message);
        }

        @Override
        public void start() {
            super.start();
        }
    }


    /**
     * Releases the adapter's cached images when the fragment goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null!=mSamplePagerAdapter){
            mSamplePagerAdapter.freeCache();
        }
    }

    /**
     * True only once the pager has been bound in onViewCreated, so saving state before that stores
     * no lock flag.
     */
    private boolean isViewPagerActive() {
        return (mViewPager != null && mViewPager instanceof HackyViewPager);
    }

    /**
     * Stores the pager lock state before the superclass saves, so onCreateView can restore it on
     * re-creation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (isViewPagerActive()) {
            outState.putBoolean(ISLOCKED_ARG, ((HackyViewPager) mViewPager).isLocked());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Out-of-range indexes are ignored. A USB image with no cached copy yet is copied to a temp
     * cache first, and the page is selected only after the copy finishes. All other images are
     * selected at once. notifyDataSetChanged makes the adapter redraw the page so it can use the
     * item's current path.
     */
    private void setCurrentItem(final int index) {
        if(index<0||index>=PictureUtil.imageFileList.size())
        {
            return;
        }
        ListItem item = PictureUtil.imageFileList.get(index);
        if(null!=item)
        {
           final ListItem mlistItem = item;
            String path = item.getCompleteText();
            if(null!=path&&!TextUtils.isEmpty(path)){
                // USB files are copied to a local cache before being shown
                if(OtgManager.isUsbFilePath(path)
                        && TextUtils.isEmpty(item.getOtgCachedPath())){

                    FileOperationModel foModel = new FileOperationModel(mActivity);
                    String cachePath = foModel.getTempCachePath();
                    foModel.copyFile2Cache(cachePath, item, new FileOperationModel.FileOperationListener() {
                        @Override
                        public void copy2CacheDone(Bundle bundle) {
                            // The callback Bundle maps each source path to its cached path. The
                            // result is stored on the item even when empty; the page is
                            // re-selected only when a path came back.
                            final String otgPath = bundle.getString(mlistItem.getCompleteText(), null);
                            mlistItem.setOtgCachedPath(otgPath);
                            if (!TextUtils.isEmpty(otgPath)) {
                                // The copy callback may not run on the main thread, so the pager
                                // is updated through runOnUiThread.
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mViewPager.setCurrentItem(index);
                                        mViewPager.getAdapter().notifyDataSetChanged();
                                    }
                                });

                            }
                        }
                    });
                }else{
                    mViewPager.setCurrentItem(index);
                    mViewPager.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

}
