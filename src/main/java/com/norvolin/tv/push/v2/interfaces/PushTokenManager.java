/*
 * Fetches a push token from a pluggable provider, stores it in a preference and passes it to a
 * registration callback. Nothing runs until a provider, a callback and the shared Preferences are
 * all present. Each setter retries a refresh as soon as that holds, so the setters can be called
 * in any order. The fetch is subscribed on the IO scheduler, and results arrive on whatever thread
 * the provider's Single emits on.
 */
package com.norvolin.tv.push.v2.interfaces;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.tools.preferences.Preferences;
import com.talnemex.utils.LogTv;

import rx.Single;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PushTokenManager {

    private static final String PREF_LAST_REGISTERED_PUSH_TOKEN = "pref_last_registered_push_token";
    private static PushTokenManager sInstance;

    /**
     * Holds the last token passed to the callback; forceRefreshToken resets it to its default
     * before fetching again.
     */
    private PushTokenPreference mPushTokenPreference = new PushTokenPreference(PREF_LAST_REGISTERED_PUSH_TOKEN);
    private PushTokenProvider mPushTokenProvider;
    private PushTokenRegistrationCallback mPushTokenRegistrationCallback;

    private PushTokenManager() {
    }

    public static PushTokenManager getInstance() {
        if (sInstance == null) {
            sInstance = new PushTokenManager();
        }
        return sInstance;
    }

    private Single<String> getToken() {
        // With no provider the Single emits null rather than failing; refreshTokenIfNeeded never
        // reaches this case because it checks isInitialized first.
        return (mPushTokenProvider == null) ? Single.just(null) : mPushTokenProvider.getToken();
    }

    private Single<String> getTokenAsync() {
        return getToken().subscribeOn(Schedulers.io());
    }

    /**
     * All three must be present; until then getLastRegisteredToken returns null even if a token
     * was stored earlier.
     */
    private boolean isInitialized() {
        return mPushTokenProvider != null
                && mPushTokenRegistrationCallback != null
                && Preferences.getInstance().getSharedPreferences() != null;
    }

    public void forceRefreshToken() {
        if (!isInitialized()) {
            return;
        }
        mPushTokenPreference.resetDefault();
        refreshTokenIfNeeded();
    }

    @Nullable
    public String getLastRegisteredToken() {
        return isInitialized() ? mPushTokenPreference.getValue() : null;
    }

    /**
     * Fetches and re-registers on each call; the new token overwrites the stored one without
     * comparing. Errors are only logged and leave the stored token unchanged.
     */
    public void refreshTokenIfNeeded() {
        if (!isInitialized()) {
            return;
        }
        getTokenAsync()
                .subscribe(
                        new Action1<String>() {
                            @Override
                            public void call(String pushToken) {
                                // Stored before the callback runs, so getLastRegisteredToken
                                // already returns the new token during registration.
                                mPushTokenPreference.setValue(pushToken);
                                if (mPushTokenRegistrationCallback != null) {
                                    mPushTokenRegistrationCallback.registerPushToken(pushToken);
                                }
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                LogTv.d(this, throwable);
                            }
                        }
                );
    }

    public void setPushTokenProvider(@NonNull PushTokenProvider pushTokenProvider) {
        mPushTokenProvider = pushTokenProvider;
        if (isInitialized()) {
            refreshTokenIfNeeded();
        }
    }

    public void setPushTokenRegistrationCallback(@NonNull PushTokenRegistrationCallback pushTokenRegistrationCallback) {
        mPushTokenRegistrationCallback = pushTokenRegistrationCallback;
        if (isInitialized()) {
            refreshTokenIfNeeded();
        }
    }

    public void setSharedPreferences(@NonNull SharedPreferences preferences) {
        if (isInitialized()) {
            refreshTokenIfNeeded();
        }
    }
}
