/*
 * Logs in by quick auto login, with the backend rule's server set to report a network phone
 * number. It waits until a recorded login analytics broadcast carries a user id and checks that
 * the id is not empty. It then logs out and checks that the last login broadcast carries no user
 * id.
 */
package com.talnemex.tv5.cattani.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.talnemex.MainLooper;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The analytics user id follows the account: set on login, cleared on logout. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUtilsTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void theUserIdFollowsLoginAndLogout() throws Exception {
        AppRun.launch();
        final List<Intent> broadcasts = AppRun.record(Analytics.ACTION_LOGIN);
        mBackend.server().setNetworkMsisdnForTests("+79001234567");
        UserAuthProvider.getInstance().quickAutoLogin().subscribe(ok -> { }, Throwable::printStackTrace);
        // Login runs asynchronously and earlier login broadcasts may have no id, so the test waits
        // for the first one that has an id rather than taking the latest.
        MainLooper.await(() -> broadcasts.stream().anyMatch(i -> i.getStringExtra(Analytics.EXTRA_USER_ID) != null));
        final Intent login = broadcasts.stream().filter(i -> i.getStringExtra(Analytics.EXTRA_USER_ID) != null).findFirst().get();
        assertFalse(login.getStringExtra(Analytics.EXTRA_USER_ID).isEmpty());

        // Cleared so the check after logout looks only at broadcasts sent by the logout.
        broadcasts.clear();
        UserAuthProvider.getInstance().logout();
        assertNull(AppRun.lastBroadcast(broadcasts, Analytics.ACTION_LOGIN).getStringExtra(Analytics.EXTRA_USER_ID));
    }
}
