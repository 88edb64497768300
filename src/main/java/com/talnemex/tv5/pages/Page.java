/*
 * Describes one page as an immutable value. It holds the page's tag, the tag of the activity that
 * hosts it, and an optional fragment class to show inside that activity. It also records whether
 * the fragment transaction may allow state loss, which PageManager passes on to showFragmentPage.
 */
package com.talnemex.tv5.pages;

import androidx.fragment.app.Fragment;

public final class Page {
    private final String mTag;
    private final String mActivityTag;
    private final Class<? extends Fragment> mFragment;
    private final boolean mAllowStateLoss;

    /**
     * Pages built with this constructor never allow state loss.
     */
    Page(String tag, String activityTag, Class<? extends Fragment> fragment) {
        mTag = tag;
        mActivityTag = activityTag;
        mFragment = fragment;
        mAllowStateLoss = false;
    }

    Page(String tag, String activityTag, Class<? extends Fragment> fragment, boolean allowStateLoss) {
        mTag = tag;
        mActivityTag = activityTag;
        mFragment = fragment;
        mAllowStateLoss = allowStateLoss;
    }

    public String getActivityTag() {
        return mActivityTag;
    }

    public boolean getAllowStateLoss() {
        return mAllowStateLoss;
    }

    public Class<? extends Fragment> getFragment() {
        return mFragment;
    }

    public String getTag() {
        return mTag;
    }

}
