/*
 * Base activity for the app's screens. It gives the parent's progress-dialog and fragment-adding
 * hooks empty bodies, and it passes the base context through the locale helper before the parent
 * attaches it.
 */
package com.talnemex.tv5.activity;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.talnemex.switchlocale.LocaleSwitchHelper;
import com.talnemex.tv5.activity.base.BaseSearchableSupportActivity;

public abstract class ActivityBaseTv5 extends BaseSearchableSupportActivity {
    @Override
    protected void showProgressDialog() {}

    @Override
    protected void addNoUiFragments(final FragmentManager fragmentManager) {}

    @Override
    protected void addUiFragments(final FragmentManager fragmentManager) {}

    @Override
    protected void attachBaseContext(final Context base) {
        // The wrapped context must be handed to super here, before any resources load, so that
        // every later lookup in the activity uses the locale it carries.
        super.attachBaseContext(LocaleSwitchHelper.wrapContextWithLocaleIfNeeded(base));
    }
}
