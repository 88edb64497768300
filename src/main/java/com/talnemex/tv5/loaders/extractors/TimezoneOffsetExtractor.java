/*
 * Gives the default time zone's current UTC offset in seconds, counting daylight saving; an offset
 * of 7200000 ms becomes "7200".
 */
package com.talnemex.tv5.loaders.extractors;

import android.os.Bundle;

import java.util.TimeZone;

public class TimezoneOffsetExtractor implements ParamExtractor {
    public static final int MS_IN_SEC = 1000;

    @Override
    public String extract(Bundle data) {
        final int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        return String.valueOf(offset / MS_IN_SEC);
    }
}
