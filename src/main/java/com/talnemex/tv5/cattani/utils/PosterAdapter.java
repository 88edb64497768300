/*
 * List adapter that groups several TvBaseAdapter lists into categories, each with a header row
 * showing an icon and a name whose first letters are tinted. Categories are collected by Builder,
 * which appends each one or puts it at the front, and are then passed to HeaderCategoryAdapter.
 * This class builds only the header views, reusing them through a HeaderHolder kept in each view's
 * tag.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.utils.HeaderCategoryAdapter;
import com.talnemex.utils.TvBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class PosterAdapter extends HeaderCategoryAdapter<PosterAdapter.PosterCategory> {

    /**
     * Stored as the header view's tag, so a recycled view skips the findViewById calls.
     */
    private static class HeaderHolder {
        ImageView logo;
        TextView text;

        public HeaderHolder(ImageView logo, TextView text) {
            this.logo = logo;
            this.text = text;
        }
    }

    public static class Builder {
        private List<PosterCategory> categories = new ArrayList<>();

        public Builder addCategory(int nameRes, int iconRes, TvBaseAdapter adapter, boolean moveToTop) {
            PosterCategory category = new PosterCategory(nameRes, iconRes, adapter);
            // Each category added with moveToTop goes to index 0, so the last such call ends up
            // first.
            if (moveToTop) {
                categories.add(0, category);
            } else {
                categories.add(category);
            }
            return this;
        }

        public PosterAdapter create(LayoutInflater inflater) {
            return new PosterAdapter(inflater, categories);
        }
    }

    public static class PosterCategory extends HeaderCategoryAdapter.Category {
        public int nameRes;
        public int iconRes;

        public PosterCategory(int nameRes, int iconRes, TvBaseAdapter adapter) {
            super(adapter);
            this.nameRes = nameRes;
            this.iconRes = iconRes;
        }
    }

    private final Resources mResources;

    public PosterAdapter(LayoutInflater inflater, List<PosterCategory> categories) {
        super(inflater, categories);
        mResources = inflater.getContext().getResources();
    }

    private Spannable getHeaderSpannable(int nameRes) {
        String title = mResources.getString(nameRes);
        int color = mResources.getColor(R.color.main_selected_color);

        // The tinted span covers the characters before a space found at index 1 or 2, and
        // otherwise only the first character. For example, "My films" tints "My", "Movies" tints
        // "M" and "A b" tints "A".
        int spaceIndex = title.indexOf(' ');
        if (spaceIndex == -1 || spaceIndex > 2) spaceIndex = 1;

        Spannable spannString = new SpannableString(title);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        spannString.setSpan(span, 0, spaceIndex, 0);
        return spannString;
    }

    @Override
    protected View getHeaderView(PosterCategory category, View convertView, ViewGroup parent) {
        HeaderHolder header;
        View result = convertView;
        // A new view is inflated and gets a fresh holder as its tag, while a recycled view reuses
        // its tag. In both cases the icon and text are rebound afterwards.
        if (convertView == null) {
            result = mInflater.inflate(R.layout.item_list_header, parent, false);
            ImageView logo = (ImageView) result.findViewById(R.id.logo);
            TextView text = (TextView) result.findViewById(R.id.text);
            header = new HeaderHolder(logo, text);
            result.setTag(header);
        } else {
            header = (HeaderHolder) convertView.getTag();
        }
        header.logo.setImageResource(category.iconRes);
        header.text.setText(getHeaderSpannable(category.nameRes));
        return result;
    }
}
