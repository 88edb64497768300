/*
 * Shows the player tutorial layout over the player and hides the UI as soon as the user touches
 * it, reusing the inherited timeout and hide logic.
 */
package com.talnemex.tv5.fragment.player.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.tv5.R;
import com.talnemex.utils.Util;

public class BasePlayerTutorialControl extends BaseHidablePlayerControl {

    public static BasePlayerTutorialControl newInstance() {
        return new BasePlayerTutorialControl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View res = inflater.inflate(R.layout.player_tutorial, container, false);
        res.setOnTouchListener(this);
        return res;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int action = Util.getActionMasked(event);
        // Any touch-down hides at once. Returning false leaves the event unconsumed, so the view
        // can still process it.
        if (action == MotionEvent.ACTION_DOWN) {
            scheduleHide(0);
        }
        return false;
    }
}
