/*
 * Process-wide holder of the signed-in user's current profile, created lazily as a singleton on
 * the first getInstance call. It caches the current profile, reloads it through the application's
 * page loaders, and mirrors its easy-mode flag into a stored boolean preference. Create, update,
 * delete, switch and parental-control calls use the same loaders, and most successful changes call
 * notifyProfileChanged, which clears the cache, stamps the change time and reloads. Listeners fire
 * when a reload yields a profile whose non-empty id differs from the cached one; a change to the
 * authorized state also triggers a reload.
 */
package com.talnemex.tv5.cattani.auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.tools.preferences.BooleanPreference;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.Profile;
import com.talnemex.tv5.cattani.data.User;
import com.talnemex.tv5.cattani.utils.TaskUtils;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ProfileManager {
    private static final String PREF_SELECTED_PROFILE_ID = "pref_selected_profile_id";

    private static ProfileManager sInstance;
    private static final String PREF_EASY_UI_MODE = "pref_easy_ui_mode";
    private static final String HELLO_TOKEN = "hello_token";
    public interface OnProfileChangedListener {
        void onProfileChanged();
    }

    /**
     * Registered once in the constructor; only a change that leaves the user authorized causes a
     * reload, while becoming unauthorized leaves the cache as it is.
     */
    private final IAuthStateChangeListener mAuthStateListener = new IAuthStateChangeListener() {
        @Override
        public void onAuthStateChange(AuthProvider provider) {
            handleAuthStateChange();
        }
    };
    private final BooleanPreference mPreferenceEasyMode;
    /**
     * Null until a load succeeds or setCurrentProfile is called; notifyProfileChanged clears it so
     * that the next read reloads.
     */
    private Profile mCurrentProfile;

    /**
     * Wall-clock milliseconds of the last notifyProfileChanged call, used by
     * isProfileChangedAfter.
     */
    private long mLastProfileChangeTimestamp;

    private ProfileManager() {
        mPreferenceEasyMode = new BooleanPreference(PREF_EASY_UI_MODE);
        UserAuthProvider.getInstance().addOnAuthStateChangeListener(mAuthStateListener);
    }

    private void handleAuthStateChange() {
        if (UserAuthProvider.getInstance().isAuthorized()) {
            notifyProfileChanged();
        }
    }

    private final ArrayList<OnProfileChangedListener> mProfileChangeListeners = new ArrayList<>();

    public static ProfileManager getInstance() {
        if (sInstance == null) {
            sInstance = new ProfileManager();
        }
        return sInstance;
    }

    public Observable<Profile> createProfile(final String name, final boolean easyMode, final int accessLevel) {
        final Bundle params = new Bundle();
        params.putString("name", name);
        params.putBoolean("easy_mode", easyMode);
        params.putInt("access_level", accessLevel);
        // Loader page 64 returns the created profile under "profile"; creating a profile does not
        // notify listeners or clear the cache.
        return loadProfile(params, 64);
    }

    public Observable<Boolean> deleteProfile(final String profileId) {
        final Bundle params = new Bundle();
        params.putString("id", profileId);
        return TvApplication.getInstance().getBundleFromLoader(Loaders.DELETE_PROFILE, params)
                .map(new Func1<Bundle, Boolean>() {
                    @Override
                    public Boolean call(final Bundle resultBundle) {
                        // Listeners are refreshed only when the loader reports success; the
                        // boolean is passed on to the subscriber either way.
                        final boolean success = resultBundle.getBoolean("success");
                        if (success) {
                            notifyProfileChanged();
                        }
                        return success;
                    }
                });

    }

    public Observable<Profile> getCurrentProfile() {
        return getCurrentProfileInternal();
    }

    @Nullable
    public Profile getCurrentProfileCached() {
        return mCurrentProfile;
    }

    @Nullable
    public Profile getCurrentProfileSync() {
        // Blocks the calling thread while the profile loads, bounded by the resource timeout in
        // loadData. It returns null when offline or when the load fails, leaving the cache empty
        // so a later call tries again.
        if (mCurrentProfile == null && AuthManager.getInstance().isAuthorized()) {
            if (ConnectionManager.getInstance().isOffline()) {
                return null;
            }
            mCurrentProfile = loadData().toBlocking().first();
        }

        return mCurrentProfile;
    }

    public Observable<Profile> getProfile(final String profileId) {
        final Bundle params = new Bundle();
        params.putString("id", profileId);
        // Loader page 67 returns a profile by id without touching the cache.
        return loadProfile(params, 67);
    }

    public Observable<Profile> getProfileByIndex(final int index) {
        if (!AuthManager.getInstance().isAuthorized()) {
            // Emits a single null instead of an error when no one is signed in.
            return Observable.just(null);
        }

        return getProfiles().map(new Func1<ArrayList<Profile>, Profile>() {
            @Override
            public Profile call(final ArrayList<Profile> profiles) {
                Profile result;
                // Out-of-range or negative indexes give null; with three profiles, index 2 returns
                // the last one and index 3 returns null.
                if (profiles != null && index >= 0 && profiles.size() > index) {
                    result = profiles.get(index);
                } else {
                    result = null;
                }
                return result;
            }
        });
    }

    public Observable<ArrayList<Profile>> getProfiles() {
        // This gate checks UserAuthProvider, while the other profile reads check AuthManager.
        if (!UserAuthProvider.getInstance().isAuthorized()) {
            return Observable.just(null);
        }

        return TvApplication.getInstance().getBundleFromLoader(Loaders.GET_PROFILES, null)
                .map(new Func1<Bundle, ArrayList<Profile>>() {
                    @Override
                    public ArrayList<Profile> call(Bundle bundle) {
                        if (bundle != null)
                            return bundle.getParcelableArrayList("items");
                        else
                            return null;
                    }
                });

    }

    public boolean isCurrent(final Profile profile) {
        // Matches by id only, so a fresh copy of the current profile counts as current; a null
        // profile or an empty cache is never current.
        return profile != null && mCurrentProfile != null && TextUtils.equals(profile.getId(), mCurrentProfile.getId());
    }

    public boolean isCurrent(final String profileId) {
        // With an empty cache the answer is false even for a null id.
        return mCurrentProfile != null && TextUtils.equals(profileId, mCurrentProfile.getId());
    }

    public boolean isEasyModeEnabled() {
        return mPreferenceEasyMode.getValue().booleanValue();
    }

    public boolean isProfileChangedAfter(final long timestamp) {
        // a zero timestamp always counts as changed
        return mLastProfileChangeTimestamp > timestamp || timestamp == 0;
    }

    public void notifyProfileChanged() {
        notifyProfileChanged(null);
    }

    public void notifyProfileChanged(final Action1<Profile> callback) {
        LogTv.d(this, "notifyProfileChanged");
        mLastProfileChangeTimestamp = System.currentTimeMillis();
        // The cache is cleared before the reload, so the mapper in getCurrentProfileInternal sees
        // no cached id and notifies listeners for any loaded profile with a non-empty id.
        mCurrentProfile = null;
        // Errors go to an empty action, so a failed reload leaves the cache null and the callback
        // is not called.
        getCurrentProfileInternal().subscribe(callback != null ? callback : new Action1<Profile>() {
            @Override
            public void call(final Profile profile) {
                // just do nothing
            }
        }, LogErrorSubscriber.emptyAction());
    }

    public void registerOnProfileChangedListener(final OnProfileChangedListener listener) {
        mProfileChangeListeners.add(listener);
    }

    public void setCurrentProfile(final Profile profile) {
        // Replaces the cache without stamping a change, updating easy mode or notifying listeners.
        mCurrentProfile = profile;
    }

    public void switchProfile(final Profile profile) {
        // Switching to the profile that is already current makes no request.
        if (isCurrent(profile)) {
            return;
        }
        final String profileId = (profile == null ? null : profile.getId());
        // Fire-and-forget: without authorization or a non-empty id, nothing happens and the caller
        // is not told.
        if (AuthManager.getInstance().isAuthorized() && !TextUtils.isEmpty(profileId)) {
            UserAuthProvider.getInstance().changeProfile(profileId, false, null).subscribe(new LogErrorSubscriber<Boolean>() {
                @Override
                public void onNext(final Boolean success) {
                    if (success) {
                        notifyProfileChanged();
                    }
                }
            });
        }
    }

    public Observable<Boolean> switchProfileWithResult(final Profile profile, final boolean checkLevel, final Intent originIntent) {
        final String profileId = (profile == null ? null : profile.getId());
        // Unlike switchProfile, this path sends the request even when the profile is already
        // current.
        if (AuthManager.getInstance().isAuthorized() && !TextUtils.isEmpty(profileId)) {
            return UserAuthProvider.getInstance().changeProfile(profileId, checkLevel, originIntent).map(new Func1<Boolean, Boolean>() {
                @Override
                public Boolean call(final Boolean result) {
                    if (result) {
                        notifyProfileChanged();
                    }
                    return result;
                }
            });
        }

        // Emits null rather than false when the switch could not be attempted.
        return Observable.just(null);
    }

    public void unregisterOnProfileChangedListener(final OnProfileChangedListener listener) {
        mProfileChangeListeners.remove(listener);
    }

    public Observable<Bundle> updateParentalControl(final String id, final boolean isPc, final String password) {
        final Bundle params = new Bundle();
        params.putString("id", id);
        params.putString("password", password);
        params.putBoolean("parental_control", isPc);
        return TvApplication.getInstance().getBundleFromLoader(Loaders.PROFILE_PARENTAL_CONTROL_UPDATE, params)
                .doOnNext(new Action1<Bundle>() {
                    @Override
                    public void call(final Bundle bundle) {
                        // Every emitted result triggers a reload, whatever the bundle contains.
                        notifyProfileChanged();
                    }
                });
    }

    public Observable<Bundle> updateParentalControlAccessLevel(final String id, final String pin, final int accessLevel,
                                                               final @Nullable Profile parentProfile, final @Nullable User parentUser) {
        final Bundle params = new Bundle();
        // An empty pin is left out of the request instead of being sent blank.
        if (!TextUtils.isEmpty(pin)) {
            params.putString("pin", pin);
        }
        params.putInt("access_level", accessLevel);
        params.putString("id", id);
        // This request neither reloads the profile nor notifies listeners; the raw loader bundle
        // goes to the caller.
        params.putBoolean("http_bad_request_allowed", true);
        if (parentProfile != null) {
            params.putParcelable("profile", parentProfile);
        }
        if (parentUser != null) {
            params.putParcelable("user", parentUser);
        }
        return TvApplication.getInstance().getBundleFromLoader(Loaders.PROFILE_ACCESS_LEVEL_UPDATE, params);
    }

    public Observable<Bundle> updateParentalControlPin(final String pin, final String oldPin) {
        final Bundle params = new Bundle();
        params.putString("pin", pin);
        if (!TextUtils.isEmpty(oldPin)) {
            // The old pin travels under the "password" key and is sent only when it is non-empty.
            params.putString("password", oldPin);
        }
        params.putBoolean("http_bad_request_allowed", true);
        return TvApplication.getInstance().getBundleFromLoader(Loaders.USER_PIN_UPDATE, params);
    }

    public Observable<Profile> updateProfile(final String id, final String name, final boolean easyMode) {
        final Bundle params = new Bundle();
        params.putString("id", id);
        params.putString("name", name);
        params.putBoolean("easy_mode", easyMode);
        // Loader page 66 returns the updated profile, and every result then triggers a reload.
        return loadProfile(params, 66)
                .doOnNext(new Action1<Profile>() {
                    @Override
                    public void call(final Profile profile) {
                        notifyProfileChanged();
                    }
                });
    }

    public void upgradeLevel(final Intent originIntent, final int linkId) {
        // A copy of the origin intent is upgraded and then broadcast locally, but only after a
        // successful upgrade and a reload request.
        final Intent resultIntent = new Intent(originIntent);
        UserAuthProvider.getInstance().upgradeLevel(resultIntent, linkId).subscribe(new LogErrorSubscriber<Boolean>() {
            @Override
            public void onNext(final Boolean upgraded) {
                if (upgraded) {
                    mCurrentProfile = null;
                    notifyProfileChanged();
                    TvLocalBroadcastManager.getInstance().sendBroadcast(resultIntent);
                }
            }
        });
    }

    /**
     * Emits null when not authorized and the cached profile when present; otherwise it loads page
     * 76 without storing a result that has an empty id.
     */
    private Observable<Profile> getCurrentProfileInternal() {
        if (!AuthManager.getInstance().isAuthorized()) {
            return Observable.just(null);
        } else if (mCurrentProfile != null) {
            return Observable.just(mCurrentProfile);
        } else {
            return loadProfile(null, 76).map(new Func1<Profile, Profile>() {
                @Override
                public Profile call(final Profile profile) {
                    if (profile != null && !TextUtils.isEmpty(profile.getId())) {
                        if (mCurrentProfile == null || !TextUtils.equals(profile.getId(), mCurrentProfile.getId())) {
                            mCurrentProfile = profile;
                            updateEasyModeFromProfile(mCurrentProfile);
                            // Iterates over a copy so listeners can register or unregister from
                            // inside onProfileChanged.
                            for (final OnProfileChangedListener listener : new ArrayList<>(mProfileChangeListeners)) {
                                listener.onProfileChanged();
                            }
                        }
                    }
                    return profile;
                }
            });
        }
    }

    private LoaderTask.Builder initProfileLoaderTask() {
        // Reads from the current-profile URL resource and places the response's "data" field,
        // parsed as a Profile, under the bundle key "profile".
        final LoaderTask.Builder builder = TaskUtils.initDefaultBuilder(null);
        builder.setUrlProvider(new ResourceUrlProvider(R.string.api_current_profile));
        builder.addPageField("data", "profile", Profile.class);
        return builder;
    }

    private Observable<Profile> loadData() {
        final Observable<Profile> result = Observable.fromCallable(new Callable<Profile>() {
            @Override
            public Profile call() throws Exception {
                // Runs synchronously on the io scheduler; a bundle without a profile becomes an
                // IOException, so it is handled like a timeout.
                final Bundle bundle = initProfileLoaderTask().build().loadAndWait(TvApplication.getInstance(), null);
                if (bundle.getParcelable("profile") != null) {
                    return bundle.getParcelable("profile");
                } else {
                    throw new IOException("Profile was not loaded.");
                }
            }
        })
                .timeout(ApplicationBase.getInstance().getResources().getInteger(R.integer.blocking_request_timeout_ms),
                        TimeUnit.MILLISECONDS)
                .onErrorReturn(new Func1<Throwable, Profile>() {
                    @Override
                    public Profile call(Throwable throwable) {
                        LogTv.e(this, throwable);
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io());
        return result;
    }

    @NonNull
    private Observable<Profile> loadProfile(final Bundle params, final int pageId) {
        return TvApplication.getInstance().getBundleFromLoader(pageId, params, ApplicationBase.getInstance().getApplicationContext())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Bundle, Profile>() {
                    @Override
                    public Profile call(final Bundle bundle) {
                        return bundle.getParcelable("profile");
                    }
                });
    }

    private void updateEasyModeFromProfile(final Profile profile) {
        // A null profile turns easy mode off.
        final boolean easyModeEnabled = profile != null && profile.isEasyMode();
        mPreferenceEasyMode.setValue(easyModeEnabled);
    }
}
