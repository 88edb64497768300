/*
 * Raises the Google Analytics logger to verbose, sends events through libcommonutils.Analytics and
 * parses the "GAv4" log back into field maps to find a hit of a given type. The keys are
 * Measurement Protocol parameters: &t for the hit type, &ea, &ec, &el and &ev for event action,
 * category, label and value, and &cd for the screen name.
 */
package com.talnemex.googleanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.talnemex.TestApplication;
import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libcommonutils.Analytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Google Analytics library as started from the manifest: the events of libcommonutils.Analytics
 * reach its trackers. The hits are read back from the analytics log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LibraryInitTest {

    @Before
    public void setUp() {
        // The hits are only read back from the log, so the level is set before any test sends.
        GoogleAnalytics.getInstance(ApplicationBase.getInstance()).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
    }

    /**
     * The hits sent since the test began; the trackers log each one as "hit: {key=value, ...}".
     */
    private static List<Map<String, String>> sentHits() {
        // Runs what was posted to the main thread first, so hits sent from there are logged before
        // the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        final List<Map<String, String>> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            // Takes the text between the first '{' and the last '}' of the message.
            final String fields = item.msg.substring(item.msg.indexOf('{') + 1, item.msg.lastIndexOf('}'));
            final Map<String, String> hit = new HashMap<>();
            // Fields are split on ", ", so the parsing holds only for values without a comma
            // followed by a space, as in these tests.
            for (String field : fields.split(", ")) {
                final int eq = field.indexOf('=');
                // Splits at the first '=', so a value may itself contain '='.
                hit.put(field.substring(0, eq), field.substring(eq + 1));
            }
            hits.add(hit);
        }
        return hits;
    }

    private static Map<String, String> hitOfType(String type, String key, String value) {
        for (Map<String, String> hit : sentHits()) {
            if (type.equals(hit.get("&t")) && value.equals(hit.get(key))) {
                return hit;
            }
        }
        // The message lists every hit from a fresh read, to show what was sent instead.
        throw new AssertionError("no " + type + " hit with " + key + "=" + value + " in " + sentHits());
    }

    @Test
    public void actionsViewsAndTimingsBecomeHits() {
        Analytics.sendAction("Player", "playback/start", "Film", 42L);
        Analytics.sendView("profile/users");
        Analytics.sendTiming("startup", 1200L, "config", "cold");

        final Map<String, String> event = hitOfType("event", "&ea", "playback/start");
        assertEquals("Player", event.get("&ec"));
        assertEquals("Film", event.get("&el"));
        assertEquals("42", event.get("&ev"));
        hitOfType("screenview", "&cd", "profile/users");
        final Map<String, String> timing = hitOfType("timing", "&utv", "config");
        assertEquals("startup", timing.get("&utc"));
        assertEquals("1200", timing.get("&utt"));
        assertEquals("UA-00000000-0", timing.get("&tid"));
    }

    @Test
    public void customFieldsStayOnTheHitsAfterLogin() {
        final Bundle fields = new Bundle();
        // Custom dimension 1 gets the placeholder, and the hit carries the client id in its place:
        // &cd1 equals &cid and is not empty.
        fields.putString("1", "%GA_CLIENT_ID%");
        Analytics.setCustomFields(fields);
        Analytics.setUserId("user-7");
        Analytics.sendAction("auth", "login", "after-login", 0L);

        final Map<String, String> event = hitOfType("event", "&el", "after-login");
        assertEquals("user-7", event.get("&uid"));
        assertEquals(event.get("&cid"), event.get("&cd1"));
        assertFalse(event.get("&cd1").isEmpty());
    }

    @Test
    public void aPromoClickIsAnEventWithThePromotion() {
        // The promotion goes out with an event labelled by the last argument; the hit carries the
        // click action, the given id and position, and a name field.
        Analytics.sendPromo("banner-3", "Premiere", "url", "top_banners_slot", true, "banner", "opened", "promo-click");

        final Map<String, String> event = hitOfType("event", "&el", "promo-click");
        assertEquals("click", event.get("&promoa"));
        assertEquals("banner-3", event.get("&promo1id"));
        assertEquals("top_banners_slot", event.get("&promo1ps"));
        assertTrue(event.containsKey("&promo1nm"));
    }
}
