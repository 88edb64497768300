/*
 * Settings entry that asks for confirmation before clearing search history. On confirmation it
 * sends a local ACTION_SEARCH broadcast with the clearHist extra set to true and shows a toast.
 * The confirmation dialog is built on the first show and then reused. On state save a visible
 * dialog is dismissed and its visibility is stored in a bundle; on restore that flag reopens it.
 */
package com.talnemex.tv5.prefs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talnemex.tv5.R;
import com.talnemex.utils.TvLocalBroadcastManager;

public class PreferenceClearHistory extends DialogPreference {
    /**
     * Extra key set to true on the broadcast intent that requests clearing.
     */
    public static final String KEY_CLEAR_SEARCH_HISTORY = "clearHist";

    private static final String DIALOG_SHOWN = "DIALOG_SHOWN";
    /**
     * Null until the first showDialog builds it; reused afterwards.
     */
    private Dialog dialog;


    public PreferenceClearHistory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * The negative button has no listener, so choosing no only closes the dialog.
     */
    private void initialize() {
        dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.app_name)
                .setMessage(R.string.clear_history_confirm)
                .setPositiveButton(R.string.yes, new OnConfirmClickListener())
                .setNegativeButton(R.string.no, null)
                .create();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Reopens the dialog only when the saved bundle says it was visible at save time.
        if (state instanceof Bundle && ((Bundle) state).getBoolean(DIALOG_SHOWN, false) == true)
            showDialog(null);
        super.onRestoreInstanceState(null);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is discarded; only this one-entry bundle is saved, and that is the
        // only shape onRestoreInstanceState checks for.
        super.onSaveInstanceState();
        Bundle bundle = new Bundle(1);
        boolean isVisible = dialog != null && dialog.isShowing();
        bundle.putBoolean(DIALOG_SHOWN, isVisible);
        // The dialog is dismissed while saving; restore shows it again from the saved flag.
        if (isVisible)
            dialog.dismiss();
        return bundle;
    }

    /**
     * Subclasses can override this to change how the clear request is delivered.
     */
    protected void sendLocalBroadcast(Intent intent) {
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    @Override
    protected void showDialog(Bundle state) {

        if (dialog == null)
            initialize();

        dialog.show();
    }


    public PreferenceClearHistory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private class OnConfirmClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The toast follows the send directly; nothing here checks whether any receiver
            // handled the broadcast.
            final Intent intent = new Intent(Intent.ACTION_SEARCH);
            intent.putExtra(KEY_CLEAR_SEARCH_HISTORY, true);
            sendLocalBroadcast(intent);
            Toast.makeText(getContext(), R.string.history_cleared, Toast.LENGTH_SHORT).show();
        }
    }
}
