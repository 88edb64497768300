/*
 * Common base for the app's fragments. It obtains the shared local broadcast manager on attach and
 * keeps Rx subscriptions that are cleaned up on detach. It also offers helpers to cast the host
 * activity, to tile a bitmap background, and to run work on the UI thread now or after a delay.
 * mLocalBroadcast stays null until onAttach, so sendLocalBroadcast and subclass code that uses it
 * need the fragment attached.
 */
package com.talnemex.tv5.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.SubscriptionsQueue;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.concurrent.TimeUnit;

import rx.Subscription;

public class BaseFragment extends Fragment {
    protected TvLocalBroadcastManager mLocalBroadcast;
    private final SubscriptionsQueue delegate = new SubscriptionsQueue();

    /**
     * Returns null both when detached and when the activity lacks the type (the latter is logged),
     * so callers must check for null.
     */
    protected <T> T castActivity(final Class<T> clazz) {
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        if (clazz.isInstance(activity) == false) {
            LogTv.d(this, " Should implement ", clazz.getCanonicalName());
            return null;
        }

        return clazz.cast(activity);
    }

    protected void handleTiledBack(final View root) {
        if (root == null) {
            return;
        }
        final Drawable background = root.getBackground();
        // Only BitmapDrawable backgrounds are tiled in both directions; other backgrounds are left
        // as they are.
        if (background != null && background instanceof BitmapDrawable) {
            final BitmapDrawable drawable = (BitmapDrawable) background;
            final Shader.TileMode tileModeX = Shader.TileMode.REPEAT;
            final Shader.TileMode tileModeY = Shader.TileMode.REPEAT;
            drawable.setTileModeXY(tileModeX, tileModeY);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mLocalBroadcast = TvLocalBroadcastManager.getInstance();
    }

    @Override
    public void onDetach() {
        // Subscriptions queued by subscribeTo are cleaned up before the superclass detach.
        delegate.cleanup();
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The saved bundle always holds at least this one entry.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * A null task, or a fragment with no activity, drops the work silently.
     */
    protected void runOnUiThread(final Runnable task) {
        if (task == null) {
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(task);
    }

    /**
     * Example: TimeUnit.SECONDS with 2 waits 2000 ms. A null unit or an interval of zero or less
     * runs the task without delay.
     */
    protected void runOnUiThread(final Runnable task, final TimeUnit timeUnit, final long timeInterval) {
        if (task == null) {
            return;
        }
        if (timeUnit != null && timeInterval > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Created inside the UI-thread runnable, so the Handler binds to the main
                    // looper and the delayed task runs there.
                    Handler handler = new Handler();
                    handler.postDelayed(task, timeUnit.toMillis(timeInterval));
                }
            });

        } else {
            runOnUiThread(task);
        }
    }

    /**
     * Needs onAttach to have run, since mLocalBroadcast is set there.
     */
    public void sendLocalBroadcast(final Intent intent) {
        mLocalBroadcast.sendBroadcast(intent);
    }

    /**
     * Subscriptions are held until onDetach cleans up the queue.
     */
    protected void subscribeTo(@NonNull final Subscription subscription) {
        delegate.enqueue(subscription);
    }
}
