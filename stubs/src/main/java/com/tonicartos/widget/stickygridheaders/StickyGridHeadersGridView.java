// Stand-in for StickyGridHeaders' StickyGridHeadersGridView: a GridView that shows its adapter
// through a StickyGridHeadersBaseAdapterWrapper (group headers on rows of their own, plus header
// and footer views). Clicks on a header go to the OnHeaderClickListener; item clicks reach the
// OnItemClickListener with the item's position in the given adapter. With sticky headers on, the
// header of the group at the top is drawn over the top of the grid, across its width; the
// headersIgnorePadding attribute lets it span the padding too. The attribute is looked up by name
// in the app's resources, since the app's R is not visible here.
package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class StickyGridHeadersGridView extends GridView {

    private final List<View> mHeaderViews = new ArrayList<>();
    private final List<View> mFooterViews = new ArrayList<>();
    private StickyGridHeadersBaseAdapterWrapper mWrapper;
    private OnHeaderClickListener mOnHeaderClickListener;
    private boolean mAreHeadersSticky = true;
    private boolean mHeadersIgnorePadding;
    private View mStickyHeader;
    /**
     * Set from the XML attributes while GridView's constructor runs, before this class's field
     * initializers, so it has none. Auto-fit (or no value) is laid out as one column.
     */
    private int mRequestedNumColumns;

    public StickyGridHeadersGridView(Context context) {
        this(context, null);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int attr = context.getResources().getIdentifier("headersIgnorePadding", "attr", context.getPackageName());
        if (attr != 0) {
            TypedArray values = context.obtainStyledAttributes(attrs, new int[] { attr }, defStyle, 0);
            mHeadersIgnorePadding = values.getBoolean(0, false);
            values.recycle();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mWrapper = adapter != null
                ? new StickyGridHeadersBaseAdapterWrapper(getContext(), adapter, mHeaderViews, mFooterViews,
                        mRequestedNumColumns)
                : null;
        super.setAdapter(mWrapper);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        mRequestedNumColumns = numColumns;
        if (mWrapper != null) {
            mWrapper.setNumColumns(numColumns);
        }
    }

    public void addHeaderView(View view) {
        mHeaderViews.add(view);
        if (mWrapper != null) {
            mWrapper.onLayoutChanged();
        }
    }

    public void addFooterView(View view) {
        mFooterViews.add(view);
        if (mWrapper != null) {
            mWrapper.onLayoutChanged();
        }
    }

    public int getHeaderViewsCount() {
        return mHeaderViews.size();
    }

    public void setAreHeadersSticky(boolean sticky) {
        mAreHeadersSticky = sticky;
        invalidate();
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        mOnHeaderClickListener = listener;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (mWrapper == null) {
            return super.performItemClick(view, position, id);
        }
        if (mWrapper.isHeader(position)) {
            if (mOnHeaderClickListener == null) {
                return false;
            }
            playSoundEffect(SoundEffectConstants.CLICK);
            mOnHeaderClickListener.onHeaderClick(this, view, mWrapper.getHeaderId(position));
            return true;
        }
        int itemPosition = mWrapper.getDelegatePosition(position);
        OnItemClickListener listener = getOnItemClickListener();
        if (itemPosition < 0 || listener == null) {
            return false;
        }
        playSoundEffect(SoundEffectConstants.CLICK);
        if (view != null) {
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        }
        listener.onItemClick(this, view, itemPosition, id);
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mAreHeadersSticky || mWrapper == null || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        int groupPosition = mWrapper.getGroupPosition(first);
        int left = mHeadersIgnorePadding ? 0 : getPaddingLeft();
        int top = mHeadersIgnorePadding ? 0 : getPaddingTop();
        int right = mHeadersIgnorePadding ? getWidth() : getWidth() - getPaddingRight();
        if (groupPosition < 0 || mWrapper.isHeader(first) && getChildAt(0).getTop() >= top) {
            return;
        }
        mStickyHeader = mWrapper.getHeaderView(groupPosition, mStickyHeader, this);
        mStickyHeader.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mStickyHeader.layout(0, 0, right - left, mStickyHeader.getMeasuredHeight());
        canvas.save();
        canvas.translate(left, top);
        mStickyHeader.draw(canvas);
        canvas.restore();
    }

    public interface OnHeaderClickListener {
        void onHeaderClick(AdapterView<?> parent, View view, long id);
    }
}
