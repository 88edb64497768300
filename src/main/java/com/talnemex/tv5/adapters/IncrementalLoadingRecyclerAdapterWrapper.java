/*
 * Wraps an adapter so that a list fills itself in chunks fetched through a LoaderManager, showing
 * one extra loading row until the data runs out. Binding a row near the end of the wrapped items
 * starts a restartLoader call whose arguments carry the offset and limit. onLoadFinished passes
 * the returned Bundle to the wrapped adapter, tells chunk listeners, and decides from the
 * pagination meta or the chunk size whether loading is finished. Two flags shared by these methods
 * keep the cycle in order: the in-progress flag stops a second request while one is running, and
 * the complete flag removes the loading row.
 */
package com.talnemex.tv5.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.R;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.data.interfaces.IPagination;
import com.talnemex.tv5.utils.HeaderSpanSizeLookup;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.List;

public class IncrementalLoadingRecyclerAdapterWrapper<T extends Parcelable> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LoaderManager.LoaderCallbacks<Bundle> {
    // Load next chunk of data when there are remaining 5 items before the end of the list.
    private static final int REQUEST_MORE_ON_POSITION_FROM_END = 5;
    public static final int DEFAULT_LIMIT = 20;

    private final IncrementableAdapter<T> mWrapped;
    private final LoaderManager mLoaderManager;
    private final Bundle mLoaderArgs;
    private final int mLimit;
    private final int mLoadingLayoutRes;
    private final int mLoaderId;

    /**
     * Entries are told about each chunk in the order they were added; null entries are skipped
     * when notifying.
     */
    private List<OnChunkLoadedListener<T>> mOnChunkLoadedListeners = new ArrayList<>();
    private boolean mIncrementalLoadingComplete = false;
    /**
     * Set before a load starts and cleared only in onLoadFinished, so repeated binds near the end
     * start a single request.
     */
    private boolean mIncrementalLoadingInProgress = false;

    private OnLoadCompleteListener mOnLoadCompleteListener;

    public IncrementalLoadingRecyclerAdapterWrapper(IncrementableAdapter<T> wrapped, LoaderManager loaderManager, int loaderId, Bundle loaderArgs) {
        this(wrapped, loaderManager, loaderId, loaderArgs, R.layout.item_incremental_loading);
    }

    public IncrementalLoadingRecyclerAdapterWrapper(IncrementableAdapter<T> wrapped, LoaderManager loaderManager, int loaderId, Bundle loaderArgs, int loadingLayoutRes) {
        this(wrapped, loaderManager, loaderId, loaderArgs, loadingLayoutRes, DEFAULT_LIMIT);
    }

    public IncrementalLoadingRecyclerAdapterWrapper(IncrementableAdapter<T> wrapped, LoaderManager loaderManager, int loaderId, Bundle loaderArgs, int loadingLayoutRes, int limit) {
        mWrapped = wrapped;
        mLoaderManager = loaderManager;
        mLoaderId = loaderId;
        mLoadingLayoutRes = loadingLayoutRes;
        // A null argument becomes an empty Bundle, so getLoaderArgs can always copy it.
        mLoaderArgs = loaderArgs == null ? new Bundle() : loaderArgs;
        mLimit = limit;

        // Stable ids are turned on only when the wrapped adapter uses them; the loading row then
        // gets the fixed id R.id.loading.
        if (mWrapped.hasStableIds())
            setHasStableIds(true);
    }

    protected String getItemsKey() {
        return "items";
    }

    protected void addItemsToWrappedAdapter(List<T> items, Bundle data) {
        mWrapped.onItemsLoaded(items, data);
    }

    public Bundle getLoaderArgs() {
        Bundle result = new Bundle();
        result.putAll(mLoaderArgs);
        // The offset and limit are put after the caller's arguments, so they replace any values
        // under the same keys. For example, with 40 items loaded and a limit of 20, the request
        // asks for offset 40 and limit 20.
        result.putInt("offset", itemsLoadedCount());
        result.putInt("limit", mLimit);
        return result;
    }

    protected int getLoadingLayoutRes() {
        return mLoadingLayoutRes;
    }

    public void addOnChunkLoadedListener(OnChunkLoadedListener<T> onChunkLoadedListener) {
        mOnChunkLoadedListeners.add(onChunkLoadedListener);
    }
    /**
     * Returns true only for a non-null Bundle whose list under the items key has at least one
     * element.
     */
    public boolean hasItems(Bundle data) {
        boolean result = false;
        if (data != null) {
            final List<T> items = data.getParcelableArrayList(getItemsKey());
            if (items != null && !items.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Called after the chunk has been added, so the loaded count already includes it. With a total
     * count of 45, the chunk that brings the count to 45 is the last one. Without a usable total,
     * a short chunk ends loading: with a limit of 20, a chunk of 13 is the last.
     */
    public boolean isLastChunk(Bundle data){
        IPagination meta = data.getParcelable("meta");
        if (meta != null && meta.getTotalCount() != 0) {
            return meta.getTotalCount() <= itemsLoadedCount();
        } else {
            final List<T> items = data.getParcelableArrayList(getItemsKey());
            return items == null || items.size() != mLimit;
        }
    }

    /**
     * Does nothing when the wrapped adapter already holds items.
     */
    public void loadFirstChunk(){
        if (mWrapped != null && mWrapped.getItemCount() == 0) {
            startIncrementalLoading();
        }
    }

    public void removeOnChunkLoadedListener(OnChunkLoadedListener<T> onChunkLoadedListener) {
        mOnChunkLoadedListeners.remove(onChunkLoadedListener);
    }

    @Override
    public int getItemCount() {
        // The extra row is the loading view; it goes away once loading is complete.
        return mWrapped.getItemCount() + (mIncrementalLoadingComplete ? 0 : 1);
    }

    @Override
    public long getItemId(int position) {
        if (position >= mWrapped.getItemCount()) {
            return R.id.loading;
        }

        return mWrapped.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= mWrapped.getItemCount()) {
            return getLoadingLayoutRes();
        }

        return mWrapped.getItemViewType(position);
    }

    protected int itemsLoadedCount() {
        return mWrapped.getLoadedItemsCount();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        HeaderSpanSizeLookup.registerHeaderId(recyclerView, getLoadingLayoutRes());
        mWrapped.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each bind of a row near the end can start a load. The loading row itself, at position
        // equal to the wrapped count, gives 0 and always qualifies.
        if (!mIncrementalLoadingInProgress && !mIncrementalLoadingComplete && mWrapped.getItemCount() - position <= REQUEST_MORE_ON_POSITION_FROM_END) {
            mIncrementalLoadingInProgress = true;
            startIncrementalLoading();
        }
        // The loading row is not passed to the wrapped adapter, because its position lies past the
        // wrapped items.
        if (getItemViewType(position) != getLoadingLayoutRes()) {
            mWrapped.onBindViewHolder(holder, position);
        }
    }

    /**
     * Call when incremental loading received data chunk.
     * Bundle contains loaders meta information like count or last page indicator.
     *
     * @param data received from loader
     */
    public void addItems(Bundle data, Loader<Bundle> loader) {
        if (data != null) {
            final ArrayList<T> items = data.getParcelableArrayList(getItemsKey());
            addItemsToWrappedAdapter(items, data);
            // Each listener gets the id of the loader that produced the chunk, together with the
            // chunk's items.
            if (!mOnChunkLoadedListeners.isEmpty()) {

                LogTv.d("Incremental", "on chunk loaded");

                for (OnChunkLoadedListener<T> l : mOnChunkLoadedListeners) {
                    if (l != null) {

                        l.onChunkLoaded(loader.getId(), items);
                    }
                }
            }
        }
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle bundle) {
        return TvApplication.getInstance().createLoader(id, TvApplication.getInstance(), bundle);
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        LogTv.d("Incremental", "on load finished");

        // A null or empty result is treated as the end of the data.
        if (data != null & hasItems(data)) {
            addItems(data, loader);

            if (isLastChunk(data)) {
                setIncrementalLoadingComplete();
            }
        } else {
            setIncrementalLoadingComplete();
        }
        mIncrementalLoadingInProgress = false;
        // The loader is destroyed after each chunk, so the next restartLoader builds a new one
        // with the updated offset.
        mLoaderManager.destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == getLoadingLayoutRes()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(getLoadingLayoutRes(), parent, false);
            return new LoadingViewHolder(view);
        }
        return mWrapped.onCreateViewHolder(parent, viewType);
    }

    /**
     * notifyDataSetChanged is needed here because getItemCount now drops the loading row. The
     * listener gets true when no items were loaded at all.
     */
    protected void setIncrementalLoadingComplete() {
        mIncrementalLoadingComplete = true;
        notifyDataSetChanged();
        if (mOnLoadCompleteListener != null) mOnLoadCompleteListener.onLoadComplete(mWrapped.getItemCount() == 0);
        mWrapped.notifyDataSetChanged();
    }

    protected void startIncrementalLoading() {
        // Clearing the complete flag brings the loading row back if loading is started again after
        // it ended.
        mIncrementalLoadingInProgress = true;
        mIncrementalLoadingComplete = false;

        LogTv.d("Incremental", "start incremental loading");

        // The arguments are built at call time, so every request uses the current loaded count as
        // its offset.
        mLoaderManager.restartLoader(mLoaderId, getLoaderArgs(), this)
                .forceLoad();
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        // Observers are also registered on the wrapped adapter, so its own change notifications
        // reach the RecyclerView directly.
        mWrapped.registerAdapterDataObserver(observer);
    }

    public void setOnLoadCompleteListener(OnLoadCompleteListener onLoadCompleteListener) {
        mOnLoadCompleteListener = onLoadCompleteListener;
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        mWrapped.unregisterAdapterDataObserver(observer);
    }

    public boolean isLoadComplete() {
        return mIncrementalLoadingComplete;
    }

    private static final class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnLoadCompleteListener{
        void onLoadComplete(boolean isEmpty);
    }

    public interface OnChunkLoadedListener<T extends Parcelable> {
        void onChunkLoaded(int loaderId, List<T> items);
    }

}
