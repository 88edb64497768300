package com.talnemex.tv5.adapters;

import java.util.List;

/**
 * Base adapter for recycler views with the single class of items.
 */
public abstract class SimpleItemsRecyclerAdapter<T> extends BaseItemsRecyclerAdapter<T> {

    protected int mLayoutRes;

    protected SimpleItemsRecyclerAdapter(List<T> items, int layoutRes) {
        super(items);
        mLayoutRes = layoutRes;
    }

    @Override
    protected int getLayoutRes(int position) {
        return mLayoutRes;
    }

    /**
     * The layout resource is also the view type, so all items share one type and one layout.
     */
    @Override
    public int getItemViewType(int position) {
        return mLayoutRes;
    }

}
