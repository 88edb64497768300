/*
 * Shows a PlayerBandwidthInfoFragment for a native player and feeds it QoS reports, track
 * information and video size. It is built with either an activity or a FragmentManager plus a
 * container id. setPlayer registers it as the player's events and QoS listener, and only for
 * native players. onAttachMediaPlayer reuses or adds the fragment, and onRelease clears the
 * container. Updates that arrive while no fragment exists are dropped.
 */
package com.talnemex.tv5.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.PlayerQOS;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.libmediaplayercommon.base.states.AbstractMediaPlayerEventsListener;
import com.talnemex.tv5.activity.base.BaseSupportActivity;
import com.talnemex.tv5.fragment.player.fragments.PlayerBandwidthInfoFragment;
import com.talnemex.utils.LogTv;

public class PlayerBandwidthCollector extends AbstractMediaPlayerEventsListener implements PlayerQOS.IMediaPlayerQOSListener {

    /**
     * The tag under which the fragment is added, and looked up when an activity is the target.
     */
    private static final String FR_TAG = "fr_tag_player_bandwidth_";
    private PlayerBandwidthInfoFragment mFragment = null;
    private BaseSupportActivity mTargetActivity = null;
    private FragmentManager mTargetFragmentManager = null;
    /**
     * Zero means no container, so onAttachMediaPlayer and onRelease do nothing.
     */
    private int mResourceId = 0;
    private TalneMexMediaPlayer mPlayer = null;

    public PlayerBandwidthCollector(BaseSupportActivity targetActivity, int resourceId, TalneMexMediaPlayer player) {
        mTargetActivity = targetActivity;
        mResourceId = resourceId;
        setPlayer(player);
    }

    public PlayerBandwidthCollector(FragmentManager fragmentManager, int resourceId, TalneMexMediaPlayer player) {
        mTargetFragmentManager = fragmentManager;
        mResourceId = resourceId;
        setPlayer(player);
    }

    /**
     * Used only for the FragmentManager route. A null fragment removes whatever is in the
     * container, and a null fragment with an empty container does nothing. Any Throwable from the
     * lookup or the commit is caught and ignored, leaving the container as it was.
     */
    private void setContainerFragment(Fragment fr, String tag, int resourceId) {
        try {
            final Fragment currentFragment = mTargetFragmentManager.findFragmentById(resourceId);
            if (currentFragment == null && fr == null) {
                return;
            }

            LogTv.d(this, "set container. Tag - ", tag, ". old fragment - ", currentFragment);

            final FragmentTransaction transaction = mTargetFragmentManager.beginTransaction();
            if (fr == null) {
                transaction.remove(currentFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            } else {
                transaction.replace(resourceId, fr, tag);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
            transaction.commit();

        } catch (Throwable e) {
        }
    }

    private void setPlayer(TalneMexMediaPlayer player) {
        if (player != null) {
            // A non-native player is ignored entirely: mPlayer stays null and no listener is
            // registered.
            if (PlayerUtils.isNative(player)) {
                mPlayer = player;
                mPlayer.addMediaPlayerEventsListener(this);
                mPlayer.setOnQOSListener(this);
                if (mPlayer != null && mFragment != null) {
                    mFragment.setPlayerInfo(mPlayer.getTracks());
                }
            }
        }
    }

    @Override
    public void onAttachMediaPlayer(IMediaPlayer mPlayer) {
        if (mFragment == null){
            if ((mTargetActivity != null || mTargetFragmentManager != null) && mResourceId != 0) {
                if (mTargetActivity != null) {
                    // Only the activity route looks for an existing fragment by tag; the
                    // FragmentManager route always creates a new one when none is held.
                    mFragment = mTargetActivity.findFragmentByTag(FR_TAG, PlayerBandwidthInfoFragment.class);
                }

                if (mFragment == null) {
                    mFragment = new PlayerBandwidthInfoFragment();
                    if (mTargetActivity != null) {
                        mTargetActivity.setContainerFragment(mFragment, FR_TAG, mResourceId);
                    } else if (mTargetFragmentManager != null) {
                        setContainerFragment(mFragment, FR_TAG, mResourceId);
                    }
                }
            }
        }
    }

    @Override
    public void onNotify(PlayerQOS qos) {
        if (mFragment != null){
            mFragment.setQOS(qos);
        }
    }

    @Override
    public void onPrepared() {
        if (mPlayer != null && mFragment != null) {
            mFragment.setPlayerInfo(mPlayer.getTracks());
        }
    }

    @Override
    public void onRelease() {
        // Clears the container but leaves mFragment set, so a later onAttachMediaPlayer does not
        // add a new fragment.
        if (mResourceId == 0) {
            return;
        }

        if (mTargetActivity != null) {
            mTargetActivity.setContainerFragment((Fragment)null, FR_TAG, mResourceId);
        } else if (mTargetFragmentManager != null) {
            setContainerFragment(null, FR_TAG, mResourceId);
        }
    }

    @Override
    public void onVideoSizeChanged(int mWidth, int mHeight) {
        if (mFragment != null) {
            mFragment.setResolutuion(mWidth, mHeight);
        }
    }
}
