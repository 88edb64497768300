/*
 * Tracks whether the device is online and whether it is on a Wi-Fi-type network, and tells
 * registered listeners when that status changes. Connectivity broadcasts, foreground/background
 * switches and init all lead to updateConnectionStatus or updateInternetConnectionStatus. These
 * either record the network's availability at once, or first confirm it with an HTTP request to a
 * configured check URL and record the result from the OkHttp callback. Availability per network
 * type lives in mNetworkStatuses, and getOverallConnectionStatus folds it into mStatus. Listeners
 * hear only changes of mStatus, except that VPN events and roaming flips always notify;
 * waitUntilOnline wraps this listener mechanism as an Rx Completable.
 */
package com.talnemex.libcommonutils.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libcommonutils.R;
import com.talnemex.libcommonutils.ThreadUtils;
import com.talnemex.libcommonutils.managers.base.BaseSystemPropertyChangeReceiver;
import com.talnemex.libokhttp.OkHttp;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.lifecycle.ForegroundBackgroundSwitchHandler;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Completable;
import rx.CompletableSubscriber;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@Deprecated
public class ConnectionManager extends BaseSystemPropertyChangeReceiver<ConnectionManager.ConnectionStatusChangedCallback> {

    /**
     * Values of the Status annotation: CONNECTED_WIFI covers both Wi-Fi and WiMAX networks,
     * CONNECTED covers any other connected type.
     */
    public static final int CONNECTED_WIFI = 1;
    public static final int CONNECTED = 2;
    public static final int DISCONNECTED = 0;
    private static final String TAG = "ConnectionManager";
    /**
     * Connect timeouts in milliseconds: the short one is for the first check at startup, the
     * default one for checks after a network event.
     */
    private static final int CONNECTION_TIMEOUT_SHORT_MS = 300;
    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 10000;
    private static final int MAX_ONLINE_TIMEOUT_IN_SECONDS = 30;
    private static final String CONNECTIVITY_REQUEST_TAG = "connectivity_request_tag";
    /**
     * Read from a string resource when the class loads, so ApplicationBase must already have its
     * instance before anything touches this class.
     */
    private static final String ANDROID_CONNECTIVITY_CHECK_URL = ApplicationBase.getInstance().getResources().getString(R.string.connectivity_check_url);
    private static ConnectionManager sInstance;
    /**
     * Roaming flag of the last NetworkInfo handled, whatever its type; a flip forces a
     * notification.
     */
    private boolean mIsRoaming = false;
    /**
     * Starts as DISCONNECTED, so isOffline reports offline until init or the first confirmed
     * network says otherwise.
     */
    private int mStatus = DISCONNECTED;
    private OkHttpClient mHttpClient = null;
    /**
     * Availability per ConnectivityManager type. Entries are only ever overwritten, so the keys
     * seeded in the constructor are always present when their values are unboxed.
     */
    private final ConcurrentHashMap<Integer, Boolean> mNetworkStatuses = new ConcurrentHashMap<>();

    protected ConnectionManager() {
        mNetworkStatuses.put(ConnectivityManager.TYPE_MOBILE, false);
        mNetworkStatuses.put(ConnectivityManager.TYPE_WIFI, false);
        mNetworkStatuses.put(ConnectivityManager.TYPE_WIMAX, false);
        mNetworkStatuses.put(ConnectivityManager.TYPE_ETHERNET, false);
        // TYPE_VPN is seeded only from Lollipop on, matching the VPN test in
        // updateStatusFromNetworkInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mNetworkStatuses.put(ConnectivityManager.TYPE_VPN, false);

        // Whether mobile data is restricted depends on the app being in the foreground, so each
        // switch re-evaluates the active network.
        ForegroundBackgroundSwitchHandler.getInstance()
                .addCallback(new ForegroundCallback());
    }

    /**
     * Quick startup probe with a 300 ms connect timeout. A failure sets DISCONNECTED without
     * touching mNetworkStatuses; a response marks the network's type available and recomputes the
     * status. Both callbacks run on an OkHttp dispatcher thread, so listeners may be notified off
     * the main thread.
     */
    private void checkSslAndNetworkConnectionFirstTime(final NetworkInfo networkInfo) {
        makeRequestToAndroidConnectivityCheck(CONNECTION_TIMEOUT_SHORT_MS, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                setStatus(DISCONNECTED);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only reachability matters, so the body is closed unread to release the
                // connection.
                response.close();
                updateStatusFromNetworkInfo(networkInfo, true);
            }
        });
    }

    /**
     * Confirms a network reported by the system, with a 10 s connect timeout. The result is
     * applied only while the active network is still of the checked type. On failure the check
     * repeats every 3 seconds until it succeeds or the type changes.
     */
    private void checkThatSslAndNetworkAreTrulyInitialized(final NetworkInfo networkInfo) {
        makeRequestToAndroidConnectivityCheck(DEFAULT_CONNECTION_TIMEOUT_MS, new Callback() {

            private int getActiveNetworkInfoType() {
                NetworkInfo activeNetworkInfo = getConnectivityManager().getActiveNetworkInfo();
                // -1 stands for no active network, so a check whose network has gone away neither
                // retries nor updates the status.
                return activeNetworkInfo != null ? activeNetworkInfo.getType() : -1;
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                LogTv.d(TAG, "Network initialization check failed", e);

                // A failure leaves mStatus as it was until a retry succeeds or another event
                // arrives.
                if (getActiveNetworkInfoType() == networkInfo.getType()) {
                    ThreadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //if the currently active network is the same as the failed - we just recurrently check it every 3 seconds till it will be available
                            checkThatSslAndNetworkAreTrulyInitialized(networkInfo);
                        }
                    }, TimeUnit.SECONDS, 3);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
                //check the current active network is the same as the checked.
                if (getActiveNetworkInfoType() == networkInfo.getType()) {
                    LogTv.d(this, "change status from network info ", networkInfo);
                    updateStatusFromNetworkInfo(networkInfo, true);
                }
            }
        });
    }

    /**
     * Used only when init skips the request. Unlike the rest of the class, it counts a connecting
     * network as online and runs no HTTP check. Wi-Fi and WiMAX give CONNECTED_WIFI; every other
     * type, such as mobile, Ethernet or VPN, gives CONNECTED.
     */
    private int getConnectionStatus(Context context) {
        if (context == null)
            return DISCONNECTED;

        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info != null && info.isConnectedOrConnecting()) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    return CONNECTED_WIFI;
                default:
                    return CONNECTED;
            }
        }

        return DISCONNECTED;
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) ApplicationBase.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Created on first use; each check derives its own client from it.
     */
    private OkHttpClient getHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = OkHttp.getDefaultOkHttpClient();
        }
        return mHttpClient;
    }

    /**
     * Lazily created singleton, which setInstance can replace.
     */
    public static ConnectionManager getInstance() {
        if (sInstance == null)
            sInstance = new ConnectionManager();
        return sInstance;
    }

    /**
     * The status is online as soon as any type is marked true, and Wi-Fi or WiMAX being true then
     * wins. Example: mobile true and Wi-Fi false gives CONNECTED; mobile true and Wi-Fi true gives
     * CONNECTED_WIFI; all false gives DISCONNECTED.
     */
    private int getOverallConnectionStatus() {
        boolean isOnline = false;

        for (Boolean status : mNetworkStatuses.values()) {
            isOnline = status;

            if (isOnline)
                break;
        }

        if (!isOnline)
            return DISCONNECTED;

        return (!mNetworkStatuses.get(ConnectivityManager.TYPE_WIFI)) && (!mNetworkStatuses.get(ConnectivityManager.TYPE_WIMAX)) ? CONNECTED : CONNECTED_WIFI;
    }

    /**
     * True only for mobile networks on API 24+ while the app is in the background and Data Saver
     * restricts it; such a network is then treated as unavailable.
     */
    private boolean isAppInBackgroundAndTypeRestricted(int type) {
        boolean inBackground = false;
        if (type == ConnectivityManager.TYPE_MOBILE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ForegroundBackgroundSwitchHandler switchHandler = ForegroundBackgroundSwitchHandler.getInstance();
            inBackground = switchHandler.isInBackground() && isAppSubjectToRestrictions();
        }
        return inBackground;
    }

    /**
     * Only RESTRICT_BACKGROUND_STATUS_ENABLED counts as restricted; the whitelisted and disabled
     * statuses leave background data allowed.
     */
    private boolean isAppSubjectToRestrictions() {
        boolean restricted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager manager = getConnectivityManager();
            restricted = manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        }
        return restricted;
    }

    /**
     * Decides whether a system event needs an HTTP check before it is trusted. Only a connected,
     * unrestricted network qualifies, and only when the app is offline or the type differs from
     * the status. While CONNECTED, any non-Ethernet network is checked; while CONNECTED_WIFI, any
     * non-Wi-Fi, non-WiMAX one. Example: the status is CONNECTED_WIFI and mobile connects, so it
     * is checked; the status is CONNECTED and Ethernet connects, so it is applied directly.
     */
    private boolean isCheckInitializedRequired(NetworkInfo networkInfo) {
        final boolean connectedAndNotCurrentlyRestricted = isConnectedAndNotCurrentlyRestricted(networkInfo);
        final boolean isMobileForReachable = mStatus == CONNECTED && networkInfo.getType() != ConnectivityManager.TYPE_ETHERNET;
        final boolean isMobileForUnreachable = mStatus == CONNECTED_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_WIMAX;
        final boolean isNetWorkTypeChanged = isMobileForReachable || isMobileForUnreachable;

        // A connected network is checked with a request when coming from offline or when the network type has changed
        boolean isNetworkReachableButInitializeCheck = connectedAndNotCurrentlyRestricted && isOffline();
        boolean isNetworkChangedFromReachableToReachableButDoubleCheck = connectedAndNotCurrentlyRestricted && isNetWorkTypeChanged;
        return isNetworkReachableButInitializeCheck || isNetworkChangedFromReachableToReachableButDoubleCheck;
    }

    private boolean isConnectedAndNotCurrentlyRestricted(NetworkInfo networkInfo) {
        return networkInfo.isConnected() && !isAppInBackgroundAndTypeRestricted(networkInfo.getType());
    }

    /**
     * newBuilder keeps the shared client's settings and overrides only the connect timeout. The
     * call is asynchronous, so this returns at once.
     */
    private void makeRequestToAndroidConnectivityCheck(int timeoutMillis, @NonNull Callback callback) {
        Request request = new Request.Builder()
                .url(ANDROID_CONNECTIVITY_CHECK_URL)
                .tag(CONNECTIVITY_REQUEST_TAG)
                .build();

        getHttpClient().newBuilder()
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request)
                .enqueue(callback);
    }

    /**
     * Each listener receives getStatus() read at delivery time; null entries are skipped.
     */
    private void notifyStatusChanged() {
        synchronized (mCallbacks) {
            // A copy: callbacks may remove themselves when told (waitUntilOnline's, ConfigManager's).
            for (final ConnectionStatusChangedCallback callback : new ArrayList<>(mCallbacks)) {
                if (callback != null)
                    callback.onConnectionStatusChanged(getStatus());
            }
        }
    }

    /**
     * Replaces the singleton and at once pushes the new instance's status to the listeners
     * registered on it.
     */
    @VisibleForTesting
    public static void setInstance(@NonNull ConnectionManager connectionManage) {
        sInstance = connectionManage;
        sInstance.notifyStatusChanged();
    }

    /**
     * Does nothing when the status is unchanged, so listeners hear only real transitions.
     */
    private void setStatus(int networkAvailabilityState) {
        if (mStatus == networkAvailabilityState) return;

        mStatus = networkAvailabilityState;
        LogTv.d(TAG, "Status update with", networkAvailabilityState);
        notifyStatusChanged();
    }

    /**
     * Notifies even when the value is the same; used for VPN events and roaming flips.
     */
    private void setStatusWithForce(int networkAvailabilityState) {
        mStatus = networkAvailabilityState;
        notifyStatusChanged();
    }

    /**
     * Re-reads the active network; with none, updateConnectionStatus ignores the call and the
     * status stays as it was.
     */
    private void updateConnectionStatus() {
        ConnectivityManager connectivityManager = getConnectivityManager();
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        updateConnectionStatus(networkInfo);
    }

    /**
     * Availability comes from the system alone: connected, and not blocked by the background
     * restriction.
     */
    private void updateStatusFromNetworkInfo(NetworkInfo networkInfo) {
        final boolean connectedAndNotCurrentlyRestricted = isConnectedAndNotCurrentlyRestricted(networkInfo);
        updateStatusFromNetworkInfo(networkInfo, connectedAndNotCurrentlyRestricted);
    }

    /**
     * True while the status is still DISCONNECTED but the system already reports a connected
     * active network, for example while the first check is pending or after it failed.
     */
    public boolean connectivityCheckNotCompleteButHasActiveNetwork() {
        boolean hasNetwork = false;

        if (mStatus == DISCONNECTED) {
            NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                hasNetwork = true;
            }
        }

        return hasNetwork;
    }

    public int getStatus() {
        return mStatus;
    }


    /**
     * Returns if there is ethernet connection.
     */
    public boolean hasEthernetConnection() {
        // Last recorded availability of Ethernet; it stays false until an Ethernet NetworkInfo is
        // handled.
        return mNetworkStatuses.get(ConnectivityManager.TYPE_ETHERNET);
    }


    /**
     * Registers for Wi-Fi state and connectivity broadcasts, then sets the first status. With the
     * resource flag set, the status stays DISCONNECTED until the asynchronous check answers.
     * Otherwise the status is taken from the system at once, without notifying listeners.
     */
    public void init(@NonNull Application app) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        app.registerReceiver(this, filter);

        if(app.getResources().getBoolean(R.bool.init_connection_manager_with_request)) {
            updateInternetConnectionStatus(app);
        }
        else {
            mStatus = getConnectionStatus(app);
        }

        // In request mode this logs the status before the check has completed.
        LogTv.d(TAG, "Initialized with", mStatus);
    }

    /**
     * Applies the same background restriction rule as status updates to the active network; false
     * when there is none.
     */
    public boolean isAppCurrentlyRestricted() {
        NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        return networkInfo != null && isAppInBackgroundAndTypeRestricted(networkInfo.getType());
    }

    public boolean isOffline() {
        return mStatus == DISCONNECTED;
    }

    public boolean isWifi() {
        return mStatus == CONNECTED_WIFI;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null)
            return;

        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            // An IllegalArgumentException while reading the extra is swallowed, and the event is
            // dropped.
            try {
                updateConnectionStatus((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
            } catch (IllegalArgumentException ignored) {
            }

        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Without a NetworkInfo extra, the currently active network is used instead.
            if (networkInfo == null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                networkInfo = connectivityManager.getActiveNetworkInfo();
            }
            updateConnectionStatus(networkInfo);
        }
    }

    /**
     * A connected or connecting network gets the quick 300 ms check, and a disconnected one is
     * recorded as unavailable at once. With no active network, nothing changes.
     */
    public void updateInternetConnectionStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            if (networkInfo.isConnectedOrConnecting()) {
                checkSslAndNetworkConnectionFirstTime(networkInfo);
            } else {
                updateStatusFromNetworkInfo(networkInfo);
            }
        }
    }

    /**
     * Waits at most 30 seconds and delivers on the Android main thread.
     */
    public rx.Completable waitUntilOnline() {
        return waitUntilOnline(MAX_ONLINE_TIMEOUT_IN_SECONDS);
    }

    public rx.Completable waitUntilOnline(int timeoutInSeconds) {
        return waitUntilOnline(timeoutInSeconds, AndroidSchedulers.mainThread());
    }

    /**
     * Stores availability for the network's type, then recomputes the overall status. Example: the
     * status is CONNECTED and a VPN connects, so listeners hear CONNECTED again even though
     * nothing changed.
     */
    private void updateStatusFromNetworkInfo(NetworkInfo networkInfo, boolean isAvailable) {
        LogTv.d(TAG, "updateStatusFromNetworkInfo() type=", networkInfo.getType(), "isInternetAvailable=", isAvailable);

        mNetworkStatuses.put(networkInfo.getType(), isAvailable);

        boolean forceUpdate = false;
        if (mIsRoaming != networkInfo.isRoaming()) {
            forceUpdate = true;
        }
        mIsRoaming = networkInfo.isRoaming();

        final int status = getOverallConnectionStatus();

        boolean isVpn = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (networkInfo.getType() == ConnectivityManager.TYPE_VPN)) {
            isVpn = true;
        }

        if (!isVpn && !forceUpdate)
            setStatus(status);
        else {
            LogTv.d(TAG, "Force status update with", status, "VPN is", isVpn, "Roaming is", mIsRoaming);
            setStatusWithForce(status);
        }
    }

    /**
     * @param timeoutInSeconds timeout in seconds, if there is no result on this timeout onErrorComplete will be called
     * @param scheduler used observer thread. If it set to null then current thread will be used
     * @return Completable object, which completes when mStatus will be changed and to any value different to DISCONNECTED
     */
    public Completable waitUntilOnline(int timeoutInSeconds, Scheduler scheduler) {
        // Subscribes on an io thread. It completes at once if already online; otherwise it
        // registers a listener that removes itself and completes on the first non-DISCONNECTED
        // status. onErrorComplete turns the timeout into normal completion, so callers should
        // check isOffline afterwards.
        Completable completable = Completable.create(new Completable.OnSubscribe() {
            @Override
            public void call(final CompletableSubscriber completableSubscriber) {
                if (mStatus != DISCONNECTED) {
                    completableSubscriber.onCompleted();
                } else {
                    addCallback(new ConnectionStatusChangedCallback() {
                        @Override
                        public void onConnectionStatusChanged(int status) {
                            if (status != DISCONNECTED) {
                                removeCallback(this);
                                completableSubscriber.onCompleted();
                            }
                        }
                    });
                }
            }
        })
                .timeout(timeoutInSeconds, TimeUnit.SECONDS)
                .onErrorComplete()
                .subscribeOn(Schedulers.io());
        // With a null scheduler, completion arrives on whichever thread emits it: the io thread,
        // or the thread that notified listeners.
        if (scheduler != null) {
            completable = completable.observeOn(scheduler);
        }
        return completable;
    }


    /**
     * Entry point for system events: a null NetworkInfo is ignored; otherwise the network is
     * confirmed by request or applied directly.
     */
    private void updateConnectionStatus(@Nullable NetworkInfo info) {
        if (info != null) {
            if (isCheckInitializedRequired(info)) {
                checkThatSslAndNetworkAreTrulyInitialized(info);
            } else {
                updateStatusFromNetworkInfo(info);
            }
        }
    }

    ////
    //// SYSTEM CALLBACKS
    ////
    public interface ConnectionStatusChangedCallback {
        /**
         * Called on whatever thread caused the change, such as the main thread for broadcasts or
         * an OkHttp thread after a check.
         */
        void onConnectionStatusChanged(@Status int connectionStatus);
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CONNECTED_WIFI, CONNECTED, DISCONNECTED})
    public @interface Status {}

    /**
     * Re-evaluates on each foreground/background switch, because mobile data can become restricted
     * or free with it.
     */
    private final class ForegroundCallback extends ForegroundBackgroundSwitchHandler.AbstractCallback {
        @Override
        public void onBackground() {
            updateConnectionStatus();
        }

        @Override
        public void onForeground(Activity activity) {
            updateConnectionStatus();
        }
    }
}
