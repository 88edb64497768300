package com.talnemex.tv5.cattani.utils;

import com.talnemex.tv5.cattani.data.Episode;

/**
 * Bundles an Episode with two int values, a watch progress and a duration, held in public fields
 * set by the constructor.
 */
public class EpisodeWrapper {
    public Episode episode;
    public int watchProgress;
    public int duration;

    public EpisodeWrapper(Episode source, int watchProgress, int duration) {
        episode = source;
        this.watchProgress = watchProgress;
        this.duration = duration;
    }
}
