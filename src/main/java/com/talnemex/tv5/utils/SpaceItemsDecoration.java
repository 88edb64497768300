/*
 * Gives every RecyclerView item the same inset on all four sides, so two neighbouring items end up
 * separated by twice the offset.
 */
package com.talnemex.tv5.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class SpaceItemsDecoration extends RecyclerView.ItemDecoration {

    private final int mOffset;

    public SpaceItemsDecoration(int offset) {
        mOffset = offset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = mOffset;
        outRect.right = mOffset;
        outRect.top = mOffset;
        outRect.bottom = mOffset;
    }
}
