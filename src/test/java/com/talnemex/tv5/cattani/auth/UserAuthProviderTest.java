package com.talnemex.tv5.cattani.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;


import com.talnemex.MainLooper;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.dialog.LoginFullscreen;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.UserInactivityManager;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Tokens: a fresh access token is kept; it is refreshed once it expires, after the user was
 * inactive, and when the server rejects it (401 invalid_grant, the call is then made again once);
 * a session the server ended (the refresh refused with 400 invalid_grant) signs out here and asks
 * for login again; a refresh that cannot reach the server fails and returns. Logout: {@link UserAuthLogoutTest}.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAuthProviderTest {
    private static final String PHONE = "79160000003";

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();
    private final UserAuthProvider mAuth = UserAuthProvider.getInstance();

    /** The expiry is checked strictly against the clock: a token expired now counts from the next ms. */
    private static void pastExpiry() throws Exception {
        final long expired = System.currentTimeMillis();
        MainLooper.await(() -> System.currentTimeMillis() > expired);
    }

    private String signedToken() throws Exception {
        return AppRun.offMain(mAuth::getTokenAndRefreshIfNeeded);
    }

    @Test
    public void accessTokenIsRefreshedOnExpiryAndOnInvalidGrantWithOneRetry() throws Exception {
        AppRun.start();
        AppRun.signIn(mBackend.server(), PHONE);
        final String first = signedToken();
        assertEquals(first, signedToken());

        mAuth.expireAccessToken();
        pastExpiry();
        final String refreshed = signedToken();
        assertNotEquals(first, refreshed);
        assertTrue(mAuth.isAuthorized());

        // the server no longer knows the token the app holds: 401 invalid_grant, refresh, retry
        PreferenceUtil.setString("access_token", "revoked");
        final Bundle profile = AppRun.offMain(() ->
                TvApplication.getInstance().getBundleFromLoader(Loaders.CURRENT_PROFILE, null, TvApplication.getInstance()).toBlocking().first());
        assertEquals(200, profile.getInt("http_status_code"));
        assertNotNull(profile.getParcelable("profile"));
        assertNotEquals("revoked", mAuth.getAccessToken());
    }

    @Test
    public void aRefreshThatCannotReachTheServerFailsAndReturns() throws Exception {
        AppRun.start();
        mBackend.server().stop();
        mAuth.expireAccessToken();
        pastExpiry();
        assertFalse(AppRun.offMain(mAuth::refreshTokenSync));
    }

    @Test
    public void userInactivityExpiresTheAccessToken() throws Exception {
        AppRun.start();
        AppRun.signIn(mBackend.server(), PHONE);
        final String first = signedToken();
        // what the app set to run when the inactivity timer fires (15 minutes of the screens'
        // timers are not run here: they outlive the test)
        final Field callback = UserInactivityManager.class.getDeclaredField("mInactivityCallback");
        callback.setAccessible(true);
        ((UserInactivityManager.InactivityCallback) callback.get(UserInactivityManager.getInstance())).onUserInactive();
        pastExpiry();
        assertNotEquals(first, signedToken());
    }

    @Test
    public void aSessionEndedOnTheServerAsksForLoginAgain() throws Exception {
        AppRun.start();
        AppRun.signIn(mBackend.server(), PHONE);
        // another client ends this device's session: the refresh is refused (400 invalid_grant)
        assertEquals(204, AppRun.call("DELETE", "oauth/token?access_token=" + mAuth.getAccessToken(), "Basic b3RoZXI6Y2xpZW50"));
        mAuth.expireAccessToken();
        pastExpiry();
        signedToken();
        AppRun.shown(LoginFullscreen.class);
        assertFalse(AuthManager.getInstance().isAuthorized());
    }
}
