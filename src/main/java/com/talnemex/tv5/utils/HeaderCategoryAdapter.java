/*
 * Joins several child adapters into one flat list, split into categories, for sticky-header lists
 * and grids. Each category keeps an offset, its first position in the combined list. A combined
 * position is matched to a category by offset range and passed to that child with the offset
 * subtracted. A change in any child reaches this adapter through a shared observer, which recounts
 * the offsets and the total. Subclasses supply only the header view for each category.
 */
package com.talnemex.tv5.utils;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.utils.TvBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class HeaderCategoryAdapter<TCategory extends HeaderCategoryAdapter.Category> extends TvBaseAdapter implements StickyListHeadersAdapter, StickyGridHeadersSimpleAdapter {
    /**
     * Largest view type count of any child, at least 1 after construction; it only grows, even
     * when a category is replaced.
     */
    protected int mViewTypeCount;

    private List<TCategory> mCategories;

    /**
     * Index of the category that matched the last lookup; it is checked first, so repeated lookups
     * in the same category skip the scan.
     */
    private int mLastSelectedCategoryIndex = 0;

    private int mCount = 0;

    /**
     * Registered on every child adapter; a change in any child leads to a full recount of offsets
     * and the total here.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            notifyDataSetChanged();
        }
    };

    protected LayoutInflater mInflater;

    public HeaderCategoryAdapter(LayoutInflater inflater, List<TCategory> categories) {
        mInflater = inflater;
        mCount = 0;
        if (categories != null) {
            // The given list is kept, not copied, so categories added later also appear in the
            // caller's list.
            mCategories = categories;
            for (TCategory category : mCategories) {
                appendCategory(category);
            }
        } else {
            mCategories = new ArrayList<>();
        }
        if (mViewTypeCount == 0) {
            mViewTypeCount = 1;
        }
    }

    private void appendCategory(TCategory category) {
        // The offset is the running total before this category: children of 3 and 4 items get
        // offsets 0 and 3 and a total of 7.
        category.offset = mCount;
        mCount += category.adapter.getCount();
        category.adapter.registerDataSetObserver(mObserver);
        updateViewTypeCount(category);
    }

    protected void updateViewTypeCount(TCategory category) {
        if (category.adapter.getViewTypeCount() > mViewTypeCount) {
            mViewTypeCount = category.adapter.getViewTypeCount();
        }
    }

    private boolean isPositionInCategory(int position, Category category) {
        int offset = category.offset;
        int size = category.adapter.getCount();
        return (offset <= position && offset + size > position);
    }

    public void addCategory(TCategory category) {
        mCategories.add(category);
        appendCategory(category);
        notifyDataSetChanged();
    }

    public void addOrReplace(TCategory category) {
        int index = mCategories.indexOf(category);
        if (index >= 0) {
            // Matching uses the category's equals method. The old child's observer is removed so
            // its changes no longer reach this adapter, and notifyDataSetChanged below rebuilds
            // the offsets.
            TCategory oldCategory = mCategories.set(index, category);
            oldCategory.adapter.unregisterDataSetObserver(mObserver);
            category.adapter.registerDataSetObserver(mObserver);
            updateViewTypeCount(category);
        } else {
            mCategories.add(category);
            appendCategory(category);
        }
        notifyDataSetChanged();
    }

    @Override
    public Intent createClickIntent(int position) {
        for (TCategory category : mCategories) {
            // Categories are in ascending offset order, so the first one whose end lies past the
            // position holds it.
            if (category.offset + category.adapter.getCount() > position) {
                return category.adapter.createClickIntent(position - category.offset);
            }
        }
        return super.createClickIntent(position);
    }

    public int getCategoriesCount() {
        return mCategories.size();
    }

    public TvBaseAdapter getCategoryAdapterByIndex(int index) {
        TvBaseAdapter result = null;
        if (index >= 0 && index < mCategories.size()) {
            TCategory category = mCategories.get(index);
            if (null != category) {
                result = category.adapter;
            }
        }
        return result;
    }

    protected TCategory getCategoryById(int categoryId) {
        return mCategories.get(categoryId);
    }

    public TCategory getCategoryByPosition(int position) {
        return getCategoryById(getCategoryIndexByPosition(position));
    }

    protected int getCategoryIndexByPosition(int position) {
        // Scans every category when the cached one doesn't hold the position, and returns index 0
        // when none does.
        if (isPositionInCategory(position, getCategoryById(mLastSelectedCategoryIndex))) {
            return mLastSelectedCategoryIndex;
        } else {
            for (int i = 0; i < mCategories.size(); i++) {
                if (isPositionInCategory(position, getCategoryById(i))) {
                    mLastSelectedCategoryIndex = i;
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public long getHeaderId(int i) {
        // The header id is the category index, so all items of one category share one header.
        return getCategoryIndexByPosition(i);
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        TCategory category = getCategoryByPosition(i);
        return getHeaderView(category, view, viewGroup);
    }

    protected abstract View getHeaderView(TCategory category, View view, ViewGroup viewGroup);

    @Override
    public Object getItem(int position) {
        TCategory category = getCategoryByPosition(position);
        return category.adapter.getItem(position - category.offset);
    }

    @Override
    public int getItemViewType(int position) {
        TCategory category = getCategoryByPosition(position);
        return category.adapter.getItemViewType(position - category.offset);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TCategory category = getCategoryByPosition(position);
        return category.adapter.getView(position - category.offset, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return mViewTypeCount;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // Offsets and the total are rebuilt from the current child counts before observers are
        // told, since any child may have grown or shrunk.
        mCount = 0;
        for (TCategory category : mCategories) {
            category.offset = mCount;
            mCount += category.adapter.getCount();
        }
        super.notifyDataSetChanged();
    }

    public static class Category {
        protected int offset;
        public TvBaseAdapter adapter;

        public Category(TvBaseAdapter adapter) {
            this.adapter = adapter;
        }
    }
}
