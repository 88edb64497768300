/*
 * Shows text from a broadcast as a toast. The text is the "message" extra, or else the "message"
 * key inside a nested "bundle" extra. Display is posted to the main thread through a handler on
 * the main looper, where a single centered long toast is created once and then reused. getTitle
 * reads the title with the same lookup for subclasses.
 */
package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

public class MessageRecieverBase extends BroadcastReceiver{
    protected final Context mContext;
    protected final Handler mHandler;

    /**
     * Read and written only inside runnables posted to the main looper, so it is never touched
     * from two threads.
     */
    private Toast mToast;

    public MessageRecieverBase(Context context) {
        mContext = context;
        // Bound to the main looper so the toast is always shown on the UI thread, whatever thread
        // delivers the broadcast.
        mHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String message = getMessage(intent);

        if (!TextUtils.isEmpty(message)) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Later messages replace the text of the existing toast instead of stacking
                    // new toasts.
                    if (mToast == null) {
                        mToast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
                        mToast.setGravity(Gravity.CENTER, 0, 0);
                    } else {
                        mToast.setText(message);
                    }
                    mToast.show();
                }
            });
        }
    }

    /**
     * The top-level extra wins. The bundle lookup may return null when the key is missing, and
     * callers such as onReceive treat null the same as empty.
     */
    protected static String getMessage(Intent intent) {
        String message = intent.getStringExtra("message");
        if (!TextUtils.isEmpty(message)) {
            return message;
        }

        Bundle bundle = intent.getBundleExtra("bundle");
        if (bundle == null) {
            return "";
        }
        return bundle.getString("message");
    }

    /**
     * Uses the same precedence as getMessage, for the "title" key.
     */
    protected static String getTitle(Intent intent) {
        String message = intent.getStringExtra("title");
        if (!TextUtils.isEmpty(message)) {
            return message;
        }

        Bundle bundle = intent.getBundleExtra("bundle");
        if (bundle == null) {
            return "";
        }
        return bundle.getString("title");
    }
}
