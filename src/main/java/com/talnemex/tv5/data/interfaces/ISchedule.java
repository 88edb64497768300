/*
 * Base item giving its current event and today's unfinished events.
 */
package com.talnemex.tv5.data.interfaces;

import com.talnemex.baselib.mediacontent.IBase;

import java.util.List;

public interface ISchedule extends IBase {
    IEvent getCurrentEvent();

    List<? extends IEvent> getUnfinishedEventsForToday();
}
