/*
 * Tracks one item's move during reordering as its original and current index, and reports the
 * inclusive span of positions it touched. Both indices start as UNDEFINED, and clear() resets them
 * to it.
 */
package com.talnemex.tv5.cattani.utils;

public class ReorderRange {
    public static final int UNDEFINED = -1;

    public int originalIndex = UNDEFINED;
    public int currentIndex = UNDEFINED;

    public void clear() {
        originalIndex = UNDEFINED;
        currentIndex = UNDEFINED;
    }

    /**
     * @return The range of changed elements or null if the range is invalid.
     */
    public Indexes getIndexes() {
        Indexes res = null;
        if (isValid()) {
            res = new Indexes();
            // The smaller index always comes first. For example, original 5 and current 2 give
            // first 2 and last 5.
            if (currentIndex > originalIndex) {
                res.firstIndex = originalIndex;
                res.lastIndex = currentIndex;
            } else {
                res.firstIndex = currentIndex;
                res.lastIndex = originalIndex;
            }
        }
        return res;
    }

    public boolean isValid() {
        // The range is invalid while either index is unset or negative, and also when the item is
        // back at its original position.
        return originalIndex >= 0 && currentIndex >= 0 && originalIndex != currentIndex;
    }

    public static class Indexes {
        public int firstIndex;
        public int lastIndex;
    }
}
