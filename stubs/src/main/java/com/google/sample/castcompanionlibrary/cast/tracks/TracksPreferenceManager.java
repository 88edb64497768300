// Stand-in for the Cast Companion Library 1.x TracksPreferenceManager: the text track style for
// cast media, taken from the system caption settings when the captions feature is on.
package com.google.sample.castcompanionlibrary.cast.tracks;

import android.content.Context;

import com.google.android.gms.cast.TextTrackStyle;

public class TracksPreferenceManager {

    private final Context mContext;
    private final boolean mUseSystemSettings;

    public TracksPreferenceManager(Context context, boolean useSystemSettings) {
        mContext = context;
        mUseSystemSettings = useSystemSettings;
    }

    public TextTrackStyle getTextTrackStyle() {
        return mUseSystemSettings ? TextTrackStyle.fromSystemSettings(mContext) : new TextTrackStyle();
    }
}
