/*
 * Shows a title row above an incrementally loaded list, but can suppress the title until the first
 * chunk arrives. While the title is hidden, count, view type and position mapping pass straight
 * through to the wrapped adapter. On the first loaded chunk, the title is revealed and announced
 * as a single-row insertion at position 0.
 */
package com.talnemex.tv5.adapters;

import android.os.Parcelable;

import java.util.List;

public class HidableTitleAdapterWrapper<T extends Parcelable> extends TitleHeaderAdapter implements IncrementalLoadingRecyclerAdapterWrapper.OnChunkLoadedListener<T> {
    /**
     * When true, every override here bypasses the title row and uses wrapped positions unchanged.
     */
    private boolean mHideTitle;

    public HidableTitleAdapterWrapper(IncrementalLoadingRecyclerAdapterWrapper<T> wrapped, int typeId, String headerString) {
        super(wrapped, typeId, headerString);
        wrapped.addOnChunkLoadedListener(this);
        // Starts hidden when the wrapped adapter reports exactly one item and its load is not
        // complete.
        if (wrapped.getItemCount() == 1 && !wrapped.isLoadComplete())
            mHideTitle = true;
    }

    private void setHideTitle(boolean hideTitle){
        if (mHideTitle != hideTitle) {
            mHideTitle = hideTitle;
            // Notifies only on a real state change, as a one-row removal or insertion at position
            // 0.
            if (mHideTitle)
                notifyItemRangeRemoved(0, 1);
            else
                notifyItemRangeInserted(0, 1);
        }
    }

    @Override
    public int getItemCount() {
        return !mHideTitle ? super.getItemCount() : mWrapped.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return !mHideTitle ? super.getItemViewType(position) : mWrapped.getItemViewType(position);
    }

    @Override
    protected int getWrappedPosition(int position) {
        return !mHideTitle ? super.getWrappedPosition(position) : position;
    }

    @Override
    protected int wrapAdapterPosition(int position) {
        return !mHideTitle ? super.wrapAdapterPosition(position) : position;
    }

    @Override
    public void onChunkLoaded(int start, List<T> items) {
        // Only the first chunk after hiding has an effect; later chunks find the flag already
        // false.
        if (mHideTitle) setHideTitle(false);
    }
}
