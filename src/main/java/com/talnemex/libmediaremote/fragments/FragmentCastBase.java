/*
 * Base fragment that binds a cast manager to the fragment lifecycle. onCreate fetches the manager
 * and builds a consumer; onResume fetches it again, registers the consumer and increments the UI
 * counter; onPause undoes both, and onDestroy clears the context. Each options-menu preparation
 * configures the media route item with the shared selector and dialog factory, and when a route is
 * available it schedules a one-time showcase tutorial. Consumer callbacks keep a "castConnected"
 * preference flag up to date through two overridable hooks.
 */
package com.talnemex.libmediaremote.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.libmediaremote.dialog.CastMediaRouteDialogFactory;
import com.talnemex.libmediaremote.utils.MediaRouteManagerImpl;
import com.talnemex.libmediaroute.tv5.R;
import com.talnemex.tv5.fragment.base.BaseLibUiFragment;
import com.talnemex.utils.ApiHelper;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;

public class FragmentCastBase extends BaseLibUiFragment {
    private static final String TAG = "FragmentCastBase";
    /**
     * Null when the cast manager is unsupported or getInstance fails; every use below checks for
     * null first.
     */
    protected VideoCastManager mCastManager;
    protected VideoCastConsumerImpl mCastConsumer;
    protected MenuItem mMediaRouteMenuItem;
    private static final int TUTORIAL_DELAY = 2000;
    private static final String TUTORIAL_SHOWN = "tutorial_shown";
    /**
     * A single instance is reused so that removeCallbacks can cancel a pending post before a new
     * one is queued.
     */
    private final Runnable mShowTutorialRunnable = new Runnable() {
        @Override
        public void run() {
            showTutorial();
        }
    };

    private MediaRouteSelector getMediaRouteSelector() {
        return MediaRouteManagerImpl.getInstance().getMediaRouteSelector();
    }

    private void menuItemInit() {
        if (mMediaRouteMenuItem != null) {
            // Assumes the menu item inflated from media_route_menu carries a
            // MediaRouteActionProvider.
            MediaRouteActionProvider mediaRouteActionProvider =
                    (MediaRouteActionProvider) MenuItemCompat
                            .getActionProvider(mMediaRouteMenuItem);
            // Set the MediaRouteActionProvider selector for device discovery.
            mediaRouteActionProvider.setRouteSelector(getMediaRouteSelector());
            mediaRouteActionProvider.setDialogFactory(new CastMediaRouteDialogFactory());
            if (mMediaRouteMenuItem.isVisible() && mCastManager != null
                    && mCastManager.getMediaRouter().isRouteAvailable(
                            getMediaRouteSelector(), 0))
            {
                // Menu preparation can repeat, so any pending tutorial is cancelled first; only
                // one remains queued, due 2000 ms after the latest preparation.
                mHandler.removeCallbacks(mShowTutorialRunnable);
                mHandler.postDelayed(mShowTutorialRunnable, TUTORIAL_DELAY);
            }
        }
    }

    private void showTutorial() {
        // Once the flag is stored after a display, later calls skip the tutorial.
        if (!PreferenceUtil.getBool(TUTORIAL_SHOWN, false)
                && mMediaRouteMenuItem != null)
        {
            View view = MenuItemCompat.getActionView(mMediaRouteMenuItem);
            // Checked again because this runs after the delay, when the view may be hidden or the
            // activity gone.
            if (view.getVisibility() == View.VISIBLE && getActivity() != null
                    && !getActivity().isFinishing())
            {
                new ShowcaseView.Builder(getActivity())
                        .setTarget(new ViewTarget(view))
                        .setContentTitle(R.string.touch_to_cast).build();
                PreferenceUtil.putBool(TUTORIAL_SHOWN, true);
            }
        }
    }

    /**
     * Returns null when the flag is off or getInstance throws.
     */
    protected VideoCastManager getCastManager() {
        if (ApiHelper.HAS_CAST_MANAGER) {
            try {
                return VideoCastManager.getInstance(getActivity());
            } catch (CastException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Subclasses override these hooks and call super to keep the flag written.
     */
    protected void onCastApplicationConnected() {
        PreferenceUtil.putBool("castConnected", true);
    }

    protected void onCastApplicationDisconnected() {
        PreferenceUtil.putBool("castConnected", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mCastManager = getCastManager();

        // Built once here, but registered with the manager only in onResume and removed in
        // onPause.
        mCastConsumer = new VideoCastConsumerImpl() {
            @Override
            public void onApplicationStatusChanged(String appStatus) {
                LogTv.d(TAG, appStatus);
            }


            @Override
            public void onApplicationConnected(
                    ApplicationMetadata appMetadata, String sessionId,
                    boolean wasLaunched)
            {
                FragmentCastBase.this.onCastApplicationConnected();
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                FragmentCastBase.this.onCastApplicationDisconnected();
            }

            @Override
            public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Invalidating the menu leads to onPrepareOptionsMenu, which runs menuItemInit
                    // again and may schedule the tutorial.
                    activity.supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onConnectionSuspended(int cause) {
                Toast.makeText(ApplicationBase.getInstance(), R.string.connection_temp_lost, Toast.LENGTH_SHORT).show();
                FragmentCastBase.this.onCastApplicationDisconnected();
            }

            @Override
            public void onConnectivityRecovered() {
                Toast.makeText(ApplicationBase.getInstance(), R.string.connection_recovered, Toast.LENGTH_SHORT).show();
                // Writes the flag directly instead of calling the connected hook, so subclass
                // overrides are not run on recovery.
                PreferenceUtil.putBool("castConnected", true);
            }


            @Override
            public void onDisconnected() {
                FragmentCastBase.this.onCastApplicationDisconnected();
            }

        };
        if (ApiHelper.HAS_CAST_MANAGER && mCastManager != null) {
            mCastManager.reconnectSessionIfPossible( getActivity(), false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.media_route_menu, menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCastManager != null) {
            // Context is cleared before the reference is dropped; onResume would fetch a fresh
            // manager if the fragment returned.
            mCastManager.clearContext(getActivity());
            mCastManager = null;
        }
    }

    @Override
    public void onPause() {
        if (mCastManager != null) {
            mCastManager.removeVideoCastConsumer(mCastConsumer);
            // Balances the increment in onResume; both run only when a manager exists.
            mCastManager.decrementUiCounter();
            LogTv.d(TAG,  toString() + "decrementUiCounter");
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mMediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        menuItemInit();

    }

    @Override
    public void onResume() {
        // Fetched again on every resume, so the same manager instance receives the matching
        // decrement in onPause.
        mCastManager = getCastManager();
        if (mCastManager != null) {
            if (mCastConsumer != null) {
                mCastManager.addVideoCastConsumer(mCastConsumer);
            }
            mCastManager.incrementUiCounter();
            LogTv.d(TAG, toString() + "incrementUiCounter");
            // Refreshes the menu so the route item is prepared with the current manager.
            getActivity().supportInvalidateOptionsMenu();
        }
        super.onResume();
    }
}
