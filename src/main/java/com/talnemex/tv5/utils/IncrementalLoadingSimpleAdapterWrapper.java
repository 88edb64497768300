/*
 * Loads list items a page at a time through a LoaderManager and appends each page to the wrapped
 * BaseItemsAdapter. startLoading restarts the loader with the caller's arguments plus "offset" and
 * "limit". The offset is the wrapped adapter's current item count, so each request continues where
 * the last one ended. onLoadFinished reads the "items" list from the result, appends it, and
 * decides whether this was the final chunk before calling onChunkLoaded. It then destroys the
 * loader, so the next chunk comes only from another startLoading call.
 */
package com.talnemex.tv5.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.data.interfaces.IPagination;
import com.talnemex.utils.BaseItemsAdapter;

import java.util.List;

public class IncrementalLoadingSimpleAdapterWrapper<T extends Parcelable> extends IncrementalLoadingAdapterWrapper implements
        LoaderManager.LoaderCallbacks<Bundle> {
    private static final int LIMIT = 20;

    private final LoaderManager mLoaderManager;
    private final Bundle mLoaderArgs;
    private int mLimit = LIMIT;
    private final int mLoaderId;

    public IncrementalLoadingSimpleAdapterWrapper(Context context, BaseItemsAdapter<T> wrapped, LoaderManager loaderManager, int loaderId,
                                           Bundle loaderArgs) {
        super(context, wrapped);
        mLoaderManager = loaderManager;
        mLoaderId = loaderId;
        // A null argument bundle is replaced by an empty one, so putAll in getLoaderArgs always
        // has a source.
        mLoaderArgs = loaderArgs != null ? loaderArgs : new Bundle();
    }

    private void addItems(Bundle data) {
        if (data != null) {
            @SuppressWarnings("unchecked") final List<T> items = data.getParcelableArrayList(getItemsKey());
            addItemsToWrappedAdapter(items);
        }
    }

    private void addItemsToWrappedAdapter(List<T> items) {
        ((BaseItemsAdapter<T>) mWrapped).addItems(items);
    }

    private Bundle getLoaderArgs() {
        // A fresh bundle is built for every request so the stored base arguments are never
        // changed. For example, with 40 items already loaded and the limit at 20, the request
        // carries offset 40 and limit 20.
        final Bundle loaderArgs = new Bundle();
        loaderArgs.putAll(mLoaderArgs);
        loaderArgs.putInt("offset", itemsLoadedCount());
        loaderArgs.putInt("limit", mLimit);
        return loaderArgs;
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        return TvApplication.getInstance().createLoader(id, mContext, args);
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        handleLoadedChunk(data);
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(mLoaderId);
        }
    }

    private void handleLoadedChunk(@Nullable Bundle data) {
        // Stays true for null data or an empty or absent list, so such a result ends incremental
        // loading.
        boolean completed = true;
        if (data != null) {
            if (hasItems(data)) {
                addItems(data);
                // Runs after addItems, so the loaded count already includes this chunk.
                completed = isLastChunk(data);
            }
        }
        onChunkLoaded(completed);
    }

    private boolean hasItems(Bundle data) {
        if (data != null) {
            @SuppressWarnings("unchecked") final List<T> items = data.getParcelableArrayList(getItemsKey());
            return (items != null && !items.isEmpty());
        }
        return false;
    }

    private boolean isLastChunk(Bundle data) {
        final IPagination pagination = data.getParcelable("meta");
        // With pagination metadata and a nonzero total, loading ends once the loaded count reaches
        // the total: with a total of 45, 40 loaded continues and 45 loaded stops. Otherwise any
        // chunk whose size differs from mLimit ends loading: with a limit of 20, a chunk of 13 is
        // the last.
        if (pagination != null && pagination.getTotalCount() != 0) {
            return pagination.getTotalCount() <= itemsLoadedCount();
        } else {
            @SuppressWarnings("unchecked") final List<T> items = data.getParcelableArrayList(getItemsKey());
            return items == null || items.size() != mLimit;
        }
    }

    /**
     * Changes the size sent with the next request and the size compared in isLastChunk.
     */
    public void setLimit(int limit) {
        mLimit = limit;
    }

    private int itemsLoadedCount() {
        return mWrapped.getCount();
    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {
    }

    @Override
    protected void startLoading() {
        if (mLoaderManager != null) {
            // forceLoad makes the restarted loader begin fetching at once; with no LoaderManager,
            // nothing is requested.
            mLoaderManager.restartLoader(mLoaderId, getLoaderArgs(), this).forceLoad();
        }
    }

    private String getItemsKey() {
        return "items";
    }
}
