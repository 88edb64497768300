/*
 * Runs a LoaderTask with fixed arguments and produces a Bundle, posting the task's preload data to
 * the main thread before the full result. Both loadInBackground and waitForLoader follow this
 * order and store the result in mResult. A listener registered later then receives that stored
 * result at once, and a reset drops deliveries still queued on the handler.
 */
package com.talnemex.tv5.loaders;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

public class SingleTaskLoader extends AsyncTaskLoader<Bundle> {

    /**
     * Bound to the main looper, so deliverResult runs on the UI thread even when called from the
     * worker thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private LoaderTask mTask;
    private Bundle mArgs;
    /**
     * Null until a load has finished.
     */
    private Bundle mResult;

    public SingleTaskLoader(Context context, Bundle args, LoaderTask task) {
        super(context);
        this.mArgs = args;
        this.mTask = task;
    }

    /**
     * Null bundles are skipped, so a task with no preload data posts nothing.
     */
    private void deliverResultInMainThread(final Bundle cached) {
        if (cached != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        deliverResult(cached);
                    } catch (NullPointerException ignored) {
                    }
                }
            });
        }
    }

    public Bundle load() {
        return mTask.load(getContext(), mArgs);
    }

    public Bundle loadAndWait() {
        return mTask.loadAndWait(getContext(), mArgs);
    }

    @Override
    protected void onReset() {
        // Clears pending posted deliveries so a reset loader gets no stale result.
        mHandler.removeCallbacksAndMessages(null);
        super.onReset();
    }

    @Override
    public void registerListener(int id, Loader.OnLoadCompleteListener<Bundle> listener) {
        super.registerListener(id, listener);
        if (mResult != null) {
            deliverResult(mResult);
        }
    }

    @Override
    public void waitForLoader() {
        super.waitForLoader();
        // Calls the task's blocking loadAndWait instead of load, still posting preload data first.
        deliverResultInMainThread(mTask.getPreloadData(mArgs));
        mResult = mTask.loadAndWait(getContext(), mArgs);
        deliverResultInMainThread(mResult);
    }

    @Override
    public Bundle loadInBackground() {
        deliverResultInMainThread(mTask.getPreloadData(mArgs));
        mResult = mTask.load(getContext(), mArgs);
        return mResult;
    }
}
