/*
 * Mutable group of dev-menu options with a sort order and a title string resource; setters return
 * this so a category can be configured in one chained expression.
 */
package com.talnemex.tools.dev.menu;

import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class DevCategory {
    /**
     * Categories that never get setOrder sort after all ordered ones.
     */
    private int mOrder = Integer.MAX_VALUE;
    @StringRes
    private int mTitleRes;
    private final ArrayList<DevOption> mOptions = new ArrayList<>();

    public DevCategory addOption(DevOption option) {
        mOptions.add(option);
        return this;
    }

    public Collection<DevOption> getOptions() {
        // Read-only view backed by the live list, so options added later show through it.
        return Collections.unmodifiableCollection(mOptions);
    }

    public int getOrder() {
        return mOrder;
    }

    public int getTitleRes() {
        return mTitleRes;
    }

    public DevCategory setOrder(int order) {
        mOrder = order;
        return this;
    }

    public DevCategory setTitleRes(int titleRes) {
        mTitleRes = titleRes;
        return this;
    }
}
