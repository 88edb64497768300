/*
 * Runs loader tasks one after another on the AsyncTaskLoader's background thread, or synchronously
 * through waitForLoader, and produces one merged Bundle. obtainResult drains mTasks as a queue.
 * Each task loads with its own args or the loader's, its ResultMerger folds its result into the
 * common bundle, and tasks from its TasksCreator are appended to the queue, so they run after
 * everything queued before them. When exactly one task is queued, its preload data is posted to
 * listeners first. The final bundle is cached in mResult and also handed to listeners that
 * register later.
 */
package com.talnemex.tv5.loaders.multitask;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.utils.LogTv;

import java.util.LinkedList;
import java.util.List;

public class MultiTaskLoader extends AsyncTaskLoader<Bundle> {
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinkedList<TaskWrapper> mTasks;
    private final Bundle mArgs;
    private Bundle mResult;

    public MultiTaskLoader(Context context, Bundle args, LinkedList<TaskWrapper> tasks) {
        super(context);
        mTasks = tasks;
        mArgs = args;
    }

    /**
     * Null results are skipped; posting keeps deliverResult on the main thread.
     */
    private void deliverResultInMainThread(final Bundle result) {
        if (result != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliverResult(result);
                }
            });
        }
    }

    @NonNull
    private Bundle obtainResult(boolean sync) {
        long startTime = System.currentTimeMillis();
        final Bundle result = new Bundle();
        // poll removes each task, so mTasks is empty afterwards and a later load produces a bundle
        // holding only "args".
        while (!mTasks.isEmpty()) {
            TaskWrapper task = mTasks.poll();
            Bundle taskResult;
            // Per-task args take priority; unlike the async loader, the wrapper is not changed.
            Bundle args = task.args != null ? task.args : mArgs;
            if (sync) {
                taskResult = task.task.loadAndWait(getContext(), args);
            } else {
                taskResult = task.task.load(getContext(), args);
            }

            if (task.resultMerger != null) {
                task.resultMerger.merge(result, taskResult, getContext());
            }
            if (task.featureTasksCreator != null) {
                // The creator sees the combined result including this task's merge.
                List<TaskWrapper> featureTasks = task.featureTasksCreator.createTasks(result, taskResult, getContext());
                if (featureTasks != null) {
                    mTasks.addAll(featureTasks);
                }
            }
        }
        // Written last, so it replaces any value a merger put under "args".
        result.putBundle("args", mArgs);
        LogTv.d(this, "load complete in ", System.currentTimeMillis() - startTime, "ms");
        return result;
    }

    @Override
    protected void onReset() {
        // Drops posted deliveries that have not run yet, so none reach listeners after the reset.
        mHandler.removeCallbacksAndMessages(null);
        super.onReset();
    }

    @Override
    public void registerListener(int id, OnLoadCompleteListener<Bundle> listener) {
        super.registerListener(id, listener);
        if (mResult != null) {
            deliverResult(mResult);
        }
    }

    @Override
    public void waitForLoader() {
        super.waitForLoader();
        // Preload data is sent only when the queue holds exactly one task, before the blocking
        // load starts.
        if (mTasks.size() == 1) {
            deliverResultInMainThread(mTasks.get(0).task.getPreloadData(mArgs));
        }
        // Uses loadAndWait and posts the result itself, since no AsyncTaskLoader delivery follows
        // this path.
        mResult = obtainResult(true);
        deliverResultInMainThread(mResult);
    }

    @Override
    public Bundle loadInBackground() {
        if (mTasks.size() == 1) {
            deliverResultInMainThread(mTasks.get(0).task.getPreloadData(mArgs));
        }
        // The returned bundle is delivered by AsyncTaskLoader; it is also kept for late listeners.
        mResult = obtainResult(false);
        return mResult;
    }

    public static class Builder {
        LinkedList<TaskWrapper> tasks = new LinkedList<>();

        public Builder addTask(LoaderTask task) {
            return addTask(task, (TasksCreator) null, (ResultMerger) null, (Bundle) null);
        }

        public Builder addTask(final LoaderTask task, TasksCreator featureCreator) {
            return addTask(task, featureCreator, (ResultMerger) null, (Bundle) null);
        }

        public Builder addTask(LoaderTask task, ResultMerger resultMerger) {
            return addTask(new TaskWrapper.Builder().setTask(task).setResultMerger(resultMerger).createTaskWrapper());
        }

        public Builder addTask(LoaderTask task, ResultMerger resultMerger, Bundle args) {
            return addTask(new TaskWrapper.Builder().setTask(task).setResultMerger(resultMerger).setArgs(args).createTaskWrapper());
        }

        public Builder addTask(LoaderTask task, TasksCreator featureCreator, ResultMerger resultMerger) {
            return addTask(task, featureCreator, resultMerger, (Bundle) null);
        }

        public Builder addTask(LoaderTask task, TasksCreator featureCreator, ResultMerger resultMerger, Bundle args) {
            return addTask(new TaskWrapper.Builder().setTask(task).setFeatureTasksCreator(featureCreator).setResultMerger(resultMerger).setArgs(args).createTaskWrapper());
        }

        public Builder addTask(TaskWrapper task) {
            tasks.add(task);
            return this;
        }

        public MultiTaskLoader build(Context context, Bundle args) {
            return new MultiTaskLoader(context, args, tasks);
        }
    }
}
