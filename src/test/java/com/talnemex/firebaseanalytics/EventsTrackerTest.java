/*
 * Checks how category text maps to event names: it is trimmed, spaces and hyphens become
 * underscores, it is cut to 40 characters, and empty or null input gives null.
 */
package com.talnemex.firebaseanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EventsTrackerTest {

    @Test
    public void categoriesBecomeValidEventNames() {
        assertEquals("auth", EventsTracker.Companion.eventName("auth"));
        assertEquals("Open_Menu", EventsTracker.Companion.eventName("Open Menu"));
        assertEquals("In_app_Subscription", EventsTracker.Companion.eventName(" In-app Subscription "));
        // The 46-character input comes back cut to 40.
        assertEquals(40, EventsTracker.Companion.eventName("a_category_name_that_is_much_longer_than_forty").length());
        assertNull(EventsTracker.Companion.eventName(""));
        assertNull(EventsTracker.Companion.eventName(null));
    }
}
