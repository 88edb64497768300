/*
 * Lazily created singleton that tracks the media route currently offering a presentation display
 * for live video. initialize builds it once and registers a MediaRouter callback on the
 * application context, and getInstance returns null until then. The stored route is set when a
 * non-default route with a display is selected or a display appears, and cleared on any
 * unselection; isConnected reports whether one is held.
 */
package com.talnemex.libmediaremote.fragments;

import android.content.Context;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.talnemex.baselib.app.ApplicationBase;

public class RemoteDisplayManager {
    /**
     * Null until initialize is called; only initialize assigns it.
     */
    private static RemoteDisplayManager mInstance;

    private MediaRouter.RouteInfo mRoute;
    private MediaRouteSelector mSelector;

    private RemoteDisplayManager() {
        final Context context = ApplicationBase.getInstance();
        final MediaRouter mediaRouter = MediaRouter.getInstance(context);

        // Only routes that support live video are matched by this selector and reported to the
        // callback.
        mSelector = new MediaRouteSelector.Builder()
                .addControlCategory(
                        MediaControlIntent.CATEGORY_LIVE_VIDEO)
                .build();

        MediaRouter.Callback callback = new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
                super.onRouteSelected(router, info);
                if (info.getPresentationDisplay() != null) {
                    // Ignores selection when the selected route is the default route.
                    if (router.getSelectedRoute() != router.getDefaultRoute()) {
                        mRoute = info;
                    }
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
                // Cleared whichever route is unselected, even if it was not the stored one.
                mRoute = null;
            }

            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                // Sets the route without checking selection; a display changing to null does not
                // clear it.
                if (info.getPresentationDisplay() != null) {
                    mRoute = info;
                }
            }
        };

        mediaRouter.addCallback(mSelector, callback, 0);

        // Initialize remote display manager from current route
        final MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute();
        // Seeds the state from a route selected before initialization; unlike onRouteSelected,
        // this path has no default-route check.
        if (route != null && route.getPresentationDisplay() != null) {
            mRoute = route;
        }
    }

    public static RemoteDisplayManager getInstance() {
        return mInstance;
    }

    public static RemoteDisplayManager initialize() {
        if (mInstance == null) {
            mInstance = new RemoteDisplayManager();
        }
        return mInstance;
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return mSelector;
    }

    public MediaRouter.RouteInfo getSelectedRoute() {
        return mRoute;
    }

    public boolean isConnected() {
        return mRoute != null;
    }
}
