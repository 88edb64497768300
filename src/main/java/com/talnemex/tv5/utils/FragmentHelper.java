/*
 * Builds fragments by reflection, always attaching an arguments Bundle, and maps page names to
 * fragment classes through PageManager.
 */
package com.talnemex.tv5.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.talnemex.tv5.pages.PageManager;
import com.talnemex.utils.LogTv;

public class FragmentHelper {
    private static final String TAG = "FragmentHelper";

    public static <T extends Fragment> T createFragment(Class<T> clazz, Bundle args) {
        if (clazz == null)
            return null;
        if (args == null)
            args = new Bundle();
        // Any failure to create the instance, such as a missing or inaccessible no-argument
        // constructor, is logged and returned as null rather than thrown.
        try {
            T fragment = clazz.newInstance();
            fragment.setArguments(args);
            return fragment;
        } catch (Exception e) {
            LogTv.e(TAG, e.getLocalizedMessage());
            return null;
        }
    }

    public static Fragment createPage(String pageName, Bundle arguments) {
        return FragmentHelper.createFragment(PageManager.getInstance().getPageFragment(pageName), arguments);
    }
}
