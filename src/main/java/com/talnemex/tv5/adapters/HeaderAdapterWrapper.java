/*
 * Wraps an adapter and adds one extra row, a header at position 0 by default, whose view type is
 * mTypeId and whose layout is inflated from that same id. The extra row exists only while the
 * wrapped adapter has items. Position mapping goes through isHeader, wrapAdapterPosition and
 * getWrappedPosition, which subclasses override to move the row. An observer registered in the
 * constructor translates the wrapped adapter's notifications into this adapter's positions.
 */
package com.talnemex.tv5.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.utils.HeaderSpanSizeLookup;
import com.talnemex.tv5.utils.StubViewHolder;

public class HeaderAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final RecyclerView.Adapter<RecyclerView.ViewHolder> mWrapped;
    /**
     * Serves both as the header view type and as the layout resource to inflate, so it must not
     * collide with any view type of the wrapped adapter.
     */
    protected final int mTypeId;

    /**
     * @param wrapped      Wrapped adapter
     * @param headerTypeId Unique type id for header view type, also used as its layout.
     */
    public HeaderAdapterWrapper(RecyclerView.Adapter<RecyclerView.ViewHolder> wrapped, int headerTypeId) {
        super();
        mWrapped = wrapped;
        mTypeId = headerTypeId;
        registerWrappedObserver();
    }

    public boolean isHeader(int position) {
        return (position == 0);
    }

    /**
     * Maps a wrapped position to this adapter's position; wrapped item 0 shows at position 1.
     */
    protected int wrapAdapterPosition(int position) {
        return position + 1;
    }

    protected int getWrappedPosition(int position) {
        return position - 1;
    }

    protected RecyclerView.ViewHolder createHeaderViewHolder(View view) {
        return new StubViewHolder(view);
    }

    protected void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        final int size = mWrapped.getItemCount();

        // An empty wrapped adapter yields 0, so the header never appears alone.
        if (size == 0) {
            return 0;
        } else {
            return size + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? mTypeId : mWrapped.getItemViewType(getWrappedPosition(position));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Registers the extra row's type id with HeaderSpanSizeLookup for this RecyclerView before
        // forwarding the attach to the wrapped adapter.
        HeaderSpanSizeLookup.registerHeaderId(recyclerView, mTypeId);
        mWrapped.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatches by view type, so the extra row is recognised wherever isHeader places it.
        if (getItemViewType(position) != mTypeId) {
            mWrapped.onBindViewHolder(viewHolder, getWrappedPosition(position));
        } else {
            bindHeaderViewHolder(viewHolder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == mTypeId) {
            return createHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(mTypeId, parent, false));
        } else {
            return mWrapped.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mWrapped.onDetachedFromRecyclerView(recyclerView);
    }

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
                // When the insert fills a previously empty adapter, the header appears too;
                // inserting 5 into an empty adapter notifies 6 rows inserted at 0.
                if (itemCount > 0 && mWrapped.getItemCount() == itemCount) {
                    notifyItemRangeInserted(0, itemCount + 1);
                } else {
                    notifyItemRangeInserted(wrapAdapterPosition(positionStart), itemCount);
                }
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // A range move is reported as one move per item, each endpoint shifted into
                // wrapper positions.
                for (int i = 0; i < itemCount; i++) {
                    notifyItemMoved(wrapAdapterPosition(fromPosition + i), wrapAdapterPosition(toPosition + i));
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // When removal empties the wrapped adapter, the header goes as well; removing the
                // last 3 notifies 4 rows removed at 0.
                if (itemCount > 0 && mWrapped.getItemCount() == 0) {
                    notifyItemRangeRemoved(0, itemCount + 1);
                } else {
                    notifyItemRangeRemoved(wrapAdapterPosition(positionStart), itemCount);
                }
            }
        });
    }
}
