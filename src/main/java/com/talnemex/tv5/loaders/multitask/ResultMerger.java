package com.talnemex.tv5.loaders.multitask;

import android.content.Context;
import android.os.Bundle;

/**
 * Called once per finished task that has a merger: in queue order in MultiTaskLoader, in
 * completion order in AsyncMultiTaskLoader.
 */
public interface ResultMerger {
    /**
     * add result of finished task to common result.
     *
     * @param result result Bundle for common result, can be modified.
     * @param taskResult result of finished task.
     * @param context  loader context.
     */
    void merge(Bundle result, Bundle taskResult, Context context);
}
