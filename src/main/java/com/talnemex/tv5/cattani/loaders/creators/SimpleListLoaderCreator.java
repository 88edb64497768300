/*
 * List counterpart of SimpleItemLoaderCreator. The caller's class, endpoint resource and field
 * name configure the builder through ListLoaderCreator's one-argument hook, and the response's
 * "items" array is read as objects of that class. Unlike the item variant, no "id" URL argument is
 * added here.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Parcelable;

import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;

public class SimpleListLoaderCreator<T extends Parcelable> extends ListLoaderCreator {
    private final int mPathRes;
    private final Class<? extends Parcelable> mPageClazz;
    private final String mFieldName;

    public SimpleListLoaderCreator(Class<? extends Parcelable> pageClazz, int pathRes, String fieldName) {
        super();
        mPathRes = pathRes;
        mPageClazz = pageClazz;
        mFieldName = fieldName;
    }

    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context) {
        return super.initTaskBuilder(context)
                .setUrlProvider(new ResourceUrlProvider(mPathRes))
                .addPageArrayField(mFieldName, "items", mPageClazz);
    }
}
