/*
 * String-preference command that turns loosely typed input into an http URL before the parent
 * stores it; empty input still resets to the default.
 */
package com.talnemex.tools.dev.console.commands;

import android.text.TextUtils;

import com.talnemex.tools.preferences.StringPreference;

public class SetUrl extends SetStringPreference {
    public SetUrl(StringPreference preference) {
        this(preference, null);
    }

    protected static String checkRawUrlString(String arguments) {
        final String url;
        if (TextUtils.isEmpty(arguments)) {
            url = "";
        } else if (arguments.startsWith("http")) {
            url = arguments;
        } else {
            final int pos = arguments.indexOf("//");
            if (pos < 0) {
                url = "http://" + arguments;
            } else {
                url = "http:" + arguments.substring(pos);
            }
        }
        return url;
    }

    @Override
    public void run(String arguments) {
        // An empty result makes the parent reset the preference instead of storing "".
        super.run(checkRawUrlString(arguments));
    }

    public SetUrl(StringPreference preference, String description) {
        super(preference, description);
    }
}
