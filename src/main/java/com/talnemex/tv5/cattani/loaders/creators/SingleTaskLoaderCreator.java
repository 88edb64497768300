/*
 * Base creator for loaders that run one LoaderTask. createLoader asks the overridable
 * initTaskBuilder hook for a configured builder, builds it into a task, and wraps that task in a
 * SingleTaskLoader together with the args. Subclasses extend the hook by calling super first and
 * chaining onto the builder it returns.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.Loader;

import com.talnemex.tv5.cattani.utils.TaskUtils;
import com.talnemex.tv5.loaders.ILoaderCreator;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.SingleTaskLoader;

public class SingleTaskLoaderCreator implements ILoaderCreator {
    @Override
    public Loader<Bundle> createLoader(Context context, Bundle args) {
        LoaderTask task = initTaskBuilder(context, args).build();
        return new SingleTaskLoader(context, args, task);
    }

    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return TaskUtils.initDefaultBuilder(context);
    }
}
