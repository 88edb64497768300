package com.talnemex.tv5.cattani.utils;

import com.talnemex.tv5.utils.HeaderCategoryAdapter;
import com.talnemex.utils.TvBaseAdapter;

/**
 * One day of a channel's casts: the header text, e.g. "5 March", and the adapter of that day's
 * events.
 */
public class DayCategory extends HeaderCategoryAdapter.Category {
    public String name;

    public DayCategory(String name, TvBaseAdapter adapter) {
        super(adapter);
        this.name = name;
    }
}
