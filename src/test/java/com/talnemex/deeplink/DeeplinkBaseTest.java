/*
 * Registers five page patterns and a default action on one DeeplinkBase. Each route only appends
 * its name to a plain list passed as the router and keeps the args it got. Each test launches tv5
 * URIs and checks which route ran and what ended up in the args.
 */
package com.talnemex.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import com.talnemex.TestApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class DeeplinkBaseTest {

    private final DeeplinkBase<List<String>> mDeeplink = new DeeplinkBase<>();
    private final List<String> mRoutes = new ArrayList<>();
    private Bundle mArgs;

    /**
     * Builds a Kotlin Function2 that appends the name to the router it is given and keeps the
     * args, so mArgs holds those of the last route that ran.
     */
    private kotlin.jvm.functions.Function2<List<String>, Bundle, Unit> route(final String name) {
        return (router, args) -> {
            router.add(name);
            mArgs = args;
            return Unit.INSTANCE;
        };
    }

    @Before
    public void setUp() {
        // Two links share "pages/{id}": the one added first also names "key" as a required
        // argument, so the order of adding decides which one a URI with that query reaches.
        mDeeplink.addPage("movie/{id}", route("movie"))
                .addPage("movie/{id}/play", route("movie_play"))
                .addPage("serial/{serial_id}/{season_id}", route("season"))
                .addPage("pages/{id}", route("page_with_key"), "key")
                .addPage("pages/{id}", route("page"))
                .setDefaultAction(route("default"));
    }

    @Test
    public void namedSectionsFillTheArgs() {
        // Each {name} section puts the matching path section into the args under that name, as a
        // string.
        mDeeplink.launch(Uri.parse("tv5://serial/12/3"), mRoutes);
        assertEquals(List.of("season"), mRoutes);
        assertEquals("12", mArgs.getString("serial_id"));
        assertEquals("3", mArgs.getString("season_id"));
    }

    @Test
    public void sectionCountAndLiteralsMustMatch() {
        mDeeplink.launch(Uri.parse("tv5://movie/7/play"), mRoutes);
        // A trailing slash adds no section, so this still matches "movie/{id}"; "stop" in place of
        // the literal "play" matches no pattern and falls to the default action.
        mDeeplink.launch(Uri.parse("tv5://movie/7/"), mRoutes);
        mDeeplink.launch(Uri.parse("tv5://movie/7/stop"), mRoutes);
        assertEquals(List.of("movie_play", "movie", "default"), mRoutes);
        // The default action, the last route run, is handed empty args.
        assertTrue(mArgs.isEmpty());
    }

    @Test
    public void requiredArgumentPicksTheFirstMatchingLink() {
        mDeeplink.launch(Uri.parse("tv5://pages/9?key=a"), mRoutes);
        // Without the key query, the keyed link is skipped and the plain one added after it is
        // used.
        mDeeplink.launch(Uri.parse("tv5://pages/9"), mRoutes);
        assertEquals(List.of("page_with_key", "page"), mRoutes);
    }

    @Test
    public void autoplayBecomesForceStartAndExtrasAreMerged() {
        final Bundle extras = new Bundle();
        final Bundle inner = new Bundle();
        inner.putString("from", "push");
        extras.putBundle(DeeplinkBase.INTENT_EXTRAS, inner);
        // An autoplay value of TRUE in capitals still counts as true; the other query parameters
        // and the bundle under INTENT_EXTRAS land flat in the args.
        mDeeplink.launch(Uri.parse("tv5://movie/5?autoplay=TRUE&x=1"), extras, mRoutes);
        assertTrue(mArgs.getBoolean("force_start"));
        assertFalse(mArgs.containsKey("autoplay"));
        assertEquals("1", mArgs.getString("x"));
        assertEquals("push", mArgs.getString("from"));
    }
}
