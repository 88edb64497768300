/*
 * Adds string tags for a web view activity, a purchase screen and a test player to the inherited
 * ActivityTags set.
 */
package com.talnemex.tv5.cattani.actions;

import com.talnemex.baselib.app.ActivityTags;

/**
 * Activity and fragments tags
 */
public class CattaniActivityTags extends ActivityTags {

    public static final String WEB_VIEW_ACTIVITY = "web_view_activity";

    public static final String PURCHASE = "purchase";

    public static final String ACTIVITY_TAG_TEST_PLAYER = "testPlayer";
}
