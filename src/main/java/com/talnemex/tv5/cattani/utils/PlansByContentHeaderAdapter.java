/*
 * Puts one header with a title and a description above a wrapped adapter, using the
 * item_plans_by_content_header layout. Both strings are given at construction, and the wrapper
 * base class passes them to the header holder each time it binds the header.
 */
package com.talnemex.tv5.cattani.utils;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.adapters.HeaderAdapterWrapper;
import com.talnemex.tv5.cattani.R;

public class PlansByContentHeaderAdapter extends HeaderAdapterWrapper {

    /**
     * Fixed after construction; null or empty values are passed straight to setText.
     */
    private String mDescription;
    private String mTitle;

    public PlansByContentHeaderAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, String title, String description) {
        super(adapter, R.layout.item_plans_by_content_header);
        mTitle = title;
        mDescription = description;
    }

    @Override
    protected void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((HeaderHolder) holder).bind(mTitle, mDescription);
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(View view) {
        return new HeaderHolder(view);
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final TextView description;

        public HeaderHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
        }

        /**
         * Both views must exist in the header layout, because they are used without null checks.
         */
        public void bind(String title, String description){
            this.title.setText(title);
            this.description.setText(description);
        }
    }
}
