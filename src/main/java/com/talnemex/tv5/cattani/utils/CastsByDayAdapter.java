/*
 * Groups per-day programme adapters under named header rows. Each header is built from the layout
 * passed to the constructor and shows the category name in its name view.
 */
package com.talnemex.tv5.cattani.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.utils.HeaderCategoryAdapter;
import com.talnemex.utils.TvBaseAdapter;

import java.util.List;

public class CastsByDayAdapter extends HeaderCategoryAdapter<DayCategory> {
    private int mItemLayoutId;

    public CastsByDayAdapter(LayoutInflater inflater, List<DayCategory> groups, int headerLayoutId) {
        super(inflater, groups);
        // The header layout is stored in mItemLayoutId and used only by getHeaderView.
        mItemLayoutId = headerLayoutId;
    }

    public void addCategory(String name, TvBaseAdapter adapter) {
        addCategory(new DayCategory(name, adapter));
    }

    @Override
    protected View getHeaderView(DayCategory category, View convertView, ViewGroup parent) {
        View view;
        TextView name;
        // A new header caches its name TextView as the view tag, so a recycled header only has its
        // text replaced.
        if (convertView == null) {
            view = mInflater.inflate(mItemLayoutId, parent, false);
            name = (TextView) view.findViewById(R.id.name);
            view.setTag(name);
        } else {
            view = convertView;
            name = (TextView) view.getTag();
        }
        name.setText(category.name);
        return view;
    }
}
