package com.norvolin.tv.vote;

/**
 * One finished playback, as UserVoteReadinessAnalyzer judges it.
 */
public interface WatchInfo {

    /**
     * Whether the playback counts as a watch toward the required watch count.
     */
    boolean isGoodEnoughToCountWatch(int minWatchSecondsRequired);

    /**
     * Whether the playback went well enough to offer the vote right after it.
     */
    boolean isPerfectWatch(boolean requireWifi, int minWatchSecondsRequired);
}
