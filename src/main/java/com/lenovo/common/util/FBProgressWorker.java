/*
 * Base for background jobs that report progress to a UI handler. Each report becomes a Message
 * whose Bundle holds one string under a fixed key such as update_max, update_value or update_over,
 * so the handler must parse numbers back out of strings. Current-size and value reports are
 * throttled to at most one per HANDER_SEND_TIME milliseconds; all other reports go out every time.
 * A shared integer state lets another thread block in waitUntilFinish until setState(0) or
 * resumeExecution is called. Subclasses that use mMediaStoreHelper must call super.work before
 * touching it.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class FBProgressWorker {

    /**
     * Minimum gap in milliseconds between two throttled size reports, or between two throttled
     * value reports.
     */
    public static final int HANDER_SEND_TIME = 150;
    private long mSizeSendTime = 0; // Using for updating current size limitation.
    private long mValueSendTime = 0; // Using for updating value limitation.
    /**hander to update ui*/
    protected Handler mHandler;
    /**the state of the run work*/
    private AtomicInteger mAtomicInteger = new AtomicInteger(0);
    /**Medis helper to update Medias to our display*/
    protected MediaStoreHelper mMediaStoreHelper;
    /**
     * just constructor
     **/
    public FBProgressWorker() {

    }

    public FBProgressWorker(Handler pHandler) {
        mHandler = pHandler;
    }

    public void attachHandler(Handler pHandler) {
        mHandler = pHandler;
    }

	public Handler getHandler() {
		return mHandler;
	}

    public void resumeExecution() {
        setState(0);
    }

    /**
     * Does nothing when no handler is attached, so a worker runs silently until attachHandler is
     * called.
     */
    protected void sendBundle(String pTag, String pValue) {
        if (mHandler != null) {
            Bundle bData = new Bundle();
            bData.putString(pTag, pValue);
            Message myMessage = mHandler.obtainMessage();
            myMessage.setData(bData);
            mHandler.sendMessage(myMessage);
        }
    }

    protected void sendItemsSize(long pItemsSize) {
        String strItemsSize = Long.toString(pItemsSize);
        sendBundle("update_max", strItemsSize);
    }

    protected void sendMsg(String pMsg) {
        sendBundle("update_msg", pMsg);
    }

    protected void sendToastMessage(String pMsg) {
        sendBundle("toast_message", pMsg);
    }

    protected void sendUpdateView() {
        sendBundle("update_view", " ");
    }

    protected void sendValue(long pValue) {
        String strValue = Long.toString(pValue);
        sendBundle("update_value", strValue);
    }

    /**
     * With no message given, the over state carries the string -1.
     */
    protected void sendOverState(){
    	sendBundle("update_over", "-1");
    }
    
    protected void sendOverState(String msg){
    	sendBundle("update_over", msg);
    }

    public void setState(int pDirection) {
        mAtomicInteger.set(pDirection);
    }

    public void updateProgressMax(long pItemSize) {
        sendItemsSize(pItemSize);
    }
    
    public void updateProgressMaxNum(int pMaxNum){
    	String strValue = Integer.toString(pMaxNum);
        sendBundle("update_max_num", strValue);
    }
    
    public void updateCurrentNum(int pCurrentNum){
    	String strValue = Integer.toString(pCurrentNum);
        sendBundle("update_current_num", strValue);
    }
    
    public void updateCurrentSize(long pCurrentSize){
    	// Elapsed realtime is monotonic, so wall-clock changes do not disturb throttling. Example:
    	// after a send at time 0, calls at 100 ms and 200 ms give only the 200 ms report, and the
    	// 100 ms one is dropped rather than delayed.
    	if((SystemClock.elapsedRealtime() - mSizeSendTime) > HANDER_SEND_TIME){
			mSizeSendTime = SystemClock.elapsedRealtime();
	    	String strValue = Long.toString(pCurrentSize);
	        sendBundle("update_current_SIZE", strValue);
    	}
    }
    
    public void updateCurrentMaxSize(long pCurrentSize){
    	String strValue = Long.toString(pCurrentSize);
        sendBundle("update_current_max_size", strValue);
    }

    public void updateProgressText(String pMsg) {
        sendMsg(pMsg);
    }

    public void updateProgressValue(long pFileCount) {
		/**
		 * Set a limitation for sending handler to avoid for occupying time too long for CPU.
		 */
		if ((SystemClock.elapsedRealtime() - mValueSendTime) > HANDER_SEND_TIME) {
			mValueSendTime = SystemClock.elapsedRealtime();
			sendValue(pFileCount);
		}
    }

    public void updateToastMessage(String pMsg){
    	sendToastMessage(pMsg);
    }

    public void updateView() {
        sendUpdateView();
    }

    /**
     * Polls every 10 ms until the state is 0; an interrupt is printed and polling continues, so
     * only setState(0) ends the wait.
     */
    public void waitUntilFinish() {
        while (mAtomicInteger.get() != 0) {
            try {
                Thread.sleep(10);
            } // Need milliSecond
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the helper once with the current handler; a handler attached afterwards is not
     * handed to an existing helper.
     */
    public void work(Context context){
    	if(mMediaStoreHelper == null)
    	{
    		mMediaStoreHelper = new MediaStoreHelper(context, mHandler);
    	}
    }

    public abstract void onBackgroud();

    public abstract void onCancel();

    public abstract void onFinish();

}
