/*
 * Command that, on each run, writes the value fixed at construction into a preference and toasts
 * the stored message, ignoring the console arguments.
 */
package com.talnemex.tools.dev.console.commands;

import com.talnemex.tools.dev.SimpleToast;
import com.talnemex.tools.preferences.TvPreference;

public class SetPreferenceCommand<T> implements Command {
    private final TvPreference<T> mPreference;
    private final String mMessage;
    private T mValue;

    public SetPreferenceCommand(TvPreference<T> preference, T value) {
        // Leaves the message null; it is passed to SimpleToast.show unchanged.
        this(preference, value, null);
    }

    @Override
    public void run(String textArgs) {
        // The same value is written on every run, so repeating the command changes nothing
        // further.
        mPreference.setValue(mValue);
        SimpleToast.show(mMessage);
    }

    public SetPreferenceCommand(TvPreference<T> preference, T value, String message) {
        mPreference = preference;
        mValue = value;
        mMessage = message;
    }
}
