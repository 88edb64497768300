/*
 * Provides the header row for HeaderAdapterWrapper: it builds a holder that finds the title
 * TextView in the inflated header view and fills it with the title given at construction. The
 * header layout id and the wrapped adapter are passed straight to the superclass.
 */
package com.talnemex.tv5.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.R;

public class TitleHeaderAdapter extends HeaderAdapterWrapper {
    private String mTitle;

    public TitleHeaderAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> wrapped, int headerItemLayoutId, String title) {
        super(wrapped, headerItemLayoutId);
        mTitle = title;
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(View headerView) {
        return new HeaderHolder(headerView);
    }

    /**
     * The position is ignored, so every header bind shows the same title. The cast works only for
     * holders made by createHeaderViewHolder.
     */
    @Override
    protected void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((HeaderHolder)holder).bind(mTitle);
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        public HeaderHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
        }

        public void bind(String title) {
            this.title.setText(title);
        }
    }
}
