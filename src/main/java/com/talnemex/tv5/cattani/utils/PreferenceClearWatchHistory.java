/*
 * A settings entry that asks for confirmation before wiping watch history. On "yes" it empties the
 * local watch-progress cache and sends two requests to the server's recent and progress history
 * endpoints on a background thread. It replaces the base class's own dialog with an AlertDialog
 * held in mDialog, which is built on first use by showDialog or onRestoreInstanceState. The saved
 * state records only whether that dialog was open, so it can be reopened after the activity is
 * recreated.
 */
package com.talnemex.tv5.cattani.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.loaders.WatchProgressPreloadCache;
import com.talnemex.utils.Util;
import com.talnemex.utils.http.tasks.HttpTaskNoAnswer;

import java.net.MalformedURLException;
import java.net.URL;

public class PreferenceClearWatchHistory extends DialogPreference {

    private class OnConfirmClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The local cache is emptied before any URL is built, so it is cleared even when the
            // server URL is malformed and no request is sent.
            WatchProgressPreloadCache.clear();

            try {
                URL tempUrl = new URL(getContext().getString(R.string.server_url));
                final String recentHistoryUrl = Util.convertUrl(tempUrl, getContext().getString(R.string.api_recent));
                final String progressHistoryUrl = Util.convertUrl(tempUrl, getContext().getString(R.string.api_progress));
                // The toast appears before the requests run and does not reflect whether the
                // server accepted them.
                Toast.makeText(getContext(), R.string.watch_history_cleared, Toast.LENGTH_SHORT).show();
                // The network calls run off the UI thread, one after the other: recent history
                // first, then progress history. Each task gets request type 1 and is passed to
                // AuthManager before it runs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HttpTaskNoAnswer task = new HttpTaskNoAnswer(recentHistoryUrl);
                        task.setRequestType(1);

                        AuthManager authManager = AuthManager.getInstance();
                        authManager.consume(task);
                        task.run();

                        task = new HttpTaskNoAnswer(progressHistoryUrl);
                        task.setRequestType(1);

                        authManager.consume(task);
                        task.run();
                    }
                }).start();
            } catch (MalformedURLException e) {
                // With a malformed server URL nothing is sent and no toast is shown; the error is
                // only printed.
                e.printStackTrace();
            }
        }
    }

    private static final String DIALOG_SHOWN = "DIALOG_SHOWN";

    private Dialog mDialog;

    public PreferenceClearWatchHistory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceClearWatchHistory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only the Bundle built by onSaveInstanceState is recognised; any other state is ignored
        // apart from the call to super.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            if (bundle.getBoolean(DIALOG_SHOWN, false)) {
                if (mDialog == null) {
                    initialize();
                }
                mDialog.show();
            }
        }

        // The superclass's own state was discarded when saving, so it is given null rather than
        // the bundle.
        super.onRestoreInstanceState(null);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The result of super is discarded; only DIALOG_SHOWN is saved. The open dialog is
        // dismissed here only when the activity is recreated for a configuration change, and is
        // shown again in onRestoreInstanceState.
        super.onSaveInstanceState();

        final Bundle myState = new Bundle(1);
        boolean isShown = mDialog != null && mDialog.isShowing();
        myState.putBoolean(DIALOG_SHOWN, isShown);
        if(isShown && getContext() instanceof Activity
                && ((Activity) getContext()).isChangingConfigurations()) {
            mDialog.dismiss();
        }
        return myState;
    }

    /**
     * The dialog is built once and reused. The negative button has no listener, so "no" only
     * closes the dialog.
     */
    private void initialize() {
        mDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.app_name)
                .setMessage(R.string.clear_watch_history_confirm)
                .setPositiveButton(R.string.yes, new OnConfirmClickListener())
                .setNegativeButton(R.string.no, null)
                .create();
    }

    /**
     * The base dialog is never used; the passed state is ignored and the cached AlertDialog is
     * shown instead.
     */
    @Override
    protected void showDialog(Bundle state) {
        if (mDialog == null) {
            initialize();
        }
        mDialog.show();
    }
}
