/*
 * Decides whether to show a vote prompt from counters and settings held in injected IPreference
 * objects. Callers first inject the preferences through the setters, then report app launches and
 * finished watches. onWatchComplete counts watches that qualify and, once isUserReadyToVote passes
 * and the watch also meets the notify rules, asks the presenter to show the notification.
 * onVersionCodeChanged resets the launch counter, the watch counter and the shown flag so counting
 * starts over. The int and boolean setters write through the stored preference objects, so the
 * matching preference setter must be called before them.
 */
package com.norvolin.tv.vote;

import com.talnemex.tools.preferences.IPreference;
import com.talnemex.utils.LogTv;

public class UserVoteReadinessAnalyzer
{
    private IPreference<Integer> mLaunchCounter;
    private IPreference<Integer> mRequiredLaunchCount;

    private IPreference<Integer> mWatchCounter;
    private IPreference<Integer> mRequiredWatchCount;

    private IPreference<Integer> mWatchSecondsToCount;
    private IPreference<Integer> mWatchSecondsToNotify;

    private IPreference<Boolean> mWifiRequired;

    private IPreference<Boolean> mPrefVoteShown;

    private VoteNotificationPresenter mVoteNotificationPresenter;

    public UserVoteReadinessAnalyzer()
    {
    }

    /**
     * Reads the stored value and writes back one more, so 3 becomes 4; it has no null check, so
     * the preference must already be set.
     */
    private void incrementPreference(IPreference<Integer> preference)
    {
        int value = preference.getValue();
        preference.setValue(value + 1);
    }

    /**
     * Unlike incrementPreference this tolerates a missing preference and then does nothing;
     * otherwise it restores the preference's own default.
     */
    private <T> void resetPreference(IPreference<T> preference)
    {
        if (preference != null)
            preference.resetDefault();
    }

    /**
     * Returns false while any of these five preferences is unset, then checks the shown flag,
     * launches and watches in that order. The comparisons use "<", so reaching the required count
     * is enough: with 5 launches of 5 required it passes, but with 2 watches of 3 required it
     * returns false.
     */
    public boolean isUserReadyToVote()
    {
        if (mLaunchCounter == null || mWatchCounter == null ||
            mPrefVoteShown == null || mRequiredLaunchCount == null ||
            mRequiredWatchCount == null)
        {
            return false;
        }
        if (mPrefVoteShown.getValue())
        {
            // vote was already shown for current app version
            return false;
        }
        if (mLaunchCounter.getValue() < mRequiredLaunchCount.getValue())
        {
            // app wasn't launched enough times yet
            return false;
        }
        if (mWatchCounter.getValue() < mRequiredWatchCount.getValue())
        {
            // user still didn't watch enough content
            return false;
        }
        return true;
    }

    public void onAppLaunched()
    {
        incrementPreference(mLaunchCounter);
        if (mLaunchCounter != null)
            LogTv.d(this, "onAppLaunched. count:", mLaunchCounter.getValue());
    }

    /**
     * Only the progress values are reset; the required counts, second thresholds and Wi-Fi setting
     * keep their values.
     */
    public void onVersionCodeChanged()
    {
        resetPreference(mLaunchCounter);
        resetPreference(mWatchCounter);
        resetPreference(mPrefVoteShown);
    }

    /**
     * Marks the prompt as shown so isUserReadyToVote returns false until onVersionCodeChanged
     * resets it; showVoteNotification does not set this itself, so the caller must.
     */
    public void onVoteNotificationShown()
    {
        mPrefVoteShown.setValue(true);
    }

    /**
     * The watch is counted before readiness is checked, so the watch that reaches the requirement
     * can trigger the prompt itself: with 3 required and 2 counted, a qualifying watch raises the
     * count to 3 and readiness then passes. isPerfectWatch is only evaluated when the user is
     * ready.
     */
    public void onWatchComplete(WatchInfo watchInfo)
    {
        if (watchInfo.isGoodEnoughToCountWatch(mWatchSecondsToCount.getValue()))
        {
            incrementPreference(mWatchCounter);
        }
        if (isUserReadyToVote() && watchInfo.isPerfectWatch(
            mWifiRequired.getValue(), mWatchSecondsToNotify.getValue()))
        {
            showVoteNotification();
        }
        if (mWatchCounter != null)
            LogTv.d(this, "onWatchComplete. count:", mWatchCounter.getValue());
    }

    public void setLaunchCounter(IPreference<Integer> launchCounter)
    {
        mLaunchCounter = launchCounter;
    }

    public void setRequiredLaunchCount(IPreference<Integer> requiredLaunchCount)
    {
        mRequiredLaunchCount = requiredLaunchCount;
    }

    public void setRequiredWatchCount(IPreference<Integer> requiredWatchCount)
    {
        mRequiredWatchCount = requiredWatchCount;
    }

    public void setVoteNotificationPresenter(VoteNotificationPresenter voteNotificationPresenter)
    {
        mVoteNotificationPresenter = voteNotificationPresenter;
    }

    public void setVoteShownPreference(IPreference<Boolean> voteShownPreference)
    {
        mPrefVoteShown = voteShownPreference;
    }

    public void setWatchCounter(IPreference<Integer> watchCounter)
    {
        mWatchCounter = watchCounter;
    }

    public void setWatchSecondsToCount(IPreference<Integer> watchSecondsToCount)
    {
        mWatchSecondsToCount = watchSecondsToCount;
    }

    public void setWatchSecondsToNotify(IPreference<Integer> watchSecondsToNotify)
    {
        mWatchSecondsToNotify = watchSecondsToNotify;
    }

    public void setWifiRequired(IPreference<Boolean> wifiRequired)
    {
        mWifiRequired = wifiRequired;
    }

    /**
     * Does nothing when no presenter has been set, and leaves the shown flag untouched.
     */
    public void showVoteNotification()
    {
        if (mVoteNotificationPresenter != null)
            mVoteNotificationPresenter.showVoteNotification();
    }

    /**
     * These overloads store values into the injected preferences rather than replacing them.
     */
    public void setRequiredLaunchCount(int count)
    {
        mRequiredLaunchCount.setValue(count);
    }

    public void setRequiredWatchCount(int count)
    {
        mRequiredWatchCount.setValue(count);
    }

    public void setWatchSecondsToCount(int secondsToCount)
    {
        mWatchSecondsToCount.setValue(secondsToCount);
    }

    public void setWatchSecondsToNotify(int secondsToNotify)
    {
        mWatchSecondsToNotify.setValue(secondsToNotify);
    }

    public void setWifiRequired(boolean required)
    {
        mWifiRequired.setValue(required);
    }
}
