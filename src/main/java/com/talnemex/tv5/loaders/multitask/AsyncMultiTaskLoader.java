/*
 * Runs a list of loader tasks in parallel on the AsyncTask thread pool and delivers one merged
 * Bundle. onStartLoading begins a run stamped with mStartTime, and each InnerAsyncTask carries
 * that stamp, so completions and cancellations from an older run are ignored. On the main thread,
 * each finished task's result is merged into the shared mResult under a lock on it, any follow-up
 * tasks it produced are started and counted, and mTaskCount is lowered. When the count reaches
 * zero the run is marked complete and mResult is posted to listeners. Listeners that register
 * after completion get the cached result at once.
 */
package com.talnemex.tv5.loaders.multitask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.Loader;

import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.utils.LogTv;

import java.util.LinkedList;
import java.util.List;

public class AsyncMultiTaskLoader extends Loader<Bundle> {
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinkedList<TaskWrapper> mTasks;
    private final Bundle mArgs;
    private Bundle mResult;
    /**
     * Tasks started in this run and not yet completed or cancelled.
     */
    private int mTaskCount;
    /**
     * Run stamp, compared against the start time each task captured when it was created.
     */
    private long mStartTime;
    private boolean mIsComplete;

    public AsyncMultiTaskLoader(Context context, Bundle args, LinkedList<TaskWrapper> tasks) {
        super(context);
        mTasks = tasks;
        mArgs = args;
    }

    /**
     * Only lowers the count; delivery happens solely in onTaskComplete, and a count at zero lets
     * the next onStartLoading begin a new run.
     */
    private void onTaskCancelled(long startTime) {
        if (mStartTime == startTime) {
            mTaskCount--;
        }
    }

    private void onTaskComplete(final TaskWrapper task, final Bundle result, final long startTime, final List<TaskWrapper> featuredTasks) {
        // A result from a stale run is discarded without changing the count.
        if (mStartTime == startTime) {
            if (task.resultMerger != null) {
                // The lock is needed because pool threads read this same bundle under this lock
                // while their TasksCreator runs.
                synchronized (mResult) {
                    task.resultMerger.merge(mResult, result, getContext());
                }
            }
            if (featuredTasks != null) {
                // Follow-ups are counted before this task's decrement, so the count stays above
                // zero while they are pending; e.g. one task creating two follow-ups goes 1 to 3
                // to 2, and reaches 0 only after both finish.
                runTasks(featuredTasks);
            }
            --mTaskCount;
            if (mTaskCount <= 0) {
                stopLoading();
                mIsComplete = true;
                LogTv.d(this, "load complete in ", System.currentTimeMillis() - mStartTime, "ms");
                // mResult is read when the posted runnable runs on the main looper, not when it is
                // posted.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliverResult(mResult);
                    }
                });
            }
        }
    }

    private void runTasks(List<TaskWrapper> tasks) {
        for (TaskWrapper task : tasks) {
            // Fills the wrapper itself, so the loader's args stay on it for later runs as well.
            if (task.args == null) {
                task.args = mArgs;
            }
            // Captures the current stamp and the current mResult, which the task uses as its lock
            // and its parentResult.
            final InnerAsyncTask asyncTask = new InnerAsyncTask(task, mStartTime, mResult);
            mTaskCount++;
            // executeOnExecutor on the thread pool lets the tasks run at the same time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                asyncTask.execute();
            }
        }
    }

    @Override
    protected void onForceLoad() {
        // A forced load restarts only when the guard in onStartLoading allows it.
        startLoading();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // A run still in progress is left alone; otherwise state resets and every task in mTasks
        // starts again, since the list is not consumed.
        if (mIsComplete || mTaskCount <= 0) {
            mResult = new Bundle();
            mTaskCount = 0;
            mStartTime = System.currentTimeMillis();
            mIsComplete = false;
            runTasks(mTasks);
        }
    }

    @Override
    public void registerListener(int id, OnLoadCompleteListener<Bundle> listener) {
        super.registerListener(id, listener);
        if (mIsComplete) {
            deliverResult(mResult);
        }
    }

    private final class InnerAsyncTask extends AsyncTask<Void, Void, InnerTaskResult> {
        private final TaskWrapper task;
        private long startTime;
        private Bundle parentResult;

        private InnerAsyncTask(TaskWrapper task, long startTime, Bundle parentResult) {
            this.task = task;
            this.startTime = startTime;
            this.parentResult = parentResult;
        }

        @Override
        protected InnerTaskResult doInBackground(Void... params) {
            // Runs on a pool thread; the creator is called under the parentResult lock so it sees
            // merged results without a merge happening at the same moment.
            final Bundle result = task.task.load(getContext(), task.args);
            final List<TaskWrapper> featuredTasks;
            synchronized (parentResult) {
                featuredTasks = (task.featureTasksCreator != null ? task.featureTasksCreator.createTasks(parentResult, result, getContext()) : null);
            }
            return new InnerTaskResult(task, result, featuredTasks);
        }

        @Override
        protected void onCancelled() {
            onTaskCancelled(startTime);
        }

        @Override
        protected void onPostExecute(InnerTaskResult result) {
            onTaskComplete(result.task, result.result, startTime, result.featuredTasks);
        }
    }

    /**
     * Carries a task's own result and its follow-ups from the pool thread to onPostExecute.
     */
    private static final class InnerTaskResult {
        private final TaskWrapper task;
        private final Bundle result;
        private final List<TaskWrapper> featuredTasks;

        private InnerTaskResult(TaskWrapper task, Bundle result, List<TaskWrapper> featuredTasks) {
            this.task = task;
            this.result = result;
            this.featuredTasks = featuredTasks;
        }
    }

    /**
     * Collects wrappers in order; overloads without some parts pass nulls, and build passes this
     * same list to the loader.
     */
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

        public AsyncMultiTaskLoader build(Context context, Bundle args) {
            return new AsyncMultiTaskLoader(context, args, tasks);
        }
    }
}
