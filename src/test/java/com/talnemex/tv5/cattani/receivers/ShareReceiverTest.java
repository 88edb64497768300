/*
 * Drives the share action end to end under Robolectric: setUp starts the app, registers a mail
 * activity that accepts plain-text ACTION_SEND, and broadcasts that set-top boxes are available.
 * share() broadcasts the item, waits for a new dialog and finds the GridView in it. It then clicks
 * every chooser entry and collects the EXTRA_TEXT of each activity started. Each test compares
 * that set with the item's web page URL on the backend rule's server and its tv5 deeplink.
 */
package com.talnemex.tv5.cattani.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.torbedor.backend.BackendServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

/**
 * "action_share" shows the chooser of the apps that take shared text: they get the item's web
 * page, while the app's own "send to the set-top box" target (on once boxes are found) gets its
 * deeplink.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareReceiverTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Before
    public void setUp() throws Exception {
        AppRun.launch();
        final ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // The shadow package manager resolves only activities it knows, so the component is added
        // before its intent filter is attached below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        // The filter matches ACTION_SEND with the DEFAULT category and text/plain, the way a
        // chooser query for shared text resolves apps.
        final IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, send);
        // Sent with the extra set to true before any share, so the chooser built later includes
        // the app's own set-top box target as well as the mail app.
        TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent("STBAvailable").putExtra("STBAvailable", true));
    }

    /** Shares the item and picks each app of the chooser in turn: the texts they are sent. */
    private static Set<String> share(String key, Parcelable item) throws Exception {
        // Remembered so the wait below can tell a newly shown chooser from a dialog left over from
        // an earlier step.
        final Dialog before = ShadowDialog.getLatestDialog();
        TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent("action_share").putExtra(key, item));
        MainLooper.await(() -> ShadowDialog.getLatestDialog() != before);
        final GridView grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        final Set<String> sent = new HashSet<>();
        // Each click has to start exactly one activity; a null from getNextStartedActivity would
        // fail at getAction. Texts go into a set, so two entries sending the same text count once
        // and order does not matter.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            grid.performItemClick(null, i, i);
            final Intent started = application.getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, started.getAction());
            sent.add(started.getStringExtra(Intent.EXTRA_TEXT));
        }
        return sent;
    }

    /**
     * Depth-first search of the view tree that returns the first GridView met, or null when there
     * is none.
     */
    private static GridView find(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final GridView grid = find(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    @Test
    public void aMovieIsSharedAsItsPageAndItsPlayLink() throws Exception {
        assertEquals(Set.of(mBackend.server().baseUrl() + "web/movies/mv-1", "tv5://movie/mv-1/play"),
                share(ShareReceiver.KEY_MOVIE, AppRun.item(27, "movie", "mv-1")));
    }

    @Test
    public void aSeriesLinkOpensItsPageWithoutPlaying() throws Exception {
        // The series link has no play suffix, unlike the movie one above.
        assertEquals(Set.of(mBackend.server().baseUrl() + "web/series/sr-1", "tv5://serial/sr-1"),
                share(ShareReceiver.KEY_SERIES, AppRun.item(26, "series", "sr-1")));
    }
}
