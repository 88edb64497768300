/*
 * Base for paged list requests: each one starts from the app's default task builder and works out
 * the next page offset from the loaded meta.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.utils.TaskUtils;
import com.talnemex.tv5.data.interfaces.IPagination;
import com.talnemex.tv5.loaders.ListLoaderCreatorBase;
import com.talnemex.tv5.loaders.LoaderTask;

public abstract class ListLoaderCreator extends ListLoaderCreatorBase {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context) {
        return TaskUtils.initDefaultBuilder(context);
    }

    @Override
    protected int calculateNewOffset(Bundle loadedData) {
        final IPagination pagination = loadedData.getParcelable("meta");
        if (pagination != null && pagination.getTotalCount() != -1) {
            final int offset = pagination.getCount() + pagination.getOffset();
            if (offset < pagination.getTotalCount()) {
                return offset;
            }
        }

        return -1;
    }
}
