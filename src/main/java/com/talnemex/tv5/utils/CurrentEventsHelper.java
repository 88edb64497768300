package com.talnemex.tv5.utils;

import com.talnemex.tv5.data.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The current EPG events of channels, looked up by the channel's EPG id (the event's channel id).
 * One event is kept per channel: an event added later replaces the earlier one of its channel.
 */
public class CurrentEventsHelper {

    private final Map<String, Event> mEvents = new LinkedHashMap<>();

    public CurrentEventsHelper(Collection<Event> events) {
        addAll(events);
    }

    /**
     * Null lists and null events are skipped.
     */
    public void addAll(Collection<Event> events) {
        if (events == null) {
            return;
        }
        for (Event event : events) {
            if (event != null) {
                mEvents.put(event.getChannelId(), event);
            }
        }
    }

    /**
     * The event of the channel, or null when there is none.
     */
    public Event get(String channelId) {
        return channelId == null ? null : mEvents.get(channelId);
    }

    /**
     * A new list of the events, one per channel, in the order the channels were first added.
     */
    public ArrayList<Event> getAll() {
        return new ArrayList<>(mEvents.values());
    }
}
