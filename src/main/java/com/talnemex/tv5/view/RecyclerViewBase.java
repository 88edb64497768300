package com.talnemex.tv5.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewBase extends RecyclerView {
    public RecyclerViewBase(Context context) {
        super(context);
    }

    public RecyclerViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Once an adapter is set, later ones are swapped in and existing views are dropped
    @Override
    public void setAdapter(Adapter adapter) {
        // The first adapter is set normally. Any later call, null included, goes through
        // swapAdapter with true, which recycles the current views.
        if ( getAdapter() == null ) {
            super.setAdapter( adapter );
        } else {
            super.swapAdapter( adapter, true );
        }
    }
}
