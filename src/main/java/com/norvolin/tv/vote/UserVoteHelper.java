/*
 * Singleton link between app events and the readiness analyzer. applyVoteSettings, onAppLaunched,
 * onWatchComplete, showVoteNotification and onVoteNotificationShown do nothing until init supplies
 * an analyzer. After that they forward to it. When the analyzer asks this presenter to show the
 * prompt, a local ACTION_SHOW_VOTE_FOR_US broadcast is sent.
 */
package com.norvolin.tv.vote;

import android.content.Intent;

import com.talnemex.tools.preferences.IntPreference;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

public class UserVoteHelper implements VoteNotificationPresenter {
    public static final String ACTION_SHOW_VOTE_FOR_US = "UserVoteHelper.action_show_vote_for_us";

    private static UserVoteHelper sInstance = null;
    private static final String PREF_LAST_USED_REVISION_TO_VOTE = "pref_last_used_revision_to_vote";
    /**
     * Highest settings revision applied so far, persisted across launches.
     */
    private static final IntPreference LATEST_REVISION = new IntPreference(PREF_LAST_USED_REVISION_TO_VOTE);

    private UserVoteReadinessAnalyzer mUserVoteReadinessAnalyzer;

    private UserVoteHelper() {
    }

    public static UserVoteHelper getInstance() {
        if (sInstance == null) {
            sInstance = new UserVoteHelper();
        }
        return sInstance;
    }

    /**
     * Thresholds are applied on every call, but the analyzer is reset only when revision exceeds
     * the stored value. With 3 stored, revision 4 resets and stores 4; a later 4 or 2 only updates
     * thresholds.
     */
    public void applyVoteSettings(int revision, int requiredLaunchCount, int requiredWatchCount, int minWatchSecondsToCount, int minWatchSecondsToNotify, boolean wifiRequiredToNotify) {
        if (mUserVoteReadinessAnalyzer != null) {
            mUserVoteReadinessAnalyzer.setRequiredLaunchCount(requiredLaunchCount);
            mUserVoteReadinessAnalyzer.setRequiredWatchCount(requiredWatchCount);
            mUserVoteReadinessAnalyzer.setWatchSecondsToCount(minWatchSecondsToCount);
            mUserVoteReadinessAnalyzer.setWatchSecondsToNotify(minWatchSecondsToNotify);
            mUserVoteReadinessAnalyzer.setWifiRequired(wifiRequiredToNotify);

            if (LATEST_REVISION.getValue() < revision) {
                LATEST_REVISION.setValue(revision);
                mUserVoteReadinessAnalyzer.onVersionCodeChanged();
            }
        }
    }

    /**
     * Registers this helper as the analyzer's presenter so its prompt requests come back here; a
     * null argument throws NullPointerException.
     */
    public void init(UserVoteReadinessAnalyzer userVoteReadinessAnalyzer) {
        mUserVoteReadinessAnalyzer = userVoteReadinessAnalyzer;
        mUserVoteReadinessAnalyzer.setVoteNotificationPresenter(this);
    }

    public void onAppLaunched() {
        if (mUserVoteReadinessAnalyzer != null) {
            LogTv.d(this, "onAppLaunched");
            mUserVoteReadinessAnalyzer.onAppLaunched();
        }
    }

    public void onWatchComplete(WatchInfo info) {
        if (mUserVoteReadinessAnalyzer != null) {
            LogTv.d(this, "onWatchComplete:", info);
            mUserVoteReadinessAnalyzer.onWatchComplete(info);
        }
    }

    @Override
    public void showVoteNotification() {
        if (mUserVoteReadinessAnalyzer != null) {
            TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent(ACTION_SHOW_VOTE_FOR_US));
        }
    }

    public void onVoteNotificationShown() {
        if (mUserVoteReadinessAnalyzer != null) {
            mUserVoteReadinessAnalyzer.onVoteNotificationShown();
        }
    }
}
