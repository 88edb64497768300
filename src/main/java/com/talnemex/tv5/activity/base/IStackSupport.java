/*
 * Activity contract for typed fragment lookup and for placing fragments into container views,
 * built on IBaseActivity; BaseSupportActivity implements it.
 */
package com.talnemex.tv5.activity.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public interface IStackSupport extends IBaseActivity {
    <T> T findFragmentById(int id, Class<T> clazz);

    <T> T findFragmentByTag(String tag, Class<T> clazz);

    /**
     * Creates the fragment from its name and saved state before placing it.
     */
    void setContainerFragment(Bundle savedInstanceState, String name, int idContainer);

    void setContainerFragment(Fragment fragment, String name, int idContainer);

    void setContainerFragment(Fragment fragment, String name, boolean commitAllowingState, int idContainer);
}
