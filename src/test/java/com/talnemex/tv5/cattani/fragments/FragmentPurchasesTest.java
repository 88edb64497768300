/*
 * Session.withPurchases sets up a signed-in user whose purchases are on the backend, and the
 * purchases page is reached by its broadcast action. The page's visible texts, read after a
 * layout, must contain two titles and not the third.
 */
package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The purchases list: available purchases (for good or rented) are listed, a pending one is not.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentPurchasesTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void onlyAvailablePurchasesAreListed() throws Exception {
        final Session session = Session.withPurchases(mBackend.server(), "+79160001104");
        AppRun.send("action_show_purchases", null);
        session.awaitPage(FragmentPurchases.class);
        // The first title is awaited because the list fills asynchronously; the checks after it
        // read the page again once it has filled.
        MainLooper.await(() -> Session.texts(AppRun.layout(session.top)).contains("Пятый ключ"));
        assertTrue(Session.texts(AppRun.layout(session.top)).contains("Лето без интернета"));
        assertFalse(Session.texts(AppRun.layout(session.top)).contains("Тени над заливом"));
    }
}
