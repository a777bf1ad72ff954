/*
 * Shows a draggable, step-by-step guide as a system overlay window while the service runs. onStart
 * reads the step titles and calls createFloatingView, which inflates the layout, puts a formatted
 * hint header above a HintAdapter list of step pictures and titles, positions the window through
 * setParams and adds it to the WindowManager. mIsAddedToWindow is the shared flag that stops the
 * view from being added twice or removed when it is not attached. The exit button and onDestroy
 * both go through removeFloatingView. During a drag, FloatingListener moves the window by
 * rewriting wmParams.
 */
package com.lenovo.FileBrowser;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.category.CommonTextView;

/**
 * 启用SD卡引导浮窗
 *
 */
public class EnableSdGuideService extends Service {

    /**
     * Context of application
     */
    private Context mContext;

    /**
     * Step pictures, shown by position next to the matching entry of titlesFloating. HintAdapter
     * indexes both arrays with the same position, so this array needs at least as many entries as
     * there are titles.
     */
    private int[] idsFloating = {R.drawable.pic_step_1, R.drawable.pic_step_2, R.drawable.pic_step_3};
    /**
     * Filled in onStart before createFloatingView builds the adapter from it.
     */
    private String[] titlesFloating = null;

    private HintAdapter mHintAdapterFloating;

    /**
     * Checked by both create and remove, so repeated onStart calls add the view only once, and
     * removal only runs while the view is attached.
     */
    private boolean mIsAddedToWindow = false; // 是否已经添加浮窗到WindowManager

    /**
     * 视图布局
     */
    private View mFloatingView;
    private ImageView mImvExitFloating;

    /**
     * 浮窗参数
     */
    WindowManager.LayoutParams wmParams;
    WindowManager mWindowManager;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, used as the origin a drag is measured from.
     */
    private int mTouchStartX;
    private int mTouchStartY;
    /**
     * Window position at ACTION_DOWN. Each move adds the finger's offset to these values, not to
     * the window's current position.
     */
    private int x;
    private int y;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so it offers no binding interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        mContext = getApplicationContext();

        Resources res = mContext.getResources();
        // Read step titles
        titlesFloating = res.getStringArray(R.array.sd_steps);

        // onStart runs on every startService call; createFloatingView does nothing if the view is
        // already shown.
        createFloatingView();
    }

    @Override
    public void onDestroy() {
        // Takes the overlay off the screen so it does not stay attached after the service is gone.
        removeFloatingView();
        super.onDestroy();
    }

    /**
     * 创建浮窗
     */
    private void createFloatingView() {
        if(!mIsAddedToWindow){
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            mFloatingView = LayoutInflater.from(mContext).inflate(R.layout.floating_view_for_sd_hint_dialog, null);
            String sInfoFormat = mContext.getString(R.string.sd_root_permission_tip1);
            String appName = mContext.getString(R.string.app_name);
            // The tip string is a format pattern, filled with the app name to build the list
            // header.
            String title = String.format(sInfoFormat, appName);
            CommonTextView titleTv = new CommonTextView(mContext);
            titleTv.setTextColor(getResources().getColor(R.color.sd_guide_floating_text_hint_color));
            titleTv.setTextSize(14f);
            titleTv.setText(title);
            ListView mHintLv = (ListView) mFloatingView.findViewById(R.id.floating_view_hint_lv);
            // The adapter is built once and reused if the view is created again after a removal.
            if(mHintAdapterFloating == null){
                mHintAdapterFloating = new HintAdapter(mContext, titlesFloating, idsFloating);
            }
            mHintLv.setAdapter(mHintAdapterFloating);
            mHintLv.addHeaderView(titleTv);

            mImvExitFloating = (ImageView) mFloatingView.findViewById(R.id.floating_view_exit);
            mImvExitFloating.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFloatingView();
                }
            });

            // Dragging anywhere on the view moves the whole window.
            mFloatingView.setOnTouchListener(new FloatingListener());
            setParams();
            // The window type is a system alert, so this needs permission to draw overlays and
            // fails without it.
            mWindowManager.addView(mFloatingView, wmParams);
            mIsAddedToWindow = true;
        }
    }

    /**
     * 删除浮窗
     */
    private void removeFloatingView() {
        // Does nothing when the view is not attached, so tapping exit and then destroying the
        // service removes the view only once.
        if(mIsAddedToWindow){
            if(mWindowManager != null){
                mWindowManager.removeView(mFloatingView);
            }
            mIsAddedToWindow = false;
        }
    }

    private void setParams() {
        wmParams = new WindowManager.LayoutParams();
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.format = 1;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        // 设置Window flag
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; // 默认焦点不能移到Window其它部分
        wmParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.sd_guide_floating_view_width);
        wmParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.sd_guide_floating_view_height);
        int width = mWindowManager.getDefaultDisplay().getWidth();
        int yLocation = mContext.getResources().getDimensionPixelSize(R.dimen.sd_guide_floating_view_padding_bottom);
        // Puts the window's right edge a margin in from the screen's right edge. A 1080 px
        // display, a 600 px window and a 40 px margin give x = 1080 - 600 - 40 = 440.
        wmParams.x = width - wmParams.width - mContext.getResources().getDimensionPixelSize(R.dimen.file_folder_middle_width);
        // Measured from the top of the screen, because gravity is TOP.
        wmParams.y = yLocation;
    }


    // 监听浮窗点击和移动事件
    private class FloatingListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Records both the finger position and the window position so later moves are
                    // measured against them.
                    mTouchStartX = (int) event.getRawX();
                    mTouchStartY = (int) event.getRawY();
                    x = wmParams.x;
                    y = wmParams.y;
                    break;

                case MotionEvent.ACTION_UP:
                    break;

                case MotionEvent.ACTION_MOVE:
                    int mMoveStartX = (int) event.getRawX();
                    int mMoveStartY = (int) event.getRawY();
                    // 更新浮动窗口位置参数
                    wmParams.x = x + mMoveStartX - mTouchStartX;
                    // Example: with the window at (440, 100) and the finger going down at (500,
                    // 300) and moving to (520, 350), the new position is (440 + 20, 100 + 50) =
                    // (460, 150).
                    wmParams.y = y + mMoveStartY - mTouchStartY;
                    // 手指移动的过程中更新view的位置
                    mWindowManager.updateViewLayout(mFloatingView, wmParams);
                    break;
            }
            // Returning true claims the gesture, so the later MOVE events keep coming to this
            // listener.
            return true;
        }

    }

    /**
     * Fills the list with one numbered row per title. The row count comes from titles, and each
     * row reads ids at the same position.
     */
    private class HintAdapter extends BaseAdapter{
        private Context context;
        private String[] titles;
        private int[] ids;
        public HintAdapter(Context context,String[] titles,int[] ids){
            this.context=context;
            this.titles=titles;
            this.ids=ids;
        }
        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder=null;
            // Recycled rows carry their holder in the tag, so the view lookups happen only when a
            // row is first inflated.
            if(convertView==null){
                holder=new ViewHolder();
                convertView=LayoutInflater.from(context).inflate(R.layout.hint_item,null);
                holder.icon=(ImageView)convertView.findViewById(R.id.imageView1);
                holder.mNumTv = (TextView)convertView.findViewById(R.id.step_num_tv);
                holder.mTitleTv = (TextView)convertView.findViewById(R.id.step_title_tv);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }
            // A zero id means the step has no picture, so the icon is hidden.
            if (ids[position] > 0) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(ids[position]);
            } else {
                holder.icon.setVisibility(View.GONE);
            }
            // Step numbers are one-based: position 0 shows 1.
            holder.mNumTv.setText("" + (position + 1));
            holder.mTitleTv.setText(titles[position]);
            return convertView;
        }
        public class ViewHolder {
            ImageView icon;
            TextView mNumTv;
            TextView mTitleTv;
        }

    }
}
