/*
 * Adds an edit mode to the reorderable content grid, in which tapping an item toggles it in or out
 * of a remove set. The set is a Bundle keyed by item id with the item stored as a Parcelable, so
 * saveState and restoreState can carry it across a Bundle together with the edit-mode flag.
 * fillData tints the foreground of selected rows whose root is a FrameLayout. onEditModeClick
 * reports the new selection size to the Callback. Callers read the selection with getItemsToRemove
 * and drop those items from the list with removeItems.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.utils.CurrentEventsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class EditableContentAdapter extends DynamicContentAdapter {

    /**
     * Keys under which saveState writes the selection and the edit flag.
     */
    private static final String KEY_ITEMS_TO_REMOVE = "items_to_remove";
    private static final String KEY_IS_EDIT_MODE = "is_edit_mode";

    public interface Callback {
        void onItemsToRemoveChanged(int count);
        void onItemClick(EditableContentAdapter adapter, IContent content, View view);
        boolean handleHomeButton();
    }

    protected boolean mIsEditModeOn;
    protected Callback mCallback;
    /**
     * Keyed by item id, so two items with the same id share one entry.
     */
    protected Bundle mItemsToRemove = new Bundle();

    public EditableContentAdapter(LayoutInflater inflater, CurrentEventsHelper currentEvents
            , List<IContent> items, long time) {
        super(inflater, currentEvents, items, time);
    }

    private int getEditableItemsSize() {
        return mItems.size();
    }

    public void clearItemsToRemove() {
        mItemsToRemove.clear();
    }

    @Override
    protected Object createTag(View view, int position) {
        BaseItemHolder itemHolder = (BaseItemHolder) super.createTag(view, position);
        ViewGroup parent = itemHolder.root;
        // Keeps only the first child's bottom padding and sets left, top and right to zero.
        if (parent != null && parent.getChildCount() > 0) {
            View child = itemHolder.root.getChildAt(0);
            int paddingBottom = child.getPaddingBottom();
            child.setPadding(0, 0, 0, paddingBottom);
        }
        return itemHolder;
    }

    public void enableEditMode(boolean enabled) {
        mIsEditModeOn = enabled;
    }

    @Override
    protected void fillData(Object holder, int position) {
        super.fillData(holder, position);

        IContent item = mItems.get(position);
        BaseItemHolder itemHolder = (BaseItemHolder) holder;

        // Selection is checked by id, not by object identity.
        boolean contains = mItemsToRemove.containsKey(item.getId());
        ViewGroup parento = itemHolder.root;
        if (parento instanceof FrameLayout) {
            if (contains) {
                Resources res = ApplicationBase.getInstance().getResources();
                // mutate gives this row its own drawable state, so the color filter does not tint
                // other users of the same resource.
                Drawable mutate = res.getDrawable(R.drawable.selected_foreground).mutate();
                mutate.setColorFilter(res.getColor(R.color.edit_mode_selection_color), PorterDuff.Mode.MULTIPLY);
                ((FrameLayout) itemHolder.root).setForeground(mutate);
            } else {
                ((FrameLayout) parento).setForeground(null);
            }
        }
    }

    public Collection<IContent> getItemsToRemove() {
        final Set<String> ids = mItemsToRemove.keySet();
        // The order follows the Bundle's key set, not the grid order.
        final List<IContent> itemsToRemove = new ArrayList<IContent>(ids.size());
        for (String id : ids) {
            final IContent item = mItemsToRemove.getParcelable(id);
            itemsToRemove.add(item);
        }
        return itemsToRemove;
    }

    @Override public int getLayoutRes(final int position) {
        // View type 0 uses the channel poster layout; any other type uses the video layout.
        return getItemViewType(position) == 0 ? R.layout.item_poster_channel_editable : R.layout.item_video_editable;
    }

    public boolean isAllItemsMarkedToRemove() {
        // Compares counts only; for example, 3 selected with 3 items in the list gives true.
        return mItemsToRemove.size() == getEditableItemsSize();
    }

    public boolean isEditModeOn() {
        return mIsEditModeOn;
    }

    public void markAllItemsToRemove() {
        // The selection is rebuilt from every item in the list. Unlike onEditModeClick, this
        // neither notifies the Callback nor redraws.
        mItemsToRemove.clear();
        for (IContent item: mItems) {
            mItemsToRemove.putParcelable(item.getId(), item);
        }
    }

    public void onEditModeClick(final IContent item) {
        // Each click toggles the item: it is added if absent and removed if present.
        if (!mItemsToRemove.containsKey(item.getId())) {
            mItemsToRemove.putParcelable(item.getId(), item);
        } else {
            mItemsToRemove.remove(item.getId());
        }

        if (mCallback != null) {
            mCallback.onItemsToRemoveChanged(mItemsToRemove.size());
        }

        notifyDataSetChanged();
    }

    public void removeItems(Collection<IContent> removeAll) {
        // Only the list changes here; the selection is left as it is until clearItemsToRemove
        // empties it.
        mItems.removeAll(removeAll);
        notifyDataSetChanged();
    }

    public void restoreState(Bundle bundle) {
        if (bundle != null) {
            Bundle bundleToRestore = bundle.getBundle(KEY_ITEMS_TO_REMOVE);
            if (bundleToRestore != null) {
                // A saved selection replaces the current set entirely; when none was saved, the
                // current set is kept. The edit flag reads false if its key is missing.
                mItemsToRemove = bundleToRestore;
            }
            mIsEditModeOn = bundle.getBoolean(KEY_IS_EDIT_MODE);
        }
    }

    public void saveState(final Bundle bundle) {
        if (bundle != null) {
            bundle.putBundle(KEY_ITEMS_TO_REMOVE, mItemsToRemove);
            bundle.putBoolean(KEY_IS_EDIT_MODE, mIsEditModeOn);
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void onEditModeClick(int position) {
        IContent item = getItem(position);
        // Positions with no item are ignored.
        if (item != null) {
            onEditModeClick(item);
        }
    }
}
