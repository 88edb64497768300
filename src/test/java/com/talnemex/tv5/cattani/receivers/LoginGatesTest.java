package com.talnemex.tv5.cattani.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.dialog.DialogPromoCode;
import com.talnemex.tv5.cattani.dialog.LoginFullscreen;
import com.talnemex.tv5.cattani.fragments.FragmentPlanDetails;
import com.talnemex.utils.PreferenceUtil;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login gates of the promo code and plan details: logged out, the promo code asks for login
 * and remembers where to go on; plan details signs in at once by quick login where the mobile
 * network names the phone, then opens; once logged in the promo code opens directly.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginGatesTest {
    private static final String PHONE = "79160000001";

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void gatesAskForLoginThenGoOn() throws Exception {
        AppRun.start();
        AppRun.send("action_promo_code", null);
        final LoginFullscreen login = AppRun.shown(LoginFullscreen.class);
        assertEquals("action_promo_code", login.getArguments().getString("action"));
        assertFalse(AuthManager.getInstance().isAuthorized());

        mBackend.server().setNetworkMsisdnForTests(PHONE);
        final Bundle plan = new Bundle();
        plan.putString("id", "plan-cinema");
        AppRun.send("action_plan_details_action", plan);
        AppRun.shown(FragmentPlanDetails.class);
        assertTrue(AuthManager.getInstance().isAuthorized());
        assertEquals(PHONE, PreferenceUtil.getString("last_login"));

        AppRun.send("action_promo_code", null);
        AppRun.shown(DialogPromoCode.class);
    }
}
