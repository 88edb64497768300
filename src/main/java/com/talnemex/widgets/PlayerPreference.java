package com.talnemex.widgets;

import androidx.annotation.DrawableRes;

/**
 * A player setting shown as a level between two icons, e.g. volume or brightness: the icon of
 * the lowest value and the icon of the highest.
 */
public class PlayerPreference {
    @DrawableRes
    public final int minIconId;
    @DrawableRes
    public final int maxIconId;

    public PlayerPreference(@DrawableRes int minIconId, @DrawableRes int maxIconId) {
        this.minIconId = minIconId;
        this.maxIconId = maxIconId;
    }
}
