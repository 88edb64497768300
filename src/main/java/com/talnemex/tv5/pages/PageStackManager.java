/*
 * Process-wide map from page tags to integer stack levels. Values are only stored and returned
 * here, and tags never set report DEFAULT_STACK_LEVEL.
 */
package com.talnemex.tv5.pages;

import java.util.HashMap;

public class PageStackManager {
    public static final int DEFAULT_STACK_LEVEL = -1;
    private static PageStackManager sInstance = null;
    private HashMap<String, Integer> mStackLevels = new HashMap<>();

    private PageStackManager() {

    }

    public static PageStackManager getInstance() {

        if (sInstance == null) {
            sInstance = new PageStackManager();
        }
        return sInstance;

    }

    public int getStackLevel(String tag) {

        Integer level = mStackLevels.get(tag);
        // An unset tag returns -1, the same as a tag explicitly set to -1.
        return level == null ? DEFAULT_STACK_LEVEL : level;
    }

    public void setStackLevel(String tag, int level) {

        mStackLevels.put(tag, level);

    }
}
