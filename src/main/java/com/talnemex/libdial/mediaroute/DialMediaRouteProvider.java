/*
 * Publishes DIAL servers found on the local network as media routes and turns route control
 * intents into HTTP commands for the chosen server. An active-scan discovery request that matches
 * the provider's control filters starts a DialServerFinder once Wi-Fi is reported. Each
 * onServerFound call adds a new server to mAvailableServers and republishes the descriptor.
 * Servers known from an earlier scan are marked unavailable when a new scan starts and are dropped
 * one second later unless the finder reports them again. Losing Wi-Fi stops the finder and clears
 * all routes, and network changes reach the provider through a weakly held callback.
 */
package com.talnemex.libdial.mediaroute;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.libdial.R;
import com.talnemex.libdial.data.DialServer;
import com.talnemex.libdial.discovering.DialServerFinder;
import com.talnemex.libdial.utils.DialServerHelper;
import com.talnemex.utils.LogTv;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class DialMediaRouteProvider extends MediaRouteProvider implements DialServerFinder.Callback {
    /**
     * Milliseconds between starting a scan and dropping the servers that scan has not reported
     * again; passed to postDelayed.
     */
    public static final int REMOVE_UNAVAILABLE_DELAY = 1000;

    private final String mAppId;
    private final String mControlCategory;
    private final ArrayList<IntentFilter> mControlFilters;
    /**
     * Servers keyed by DialServer id; route ids equal these keys, so onCreateRouteController can
     * map a selected route back to its server.
     */
    private final HashMap<String, DialServer> mAvailableServers;

    private final NetworkStatusCallback mNetworkCallback;

    /**
     * Ids carried over from before the current scan that have not been reported again yet; filled
     * in tryStartServiceFinder, shrunk by onServerFound and emptied by mRemoveUnavailable.
     */
    private final HashSet<String> mUnavailableServers = new HashSet<>();
    /**
     * Non-null only while a scan runs; the null check in tryStartServiceFinder keeps a second
     * finder from starting, and onFinderStopped resets it.
     */
    private DialServerFinder mServerFinder;
    /**
     * True between onStartDiscovery and onStopDiscovery; NetworkStatusCallback also reads it to
     * unregister itself once scanning has ended.
     */
    private boolean mActiveScan;
    private Runnable mRemoveUnavailable = new Runnable() {
        @Override
        public void run() {
            // Example: ids A and B were known and the scan reports only A within the delay, so
            // onServerFound has taken A out of the set and this loop drops B.
            for (String id : mUnavailableServers) {
                mAvailableServers.remove(id);
            }
            // do not publish routes if nothing were removed.
            if (!mUnavailableServers.isEmpty()) {
                publishRoutes();
                // Cleared so that a later run without a fresh snapshot removes nothing.
                mUnavailableServers.clear();
            }
        }
    };

    /**
     * Beacon sender for the server whose route controller was created most recently; null until
     * the first one.
     */
    private DialRunnable mBeacon = null;

    @NonNull
    private static ArrayList<IntentFilter> createControlFilters(@NonNull String categoryName) {
        IntentFilter filterPlay = new IntentFilter();
        filterPlay.addCategory(categoryName);
        filterPlay.addAction(MediaControlIntent.ACTION_PLAY);

        IntentFilter filterControl = new IntentFilter();
        filterControl.addCategory(categoryName);
        filterControl.addAction(MediaControlIntent.ACTION_SEEK);
        filterControl.addAction(MediaControlIntent.ACTION_GET_STATUS);
        filterControl.addAction(MediaControlIntent.ACTION_PAUSE);
        filterControl.addAction(MediaControlIntent.ACTION_RESUME);
        filterControl.addAction(MediaControlIntent.ACTION_STOP);

        ArrayList<IntentFilter>  controlFilters = new ArrayList<>();
        controlFilters.add(filterPlay);
        controlFilters.add(filterControl);
        return controlFilters;
    }

    /**
     * The description joins manufacturer and model name with a space.
     */
    private MediaRouteDescriptor createRouteDescriptor(DialServer server) {
        MediaRouteDescriptor.Builder builder = new MediaRouteDescriptor.Builder(server.getId(),
                server.getFriendlyName())
                .setDescription(server.getManufacturer() + " " + server.getModelName())
                .addControlFilters(mControlFilters)
                .setPlaybackType(1);
        return builder.build();
    }

    public static DialMediaRouteProvider newInstance() {
        return new DialMediaRouteProvider(ApplicationBase.getInstance());
    }

    private DialMediaRouteProvider(@NonNull Context context) {
        super(context);
        // The app id from resources sets the control category here and is sent with every DIAL
        // command.
        mAppId = context.getString(R.string.dial_app_id);
        mControlCategory = DialMediaControlIntent.categoryForDial(mAppId);
        mControlFilters = createControlFilters(mControlCategory);
        mAvailableServers = new HashMap<>();
        mNetworkCallback = new NetworkStatusCallback(this);
        // Publishes a descriptor with no routes so the router sees the provider before any scan.
        publishRoutes();
    }

    /**
     * Rebuilds the whole descriptor from the current map on each call rather than adding or
     * removing single routes.
     */
    private void publishRoutes() {
        MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
        for (DialServer server : mAvailableServers.values()) {
            builder.addRoute(createRouteDescriptor(server));
        }
        setDescriptor(builder.build());
    }

    private void tryStartServiceFinder() {
        // Starts only when an active scan is wanted, no finder is running and Wi-Fi is reported;
        // otherwise it does nothing and a later onWifiConnected retries.
        if (mActiveScan && mServerFinder == null && mNetworkCallback.isWifiAvailable()) {
            // Marks every known id unavailable before scanning; onServerFound clears the ids the
            // scan reports again, and the delayed runnable drops the rest.
            mUnavailableServers.clear();
            mUnavailableServers.addAll(mAvailableServers.keySet());
            mServerFinder = new DialServerFinder(this, mAppId);
            mServerFinder.start();
            getHandler().postDelayed(mRemoveUnavailable, REMOVE_UNAVAILABLE_DELAY);
        }
    }

    private void tryStopServiceFinder() {
        // Cancels a pending removal so servers are not pruned after the scan they were judged by
        // has stopped.
        getHandler().removeCallbacks(mRemoveUnavailable);
        if (mServerFinder != null) {
            mServerFinder.stop();
            mServerFinder = null;
        }
    }

    @Override
    public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
        // Returns null for an id that is not in the map, e.g. a route removed between publishing
        // and selection.
        DialServer server = mAvailableServers.get(routeId);
        if (server != null) {
            // As a side effect, sendBeacon now targets this server.
            mBeacon = new DialRunnable(server);
            return new DialRouteController(server);
        }
        return null;
    }

    @Override
    public void onDiscoveryRequestChanged(@Nullable MediaRouteDiscoveryRequest request) {
        super.onDiscoveryRequestChanged(request);
        LogTv.d(this, "onDiscoveryRequestChanged ", request);
        // A null request means no discovery is wanted; a passive request, or an active one that
        // doesn't match these filters, leaves the current state as it is.
        if (request == null) {
            onStopDiscovery();
        } else if (request.isActiveScan()) {
            if (request.getSelector().matchesControlFilters(mControlFilters)) {
                onStartDiscovery();
            }
        }
    }

    @Override
    public void onFinderStopped() {
        // Lets tryStartServiceFinder create a new finder later.
        mServerFinder = null;
    }

    @Override
    public void onServerFound(DialServer server) {
        // Taken out of the pending set even when it is already known, so the delayed pruning keeps
        // it.
        mUnavailableServers.remove(server.getId());
        // Republishes only for a new id; a repeated report keeps the stored object and leaves the
        // routes unchanged.
        if (!mAvailableServers.containsKey(server.getId())) {
            mAvailableServers.put(server.getId(), server);
            LogTv.v(this, "Adding new device: " + server.getId());
            publishRoutes();
        }
    }

    protected void onStartDiscovery() {
        // Registers the network callback once per scan, even when discovery is requested
        // repeatedly.
        if (!mActiveScan) {
            mActiveScan = true;
            ConnectionManager.getInstance().addCallback(mNetworkCallback);
        }
        tryStartServiceFinder();
    }

    protected void onStopDiscovery() {
        if (mActiveScan) {
            mActiveScan = false;
            ConnectionManager.getInstance().removeCallback(mNetworkCallback);
        }
        tryStopServiceFinder();
    }

    protected void onWifiConnected() {
        // Reported on the connection check's HTTP client thread; the finder's Handler needs this Looper.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                tryStartServiceFinder();
            }
        });
    }

    protected void onWifiDisconnected() {
        final Runnable dropAll = new Runnable() {
            @Override
            public void run() {
                // Stops the finder and cancels pending pruning before emptying the map, so the
                // published descriptor ends up with no routes.
                tryStopServiceFinder();
                mAvailableServers.clear();
                publishRoutes();
            }
        };
        // On the provider's thread the routes go at once; from the connection check's HTTP
        // client thread the change is handed over to it.
        if (Looper.myLooper() == getHandler().getLooper()) {
            dropAll.run();
        } else {
            getHandler().post(dropAll);
        }
    }

    /**
     * Runs the beacon on the caller's thread and does nothing before a route controller exists;
     * DialServerHelper queues the actual POST.
     */
    public void sendBeacon(String mValue) {
        if (mBeacon != null) {
            mBeacon.mValue = mValue;
            mBeacon.run();
        }
    }

    private final class DialRunnable implements Runnable {
        private final DialServer mServer;
        /**
         * Position value written by sendBeacon just before each run; a null or empty value sends
         * nothing.
         */
        public String mValue;

        private DialRunnable(DialServer server) {
            mServer = server;
        }

        @Override
        public void run() {
            if (!TextUtils.isEmpty(mValue)) {
                DialServerHelper.beacon(mServer, mAppId, mValue);
            }
        }
    }

    private final class DialRouteController extends MediaRouteProvider.RouteController {
        private final DialServer mServer;

        private DialRouteController(DialServer server) {
            mServer = server;
        }

        /**
         * A null channel id sends nothing and reports an error; otherwise success is reported once
         * the POST is queued, not when the server answers.
         */
        private void playAsync(@Nullable final MediaRouter.ControlRequestCallback callback, final String userId, final String channelId, final boolean isVod) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    if (channelId != null) {
                        DialServerHelper.play(mServer, mAppId, userId, channelId, isVod);
                        return true;
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (callback != null) {
                        if (success != null && success) {
                            callback.onResult(null);
                        } else {
                            callback.onError("can't start stream id=" + channelId, null);
                        }
                    }
                }
            }.execute();
        }

        /**
         * doInBackground always returns true, so a given callback gets onResult as soon as the
         * command has been queued.
         */
        private void remoconFindAsync(@Nullable final MediaRouter.ControlRequestCallback callback) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    DialServerHelper.remocon(mServer, mAppId);
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (callback != null) {
                        if (success != null && success) {
                            callback.onResult(null);
                        } else {
                            callback.onError("can't stop stream", null);
                        }
                    }
                }
            }.execute();
        }

        /**
         * Like remoconFindAsync, this reports success once the STOP command is queued.
         */
        private void stopAsync(@Nullable final MediaRouter.ControlRequestCallback callback) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    DialServerHelper.stop(mServer, mAppId);
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (callback != null) {
                        if (success != null && success) {
                            callback.onResult(null);
                        } else {
                            callback.onError("can't stop stream", null);
                        }
                    }
                }
            }.execute();
        }

        @Override
        public boolean onControlRequest(@NonNull Intent intent, @Nullable MediaRouter.ControlRequestCallback callback) {
            // Claims every intent in this app's category by returning true, including actions it
            // ignores, such as pause or seek, and status requests without the remote-control id;
            // those never invoke the callback.
            if (intent.hasCategory(mControlCategory)) {
                final String action = intent.getAction();
                if (TextUtils.equals(action, MediaControlIntent.ACTION_PLAY)) {
                    // A type of "vod" selects VOD and anything else selects live; "user" and "id"
                    // carry the user and channel ids.
                    String type = intent.getStringExtra("type");
                    String userId = intent.getStringExtra("user");
                    String channelId = intent.getStringExtra("id");
                    playAsync(callback, userId, channelId, TextUtils.equals(type, "vod"));
                } else if (TextUtils.equals(action, MediaControlIntent.ACTION_STOP)) {
                    stopAsync(callback);
                } else if (TextUtils.equals(action, MediaControlIntent.ACTION_GET_STATUS)) {
                    String id = intent.getStringExtra("id");
                    // A status request serves as the remote-control command when its id extra is
                    // REMOCON.
                    if (TextUtils.equals(id, DialServerHelper.EXTRA_COMMAND_REMOCON)) {
                        remoconFindAsync(callback);
                    }
                }
                LogTv.d(this,"onControlRequest", intent);
                return true;
            }

            return false;
        }

        @Override
        public void onSelect() {
            super.onSelect();
            LogTv.d(this, "onSelect " + mServer.getFriendlyName());
        }

        @Override
        public void onUnselect() {
            super.onUnselect();
            LogTv.d(this, "onUnselect " + mServer.getFriendlyName());
        }
    }

    /**
     * Static and holding the provider weakly, so its registration with ConnectionManager does not
     * keep the provider alive.
     */
    private static final class NetworkStatusCallback implements ConnectionManager.ConnectionStatusChangedCallback {
        private final WeakReference<DialMediaRouteProvider> mProviderReference;

        private NetworkStatusCallback(DialMediaRouteProvider provider) {
            mProviderReference = new WeakReference<>(provider);
        }

        private boolean isWifiAvailable() {
            return ConnectionManager.getInstance().isWifi();
        }

        @Override
        public void onConnectionStatusChanged(int connectionType) {
            DialMediaRouteProvider provider = mProviderReference.get();
            // If the provider is gone or scanning has ended, the callback unregisters itself on
            // the next event instead of forwarding it.
            if (provider == null || !provider.mActiveScan) {
                ConnectionManager.getInstance().removeCallback(this);
            } else {
                // 1 means a Wi-Fi connection
                if (connectionType == 1) {
                    provider.onWifiConnected();
                } else {
                    provider.onWifiDisconnected();
                }
            }
        }
    }
}
