/*
 * Portrait player screen in which expanded means playing and either locked by the user or the
 * device in landscape. Locking requests the expanded orientation, and unlocking requests free user
 * rotation rather than the declared value. Its update changes padding and action bar background
 * but leaves the drawer lock alone.
 */
package com.talnemex.tv5.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.talnemex.tv5.R;
import com.talnemex.utils.Util;

public class ActivityMainPlayerPort extends ActivityMainPlayerBase {

    private boolean isLockedByUser = false;

    protected int getExpandedLockOrientation() {
        return Util.getExpandedOrientation(this);
    }

    protected int getExpandedUnlockOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    @Override
    public boolean isInExpandedState() {
        // For example, playing and rotated to landscape without a lock gives true, while a paused
        // player gives false whatever the lock or orientation.
        return mIsPlaying && (isLockedByUser || mOrientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void lockFullscreen() {
        if (!isLockedByUser) {
            isLockedByUser = true;
            setRequestedOrientation(getExpandedLockOrientation());
            update();
        }
    }

    public boolean isLockedInExpanded() {
        return isLockedByUser;
    }

    @Override
    public void restoreOrientation() {
        if (isLockedByUser) {
            isLockedByUser = false;
            // Unlocking requests user rotation, so the screen follows the device instead of
            // snapping back to portrait.
            setRequestedOrientation(getExpandedUnlockOrientation());
            update();
        }
    }

    @Override
    public void setIsPlaying(boolean playing) {
        super.setIsPlaying(playing);
        // update runs even when super ignored an unchanged value, so padding and action bar always
        // follow the current play state.
        update();
    }

    @Override
    protected void update() {
        // getSupportActionBar is used without a null check here, so this screen needs an action
        // bar whenever update runs.
        if (isInExpandedState()) {
            setRootContainerPaddingTop(0);
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.player_action_bar_color));
        } else {
            setRootContainerPaddingTop(loadRootContainerPaddingTop());
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.player_small_screen_action_bar));
        }
    }
}
