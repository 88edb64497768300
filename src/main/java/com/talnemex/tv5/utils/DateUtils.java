package com.talnemex.tv5.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Date arithmetic for EPG and playback windows, and the text of a remaining time.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The start of the hour that holds the given time, e.g. 10:47:12.345 gives 10:00:00.000.
     */
    public static long getCurrentHour(long timeMillis) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Calendar days, so the wall-clock time stays the same across a daylight-saving change.
     */
    public static Date addDaysToDate(Date date, int days) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static Date addSecondsToDate(Date date, int seconds) {
        return new Date(date.getTime() + TimeUnit.SECONDS.toMillis(seconds));
    }

    /**
     * A duration in seconds as "H:MM:SS", e.g. 5400 gives "1:30:00"; a negative duration counts as
     * none left, "0:00:00".
     */
    public static String getTime(int seconds) {
        final int total = Math.max(0, seconds);
        return String.format(Locale.US, "%d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60);
    }
}
