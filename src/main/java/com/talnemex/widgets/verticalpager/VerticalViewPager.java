package com.talnemex.widgets.verticalpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;
import androidx.customview.view.AbsSavedState;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Pager that turns its pages up and down, fed by a {@link PagerAdapter}.
 * <p/>
 * Every page is as wide as the pager. Its height is the fraction of the pager's height given by
 * {@link IPagerAdapterVertical#getPageHeight(int)} when the adapter implements it, else the whole
 * height. The pages stand one under the other; the current item is the page scrolled to the top
 * of the pager, as far as the pages below it allow (the last pages may not reach the top).
 * <p/>
 * The adapter's pages are created for the pages in view plus {@link #DEFAULT_OFFSCREEN_PAGES} on
 * each side. Page heights are read when the adapter is set or changes; after a change of heights
 * alone, {@link #forcePopulate(int)} reads them again.
 * <p/>
 * Children whose {@link LayoutParams#isDecor} is set are not pages: they stay in place at the
 * top (or at the bottom, by their layout_gravity) whatever the scroll.
 */
public class VerticalViewPager extends ViewGroup {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /**
     * Pages kept created above and below the pages in view.
     */
    public static final int DEFAULT_OFFSCREEN_PAGES = 1;

    private static final int MAX_SETTLE_DURATION = 600; // ms
    private static final int MIN_DISTANCE_FOR_FLING = 25; // dips
    private static final int MIN_FLING_VELOCITY = 400; // dips per second
    private static final int CLOSE_ENOUGH = 2; // dips
    private static final int INVALID_POINTER = -1;

    /**
     * Decelerates to the end: fast start, soft stop.
     */
    private static final Interpolator INTERPOLATOR = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    private static final Comparator<ItemInfo> POSITION_ORDER = new Comparator<ItemInfo>() {
        @Override
        public int compare(ItemInfo lhs, ItemInfo rhs) {
            return lhs.position - rhs.position;
        }
    };


    /**
     * Listener of the pages of a {@link VerticalViewPager}.
     */
    public interface OnPageChangeListener {


        /**
         * @param position             the page at the top of the pager
         * @param positionOffset       how far (0..1) the pager has scrolled from that page to
         *                             the next one
         * @param positionOffsetPixels the same in pixels
         */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);


        /**
         * A new current item, while the pager may still be scrolling to it.
         */
        void onPageSelected(int position);


        /**
         * @param state {@link #SCROLL_STATE_IDLE}, {@link #SCROLL_STATE_DRAGGING} or
         *              {@link #SCROLL_STATE_SETTLING}
         */
        void onPageScrollStateChanged(int state);
    }


    /**
     * Layout parameters of the pager's children.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * true for a child that is not a page: it stays in place while the pages scroll.
         */
        public boolean isDecor;

        /**
         * Where a decor child stands: Gravity.TOP (default), Gravity.CENTER_VERTICAL or
         * Gravity.BOTTOM.
         */
        public int gravity = Gravity.TOP;

        /**
         * A page added during layout, to be measured before it is laid out.
         */
        boolean needsMeasure;


        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }


        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_gravity});
            gravity = a.getInteger(0, Gravity.TOP);
            a.recycle();
        }
    }


    private static class ItemInfo {
        Object object;
        int position;
    }


    private class PagerObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            dataSetChanged();
        }


        @Override
        public void onInvalidated() {
            dataSetChanged();
        }
    }


    private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
    private PagerAdapter mAdapter;
    private PagerObserver mObserver;
    private int mCurItem;

    /**
     * State restored before an adapter was set; applied by setAdapter.
     */
    private int mRestoredCurItem = -1;
    private Parcelable mRestoredAdapterState;
    private ClassLoader mRestoredClassLoader;

    /**
     * Page heights as fractions of the client height, read from the adapter. Those of positions
     * below mHeightsValidBefore are up to date.
     */
    private float[] mPageHeights = new float[0];
    private int mHeightsValidBefore;
    /**
     * Top of each page in the same unit; the last entry is the bottom of the last page.
     */
    private float[] mPageOffsets = new float[]{0f};

    private Scroller mScroller;
    private int mScrollState = SCROLL_STATE_IDLE;
    private boolean mFirstLayout = true;
    private boolean mScrollToCurrentOnLayout;
    private boolean mInLayout;
    /**
     * Set when a drag ends: the pages are populated once the pager has settled.
     */
    private boolean mPopulatePending;

    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;
    private int mTouchSlop;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    private int mFlingDistance;
    private int mCloseEnough;
    private float mInitialMotionX;
    private float mInitialMotionY;
    private float mLastMotionX;
    private float mLastMotionY;
    private int mActivePointerId = INVALID_POINTER;
    private VelocityTracker mVelocityTracker;

    private OnPageChangeListener mOnPageChangeListener;

    private final Runnable mEndScrollRunnable = new Runnable() {
        @Override
        public void run() {
            setScrollState(SCROLL_STATE_IDLE);
            populate();
        }
    };


    public VerticalViewPager(Context context) {
        super(context);
        initViewPager(context);
    }


    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViewPager(context);
    }


    private void initViewPager(Context context) {
        // The pager takes focus itself only when no page has anything to focus, for key paging.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        mScroller = new Scroller(context, INTERPOLATOR);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        final float density = context.getResources().getDisplayMetrics().density;
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        mMinimumVelocity = (int) (MIN_FLING_VELOCITY * density);
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
        mCloseEnough = (int) (CLOSE_ENOUGH * density);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mFirstLayout = true;
    }


    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mEndScrollRunnable);
        if (mScroller != null && !mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        super.onDetachedFromWindow();
    }


    /**
     * Sets the adapter of the pages; the pages of a previous adapter are destroyed.
     */
    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter.startUpdate(this);
            for (int i = 0; i < mItems.size(); i++) {
                final ItemInfo ii = mItems.get(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
            removeNonDecorViews();
            mCurItem = 0;
            scrollTo(0, 0);
        }

        mAdapter = adapter;
        mPageHeights = new float[0];
        mPageOffsets = new float[]{0f};
        mHeightsValidBefore = 0;

        if (adapter != null) {
            if (mObserver == null) {
                mObserver = new PagerObserver();
            }
            adapter.registerDataSetObserver(mObserver);
            mPopulatePending = false;
            final boolean wasFirstLayout = mFirstLayout;
            mFirstLayout = true;
            if (mRestoredCurItem >= 0) {
                adapter.restoreState(mRestoredAdapterState, mRestoredClassLoader);
                setCurrentItemInternal(mRestoredCurItem, false, true, 0);
                mRestoredCurItem = -1;
                mRestoredAdapterState = null;
                mRestoredClassLoader = null;
            } else if (!wasFirstLayout) {
                populate();
            } else {
                requestLayout();
            }
        }
    }


    public PagerAdapter getAdapter() {
        return mAdapter;
    }


    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }


    public int getCurrentItem() {
        return mCurItem;
    }


    /**
     * Scrolls to the page, smoothly once the pager has been laid out.
     */
    public void setCurrentItem(int item) {
        setCurrentItemInternal(item, !mFirstLayout, false, 0);
    }


    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, smoothScroll, false, 0);
    }


    /**
     * Reads the heights of the pages from position on again from the adapter, after they have
     * changed, and lays the pages out anew with the current item kept in place.
     */
    public void forcePopulate(int position) {
        mHeightsValidBefore = Math.max(0, Math.min(mHeightsValidBefore, position));
        mScrollToCurrentOnLayout = true;
        // Called from onMeasure too: pages added now are measured in the coming layout.
        final boolean wasInLayout = mInLayout;
        mInLayout = true;
        populate();
        mInLayout = wasInLayout;
        requestLayout();
    }


    private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always, int velocity) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        if (!always && mCurItem == item && !mItems.isEmpty()) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        final boolean dispatchSelected = mCurItem != item;
        if (mFirstLayout) {
            // The first layout scrolls to the item.
            mCurItem = item;
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }
            requestLayout();
        } else {
            populate(item);
            scrollToItem(item, smoothScroll, velocity, dispatchSelected);
        }
    }


    private void scrollToItem(int item, boolean smoothScroll, int velocity, boolean dispatchSelected) {
        final int destY = getScrollYForItem(item);
        if (smoothScroll) {
            smoothScrollTo(destY, velocity);
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }
        } else {
            if (dispatchSelected) {
                dispatchOnPageSelected(item);
            }
            completeScroll(false);
            scrollTo(0, destY);
            pageScrolled(destY);
        }
    }


    /**
     * Scrolls to y in a time that grows with the distance, shorter for a faster fling.
     */
    private void smoothScrollTo(int y, int velocity) {
        final int sy = getScrollY();
        final int dy = y - sy;
        if (dy == 0) {
            completeScroll(false);
            populate();
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        final int clientHeight = Math.max(1, getClientHeight());
        velocity = Math.abs(velocity);
        int duration;
        if (velocity > 0) {
            duration = 4 * Math.round(1000f * Math.abs(dy) / velocity);
        } else {
            duration = (int) ((1f + Math.abs(dy) / (float) clientHeight) * 100);
        }
        duration = Math.min(duration, MAX_SETTLE_DURATION);
        mScroller.startScroll(0, sy, 0, dy, duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }


    @Override
    public void computeScroll() {
        if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
            final int oldY = getScrollY();
            final int y = mScroller.getCurrY();
            if (oldY != y) {
                scrollTo(0, y);
                pageScrolled(y);
            }
            ViewCompat.postInvalidateOnAnimation(this);
            return;
        }
        completeScroll(true);
    }


    /**
     * Ends a settling scroll at its destination; the pages are populated then, right away or
     * posted when called while drawing.
     */
    private void completeScroll(boolean postEvents) {
        final boolean needPopulate = mScrollState == SCROLL_STATE_SETTLING;
        if (needPopulate) {
            mScroller.abortAnimation();
            final int oldY = getScrollY();
            final int y = mScroller.getCurrY();
            if (oldY != y) {
                scrollTo(0, y);
                pageScrolled(y);
            }
        }
        mPopulatePending = false;
        if (needPopulate) {
            if (postEvents) {
                ViewCompat.postOnAnimation(this, mEndScrollRunnable);
            } else {
                mEndScrollRunnable.run();
            }
        }
    }


    private void setScrollState(int newState) {
        if (mScrollState == newState) {
            return;
        }
        mScrollState = newState;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(newState);
        }
    }


    private void dispatchOnPageSelected(int position) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(position);
        }
    }


    /**
     * Reports the page at the top for the scroll y and keeps the decor children in place.
     */
    private void pageScrolled(int y) {
        final int clientHeight = getClientHeight();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.isDecor) {
                final int childTop = getDecorTop(child, lp, y);
                if (child.getTop() != childTop) {
                    child.offsetTopAndBottom(childTop - child.getTop());
                }
            }
        }
        if (mAdapter == null || mAdapter.getCount() == 0 || clientHeight <= 0) {
            return;
        }
        ensurePageHeights();
        final int position = pageAt(y, clientHeight);
        final int pageTop = Math.round(mPageOffsets[position] * clientHeight);
        final float pageHeight = mPageHeights[position] * clientHeight;
        final float offset = pageHeight > 0 ? Math.max(0f, Math.min(1f, (y - pageTop) / pageHeight)) : 0f;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, offset, y - pageTop);
        }
    }


    /**
     * @return the page under the top edge of the pager for the scroll y; half a pixel counts as
     * the page below, so rounding never reports the page above
     */
    private int pageAt(int y, int clientHeight) {
        final float scrollOffset = (y + 0.5f) / clientHeight;
        final int count = mPageHeights.length;
        for (int i = 0; i < count; i++) {
            if (mPageOffsets[i + 1] > scrollOffset) {
                return i;
            }
        }
        return Math.max(0, count - 1);
    }


    /**
     * Reads the page heights the cache lacks and sums the tops of the pages.
     */
    private void ensurePageHeights() {
        if (mAdapter == null) {
            return;
        }
        final int count = mAdapter.getCount();
        if (mPageHeights.length != count) {
            mPageHeights = new float[count];
            mPageOffsets = new float[count + 1];
            mHeightsValidBefore = 0;
        } else if (mHeightsValidBefore >= count) {
            return;
        }
        for (int i = mHeightsValidBefore; i < count; i++) {
            float height = 1f;
            if (mAdapter instanceof IPagerAdapterVertical) {
                height = ((IPagerAdapterVertical) mAdapter).getPageHeight(i);
            }
            mPageHeights[i] = Math.max(0f, height);
        }
        mHeightsValidBefore = count;
        mPageOffsets[0] = 0f;
        for (int i = 0; i < count; i++) {
            mPageOffsets[i + 1] = mPageOffsets[i] + mPageHeights[i];
        }
    }


    private int getClientHeight() {
        return getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }


    /**
     * The largest scroll, where the bottom of the last page meets the bottom of the pager; as a
     * fraction of the client height.
     */
    private float getMaxScrollOffset() {
        return Math.max(0f, mPageOffsets[mPageOffsets.length - 1] - 1f);
    }


    private float getItemScrollOffset(int position) {
        if (position < 0 || position >= mPageHeights.length) {
            return 0f;
        }
        return Math.min(mPageOffsets[position], getMaxScrollOffset());
    }


    private int getScrollYForItem(int position) {
        ensurePageHeights();
        return Math.round(getClientHeight() * getItemScrollOffset(position));
    }


    private int getDecorTop(View child, LayoutParams lp, int scrollY) {
        final int verticalGravity = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int childTop;
        if (verticalGravity == Gravity.BOTTOM) {
            childTop = getMeasuredHeight() - getPaddingBottom() - child.getMeasuredHeight();
        } else if (verticalGravity == Gravity.CENTER_VERTICAL) {
            childTop = getPaddingTop() + (getClientHeight() - child.getMeasuredHeight()) / 2;
        } else {
            childTop = getPaddingTop();
        }
        return childTop + scrollY;
    }


    void populate() {
        populate(mCurItem);
    }


    /**
     * Makes newCurrentItem the current item and creates the adapter's pages in view and beside
     * them, destroying the others.
     */
    void populate(int newCurrentItem) {
        mCurItem = newCurrentItem;
        if (mAdapter == null) {
            return;
        }
        // A drag has just ended: wait until the pager has settled on its page.
        if (mPopulatePending) {
            return;
        }
        // Pages are created only once the pager is attached.
        if (getWindowToken() == null) {
            return;
        }
        ensurePageHeights();
        final int count = mAdapter.getCount();
        if (count > 0) {
            mCurItem = Math.max(0, Math.min(mCurItem, count - 1));
        }

        // pages that intersect the pager with the current item scrolled in, plus the off-screen
        // pages on both sides
        int start = 0;
        int end = -1;
        if (count > 0) {
            final float top = getItemScrollOffset(mCurItem);
            final float bottom = top + 1f;
            int first = mCurItem;
            while (first > 0 && mPageOffsets[first] > top) {
                first--;
            }
            int last = mCurItem;
            while (last < count - 1 && mPageOffsets[last + 1] < bottom) {
                last++;
            }
            start = Math.max(0, first - DEFAULT_OFFSCREEN_PAGES);
            end = Math.min(count - 1, last + DEFAULT_OFFSCREEN_PAGES);
        }

        mAdapter.startUpdate(this);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            final ItemInfo ii = mItems.get(i);
            if (ii.position < start || ii.position > end) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int position = start; position <= end; position++) {
            if (infoForPosition(position) == null) {
                final ItemInfo ii = new ItemInfo();
                ii.position = position;
                ii.object = mAdapter.instantiateItem(this, position);
                mItems.add(ii);
            }
        }
        Collections.sort(mItems, POSITION_ORDER);
        final ItemInfo current = infoForPosition(mCurItem);
        mAdapter.setPrimaryItem(this, mCurItem, current != null ? current.object : null);
        mAdapter.finishUpdate(this);
    }


    private ItemInfo infoForPosition(int position) {
        for (int i = 0; i < mItems.size(); i++) {
            final ItemInfo ii = mItems.get(i);
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }


    private ItemInfo infoForChild(View child) {
        for (int i = 0; i < mItems.size(); i++) {
            final ItemInfo ii = mItems.get(i);
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }


    /**
     * The adapter's data changed: pages move to their new positions or are destroyed, and the
     * heights are read again.
     */
    private void dataSetChanged() {
        final int count = mAdapter.getCount();
        mHeightsValidBefore = 0;
        int newCurrItem = mCurItem;
        boolean isUpdating = false;
        for (int i = 0; i < mItems.size(); i++) {
            final ItemInfo ii = mItems.get(i);
            final int newPos = mAdapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_UNCHANGED) {
                continue;
            }
            if (newPos == PagerAdapter.POSITION_NONE) {
                mItems.remove(i);
                i--;
                if (!isUpdating) {
                    mAdapter.startUpdate(this);
                    isUpdating = true;
                }
                mAdapter.destroyItem(this, ii.position, ii.object);
                if (mCurItem == ii.position) {
                    newCurrItem = Math.max(0, Math.min(mCurItem, count - 1));
                }
                continue;
            }
            if (ii.position != newPos) {
                if (ii.position == mCurItem) {
                    newCurrItem = newPos;
                }
                ii.position = newPos;
            }
        }
        if (isUpdating) {
            mAdapter.finishUpdate(this);
        }
        Collections.sort(mItems, POSITION_ORDER);
        if (count == 0) {
            populate();
        } else {
            setCurrentItemInternal(newCurrItem, false, true, 0);
        }
        requestLayout();
    }


    private void removeNonDecorViews() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            if (!lp.isDecor) {
                removeViewAt(i);
            }
        }
    }


    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!checkLayoutParams(params)) {
            params = generateLayoutParams(params);
        }
        final LayoutParams lp = (LayoutParams) params;
        if (mInLayout) {
            // Measured in onLayout, without a new layout request.
            lp.needsMeasure = true;
            addViewInLayout(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }


    @Override
    public void removeView(View view) {
        if (mInLayout) {
            removeViewInLayout(view);
        } else {
            super.removeView(view);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pager fills what its parent gives; the pages do not size it.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        final int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int clientHeight = getClientHeight();
        final int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), MeasureSpec.EXACTLY);

        mInLayout = true;
        populate();
        mInLayout = false;
        ensurePageHeights();

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.isDecor) {
                final int parentHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, clientHeight), MeasureSpec.EXACTLY);
                child.measure(getChildMeasureSpec(widthSpec, 0, lp.width),
                        getChildMeasureSpec(parentHeightSpec, 0, lp.height));
            } else {
                measurePage(child, lp, widthSpec, clientHeight);
            }
        }
    }


    private void measurePage(View child, LayoutParams lp, int widthSpec, int clientHeight) {
        final ItemInfo ii = mAdapter != null ? infoForChild(child) : null;
        final float heightFactor = ii != null && ii.position < mPageHeights.length ? mPageHeights[ii.position] : 1f;
        final int height = Math.max(0, (int) (clientHeight * heightFactor));
        child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        lp.needsMeasure = false;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h != oldh) {
            // The pages change height with the pager: the current item is scrolled to again.
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
                completeScroll(false);
            }
            mScrollToCurrentOnLayout = true;
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ensurePageHeights();
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int childWidth = r - l - paddingLeft - getPaddingRight();
        final int clientHeight = getClientHeight();
        final int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), MeasureSpec.EXACTLY);
        final int scrollY = getScrollY();

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.isDecor) {
                final int childTop = getDecorTop(child, lp, scrollY);
                child.layout(paddingLeft, childTop, paddingLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
                continue;
            }
            final ItemInfo ii = mAdapter != null ? infoForChild(child) : null;
            if (ii == null || ii.position >= mPageHeights.length) {
                continue;
            }
            if (lp.needsMeasure) {
                measurePage(child, lp, widthSpec, clientHeight);
            }
            final int childTop = paddingTop + Math.round(clientHeight * mPageOffsets[ii.position]);
            child.layout(paddingLeft, childTop, paddingLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());
        }

        if (mFirstLayout || mScrollToCurrentOnLayout) {
            scrollToItem(mCurItem, false, 0, false);
        }
        mFirstLayout = false;
        mScrollToCurrentOnLayout = false;
    }


    @Override
    public boolean canScrollVertically(int direction) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        ensurePageHeights();
        final int scrollY = getScrollY();
        if (direction < 0) {
            return scrollY > 0;
        } else if (direction > 0) {
            return scrollY < Math.round(getClientHeight() * getMaxScrollOffset());
        }
        return false;
    }


    /**
     * Checks if a child of view v under the point x, y (in v's coordinates) can scroll by dy
     * (positive when the finger moves down); with checkV, v itself too.
     */
    protected boolean canScroll(View v, boolean checkV, int dy, int x, int y) {
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, dy, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollVertically(-dy);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            resetTouch();
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN) {
            if (mIsBeingDragged) {
                return true;
            }
            if (mIsUnableToDrag) {
                return false;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                if (mActivePointerId == INVALID_POINTER) {
                    break;
                }
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);
                final float dy = y - mLastMotionY;
                final float yDiff = Math.abs(dy);
                final float xDiff = Math.abs(x - mInitialMotionX);
                if (dy != 0 && canScroll(this, false, (int) dy, (int) x, (int) y)) {
                    // A child scrolls this way: the gesture is left to it.
                    mLastMotionX = x;
                    mLastMotionY = y;
                    mIsUnableToDrag = true;
                    return false;
                }
                if (yDiff > mTouchSlop && yDiff * 0.5f > xDiff) {
                    startDrag();
                    mLastMotionY = dy > 0 ? mInitialMotionY + mTouchSlop : mInitialMotionY - mTouchSlop;
                    mLastMotionX = x;
                } else if (xDiff > mTouchSlop) {
                    // a sideways gesture
                    mIsUnableToDrag = true;
                }
                if (mIsBeingDragged) {
                    performDrag(y);
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                mLastMotionX = mInitialMotionX = ev.getX();
                mLastMotionY = mInitialMotionY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                mIsUnableToDrag = false;
                mScroller.computeScrollOffset();
                if (mScrollState == SCROLL_STATE_SETTLING
                        && Math.abs(mScroller.getFinalY() - mScroller.getCurrY()) > mCloseEnough) {
                    // The finger catches the settling pages.
                    mScroller.abortAnimation();
                    mPopulatePending = false;
                    populate();
                    startDrag();
                } else {
                    completeScroll(false);
                    mIsBeingDragged = false;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            default:
                break;
        }

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        return mIsBeingDragged;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
            return false;
        }
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mScroller.abortAnimation();
                mPopulatePending = false;
                populate();
                mLastMotionX = mInitialMotionX = ev.getX();
                mLastMotionY = mInitialMotionY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex < 0) {
                    resetTouch();
                    break;
                }
                final float y = ev.getY(pointerIndex);
                if (!mIsBeingDragged) {
                    final float yDiff = Math.abs(y - mLastMotionY);
                    final float xDiff = Math.abs(ev.getX(pointerIndex) - mLastMotionX);
                    if (yDiff > mTouchSlop && yDiff > xDiff) {
                        startDrag();
                        mLastMotionY = y - mInitialMotionY > 0 ? mInitialMotionY + mTouchSlop : mInitialMotionY - mTouchSlop;
                        mLastMotionX = ev.getX(pointerIndex);
                    }
                }
                if (mIsBeingDragged) {
                    performDrag(y);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mIsBeingDragged) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    final int initialVelocity = (int) velocityTracker.getYVelocity(mActivePointerId);
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    final float y = pointerIndex >= 0 ? ev.getY(pointerIndex) : mLastMotionY;
                    final int totalDelta = (int) (y - mInitialMotionY);
                    mPopulatePending = true;
                    final int nextPage = determineTargetPage(initialVelocity, totalDelta);
                    setCurrentItemInternal(nextPage, true, true, initialVelocity);
                    resetTouch();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mIsBeingDragged) {
                    scrollToItem(mCurItem, true, 0, false);
                    resetTouch();
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = ev.getActionIndex();
                mLastMotionY = ev.getY(index);
                mActivePointerId = ev.getPointerId(index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                onSecondaryPointerUp(ev);
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex >= 0) {
                    mLastMotionY = ev.getY(pointerIndex);
                }
                break;
            }
            default:
                break;
        }
        return true;
    }


    private void startDrag() {
        mIsBeingDragged = true;
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
    }


    private void resetTouch() {
        mActivePointerId = INVALID_POINTER;
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }


    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            // The other finger leads now.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionY = ev.getY(newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }


    /**
     * Scrolls by the finger's move, within the pages created.
     */
    private void performDrag(float y) {
        final float deltaY = mLastMotionY - y;
        mLastMotionY = y;
        final int clientHeight = getClientHeight();
        ensurePageHeights();
        float topBound = 0f;
        float bottomBound = clientHeight * getMaxScrollOffset();
        if (!mItems.isEmpty()) {
            topBound = clientHeight * getItemScrollOffset(mItems.get(0).position);
            bottomBound = clientHeight * getItemScrollOffset(mItems.get(mItems.size() - 1).position);
        }
        float scrollY = getScrollY() + deltaY;
        if (scrollY < topBound) {
            scrollY = topBound;
        } else if (scrollY > bottomBound) {
            scrollY = bottomBound;
        }
        // The fraction of a pixel is kept for the next move.
        mLastMotionY += scrollY - (int) scrollY;
        scrollTo(0, (int) scrollY);
        pageScrolled((int) scrollY);
    }


    /**
     * The page to settle on when the finger leaves: the next or previous one after a fling, else
     * the one showing most.
     */
    private int determineTargetPage(int velocity, int deltaY) {
        final int clientHeight = getClientHeight();
        if (clientHeight <= 0 || mItems.isEmpty()) {
            return mCurItem;
        }
        final int scrollY = getScrollY();
        final int currentPage = pageAt(scrollY, clientHeight);
        final float pageHeight = mPageHeights[currentPage] * clientHeight;
        final float pageOffset = pageHeight > 0
                ? (scrollY - mPageOffsets[currentPage] * clientHeight) / pageHeight : 0f;
        int targetPage;
        if (Math.abs(deltaY) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity) {
            // Finger moving down shows the page above.
            targetPage = velocity > 0 ? currentPage : currentPage + 1;
        } else {
            // Moving on takes 60% of the page; moving back 40%.
            final float truncator = currentPage >= mCurItem ? 0.4f : 0.6f;
            targetPage = currentPage + (int) (pageOffset + truncator);
        }
        final int first = mItems.get(0).position;
        final int last = mItems.get(mItems.size() - 1).position;
        return Math.max(first, Math.min(targetPage, last));
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event) || executeKeyEvent(event);
    }


    /**
     * Up and down move the focus within the pages, turning the page when nothing more is to be
     * focused that way; page up and page down turn the page.
     */
    private boolean executeKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return arrowScroll(FOCUS_UP);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return arrowScroll(FOCUS_DOWN);
            case KeyEvent.KEYCODE_PAGE_UP:
                return pageBy(-1);
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return pageBy(1);
            default:
                return false;
        }
    }


    private boolean arrowScroll(int direction) {
        View currentFocused = findFocus();
        if (currentFocused == this) {
            currentFocused = null;
        }
        final View nextFocused = FocusFinder.getInstance().findNextFocus(this, currentFocused, direction);
        if (nextFocused != null && nextFocused != currentFocused) {
            // requestChildFocus brings its page into view.
            return nextFocused.requestFocus(direction);
        }
        return pageBy(direction == FOCUS_UP ? -1 : 1);
    }


    private boolean pageBy(int delta) {
        if (mAdapter == null) {
            return false;
        }
        final int target = mCurItem + delta;
        if (target < 0 || target >= mAdapter.getCount()) {
            return false;
        }
        setCurrentItem(target, true);
        return true;
    }


    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (mAdapter == null || mInLayout) {
            return;
        }
        final ItemInfo ii = infoForChild(child);
        if (ii != null && !isPageShown(ii.position)) {
            setCurrentItem(ii.position, true);
        }
    }


    /**
     * A page is shown when it is wholly in view, or, for a page higher than the pager, when its
     * top is at the top of the pager.
     */
    private boolean isPageShown(int position) {
        ensurePageHeights();
        if (position >= mPageHeights.length) {
            return false;
        }
        final int clientHeight = getClientHeight();
        final int scrollY = getScrollY();
        final int pageTop = Math.round(mPageOffsets[position] * clientHeight);
        final int pageBottom = Math.round(mPageOffsets[position + 1] * clientHeight);
        if (pageTop < scrollY - 1) {
            return false;
        }
        return pageBottom <= scrollY + clientHeight + 1 || Math.abs(pageTop - scrollY) <= 1;
    }


    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }


    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return generateDefaultLayoutParams();
    }


    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams && super.checkLayoutParams(p);
    }


    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }


    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        ss.position = mCurItem;
        if (mAdapter != null) {
            ss.adapterState = mAdapter.saveState();
        }
        return ss;
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        final SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        if (mAdapter != null) {
            mAdapter.restoreState(ss.adapterState, ss.loader);
            setCurrentItemInternal(ss.position, false, true, 0);
        } else {
            // applied when the adapter is set
            mRestoredCurItem = ss.position;
            mRestoredAdapterState = ss.adapterState;
            mRestoredClassLoader = ss.loader;
        }
    }


    /**
     * The current item and the adapter's own state.
     */
    public static class SavedState extends AbsSavedState {
        int position;
        Parcelable adapterState;
        ClassLoader loader;


        public SavedState(Parcelable superState) {
            super(superState);
        }


        SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            if (loader == null) {
                loader = getClass().getClassLoader();
            }
            position = in.readInt();
            adapterState = in.readParcelable(loader);
            this.loader = loader;
        }


        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(position);
            out.writeParcelable(adapterState, flags);
        }


        public static final Creator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }


            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in, null);
            }


            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
