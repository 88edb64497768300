// Stand-in for RecyclerViewPager: a RecyclerView that pages. A PagerSnapHelper settles every drag
// and fling on the page nearest the centre; each time the list comes to rest on another page the
// OnPageChangedListeners hear of it. smoothScrollToPosition scrolls the page to the centre.
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewPager extends RecyclerView {

    private final PagerSnapHelper mSnapHelper = new PagerSnapHelper();
    private final List<OnPageChangedListener> mOnPageChangedListeners = new ArrayList<>();
    private int mCurrentPosition = NO_POSITION;

    public RecyclerViewPager(Context context) {
        super(context);
        mSnapHelper.attachToRecyclerView(this);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSnapHelper.attachToRecyclerView(this);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSnapHelper.attachToRecyclerView(this);
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        mOnPageChangedListeners.add(listener);
    }

    /**
     * A new adapter starts on its first page.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        mCurrentPosition = 0;
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        setCurrentPosition(position);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }

    /**
     * Runs before the snap helper's own listener, so the page found here is the one it settles on.
     */
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        LayoutManager layoutManager = getLayoutManager();
        if (state == SCROLL_STATE_IDLE && layoutManager != null) {
            View page = mSnapHelper.findSnapView(layoutManager);
            if (page != null) {
                setCurrentPosition(getChildAdapterPosition(page));
            }
        }
    }

    int getCurrentPosition() {
        return mCurrentPosition;
    }

    private void setCurrentPosition(int position) {
        if (position == NO_POSITION || position == mCurrentPosition) {
            return;
        }
        int oldPosition = mCurrentPosition;
        mCurrentPosition = position;
        for (OnPageChangedListener listener : mOnPageChangedListeners) {
            listener.OnPageChanged(oldPosition, position);
        }
    }

    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }
}
