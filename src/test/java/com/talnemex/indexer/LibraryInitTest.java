package com.talnemex.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.talnemex.TestApplication;
import com.talnemex.libcommonutils.index.ContentIndex;
import com.talnemex.utils.TvLocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The indexer library as started from the manifest: the content named by an
 * "if_analytics_content_indexing" broadcast is indexed under its web link and viewed under its app
 * link until other content (or none) is named.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LibraryInitTest {

    private static void view(ContentIndex content) {
        TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent("if_analytics_content_indexing").putExtra("item", content));
        // The receiver's work reaches the main thread, so that thread is idled before anything is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** This test's content now viewed (the stand-in's actions are kept for the whole test run). */
    private static List<String> viewed() {
        // Active actions stay across the tests of a run, so only this test's three ids are kept,
        // with duplicates folded.
        return FirebaseUserActions.getInstance().getActiveActions().stream().map(Action::getWebUrl)
                .filter(url -> url.endsWith("/mv-5") || url.endsWith("/sr-3") || url.endsWith("/ch-kids"))
                .distinct().collect(Collectors.toList());
    }

    @Test
    public void viewedContentIsIndexedUntilOtherContentIsViewed() {
        view(new ContentIndex("mv-5", "movie/mv-5", "Город из бумаги"));
        assertEquals("Город из бумаги", FirebaseAppIndex.getInstance().getIndexed().get("https://localhost/movie/mv-5").getName());
        assertEquals(List.of("https://localhost/movie/mv-5"), viewed());
        assertTrue(FirebaseUserActions.getInstance().getActiveActions().stream().anyMatch(a -> a.getUrl().endsWith("/tv5/movie/mv-5")));

        view(new ContentIndex("mv-5", "movie/mv-5", "Город из бумаги"));
        // Naming the same content again leaves a single viewed link.
        assertEquals(1, viewed().size());

        view(new ContentIndex("sr-3", "series/sr-3", "Большая стройка"));
        assertEquals(List.of("https://localhost/series/sr-3"), viewed());

        // Content with a null name is neither viewed nor indexed, and the earlier view ends.
        view(new ContentIndex("ch-kids", "channel/ch-kids", null));
        assertTrue(viewed().isEmpty());
        assertTrue(!FirebaseAppIndex.getInstance().getIndexed().containsKey("https://localhost/channel/ch-kids"));
    }
}
