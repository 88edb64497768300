/*
 * Linear RecyclerView whose orientation, vertical by default, and divider size, zero by default,
 * come from layout attributes. A horizontal list is made not focusable in touch mode, and a
 * decoration puts a gap of the divider size before every item but the first.
 */
package com.talnemex.tv5.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.R;

public class ListRecyclerView extends RecyclerViewBase {

    public ListRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	public ListRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ListRecyclerView, defStyle, 0);
        int orientation = RecyclerView.VERTICAL;
        int dividerSize = 0;
		try {
            orientation = a.getInt(R.styleable.ListRecyclerView_android_orientation, orientation);
            dividerSize = a.getDimensionPixelOffset(R.styleable.ListRecyclerView_dividerSize, 0);
		} finally {
			a.recycle();
		}
        if (orientation == RecyclerView.HORIZONTAL) {
            setFocusableInTouchMode(false);
        }
		setLayoutManager(new LinearLayoutManager(getContext(), orientation, false));
        // Added even when the divider size is zero, in which case every offset is zero.
        addItemDecoration(new DividerDecoration(dividerSize, orientation));
	}

	/**
	 * The gap goes above an item in a vertical list and to its left in a horizontal one, so the
	 * first item has no leading gap and the last no trailing gap.
	 */
	private static final class DividerDecoration extends RecyclerView.ItemDecoration {

        private final int dividerSize;
        private final int orientation;

        private DividerDecoration(int dividerSize, int orientation) {
            this.dividerSize = dividerSize;
            this.orientation = orientation;
        }

        @Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
			final int position = params.getViewPosition();
            if (position > 0 && dividerSize > 0) {
                if (orientation == RecyclerView.VERTICAL) {
                    outRect.set(0, dividerSize, 0, 0);
                } else {
                    outRect.set(dividerSize, 0, 0, 0);
                }
            } else {
                // The base implementation sets all offsets to zero.
                super.getItemOffsets(outRect, view, parent, state);
            }
        }
	}
}
