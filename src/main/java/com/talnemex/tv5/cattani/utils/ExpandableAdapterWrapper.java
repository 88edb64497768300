/*
 * Presents a wrapped list adapter with one extra "expand" entry appended after its items. Any
 * position below the wrapped count is delegated unchanged. Position equal to the count is the
 * extra entry: it gets its own view type, the id -1, a null item and an intent for the expand
 * action. getView records the last wrapped view it built, so subclasses can size the extra cell
 * against it. Data observers register on the wrapped adapter so its changes refresh the list.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.tv5.cattani.R;
import com.talnemex.utils.TvBaseAdapter;

public class ExpandableAdapterWrapper extends TvBaseAdapter {

    private TvBaseAdapter mWrapped;
    protected LayoutInflater mInflater;
    private String mExpandAction;
    private View mLastViewSeen;
    private Bundle mExpandArgs;

    public ExpandableAdapterWrapper(LayoutInflater inflater, TvBaseAdapter wrapped, String expandAction) {
        mWrapped = wrapped;
        mInflater = inflater;
        mExpandAction = expandAction;
    }

    public ExpandableAdapterWrapper(LayoutInflater mInflater, TvBaseAdapter mWrapped, String mExpandAction, Bundle expandArgs) {
        this(mInflater, mWrapped, mExpandAction);
        mExpandArgs = expandArgs;
    }

    /**
     * Wrapped items keep their own intent, plus a REFERRER extra derived from the expand action. A
     * null intent stays null. The extra entry gets an intent with the expand action, carrying the
     * stored arguments or an empty bundle.
     */
    @Override
    public Intent createClickIntent(int position) {
        if (position < mWrapped.getCount()) {
            final Intent intent = mWrapped.createClickIntent(position);
            if (intent != null) {
                intent.putExtra("REFERRER", AnalyticsUtils.convertPageToReferrer(mExpandAction));
            }
            return intent;
        }
        //if last item
        final Intent intent = new Intent(mExpandAction);
        intent.putExtras(mExpandArgs == null ? new Bundle() : mExpandArgs);
        return intent;
    }

    @Override
    public int getCount() {
        return mWrapped.getCount() + 1;
    }

    /**
     * Subclasses override this to change the extra cell. lastView is the most recent wrapped item
     * view, or null if none has been built yet.
     */
    protected View getExpandView(int position, View convert, ViewGroup parent, View lastView) {
        return convert == null ? mInflater.inflate(R.layout.item_more, parent, false) : convert;
    }

    @Override
    public Object getItem(int position) {
        if (position < mWrapped.getCount()) {
            return mWrapped.getItem(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (position == mWrapped.getCount()) {
            return -1;
        }
        return mWrapped.getItemId(position);
    }

    /**
     * The extra entry takes the first type number past the wrapped ones. With two wrapped types (0
     * and 1) it uses 2, which matches the count of three from getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {

        if (position < mWrapped.getCount()) {
            return mWrapped.getItemViewType(position);
        }
        return mWrapped.getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < mWrapped.getCount()) {
            // Remembered so the extra cell, built later in the same pass, can measure against it.
            mLastViewSeen = mWrapped.getView(position, convertView, parent);
            return mLastViewSeen;
        }
        return getExpandView(position, convertView, parent, mLastViewSeen);
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount() + 1;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mWrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mWrapped.unregisterDataSetObserver(observer);
    }
}
