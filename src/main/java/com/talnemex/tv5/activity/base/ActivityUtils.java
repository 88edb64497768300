/*
 * Looks up a fragment by id or tag and returns it cast to the requested type, or null when nothing
 * is found or the fragment has another type.
 */
package com.talnemex.tv5.activity.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class ActivityUtils {

    public static <T> T findFragmentById(final FragmentManager fm, final int id, final Class<T> clazz) {
        final Fragment fragment = fm.findFragmentById(id);
        if (fragment == null) {
            return null;
        }
        // The type check returns null instead of letting cast throw ClassCastException.
        if (!clazz.isInstance(fragment)) {
            return null;
        }
        return clazz.cast(fragment);
    }

    public static <T> T findFragmentByTag(final FragmentManager fm, final String tag, final Class<T> clazz) {
        final Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            return null;
        }
        if (!clazz.isInstance(fragment)) {
            return null;
        }
        return clazz.cast(fragment);
    }
}
