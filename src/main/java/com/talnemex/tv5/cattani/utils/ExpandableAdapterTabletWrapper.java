/*
 * Extends the expandable wrapper with a tablet "more" cell that shows an optional label and icon.
 * The nested Builder gathers the inflater, wrapped adapter, expand action, arguments, label and
 * icon, then passes the first four to the constructor. build sets the label and icon on the new
 * instance directly. The trailing cell is sized against the last wrapped item's view.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.utils.GridFillerLayout;
import com.talnemex.utils.TvBaseAdapter;

public class ExpandableAdapterTabletWrapper extends ExpandableAdapterWrapper {

    private String label;
    private Drawable labelIcon;

    public ExpandableAdapterTabletWrapper(LayoutInflater inflater, TvBaseAdapter wrapped, String expandAction) {
        super(inflater, wrapped, expandAction);
    }

    public ExpandableAdapterTabletWrapper(LayoutInflater mInflater, TvBaseAdapter mWrapped, String mExpandAction, Bundle expandArgs) {
        super(mInflater, mWrapped, mExpandAction, expandArgs);
    }

    /**
     * The measure target is set only when the cell is first inflated, so a reused cell keeps the
     * view it was first given. An empty label hides the text and a null icon hides the image.
     */
    @Override
    protected View getExpandView(int position, View convert, ViewGroup parent, View lastView) {
        View view = convert;
        if (convert == null) {
            view = mInflater.inflate(R.layout.item_more_tablet, parent, false);
            GridFillerLayout fillerLayout = (GridFillerLayout) view.findViewById(R.id.filler_layout);
            fillerLayout.setMeasureTarget(lastView);
        }
        TextView textView = (TextView) view.findViewById(R.id.text);
        if (TextUtils.isEmpty(label)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(label);
        }
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        if (labelIcon == null) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageDrawable(labelIcon);
        }
        return view;
    }

    /**
     * Call with first: label(int) and icon(int) read resources through the stored context. The
     * inflater is not derived from that context and must be supplied with inflateFrom.
     */
    public static class Builder {
        private Context context;
        private TvBaseAdapter wrappedAdapter;
        private LayoutInflater inflater;
        private String expandAction;
        private Bundle expandArgs;
        private String label;
        private Drawable labelIcon;

        private Builder() {

        }

        public static Builder with(Context context) {
            Builder builder = new Builder();
            builder.context = context;
            return builder;
        }

        public Builder wrap(TvBaseAdapter wrappedAdapter) {
            this.wrappedAdapter = wrappedAdapter;
            return this;
        }

        public Builder inflateFrom(LayoutInflater inflater) {
            this.inflater = inflater;
            return this;
        }

        public Builder action(String action) {
            this.expandAction = action;
            return this;
        }

        public Builder args(Bundle args) {
            this.expandArgs = args;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder label(@StringRes int labelResId) {
            this.label = context.getResources().getString(labelResId);
            return this;
        }

        public Builder icon(Drawable drawable) {
            this.labelIcon = drawable;
            return this;
        }

        public Builder icon(@DrawableRes int iconResId) {
            this.labelIcon = context.getResources().getDrawable(iconResId);
            return this;
        }

        /**
         * Fields never set stay null and are passed through as they are.
         */
        public ExpandableAdapterTabletWrapper build() {
            ExpandableAdapterTabletWrapper wrapper = new ExpandableAdapterTabletWrapper(inflater, wrappedAdapter, expandAction, expandArgs);
            wrapper.label = label;
            wrapper.labelIcon = labelIcon;
            return wrapper;
        }
    }
}
