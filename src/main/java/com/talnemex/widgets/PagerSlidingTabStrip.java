/*
 * Keeps a row of text tabs in step with a ViewPager. setViewPager hooks the strip's PageListener
 * and an adapter-change listener into the pager, and observeAdapter keeps one data set observer on
 * the current adapter. Any change of adapter or data goes through notifyDataSetChanged, which
 * rebuilds every tab, clamps the positions, restyles the tabs and, after the next layout, scrolls
 * to the pager's page. Page events update mCurrentPosition and mCurrentPositionOffset, which
 * onDraw uses to slide the indicator, and mSelectedPosition, which sets the tabs' selected state;
 * the delegate listener then gets each event. Style values are read from attributes once, in the
 * constructor.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tabs for a {@link ViewPager}, one per page with the page title. The tab of the current
 * page is selected and underlined by an indicator that follows the pager while it scrolls; the
 * row scrolls sideways to keep that tab in view. Clicking a tab opens its page.
 * <p/>
 * {@link #setViewPager(ViewPager)} makes the strip the pager's OnPageChangeListener; a listener
 * of the pages set with {@link #setOnPageChangeListener} gets every event the strip gets.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Colors are ARGB ints: the 0x1A and 0x99 alphas make the underline, dividers and unselected
     * text see-through, while the indicator and selected text are opaque white.
     */
    private static final int DEFAULT_INDICATOR_COLOR = 0xFFFFFFFF;
    private static final int DEFAULT_UNDERLINE_COLOR = 0x1AFFFFFF;
    private static final int DEFAULT_DIVIDER_COLOR = 0x1AFFFFFF;
    private static final int DEFAULT_TEXT_COLOR = 0x99FFFFFF;
    private static final int DEFAULT_SELECTED_TEXT_COLOR = 0xFFFFFFFF;

    /**
     * Sizes in dp and sp are converted to pixels for the screen density in the constructor; only
     * the divider width is already in pixels.
     */
    private static final int DEFAULT_INDICATOR_HEIGHT_DP = 3;
    private static final int DEFAULT_UNDERLINE_HEIGHT_DP = 1;
    private static final int DEFAULT_DIVIDER_PADDING_DP = 12;
    private static final int DEFAULT_TAB_PADDING_DP = 24;
    private static final int DEFAULT_SCROLL_OFFSET_DP = 52;
    private static final int DEFAULT_TEXT_SIZE_SP = 14;
    private static final int DIVIDER_WIDTH_PX = 1;

    /**
     * Holds one TextView per page in page order, so child i is the tab of page i; drawing,
     * scrolling and selection all rely on that.
     */
    private final LinearLayout mTabsContainer;
    private final PageListener mPageListener = new PageListener();
    /**
     * Registered on the adapter by observeAdapter; any data change or invalidation rebuilds all
     * tabs.
     */
    private final DataSetObserver mAdapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetChanged();
        }
    };
    /**
     * When the pager gets another adapter, the observer moves to it and the tabs are rebuilt from
     * it.
     */
    private final ViewPager.OnAdapterChangeListener mAdapterChangeListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter,
                                     @Nullable PagerAdapter newAdapter) {
            observeAdapter(newAdapter);
            notifyDataSetChanged();
        }
    };

    /**
     * Gets every page event after the strip has handled it; null means none.
     */
    private ViewPager.OnPageChangeListener mDelegatePageListener;
    private ViewPager mPager;
    private PagerAdapter mAdapter;

    /**
     * Count of tabs built by the last rebuild; loops and bounds checks use it rather than the
     * adapter's count, which may already have changed.
     */
    private int mTabCount;
    /**
     * The page at the top of the scroll and how far (0..1) the pager has moved on to the next one.
     */
    private int mCurrentPosition;
    private float mCurrentPositionOffset;
    /**
     * Page whose tab shows as selected; during a scroll it can differ from mCurrentPosition.
     */
    private int mSelectedPosition;
    /**
     * Last x passed to scrollTo, so scrollToChild skips the call when the row would not move.
     */
    private int mLastScrollX;

    private final Paint mRectPaint = new Paint();
    private final Paint mDividerPaint = new Paint();

    private int mIndicatorColor;
    private int mUnderlineColor;
    private int mDividerColor;
    private int mIndicatorHeight;
    private int mUnderlineHeight;
    private int mDividerPadding;
    private int mTabPadding;
    private int mScrollOffset;
    /**
     * When true, tabs share the row equally instead of wrapping their titles.
     */
    private boolean mShouldExpand;
    private boolean mTextAllCaps;
    /**
     * 0 means tabs get no background resource.
     */
    private int mTabBackgroundResId;
    private int mTabTextSize;
    private ColorStateList mTabTextColor;

    /**
     * A null typeface lets TextView.setTypeface pick the default family in mTabTypefaceStyle.
     */
    private Typeface mTabTypeface;
    private int mTabTypefaceStyle = Typeface.NORMAL;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Fill viewport lets the container stretch to the strip's width when the tabs are
        // narrower, which expanded tabs need to spread out.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // The indicator and the underline are drawn by this view.
        setWillNotDraw(false);

        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        mTabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mTabsContainer);

        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // Attributes fall back to the defaults above when absent; the array is recycled in finally
        // even if a read throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip, defStyle, 0);
        try {
            mIndicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_tab_indicator_color, DEFAULT_INDICATOR_COLOR);
            mUnderlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_tab_underline_color, DEFAULT_UNDERLINE_COLOR);
            mDividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_tab_divider_color, DEFAULT_DIVIDER_COLOR);
            mIndicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_tab_indicator_height,
                    dp(dm, DEFAULT_INDICATOR_HEIGHT_DP));
            mUnderlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_tab_underline_height,
                    dp(dm, DEFAULT_UNDERLINE_HEIGHT_DP));
            mDividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_tab_divider_padding,
                    dp(dm, DEFAULT_DIVIDER_PADDING_DP));
            mTabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_tab_padding,
                    dp(dm, DEFAULT_TAB_PADDING_DP));
            mScrollOffset = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_tab_scroll_offset,
                    dp(dm, DEFAULT_SCROLL_OFFSET_DP));
            mShouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_tab_should_expand, false);
            mTextAllCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_tab_text_all_caps, true);
            mTabBackgroundResId = a.getResourceId(R.styleable.PagerSlidingTabStrip_tab_background, 0);
            mTabTextSize = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_android_textSize,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP, dm));
            // May be null when the attribute is absent, which the default selector below covers.
            mTabTextColor = a.getColorStateList(R.styleable.PagerSlidingTabStrip_android_textColor);
        } finally {
            a.recycle();
        }

        if (mTabTextColor == null) {
            // The first matching state set wins: selected tabs use the selected color, and the
            // empty set catches every other tab.
            mTabTextColor = new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_selected}, new int[0]},
                    new int[]{DEFAULT_SELECTED_TEXT_COLOR, DEFAULT_TEXT_COLOR});
        }
        // Without a tab background of its own, a tab shows the theme's pressed and focused states.
        if (mTabBackgroundResId == 0) {
            final TypedValue value = new TypedValue();
            // If the theme does not resolve the attribute, the id stays 0 and tabs get no
            // background.
            if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
                mTabBackgroundResId = value.resourceId;
            }
        }

        mRectPaint.setAntiAlias(true);
        mRectPaint.setStyle(Paint.Style.FILL);
        mDividerPaint.setAntiAlias(true);
        // Stroke width matters only for the dividers' drawLine; the rectangles are filled.
        mDividerPaint.setStrokeWidth(DIVIDER_WIDTH_PX);
    }

    /**
     * The cast truncates: 3 dp at density 1.5 is 4.5, giving 4 px.
     */
    private static int dp(DisplayMetrics dm, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, dm);
    }

    /**
     * Shows the pages of the pager as tabs and follows its scrolling. The strip becomes the pager's
     * OnPageChangeListener; see {@link #setOnPageChangeListener}.
     */
    @SuppressWarnings("deprecation")
    public void setViewPager(ViewPager pager) {
        // Detaches from the previous pager so its events and adapter changes no longer reach this
        // strip.
        if (mPager != null && mPager != pager) {
            mPager.removeOnAdapterChangeListener(mAdapterChangeListener);
            mPager.setOnPageChangeListener(null);
        }
        mPager = pager;
        // This setter replaces any listener the pager had, so other code listens through
        // setOnPageChangeListener instead.
        pager.setOnPageChangeListener(mPageListener);
        // Removing first means calling setViewPager twice with the same pager leaves one adapter
        // listener, not two.
        pager.removeOnAdapterChangeListener(mAdapterChangeListener);
        pager.addOnAdapterChangeListener(mAdapterChangeListener);
        observeAdapter(pager.getAdapter());
        // Starting from the pager's page puts the indicator under it before any scroll event
        // arrives.
        mSelectedPosition = pager.getCurrentItem();
        mCurrentPosition = mSelectedPosition;
        mCurrentPositionOffset = 0f;
        notifyDataSetChanged();
    }

    /**
     * Listener of the pager's pages, called after the strip has followed the change.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    /**
     * Typeface of the tab titles.
     */
    public void setTypeface(Typeface typeface, int style) {
        mTabTypeface = typeface;
        mTabTypefaceStyle = style;
        updateTabStyles();
    }

    private void observeAdapter(PagerAdapter adapter) {
        // Same adapter: keeps its observer registered exactly once.
        if (mAdapter == adapter) {
            return;
        }
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mAdapterObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mAdapterObserver);
        }
    }

    /**
     * Builds the tabs again from the pager's adapter.
     */
    private void notifyDataSetChanged() {
        mTabsContainer.removeAllViews();
        // A null adapter gives zero tabs, so nothing is built and onDraw returns early.
        mTabCount = mAdapter != null ? mAdapter.getCount() : 0;
        for (int i = 0; i < mTabCount; i++) {
            addTab(i, mAdapter.getPageTitle(i));
        }
        // Keeps the selection on an existing tab: with 5 tabs, 7 becomes 4; with none, it becomes
        // 0.
        if (mSelectedPosition >= mTabCount) {
            mSelectedPosition = Math.max(0, mTabCount - 1);
        }
        // onDraw needs mCurrentPosition to index a child, so a stale one falls back to the
        // selected tab with no offset.
        if (mCurrentPosition >= mTabCount) {
            mCurrentPosition = mSelectedPosition;
            mCurrentPositionOffset = 0f;
        }
        updateTabStyles();
        // The tabs have their positions only after the next layout.
        post(new Runnable() {
            @Override
            public void run() {
                // The pager may have been replaced or the tabs emptied before this runs; min keeps
                // the index valid, e.g. page 6 with 4 tabs gives 3.
                if (mPager != null && mTabCount > 0) {
                    mCurrentPosition = Math.min(mPager.getCurrentItem(), mTabCount - 1);
                    mCurrentPositionOffset = 0f;
                    scrollToChild(mCurrentPosition, 0);
                    invalidate();
                }
            }
        });
    }

    private void addTab(final int position, CharSequence title) {
        final TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab captures its own page index; the pager's resulting events then move the
                // indicator and selection.
                if (mPager != null) {
                    mPager.setCurrentItem(position);
                }
            }
        });
        // Expanded tabs get width 0 and weight 1, so the row's width is split equally.
        final LinearLayout.LayoutParams params = mShouldExpand
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Inserted at its page index, keeping child index equal to page.
        mTabsContainer.addView(tab, position, params);
    }

    private void updateTabStyles() {
        // Applies every style value to all tabs; called after each rebuild and on a typeface
        // change.
        for (int i = 0; i < mTabCount; i++) {
            final View child = mTabsContainer.getChildAt(i);
            if (mTabBackgroundResId != 0) {
                child.setBackgroundResource(mTabBackgroundResId);
            }
            // After the background, whose own padding would replace it.
            child.setPadding(mTabPadding, 0, mTabPadding, 0);
            // The selected state picks the color from mTabTextColor.
            child.setSelected(i == mSelectedPosition);
            if (child instanceof TextView) {
                final TextView tab = (TextView) child;
                // The size is already in pixels, so PX avoids scaling it a second time.
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTabTextSize);
                tab.setTextColor(mTabTextColor);
                tab.setAllCaps(mTextAllCaps);
                tab.setTypeface(mTabTypeface, mTabTypefaceStyle);
            }
        }
    }

    /**
     * Touches only the selected state, cheaper than a full restyle on every page change.
     */
    private void updateTabSelection() {
        for (int i = 0; i < mTabCount; i++) {
            mTabsContainer.getChildAt(i).setSelected(i == mSelectedPosition);
        }
    }

    /**
     * Scrolls the row so that the given tab, moved on by offset pixels, stands mScrollOffset from
     * the left edge; the first tab stays at the edge.
     */
    private void scrollToChild(int position, int offset) {
        // Out-of-range positions can arrive from a pager whose adapter changed before the rebuild.
        if (mTabCount == 0 || position < 0 || position >= mTabCount) {
            return;
        }
        // E.g. tab left 300, offset 40, scroll offset 52 gives 288; the first tab with offset 0
        // keeps x 0, so nothing is hidden to its left.
        int newScrollX = mTabsContainer.getChildAt(position).getLeft() + offset;
        if (position > 0 || offset > 0) {
            newScrollX -= mScrollOffset;
        }
        if (newScrollX != mLastScrollX) {
            mLastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mCurrentPosition can be stale between a rebuild and its posted run, so drawing waits
        // until it indexes a tab.
        if (isInEditMode() || mTabCount == 0 || mCurrentPosition >= mTabCount) {
            return;
        }
        final int height = getHeight();

        // underline across the whole row
        mRectPaint.setColor(mUnderlineColor);
        // Spans the container's full width, so the underline continues under tabs scrolled out of
        // view.
        canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);

        // indicator under the current tab, sliding towards the next one while the pager scrolls
        final View currentTab = mTabsContainer.getChildAt(mCurrentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // Linear blend: offset 0.25, current tab 100..200, next tab 200..320 gives 125..230; the
        // last tab has no next, so it never slides.
        if (mCurrentPositionOffset > 0f && mCurrentPosition < mTabCount - 1) {
            final View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
            lineLeft = mCurrentPositionOffset * nextTab.getLeft() + (1f - mCurrentPositionOffset) * lineLeft;
            lineRight = mCurrentPositionOffset * nextTab.getRight() + (1f - mCurrentPositionOffset) * lineRight;
        }
        mRectPaint.setColor(mIndicatorColor);
        canvas.drawRect(lineLeft, height - mIndicatorHeight, lineRight, height, mRectPaint);

        // dividers between the tabs
        mDividerPaint.setColor(mDividerColor);
        // One divider at the right edge of every tab but the last, inset by mDividerPadding at top
        // and bottom.
        for (int i = 0; i < mTabCount - 1; i++) {
            final View tab = mTabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), mDividerPadding, tab.getRight(), height - mDividerPadding, mDividerPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions outside the built tabs are ignored here but still passed to the delegate.
            if (position >= 0 && position < mTabCount) {
                mCurrentPosition = position;
                mCurrentPositionOffset = positionOffset;
                // The fraction becomes pixels of the current tab's width, e.g. 0.5 of a 200 px tab
                // gives 100, so the row scrolls in step with the pages.
                scrollToChild(position, (int) (positionOffset * mTabsContainer.getChildAt(position).getWidth()));
                invalidate();
            }
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When scrolling stops, snapping to the settled page removes any drift left by
            // truncated pixel offsets.
            if (state == ViewPager.SCROLL_STATE_IDLE && mPager != null) {
                scrollToChild(mPager.getCurrentItem(), 0);
            }
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only the selection changes here; the indicator follows onPageScrolled.
            mSelectedPosition = position;
            updateTabSelection();
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageSelected(position);
            }
        }
    }
}
