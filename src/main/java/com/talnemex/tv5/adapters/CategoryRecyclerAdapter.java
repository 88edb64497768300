/*
 * Concatenates several child adapters into one scrolling list, each wrapped in a Category that
 * records its starting offset in the combined list. A global position is mapped to its category by
 * range lookup, and the offset is subtracted before calls are delegated to that category. Children
 * are observed, and any change in one recomputes every offset and refreshes the whole list.
 * onCreateViewHolder depends on getItemViewType having run first for the same position, since the
 * category is remembered in a shared field.
 */
package com.talnemex.tv5.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CategoryRecyclerAdapter<TCategory extends CategoryRecyclerAdapter.Category> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<TCategory> mCategories;

    /**
     * Cache of the category matched last; it is tested before scanning, so runs of positions in
     * one category skip the loop.
     */
    private int mLastSelectedCategoryIndex = 0;
    /**
     * Sum of all category counts, rebuilt from zero by walking appendCategory over the list in
     * order.
     */
    private int mCount = 0;
    /**
     * Category of the position most recently passed to getItemViewType; onCreateViewHolder
     * delegates to it.
     */
    protected TCategory mCategory;

    /**
     * Adapters this instance observes; it keeps an adapter shared by two categories from being
     * registered twice.
     */
    private final List<RecyclerView.Adapter<RecyclerView.ViewHolder>> mRegisteredAdapters = new ArrayList<>();

    public CategoryRecyclerAdapter(List<TCategory> categoryList) {
        mCount = 0;
        if (categoryList != null) {
            mCategories = categoryList;
            for (TCategory category : mCategories) {
                appendCategory(category);
            }
        } else {
            mCategories = new ArrayList<>();
        }
    }

    private void appendCategory(TCategory category) {
        appendCategory(category, true);
    }

    /**
     * Must be called in list order after mCount is reset to 0. For counts 3, 5 and 2, the offsets
     * come out as 0, 3 and 8, and mCount ends at 10.
     */
    private void appendCategory(TCategory category, boolean registerObserver) {
        category.offset = mCount;
        mCount += category.getItemCount();
        if (registerObserver && !mRegisteredAdapters.contains(category.adapter)) {
            category.adapter.registerAdapterDataObserver(mObserver);
            mRegisteredAdapters.add(category.adapter);
        }
    }

    private boolean isPositionInCategory(int position, Category category) {
        final int offset = category.offset;
        final int count = category.getItemCount();
        // Half-open range [offset, offset + count), so a category with no items never matches.
        return offset <= position && offset + count > position;
    }

    protected TCategory getCategoryById(int categoryId) {
        return mCategories.get(categoryId);
    }

    public TCategory getCategoryByPosition(int position) {
        return getCategoryById(getCategoryIndexByPosition(position));
    }

    /**
     * A position that falls in no category falls back to index 0.
     */
    protected int getCategoryIndexByPosition(int position) {
        if (isPositionInCategory(position, getCategoryById(mLastSelectedCategoryIndex)))
            return mLastSelectedCategoryIndex;

        for (int i = 0; i < mCategories.size(); i++) {
            if (isPositionInCategory(position, getCategoryById(i))) {
                mLastSelectedCategoryIndex = i;
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return mCount;
    }

    @Override
    public int getItemViewType(int position) {
        mCategory = getCategoryByPosition(position);
        // With offsets 0, 3 and 8, position 4 resolves to the second category at local position 1.
        // View types pass through unchanged, so all children share one type space.
        return mCategory.getItemViewType(position - mCategory.offset);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        for (TCategory category : mCategories) {
            category.adapter.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TCategory category = getCategoryByPosition(position);
        category.onBindViewHolder(holder, position - category.offset);
    }

    /**
     * Full rebuild for a new category list: it drops every registration, then registers the
     * adapters of the current categories only.
     */
    protected void onCategoriesChanged() {
        mCount = 0;
        for (RecyclerView.Adapter<RecyclerView.ViewHolder> adapter : mRegisteredAdapters) {
            adapter.unregisterAdapterDataObserver(mObserver);
        }
        mRegisteredAdapters.clear();
        for (TCategory category : mCategories) {
            appendCategory(category);
        }
    }

    /**
     * Recomputes offsets and the total only, leaving observers in place; it is used when a child's
     * contents change.
     */
    protected void onCategoriesDataChanged() {
        mCount = 0;
        for (TCategory category : mCategories) {
            appendCategory(category, false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView asks for a position's view type before creating a holder for it, and that
        // call is what sets mCategory here.
        return mCategory.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        for (TCategory category : mCategories) {
            category.adapter.onDetachedFromRecyclerView(recyclerView);
        }
    }

    public void setCategories(List<TCategory> categories) {
        if (categories != null) {
            mCategories = categories;
        } else {
            mCategories = new ArrayList<>();
        }
        // The cached index may not exist in the new list, so it is reset before lookups resume.
        mLastSelectedCategoryIndex = 0;
        onCategoriesChanged();
        notifyDataSetChanged();
    }

    /**
     * Every child notification, whatever its range, rebuilds the offsets and then calls
     * notifyDataSetChanged rather than translating ranges to global positions.
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {

        private void onDataChanged(){
            onCategoriesDataChanged();
            notifyDataSetChanged();
        }

        @Override
        public void onChanged() {
            super.onChanged();
            onDataChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            onDataChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            onDataChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            onDataChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
            onDataChanged();
        }
    };

    /**
     * Pairs a child adapter with its offset in the combined list; the offset is written only by
     * the parent's appendCategory. Subclasses may override the delegating methods to change
     * per-category behaviour.
     */
    public static class Category {
        public RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
        protected int offset;

        public Category(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter){
            this.adapter = adapter;
        }

        public int getItemCount() {
            return adapter.getItemCount();
        }

        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            adapter.onBindViewHolder(holder, position);
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return adapter.onCreateViewHolder(parent, viewType);
        }
    }
}
