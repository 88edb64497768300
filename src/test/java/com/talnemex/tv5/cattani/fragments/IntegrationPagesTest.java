/*
 * Signs a user in through Session and opens two web-backed pages, each shown in the purchase
 * activity: the integration page by its broadcast, and the import page from the side menu. Both
 * checks compare the web view's last loaded URL with the backend's base URL, the page path and the
 * access token stored in preferences at login.
 */
package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.activity.ActivityPurchase;
import com.talnemex.utils.PreferenceUtil;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TV-anywhere integration and the import of purchases (from its item of the side menu): web pages of
 * the purchase activity at the config's addresses, with the user's access token.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegrationPagesTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void integrationPageOpensTheConfigAddressWithTheToken() throws Exception {
        final Session session = Session.start(mBackend.server());
        session.logIn("+79160001105");
        // Read after login; this is the token the pages must append.
        final String token = PreferenceUtil.getString("access_token");

        AppRun.send("action_integration", null);
        final FragmentIntegration integration = session.awaitPage(FragmentIntegration.class);
        // session.top is the activity in front, which here is a purchase activity, not the main
        // one.
        assertTrue(session.top instanceof ActivityPurchase);
        final WebView tvAnywhere = integration.getView().findViewById(R.id.web_view);
        MainLooper.await(() -> shadowOf(tvAnywhere).getLastLoadedUrl() != null);
        assertEquals(mBackend.server().baseUrl() + "web/tvanywhere?platforms=android&access_token=" + token,
                shadowOf(tvAnywhere).getLastLoadedUrl());

        // the bare purchase action opens the purchase activity as well
        AppRun.send("purchase", null);
        // Compared by identity, so the check fails if the same activity stays on top after
        // following.
        final Object before = session.top;
        session.follow();
        assertTrue(session.top != before && session.top instanceof ActivityPurchase);
    }

    @Test
    public void importPageOpensFromItsMenuItem() throws Exception {
        final Session session = Session.start(mBackend.server());
        session.logIn("+79160001105");
        // the side menu's row, once laid out
        final RecyclerView menu = session.top.findViewById(R.id.menuItems);
        // The row shows up only after the menu is laid out with its items, so each poll lays the
        // menu out again before searching.
        MainLooper.await(() -> {
            AppRun.layout(menu);
            return Session.withText(menu, "Перенос покупок") != null;
        });
        Session.click(Session.withText(menu, "Перенос покупок"));

        final FragmentImportPurchases importing = session.awaitPage(FragmentImportPurchases.class);
        final WebView migration = importing.getView().findViewById(R.id.web_view);
        MainLooper.await(() -> shadowOf(migration).getLastLoadedUrl() != null);
        // The import URL has no platforms parameter, only the token.
        assertEquals(mBackend.server().baseUrl() + "web/import_purchases?access_token=" + PreferenceUtil.getString("access_token"),
                shadowOf(migration).getLastLoadedUrl());
    }
}
