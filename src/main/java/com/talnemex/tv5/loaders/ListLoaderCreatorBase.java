package com.talnemex.tv5.loaders;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.loader.content.Loader;

import com.talnemex.tv5.data.interfaces.IPagination;
import com.talnemex.tv5.loaders.extractors.IntExtractor;
import com.talnemex.tv5.loaders.multitask.MultiTaskLoader;
import com.talnemex.tv5.loaders.multitask.ResultMerger;
import com.talnemex.tv5.loaders.multitask.TaskWrapper;
import com.talnemex.tv5.loaders.multitask.TasksCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads a list either with a single request or, when args carry no offset or limit, page by page,
 * merging the pages' "items".
 */
public abstract class ListLoaderCreatorBase implements ILoaderCreator {

    /**
     * The first page is copied into a new list in the collection; later pages are appended to that
     * list in place. A null page list is skipped.
     */
    private static final ResultMerger MERGER = new ResultMerger() {
        @Override
        public void merge(Bundle collection, Bundle incremental, Context context) {
            List<Parcelable> incrementalItems = incremental.getParcelableArrayList("items");
            List<Parcelable> collectionItems = collection.getParcelableArrayList("items");
            if (collectionItems == null) {
                if (incrementalItems != null) {
                    collection.putParcelableArrayList("items", new ArrayList<>(incrementalItems));
                }
            } else {
                if (incrementalItems != null) {
                    collectionItems.addAll(incrementalItems);
                }
            }
        }
    };

    /**
     * Calculates the offset of the next page from the pagination meta of the previous result
     * @param task feature task with previous result
     * @return offset of the next page, or -1 if there is nothing more to download
     */
    protected int calculateNewOffset(Bundle task){
        IPagination meta = task.getParcelable("meta");
        // A total count of -1 is treated as unknown and ends paging.
        if (meta == null || meta.getTotalCount() == -1)
            return -1;

        // With total 45 and count 20, offsets go 0, then 20, then 40, and then 60 is not below 45,
        // so the result is -1.
        int offset = meta.getOffset() + meta.getCount();
        if (offset < meta.getTotalCount()) {
            return offset;
        } else {
            return -1;
        }
    }

    /**
     * creates common builder for this type of request. it should set base url and extractors for http headers and query
     * @param context
     * @return builder for common request
     */
    protected abstract LoaderTask.Builder initTaskBuilder(Context context);


    /**
     * Limit and offset come from the task args as query parameters.
     */
    private LoaderTask createLoaderTask(Context context) {
        return initTaskBuilder(context)
                .addGetParameter("limit", new IntExtractor("limit"))
                .addGetParameter("offset", new IntExtractor("offset"))
                .build();
    }

    @Override
    public Loader<Bundle> createLoader(Context context, Bundle args) {
        if (isNeedUseMultitask(args)) {
            return new MultiTaskLoader.Builder()
                    .addTask(createLoaderTask(context), new IncrementalCreator(), MERGER, args)
                    .build(context, args);
        } else {
            return new SingleTaskLoader(context, args, createLoaderTask(context));
        }
    }

    /**
     *
     * @return true - if loader should download all possible items from server, false - number of items is restricked in args
     */
    protected boolean isNeedUseMultitask(Bundle args) {
        // Null args, or args with neither key, mean fetching every page; either key present means
        // a single request.
        return args == null || !(args.containsKey("offset") || args.containsKey("limit"));
    }

    /**
     * Creates task that should be executed after all downloads
     * @param previousTask previous task
     * @param context application context
     * @return task that should be executed after all downloads
     */
    protected List<TaskWrapper> createFinishTask(Bundle previousTask, Context context){
        // By default, no extra tasks run after the last page.
        return null;
    }

    private class IncrementalCreator implements TasksCreator {

        @Override
        public List<TaskWrapper> createTasks(Bundle task, Bundle previousTaskResult, Context context) {
            // A negative offset means no more pages.
            final int offset = calculateNewOffset(previousTaskResult);
            if (offset < 0){
                return createFinishTask(previousTaskResult, context);
            }
            LoaderTask loaderTask = createLoaderTask(context);
            Bundle args = previousTaskResult.getBundle("args");
            // Each page gets its own copy of the previous args; only the offset changes, and limit
            // and other keys are kept.
            Bundle nextArgs = new Bundle(args);
            nextArgs.putInt("offset", offset);
            // Reuses this creator and the same merger, so the chain continues until
            // calculateNewOffset returns -1.
            TaskWrapper taskWrapper = new TaskWrapper.Builder()
                    .setTask(loaderTask)
                    .setFeatureTasksCreator(this)
                    .setResultMerger(MERGER)
                    .setArgs(nextArgs)
                    .createTaskWrapper();
            return Collections.singletonList(taskWrapper);
        }
    }
}
