/*
 * Builds calendar event info from an event and its channel, using empty strings and the current
 * time for any missing value, so a null event or channel still yields an entry.
 */
package com.talnemex.tv5.cattani.utils

import com.talnemex.baselib.mediacontent.Channel
import com.talnemex.calendar.utils.CalendarEventsHelper
import com.talnemex.tv5.data.Event

import java.util.Date

object CalendarReminderUtils {
    @JvmStatic
    fun createEventInfo(event: Event?, channel: Channel<*,*,*>?) =
            CalendarEventsHelper.EventInfo(event?.title ?: "", event?.startDate ?: Date(), event?.endDate ?: Date(),
                    event?.description ?: "", channel?.id ?: "", channel?.title ?: "")
}
