/*
 * Checks the UTC formatting of one instant and the parsing of several zone forms of it, with null
 * for null or unknown text.
 */
package com.talnemex.libcommonutils.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Date;

public class DateFormatHelperTest {

    private static final long INSTANT = 1588357800000L; // 2020-05-01T18:30:00Z

    @Test
    public void formatsInUtcAndReadsItBack() {
        // The output has seconds, no fraction, and the offset written as +0000.
        assertEquals("2020-05-01T18:30:00+0000", DateFormatHelper.formatDateString(INSTANT));
        assertEquals(INSTANT, DateFormatHelper.parseDateString("2020-05-01T18:30:00+0000").getTime());
    }

    @Test
    public void readsTheOtherZoneFormsOfTheSameInstant() {
        final Date expected = new Date(INSTANT);
        assertEquals(expected, DateFormatHelper.parseDateString("2020-05-01T18:30:00Z"));
        // 21:30 at +03:00 is 18:30 in UTC.
        assertEquals(expected, DateFormatHelper.parseDateString("2020-05-01T21:30:00+03:00"));
        // Surrounding spaces are trimmed and the .250 fraction is dropped, since the expected date
        // has none.
        assertEquals(expected, DateFormatHelper.parseDateString(" 2020-05-01T18:30:00.250Z "));
    }

    @Test
    public void textInNoKnownFormGivesNull() {
        assertNull(DateFormatHelper.parseDateString(null));
        assertNull(DateFormatHelper.parseDateString("01.05.2020 18:30"));
    }
}
