/*
 * Vertical pager in which every page before the last shares one header band and the last page
 * fills the whole view. The header size is taken from XML attributes or setters as a fixed height,
 * an aspect ratio or an offset from the bottom. On each measure it is turned into a height
 * fraction per header page and handed to the pager through an adapter wrapper whose getPageHeight
 * answers from this view. Content scrolling is checked only on the last page, and scroll changes
 * are passed to an optional listener.
 */
package com.talnemex.widgets.verticalpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.talnemex.baselib.R;

public class ViewPagerHorizontalWithHeader extends VerticalViewPager{

    private OnScrollChangedListener mScrollListener;
    private float mHeaderBottomOffset;
    private float mHeaderHeight;
    /**
     * Height of each header page as a fraction of this view's height; 1.0 means a full-height page
     * until a measure computes otherwise.
     */
    private float mHeaderRelativeHeight = 1.0f;
    private float mHeaderAspectRatio;


    public interface OnScrollChangedListener {
        public void onViewScrollChanged(View view, int page, int scroll, int dx, int dy);
    }


    public ViewPagerHorizontalWithHeader(Context context) {
        super(context);
        init(context);
    }


    public ViewPagerHorizontalWithHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context
            .getTheme()
            .obtainStyledAttributes(attrs, R.styleable.PagerWithHeader, 0, 0);
        try {
            mHeaderAspectRatio = a.getFloat(R.styleable.PagerWithHeader_header_aspect_ratio, 0.0f);
            mHeaderBottomOffset = a.getDimension(R.styleable.PagerWithHeader_header_bottom_offset, 0.0f);
            mHeaderHeight = a.getDimension(R.styleable.PagerWithHeader_header_height, 0.0f);
            mHeaderRelativeHeight = a.getFloat(R.styleable.PagerWithHeader_header_relative_height, 1.0f);
        } finally {
            a.recycle();
        }
        init(context);
    }


    private void init(Context context) {

    }


    @Override
    public void setAdapter(PagerAdapter adapter) {
        // The wrapper spans the whole adapter. Its size follows the source's current count,
        // and page heights are routed to this view.
        super.setAdapter(adapter == null ? null : new PagerAdapterWrapper(adapter, 0));
    }


    protected float calcHeaderRelativeHeight(int w, int h, float defaultValue) {
        // Zero or negative sizes keep the current fraction, which also avoids dividing by a zero
        // height below.
        if (w <= 0 || h <= 0) return defaultValue;
        // Sources are tried in order: a fixed height, then the aspect ratio, then the bottom
        // offset; the first positive one wins.
        float pageHeight = mHeaderHeight;
        if (pageHeight > 0) {
            // from pixels
        } else if (mHeaderAspectRatio > 0) {
            // from aspect
            pageHeight = w / mHeaderAspectRatio;
        } else if (mHeaderBottomOffset > 0) {
            // from offset from bottom
            pageHeight = h - mHeaderBottomOffset;
        } else {
            //keep current value
            return defaultValue;
        }
        // Example: width 1080, height 1920, aspect ratio 1.5 gives 720; with 4 pages that is 720 /
        // 3 = 240 per header page and 240 / 1920 = 0.125. With 2 pages dividing by 1 would change
        // nothing.
        if (getAdapter() != null && getAdapter().getCount() > 2) {
            // header height is shared between all pages except the last one
            pageHeight = pageHeight / (getAdapter().getCount() - 1);
        }
        return pageHeight / h;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is set first so the fraction is computed from the size this pass will
        // use.
        final int w = ViewGroup.getDefaultSize(0, widthMeasureSpec);
        final int h = ViewGroup.getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(w, h);
        float calculatedHeight = calcHeaderRelativeHeight(getMeasuredWidth(), getMeasuredHeight(), mHeaderRelativeHeight);
        // forcePopulate runs only when the fraction actually changes, so repeated measures at the
        // same size skip it.
        if(calculatedHeight != mHeaderRelativeHeight) {
            mHeaderRelativeHeight = calculatedHeight;
            forcePopulate(0);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }


    public float getHeaderBottomOffset() {
        return mHeaderBottomOffset;
    }


    public float getHeaderHeight() {
        // Reverses the split in calcHeaderRelativeHeight: 0.125 * 1920 = 240, times 3 header pages
        // gives 720.
        float height = mHeaderRelativeHeight * getHeight();
        return getAdapter() != null && getAdapter().getCount() > 2 ? height * (getAdapter().getCount() - 1) : height;
    }


    public void setHeaderBottomOffset(float value) {
        mHeaderBottomOffset = value;
    }


    @Override
    protected void onScrollChanged(int page, int scroll, int dx, int dy) {
        // The listener is told after the base class has handled the change.
        super.onScrollChanged(page, scroll, dx, dy);
        if (mScrollListener != null) {
            mScrollListener.onViewScrollChanged(this, page, scroll, dx, dy);
        }
    }


    /**
     * Scroll listener for view scroll.
     */
    public void setOnScrollListener(OnScrollChangedListener listener) {
        mScrollListener = listener;
    }


    /**
     * Delegates to the wrapped adapter with positions shifted by startPos, except page height,
     * which comes from the enclosing view.
     */
    private final class PagerAdapterWrapper extends PagerAdapter implements IPagerAdapterVertical{

        private final PagerAdapter source;
        private final int startPos;


        public PagerAdapterWrapper(PagerAdapter decorated, int index) {
            this.source = decorated;
            startPos = index;
        }

        private int getIndexInternal(int pos) {
            return pos + startPos;
        }


        @Override
        public void destroyItem(View container, int position, Object object) {
            source.destroyItem(container, getIndexInternal(position), object);
        }


        @Override
        public void finishUpdate(View container) {
            source.finishUpdate(container);
        }


        @Override
        public int getCount() {
            // The count drops by startPos so that shifted positions stay inside the source's
            // range; with 0 it equals the source count.
            return source.getCount() - startPos;
        }


        @Override
        public int getItemPosition(Object object) {
            return source.getItemPosition(object);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return source.getPageTitle(getIndexInternal(position));
        }


        @Override
        public float getPageWidth(int position) {
            return source.getPageWidth(getIndexInternal(position));
        }


        @Override
        public float getPageHeight(int position) {
            // The source's own page height is ignored so that header and last-page heights always
            // follow this view's fraction.
            return ViewPagerHorizontalWithHeader.this.getPageHeight(position);
        }


        @Override
        public Object instantiateItem(View container, int position) {
            return source.instantiateItem(container, getIndexInternal(position));
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            return source.isViewFromObject(view, object);
        }


        @Override
        public void notifyDataSetChanged() {
            source.notifyDataSetChanged();
        }


        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are registered on the source itself, so its notifyDataSetChanged reaches
            // the pager directly.
            source.registerDataSetObserver(observer);
        }


        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            source.restoreState(state, loader);
        }


        @Override
        public Parcelable saveState() {
            return source.saveState();
        }


        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            source.setPrimaryItem(container, getIndexInternal(position), object);
        }


        @Override
        public void startUpdate(View container) {
            source.startUpdate(container);
        }


        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            source.unregisterDataSetObserver(observer);
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            source.destroyItem(container, getIndexInternal(position), object);
        }


        @Override
        public void finishUpdate(ViewGroup container) {
            source.finishUpdate(container);
        }


        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            source.setPrimaryItem(container, getIndexInternal(position), object);
        }


        @Override
        public void startUpdate(ViewGroup container) {
            source.startUpdate(container);
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return source.instantiateItem(container, getIndexInternal(position));
        }
    }


    /**
     * Check if this view can be scrolled in some direction.
     *
     * @param view the view that contains the content
     * @param horizontal whether to check scroll in the horizontal direction
     * @param dv delta scroll in pixels
     * @param x x coordinate of the active touch point
     * @param y y coordinate of the active touch point
     * @return true if the view can be scrolled in the specified direction
     */
    @Override
    protected boolean canScroll(View view, boolean horizontal, int dv, int x, int y) {
        // On any page but the last this reports that content cannot scroll; only the last page
        // defers to the base check.
        if (getCurrentItem() == getAdapter().getCount() - 1) {
            return super.canScroll(view, horizontal, dv, x, y);
        }
        return false;
    }


    protected float getPageHeight(int position) {
        // With 4 pages and fraction 0.125, pages 0 to 2 each take 0.125 of the height and page 3
        // takes 1.
        if (position < getAdapter().getCount() -1) {
            return mHeaderRelativeHeight;
        } else {
            return 1;
        }
    }
}
