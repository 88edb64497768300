package com.talnemex.tv5.utils;

import com.talnemex.tv5.data.Event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the events, never null; a null list becomes an empty one, and a given list is kept by
 * reference, not copied.
 */
public class EventsHelper {
    private final ArrayList<Event> events;

    public EventsHelper(ArrayList<Event> events) {
        if (events == null)
            this.events = new ArrayList<Event>(0);
        else
            this.events = events;
    }

    /**
     * Finds index of item that contains given timestamp.
     * @return index of the item if found, otherwise -(insertion point + 1);
     *          -1 for a null or empty list.
     */
    public static int findCurrentItemIndex(List<Event> events, long timestamp) {
        return findCurrentItemIndex(events, new Date(timestamp));
    }

    /**
     * Finds index of item that contains given time (binary search over ordered events).
     * @return index of the item if found, otherwise -(insertion point + 1);
     *          -1 for a null or empty list.
     */
    public static int findCurrentItemIndex(List<Event> events, Date time) {
        if (events == null || events.isEmpty())
            return -1;

        int low = 0;
        int high = events.size() - 1;

        while (low <= high) {
            // Unsigned shift keeps the midpoint right even if low + high overflows int.
            int mid = (low + high) >>> 1;
            Event event = events.get(mid);

            // Both ends are inclusive: a time equal to the start or the stop date counts as inside
            // that event.
            if (event.getStopDate().before(time)) {
                low = mid + 1;
            } else if (event.getStartDate().after(time))
                high = mid - 1;
            else
                return mid;
        }
        // Example: events [10-20] and [30-40]. Time 25 gives -2, time 50 gives -3, and time 5
        // gives -1, the same value an empty list returns.
        return -(low + 1);  // key not found.
    }

    /**
     * Removes all items that do not contain time greater then current for param.
     * @param data list to update.
     * @param time time point to update for
     * @return updated (subList of original) list
     */
    public static List<Event> removeAllBeforeCurrent(List<Event> data, long time) {
        if (data.isEmpty())
            return data;

        int index = findCurrentItemIndex(data, new Date(time));

        if (index < -1) {
            data.subList(0, -(index + 1)).clear();
            return data;
        } else {
            // -1 means the time lies before the first event, so every event is kept.
            if (index == -1)
                index = 0;
            // subList is a view backed by data, so changes to either one show in the other.
            return data.subList(index, data.size());
        }
    }

    /**
     * Checks first element of the list, if it starts before time + interval, removes it.
     * Suitable for channel program. Works only for ordered list of events
     */
    public static void removeFirstStartingBeforeInterval(List<Event> channelEvents, long time, long interval) {
        if (channelEvents != null && !channelEvents.isEmpty()) {
            Event event = channelEvents.get(0);
            // Strict comparison: a first event starting exactly at time + interval is kept.
            if (event.getStartDate().getTime() < time + interval) {
                channelEvents.remove(0);
            }
        }
    }

    /**
     * Checks last element of ordered list, if it starts exactly one day plus interval
     * after the given time, removes it. Suitable for channel program.
     */
    public static void removeLastStartingAfterInterval(List<Event> channelEvents, long time, long interval) {
        if (channelEvents != null && !channelEvents.isEmpty()) {
            Event event = channelEvents.get(channelEvents.size() - 1);
            // 86400000 ms is one day; only an exact match removes the last event.
            if (event.getStartDate().getTime() == time + 86400000L + interval) {
                channelEvents.remove(event);
            }
        }
    }

    public ArrayList<Event> getAllEvents() {
        return this.events;
    }

    public List<Event> getEvents(long timestamp) {
        return getEvents(timestamp, -1);
    }

    /**
     * A negative maxCount means no limit. Example: 10 events, match at 3, maxCount 5 gives
     * subList(3, 8). The result is a view of the held list.
     */
    public List<Event> getEvents(long timestamp, int maxCount) {
        final List<Event> allEvents = getAllEvents();
        if (allEvents.isEmpty())
            return allEvents;

        int index = findCurrentItemIndex(allEvents, new Date(timestamp));

        if (index < -1) {
            return allEvents.subList(-(index + 1), maxCount >= 0 ? Math.min(allEvents.size(), -(index + 1) + maxCount) : allEvents.size());
        } else {
            if (index == -1)
                index = 0;
            return allEvents.subList(index, maxCount >= 0 ? Math.min(allEvents.size(), index + maxCount) : allEvents.size());
        }
    }
}
