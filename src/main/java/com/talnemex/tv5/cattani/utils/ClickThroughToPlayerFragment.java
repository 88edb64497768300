package com.talnemex.tv5.cattani.utils;

import android.view.MotionEvent;

/**
 * Lets a fragment forward touches on the player to a registered receiver.
 */
public interface ClickThroughToPlayerFragment {

    /**
     * Set Fragment implements ClickThroughToPlayerFragment should give callback to receive
     * PlayerTouchReceivingFragment callback onTouchPlayer()
     * @param playerTouchCallback  PlayerTouchReceivingFragment fragment
     */
    void setPlayerTouchCallback(PlayerTouchReceivingFragment playerTouchCallback);

    interface PlayerTouchReceivingFragment{
        void onTouchPlayer(MotionEvent motionEvent);
    }
}
