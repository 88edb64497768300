/*
 * Wraps an adapter and adds one loading row at the end until loading is marked complete, asking a
 * subclass for more data when the list is scrolled near its end. getView starts startLoading, and
 * the subclass reports back through onChunkLoaded. Observers and change notices all go to the
 * wrapped adapter, so the wrapper and the wrapped adapter share the same observers.
 */
package com.talnemex.tv5.utils;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.tv5.R;
import com.talnemex.utils.TvBaseAdapter;

public abstract class IncrementalLoadingAdapterWrapper extends TvBaseAdapter {
    /**
     * Loading starts when a view this many items or fewer before the wrapped end is requested.
     */
    private static final int REQUEST_MORE_ON_POSITION_FROM_END = 5;
    protected final TvBaseAdapter mWrapped;
    protected boolean mIncrementalLoadingComplete = false;
    private boolean mIncrementalLoadingInProgress = false;
    protected final Context mContext;
    private OnLoadCompleteListener mLoadCompleteListener;

    public IncrementalLoadingAdapterWrapper(Context context, TvBaseAdapter wrapped) {
        mContext = context;
        mWrapped = wrapped;
    }

    @Override
    public Intent createClickIntent(int position) {
        if (position >= mWrapped.getCount()) {
            return null;
        }
        return mWrapped.createClickIntent(position);
    }

    @Override
    public int getCount() {
        // For example, 20 wrapped items give 21 positions until loading completes.
        return mWrapped.getCount() + (mIncrementalLoadingComplete ? 0 : 1);
    }

    protected View getIncrementalLoadingView(ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(R.layout.item_incremental_loading, parent, false);
    }

    @Override
    public Object getItem(int position) {
        if (position >= mWrapped.getCount()) {
            return null;
        }
        return mWrapped.getItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= mWrapped.getCount()) {
            // The loading row uses the one extra type added by getViewTypeCount, which is the
            // highest type index.
            return getViewTypeCount() - 1;
        }
        return mWrapped.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!mIncrementalLoadingInProgress && !mIncrementalLoadingComplete) {
            // For example, with 20 wrapped items, requesting position 15 leaves 5 and starts a
            // load; the in-progress flag stops the following rows from starting another.
            int leftItems = mWrapped.getCount() - position;
            if (leftItems <= REQUEST_MORE_ON_POSITION_FROM_END) {
                mIncrementalLoadingInProgress = true;
                startIncrementalLoading();
            }
        }
        if (position >= mWrapped.getCount()) {
            // A recycled view passed in for this position can only be of the loading type, so it
            // is reused as it is.
            return convertView != null ? convertView : getIncrementalLoadingView(parent);
        }
        return mWrapped.getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount() + 1;
    }

    public TvBaseAdapter getWrapped() {
        return mWrapped;
    }

    @Override
    public void notifyDataSetChanged() {
        mWrapped.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        mWrapped.notifyDataSetInvalidated();
    }

    protected abstract void startLoading();

    /**
     * Only a successful chunk marks loading complete, which removes the loading row; in both cases
     * the in-progress flag is cleared.
     */
    protected void onChunkLoaded(boolean success) {
        if (success) {
            setIncrementalLoadingComplete();
        }
        mIncrementalLoadingInProgress = false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mWrapped.registerDataSetObserver(observer);
    }

    /**
     * The listener is told whether the wrapped adapter ended up empty.
     */
    protected void setIncrementalLoadingComplete() {
        mIncrementalLoadingComplete = true;
        notifyDataSetChanged();
        if (null != mLoadCompleteListener) {
            mLoadCompleteListener.onLoadComplete(mWrapped.getCount() == 0);
        }
        mWrapped.notifyDataSetChanged();
    }

    public void setOnLoadCompleteListener(OnLoadCompleteListener listener) {
        mLoadCompleteListener = listener;
    }

    /**
     * Resets the complete flag, so calling this restores the loading row and fetches again.
     */
    protected void startIncrementalLoading() {
        mIncrementalLoadingInProgress = true;
        mIncrementalLoadingComplete = false;
        startLoading();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mWrapped.unregisterDataSetObserver(observer);
    }

    public interface OnLoadCompleteListener {
        void onLoadComplete(boolean isEmpty);
    }
}
