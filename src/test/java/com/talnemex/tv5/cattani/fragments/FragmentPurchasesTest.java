package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.torbedor.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The purchases list: available purchases (for good or rented) are listed, a pending one is not.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentPurchasesTest {

    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void onlyAvailablePurchasesAreListed() throws Exception {
        final Session session = Session.withPurchases(mServer, "+79160001104");
        AppRun.send("action_show_purchases", null);
        session.awaitPage(FragmentPurchases.class);
        MainLooper.await(() -> Session.texts(AppRun.layout(session.top)).contains("Пятый ключ"));
        assertTrue(Session.texts(AppRun.layout(session.top)).contains("Лето без интернета"));
        assertFalse(Session.texts(AppRun.layout(session.top)).contains("Тени над заливом"));
    }
}
