package com.talnemex.tv5.adapters;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Appends one footer row after the wrapped items. Wrapped positions are unchanged, so no
 * translation is needed.
 */
public class FooterAdapterWrapper extends HeaderAdapterWrapper {
    /**
     * @param wrapped        Wrapped adapter
     * @param footerLayoutId Unique type id for footer view type, also used as its layout.
     */
    public FooterAdapterWrapper(RecyclerView.Adapter<RecyclerView.ViewHolder> wrapped, int footerLayoutId) {
        super(wrapped, footerLayoutId);
    }

    @Override
    public boolean isHeader(int position) {
        return (position == mWrapped.getItemCount());
    }

    /**
     * Wrapped notifications need no shifting here; observers are attached straight to the wrapped
     * adapter instead.
     */
    @Override
    protected void registerWrappedObserver() {}

    @Override
    protected int wrapAdapterPosition(int position) {
        return position;
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // Observers go to both adapters, so notifications from this adapter and from the wrapped
        // one reach the RecyclerView with identical positions.
        super.registerAdapterDataObserver(observer);
        mWrapped.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        mWrapped.unregisterAdapterDataObserver(observer);
    }

    @Override
    protected int getWrappedPosition(int position) {
        return position;
    }
}
