/*
 * Each test opens a link by building DeeplinkStartActivity, HttpStartActivity or
 * CalendarStartActivity with the link's intent, then reads the result through AppRun. That result
 * is either the next started activity and the fragment it shows, or local broadcasts recorded by
 * action. mBroadcasts is filled by AppRun.record after AppRun.launch, so only broadcasts sent
 * after recording began are seen. route clears the list before each link, so lastBroadcast waits
 * for that link's own broadcast.
 */
package com.talnemex.tv5.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.actions.ShowPage;
import com.talnemex.tv5.cattani.fragments.FragmentSeries;
import com.talnemex.tv5.mts.fragment.FragmentPageWithPlayer;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Links opened from outside the app (its scheme, its web links, calendar reminders) become the
 * broadcast of their route in tv5/mts/ApplicationInit, and each launch is reported to analytics; a
 * link that starts the app, with no screen of it open, opens its page.
 */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkStartActivityTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();
    private List<Intent> mBroadcasts;

    private static void open(String link) {
        // setup carries the activity through its lifecycle, and the link is handled during that.
        Robolectric.buildActivity(DeeplinkStartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    }

    @Test
    public void aPlayLinkOpensThePlayerAndIsReported() throws Exception {
        AppRun.launch();
        // Recording begins after launch, so the analytics broadcasts checked below come from
        // opening the link.
        mBroadcasts = AppRun.record(Analytics.ACTION_EVENT);
        open("tv5://movie/mv-1/play");

        // The play link makes the app start an activity; next builds it, and shown waits until the
        // player page is shown.
        AppRun.next();
        final Bundle args = AppRun.shown(FragmentPageWithPlayer.class).getArguments();
        assertEquals("mv-1", args.getString("id"));
        assertEquals("movie", args.getString("type"));
        assertTrue(args.getBoolean("force_start"));

        // Picks the first recorded analytics event whose category is "deeplink"; get fails with
        // NoSuchElementException if none was sent.
        final Intent report = mBroadcasts.stream()
                .filter(i -> "deeplink".equals(i.getStringExtra(Analytics.EXTRA_CATEGORY))).findFirst().get();
        assertEquals("opened", report.getStringExtra(Analytics.EXTRA_ACTION));
        assertEquals("tv5://movie/mv-1/play", report.getStringExtra(Analytics.EXTRA_LABEL));
    }

    @Test
    public void aLinkWithNoScreenOpenOpensItsPage() throws Exception {
        // No launch precedes this, so no screen is open and the link itself starts the activity
        // showing the series page.
        open("tv5://serial/sr-3");
        AppRun.next();
        assertEquals("sr-3", AppRun.shown(FragmentSeries.class).getArguments().getString("id"));
    }

    private Bundle route(String link, String action) throws InterruptedException {
        // Clearing first drops the broadcasts of earlier links, so lastBroadcast waits for one
        // caused by this link.
        mBroadcasts.clear();
        open(link);
        return AppRun.lastBroadcast(mBroadcasts, action).getExtras();
    }

    @Test
    public void routesAndTheirExtras() throws Exception {
        AppRun.launch();
        mBroadcasts = AppRun.record("load_main_page", "load_page_by_id", "fr_tag_player_with_details", "action_show_series",
                "action_show_collection", "action_epg", "action_plan_details_action", ShowPage.PROFILE_ACTION, "segment_items");

        // Both the bare channels link and a pages link go to load_page_by_id, with the last path
        // segment as the id.
        assertEquals("channels", route("tv5://channels", "load_page_by_id").getString("id"));
        assertEquals("p-7", route("tv5://pages/p-7", "load_page_by_id").getString("id"));
        // The autoplay=true query sets force_start on the episode route; the channel link below
        // has no such query and leaves force_start false.
        final Bundle episode = route("tv5://serial/sr-1/s-2/ep-3?autoplay=true", "fr_tag_player_with_details");
        assertEquals("episode", episode.getString("type"));
        assertEquals("sr-1", episode.getString("serial_id"));
        assertEquals("s-2", episode.getString("season_id"));
        assertEquals("ep-3", episode.getString("id"));
        assertTrue(episode.getBoolean("force_start"));
        final Bundle channel = route("tv5://channel/ch-news", "fr_tag_player_with_details");
        assertEquals("channel", channel.getString("type"));
        assertFalse(channel.getBoolean("force_start"));
        assertEquals("s-2", route("tv5://serial/sr-1/s-2", "action_show_series").getString("season"));
        assertEquals("col-kids", route("tv5://kids/col-kids", "action_show_collection").getString("id"));
        assertEquals("col-1", route("tv5://epg/col-1", "action_epg").getString("collection_id"));
        assertEquals("plan-cinema", route("tv5://plan/plan-cinema", "action_plan_details_action").getString("id"));
        assertEquals("seg-1", route("tv5://segment/seg-1", "segment_items").getString("segment_id"));
        // Only checks that a broadcast is sent; an unknown path falls back to the main page
        // action.
        route("tv5://profile", ShowPage.PROFILE_ACTION);
        route("tv5://unknown/path", "load_main_page");
    }

    @Test
    public void webLinksAndCalendarRemindersTakeTheSameRoutes() throws Exception {
        AppRun.launch();
        mBroadcasts = AppRun.record("action_show_collection", "action_show_series");

        // A web link whose path starts with /series becomes the collection action, not the series
        // one.
        Robolectric.buildActivity(HttpStartActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/series/col-editors"))).setup();
        assertEquals("col-editors", AppRun.lastBroadcast(mBroadcasts, "action_show_collection").getStringExtra("id"));

        // The calendar reminder's customAppUri extra is routed like a scheme link opened directly.
        Robolectric.buildActivity(CalendarStartActivity.class,
                new Intent("android.provider.calendar.action.HANDLE_CUSTOM_EVENT").putExtra("customAppUri", "tv5://serial/sr-2")).setup();
        assertEquals("sr-2", AppRun.lastBroadcast(mBroadcasts, "action_show_series").getStringExtra("id"));
    }
}
