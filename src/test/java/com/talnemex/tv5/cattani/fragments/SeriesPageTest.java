/*
 * Drives the series page under Robolectric against the backend replacement held by the JUnit rule.
 * Each test starts the app, signs in by quick login, reports a watch position over HTTP the way
 * the player does, then opens a series link. shownEpisodes walks from the series page through the
 * season pager's child fragments to the season page on screen. It returns null until that page's
 * grid has rows, so the tests poll it with MainLooper.await. tearDown clears the sign-in singleton
 * after every test.
 */
package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.talnemex.MainLooper;
import com.talnemex.tv5.R;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.cattani.data.Season;
import com.torbedor.backend.BackendServerRule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The series page as a signed-in user reaches it by its link: description, seasons in the pager
 * (the season of the last watched episode chosen), episodes of that season with their watch
 * progress, and an episode played.
 */
@RunWith(RobolectricTestRunner.class)
public class SeriesPageTest {

    /**
     * The backend replacement that the tests configure through server() and sign in against.
     */
    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @After
    public void tearDown() {
        // the sign-in is kept in memory too, and the next tests talk to another server
        UserAuthProvider.getInstance().clear();
    }

    @Test
    public void seriesPageShowsTheSeasonOfTheLastWatchedEpisodeWithProgressAndPlaysAnEpisode() throws Exception {
        // Set before start and signIn, because signIn takes the quick auto-login path.
        mBackend.server().setNetworkMsisdnForTests("+79161234567");
        AppRun.start();
        signIn();
        // 1_410_000 of 2_820_000 ms is exactly half, so the first episode's bar is expected at 50.
        // The episode belongs to season ss-1-2, which is why that season is expected to be chosen.
        watch("episodes", "ep-1-2-1", 1_410_000, 2_820_000);

        final FragmentActivity details = AppRun.openLink("serial/sr-1");
        final Fragment page = AppRun.page(details);
        assertTrue(page instanceof FragmentSeries);
        // The pager and the grid fill in after the page's data arrives, so the test waits for them
        // before reading any view.
        MainLooper.await(() -> shownEpisodes(details) != null);
        final TextView description = page.getView().findViewById(R.id.description);
        assertTrue(description.getText().toString().startsWith("Будни районного отделения"));

        final FragmentSeason season = shownEpisodes(details);
        // The link names only the series, so the chosen season comes from the last watched
        // episode.
        assertEquals("ss-1-2", season.getArguments().<Season>getParcelable("season").getId());
        final GridView episodes = season.getView().findViewById(R.id.list);
        // Rows and progress can appear at different times, so the wait needs at least two rows and
        // a visible bar on the first.
        MainLooper.await(() -> episodes.getChildCount() >= 2 && progressOf(episodes, 0).getVisibility() == View.VISIBLE);
        assertEquals(50, progressOf(episodes, 0).getProgress());
        // The second episode was never watched, so its bar is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, progressOf(episodes, 1).getVisibility());

        // Position 1 and id 1 are the second row, the one the player intent must name as
        // "selected".
        episodes.performItemClick(episodes.getChildAt(1), 1, 1);
        // Either the player starts directly or the age dialog shows first, depending on the
        // episode's age; both outcomes are accepted here.
        AppRun.await(() -> AppRun.application().peekNextStartedActivity() != null || ageCheck(details) != null);
        if (ageCheck(details) != null) {
            // a 16+ episode: the user confirms the age once
            ((AlertDialog) ageCheck(details).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.await(() -> AppRun.application().peekNextStartedActivity() != null);
        }
        final Intent player = AppRun.application().getNextStartedActivity();
        assertEquals("fr_tag_player_with_details", player.getAction());
        assertEquals(1, player.getIntExtra("selected", -1));
    }

    @Test
    public void seasonOfTheLinkWinsOverTheLastWatched() throws Exception {
        mBackend.server().setNetworkMsisdnForTests("+79161234567");
        AppRun.start();
        signIn();
        // 60_000 ms is still a position in ss-1-2, so the link's ss-1-1 can only be shown if the
        // link's season takes priority.
        watch("episodes", "ep-1-2-1", 60_000, 2_820_000);

        final FragmentActivity details = AppRun.openLink("serial/sr-1/ss-1-1");
        MainLooper.await(() -> shownEpisodes(details) != null);
        assertEquals("ss-1-1", shownEpisodes(details).getArguments().<Season>getParcelable("season").getId());
    }

    private static DialogFragment ageCheck(FragmentActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("adults_dialog");
    }

    private static ProgressBar progressOf(GridView episodes, int position) {
        return episodes.getChildAt(position).findViewById(R.id.progress);
    }

    /** The season page on screen once its episodes are laid out, else null. */
    static FragmentSeason shownEpisodes(FragmentActivity details) {
        // Laid out on each poll, because a GridView only has child views for rows it has laid out.
        AppRun.layout(details);
        final Fragment series = AppRun.page(details);
        for (Fragment child : series.getChildFragmentManager().getFragments()) {
            if (child instanceof FragmentSeasonsPager && child.getView() != null) {
                final ViewPager pager = child.getView().findViewById(R.id.pager);
                // A missing adapter or a hidden container means the seasons are not bound yet, so
                // it returns null and the caller keeps polling.
                if (pager.getAdapter() == null || child.getView().findViewById(R.id.pager_container).getVisibility() != View.VISIBLE) {
                    return null;
                }
                for (Fragment season : child.getChildFragmentManager().getFragments()) {
                    // The pager keeps neighbouring season pages created too. The user-visible hint
                    // picks its current page, and the row count makes sure the episodes are
                    // actually shown.
                    if (season instanceof FragmentSeason && season.getUserVisibleHint() && season.getView() != null
                            && ((GridView) season.getView().findViewById(R.id.list)).getChildCount() > 0) {
                        return (FragmentSeason) season;
                    }
                }
            }
        }
        return null;
    }

    /** Signs in as the app does on a phone on the operator's network (quick login). */
    static void signIn() throws InterruptedException {
        // Stays null until the subscriber fires, so the wait can tell "no answer yet" apart from a
        // false result.
        final AtomicReference<Boolean> signedIn = new AtomicReference<>();
        UserAuthProvider.getInstance().quickAutoLogin().subscribe(signedIn::set);
        MainLooper.await(() -> signedIn.get() != null);
        assertTrue(signedIn.get());
    }

    /** Plays as the player does: the stream of the content, then its heartbeat at the given position. */
    static void watch(String type, String id, long positionMs, long durationMs) throws Exception {
        // The access token of the signed-in user authorizes both requests as a Bearer header.
        final String token = UserAuthProvider.getInstance().getAccessToken();
        final JSONObject stream = new JSONObject(get("http://127.0.0.1:18080/v1/" + type + "/" + id + "/stream", token));
        // The heartbeat href is taken from the stream response and already carries a query, so the
        // watch parameters are appended with '&'.
        final String heartbeat = stream.getJSONObject("meta").getJSONObject("services").getJSONObject("heartbeat").getString("href");
        get(heartbeat + "&action=watch&timestamp=" + positionMs + "&duration=" + durationMs, token);
    }

    private static String get(String url, String token) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        // For statuses of 400 and above the error stream is read, so the body comes back instead
        // of getInputStream throwing.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
