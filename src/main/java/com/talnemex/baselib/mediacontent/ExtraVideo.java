package com.talnemex.baselib.mediacontent;

import androidx.annotation.NonNull;

/**
 * Additional video of a content item, such as its trailer or teaser. Its length is getDuration.
 */
public interface ExtraVideo extends MultiMedia {

    /**
     * Kind of the video, e.g. "trailer". Never null.
     */
    @NonNull
    String getType();

}
