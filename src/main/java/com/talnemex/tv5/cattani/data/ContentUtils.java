/*
 * Finds the position of a content item in a list by its id.
 */
package com.talnemex.tv5.cattani.data;

import android.text.TextUtils;

import java.util.List;

public class ContentUtils {
    public static int findItemIndexById(final List<? extends IContent> list,
                                        final IContent content) {
        final String id = content == null ? null : content.getId();
        return findItemIndexById(list, id);
    }

    /**
     * Returns the index of the first item whose id equals id. It returns -1 for a null or empty
     * list or a null id, and TextUtils.equals lets items with null ids be compared without error.
     * For example, ids ["a","b","b"] searched for "b" give 1.
     */
    public static int findItemIndexById(final List<? extends IContent> list,
                                        final String id) {
        int result = -1;
        if (list != null && !list.isEmpty()) {
            if (id == null) {
                return result;
            }

            for (int i = 0, len = list.size(); i < len; ++i) {
                final IContent item = list.get(i);
                if (TextUtils.equals(item.getId(), id)) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }
}
