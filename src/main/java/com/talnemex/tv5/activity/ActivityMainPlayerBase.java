/*
 * Base for player screens. It collects media player event listeners and attaches all of them to a
 * player when fillPlayerWithListeners is called, and it adds a player-behaviour fragment. update
 * switches between expanded and small-screen states: it sets root padding and action bar
 * background and locks the drawer while expanded, and it runs after every configuration change.
 * The manifest orientation is stored so that portrait-locked screens can rotate freely while
 * playing. Subclasses decide what expanded means and how locking and restoring work.
 */
package com.talnemex.tv5.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerEventsListener;
import com.talnemex.tv5.R;
import com.talnemex.tv5.app.ApplicationInit;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.fragment.FragmentPlayer;
import com.talnemex.utils.ReferenceListeners;
import com.talnemex.utils.UserInactivityManager;

public abstract class ActivityMainPlayerBase extends ActivityMainBase {

    public static final String FR_TAG_MAIN_PLAYER_EVENTS_HANDLER = "fr_tag_main_player_events_handler";


    /**
     * Holds listeners added before or after a player exists; they are applied to a player only in
     * fillPlayerWithListeners.
     */
    private final PlayerListeners mPlayerListeners = new PlayerListeners();

    /**
     * Changed only through setIsPlaying, which reacts only to an actual change.
     */
    protected boolean mIsPlaying;
    /**
     * Latest configuration orientation, set in onCreate and in onConfigurationChanged.
     */
    protected int mOrientation;
    /**
     * Orientation from the activity declaration; setIsPlaying and the landscape subclass restore
     * it.
     */
    protected int mOrientationFromManifest;

    private static final class PlayerListeners extends ReferenceListeners<IMediaPlayerEventsListener, TalneMexMediaPlayer> {

        @Override
        protected void handleListener(IMediaPlayerEventsListener listener, TalneMexMediaPlayer mediaPlayer) {
            mediaPlayer.addMediaPlayerEventsListener(listener);
        }
    }


    public void addMediaPlayerListener(final IMediaPlayerEventsListener listener) {
        mPlayerListeners.addListener(listener);
    }

    @Override
    protected void addNoUiFragments(FragmentManager fragmentManager) {
        super.addNoUiFragments(fragmentManager);
        // Added without a view container, so the behaviour fragment has no UI; it is skipped when
        // the application returns none for this tag.
        Fragment fragment = TvApplication.getSupportFragment("tag_route_player_behavior", this);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().add(fragment, "tag_route_player_behavior").commit();
        }
    }

    public void fillPlayerWithListeners(final TalneMexMediaPlayer mediaPlayer) {
        mPlayerListeners.handleListeners(mediaPlayer);
    }

    @Override
    protected int getContentResource() {
        return R.layout.activity_main_player;
    }

    @Override
    protected String getTagEventsHandler() {
        return FR_TAG_MAIN_PLAYER_EVENTS_HANDLER;
    }

    public abstract boolean isInExpandedState();

    public abstract boolean isLockedInExpanded();

    @Override
    protected void inflateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Replaces the parent's menu entirely, so player screens have no profile item.
        inflater.inflate(R.menu.main_player, menu);
    }

    public boolean supportExpanding() {
        return true;
    }

    /**
     * The action bar may be hidden only while the player is expanded.
     */
    public boolean isActionbarHiddable() {
        return isInExpandedState();
    }

    public abstract void lockFullscreen();

    /**
     * Loads padding top of root container in small screen state.
     *
     * @return Padding top of root container.
     */
    protected int loadRootContainerPaddingTop() {
        // Reads paddingTop from the player root style; if the style does not set it, the result is
        // 0. The TypedArray must be recycled after the read.
        final int[] attrs = {android.R.attr.paddingTop};
        final TypedArray typedArray = obtainStyledAttributes(R.style.PlayerRootContainerStyle, attrs);

        final int paddingTop = typedArray.getDimensionPixelOffset(0, 0);
        typedArray.recycle();
        return paddingTop;
    }

    public abstract void restoreOrientation();

    public int getOrientationFromManifest() {
        return mOrientationFromManifest;
    }

    public void lockSmallScreen() {
        // Leaving the expanded lock is done by restoring orientation, which subclasses implement.
        restoreOrientation();
    }

    @Override
    public void onBackPressed() {
        // While locked in expanded mode, back leaves fullscreen instead of the screen. The player
        // callback is looked up by the details tag first, then by the main channel tag, and if
        // neither exists the default back handling runs.
        if (isLockedInExpanded()) {
            FragmentPlayer.Callback callback = findFragmentByTag("fr_tag_player_with_details", FragmentPlayer.Callback.class);
            if (callback == null) {
                callback = findFragmentByTag(ApplicationInit.ACTION_MAIN_CHANNEL, FragmentPlayer.Callback.class);
            }
            if (callback != null) {
                callback.restoreOrientation();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // mOrientation is set before super and update because an isInExpandedState implementation
        // can read it.
        mOrientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
        update();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load orientation from manifest: requested orientation on first creation, activity info on recreation
        if (savedInstanceState == null) {
            mOrientationFromManifest = getRequestedOrientation();
        } else {
            try {
                // Read from the package manager because setIsPlaying may have changed the
                // requested orientation before the activity was recreated.
                mOrientationFromManifest = getPackageManager().getActivityInfo(getComponentName(), 0).screenOrientation;
            } catch (PackageManager.NameNotFoundException e) {
                mOrientationFromManifest = getRequestedOrientation();
            }
        }
        mOrientation = getResources().getConfiguration().orientation;
        // Starts in the small-screen state with the padding from the player root style.
        setRootContainerPaddingTop(loadRootContainerPaddingTop());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current, so finish reads CALL_WHEN_CLOSED from the newest intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The inactivity timer is shut down while a player screen is in front, and
        // onUserInteraction below is empty so interactions do not restart it.
        UserInactivityManager.getInstance().shutdownTimer();
    }

    @Override
    public void onUserInteraction() {}

    public void removeMediaPlayerListener(final IMediaPlayerEventsListener listener) {
        mPlayerListeners.removeListener(listener);
    }

    public void setIsPlaying(final boolean playing) {
        // Acts only on a change, and only for portrait-locked declarations. For example, playing
        // on a portrait activity requests SCREEN_ORIENTATION_USER so the device may rotate, and
        // stopping requests portrait again.
        if (mIsPlaying != playing) {
            mIsPlaying = playing;
            if (mOrientationFromManifest == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT ||
                       mOrientationFromManifest == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                if (mIsPlaying) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                } else {
                    setRequestedOrientation(mOrientationFromManifest);
                }
            }
        }
    }

    /**
     * Sets padding top of root container.
     *
     * @param paddingTop New padding top of root container.
     */
    protected void setRootContainerPaddingTop(final int paddingTop) {
        // Only the top padding changes; left, right and bottom keep their current values.
        mRootContainer.setPadding(mRootContainer.getPaddingLeft(), paddingTop,
                mRootContainer.getPaddingRight(), mRootContainer.getPaddingBottom());
    }

    /**
     * Updates root container padding, action bar background and drawer lock for the expanded state.
     */
    protected void update() {
        // Expanded uses no top padding and a solid player colour; the small screen uses the style
        // padding and the small-screen drawable. Without an action bar, both of these steps are
        // skipped.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isInExpandedState()) {
                setRootContainerPaddingTop(0);
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.player_action_bar_color));

            } else {
                setRootContainerPaddingTop(loadRootContainerPaddingTop());
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.player_small_screen_action_bar));
            }
        }

        boolean locked = isInExpandedState();
        // The drawer is locked while expanded and unlocked otherwise, even when there is no action
        // bar.
        setDrawerMenuLocked(locked);
    }

    @Override
    protected boolean homeAsUpEnabled() {
        return true;
    }
}
