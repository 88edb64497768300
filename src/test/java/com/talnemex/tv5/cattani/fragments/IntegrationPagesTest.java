package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.activity.ActivityPurchase;
import com.talnemex.utils.PreferenceUtil;
import com.torbedor.backend.BackendServerRule;

import org.junit.After;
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

    @After
    public void tearDown() {
        // the next test's app starts signed out, as its backend knows no one
        AppRun.signOut();
    }

    @Test
    public void integrationPageOpensTheConfigAddressWithTheToken() throws Exception {
        final Session session = Session.start(mBackend.server());
        session.logIn("+79160001105");
        final String token = PreferenceUtil.getString("access_token");

        AppRun.send("action_integration", null);
        final FragmentIntegration integration = session.awaitPage(FragmentIntegration.class);
        assertTrue(session.top instanceof ActivityPurchase);
        final WebView tvAnywhere = integration.getView().findViewById(R.id.web_view);
        MainLooper.await(() -> shadowOf(tvAnywhere).getLastLoadedUrl() != null);
        assertEquals(mBackend.server().baseUrl() + "web/tvanywhere?platforms=android&access_token=" + token,
                shadowOf(tvAnywhere).getLastLoadedUrl());

        // the bare purchase action opens the purchase activity as well
        AppRun.send("purchase", null);
        final Object before = session.top;
        session.follow();
        assertTrue(session.top != before && session.top instanceof ActivityPurchase);
    }

    @Test
    public void importPageOpensFromItsMenuItem() throws Exception {
        final Session session = Session.start(mBackend.server());
        session.logIn("+79160001105");
        MainLooper.await(() -> menuItem(session.top, "Перенос покупок") != null);
        menuItem(session.top, "Перенос покупок").performClick();

        final FragmentImportPurchases importing = session.awaitPage(FragmentImportPurchases.class);
        final WebView migration = importing.getView().findViewById(R.id.web_view);
        MainLooper.await(() -> shadowOf(migration).getLastLoadedUrl() != null);
        assertEquals(mBackend.server().baseUrl() + "web/import_purchases?access_token=" + PreferenceUtil.getString("access_token"),
                shadowOf(migration).getLastLoadedUrl());
    }

    /** The side menu's row with the text, once laid out. */
    private static View menuItem(Activity activity, String text) {
        final RecyclerView menu = activity.findViewById(R.id.menuItems);
        if (menu == null) {
            return null;
        }
        AppRun.layout(menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            final TextView name = menu.getChildAt(i).findViewById(R.id.text);
            if (text.contentEquals(name.getText())) {
                return menu.getChildAt(i);
            }
        }
        return null;
    }
}
