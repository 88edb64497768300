/*
 * Opens a series through DeeplinkStartActivity with a tv5 link and waits until FirebaseAppIndex
 * holds an entry under the series' https link, then checks its name. It finishes that page and
 * opens the same https link through HttpStartActivity. It expects a second FragmentSeries for the
 * same id.
 */
package com.talnemex.tv5.cattani.utils;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.talnemex.MainLooper;
import com.talnemex.tv5.activity.DeeplinkStartActivity;
import com.talnemex.tv5.activity.HttpStartActivity;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.fragments.FragmentSeries;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A content page the user views is indexed (App Indexing replacement) with its deeplink, which opens that page again. */
@RunWith(RobolectricTestRunner.class)
public class AppIndexingBehaviorTest {

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    @Test
    public void aViewedSeriesIsIndexedWithALinkThatOpensTheSeriesPage() throws Exception {
        AppRun.launch();
        Robolectric.buildActivity(DeeplinkStartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tv5://serial/sr-1"))).setup();
        // The deeplink activity hands over to another activity, so AppRun.next is called before
        // the page is looked for.
        AppRun.next();
        final FragmentSeries viewed = AppRun.shown(FragmentSeries.class);

        final String link = "https://localhost/serial/sr-1";
        // Indexing happens after the page shows, so the map is polled instead of checked once.
        MainLooper.await(() -> FirebaseAppIndex.getInstance().getIndexed().containsKey(link));
        assertEquals("Сериал Участок у реки", FirebaseAppIndex.getInstance().getIndexed().get(link).getName());

        // the page left, then its link chosen in a search result
        viewed.getActivity().finish();
        Robolectric.buildActivity(HttpStartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // The filter skips the first page instance, so a match has to be a newly opened page for
        // "sr-1".
        assertEquals("sr-1", AppRun.shown(FragmentSeries.class, page -> page != viewed).getArguments().getString("id"));
    }
}
