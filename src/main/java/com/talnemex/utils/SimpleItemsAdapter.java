/*
 * Adapter base for lists where every position uses the same layout. It turns the position-based
 * createTag and fillData hooks of BaseItemsAdapter into item-based ones, so subclasses only build
 * a view tag and fill it from one item.
 */
package com.talnemex.utils;

import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

public abstract class SimpleItemsAdapter<T> extends BaseItemsAdapter<T> {

    private int mLayoutRes;

    public SimpleItemsAdapter(LayoutInflater inflater, int layoutResId, List<T> items) {
        super(inflater, items);
        mLayoutRes = layoutResId;
    }

    @Override
    protected Object createTag(View view, int position) {
        return createTag(view);
    }

    @Override
    protected void fillData(Object tag, int position) {
        // Looks up the item for the position, so subclasses never deal with positions.
        fillData(tag, getItem(position));
    }

    @Override
    public int getLayoutRes(int position) {
        return mLayoutRes;
    }

    protected abstract Object createTag(View view);

    protected abstract void fillData(Object tag, T item);

}
