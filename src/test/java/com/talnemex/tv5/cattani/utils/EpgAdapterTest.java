package com.talnemex.tv5.cattani.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnemex.libcommonutils.time.DateFormatHelper;
import com.talnemex.tv5.data.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The TV guide row's rules: which programme is on air, and which programmes a row pages through. */
@RunWith(RobolectricTestRunner.class)
public class EpgAdapterTest {

    private static final long HOUR = 3600_000L;
    private static final long T0 = 1_800_000_000_000L;

    private static Event event(String id, int fromHour, int toHour) {
        return new Event(id, "1001", "p", id, "", "", new ArrayList<>(),
                DateFormatHelper.formatDateString(T0 + fromHour * HOUR), DateFormatHelper.formatDateString(T0 + toHour * HOUR));
    }

    @Test
    public void theProgrammeOnAirStartsAtItsStartAndEndsBeforeItsStop() {
        final List<Event> events = List.of(event("a", 0, 1), event("b", 1, 2), event("c", 2, 3));
        assertEquals(1, EpgAdapter.findCurrentItem(events, T0 + HOUR));
        assertEquals(2, EpgAdapter.findCurrentItem(events, T0 + 3 * HOUR - 1));
        // nothing on air: the row starts at its first page
        assertEquals(0, EpgAdapter.findCurrentItem(events, T0 + 3 * HOUR));
    }

    @Test
    public void rowPagesFromThePreviousProgrammeAndSkipsGapsAfterTheOneOnAir() {
        final Event gap = Event.createUnavailable(new Date(T0 + 3 * HOUR), new Date(T0 + 4 * HOUR), "1001");
        final List<Event> loaded = List.of(event("a", 0, 1), event("b", 1, 2), event("c", 2, 3), gap,
                event("d", 4, 5), event("e", 5, 6));
        final ArrayList<Event> pool = new ArrayList<>();

        assertFalse(EpgAdapter.setEventPool(T0 + HOUR + 1, pool, loaded, 2));
        assertEquals(List.of("a", "b", "c"), ids(pool));

        // a gap before the programme on air is not paged to; too few programmes after it: the row
        // asks for more
        assertTrue(EpgAdapter.setEventPool(T0 + 4 * HOUR, pool, loaded, 4));
        assertEquals(List.of("d", "e"), ids(pool));

        // a gap on air ends the row
        assertFalse(EpgAdapter.setEventPool(T0 + 3 * HOUR, pool, loaded, 4));
        assertEquals(List.of("c", "id_unavailable"), ids(pool));
    }

    private static List<String> ids(List<Event> events) {
        final List<String> out = new ArrayList<>();
        for (Event event : events) {
            out.add(event.getId());
        }
        return out;
    }
}
