/*
 * Broadcast receiver that sets up the vote-prompt feature when its resource switch is on. It
 * builds a UserVoteReadinessAnalyzer backed by persistent counters and thresholds. It resets the
 * analyzer once per new app version code, then installs it in the UserVoteHelper singleton and
 * adds an AppLaunchListener. A developer console command "vote" lowers the thresholds so the
 * prompt conditions can be tested.
 */
package com.norvolin.tv.vote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.talnemex.libapplication.common.ApplicationInfoHelper;
import com.talnemex.tools.dev.console.DevConsole;
import com.talnemex.tools.dev.console.commands.Command;
import com.talnemex.tools.preferences.BooleanPreference;
import com.talnemex.tools.preferences.IntPreference;
import com.talnemex.tools.preferences.TvPreference;
import com.talnemex.utils.lifecycle.ForegroundBackgroundSwitchHandler;

public class LibraryInit extends BroadcastReceiver {
    private static final String PREF_VOTE_SHOWN = "pref_vote_shown";
    private static final String PREF_LAUNCH_COUNT = "pref_launch_count";
    private static final String PREF_WATCH_COUNT = "pref_watch_count";
    private static final String PREF_REQUIRED_LAUNCH_COUNT = "pref_required_launch_count";
    private static final String PREF_REQUIRED_WATCH_COUNT = "pref_required_watch_count";
    private static final String PREF_WATCH_SECONDS_TO_COUNT = "pref_watch_seconds_to_count";
    private static final String PREF_WATCH_SECONDS_TO_NOTIFY = "pref_watch_seconds_to_notify";
    private static final String PREF_IS_WIFI_REQUIRED_TO_NOTIFY = "pref_is_wifi_required_to_notify";
    private static final String PREF_LAST_VERSION = "pref_last_version";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Resources res = context.getResources();
        // With the flag off, this receiver installs no analyzer, so UserVoteHelper's null-checked
        // methods stay no-ops.
        if (!res.getBoolean(R.bool.is_enabled_vote_notification)) {
            return;
        }
        final UserVoteReadinessAnalyzer userVoteReadinessAnalyzer = new UserVoteReadinessAnalyzer();
        userVoteReadinessAnalyzer.setLaunchCounter(new IntPreference(PREF_LAUNCH_COUNT));
        userVoteReadinessAnalyzer.setWatchCounter(new IntPreference(PREF_WATCH_COUNT));
        userVoteReadinessAnalyzer.setVoteShownPreference(new BooleanPreference(PREF_VOTE_SHOWN));
        // Resource integers serve only as defaults for these threshold preferences.
        userVoteReadinessAnalyzer.setRequiredLaunchCount(new IntPreference(PREF_REQUIRED_LAUNCH_COUNT, res.getInteger(R.integer.required_launch_count)));
        userVoteReadinessAnalyzer.setRequiredWatchCount(new IntPreference(PREF_REQUIRED_WATCH_COUNT, res.getInteger(R.integer.required_watch_count)));
        userVoteReadinessAnalyzer.setWatchSecondsToCount(new IntPreference(PREF_WATCH_SECONDS_TO_COUNT, res.getInteger(R.integer.min_watch_seconds_to_count)));
        userVoteReadinessAnalyzer.setWatchSecondsToNotify(new IntPreference(PREF_WATCH_SECONDS_TO_NOTIFY, res.getInteger(R.integer.min_watch_seconds_to_notify)));
        // Wi-Fi is required by default.
        userVoteReadinessAnalyzer.setWifiRequired(new BooleanPreference(PREF_IS_WIFI_REQUIRED_TO_NOTIFY, true));

        TvPreference<Integer> lastVersion = new IntPreference(PREF_LAST_VERSION);
        int currentVersion = ApplicationInfoHelper.getVersionCode(context);
        // Runs when the stored code differs from the current one, for example stored 100 and
        // current 101. Saving the new code afterwards makes the reset happen once per version.
        if (lastVersion.getValue() != currentVersion) {
            userVoteReadinessAnalyzer.onVersionCodeChanged();
            lastVersion.setValue(currentVersion);
        }

        UserVoteHelper.getInstance().init(
                userVoteReadinessAnalyzer
        );
        ForegroundBackgroundSwitchHandler.getInstance().addCallback(new AppLaunchListener());

        // The command keeps a reference to this analyzer. It resets its state and zeroes the
        // launch-count, watch-count and notify-seconds thresholds, but leaves the count-seconds
        // threshold and the Wi-Fi rule in place.
        DevConsole.getInstance().registerCommand("vote", new Command() {
            @Override
            public void run(String params) {
                userVoteReadinessAnalyzer.onVersionCodeChanged();
                userVoteReadinessAnalyzer.setRequiredWatchCount(0);
                userVoteReadinessAnalyzer.setRequiredLaunchCount(0);
                userVoteReadinessAnalyzer.setWatchSecondsToNotify(0);
            }
        });
    }
}
