/*
 * Portrait player activity. A new intent with a true "extra_hud" extra for one of its own pages
 * marks the initial page as already shown, and each update makes the drawer menu hide the action
 * bar while open only in landscape.
 */
package com.talnemex.tv5.cattani.activity;

import android.content.Intent;
import android.content.res.Configuration;

import com.talnemex.tv5.activity.ActivityMainPlayerPort;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.fragment.base.DrawerMenuFragment;
import com.talnemex.tv5.pages.PageManager;

public class ActivityMainPlayerPortCattani extends ActivityMainPlayerPort {

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("extra_hud") && PageManager.getInstance().isMyPage(this, intent.getAction()))
            mInitialPageShowed = true;
    }

    @Override
    protected void update() {
        super.update();
        final DrawerMenuFragment drawerFragment = (DrawerMenuFragment) getSupportFragmentManager().findFragmentById(R.id.main_activity_menu);
        // The menu fragment lookup returns null when no fragment sits in that container.
        if (drawerFragment != null) {
            drawerFragment.setHideActionBarOnDrawerOpen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }
}
