/*
 * Wraps an adapter with an optional header row before its items and an optional footer row after
 * them. Each row is enabled by a non-zero layout id, which doubles as its view type. Every
 * position calculation checks whether the header id is set to decide whether to shift by one.
 * Unlike the header-only wrapper, the enabled rows stay visible even when the wrapped adapter is
 * empty. An observer registered in the constructor forwards the wrapped adapter's notifications,
 * shifted into wrapper positions.
 */
package com.talnemex.tv5.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.utils.HeaderSpanSizeLookup;
import com.talnemex.tv5.utils.StubViewHolder;

public class HeaderAndFooterAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * 0 means the row is absent; any other value is both the view type and the layout resource,
     * and it must not clash with the wrapped adapter's types.
     */
    @LayoutRes protected int mHeaderLayoutId;
    @LayoutRes
    protected int mFooterLayoutId;
    protected final RecyclerView.Adapter<RecyclerView.ViewHolder> mWrapped;

    /**
     * @param wrapped        Wrapped adapter
     * @param headerLayoutId Unique type id for header view type; 0 means no header.
     * @param footerLayoutId Unique type id for footer view type; 0 means no footer.
     */
    public HeaderAndFooterAdapterWrapper(RecyclerView.Adapter<RecyclerView.ViewHolder> wrapped,
                                         @LayoutRes int headerLayoutId, @LayoutRes int footerLayoutId) {
        super();
        mWrapped = wrapped;
        mHeaderLayoutId = headerLayoutId;
        mFooterLayoutId = footerLayoutId;
        registerWrappedObserver();
    }

    public boolean isHeader(int position) {
        return mHeaderLayoutId != 0 && (position == 0);
    }

    public boolean isFooter(int position) {
        // The footer sits just after the last wrapped item; with a header and 5 items, it is at
        // position 6.
        return mFooterLayoutId != 0 && (position == wrapAdapterPosition(mWrapped.getItemCount()));
    }

    protected int wrapAdapterPosition(int position) {
        // Shifts by one only when a header occupies position 0.
        return mHeaderLayoutId != 0 ? (position + 1) : position;
    }

    protected int getWrappedPosition(int position) {
        return mHeaderLayoutId != 0 ? (position - 1) : position;
    }

    protected RecyclerView.ViewHolder createFooterViewHolder(View view) {
        return new StubViewHolder(view);
    }

    protected void bindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    protected RecyclerView.ViewHolder createHeaderViewHolder(View view) {
        return new StubViewHolder(view);
    }

    protected void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        final int size = mWrapped.getItemCount();

        // With both rows and 5 wrapped items, the count is 7; with a header only, 6; with neither,
        // 5. An empty wrapped adapter with both rows gives 2.
        return mHeaderLayoutId != 0 ? ((mFooterLayoutId != 0 ? (size + 2) : size + 1)) :
               ((mFooterLayoutId != 0 ? size + 1 : size));
    }

    @Override
    public int getItemViewType(int position) {
        // The header is checked first, then the footer; any other position goes to the wrapped
        // adapter after unshifting.
        return isHeader(position) ? mHeaderLayoutId : (isFooter(position) ? mFooterLayoutId : mWrapped.getItemViewType(getWrappedPosition(position)));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (mHeaderLayoutId != 0) HeaderSpanSizeLookup.registerHeaderId(recyclerView, mHeaderLayoutId);
        if (mFooterLayoutId != 0) HeaderSpanSizeLookup.registerHeaderId(recyclerView, mFooterLayoutId);
        mWrapped.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The id checks prevent a zero id from matching, in case the wrapped adapter uses view
        // type 0.
        if (mHeaderLayoutId != 0 && getItemViewType(position) == mHeaderLayoutId) {
            bindHeaderViewHolder(viewHolder, position);
        } else if (mFooterLayoutId != 0 && getItemViewType(position) == mFooterLayoutId) {
            bindFooterViewHolder(viewHolder, position);
        } else {
            mWrapped.onBindViewHolder(viewHolder, getWrappedPosition(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer is tested before the header, so if both ids were equal the footer layout
        // would be used.
        if (mFooterLayoutId != 0 && viewType == mFooterLayoutId)
            return createFooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(mFooterLayoutId, parent, false));

        if (mHeaderLayoutId != 0 && viewType == mHeaderLayoutId)
            return createHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(mHeaderLayoutId, parent, false));

        return mWrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mWrapped.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Starts are shifted by the header offset and counts pass unchanged; the footer needs no
     * notification of its own because its position follows the wrapped count. With a header,
     * inserting 2 at wrapped position 0 notifies 2 inserted at 1.
     */
    protected void registerWrappedObserver() {
        mWrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(wrapAdapterPosition(positionStart), itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(wrapAdapterPosition(positionStart), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                for (int i = 0; i < itemCount; i++) {
                    notifyItemMoved(wrapAdapterPosition(fromPosition + i), wrapAdapterPosition(toPosition + i));
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(wrapAdapterPosition(positionStart), itemCount);
            }
        });
    }
}
