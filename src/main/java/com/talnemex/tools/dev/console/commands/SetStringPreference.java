/*
 * Command that stores its console argument text in a string preference, or resets the preference
 * to its default when no argument was given, then toasts the description with the value read back.
 */
package com.talnemex.tools.dev.console.commands;

import android.text.TextUtils;

import com.talnemex.tools.dev.SimpleToast;
import com.talnemex.tools.preferences.StringPreference;

public class SetStringPreference implements Command {
    /**
     * Protected so subclasses can read the default before delegating to run.
     */
    protected final StringPreference mPreference;
    private final String mDescription;

    public SetStringPreference(StringPreference preference) {
        this(preference, null);
    }

    @Override
    public void run(String arguments) {
        // isEmpty is true for both null and "", so a bare "#name" restores the default.
        if (TextUtils.isEmpty(arguments)) {
            mPreference.resetDefault();
        } else {
            mPreference.setValue(arguments);
        }
        // The value is read back after the write, so the toast shows what was stored; a null
        // description prints as "null: value".
        SimpleToast.show(mDescription + ": " + mPreference.getValue());
    }

    public SetStringPreference(StringPreference preference, String description) {
        mPreference = preference;
        mDescription = description;
    }
}
