/*
 * Wraps a plain AlertDialog, not a fragment, that shows a fixed waiting layout without buttons and
 * reports Back presses to a callback. show must be called first, because dismiss and isShowing act
 * on the dialog it creates.
 */
package com.talnemex.tv5.cattani.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.talnemex.tv5.cattani.R;

public class DialogPendingSubscription {

    public interface Callback {
        void onBackPressed();
    }

    /**
     * Created anew by each call to show; dismiss and isShowing use the latest one.
     */
    private AlertDialog mDialog;
    private Callback mCallback;

    @SuppressWarnings("WeakerAccess")
    public DialogPendingSubscription(Callback callback) {
        mCallback = callback;
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void show(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = View.inflate(new ContextThemeWrapper(context, R.style.SpbDialogTheme), R.layout.dialog_pending_subscription, null);
        builder.setView(view);
        mDialog = builder.create();
        // Touches outside the dialog do not close it; only Back is handled, below.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on the key release, and only when the press was not cancelled, so one
                // Back press calls the callback once.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    if(mCallback != null) {
                        mCallback.onBackPressed();
                        // Consuming Back keeps the dialog open and leaves the next step to the
                        // callback. With no callback, returning false lets Back cancel the dialog
                        // as usual.
                        return true;
                    }
                }
                return false;
            }
        });
        mDialog.show();
    }
}
