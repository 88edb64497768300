/*
 * Landscape player activity with the tablet layout. It keeps a locked navigation panel and the
 * drawer menu in step with the player's expanded state and the screen orientation, refreshing both
 * on create and on every update.
 */
package com.talnemex.tv5.cattani.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.talnemex.tv5.activity.ActivityMainPlayerLand;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.pages.PageManager;

public class ActivityMainPlayerLandCattani extends ActivityMainPlayerLand {
    private View mLockedNavigation;

    @Override
    protected int getContentResource() {
        return R.layout.activity_main_player_tablet;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the layout has no such view; updateNavigationViews then does nothing.
        mLockedNavigation = findViewById(R.id.player_navigation_menu_locked);
        updateNavigationViews();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A HUD request for one of this activity's own pages counts as the initial page already
        // being shown.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("extra_hud") && PageManager.getInstance().isMyPage(this, intent.getAction()))
            mInitialPageShowed = true;
    }

    @Override
    protected void update() {
        super.update();
        updateNavigationViews();
    }

    private void updateNavigationViews() {
        if (mLockedNavigation != null) {
            final boolean showLockedNavigation = !isInExpandedState() && mOrientation == Configuration.ORIENTATION_LANDSCAPE;
            mLockedNavigation.setVisibility(showLockedNavigation ? View.VISIBLE : View.GONE);
            // The drawer is unlocked only in a non-expanded portrait state, so a visible locked
            // panel always comes with a locked drawer.
            setDrawerMenuLocked(isInExpandedState() || mOrientation != Configuration.ORIENTATION_PORTRAIT);
        }
    }
}
