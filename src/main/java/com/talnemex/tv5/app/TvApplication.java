/*
 * Acts as the process-wide Application and as a registry and factory for the rest of the app. It
 * keeps a static map of fragment classes keyed by tag, a map of activity classes, and loader
 * creators keyed by int id. getBundleFromLoader runs those loaders outside any LoaderManager and
 * wraps each run in an RxJava Observable that emits at most one Bundle. It also builds player
 * listeners (analytics, heartbeat) from media-source bundles, feedback intents and URLs from a
 * template, and an OkHttp builder. onCreate fills the registries through overridable hooks, so
 * lookups made before it finishes find nothing.
 */
package com.talnemex.tv5.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.parcelables.Action;
import com.talnemex.baselib.parcelables.Event;
import com.talnemex.heartbeat.HeartbeatService;
import com.talnemex.libapplication.common.ApplicationInfoHelper;
import com.talnemex.libdeviceutils.DeviceType;
import com.talnemex.libmediaplayercommon.MediaPlayerCreationHelper;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerEventsListener;
import com.talnemex.libokhttp.OkHttp;
import com.talnemex.libokhttp.ServerUrl;
import com.talnemex.player.analytics.v2.PlayerAnalyticsService;
import com.talnemex.player.analytics.v2.data.PlayerAnalyticsDeviceType;
import com.talnemex.switchlocale.LocaleSwitchHelper;
import com.talnemex.tv5.R;
import com.talnemex.tv5.cast.MediaRouteManager;
import com.talnemex.tv5.data.services.AnalyticsV2;
import com.talnemex.tv5.data.services.Heartbeat;
import com.talnemex.tv5.fragment.behave.MainActivityEventsHandler;
import com.talnemex.tv5.loaders.ILoaderCreator;
import com.talnemex.tv5.loaders.SingleTaskLoader;
import com.talnemex.tv5.loaders.multitask.AsyncMultiTaskLoader;
import com.talnemex.tv5.loaders.multitask.MultiTaskLoader;
import com.talnemex.tv5.pages.PageManager;
import com.talnemex.tv5.pages.PageManagerImplementation;
import com.talnemex.utils.Email;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.TvOrderedLocalBroadcastManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TvApplication extends ApplicationBase {

    /**
     * Assigned in the constructor, so getInstance returns null until the Application object has
     * been constructed.
     */
    protected static TvApplication theApp;
    /**
     * Static, so the tag-to-class entries are shared by every caller; registerSupportFragment
     * never stores a null class.
     */
    protected static final Map<String, Class<? extends Fragment>> mSupportFragments = new HashMap<>();

    /**
     * Keyed by loader id; addLoader with an id already present replaces the earlier creator.
     */
    private SparseArray<ILoaderCreator> mLoaders = new SparseArray<>();
    protected final Map<String, Class<? extends Activity>> mActivites = new HashMap<>();
    /**
     * Null until setPageCacher is called; getPageCacher returns it unchanged.
     */
    protected IPageCacher mPageCacher;

    public MediaRouteManager mMediaRouterManager;

    public TvApplication() {
        super();
        theApp = this;
    }

    /**
     * Instantiates through the public no-arg constructor by reflection; a null class, or any
     * exception while constructing, yields null, and the failure is only logged.
     */
    protected static <TFragment extends Fragment> TFragment createFragment(Bundle bundle, Class<TFragment> fragmentClass) {
        if (fragmentClass != null) {
            try {
                final TFragment fragment = fragmentClass.newInstance();
                fragment.setArguments(bundle);
                return fragment;
            } catch (Exception e) {
                LogTv.e(TAG, e.getLocalizedMessage());
            }
        }
        return null;
    }

    /**
     * Looked up by reflection so the app still starts when the multidex library is absent; every
     * failure is swallowed and the call becomes a no-op.
     */
    private static void enableMultidex(Context context) {
        try {
            final Class<?> multidexClass = Class.forName("androidx.multidex.MultiDex");
            final Method method = multidexClass.getMethod("install", Context.class);
            method.invoke(null, context);
        } catch (Throwable t) {
        }
    }

    public static TvApplication getInstance() {
        return theApp;
    }

    /**
     * An unknown tag gives a null class, which createFragment turns into null; the context
     * argument is not used.
     */
    public static Fragment getSupportFragment(final String tag, final Context context, final Bundle bundle) {
        final Class<? extends Fragment> fragmentClass = mSupportFragments.get(tag);
        Fragment fragment = createFragment(bundle, fragmentClass);
        if (fragment != null) {
            return fragment;
        }

        return null;
    }

    public static Fragment getSupportFragment(final String tag, final Context context) {
        return getSupportFragment(tag, context, null);
    }

    /**
     * Passing null removes the tag instead of storing a null entry, so later lookups for it return
     * null.
     */
    public static void registerSupportFragment(final String tag, final Class<? extends Fragment> fragment) {
        if (fragment == null) {
            mSupportFragments.remove(tag);
        } else {
            mSupportFragments.put(tag, fragment);
        }
    }

    /**
     * Empty hook called from onCreate with mActivites; subclasses put their tag-to-activity
     * entries here for getActivityClass.
     */
    protected void initActivities(Map<String, Class<? extends Activity>> activities ) {
    }

    public void addLoader(int loaderId, ILoaderCreator loaderCreator) {
        mLoaders.put(loaderId, loaderCreator);
    }

    public String getStoreFront() {
        return getString(R.string.config_storefront);
    }

    public String getUserAgreementPath() {
        // The base application has no user agreement and returns null.
        return null;
    }

    @Override
    protected void attachBaseContext(@NonNull final Context base) {
        // The locale wrapper is applied to the base before it is attached, so resources resolve in
        // the switched locale; multidex is installed only after super has given this application
        // its base context.
        super.attachBaseContext(LocaleSwitchHelper.INSTANCE.wrapContextWithLocaleIfNeeded(base));
        enableMultidex(this);
    }

    /**
     * Returns null for a null bundle, when "analytics_v2" is missing, or when it has no params;
     * otherwise builds a PlayerAnalyticsService from its URL, interval and params plus the mapped
     * device type.
     */
    public IMediaPlayerEventsListener createAnalyticsV2Service(final Bundle mediaSourceBundle) {
        if (mediaSourceBundle == null) {
            return null;
        }

        final AnalyticsV2 parameters = mediaSourceBundle.getParcelable("analytics_v2");

            final String deviceType = DeviceType.calculate(this).getType();
            PlayerAnalyticsDeviceType deviceTypeV2 = PlayerAnalyticsDeviceType.OTHER;
            // Maps the calculated type to the analytics enum, for example "tv" to SMARTTV; any
            // value not listed keeps OTHER.
            switch (deviceType) {
                case "phone":
                    deviceTypeV2 = PlayerAnalyticsDeviceType.MOBILE;
                    break;
                case "tablet":
                    deviceTypeV2 = PlayerAnalyticsDeviceType.TABLET;
                    break;
                case "tv":
                    deviceTypeV2 = PlayerAnalyticsDeviceType.SMARTTV;
                    break;
                case "stb":
                    deviceTypeV2 = PlayerAnalyticsDeviceType.STB;
                    break;
            }
        if (parameters != null && parameters.getParams() != null) {
            return new PlayerAnalyticsService(this, parameters.getUrl(), parameters.getParams().getApplicationId(), parameters.getIntervalSec(), parameters.getParams().getUserType(), parameters.getParams().getUserId(), deviceTypeV2, parameters.getParams().getWatchSessionId(), parameters.getParams().getResourceUid(), parameters.getParams().getResourceType(), ApplicationInfoHelper.getVersionNameFull(this));
        }
        return null;
    }

    //for override
    protected boolean getIsCustomAsyncTaskLoader(final Loader loader) {
        // True only for a plain AsyncTaskLoader that is none of the three project loader types;
        // getBundleFromLoader then runs such a loader synchronously through loadInBackground
        // instead of startLoading.
        return !(loader instanceof SingleTaskLoader)
                && !(loader instanceof MultiTaskLoader)
                && !(loader instanceof AsyncMultiTaskLoader)
                && (loader instanceof AsyncTaskLoader);
    }

    @NonNull
    private Observable<Bundle> getBundleFromLoader(final int id, final Bundle args,
                                                   final Context context, final boolean isWait) {
        // Each subscription creates a fresh loader through createLoader, and the subscribeOn call
        // below runs all of this on the io scheduler.
        return Observable.create(new Observable.OnSubscribe<Bundle>() {
            @Override
            public void call(final Subscriber<? super Bundle> m) {
                final Loader<Bundle> loader = createLoader(id, context, args);
                // No creator for the id: the stream completes without emitting anything.
                if (loader == null) {
                    m.onCompleted();
                    m.unsubscribe();
                    return;
                }
                // With isWait the io thread blocks until any task this loader is already running
                // has finished.
                if (isWait && loader instanceof AsyncTaskLoader) {
                    ((AsyncTaskLoader) loader).waitForLoader();
                }

                // Abandoning and then resetting discards the loader's previous state before the
                // listeners are attached and the load begins.
                loader.abandon();
                loader.reset();

                // The listener removes itself first, ignoring failures, then emits the single
                // Bundle and completes, so one load yields exactly one onNext.
                loader.registerListener(id, new Loader.OnLoadCompleteListener<Bundle>() {
                    @Override
                    public void onLoadComplete(final Loader<Bundle> loader, final Bundle data) {
                        try {
                            loader.unregisterListener(this);
                        } catch (IllegalStateException | IllegalArgumentException e) {
                        }
                        m.onNext(data);
                        m.onCompleted();
                        m.unsubscribe();
                    }
                });
                // A cancelled load completes without emitting, so subscribers see an empty stream
                // rather than an error.
                loader.registerOnLoadCanceledListener(new Loader.OnLoadCanceledListener<Bundle>() {
                    @Override
                    public void onLoadCanceled(final Loader<Bundle> loader) {
                        try {
                            loader.unregisterOnLoadCanceledListener(this);
                        } catch (IllegalStateException | IllegalArgumentException e) {
                        }
                        m.onCompleted();
                        m.unsubscribe();
                    }
                });
                // Custom loaders compute the Bundle on the io thread and deliverResult hands it
                // straight to the listener above; the other loaders start and report back through
                // their own completion path.
                if (getIsCustomAsyncTaskLoader(loader)) {
                    loader.deliverResult(((AsyncTaskLoader<Bundle>) loader).loadInBackground());
                } else {
                    loader.startLoading();
                }
            }
        }).doOnError(new Action1<Throwable>() {
            @Override
            public void call(final Throwable throwable) {
                // Logs the id and args for diagnosis; doOnError does not consume the error, so it
                // still reaches the subscriber.
                LogTv.e(TAG, id, args);
                throwable.printStackTrace();
            }
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    public Observable<Bundle> getBundleFromLoader(final int id, final Bundle args, final Context context) {
        // Waits for any running task by default.
        return getBundleFromLoader(id, args, context, true);
    }

    @NonNull
    public Observable<Bundle> getBundleFromLoader(final int id, final Bundle args) {
        // Uses the application context and delivers results on the main thread; the three-argument
        // overload leaves the delivery thread to the caller.
        return getBundleFromLoader(id, args, getApplicationContext()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns null for an id with no registered creator; otherwise every call asks the creator for
     * a new loader.
     */
    public Loader<Bundle> createLoader(final int id, final Context context, final Bundle args) {
        final ILoaderCreator mLoader = mLoaders.get(id);

        if (mLoader != null) {
            LogTv.d(this, "create loader by creator " + mLoader.getClass().getName());
            return mLoader.createLoader(context, args);
        }
        return null;
    }

    /**
     * All three tags resolve to the same handler class, so getSupportFragment returns a new
     * MainActivityEventsHandler for any of them.
     */
    protected void initFragments(Map<String, Class<? extends Fragment>> fragments) {
        fragments.put("main_events_handler", MainActivityEventsHandler.class);
        fragments.put("fr_tag_main_player_events_handler", MainActivityEventsHandler.class);
        fragments.put("fr_tag_details_event_handler", MainActivityEventsHandler.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registries are filled right after super.onCreate so that fragment and activity lookups
        // made from later startup code find their entries.
        initFragments(mSupportFragments);
        initActivities(mActivites);

        // The server URL from resources becomes the default used by ServerUrl.
        ServerUrl.getInstance().setDefaultValue(getString(R.string.server_url));

        // Connectivity monitoring: both managers follow the system's network broadcasts.
        com.talnemex.libcommonutils.managers.ConnectionManager.getInstance().init(this);
        com.talnemex.connectivity.ConnectionStateProvider.INSTANCE.init(this);
    }

    public boolean isTablet() {
        return DeviceType.calculate(this).isTablet();
    }

    public Class<? extends Activity> getActivityClass(final String tag) {
        return mActivites.get(tag);
    }

    /**
     * Init global local broadcast manager. By default tries to initialize local broadcast manager
     * with {@link TvOrderedLocalBroadcastManager}, override to use another implementation
     */
    @Override
    protected void initLocalBroadcastManager() {
        TvLocalBroadcastManager.init(TvOrderedLocalBroadcastManager.getInstance(this));
    }

    public void setMediaRouteManger(final MediaRouteManager mMediaRouteManager){
        mMediaRouterManager = mMediaRouteManager;
    }

    public MediaRouteManager getMediaRouteManger() {
        return mMediaRouterManager;
    }

    public boolean useEmptyPageTitles() {
        return false;
    }

    @NonNull
    public Intent getFeedbackIntent() {

        // The Intent is sent through the local broadcast manager by showFeedbackView; the bundle
        // carries the event list and the target href.
        final Intent result = new Intent(".handle_web_target");
        final Bundle bundle = new Bundle();
        // The same random id goes into the send-log action and into the URL's $HASH$ slot, which
        // ties the sent log to the feedback page.
        final String feedbackId = UUID.randomUUID().toString();

        final ArrayList<Event> list = new ArrayList<>(1);
        list.add(new Event(0, // target type
                "/bug/sent/ticket/", //link
                new Action(9, //action type
                        ".handle_send_log", //action exec
                        feedbackId, //exec values
                        0))); //default flags

        bundle.putParcelableArrayList("items", list);
        bundle.putString("href", getFeedbackURL(feedbackId));
        result.putExtra("bundle", bundle);

        return result;
    }

    public String getFeedbackURL(String id) {
        return getFeedbackURL(getString(R.string.feedback_url_template), id);
    }

    /**
     * Fills each placeholder in the template; for example "x/$LANGUAGE$/$HASH$" with language "en"
     * and id "abc" becomes "x/en/abc". The version text is "name(code)", or empty if the package
     * lookup throws. A null storefront becomes empty, and "/email/" plus the address is appended
     * only when the email is valid, so email itself must not be null.
     */
    public String getFeedbackURL(final String urlTemplate, final String feedbackId, final String storefront, final Email email) {
        //version name
        String appVersion = "";
        try {
            final PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = ApplicationInfoHelper.getVersionName(this) + "(" + String.valueOf(pinfo.versionCode) + ")";
        } catch (final Throwable ee) {
        }

        String feedbackUrl = urlTemplate
                .replace("$LANGUAGE$", ApplicationInfoHelper.getLanguage(this))
                .replace("$STOREFRONT$", (storefront == null ? "" : storefront))
                .replace("$APPVERSION$", appVersion)
                .replace("$HASH$", feedbackId)
                .replace("$PLATFORM$", ApplicationInfoHelper.getPlatform(this));
        if (email.isValid()) {
            feedbackUrl += "/email/" + email.getAsString();
        }
        return feedbackUrl;
    }

    public String getFeedbackURL(final String urlTemplate, final String feedbackId) {
        // Uses the configured storefront and an Email built from null.
        return getFeedbackURL(urlTemplate, feedbackId, getStoreFront(), new Email(null));
    }

    public void showFeedbackView() {
        final Intent feedbackIntent = getFeedbackIntent();
        TvLocalBroadcastManager.getInstance().sendBroadcast(feedbackIntent);
    }

    public TalneMexMediaPlayer createMediaPlayer() {
        return MediaPlayerCreationHelper.createMediaPlayer();
    }

    public IMediaPlayerEventsListener createHeartbeatService(Bundle bundle) {
        if (bundle != null) {
            Heartbeat heartbeat = bundle.getParcelable("heartbeat");
            // Reads the "heartbeat" parcelable, converts its interval to milliseconds, and returns
            // whatever createIfValid yields; a missing parcelable or a null bundle gives null.
            return heartbeat != null ? HeartbeatService.Companion.createIfValid(heartbeat.getHref(), heartbeat.getInterval(TimeUnit.MILLISECONDS)) : null;
        }
        return null;
    }

    /**
     * The base application supplies no statistics listener.
     */
    public IMediaPlayerEventsListener createStatistics(Bundle bundle) {
        return null;
    }

    public IPageCacher getPageCacher() {
        return mPageCacher;
    }

    public void setPageCacher(IPageCacher cacher) {
        mPageCacher = cacher;
    }

    @NonNull
    protected OkHttpClient.Builder getOkHttpClientBuilder(Context context) {
        // Extends the library's builder with the interceptor, so every client built from it maps
        // non-IO failures as described below.
        return OkHttp.getOkHttpClientBuilder(context)
                .addInterceptor(new OkHttpExceptionInterceptor());
    }

    @NonNull
    public PageManagerImplementation getPageManager() {
        return PageManager.getInstance();
    }

    // Rethrows any non-IO failure of a call as an IOException
    private static class OkHttpExceptionInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response;
            // OkHttp reports IOExceptions through its normal failure paths, so wrapping any other
            // throwable keeps it from escaping a call as an unchecked exception.
            try {
                response = chain.proceed(chain.request());
            } catch (Throwable t) {
                // An IOException is rethrown unchanged, so specific subtypes such as timeouts keep
                // their type for callers.
                if (t instanceof IOException) {
                    throw (IOException) t;
                } else {
                    throw new IOException(t);
                }
            }
            return response;
        }
    }
}
