/*
 * RecyclerView shown as a grid whose column count, column width and spacing come from layout
 * attributes. A fixed column count is used as given; with none set and a column width given, the
 * span count is recomputed from the measured width after every measure. Spacing, when either value
 * is positive, is applied through an item decoration.
 */
package com.talnemex.tv5.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.R;

public class GridRecyclerView extends RecyclerViewBase {

	private final GridLayoutManager mLayoutManager;

	private float mVerticalSpacing = 0f;
	private float mHorizontalSpacing = 0f;
	private float mColumnWidth = 0f;
	/**
	 * -1 means unset, and only then does onMeasure fit columns to the width; a value of 0 also
	 * gives one span but turns fitting off.
	 */
	private int mNumColumns = -1;

	public GridRecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GridRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.GridRecyclerView, defStyle, 0);
		try {
			mNumColumns = a.getInt(R.styleable.GridRecyclerView_android_numColumns, mNumColumns);
			mColumnWidth = a.getDimension(R.styleable.GridRecyclerView_android_columnWidth, mColumnWidth);
			mVerticalSpacing = a.getDimension(R.styleable.GridRecyclerView_android_verticalSpacing, mVerticalSpacing);
			mHorizontalSpacing = a.getDimension(R.styleable.GridRecyclerView_android_horizontalSpacing, mHorizontalSpacing);
		} finally {
			a.recycle();
		}
		mLayoutManager = new GridLayoutManager(getContext(), mNumColumns > 0 ? mNumColumns : 1);
		setLayoutManager(mLayoutManager);
		if (mVerticalSpacing > 0 || mHorizontalSpacing > 0) {
			addItemDecoration(new SpacingDecoration());
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		// E.g. 1000 px wide with 300 px columns gives 3.33, truncated to 3; a view narrower than
		// one column still gets 1.
		if (mNumColumns == -1 && mColumnWidth > 0f) {
			int columns = (int) Math.max(1f, getMeasuredWidth() / mColumnWidth);
			mLayoutManager.setSpanCount(columns);
		}
	}

	/**
	 * Puts horizontal spacing left of each item not in the first span column and vertical spacing
	 * above each item whose position is at least the span count, so the grid has no outer gap.
	 */
	private final class SpacingDecoration extends RecyclerView.ItemDecoration {
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
			int position = params.getViewAdapterPosition();
			int columns = mLayoutManager.getSpanCount();
			GridLayoutManager.SpanSizeLookup spanSizeLookup = mLayoutManager.getSpanSizeLookup();
			int column = spanSizeLookup.getSpanIndex(position, columns);
			int leftOffset = column > 0 ? (int) mHorizontalSpacing : 0;
			int topOffset = position >= columns ? (int) mVerticalSpacing : 0;
			outRect.set(leftOffset, topOffset, 0, 0);
		}
	}
}
