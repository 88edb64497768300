/*
 * Spinner adapter whose closed view shows the fixed title above the selected item's text, while
 * the drop-down rows show only each item's text. Subclasses supply that text through getItemText.
 * createTag builds a Holder for the item_navigation_spinner layout, and fillData fills it.
 */
package com.talnemex.tv5.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnemex.tv5.R;
import com.talnemex.utils.SimpleItemsAdapter;

import java.util.List;

public abstract class NavigationSpinnerAdapter<T> extends SimpleItemsAdapter<T> {
    private final String mTitle;

    public NavigationSpinnerAdapter(LayoutInflater inflater, String title, List<T> items) {
        super(inflater, R.layout.item_navigation_spinner, items);
        mTitle = title;
    }

    @Override
    protected void fillData(Object tag, T item) {
        final Holder holder = (Holder) tag;
        // Every item shows the same title; only the subtitle depends on the item.
        holder.title.setText(mTitle);
        holder.subtitle.setText(getItemText(item));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows store their TextView directly as the view tag, not a Holder, so a
        // convertView passed back here must carry a TextView tag.
        final TextView textView;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
            textView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(textView);
        } else {
            textView = (TextView) convertView.getTag();
        }
        textView.setText(getItemText(mItems.get(position)));
        return convertView;
    }

    @Override
    protected Holder createTag(View view) {
        final Holder holder = new Holder();
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
        return holder;
    }

    protected abstract String getItemText(T item);

    private static final class Holder {
        TextView title;
        TextView subtitle;
    }
}
