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

    @Override
    protected int wrapAdapterPosition(int position) {
        return position;
    }

    @Override
    protected int getWrappedPosition(int position) {
        return position;
    }
}
