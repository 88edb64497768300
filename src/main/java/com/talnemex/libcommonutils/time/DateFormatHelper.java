package com.talnemex.libcommonutils.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date-time text of the server API: ISO 8601 with seconds and a zone offset, e.g.
 * "2020-05-01T18:30:00+0000" (written in UTC). Parsing also takes "Z", "+03:00" offsets and
 * fractional seconds.
 */
public final class DateFormatHelper {

    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static final ThreadLocal<SimpleDateFormat> FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            final SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
    };

    private DateFormatHelper() {
    }

    public static String formatDateString(final Date date) {
        return FORMAT.get().format(date);
    }

    public static String formatDateString(final long timeMillis) {
        return formatDateString(new Date(timeMillis));
    }

    /**
     * Null for null or text in no known form.
     */
    public static Date parseDateString(final String text) {
        if (text == null) {
            return null;
        }
        String normalized = text.trim().replaceFirst("\\.\\d+", "");
        if (normalized.endsWith("Z")) {
            normalized = normalized.substring(0, normalized.length() - 1) + "+0000";
        } else {
            normalized = normalized.replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
        }
        try {
            return FORMAT.get().parse(normalized);
        } catch (ParseException e) {
            return null;
        }
    }
}
