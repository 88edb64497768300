package com.talnemex.libmediaroute.tv5;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

/**
 * A cast device on the tests' network: a media route provider with one route of the receiver
 * application the app casts to, or, with a presentation display, a live video route of a second
 * screen.
 */
public final class TestCastDevice extends MediaRouteProvider {

    public final String routeId;
    private final String mName;
    private final IntentFilter mControlFilter = new IntentFilter();
    private int mPresentationDisplayId;

    /**
     * A cast device running the receiver application appId.
     */
    public static TestCastDevice castDevice(Context context, String appId, String name) {
        return new TestCastDevice(context, name, CastMediaControlIntent.categoryForCast(appId), -1);
    }

    /**
     * A second screen showing live video on the display displayId.
     */
    public static TestCastDevice secondScreen(Context context, String name, int displayId) {
        return new TestCastDevice(context, name, MediaControlIntent.CATEGORY_LIVE_VIDEO, displayId);
    }

    private TestCastDevice(Context context, String name, String category, int presentationDisplayId) {
        super(context);
        routeId = name.toLowerCase().replace(' ', '-');
        mName = name;
        mControlFilter.addCategory(category);
        mPresentationDisplayId = presentationDisplayId;
        publish();
    }

    private void publish() {
        final MediaRouteDescriptor.Builder route = new MediaRouteDescriptor.Builder(routeId, mName)
                .addControlFilter(mControlFilter)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setConnectionState(MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED)
                .setEnabled(true);
        if (mPresentationDisplayId >= 0) {
            route.setPresentationDisplayId(mPresentationDisplayId);
        }
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route.build()).build());
    }

    /**
     * The second screen's route now shows on the display displayId (-1: none).
     */
    public void setPresentationDisplay(int displayId) {
        mPresentationDisplayId = displayId;
        publish();
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return new RouteController() {
        };
    }

    /**
     * This device's route as the router lists it; null before the router has taken it in.
     */
    public MediaRouter.RouteInfo route(MediaRouter router) {
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.getProvider().getProviderInstance() == this) {
                return route;
            }
        }
        return null;
    }
}
