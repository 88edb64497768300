/*
 * Keeps server configuration objects in one lazily created singleton: the main config, the client
 * config, the DRM config, external links, recommendation channels and content providers. Each is
 * loaded on demand from a URL held in a resource. Async getters emit the cached value when one is
 * set; otherwise they load through loadData or loadDataArray and store the result. Those two
 * helpers run on the io scheduler, apply a timeout and turn any failure into a fallback value.
 * Blocking getters wrap the async ones with toBlocking. Static helpers turn the config's timestamp
 * difference into a server-adjusted time and a shift in whole hours.
 */
package com.talnemex.tv5.cattani;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.libmediaplayercommon.base.player.info.PlayerInfo;
import com.talnemex.libmediaplayercommon.base.player.info.PlayerInfoPreferenceUpdater;
import com.talnemex.libmediaplayercommon.base.player.utils.BundleDeserializer;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.data.ClientConfig;
import com.talnemex.tv5.cattani.data.Config;
import com.talnemex.tv5.cattani.data.ContentProvider;
import com.talnemex.tv5.cattani.data.DrmConfigData;
import com.talnemex.tv5.cattani.data.ExternalLinks;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.RecommendationChannels;
import com.talnemex.tv5.cattani.data.Rent;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.pages.PageManager;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ConfigManager {
    /**
     * Preference key. While its boolean is false, checkPlan and checkRent restrict access; once it
     * is true, both emit true without further checks.
     */
    public static final String PLAYER_CHECK_PASSED = "player check passed";
    private static final long MILLIS_IN_HOUR = 3600000L;
    private static final long MILLIS_IN_MINUTE = 60000L;
    /**
     * Assigned by getInstance before any connectivity callback is registered, so
     * downloadAgainWhenOnline can dereference it safely.
     */
    private static ConfigManager mInstance;
    private ClientConfig mClientConfig;
    /**
     * A new non-empty Config replaces this field and also nulls the four dependent caches below,
     * so they are fetched again on their next request.
     */
    private Config mConfig;
    private DrmConfigData mDrmConfig;
    private ExternalLinks mExternalLinks;
    private RecommendationChannels mRecommendationChannels;
    /**
     * Keyed by ContentProvider id. If two items share an id, the later one in the loaded list
     * wins.
     */
    private Map<String, ContentProvider> mProviderList;

    private ConfigManager() {
        super();
    }

    /**
     * Synchronized so concurrent first calls create only one instance. If the device is offline at
     * creation, a callback is registered to prefetch the config and client config once
     * connectivity returns.
     */
    public static synchronized ConfigManager getInstance() {
        if (mInstance == null) {
            mInstance = new ConfigManager();
            if (ConnectionManager.getInstance().isOffline()) {
                downloadAgainWhenOnline();
            }
        }
        return mInstance;
    }

    private static void downloadAgainWhenOnline() {
        ConnectionManager.getInstance().addCallback(new ConnectionManager.ConnectionStatusChangedCallback() {
            @Override
            public void onConnectionStatusChanged(final int state) {
                // Any nonzero state is treated as online. The callback removes itself first, so
                // the prefetch runs once; subscribing with the empty subscriber only triggers the
                // load and its caching side effects.
                if (state != 0) {
                    ConnectionManager.getInstance().removeCallback(this);
                    mInstance.getConfigAsync().subscribe(LogErrorSubscriber.empty());
                    mInstance.getClientConfigAsync().subscribe(LogErrorSubscriber.empty());
                }
            }
        });
    }

    /**
     * Rounds to the nearest hour by pushing the value 29 minutes away from zero, then truncating
     * through integer division. For example, 151 minutes becomes 180 and gives 3 hours, while 150
     * minutes becomes 179 and gives 2; -151 minutes gives -3.
     */
    private static int getTimeZoneDiff(final long timestampDiff) {
        // Calculate timezone diff with 29 minute precision
        final long diff;
        if (timestampDiff < 0) {
            diff = timestampDiff - 29 * MILLIS_IN_MINUTE;
        } else {
            diff = timestampDiff + 29 * MILLIS_IN_MINUTE;
        }
        return (int) (diff / MILLIS_IN_HOUR);
    }

    public static long resolveTimeZoneDiff(final long timestamp, final long timestampDiff) {
        // For example, a timestampDiff of 5,400,000 ms (1h30m) becomes 1h59m, which gives 1 hour,
        // so 3,600,000 ms is added to timestamp.
        return timestamp + getTimeZoneDiff(timestampDiff) * MILLIS_IN_HOUR;
    }

    public static long getTimestampDiff() {
        // getConfig may block while the config loads. When it yields null, the diff falls back to
        // 0.
        final Config config = ConfigManager.getInstance().getConfig();
        return config == null ? 0 : config.getTimestampDiff();
    }

    public static long getCurrentTimestamp(final long timestampDiff) {
        // For example, a device time of 1,000,000 with a diff of 200 gives 999,800.
        return System.currentTimeMillis() - timestampDiff;
    }

    public static long getCurrentTimestamp() {
        return getCurrentTimestamp(getTimestampDiff());
    }

    public ClientConfig getClientConfig() {
        // When nothing is cached, this blocks the calling thread until the load finishes or times
        // out. It may return ClientConfig.EMPTY, which is not cached, so the next call loads
        // again.
        return mClientConfig != null ? mClientConfig : getClientConfigAsync().toBlocking().first();
    }

    public Config getConfig() {
        return mConfig != null ? mConfig : getConfigAsync().toBlocking().first();
    }

    public void clearConfig() {
        // Only the main config is cleared here; the dependent caches stay until a new non-empty
        // Config is accepted in getConfigAsync.
        mConfig = null;
    }

    private Observable<ClientConfig> getClientConfigAsync() {
        // Reads the field once into a local, so the null check and the emitted value refer to the
        // same object.
        final ClientConfig config = mClientConfig;
        return (config != null ? Observable.just(config) : loadClientConfig().doOnNext(new Action1<ClientConfig>() {
            @Override
            public void call(ClientConfig clientConfig) {
                // EMPTY is the fallback that loadData returns on failure. The identity check keeps
                // it out of the cache, so a failed load is retried on the next request.
                if (clientConfig != ClientConfig.EMPTY) {
                    mClientConfig = clientConfig;
                }
            }
        }));
    }

    public Observable<Config> getConfigAsync() {
        final Config config = mConfig;
        return (config != null ? Observable.just(config) : loadConfig().map(new Func1<Config, Config>() {
            @Override
            public Config call(Config config) {
                if (config != Config.EMPTY) {
                    // Dependent caches are reset only when a real config arrives, not when the
                    // EMPTY fallback is emitted.
                    mDrmConfig = null;
                    mExternalLinks = null;
                    mRecommendationChannels = null;
                    mProviderList = null;

                    mConfig = config;
                }
                return config;
            }
        }));
    }

    public Observable<RecommendationChannels> getRecommendationChannelsAsync() {
        final RecommendationChannels config = mRecommendationChannels;
        // Waits for connectivity before loading. The result is cached unconditionally, including
        // the RecommendationChannels.EMPTY fallback.
        return (config != null ? Observable.just(config) : ConnectionManager.getInstance().waitUntilOnline()
                .andThen(loadRecommendationChannels().map(new Func1<RecommendationChannels, RecommendationChannels>() {
                    @Override
                    public RecommendationChannels call(RecommendationChannels config) {
                        mRecommendationChannels = config;
                        return config;
                    }
                })));
    }

    private Observable<ClientConfig> loadClientConfig() {
        // The client config request is unsigned and its value is read from the response field
        // "data".
        return ConnectionManager.getInstance().waitUntilOnline(1, null)
                .andThen(loadData(R.string.api_data_client_config, false, "data", ClientConfig.class, ClientConfig.EMPTY));
    }

    private Observable<DrmConfigData> loadDrmConfig() {
        // Signed through AuthManager, like the other loaders that pass true.
        return loadData(R.string.api_data_drm_config, true, "data", DrmConfigData.class, DrmConfigData.EMPTY);
    }

    private Observable<ExternalLinks> loadExternalLinks() {
        return loadData(R.string.api_data_external_links, true, "data", ExternalLinks.class, ExternalLinks.EMPTY);
    }

    private Observable<RecommendationChannels> loadRecommendationChannels() {
        return loadData(R.string.api_data_recommendation_channels, true, "data", RecommendationChannels.class, RecommendationChannels.EMPTY);
    }

    private Observable<Config> loadConfig() {
        // PlayerInfoUpdater runs on whatever this emits, including the Config.EMPTY fallback.
        return ConnectionManager.getInstance().waitUntilOnline(1, null)
                .andThen(loadData(R.string.api_config, false, "config", Config.class, Config.EMPTY).map(new PlayerInfoUpdater()));
    }

    private Observable<Map<String, ContentProvider>> loadContentProviders() {
        return loadDataArray(R.string.api_data_content_providers, true, "content_providers", ContentProvider.class)
                .map(new Func1<List<ContentProvider>, Map<String, ContentProvider>>() {
                    @Override
                    public Map<String, ContentProvider> call(final List<ContentProvider> items) {
                        // If the load fails, loadDataArray yields an empty list, so this map is
                        // empty. Once cached, every id lookup then returns null until the config
                        // changes.
                        final Map<String, ContentProvider> map = new HashMap<String, ContentProvider>();
                        for (ContentProvider item : items) {
                            map.put(item.getId(), item);
                        }
                        return map;
                    }
                });
    }

    public Observable<ContentProvider> getContentProviderAsync(final String id) {
        final Map<String, ContentProvider> list = mProviderList;
        // When the device is offline and nothing is cached, this emits null without caching, so a
        // later call made while online loads the list.
        return list != null ? Observable.just(list.get(id)) :
                (ConnectionManager.getInstance().isOffline() ? Observable.just((ContentProvider) null) :
                        loadContentProviders().map(new Func1<Map<String, ContentProvider>, ContentProvider>() {
                            @Override
                            public ContentProvider call(Map<String, ContentProvider> contentProviders) {
                                mProviderList = contentProviders;
                                return contentProviders.get(id);
                            }
                        }));
    }

    @NonNull
    public ContentProvider getContentProvider(final String id) {
        // Turns a null lookup into ContentProvider.EMPTY to honour @NonNull. The call blocks until
        // the provider list is available or the load times out.
        return getContentProviderAsync(id).map(new Func1<ContentProvider, ContentProvider>() {
            @Override
            public ContentProvider call(ContentProvider contentProvider) {
                return contentProvider != null ? contentProvider : ContentProvider.EMPTY;
            }
        }).toBlocking().first();
    }

    public String getMtsCardPaymentUrl(final String msisdn) {
        final ExternalLinks externalLinks = getExternalLinksAsync().toBlocking().first();
        final String paymentUrl = externalLinks != null ? externalLinks.getMtsCardPaymentUrl() : null;
        // Replaces every "$MSISDN" placeholder in the payment URL with msisdn. Returns an empty
        // string when the links or the URL are absent, which includes the offline case with no
        // cache.
        return paymentUrl == null ? "" : paymentUrl.replace("$MSISDN", msisdn);
    }

    private Observable<ExternalLinks> getExternalLinksAsync() {
        final ExternalLinks data = mExternalLinks;
        // Follows the same offline rule as getContentProviderAsync: emits null without caching.
        // Loaded results, including the EMPTY fallback, are cached.
        return (data != null ? Observable.just(data) : ConnectionManager.getInstance().isOffline() ? Observable.just((ExternalLinks) null) :
                loadExternalLinks().map(new Func1<ExternalLinks, ExternalLinks>() {
                    @Override
                    public ExternalLinks call(ExternalLinks externalLinks) {
                        mExternalLinks = externalLinks;
                        return externalLinks;
                    }
                }));
    }

    public Observable<Boolean> checkPlan(final Plan plan) {
        // A null plan or a set preference flag lets the plan through. Otherwise the plan is
        // rejected if its group id or its own id appears in the DRM config lists, and accepted
        // when neither matches.
        if (plan != null && !PreferenceUtil.getBool(PLAYER_CHECK_PASSED, false)) {
            return getDrmConfigAsync().map(new Func1<DrmConfigData, Boolean>() {
                @Override
                public Boolean call(final DrmConfigData drmConfig) {
                    if (drmConfig.getDrmPlanGroups().contains(plan.getGroupId())) {
                        return false;
                    }
                    if (drmConfig.getDrmPlanIds().contains(plan.getId())) {
                        return false;
                    }
                    return true;
                }
            });
        } else {
            return Observable.just(true);
        }
    }

    public Observable<Boolean> checkRent(Rent rent) {
        // A present rent is rejected whenever the flag is unset. The DRM config is not consulted
        // here.
        if (rent != null && !PreferenceUtil.getBool(PLAYER_CHECK_PASSED, false)) {
            return Observable.just(false);
        } else {
            return Observable.just(true);
        }
    }

    private Observable<DrmConfigData> getDrmConfigAsync() {
        final DrmConfigData data = mDrmConfig;
        // Caches whatever loadDrmConfig emits, including the DrmConfigData.EMPTY fallback.
        return (data != null ? Observable.just(data) : loadDrmConfig().map(new Func1<DrmConfigData, DrmConfigData>() {
            @Override
            public DrmConfigData call(DrmConfigData drmConfig) {
                mDrmConfig = drmConfig;
                return drmConfig;
            }
        }));
    }

    /**
     * Builds a LoaderTask with the resource URL, a Bundle deserializer and the expected type for
     * pageField, then loads synchronously inside the callable. A null result becomes an
     * IOException, so it reaches onErrorReturn together with timeouts and loader errors. Every
     * failure therefore emits the supplied onError value instead of an error. Each subscription
     * runs one request on the io scheduler and emits one item.
     */
    private <T extends BaseParcelable> Observable<T> loadData(final int urlProvider, final boolean shouldSign, final String pageField, final Class<T> dataType, @NonNull final T onError) {
        return Observable.fromCallable(new Callable<T>() {
            @Override
            public T call() throws Exception {
                LoaderTask.Builder builder = new LoaderTask.Builder()
                        .setUrlProvider(new ResourceUrlProvider(urlProvider))
                        .addJsonTypeAdapter(Bundle.class, new BundleDeserializer())
                        .addPageField(pageField, dataType);
                if (shouldSign) {
                    builder.setRequestSigner(AuthManager.getInstance());
                }
                // The cast is unchecked; it relies on addPageField having registered dataType for
                // pageField.
                final T data = (T) builder.build().loadAndWait(TvApplication.getInstance(), null).getParcelable(pageField);
                if (data == null) {
                    throw new IOException(pageField + " was not loaded.");
                } else {
                    LogTv.d(this, pageField + " was loaded");
                    return data;
                }
            }
        }).timeout(ApplicationBase.getInstance().getResources().getInteger(R.integer.blocking_request_timeout_ms), TimeUnit.MILLISECONDS).onErrorReturn(new Func1<Throwable, T>() {
            @Override
            public T call(Throwable error) {
                // Logs the type, the field and the resolved URL string before the error itself, so
                // a failure can be traced to its endpoint.
                LogTv.e(ConfigManager.this, dataType, pageField, ApplicationBase.getInstance().getResources().getString(urlProvider));
                LogTv.e(ConfigManager.this, error);
                return onError;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Works like loadData but reads a list field. Any failure emits a new empty list, so callers
     * cannot tell an empty response from a failed load.
     */
    private <T extends BaseParcelable> Observable<List<T>> loadDataArray(final int urlProvider, final boolean shouldSign, final String pageField, final Class<T> dataType) {
        return Observable.fromCallable(new Callable<List<T>>() {
            @Override
            public List<T> call() throws Exception {
                LoaderTask.Builder builder = new LoaderTask.Builder()
                        .setUrlProvider(new ResourceUrlProvider(urlProvider))
                        .addJsonTypeAdapter(Bundle.class, new BundleDeserializer());
                builder.addPageArrayField(pageField, dataType);
                if (shouldSign) {
                    builder.setRequestSigner(AuthManager.getInstance());
                }
                final List<T> data = builder.build().loadAndWait(TvApplication.getInstance(), null).getParcelableArrayList(pageField);
                if (data == null) {
                    throw new IOException(pageField + " was not loaded.");
                } else {
                    LogTv.d(this, pageField + " was loaded");
                    return data;
                }
            }
        }).timeout(ApplicationBase.getInstance().getResources().getInteger(R.integer.blocking_request_timeout_ms), TimeUnit.MILLISECONDS).onErrorReturn(new Func1<Throwable, ArrayList<T>>() {
            @Override
            public ArrayList<T> call(Throwable error) {
                LogTv.e(ConfigManager.this, dataType, pageField, ApplicationBase.getInstance().getResources().getString(urlProvider));
                LogTv.e(ConfigManager.this, error);
                return new ArrayList<>();
            }
        }).subscribeOn(Schedulers.io());
    }

    public Observable<Boolean> showTestPlayer(final Activity from) {
        // Loads or reuses the DRM config, then opens the "test_player" page with its test content
        // id and type. It emits true after requesting the page. With no observeOn, a freshly
        // loaded config reaches this map on the io thread; a cached one arrives on the subscribing
        // thread.
        return getDrmConfigAsync().map(new Func1<DrmConfigData, Boolean>() {
            @Override
            public Boolean call(DrmConfigData drmConfig) {
                final Bundle args = new Bundle();
                args.putString("id", drmConfig.getTestContentId());
                args.putString("type", drmConfig.getTestContentType());
                PageManager.getInstance().show(from, "test_player", args);
                return true;
            }
        });
    }

    /**
     * Used as a side-effect step in loadConfig. It passes the config through unchanged after
     * pushing its player filters URL to PlayerInfo and subscribing a PlayerInfoPreferenceUpdater
     * to the extras request; that subscription is not awaited.
     */
    private static class PlayerInfoUpdater implements Func1<Config, Config> {
        @Override
        public Config call(final Config config) {
            PlayerInfo.getInstance()
                    .setPlayerFiltersUrl(config.getPlayerFiltersUrl(), R.string.player_filters_url)
                    .getPlayerExtras(true)
                    .subscribe(new PlayerInfoPreferenceUpdater());

            return config;
        }
    }
}
