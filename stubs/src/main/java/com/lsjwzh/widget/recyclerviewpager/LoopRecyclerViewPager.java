// Stand-in for RecyclerViewPager's LoopRecyclerViewPager: a pager whose pages repeat without end.
// The given adapter is shown through a wrapper with a practically endless count that maps each
// position onto the real items (position % real count), starting in the middle so that paging
// works both ways. Positions passed in and out of the loop-specific calls are real item positions.
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class LoopRecyclerViewPager extends RecyclerViewPager {

    private LoopAdapter mLoopAdapter;

    public LoopRecyclerViewPager(Context context) {
        super(context);
    }

    public LoopRecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoopRecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * getAdapter() returns the wrapper, so setting the adapter already shown again changes
     * nothing.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        if (mLoopAdapter != null) {
            if (mLoopAdapter.mAdapter == adapter) {
                return;
            }
            mLoopAdapter.mAdapter.unregisterAdapterDataObserver(mLoopAdapter.mObserver);
        }
        mLoopAdapter = adapter != null ? new LoopAdapter(adapter) : null;
        super.setAdapter(mLoopAdapter);
        scrollToMiddle();
    }

    public int getActualCurrentPosition() {
        int count = mLoopAdapter != null ? mLoopAdapter.mAdapter.getItemCount() : 0;
        return count > 0 ? getCurrentPosition() % count : getCurrentPosition();
    }

    /**
     * Scrolls by as many pages as the real position is from the current one; one past the last item
     * is the first item again, reached by scrolling forward.
     */
    @Override
    public void smoothScrollToPosition(int position) {
        super.smoothScrollToPosition(getCurrentPosition() + position - getActualCurrentPosition());
    }

    private void scrollToMiddle() {
        int count = mLoopAdapter != null ? mLoopAdapter.mAdapter.getItemCount() : 0;
        if (count > 0) {
            int middle = Integer.MAX_VALUE / 2;
            scrollToPosition(middle - middle % count);
        }
    }

    private final class LoopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
        final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                onItemsChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onItemsChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onItemsChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onItemsChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onItemsChanged();
            }
        };
        private int mLastCount;

        LoopAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
            mAdapter = adapter;
            mLastCount = adapter.getItemCount();
            adapter.registerAdapterDataObserver(mObserver);
        }

        /**
         * Positions do not map one to one, so any change redraws all; when the first items arrive
         * the pager moves to the middle.
         */
        private void onItemsChanged() {
            notifyDataSetChanged();
            int count = mAdapter.getItemCount();
            if (mLastCount == 0 && count > 0) {
                scrollToMiddle();
            }
            mLastCount = count;
        }

        @Override
        public int getItemCount() {
            return mAdapter.getItemCount() > 0 ? Integer.MAX_VALUE : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position % mAdapter.getItemCount());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return mAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            mAdapter.onBindViewHolder(holder, position % mAdapter.getItemCount());
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            mAdapter.onViewRecycled(holder);
        }

        @Override
        public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
            return mAdapter.onFailedToRecycleView(holder);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            mAdapter.onViewAttachedToWindow(holder);
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            mAdapter.onViewDetachedFromWindow(holder);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            mAdapter.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            mAdapter.onDetachedFromRecyclerView(recyclerView);
        }
    }
}
