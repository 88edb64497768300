/*
 * Extends the shared cast player behaviour for this app. When a cast application connects, it
 * stores a connected flag in preferences. It then resets the item of each fragment in the hosting
 * activity that implements the player callback, and only after that runs the base handling. On
 * creation it passes two receivers to registerLocal: one stops remote playback when the stop
 * action arrives, and the other treats a DIAL route selection as a cast connection.
 */
package com.talnemex.libmediaroute.tv5.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnemex.libdial.DialManager;
import com.talnemex.libmediaremote.fragments.FragmentCastPlayerBehave;
import com.talnemex.tv5.fragment.FragmentPlayer;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;

public class FragmentCastPlayerBehaveTv5 extends FragmentCastPlayerBehave {
    @Override
    protected void onCastApplicationConnected() {
        // The flag is written before the activity check, so it is stored even when the fragment is
        // detached and the reset and base call are skipped.
        PreferenceUtil.putBool("castConnected", true);
        final FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }

        // Only fragments held directly by the activity's support fragment manager are visited, not
        // child fragments nested inside them.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentPlayer.Callback) {
                ((FragmentPlayer.Callback) fragment).resetItem();
            }
        }

        // The base handling runs after the items are reset. It never runs when the early return
        // above was taken.
        super.onCastApplicationConnected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerLocal(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mCastManager != null) {
                    try {
                        // Stop is requested only while connected and while remote media is playing
                        // or paused. Any exception from the cast manager is logged and not thrown
                        // out of the receiver.
                        if (mCastManager.isConnected()
                                && (mCastManager.isRemoteMoviePlaying() || mCastManager.isRemoteMoviePaused())) {
                            mCastManager.stop();
                        }
                    } catch (Exception e) {
                        LogTv.e(this, e);
                    }
                }
            }
        }, new IntentFilter("action_stop_remote_playing"), 20);
        // A DIAL box chosen takes the page's content as a connected cast device does.
        registerLocal(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Going through this method also writes the preference flag and resets player
                // items, exactly as a real cast connection does.
                onCastApplicationConnected();
            }
        }, new IntentFilter(DialManager.ON_ROUTE_SELECTED));
    }
}
