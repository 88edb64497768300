/*
 * Video item joining base, image and media-info contracts, plus a duration.
 */
package com.talnemex.tv5.data.interfaces;

import com.talnemex.baselib.mediacontent.IBase;

public interface IVideo extends IBase, IImages, IMediaInfo {

    @Override
    String getDescription();

    int getDuration();

}
