/*
 * Sends "banner_action" local broadcasts carrying a BannerAction built from a title, a resource
 * kind and its data. It checks the broadcast the app emits in response, recorded by AppRun.record
 * for the actions each test names. tap clears the record first, so each check sees only what that
 * tap produced. A url in the app's own scheme is checked separately: it leaves as an ACTION_VIEW
 * activity start rather than a broadcast.
 */
package com.talnemex.tv5.cattani.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.data.BannerAction;
import com.talnemex.tv5.cattani.fragments.FragmentSeries;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.torbedor.backend.BackendServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A banner's "banner_action" opens its page: web page, series, plan, collection or player. */
@RunWith(RobolectricTestRunner.class)
public class BannerActionRecieverTest {

    /**
     * The backend replacement whose baseUrl builds the web page address.
     */
    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();
    /**
     * Set by each test through AppRun.record before any tap, and emptied by tap.
     */
    private List<Intent> mBroadcasts;

    @Before
    public void setUp() throws Exception {
        // The app is launched before each test so the banner broadcast has a running app to
        // receive it.
        AppRun.launch();
    }

    /**
     * For example, tap("plan", "plan-cinema", "action_plan_details") returns the recorded plan
     * broadcast.
     */
    private Intent tap(String resource, String data, String opens) throws InterruptedException {
        mBroadcasts.clear();
        TvLocalBroadcastManager.getInstance().sendBroadcast(
                new Intent("banner_action").putExtra("action", BannerAction.newInstance("Баннер", resource, data)));
        return AppRun.lastBroadcast(mBroadcasts, opens);
    }

    @Test
    public void aSeriesBannerOpensTheSeriesPage() throws Exception {
        mBroadcasts = AppRun.record("action_show_series");
        assertEquals("sr-1", tap("series", "sr-1", "action_show_series").getStringExtra("id"));
        // The recorded broadcast is acted on, and the series page it opens must carry the same id.
        AppRun.next();
        assertEquals("sr-1", AppRun.shown(FragmentSeries.class).getArguments().getString("id"));
    }

    @Test
    public void eachKindOfActionHasItsPage() throws Exception {
        mBroadcasts = AppRun.record("action_plan_details", "action_show_collection", "fr_tag_player_with_details", "web_view");
        // A plan banner's data travels as "group_id", while the collection and series banners use
        // "id".
        assertEquals("plan-cinema", tap("plan", "plan-cinema", "action_plan_details").getStringExtra("group_id"));
        assertEquals("col-editors", tap("collection", "col-editors", "action_show_collection").getStringExtra("id"));
        // A movie banner opens the player, carrying both the type and the id.
        final Intent movie = tap("movie", "mv-2", "fr_tag_player_with_details");
        assertEquals("movie", movie.getStringExtra("type"));
        assertEquals("mv-2", movie.getStringExtra("id"));
        // A web address not in the app's scheme stays in-app as a web_view broadcast with the
        // address unchanged.
        assertEquals(mBackend.server().baseUrl() + "web/faq", tap("url", mBackend.server().baseUrl() + "web/faq", "web_view").getStringExtra("url"));

        // a link of the app's own scheme goes out as a link to view, which the deeplink activity takes
        TvLocalBroadcastManager.getInstance().sendBroadcast(
                new Intent("banner_action").putExtra("action", BannerAction.newInstance("", "url", "tv5://movie/mv-3")));
        MainLooper.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        final Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tv5://movie/mv-3", view.getDataString());
    }
}
