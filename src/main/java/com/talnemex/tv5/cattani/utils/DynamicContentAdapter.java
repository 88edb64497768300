/*
 * Backs a drag-and-drop grid of content items, built on ContentAdapter and the DynamicGrid adapter
 * interface. Each item gets a stable id from a counter when added, stored in a map keyed by the
 * item, so the grid can track items as they move. During a drag, reorderItems moves an item in the
 * list, records the first original and the latest target position in a ReorderRange, and marks the
 * hovered position so fillData shows its overlay. After the drag, callers can read the changed
 * slice with getItemsToReorder, undo the move with reverseReorder, or drop it with
 * clearOrderChanges.
 */
package com.talnemex.tv5.cattani.utils;

import android.view.LayoutInflater;
import android.view.View;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.utils.CurrentEventsHelper;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridAdapterInterface;
import org.askerov.dynamicgrid.DynamicGridUtils;

public class DynamicContentAdapter extends ContentAdapter implements DynamicGridAdapterInterface {

    /**
     * Marks "no hovered item" and the unset reorder index.
     */
    public static final int UNDEFINED = -1;

    /**
     * Never reset, not even by clear, so ids keep rising across set calls and a new item never
     * reuses an earlier id.
     */
    private int nextStableId;
    /**
     * Keyed by the item itself, so IContent equality decides lookups; adding an equal item again
     * overwrites its entry with the newer id.
     */
    private HashMap<Object, Integer> mIdMap = new HashMap<>();

    private int mHoverItemPosition = UNDEFINED;
    private ReorderRange mReorderRange = new ReorderRange();

    private int mColumnCount;

    public DynamicContentAdapter(LayoutInflater inflater, CurrentEventsHelper currentEvents
            , List<IContent> items, long time) {
        super(inflater, currentEvents, items, time);

        nextStableId = 0;
        // Starts from the grid_columns resource; setColumnCount can change it later.
        mColumnCount = inflater.getContext().getResources().getInteger(R.integer.grid_columns);
        init(items);
    }

    private void init(final List<?> items) {
        addAllStableId(items);
    }

    private void updateReorderRange(int original, int current){
        // Only the first original position of a drag sequence is kept, while current follows every
        // move. Example: moves 2→3 then 3→5 leave original 2 and current 5.
        if (mReorderRange.originalIndex == UNDEFINED){
            mReorderRange.originalIndex = original;
        }
        mReorderRange.currentIndex = current;
        LogTv.d(this, "updateReorderRange, mReorderRange.originalIndex =", mReorderRange.originalIndex,
                " mReorderRange.currentIndex = ", mReorderRange.currentIndex);
    }

    public void add(Object item) {
        IContent content = (IContent) item;
        addStableId(content);
        mItems.add(content);
        notifyDataSetChanged();
    }

    protected void addAllStableId(List<?> items) {
        for (final Object item: items) {
            addStableId(item);
        }
    }

    protected void addStableId(Object item) {
        mIdMap.put(item, nextStableId++);
    }

    public void clear() {
        clearStableIdMap();
        mItems.clear();
        notifyDataSetChanged();
    }

    public void clearOrderChanges(){
        LogTv.d(this, "clearOrderChanges");
        mReorderRange.clear();
    }

    protected void clearStableIdMap() {
        mIdMap.clear();
    }

    @Override
    protected void fillData(Object holder, int position) {
        super.fillData(holder, position);

        ((BaseItemHolder) holder).overlay.setVisibility(mHoverItemPosition == position ? View.VISIBLE : View.GONE);
    }

    @Override public int getColumnCount() {
        return mColumnCount;
    }

    @Override
    public final long getItemId(int position) {
        // Positions at or past the id map's size return -1.
        if (position >= 0 && position < mIdMap.size()) {
            Object item = getItem(position);
            return mIdMap.get(item);
        } else {
            return -1;
        }
    }

    public ArrayList<IContent> getItemsToReorder() {
        if (mReorderRange != null && mReorderRange.isValid() && mItems != null) {
            ReorderRange.Indexes indexes = mReorderRange.getIndexes();
            // The slice runs from firstIndex to lastIndex inclusive and is copied into a new list.
            // Null is returned when no move is recorded or the range runs past the list.
            if (indexes != null && indexes.lastIndex < mItems.size()) {
                LogTv.d(this, "getItemsToReorder() range from ", indexes.firstIndex, " to ", indexes.lastIndex);
                ArrayList<IContent> changedItems = new ArrayList<>();
                changedItems.addAll(mItems.subList(indexes.firstIndex, indexes.lastIndex + 1));
                return changedItems;
            }
        }

        return null;
    }

    public void onDragFinished(){
        mHoverItemPosition = UNDEFINED;
        notifyDataSetChanged();
    }

    public void onDragStarted(int position){
        mHoverItemPosition = position;
        notifyDataSetChanged();
    }

    public void remove(Object item) {
        mItems.remove(item);
        removeStableID(item);
        notifyDataSetChanged();
    }

    protected void removeStableID(Object item) {
        mIdMap.remove(item);
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // A move to a position past the last item is ignored and records nothing.
        if (newPosition < getCount()) {
            DynamicGridUtils.reorder(mItems, originalPosition, newPosition);
            updateReorderRange(originalPosition, newPosition);
            // The hover marker follows the dragged item to its new slot.
            mHoverItemPosition = newPosition;
            notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unchecked")
    public void reverseReorder(){
        // Undoes a whole drag sequence with one move from the latest position back to the first
        // original one, then forgets the range.
        DynamicGridUtils.reorder(mItems, mReorderRange.currentIndex, mReorderRange.originalIndex);
        clearOrderChanges();
        notifyDataSetChanged();
    }

    public void set(List<?> items) {
        // clear drops ids and items; init then assigns fresh ids before addItems fills the list.
        clear();
        init(items);
        addItems((List<IContent>) items);
        notifyDataSetChanged();
    }

    public void setColumnCount(int columntCount) {
        mColumnCount = columntCount;
        notifyDataSetChanged();
    }


    /**
     * Returning true lets the grid match views to items by getItemId while they move.
     */
    @Override public final boolean hasStableIds() {
        return true;
    }

    public void add(int position, Object item) {
        IContent content = (IContent) item;
        addStableId(content);
        mItems.add(position, content);
        notifyDataSetChanged();
    }

    public void add(List<?> items) {
        addAllStableId(items);
        addItems((List<IContent>) items);
        notifyDataSetChanged();
    }
}
