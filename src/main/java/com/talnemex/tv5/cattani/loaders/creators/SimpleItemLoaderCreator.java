/*
 * Reusable single-item loader. The constructor fixes the endpoint resource, the page field name
 * and the class to parse. Each task fills the URL with the "id" arg and reads the response's
 * "item" into that field as one object of that class.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class SimpleItemLoaderCreator<T extends Parcelable> extends SingleTaskLoaderCreator {
    /**
     * String resource id of the endpoint path, handed to ResourceUrlProvider for every task.
     */
    private final int mPathRes;
    private final Class<? extends Parcelable> mPageClazz;
    private final String mFieldName;

    public SimpleItemLoaderCreator(Class<? extends Parcelable> pageClazz, int pathRes, String fieldName) {
        super();
        mPathRes = pathRes;
        mPageClazz = pageClazz;
        mFieldName = fieldName;
    }

    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(mPathRes))
                .addUrlArgument(new StringExtractor("id"))
                .addPageField(mFieldName, "item", mPageClazz);
    }
}
