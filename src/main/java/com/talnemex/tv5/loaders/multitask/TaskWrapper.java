/*
 * Holds a LoaderTask together with an optional follow-up creator, result merger and args, for use
 * by both loaders. The shorter constructors pass null for the parts they omit, and Builder also
 * defaults every part to null until a setter is called. args is the only mutable field:
 * AsyncMultiTaskLoader fills it with the loader's args when it is null, while MultiTaskLoader only
 * reads it.
 */
package com.talnemex.tv5.loaders.multitask;

import android.os.Bundle;

import com.talnemex.tv5.loaders.LoaderTask;

public final class TaskWrapper {
    public final LoaderTask task;
    /**
     * Null means the task produces no follow-up tasks.
     */
    public final TasksCreator featureTasksCreator;
    /**
     * Null means the task's result is not added to the combined result.
     */
    public final ResultMerger resultMerger;
    /**
     * Non-final because AsyncMultiTaskLoader assigns the loader's args here when it is null.
     */
    public Bundle args;

    public TaskWrapper(LoaderTask task) {
        this(task, (TasksCreator) null, (ResultMerger) null, (Bundle) null);
    }

    public TaskWrapper(LoaderTask task, TasksCreator featureTasksCreator) {
        this(task, featureTasksCreator, (ResultMerger) null, (Bundle) null);
    }

    public TaskWrapper(LoaderTask task, TasksCreator featureTasksCreator, ResultMerger resultMerger) {
        this(task, featureTasksCreator, resultMerger, (Bundle) null);
    }

    /**
     * Told apart from the ResultMerger overload by the type of its third parameter.
     */
    public TaskWrapper(LoaderTask task, TasksCreator featureTasksCreator, Bundle args) {
        this(task, featureTasksCreator, (ResultMerger) null, args);
    }

    public TaskWrapper(LoaderTask task, TasksCreator featureTasksCreator, ResultMerger resultMerger, Bundle args) {
        this.task = task;
        this.featureTasksCreator = featureTasksCreator;
        this.resultMerger = resultMerger;
        this.args = args;
    }

    public static final class Builder {
        private LoaderTask mTask;
        private TasksCreator mFeatureTasksCreator = null;
        private ResultMerger mResultMerger = null;
        private Bundle mArgs = null;

        /**
         * Each call builds a new wrapper from the current values; setters can be chained in any
         * order.
         */
        public TaskWrapper createTaskWrapper() {
            return new TaskWrapper(this.mTask, this.mFeatureTasksCreator, this.mResultMerger, this.mArgs);
        }

        public TaskWrapper.Builder setArgs(Bundle mArgs) {
            this.mArgs = mArgs;
            return this;
        }

        public TaskWrapper.Builder setFeatureTasksCreator(TasksCreator mFeatureTasksCreator) {
            this.mFeatureTasksCreator = mFeatureTasksCreator;
            return this;
        }

        public TaskWrapper.Builder setResultMerger(ResultMerger mResultMerger) {
            this.mResultMerger = mResultMerger;
            return this;
        }

        public TaskWrapper.Builder setTask(LoaderTask mTask) {
            this.mTask = mTask;
            return this;
        }
    }
}
