/*
 * Pairs an activity class with the intent flags PageManager adds whenever it launches that
 * activity.
 */
package com.talnemex.tv5.pages;

import android.app.Activity;

final class ActivityWithFlags {
    final Class<? extends Activity> activityClass;
    final int flags;

    ActivityWithFlags(Class<? extends Activity> activityClass, int flags) {
        this.activityClass = activityClass;
        this.flags = flags;
    }
}
