/*
 * Provides a list-backed RecyclerView adapter that can grow at its end. Subclasses supply a layout
 * per view type and a holder for the inflated view. onItemsLoaded appends new items to mItems and
 * notifies only the inserted range, so getItemCount and getItem always reflect the list as it
 * stands.
 */
package com.talnemex.tv5.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseItemsRecyclerAdapter<T> extends IncrementableAdapter<T>{

    protected List<T> mItems;

    protected abstract RecyclerView.ViewHolder createHolder(View itemView, int viewType);

    protected abstract int getLayoutRes(int type);

    /**
     * @param items Initial list of item
     */
    protected BaseItemsRecyclerAdapter(List<T> items) {
        super();
        // A null argument becomes an empty list. A non-null list is kept by reference, so later
        // appends go into the caller's list, which must therefore support addAll.
        mItems = items == null ? new ArrayList<>(0) : items;
    }

    public T getItem(int position) {
        // Out-of-range positions, including negatives, yield null instead of throwing.
        if (position >= mItems.size() || position < 0)
            return null;
        else
            return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getLoadedItemsCount() {
        return getItemCount();
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView adds the view to the parent
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(viewType), parent, false);
        return createHolder(view, viewType);
    }

    @Override
    public void onItemsLoaded(List<T> items, Bundle extraFlags) {
        // The old size is read before addAll so the range starts at the previous end; with 10
        // items and 3 loaded, this notifies an insertion of 3 at position 10.
        int count = mItems.size();
        mItems.addAll(items);
        notifyItemRangeInserted(count, items.size());
    }
}
