/*
 * A base item with start and end times, both expressed in seconds.
 */
package com.talnemex.tv5.data.interfaces;

import com.talnemex.baselib.mediacontent.IBase;

public interface IEvent extends IBase {
    long getEndTimeInSeconds();

    long getStartTimeInSeconds();
}
