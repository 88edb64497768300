// Stand-in for Google Analytics v4 Logger: how much the analytics stand-in writes to the platform
// log. At VERBOSE every sent hit is logged.
package com.google.android.gms.analytics;

import android.util.Log;

public class Logger {

    private static final String TAG = "GAv4";

    private int mLogLevel = LogLevel.WARNING;

    Logger() {
    }

    public void setLogLevel(int level) {
        mLogLevel = level;
    }

    void verbose(String message) {
        if (mLogLevel <= LogLevel.VERBOSE) {
            Log.v(TAG, message);
        }
    }

    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int WARNING = 2;
    }
}
