// Stand-in for the Cast Companion Library 1.x BaseCastManager. No cast session is opened: the
// manager watches the MediaRouter for routes of the app's cast category, and counts as connected
// while such a route is selected through the MediaRouter. Subclasses hear of detected devices,
// availability, connection and UI visibility through the abstract hooks.
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.UUID;

public abstract class BaseCastManager {

    public static final int FEATURE_DEBUGGING = 1;
    public static final int FEATURE_CAPTIONS_PREFERENCE = 16;

    private static final String TAG = "BaseCastManager";

    protected Context mContext;
    private final MediaRouter mMediaRouter;
    private final MediaRouteSelector mMediaRouteSelector;
    private int mFeatures;
    private int mUiCounter;
    private boolean mCastAvailable;
    private MediaRouter.RouteInfo mSelectedRoute;

    private final MediaRouter.Callback mRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route.matchesSelector(mMediaRouteSelector)) {
                onCastDeviceDetected(route);
            }
            updateAvailability();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            updateAvailability();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route.matchesSelector(mMediaRouteSelector)) {
                connect(route);
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route == mSelectedRoute) {
                disconnect();
            }
        }
    };

    protected BaseCastManager(Context context, String applicationId) {
        mContext = context;
        mMediaRouter = MediaRouter.getInstance(context);
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(applicationId))
                .build();
        mMediaRouter.addCallback(mMediaRouteSelector, mRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        mCastAvailable = mMediaRouter.isRouteAvailable(mMediaRouteSelector, 0);
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return mMediaRouteSelector;
    }

    public MediaRouter getMediaRouter() {
        return mMediaRouter;
    }

    public boolean isConnected() {
        return mSelectedRoute != null;
    }

    /**
     * Flags are FEATURE_* values or'ed together.
     */
    public void enableFeatures(int features) {
        mFeatures = features;
    }

    protected boolean isFeatureEnabled(int feature) {
        return (mFeatures & feature) == feature;
    }

    /**
     * Connects to the route the MediaRouter has selected, if it is a cast route of this app. The
     * connection is immediate, so there is no progress dialog to show.
     */
    public void reconnectSessionIfPossible(Context context, boolean showDialog) {
        MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
        if (!isConnected() && !route.isDefault() && route.matchesSelector(mMediaRouteSelector)) {
            connect(route);
        }
    }

    /**
     * Drops this context if the manager holds it, keeping the application context.
     */
    public void clearContext(Context context) {
        if (mContext == context) {
            mContext = context.getApplicationContext();
        }
    }

    /**
     * While some UI of the app is visible, discovery scans actively.
     */
    public void incrementUiCounter() {
        if (mUiCounter++ == 0) {
            setUiVisible(true);
        }
    }

    public void decrementUiCounter() {
        if (mUiCounter > 0 && --mUiCounter == 0) {
            setUiVisible(false);
        }
    }

    private void setUiVisible(boolean visible) {
        mMediaRouter.addCallback(mMediaRouteSelector, mRouterCallback, visible
                ? MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN
                : MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        onUiVisibilityChanged(visible);
    }

    private void connect(MediaRouter.RouteInfo route) {
        mSelectedRoute = route;
        log("connected to " + route.getName());
        onDeviceConnected(route, UUID.randomUUID().toString());
    }

    /**
     * The subclass hears of the disconnection while the ending session can still be read (what
     * the receiver last played: the app opens it locally then); the session is dropped after.
     */
    private void disconnect() {
        log("disconnected from " + mSelectedRoute.getName());
        onDeviceDisconnected();
        mSelectedRoute = null;
        onSessionDropped();
    }

    private void updateAvailability() {
        boolean available = mMediaRouter.isRouteAvailable(mMediaRouteSelector, 0);
        if (available != mCastAvailable) {
            mCastAvailable = available;
            onCastAvailabilityChanged(available);
        }
    }

    protected void log(String message) {
        if (isFeatureEnabled(FEATURE_DEBUGGING)) {
            Log.d(TAG, message);
        }
    }

    protected abstract void onCastDeviceDetected(MediaRouter.RouteInfo route);

    protected abstract void onCastAvailabilityChanged(boolean available);

    protected abstract void onDeviceConnected(MediaRouter.RouteInfo route, String sessionId);

    protected abstract void onDeviceDisconnected();

    protected abstract void onSessionDropped();

    protected abstract void onUiVisibilityChanged(boolean visible);
}
