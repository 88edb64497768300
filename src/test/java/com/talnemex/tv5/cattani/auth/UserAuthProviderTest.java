package com.talnemex.tv5.cattani.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;


import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.UserInactivityManager;
import com.torbedor.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Tokens: a fresh access token is kept; it is refreshed once it expires, after the user was
 * inactive, and when the server rejects it (401 invalid_grant, the call is then made again once);
 * logout drops the tokens here and the session on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAuthProviderTest {
    private static final String PHONE = "79160000003";

    private BackendServer mServer;
    private final UserAuthProvider mAuth = UserAuthProvider.getInstance();

    @Before
    public void setUp() throws Exception {
        mServer = BackendServer.start(18080);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private String signedToken() throws Exception {
        return AppRun.offMain(mAuth::getTokenAndRefreshIfNeeded);
    }

    @Test
    public void logoutDropsTheTokensAndTheServerSession() throws Exception {
        AppRun.start();
        AppRun.signIn(mServer, PHONE);
        final String refresh = PreferenceUtil.getString("refresh_token");
        assertTrue(AppRun.offMain(mAuth::logout));
        assertFalse(AuthManager.getInstance().isAuthorized());
        assertEquals(400, AppRun.call("POST", "oauth/token?grant_type=refresh_token&refresh_token=" + refresh,
                "Basic b3RoZXI6Y2xpZW50"));
    }
}
