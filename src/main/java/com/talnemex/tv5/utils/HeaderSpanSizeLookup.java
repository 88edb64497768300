/*
 * Makes header rows in a RecyclerView grid span the whole row, lets other registered view types
 * take a set number of spans, and gives every other item a span of 1. Both rules are keyed on the
 * adapter's view type. The static register methods install one lookup in the recycler's
 * GridLayoutManager on first use and reuse it afterwards.
 */
package com.talnemex.tv5.utils;

import android.util.SparseArray;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;

public class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private final RecyclerView mRecyclerView;
    private final GridLayoutManager mLayoutManager;
    private final HashSet<Integer> mHeaderIds;
    /**
     * Span size per view type, used for types that are not registered as headers.
     */
    private final SparseArray<Integer> mCustomSpans;

    public HeaderSpanSizeLookup(RecyclerView recyclerView, GridLayoutManager layoutManager) {
        mHeaderIds = new HashSet<>();
        mCustomSpans = new SparseArray<>();
        mRecyclerView = recyclerView;
        mLayoutManager = layoutManager;
        // Lets the layout manager cache span indexes, which stays correct only while each view
        // type keeps a fixed span size.
        setSpanIndexCacheEnabled(true);
    }

    private int getItemTypeId(int position) {
        return mRecyclerView.getAdapter().getItemViewType(position);
    }

    /**
     * Returns null when the layout manager is not a GridLayoutManager, and then the register calls
     * do nothing. A span size lookup of any other type is replaced.
     */
    private static HeaderSpanSizeLookup getSpanSizeFromRecycler(RecyclerView recyclerView) {
        HeaderSpanSizeLookup result = null;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            GridLayoutManager.SpanSizeLookup sizeLookup = gridLayoutManager.getSpanSizeLookup();
            if (sizeLookup instanceof HeaderSpanSizeLookup) {
                result = (HeaderSpanSizeLookup)sizeLookup;
            } else {
                result = new HeaderSpanSizeLookup(recyclerView, gridLayoutManager);
                gridLayoutManager.setSpanSizeLookup(result);
            }
        }
        return result;
    }

    private boolean isHeader(int position) {
        return mHeaderIds.contains(getItemTypeId(position));
    }

    public static void registerHeaderId(RecyclerView recyclerView, int headerId) {
        HeaderSpanSizeLookup spanSizeLookup = getSpanSizeFromRecycler(recyclerView);
        if (spanSizeLookup != null) {
            spanSizeLookup.registerHeaderType(headerId);
        }
    }

    public static void registerCustomSpan(RecyclerView recyclerView, int itemId, int spanSize) {
        HeaderSpanSizeLookup spanSizeLookup = getSpanSizeFromRecycler(recyclerView);
        if (spanSizeLookup != null) {
            spanSizeLookup.registerCustomSpan(itemId, spanSize);
        }
    }

    @Override
    public int getSpanSize(int position) {
        int result;
        // Header types take priority over custom spans: a type registered as both still fills the
        // whole row.
        if (isHeader(position)) {
            result = mLayoutManager.getSpanCount();
        } else {
            result = mCustomSpans.get(getItemTypeId(position), 1);
        }
        return result;
    }

    public void registerCustomSpan(int itemId, int spanSize) {
        mCustomSpans.append(itemId, spanSize);
    }

    public void registerHeaderType(int headerId) {
        mHeaderIds.add(headerId);
    }

}
