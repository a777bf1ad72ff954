/*
 * Shows one storage volume's usage as a ring-shaped pie chart, with a size label for each file
 * category. The "type" argument picks the volume: 1 native, 2 external, and anything above 2 an
 * OTG device by position. onCreateView inflates the layout, onActivityCreated sets up the chart
 * and registers for DATA_REFRESH local broadcasts, and refreshPieChart recomputes everything on
 * each onResume and each such broadcast. onDestroy unregisters the receiver, and bIsDetached stops
 * refreshes once the fragment is detached.
 */
package com.lenovo.FileBrowser.storageInfo;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.lenovo.FileBrowser.R;
import com.lenovo.categorybrowser.CategoryWorkerFactory;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.FileStr;
import com.lenovo.common.util.LogUtils;
import com.lenovo.common.util.Util;
import com.lenovo.otg.IOtgDevice;
import com.lenovo.otg.IOtgFileStore;
import com.lenovo.otg.IOtgManager;
import com.lenovo.otg.OtgManagerFactory;
import com.lenovo.otg.impl.OtgFileStore;

import java.util.ArrayList;

public class FileBrowserStorageInfo extends Fragment
{
	public static final String DATA_REFRESH = "data_refresh";

	/**
	 * Values for mType. Values above TYPE_EXTERNEL select an OTG device at index mType - 3, so 3
	 * is the first detected device and 4 the second.
	 */
	public static int TYPE_NATIVE = 1, TYPE_EXTERNEL = 2, TYPE_OTG = 3;
	private Activity mActivity;
	private PieChart mPieChart;
	private View mView;
	private int mType = TYPE_NATIVE;
	/**
	 * Set in onAttach and onDetach. refreshPieChart returns at once while it is true, because it
	 * needs mActivity and the inflated views.
	 */
	private boolean bIsDetached = false;

	/**
	 * Keeps registration and unregistration paired, so the receiver is never added twice or
	 * removed when it was never added.
	 */
	private boolean mIsLocalBroadcastRegisterd = false;

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        bIsDetached = false;
        LogUtils.d("FileBrowser",   "FileBrowserStorageInfo onAttach ");
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LogUtils.d("FileBrowser",   "FileBrowserStorageInfo onCreate ");
		Bundle bd = getArguments();
		// getInt yields 0 when "type" is absent. 0 matches none of the native, external or OTG
		// branches, so total and free sizes stay 0.
		if (bd != null)
			mType = bd.getInt("type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.storage_info, container, false);
		LogUtils.d("FileBrowser",   "FileBrowserStorageInfo onCreateView ");

		return mView;
	}

	private void registerLocalBroadcast() {
		// Registration is skipped if no activity is attached yet. The manager comes from the
		// application context, so it does not hold this activity.
		if(!mIsLocalBroadcastRegisterd && mActivity != null) {
			mLocalBroadcastManager = LocalBroadcastManager.getInstance(mActivity.getApplicationContext());
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(DATA_REFRESH);
			mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, iFilter);
			mIsLocalBroadcastRegisterd = true;
		}
	}

	private void unRegisterLocalBroadcast() {
		if(mIsLocalBroadcastRegisterd) {
			if(mLocalBroadcastManager != null)
				mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
			mIsLocalBroadcastRegisterd = false;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The chart must be configured before anything calls refreshPieChart, which writes center
		// text and data into it.
		initCom();
		registerLocalBroadcast();
		LogUtils.d("FileBrowser",   "FileBrowserStorageInfo onActivityCreated ");
	}

	private void initCom()
	{
		initPieChart();
	}

	private void initPieChart()
	{
		mPieChart = (PieChart) mView.findViewById(R.id.spread_pie_chart);
		// A hole of 50 percent with a transparent circle 2 points wider draws a thin ring at the
		// hole's edge. The center text sits inside the hole.
		mPieChart.setHoleRadius(50);
		mPieChart.setTransparentCircleRadius(50 + 2);
		mPieChart.setDrawCenterText(true);
		mPieChart.setDrawHoleEnabled(true);
		mPieChart.setHoleColorTransparent(true);
		mPieChart.setDescription("");

		// 270 degrees starts the first slice at the top of the circle.
		mPieChart.setRotationAngle(270);
		//disable rotation
		mPieChart.setRotationEnabled(false);
		mPieChart.setCenterText("");

		Legend mLegend = mPieChart.getLegend();
		mLegend.setEnabled(false);
	}

	/**
	 * Reads total and free bytes for the selected volume, then builds the center text, the labels,
	 * and one slice each for the categories, "other" and free space. Slice values are fractions of
	 * totalSize.
	 */
	public void refreshPieChart() {
		if(bIsDetached)return;
		long availableSize = 0;
		long totalSize = 0;
		long fullFreeSize = 0;
		long fullSize = 0;
		// The branches are mutually exclusive by mType, so fullSize and fullFreeSize end up equal
		// to totalSize and availableSize of that one volume. Both stay 0 if its path is null.
		if (mType == TYPE_NATIVE){
			String nativePath = Util.getNativeSdCardPath(mActivity);
			if (nativePath != null) {
				availableSize = Util.getAvailableSize(nativePath);
				totalSize = Util.getTotalSize(nativePath);
				fullFreeSize += availableSize;
				fullSize += totalSize;
			}
		}
		if (mType == TYPE_EXTERNEL){
			String externelPath = Util.getExternelSdCardPath(mActivity);
			if (externelPath != null) {
				availableSize = Util.getAvailableSize(externelPath);
				totalSize = Util.getTotalSize(externelPath);
				fullFreeSize += availableSize;
				fullSize += totalSize;
			}
		}

		//for otg check
		if  (mType > TYPE_EXTERNEL){
			IOtgManager otgManager = OtgManagerFactory.createOtgManagerImpl(getActivity(), 0);
			IOtgDevice[] otgDevices = otgManager.getDetectedOtgDevices();
			// Maps mType to a device index. With mType 4 this needs at least two detected devices
			// and reads otgDevices[1]; with fewer, the sizes stay 0.
			if(otgDevices.length > mType - TYPE_EXTERNEL - 1) {
				IOtgDevice otgDevice = otgDevices[mType - TYPE_EXTERNEL - 1];
				// Without USB permission the device is not opened and its sizes stay 0.
				if(otgManager.hasPermission(otgDevice)) {
					try {
						// The file system is initialised before the sizes are read. If this
						// throws, the failure is logged and all sizes remain 0.
						otgManager.initFileSystem(otgDevice);
						availableSize = otgDevice.getFreeSize();
						totalSize = otgDevice.getTotalSize();
						fullFreeSize += availableSize;
						fullSize += totalSize;
					} catch(Exception e) {
						LogUtils.e("StorageInfo","Otg device initialize failed." + e.toString());
					}
				}
			}
		}
		// The text is total size, a blank line, free size, a newline, then the "available" label.
		// For example, "64 GB\n\n30 GB\nAvailable".
		String text = FileStr.getFileSizeStr(mActivity,totalSize) + "\n\n"
				+ FileStr.getFileSizeStr(mActivity,availableSize) + "\n"
				+ getString(R.string.File_availsize);
		SpannableString spannedText = new SpannableString(text);
        // indexOfFirstN ends the total line. The first span scales the total by 1.2; the second
        // starts at indexOfFirstN + 2, past both newlines, and covers the free size and the label
        // at 1.0.
        int indexOfFirstN = text.indexOf('\n');
        // Landscape and portrait differ only in the base pixel size of the center text; the
        // relative spans are the same.
        boolean supportN = (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        if(supportN) {
        	mPieChart.setCenterTextSizePixels(getResources().getDimensionPixelSize(R.dimen.storage_detail_size_avail_text_size_small));
        	 spannedText.setSpan(new RelativeSizeSpan(1.2f), 0, indexOfFirstN, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        	 spannedText.setSpan(new RelativeSizeSpan(1.0f), indexOfFirstN + 2, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
        	mPieChart.setCenterTextSizePixels(getResources().getDimensionPixelSize(R.dimen.storage_detail_size_all_text_size_small));
        	 spannedText.setSpan(new RelativeSizeSpan(1.2f), 0, indexOfFirstN, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
             spannedText.setSpan(new RelativeSizeSpan(1.0f), indexOfFirstN + 2, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
		if (mPieChart != null)
			mPieChart.setCenterText(spannedText);

		setTextView(R.id.category_free_volume, FileStr.getFileSizeStr(mActivity,availableSize));
		ArrayList<Entry> yValues = new ArrayList<Entry>();
		
		// Each ordinal from FB_IMAGE through FB_DOC inclusive yields one slice, in order, and one
		// label through setCategorySize.
		int i = 0, start = FileGlobal.fTypeMode.FB_IMAGE.ordinal(), end = FileGlobal.fTypeMode.FB_DOC.ordinal();
		int index = 0;
		long size = 0;
		long categorySize = 0;
		// MIN_VALUE puts a floor under every slice so empty categories still show a sliver. For
		// example, 0 bytes of 64 GB gives 0 and is raised to 0.01. When totalSize is 0, every
		// slice becomes 0.01 and the ring splits evenly.
		float temp = 0, MIN_VALUE = 0.01f;
		for (i = start; i <= end; i++)
		{
			if (mType > TYPE_EXTERNEL)
			{
				IOtgFileStore otgFileStore = OtgFileStore.getInstance(mActivity);
				// OTG volumes take category sizes from OtgFileStore. Other volumes ask
				// CategoryWorkerFactory by category ordinal and mType.
				size = otgFileStore.getFileListSize(FileGlobal.fTypeMode.valueOf(i));
			}
			else 
				size = CategoryWorkerFactory.getSize(i, mType);
			
			categorySize += size;
			temp = totalSize > 0 ? ((float)size / totalSize) : 0;
			temp = temp <= MIN_VALUE ? MIN_VALUE : temp;
			yValues.add(new Entry(temp, index++));
			setCategorySize(i,size);
		}

		// whatever is neither categorized nor free counts as "other"
		size = fullSize - categorySize - fullFreeSize;
		// Example: 64 GB total, 20 GB across categories and 30 GB free leaves 14 GB for "other".
		// The remainder is not clamped; if it comes out negative, its slice is still floored to
		// MIN_VALUE.
		setCategorySize(FileGlobal.fTypeMode.FB_OTHER.ordinal(),size);
		temp = totalSize > 0 ? ((float)size / totalSize) : 0;
		temp = temp <= MIN_VALUE ? MIN_VALUE : temp;
		yValues.add(new Entry(temp, index++));

		// The free-space slice is always added last, after the categories and "other".
		temp = totalSize > 0 ? ((float)availableSize / totalSize) : 0;
		temp = temp <= MIN_VALUE ? MIN_VALUE : temp;
		yValues.add(new Entry(temp, index));

		PieDataSet pieDataSet = new PieDataSet(yValues, "");
		pieDataSet.setDrawValues(false);
		pieDataSet.setSliceSpace(0f);

		// Colors are matched to entries by position: category slices first, then "other", then
		// free space.
		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(Color.parseColor("#66CF9B"));
		colors.add(Color.parseColor("#F4364C"));
		colors.add(Color.parseColor("#AB47BC"));
		colors.add(Color.parseColor("#90A4AE"));
		colors.add(Color.parseColor("#8BC500"));
		colors.add(Color.parseColor("#64B5F6"));
		colors.add(Color.parseColor("#FFC600"));
		colors.add(Color.parseColor("#A7D7F4"));
		pieDataSet.setColors(colors);

		//set select shift
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The factor 0 makes the shift 0 px at any density, so a selected slice is not pushed
		// outward.
		float px = 0 * (metrics.densityDpi / 160f);
		pieDataSet.setSelectionShift(px);
		PieData pieData = new PieData();
		pieData.addDataSet(pieDataSet);
		if (mPieChart != null)
		{
			mPieChart.setData(pieData);
			// Each refresh replaces the chart data and replays a one-second animation on both
			// axes.
			mPieChart.animateXY(1000, 1000);
		}
	}

	private void setTextView(int id, String t)
	{
		TextView text = (TextView) mView.findViewById(id);
		text.setText(t);
	}

	/**
	 * Turns a category ordinal into its label view and writes the formatted size there. Ordinals
	 * with no mapping leave both ids at 0 and write nothing.
	 */
	private void setCategorySize(int index, long size)
	{
		int txtId = 0;
		int resId = 0;
		if (index == FileGlobal.fTypeMode.FB_MUSIC.ordinal()) {
			txtId = R.id.category_music_volume;
			resId = R.string.File_Audios;
		}else if (index == FileGlobal.fTypeMode.FB_VIDEO.ordinal()) {
			txtId = R.id.category_video_volume;
			resId = R.string.File_Videos;
		}else if (index == FileGlobal.fTypeMode.FB_IMAGE.ordinal()) {
			txtId = R.id.category_picture_volume;
			resId = R.string.File_Pictures;
		}else if (index == FileGlobal.fTypeMode.FB_DOC.ordinal()) {
			txtId = R.id.category_document_volume;
			resId = R.string.File_Doc;
		}else if (index == FileGlobal.fTypeMode.FB_APP.ordinal()) {
			txtId = R.id.category_apk_volume;
			resId = R.string.File_Applications;
		}else if (index == FileGlobal.fTypeMode.FB_COMPRESS.ordinal()) {
			txtId = R.id.category_zip_volume;
			resId = R.string.File_Compression;
		}else if (index == FileGlobal.fTypeMode.FB_OTHER.ordinal()) {
			txtId = R.id.category_other_volume;
			resId = R.string.File_Others_short;
		}
		if(txtId != 0 && resId != 0) {
			setTextView(txtId, FileStr.getFileSizeStr(mActivity,size));
			}
	}

	@Override
	public void onStart()
	{
	    super.onStart();
	    // Makes the host activity rebuild its options menu, so its onCreateOptionsMenu and
	    // onPrepareOptionsMenu run again.
	    mActivity.invalidateOptionsMenu();
		LogUtils.d("FileBrowser",   "FileBrowserStorageInfo onStart ");
	}

	@Override
	public void onPause()
	{
		LogUtils.d("FileBrowser",   "FileBrowserStorageInfo onPause ");
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshing on every resume means sizes are current each time the page returns to the
		// foreground.
		refreshPieChart();
		LogUtils.d("FileBrowser",   "FileBrowserStorageInfo onResume ");
	}

	@Override
	public void onStop()
	{
		LogUtils.d("FileBrowser",   "FileBrowserStorageInfo onStop ");
		super.onStop();
	}

	@Override
    public void onDetach() {
        super.onDetach();
        bIsDetached = true;
        LogUtils.d("FileBrowser",   "FileBrowserStorageInfo onDetach ");
    }

	@Override
	public void onDestroy()
	{
		unRegisterLocalBroadcast();
		LogUtils.d("FileBrowser",   "FileBrowserStorageInfo onDestroy ");
		super.onDestroy();
	}


	/**
	 * Stays null until registerLocalBroadcast runs; unRegisterLocalBroadcast checks for that.
	 */
	LocalBroadcastManager mLocalBroadcastManager;
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(DATA_REFRESH)){
				refreshPieChart();
			}
		}
	};
}
