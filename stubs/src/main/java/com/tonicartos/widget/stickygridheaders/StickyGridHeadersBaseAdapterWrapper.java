// Stand-in for StickyGridHeaders' StickyGridHeadersBaseAdapterWrapper: the adapter a
// StickyGridHeadersGridView actually shows. It lays the given adapter out in grid rows: the grid's
// header views first, then for each group a row with its header (one cell, the rest of the row
// left empty) followed by the group's items, with empty cells completing the last row, and the
// footer views last, each on a row of its own. Groups come from a StickyGridHeadersSimpleAdapter;
// any other adapter is shown without group headers. Positions here are positions in this layout.
// Items and empty cells are laid in cells that take their row's height.
package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class StickyGridHeadersBaseAdapterWrapper extends BaseAdapter {

    private static final int KIND_ITEM = 0;
    private static final int KIND_HEADER = 1;
    private static final int KIND_FILLER = 2;
    private static final int KIND_FIXED_VIEW = 3;

    private final Context mContext;
    private final ListAdapter mDelegate;
    private final List<View> mHeaderViews;
    private final List<View> mFooterViews;
    private final List<Cell> mCells = new ArrayList<>();
    private int mNumColumns;
    private int mObserverCount;

    private final DataSetObserver mDelegateObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            layOut();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            layOut();
            notifyDataSetInvalidated();
        }
    };

    StickyGridHeadersBaseAdapterWrapper(Context context, ListAdapter delegate, List<View> headerViews,
            List<View> footerViews, int numColumns) {
        mContext = context;
        mDelegate = delegate;
        mHeaderViews = headerViews;
        mFooterViews = footerViews;
        mNumColumns = Math.max(1, numColumns);
        layOut();
    }

    void setNumColumns(int numColumns) {
        mNumColumns = Math.max(1, numColumns);
        onLayoutChanged();
    }

    /**
     * For changes of the header or footer views.
     */
    void onLayoutChanged() {
        layOut();
        notifyDataSetChanged();
    }

    private void layOut() {
        mCells.clear();
        for (int i = 0; i < mHeaderViews.size(); i++) {
            addCell(KIND_FIXED_VIEW, i);
            completeRow(-1);
        }
        StickyGridHeadersSimpleAdapter grouped = mDelegate instanceof StickyGridHeadersSimpleAdapter
                ? (StickyGridHeadersSimpleAdapter) mDelegate : null;
        long groupId = 0;
        for (int position = 0; position < mDelegate.getCount(); position++) {
            if (grouped != null && (position == 0 || grouped.getHeaderId(position) != groupId)) {
                completeRow(position - 1);
                groupId = grouped.getHeaderId(position);
                addCell(KIND_HEADER, position);
                completeRow(position);
            }
            addCell(KIND_ITEM, position);
        }
        completeRow(mDelegate.getCount() - 1);
        for (int i = 0; i < mFooterViews.size(); i++) {
            addCell(KIND_FIXED_VIEW, mHeaderViews.size() + i);
            completeRow(-1);
        }
    }

    private void addCell(int kind, int position) {
        mCells.add(new Cell(kind, position));
    }

    /**
     * Fills the current row with empty cells belonging to the item at this position (-1: none).
     */
    private void completeRow(int position) {
        while (mCells.size() % mNumColumns != 0) {
            addCell(KIND_FILLER, position);
        }
    }

    /**
     * The header id of the group this position belongs to; INVALID_ROW_ID outside groups.
     */
    public long getHeaderId(int position) {
        Cell cell = mCells.get(position);
        if (cell.mKind == KIND_FIXED_VIEW || cell.mPosition < 0
                || !(mDelegate instanceof StickyGridHeadersSimpleAdapter)) {
            return AdapterView.INVALID_ROW_ID;
        }
        return ((StickyGridHeadersSimpleAdapter) mDelegate).getHeaderId(cell.mPosition);
    }

    boolean isHeader(int position) {
        return mCells.get(position).mKind == KIND_HEADER;
    }

    /**
     * The position in the given adapter of the item shown at this position, -1 for other cells.
     */
    int getDelegatePosition(int position) {
        Cell cell = mCells.get(position);
        return cell.mKind == KIND_ITEM ? cell.mPosition : -1;
    }

    /**
     * The position in the given adapter of an item of the group this position belongs to, -1
     * outside groups.
     */
    int getGroupPosition(int position) {
        Cell cell = mCells.get(position);
        return cell.mKind != KIND_FIXED_VIEW && mDelegate instanceof StickyGridHeadersSimpleAdapter
                ? cell.mPosition : -1;
    }

    View getHeaderView(int groupPosition, View convertView, ViewGroup parent) {
        return ((StickyGridHeadersSimpleAdapter) mDelegate).getHeaderView(groupPosition, convertView, parent);
    }

    @Override
    public int getCount() {
        return mCells.size();
    }

    @Override
    public Object getItem(int position) {
        int delegatePosition = getDelegatePosition(position);
        return delegatePosition >= 0 ? mDelegate.getItem(delegatePosition) : null;
    }

    @Override
    public long getItemId(int position) {
        Cell cell = mCells.get(position);
        switch (cell.mKind) {
            case KIND_ITEM:
                return mDelegate.getItemId(cell.mPosition);
            case KIND_HEADER:
                return getHeaderId(position);
            default:
                return AdapterView.INVALID_ROW_ID;
        }
    }

    @Override
    public int getViewTypeCount() {
        return mDelegate.getViewTypeCount() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        Cell cell = mCells.get(position);
        switch (cell.mKind) {
            case KIND_ITEM:
                return mDelegate.getItemViewType(cell.mPosition);
            case KIND_HEADER:
                return mDelegate.getViewTypeCount();
            case KIND_FILLER:
                return mDelegate.getViewTypeCount() + 1;
            default:
                return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cell cell = mCells.get(position);
        switch (cell.mKind) {
            case KIND_ITEM:
            case KIND_FILLER:
                RowCell rowCell = convertView != null ? (RowCell) convertView : new RowCell(mContext);
                rowCell.mColumn = position % mNumColumns;
                // measured again where the grid places it, in its row
                rowCell.forceLayout();
                if (cell.mKind == KIND_ITEM) {
                    View item = mDelegate.getView(cell.mPosition, rowCell.getChildAt(0), parent);
                    if (item != rowCell.getChildAt(0)) {
                        rowCell.removeAllViews();
                        item.setDuplicateParentStateEnabled(true);
                        rowCell.addView(item);
                    }
                }
                return rowCell;
            case KIND_HEADER:
                return getHeaderView(cell.mPosition, convertView, parent);
            default:
                return cell.mPosition < mHeaderViews.size()
                        ? mHeaderViews.get(cell.mPosition)
                        : mFooterViews.get(cell.mPosition - mHeaderViews.size());
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Items as the given adapter says; headers can be clicked; empty cells and header and footer
     * views cannot.
     */
    @Override
    public boolean isEnabled(int position) {
        Cell cell = mCells.get(position);
        switch (cell.mKind) {
            case KIND_ITEM:
                return mDelegate.isEnabled(cell.mPosition);
            case KIND_HEADER:
                return true;
            default:
                return false;
        }
    }

    /**
     * The given adapter is observed while this wrapper is.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        if (mObserverCount++ == 0) {
            mDelegate.registerDataSetObserver(mDelegateObserver);
            layOut();
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        if (--mObserverCount == 0) {
            mDelegate.unregisterDataSetObserver(mDelegateObserver);
        }
    }

    /**
     * An item's cell, or an empty one: as tall as the tallest cell of its row so far, so a row's
     * last cell, under which the grid starts the next row, takes the row's height.
     */
    private static final class RowCell extends FrameLayout {
        int mColumn;

        RowCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            ViewGroup grid = (ViewGroup) getParent();
            int index = grid != null ? grid.indexOfChild(this) : 0;
            int height = getMeasuredHeight();
            for (int i = Math.max(0, index - mColumn); i < index; i++) {
                height = Math.max(height, grid.getChildAt(i).getMeasuredHeight());
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    private static final class Cell {
        final int mKind;
        /**
         * For items, headers and empty cells a position in the given adapter (-1: none); for
         * header and footer views the index among them, header views first.
         */
        final int mPosition;

        Cell(int kind, int position) {
            mKind = kind;
            mPosition = position;
        }
    }
}
