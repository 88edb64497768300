/*
 * Landscape player screen in which expanded state equals the user lock. lockFullscreen sets the
 * lock, requests the expanded orientation and calls update; restoreOrientation clears it, returns
 * to the declared orientation and calls update. Both act only when the lock actually changes.
 */
package com.talnemex.tv5.activity;

import com.talnemex.utils.Util;

public class ActivityMainPlayerLand extends ActivityMainPlayerBase {

    protected boolean isLockedByUser = false;

    @Override
    public boolean isInExpandedState() {
        return isLockedByUser;
    }

    @Override
    public void lockFullscreen() {
        if (!isLockedByUser) {
            isLockedByUser = true;
            setRequestedOrientation(Util.getExpandedOrientation(this));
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
            setRequestedOrientation(mOrientationFromManifest);
            update();
        }
    }
}
