/*
 * Obtains, stores and renews OAuth-style access and refresh tokens for the app's HTTP requests,
 * and adds a Bearer header to each task passed to consume. Every grant request goes through
 * requestOauthToken. It first loads the msisdn page on an io thread, copies that page's hello
 * token (and, for quick login, the number) into the arguments, then runs the access-token loader.
 * Responses go to handleTokens or handleAccessToken, which write tokens to preferences, set the
 * in-memory expiry, preload watch progress and notify state listeners. The expiry lives only in
 * memory and starts at 0, so the first getTokenAndRefreshIfNeeded on a new instance performs a
 * refresh.
 */
package com.talnemex.tv5.cattani.auth;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv5.app.ApplicationInit;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.ApplicationCattani;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.Config;
import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.cattani.loaders.WatchProgressPreloadCache;
import com.talnemex.tv5.cattani.utils.ProfileUtils;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.UrlProvider;
import com.talnemex.tv5.loaders.extractors.ConstExtractor;
import com.talnemex.tv5.loaders.extractors.RequestTypeExtractor;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.ReferenceListeners;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.Util;
import com.talnemex.utils.http.tasks.HttpTaskNoAnswer;

import java.net.HttpURLConnection;
import java.util.Date;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UserAuthProvider implements AuthProvider {
    private static final String AUTH_BASIC = "Basic ";
    private static final String AUTH_BEARER = "Bearer ";
    private static final String EXPIRES_IN = "expires_in";
    private static final String KEY_HEADER_AUTHORIZATION = "Authorization";
    private static final String HELLO_TOKEN = "hello_token";
    /**
     * Preference keys for the stored tokens; the presence of the refresh-token key is what
     * isAuthorized reports.
     */
    private static final String PREF_ACCESS_TOKEN = "access_token";
    private static final String PREF_REFRESH_TOKEN = "refresh_token";
    private static final String PREF_TOKEN_TYPE = "token_type";
    private static final String TYPE_CREDENTIALS = "client_credentials";
    private static final String TYPE_MOBILE_NETWORK = "mobile_network";
    private static final String TYPE_PASSWORD = "password";
    private static final String TYPE_REFRESH = "refresh_token";

    /**
     * Created lazily by getInstance and reused after that.
     */
    private static UserAuthProvider sInstance;

    private final Listeners mStateListeners;

    /**
     * Basic header built once from the token and secret resource strings; in this class only the
     * logout DELETE request sends it.
     */
    private String mBasicAuthHeader;
    /**
     * Wall-clock milliseconds after which the access token counts as expired; 0 makes any current
     * time count as expired.
     */
    private long mTokenExpirationTime = 0;

    @SuppressLint("NewApi")
    public UserAuthProvider() {
        final Application app = TvApplication.getInstance();
        final String token = app.getString(com.talnemex.tv5.cattani.R.string.oauth_token);
        final String secret = app.getString(com.talnemex.tv5.cattani.R.string.oauth_secret);
        mStateListeners = new Listeners();
        // NO_WRAP keeps the Base64 text on one line, so the header value contains no line breaks.
        mBasicAuthHeader = AUTH_BASIC + Util.createBase64String(token + ":" + secret, Base64.NO_WRAP);
    }

    public static UserAuthProvider getInstance() {
        if (sInstance == null) {
            sInstance = new UserAuthProvider();
        }
        return sInstance;
    }

    @Override
    public void addOnAuthStateChangeListener(IAuthStateChangeListener listener) {
        mStateListeners.addListener(listener);
    }

    /**
     * 1) If User is authorized -> Run action;
     * 2) If User is not authorized -> Try to make quick-login.
     * 3) If quick-login is not succeeded -> Run fail action;
     *
     * @param action     Action that will be executed while user is authorized
     * @param failAction Action that will be executed if quick-login is not succeded
     * @param extras     Extras for broadcast sent on login
     */
    public void authorizeIfNeededOrRun(final Runnable action, final Runnable failAction, Bundle extras) {
        // Authorization here is decided by AuthManager; when it reports true, the action runs
        // synchronously on the caller's thread.
        if (AuthManager.getInstance().isAuthorized()) {
            runAction(action);
        } else {
            // In this branch only failAction can run, once quick login reports false; on success,
            // quickAutoLogin sends the login-complete broadcast carrying extras.
            UserAuthProvider.getInstance().quickAutoLogin(extras).subscribe(new LogErrorSubscriber<Boolean>() {
                @Override
                public void onNext(Boolean isLoggedIn) {
                    if (!isLoggedIn) {
                        failAction.run();
                    }
                }
            });
        }
    }

    /**
     * The default fallback opens the profile screen when no relogin is possible.
     */
    public void authorizeIfNeededAndRun(final Runnable action) {
        authorizeIfNeededAndRun(action, new Runnable() {
            @Override
            public void run() {
                ProfileUtils.showProfile();
            }
        });
    }

    /**
     * If user is authorized, just run action;
     * If not, trying to relogin, and run action if success or unAuthorizedAction if not.
     *
     * @param action             Action that will be executed while user is authorized.
     * @param unAuthorizedAction Action that will be executed if can't relogin;
     */
    public void authorizeIfNeededAndRun(final Runnable action, final Runnable unAuthorizedAction) {
        if (AuthManager.getInstance().isAuthorized()) {
            runAction(action);
        } else {
            // quickAutoLogin observes on the main thread, so either action runs there.
            UserAuthProvider.getInstance().quickAutoLogin().subscribe(new LogErrorSubscriber<Boolean>() {
                @Override
                public void onNext(Boolean isLoggedIn) {
                    if (!isLoggedIn) {
                        runAction(unAuthorizedAction);
                    } else {
                        runAction(action);
                    }
                }
            });
        }
    }

    /**
     * Blocks the calling thread until the password grant answers, so it belongs off the main
     * thread. The login is saved and handleTokens runs whatever the status, so an error body
     * without a refresh token removes the stored one and isAuthorized turns false.
     */
    public Bundle authorizeSync(final Bundle args) {
        return requestOauthToken(getAuthorizeArgs(args)).doOnNext(new Action1<Bundle>() {
            @Override
            public void call(Bundle bundle) {
                PreferenceUtil.setString("login", args.getString("login"));
                handleTokens(bundle);
            }
        }).toBlocking().first();
    }

    public Observable<Boolean> changeProfile(String profileCode, boolean isForced, Intent intent) {
        return requestOauthToken(getChangeProfileArgs(profileCode, isForced, intent)).map(new Func1<Bundle, Boolean>() {
            @Override
            public Boolean call(Bundle bundle) {
                // For the listed statuses the bundle is handed on, but an access token is stored
                // only if the body carries one. Other statuses, such as 500 or -1 when no status
                // was set, are ignored. Only 200 counts as success.
                final int statusCode = bundle.getInt("http_status_code", -1);
                if (statusCode == HttpURLConnection.HTTP_OK ||
                        statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                        statusCode == HttpURLConnection.HTTP_FORBIDDEN ||
                        statusCode == HttpURLConnection.HTTP_BAD_REQUEST ||
                        statusCode == HttpURLConnection.HTTP_NOT_FOUND ||
                        statusCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                    handleResultWithToken(bundle);
                }

                return statusCode == HttpURLConnection.HTTP_OK;
            }
        });
    }

    /**
     * Drops the stored tokens and notifies listeners without contacting the server.
     */
    public void clear() {
        removeTokens();
        onAuthStateChange();
    }

    @Override
    public void consume(HttpTaskNoAnswer task) {
        // May block while getTokenAndRefreshIfNeeded performs a synchronous refresh.
        final String token = AUTH_BEARER + getTokenAndRefreshIfNeeded();
        task.addHeaderParam(KEY_HEADER_AUTHORIZATION, token);
    }

    public void expireAccessToken() {
        // Sets the expiry to now. Because isTokenExpired uses a strict comparison, a check in the
        // same millisecond still sees the token as valid, and any later check triggers a refresh.
        mTokenExpirationTime = new Date().getTime();
    }

    public String getAccessToken() {
        return PreferenceUtil.getString(PREF_ACCESS_TOKEN);
    }

    /**
     * Synchronized so that threads finding an expired token refresh one at a time. A waiting
     * thread rechecks the expiry and skips the refresh if the first one stored a future time. The
     * stored token is returned even when the refresh fails.
     */
    public synchronized String getTokenAndRefreshIfNeeded() {
        if (isTokenExpired()) {
            refreshTokenSync();
        }
        return getAccessToken();
    }

    public void handleResultWithToken(Bundle bundle) {
        handleAccessToken(bundle);
    }

    @Override
    public boolean isAuthorized() {
        // True whenever a refresh token is stored, even if the access token is missing or expired.
        return PreferenceUtil.hasKey(PREF_REFRESH_TOKEN);
    }

    public Bundle loadMsisdn() {
        // Synchronous page load; call it off the main thread.
        return initMsisdnLoaderTask().build().load(TvApplication.getInstance(), null);
    }

    public boolean logout() {
        LoaderTask.Builder builder = new LoaderTask.Builder()
                .setUrlProvider(new ResourceUrlProvider(com.talnemex.tv5.cattani.R.string.api_token));
        builder.addHeaderParam(KEY_HEADER_AUTHORIZATION, mBasicAuthHeader);
        builder.setRequestType(RequestTypeExtractor.DELETE_EXTRACTOR);
        // The token is read before removeTokens so it can still be sent as the DELETE parameter.
        // Local tokens are cleared before the request, so they are gone whatever the server
        // answers.
        String token = getAccessToken();
        builder.addGetParameter("access_token", new ConstExtractor(token));
        removeTokens();
        Bundle result = builder.build().load(TvApplication.getInstance(), null);
        // Logout succeeds only on 204 No Content. Listeners are notified after the request
        // returns, whatever the result.
        boolean isLogouted = result.getInt("http_status_code", -1) == HttpURLConnection.HTTP_NO_CONTENT;
        onAuthStateChange();
        return isLogouted;
    }

    public Observable<Boolean> quickAutoLogin() {
        return quickAutoLogin(new Bundle());
    }

    public boolean refreshTokenSync() {
        // Uses the refresh grant when a refresh token is stored and client credentials otherwise,
        // then blocks until the response arrives.
        Bundle loadTokenResult = requestOauthToken(getRefreshTokenArgsFromPreference()).doOnNext(new Action1<Bundle>() {
            @Override
            public void call(Bundle bundle) {
                int status = bundle.getInt("http_status_code", -1);
                if (status == HttpURLConnection.HTTP_OK ||
                        status == HttpURLConnection.HTTP_UNAUTHORIZED ||
                        status == HttpURLConnection.HTTP_FORBIDDEN ||
                        status == HttpURLConnection.HTTP_BAD_REQUEST ||
                        status == HttpURLConnection.HTTP_NOT_FOUND ||
                        status == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                    handleTokens(bundle);
                    loadUserData();
                }
            }
        }).toBlocking().first();
        // Only 200 counts as success. Other handled statuses can still have rewritten the stored
        // tokens above.
        return loadTokenResult.getInt("http_status_code", -1) == HttpURLConnection.HTTP_OK;
    }

    @Override
    public void removeOnAuthStateChangeListener(IAuthStateChangeListener listener) {
        mStateListeners.removeListener(listener);
    }

    @Override
    public boolean resetTokenIfExpired(int statusCode, Bundle errorBundle) {
        final Meta meta = errorBundle.getParcelable("meta");
        final String error = errorBundle.getString("error");

        // Refreshes only for a 401 with error invalid_grant whose meta is absent or not of type
        // authentication_required. Because of short-circuiting, a 403, or a 401 with
        // authentication_required, returns false without any network call.
        return statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                && "invalid_grant".equals(error)
                && (meta == null || !"authentication_required".equals(meta.getErrorType()))
                && refreshTokenSync();
    }

    public Observable<Boolean> upgradeLevel(final Intent intent, final int requestCode) {
        // The request code is sent as access_level, and the response is handled for every status,
        // unlike changeProfile.
        return requestOauthToken(getUpgradeLevelArgs(intent, requestCode)).map(new Func1<Bundle, Boolean>() {
            @Override
            public Boolean call(Bundle bundle) {
                handleResultWithToken(bundle);
                return bundle.getInt("http_status_code", -1) == HttpURLConnection.HTTP_OK;
            }
        });
    }

    public Observable<Boolean> quickAutoLogin(final Bundle extras) {
        final boolean isPhone = Util.isPhone(ApplicationBase.getInstance().getApplicationContext());
        // A device that is not a phone and fails the application check gets false at once, without
        // a network request.
        if (!isPhone && !ApplicationCattani.getInstance().isYandexAuto()) {
            return Observable.just(false);
        }

        final Bundle args = new Bundle();
        // This flag makes requestOauthToken switch to the mobile_network grant when the msisdn
        // page returns a number. Otherwise it returns an empty bundle, whose status reads as -1,
        // so the result is false.
        args.putBoolean("quick_login", true);
        return requestOauthToken(args).map(new Func1<Bundle, Boolean>() {
            @Override
            public Boolean call(Bundle bundle) {
                if (bundle.getInt("http_status_code", -1) == HttpURLConnection.HTTP_OK) {
                    handleTokens(bundle);
                    // args holds the msisdn here because requestOauthToken wrote it into this same
                    // Bundle instance.
                    PreferenceUtil.setString("last_login", args.getString("msisdn"));
                    final Intent intent = new Intent(ApplicationInit.ACTION_LOGIN_COMPLETE);

                    if (extras != null) {
                        intent.putExtras(extras);
                    }

                    TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
                    return true;
                } else {
                    return false;
                }
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Boolean> upgradeLevel(int requestCode) {
        return requestOauthToken(getUpgradeLevelArgs(requestCode)).map(new Func1<Bundle, Boolean>() {
            @Override
            public Boolean call(Bundle bundle) {
                handleResultWithToken(bundle);
                return bundle.getInt("http_status_code", -1) == HttpURLConnection.HTTP_OK;
            }
        });
    }

    /**
     * Stores a non-empty access token and converts expires_in from seconds to milliseconds. For
     * example, 3600 at time T gives T + 3,600,000. The 1000L keeps the product in long, so a large
     * value does not overflow int. A missing or non-positive value leaves the token expired at
     * once. An empty token changes nothing and notifies no one.
     */
    protected void handleAccessToken(Bundle bundle) {
        String accessToken = bundle.getString("access_token");

        if (!TextUtils.isEmpty(accessToken)) {
            PreferenceUtil.setString(PREF_ACCESS_TOKEN, accessToken);

            int expiresIn = bundle.getInt(EXPIRES_IN, -1);
            if (expiresIn > 0) {
                mTokenExpirationTime = new Date().getTime() + expiresIn * 1000L;
            } else {
                mTokenExpirationTime = 0;
            }

            loadUserData();
            onAuthStateChange();
        }
    }

    protected void handleTokens(Bundle bundle) {
        String tokenType = bundle.getString("token_type");
        String refreshToken = bundle.getString("refresh_token");

        // The token type is written even when the response omits it.
        PreferenceUtil.setString(PREF_TOKEN_TYPE, tokenType);

        // A response without a refresh token removes the stored one, which also makes isAuthorized
        // false.
        if (TextUtils.isEmpty(refreshToken)) {
            PreferenceUtil.removeKey(PREF_REFRESH_TOKEN);
        } else {
            PreferenceUtil.setString(PREF_REFRESH_TOKEN, refreshToken);
        }

        handleAccessToken(bundle);
    }

    private Bundle getAuthorizeArgs(Bundle originArgs) {
        Bundle bundle = new Bundle();

        // Passes the caller's invalid_grant value through unchanged alongside the password grant
        // fields.
        bundle.putString("invalid_grant", originArgs.getString("invalid_grant"));
        bundle.putString("grant_type", TYPE_PASSWORD);
        bundle.putString("login", originArgs.getString("login"));
        bundle.putString("password", originArgs.getString("password"));

        return bundle;
    }

    private Bundle getChangeProfileArgs(String profileCode, Boolean required, Intent intent) {
        Bundle bundle = new Bundle();

        bundle.putString("access_token", getAccessToken());
        // Lets the loader treat a 400 as a normal response, so changeProfile can inspect its
        // status.
        bundle.putBoolean("http_bad_request_allowed", true);
        bundle.putString("profile", profileCode);
        bundle.putBoolean("message_required", required);
        bundle.putString("grant_type", TYPE_REFRESH);

        if (intent != null) {
            bundle.putString("intent_action", intent.getAction());
            bundle.putBundle("intent_extras", intent.getExtras());
        }

        return bundle;
    }

    private Bundle getRefreshTokenArgsFromPreference() {
        Bundle args = new Bundle();
        if (PreferenceUtil.hasKey(PREF_REFRESH_TOKEN)) {
            args.putString("grant_type", TYPE_REFRESH);
        } else {
            // With no refresh token stored, falls back to an app-level client-credentials grant.
            args.putString("grant_type", TYPE_CREDENTIALS);
        }

        return args;
    }

    private Bundle getUpgradeLevelArgs(Intent intent, int requestCode) {
        final Bundle bundle = getUpgradeLevelArgs(requestCode);
        // The intent must be non-null here, unlike in getChangeProfileArgs.
        bundle.putString("intent_action", intent.getAction());
        bundle.putBundle("intent_extras", intent.getExtras());
        return bundle;
    }

    private Bundle getUpgradeLevelArgs(int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("access_level", requestCode);
        bundle.putBoolean("http_bad_request_allowed", true);
        bundle.putString("grant_type", TYPE_REFRESH);
        return bundle;
    }

    private LoaderTask.Builder initMsisdnLoaderTask() {
        final LoaderTask.Builder builder = new LoaderTask.Builder();
        builder.setUrlProvider(new MsisdnUrlProvider());
        // The msisdn page is parsed for just these two string fields, which requestOauthToken
        // reads.
        builder.addPageStringField(HELLO_TOKEN);
        builder.addPageStringField("msisdn");
        return builder;
    }

    private boolean isTokenExpired() {
        // Strict comparison; with an expiry of 0, every real clock time counts as expired.
        return new Date().getTime() > mTokenExpirationTime;
    }

    private void loadUserData() {
        // Progress is preloaded only while a refresh token is stored.
        if (isAuthorized()) {
            WatchProgressPreloadCache.loadProgresses();
        }
    }

    private void onAuthStateChange() {
        mStateListeners.handleListeners(this);
    }

    /**
     * Clears both tokens and the expiry but keeps the stored token type.
     */
    private void removeTokens() {
        PreferenceUtil.removeKey(PREF_ACCESS_TOKEN);
        PreferenceUtil.removeKey(PREF_REFRESH_TOKEN);
        mTokenExpirationTime = 0;
    }

    private Observable<Bundle> getMsisdn() {
        // The load is deferred until subscription and runs on an io thread for each subscriber.
        return Observable.create(new Observable.OnSubscribe<Bundle>() {
            @Override
            public void call(Subscriber<? super Bundle> subscriber) {
                subscriber.onNext(loadMsisdn());
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    private Observable<Bundle> requestOauthToken(final Bundle args) {
        return getMsisdn()
                .map(new Func1<Bundle, Bundle>() {
                    @Override
                    public Bundle call(Bundle bundle) {
                        int status = bundle.getInt("http_status_code", -1);
                        if (status == HttpURLConnection.HTTP_OK) {
                            args.putString(HELLO_TOKEN, bundle.getString(HELLO_TOKEN));
                            if (args.getBoolean("quick_login")) {
                                final String msisdn = bundle.getString("msisdn");
                                if (!TextUtils.isEmpty(msisdn)) {
                                    args.putString("grant_type", TYPE_MOBILE_NETWORK);
                                    args.putString("msisdn", msisdn);
                                }
                            }
                        }

                        return args;
                    }
                })
                .flatMap(new Func1<Bundle, Observable<Bundle>>() {
                    @Override
                    public Observable<Bundle> call(Bundle bundle) {
                        // A quick login that found no mobile number skips the token request and
                        // yields an empty bundle.
                        if (args.getBoolean("quick_login") && !TYPE_MOBILE_NETWORK.equals(args.getString("grant_type"))) {
                            return Observable.just(new Bundle());
                        } else {
                            // 75: loader task type of the OAuth token request
                            return TvApplication.getInstance().getBundleFromLoader(Loaders.ACCESS_TOKEN, bundle);
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Null actions are ignored.
     */
    private void runAction(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    /**
     * Delivers each state change to the registered listeners, passing this provider to each one.
     */
    private static final class Listeners extends ReferenceListeners<IAuthStateChangeListener, AuthProvider> {
        @Override
        protected void handleListener(IAuthStateChangeListener listener, AuthProvider provider) {
            listener.onAuthStateChange(provider);
        }
    }

    private static final class MsisdnUrlProvider extends UrlProvider {
        @Override
        public String getUrl(Context context, Bundle bundle) {
            Config config = ConfigManager.getInstance().getConfig();
            // Returns null while no config has been loaded.
            return config != null ? config.getMsisdnUrl() : null;
        }
    }
}
