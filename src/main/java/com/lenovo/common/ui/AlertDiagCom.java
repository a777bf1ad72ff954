package com.lenovo.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.lenovo.common.util.Util;

/**
 * Wraps AlertDialog.Builder so callers configure a dialog through resource ids or values and then
 * show it. Button clicks go through internal listeners that forward to the caller's listeners from
 * setBtn, or cancel the dialog when none is set. show builds the dialog only once and installs a
 * key listener that turns a back-key release into a dismiss plus a negative callback. Builder
 * settings made after the first show do not reach the dialog that already exists.
 */
public class AlertDiagCom {

    AlertDialog.Builder mBuilder;
    DialogInterface.OnClickListener mPosOnClickListener;
    DialogInterface.OnClickListener mNegOnClickListener;
    /**
     * Applied as setCanceledOnTouchOutside when the dialog is first built, so setCanceled only has
     * an effect before the first show.
     */
    private boolean cancel = false;
    private Context mContext;
    AlertDialog mAlertDialog;

    public AlertDiagCom(Context context) {
        this.mContext = context;
        this.mBuilder = new AlertDialog.Builder(context);
    }

    /**
     * Ids of 0 or less skip that part, so callers pass 0 for anything they do not want set.
     * Buttons are bound to the internal listeners, which read mPosOnClickListener and
     * mNegOnClickListener when clicked, so setBtn may be called before or after this method.
     */
    public void setInfo(int titleId, int msgId, int posBtnId,
                        int negBtnId) {
        if (titleId > 0)
            this.mBuilder.setTitle(this.mContext.getResources().getString(
                    titleId));
        if (msgId > 0)
            this.mBuilder.setMessage(this.mContext.getResources().getString(
                    msgId));

        if (posBtnId > 0) {
            this.mBuilder.setPositiveButton(posBtnId,
                    myPosOnClickListener);

        }

        if (negBtnId > 0){
            this.mBuilder.setNegativeButton(negBtnId, myNegOnClickListener);

        }

    }

    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title))
            this.mBuilder.setTitle(title);
    }

    public void setMsg(String msg) {
        if (!TextUtils.isEmpty(msg))
            this.mBuilder.setMessage(msg);
    }

    public void setIcon(Drawable icon) {
        this.mBuilder.setIcon(icon);
    }

    public void setView(View view) {
        this.mBuilder.setView(view);
    }

    public void setAdapter(ListAdapter adapter,
                           DialogInterface.OnClickListener listener) {
        this.mBuilder.setAdapter(adapter, listener);
    }

    public void setSingleChoiceItems(CharSequence[] items,
                                     int checkedItem, DialogInterface.OnClickListener listener) {
        this.mBuilder.setSingleChoiceItems(items, checkedItem,
                listener);
    }

    /**
     * Without a caller listener the dialog is cancelled. With one, the caller's listener runs and
     * nothing else happens, so that listener is responsible for closing the dialog.
     */
    private DialogInterface.OnClickListener myPosOnClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            if (AlertDiagCom.this.mPosOnClickListener != null) {
                AlertDiagCom.this.mPosOnClickListener.onClick(dialog, which);
                return;
            }

            dialog.cancel();
        }

    };
    private DialogInterface.OnClickListener myNegOnClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            // Util.setDialogDismiss is called before the caller's listener runs, on both the
            // delegated path and the fallback cancel path.
            Util.setDialogDismiss(dialog, true);
            if (AlertDiagCom.this.mNegOnClickListener != null) {
                AlertDiagCom.this.mNegOnClickListener.onClick(dialog, which);
                return;
            }
            dialog.cancel();
        }
    };

    public void setBtn(DialogInterface.OnClickListener posOnClick,
                       DialogInterface.OnClickListener negOnClick) {
        AlertDiagCom.this.mPosOnClickListener = posOnClick;
        AlertDiagCom.this.mNegOnClickListener = negOnClick;
    }

    public void setCancelable(boolean canDiss) {
        this.mBuilder.setCancelable(canDiss);
    }

    public void setCanceled(boolean canCel) {
        this.cancel = canCel;
    }

    /**
     * The first call creates the dialog from the builder and sets it up; later calls dismiss the
     * existing dialog and show it again.
     */
    public void show() {
        if (this.mAlertDialog == null) {
            this.mAlertDialog = this.mBuilder.create();
            this.mAlertDialog.setCanceledOnTouchOutside(this.cancel);
            this.mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                // Key code 4 is the back key. Only its first release, not a repeat, dismisses a
                // dialog that is showing and calls the negative listener directly with which set
                // to 0, bypassing myNegOnClickListener. Returning false still lets the dialog run
                // its default key handling afterwards.
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // back key released
                    if (keyCode == 4 && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_UP) {
                        AlertDialog dialogObj = (AlertDialog) dialog;
                        if ((dialogObj != null) && (dialogObj.isShowing())) {
                            dialogObj.dismiss();
                        }
                        if (AlertDiagCom.this.mNegOnClickListener != null) {
                            AlertDiagCom.this.mNegOnClickListener.onClick(dialog, 0);
                        }
                    }

                    // Runs for every key event; once the dialog is no longer showing, it is passed
                    // to Util.setDialogShowing.
                    if (!AlertDiagCom.this.mAlertDialog.isShowing()) {
                        Util.setDialogShowing(dialog, true);
                    }
                    return false;
                }
            });
        } else {
            if (AlertDiagCom.this.mAlertDialog != null)
                this.mAlertDialog.dismiss();
        }
        this.mAlertDialog.show();

    }

    /**
     * Returns false before the first show, because no dialog exists yet.
     */
    public boolean isShowing() {
        if (this.mAlertDialog != null) {
            return this.mAlertDialog.isShowing();
        }
        return false;
    }

    /**
     * Requires a prior show, since mAlertDialog is created only there; it also hides the input
     * keyboard for mContext.
     */
    public void finish() {
        AlertDiagCom.this.mAlertDialog.dismiss();
        com.lenovo.common.util.Util.hideInputKeyboard(mContext);
    }

}
