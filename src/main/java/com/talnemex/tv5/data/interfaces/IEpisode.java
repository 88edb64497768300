package com.talnemex.tv5.data.interfaces;

/**
 * Items that present themselves under one display-ready name.
 */
public interface IEpisode {
    /**
     * UI structured full name.
     */
    String getFullName();
}
