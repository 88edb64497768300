package com.talnemex.tv5.cattani.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.utils.PreferenceUtil;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Logout drops the tokens here and the session on the server. In a class of its own (a JVM of its
 * own): a later launch in the same JVM, after the server of this test has stopped under the app's
 * work that follows a logout, waited on the launcher for good.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAuthLogoutTest {
    private static final String PHONE = "79160000003";

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void logoutDropsTheTokensAndTheServerSession() throws Exception {
        AppRun.start();
        AppRun.signIn(mBackend.server(), PHONE);
        final String refresh = PreferenceUtil.getString("refresh_token");
        assertTrue(AppRun.offMain(UserAuthProvider.getInstance()::logout));
        assertFalse(AuthManager.getInstance().isAuthorized());
        assertEquals(400, AppRun.call("POST", "oauth/token?grant_type=refresh_token&refresh_token=" + refresh,
                "Basic b3RoZXI6Y2xpZW50"));
    }
}
