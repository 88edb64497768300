/*
 * Base for adapters that accept appended batches through onItemsLoaded and can report how many
 * items are loaded so far.
 */
package com.talnemex.tv5.adapters;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class IncrementableAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public int getLoadedItemsCount() {
        return getItemCount();
    }

    public abstract void onItemsLoaded(List<T> items, Bundle extraFlags);
}
