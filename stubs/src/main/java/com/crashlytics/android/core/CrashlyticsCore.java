// Stand-in for CrashlyticsCore: keeps the log lines (the last MAX_LOG_LINES) and the string keys in
// memory and writes them to the platform log. A disabled core keeps nothing.
package com.crashlytics.android.core;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CrashlyticsCore {

    public static final int MAX_LOG_LINES = 1000;

    private static final String TAG = "Crashlytics";

    private final boolean mDisabled;
    private final Deque<String> mLog = new ArrayDeque<>();
    private final Map<String, String> mKeys = new LinkedHashMap<>();

    private CrashlyticsCore(boolean disabled) {
        mDisabled = disabled;
    }

    public synchronized void log(String message) {
        if (mDisabled) {
            return;
        }
        // Unlike the real CrashlyticsCore, whose log(String) only adds the line to the next crash
        // report, this stub also echoes every line to logcat.
        Log.d(TAG, message);
        mLog.addLast(message);
        if (mLog.size() > MAX_LOG_LINES) {
            mLog.removeFirst();
        }
    }

    public synchronized void setString(String key, String value) {
        if (mDisabled) {
            return;
        }
        Log.d(TAG, key + " = " + value);
        mKeys.put(key, value);
    }

    public synchronized List<String> getLog() {
        return new ArrayList<>(mLog);
    }

    public synchronized Map<String, String> getKeys() {
        return new LinkedHashMap<>(mKeys);
    }

    public static class Builder {
        private boolean mDisabled;

        public Builder disabled(boolean disabled) {
            mDisabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }
}
