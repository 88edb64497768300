/*
 * Forwards every log level to Crashlytics' log as a single line: a level prefix, the tag, a colon
 * separator and the message. The object registers itself as its own events listener.
 */
package com.talnemex.libtvcrashlytics;

import com.crashlytics.android.Crashlytics;
import com.talnemex.utils.log.ILogEventsListener;
import com.talnemex.utils.log.ILogger;

public class CrashlyticsLogger implements ILogEventsListener, ILogger {
    private static final String DIVIDER = ": ";
    private static final String LEVEL_V = "V/ ";
    private static final String LEVEL_D = "D/ ";
    private static final String LEVEL_I = "I/ ";
    private static final String LEVEL_W = "W/ ";
    private static final String LEVEL_E = "E/ ";

    @Override
    public void v(String tag, String message) {
        log(LEVEL_V, tag, message);
    }

    @Override
    public void d(String tag, String message) {
        log(LEVEL_D, tag, message);
    }

    @Override
    public void i(String tag, String message) {
        log(LEVEL_I, tag, message);
    }

    @Override
    public void w(String tag, String message) {
        log(LEVEL_W, tag, message);
    }

    @Override
    public void e(String tag, String message) {
        log(LEVEL_E, tag, message);
    }

    @Override
    public ILogEventsListener getEventsListener() {
        // The same object serves as both the logger and its events listener.
        return this;
    }

    private void log(final String level, String tag, final String msg) {
        // Example: w("Net", "timeout") records the line "W/ Net: timeout".
        Crashlytics.log(level + tag + DIVIDER + msg);
    }
}
