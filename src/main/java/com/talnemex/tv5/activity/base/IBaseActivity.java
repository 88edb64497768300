/*
 * Lets callers ask whether an activity is stopped and reach its support FragmentManager.
 */
package com.talnemex.tv5.activity.base;

import androidx.fragment.app.FragmentManager;

public interface IBaseActivity {

    boolean isActivityStopped();

    /**
     * Provides FragmentManager
     *
     * @return FragmentManager
     */
    FragmentManager getSupportFragmentManager();
}
