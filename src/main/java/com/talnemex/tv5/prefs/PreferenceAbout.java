/*
 * Settings entry whose summary shows the app's version name and code. Tapping it opens
 * ActivityAbout instead of showing a dialog.
 */
package com.talnemex.tv5.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.talnemex.tv5.R;
import com.talnemex.tv5.activity.base.ActivityAbout;
import com.talnemex.utils.Util;

import java.util.Locale;

public class PreferenceAbout extends DialogPreference {
    private static final String TAG = "PreferenceAbout";


    public PreferenceAbout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Called from both constructors. The version format gets two arguments in order: the version
     * name, then the version code already turned into a string.
     */
    protected void initialize() {
        Resources resources = getContext().getResources();
        String fmt = resources.getString(R.string.version);
        setSummary(String.format(Locale.US, fmt, Util.getVersionName(getContext()), String.valueOf(Util.getVersionCode(getContext()))));
    }

    @Override
    protected void showDialog(Bundle state) {
        final Intent intent = new Intent(getContext(), ActivityAbout.class);
        getContext().startActivity(intent);
    }

    public PreferenceAbout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
}
