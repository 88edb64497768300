/*
 * URL command that derives the stored address from the preference's default by putting the
 * argument and a "-" right after the first "//"; with no argument it restores the default.
 */
package com.talnemex.tools.dev.console.commands;

import android.text.TextUtils;

import java.util.regex.Matcher;

import com.talnemex.tools.preferences.StringPreference;

public class SetUrlPrefix extends SetUrl {
    public static final String SCHEME_END = "//";
    public static final String PREFIX_SPLITTER = "-";


    public SetUrlPrefix(StringPreference preference) {
        this(preference, null);
    }

    @Override
    public void run(String arguments) {
        // Always starts from the default, so prefixes never stack on a previously stored value.
        String url = mPreference.getDefault();
        if (TextUtils.isEmpty(arguments)) {
            // Passes the default through SetUrl, which normalises it like any other input.
            super.run(url);
        } else {
            super.run(url.replaceFirst(SCHEME_END, Matcher.quoteReplacement(SCHEME_END + arguments + PREFIX_SPLITTER)));
        }
    }

    public SetUrlPrefix(StringPreference preference, String description) {
        super(preference, description);
    }
}
