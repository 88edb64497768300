/*
 * Keeps one process-wide cache of programme events per channel id, holding each channel's events
 * in a TreeSet ordered by start and then stop time. putEvents stores a batch and fills holes with
 * unavailable placeholder events, choosing between two gap rules. Requested channels that got no
 * events receive one placeholder spanning the whole period. Readers either copy a channel's full
 * set or pass it to EpgAdapter.setEventPool, which picks events around a time or within a range.
 */
package com.talnemex.tv5.cattani.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.tv5.data.Event;
import com.talnemex.utils.LogTv;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class CastsProvider {

    /**
     * A single stateless comparator shared by every channel's set.
     */
    private static final EventComparator EVENT_COMPARATOR = new EventComparator();
    /**
     * Maps a channel id to that channel's events, kept sorted by EVENT_COMPARATOR.
     */
    private final ConcurrentHashMap<String, TreeSet<Event>> mMemoryCachedEvents = new ConcurrentHashMap<>(0);

    /**
     * Returns a new list on each call, empty when the channel has no cached events, so callers can
     * change it without touching the cache.
     */
    @NonNull
    public ArrayList<Event> getAllEventsForChannel(String channelId) {
        TreeSet<Event> allChannelEvents = mMemoryCachedEvents.get(channelId);
        ArrayList<Event> result = new ArrayList<>();
        if (allChannelEvents != null && !allChannelEvents.isEmpty()) {
            result.addAll(allChannelEvents);
        }
        return result;
    }

    @Nullable
    public ArrayList<Event> getEventsForTime(ArrayList<Event> result, String channelId, long timestamp, int windowBasedOnTime) {
        // The caller's list is cleared first, so it is empty after a null return. Null means
        // either the channel is not cached or setEventPool returned true.
        result.clear();
        TreeSet<Event> allChannelEvents = mMemoryCachedEvents.get(channelId);
        if (allChannelEvents == null) {
            return null;
        }
        boolean isNeedReloadTimestamp = EpgAdapter.setEventPool(timestamp, result, allChannelEvents, windowBasedOnTime);
        return isNeedReloadTimestamp ? null : result;
    }

    /**
     * Same contract as the window variant, but selects by an explicit start and stop timestamp.
     */
    @Nullable
    public ArrayList<Event> getEventsForTime(ArrayList<Event> result, String channelId, long startTime, long stopTime) {
        result.clear();
        TreeSet<Event> allChannelEvents = mMemoryCachedEvents.get(channelId);
        if (allChannelEvents == null) {
            return null;
        }
        boolean isNeedReloadTimestamp = EpgAdapter.setEventPool(startTime, stopTime, result, allChannelEvents);
        return isNeedReloadTimestamp ? null : result;
    }

    /**
     * Log tag shared by the placeholder log messages below.
     */
    public static final String LOG_TAG = "EventLoadTest";

    private static HashMap<String, ArrayList<Event>> getEventMap(ArrayList<Event> events) {
        HashMap<String, ArrayList<Event>> mapEventsByChannelId = new HashMap<>();
        for (Event event : events) {
            if (mapEventsByChannelId.containsKey(event.getChannelId())) {
                ArrayList<Event> channelEvents = mapEventsByChannelId.get(event.getChannelId());
                channelEvents.add(event);
            } else {
                ArrayList<Event> list = new ArrayList<>();
                list.add(event);
                mapEventsByChannelId.put(event.getChannelId(), list);
            }
        }
        return mapEventsByChannelId;
    }

    private static CastsProvider instance;

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one object.
     */
    public static synchronized CastsProvider getInstance() {
        if (null == instance) {
            instance = new CastsProvider();
        }
        return instance;
    }

    private void putEvent(Event event) {
        // A channel's set is created on its first event and put into the map after that event is
        // added.
        TreeSet<Event> eventTreeSet = mMemoryCachedEvents.get(event.getChannelId());
        if (eventTreeSet != null) {
            addNonDuplicateEvent(eventTreeSet, event);
        } else {
            eventTreeSet = new TreeSet<>(EVENT_COMPARATOR);
            addNonDuplicateEvent(eventTreeSet, event);
            mMemoryCachedEvents.put(event.getChannelId(), eventTreeSet);
        }
    }

    /**
     * Caches events, putting unavailable events into breaks between consecutive events
     * and for requested channels that have no events in the period.
     *
     * @param requestedCastIds         events to cache
     * @param countOfRequestedChannels ids of the requested channels
     * @param journalStartTimestamp    start timestamp of a period
     * @param journalEndTimestamp      end timestamp of a period
     */
    private void putEventsIgnoreBoundaries(Collection<Event> requestedCastIds, ArrayList<String> countOfRequestedChannels, long journalStartTimestamp, long journalEndTimestamp) {
        HashSet<String> channelIdsPool = new HashSet<>();
        // Every requested id starts in the pool and is removed when an event for it arrives; the
        // ids left over get a whole-period placeholder. Duplicate ids collapse in the set.
        channelIdsPool.addAll(countOfRequestedChannels);

        Map<String, Event> prevEvents = new HashMap<>();
        // Gaps are checked between consecutive events of the same channel in iteration order, and
        // the placeholder takes that channel. For example, an event ending at 10:00 followed by
        // one starting at 10:30 yields an unavailable event from 10:00 to 10:30. Touching events
        // (stop equals start) add nothing.
        for (Event event : requestedCastIds) {
            Event prevEvent = prevEvents.get(event.getChannelId());
            // Only a strict gap after the previous event of the same channel counts; overlapping
            // or out-of-order events add nothing.
            if (prevEvent != null && prevEvent.getStopTimestamp() < event.getStartTimestamp()) {
                Event unavailableEvent = Event.createUnavailable(prevEvent.getStopDate(), event.getStartDate(), prevEvent.getChannelId());
                logEvent(prevEvent, event);

                putEvent(unavailableEvent);
            }

            putEvent(event);
            channelIdsPool.remove(event.getChannelId());

            // Remembers this event as the previous one for its channel, even if it overlapped the
            // earlier one.
            prevEvents.put(event.getChannelId(), event);
        }

        for (String channelId : channelIdsPool) {
            logUnavaliableCastErrorCastsNotFound(channelId, journalStartTimestamp, journalEndTimestamp);
            Event event = Event.createUnavailable(new Date(journalStartTimestamp), new Date(journalEndTimestamp), channelId);
            putEvent(event);
        }
    }

    public void addNonDuplicateEvent(Collection<Event> availableEventSet, Event event) {
        // On the sets built here, contains uses the comparator, so an event whose start and stop
        // match one already cached is dropped. Whichever arrived first, real event or placeholder,
        // stays.
        if (!availableEventSet.contains(event)) {
            LogTv.d("CastProvider", "Event put to cache", event.getChannelId(), event);
            availableEventSet.add(event);
        }
    }

    /**
     * Caches events, putting unavailable events into periods that have no events.
     *
     * @param requestedCasts           events to cache
     * @param countOfRequestedChannels ids of the requested channels
     * @param journalStartTimestamp    start timestamp of a period
     * @param journalEndTimestamp      end timestamp of a period
     */
    public void putEvents(List<Event> requestedCasts, ArrayList<String> countOfRequestedChannels, long journalStartTimestamp, long journalEndTimestamp, boolean ignoreBoundaries) {
        // With ignoreBoundaries true, only gaps between events are filled. With false, the code
        // also fills from journalStartTimestamp to a channel's first event and from its last event
        // to journalEndTimestamp.
        if (ignoreBoundaries) {
            putEventsIgnoreBoundaries(requestedCasts, countOfRequestedChannels, journalStartTimestamp, journalEndTimestamp);
        } else {
            putEvents(requestedCasts, countOfRequestedChannels, journalStartTimestamp, journalEndTimestamp);
        }
    }

    private static final class EventComparator implements Comparator<Event> {
        @Override
        public int compare(Event x, Event y) {
            // Orders by start, then by stop: 10:00–10:30 sorts before 10:00–11:00, and identical
            // times compare as equal.
            long xStart = x.getStartTimestamp();
            long yStart = y.getStartTimestamp();
            if (xStart != yStart) {
                return Long.compare(xStart, yStart);
            } else {
                long xStop = x.getStopTimestamp();
                long yStop = y.getStopTimestamp();
                return Long.compare(xStop, yStop);
            }
        }
    }

    /**
     * Caches events, putting unavailable events into breaks between events of a channel,
     * before its first event and after its last event within the period,
     * and for requested channels that have no events in the period.
     *
     * @param requestedCastIds         events to cache
     * @param countOfRequestedChannels ids of the requested channels
     * @param journalStartTimestamp    start timestamp of a period
     * @param journalEndTimestamp      end timestamp of a period
     */
    private void putEvents(List<Event> requestedCastIds, ArrayList<String> countOfRequestedChannels, long journalStartTimestamp, long journalEndTimestamp) {
        HashSet<String> channelIdsPool = new HashSet<>();
        channelIdsPool.addAll(countOfRequestedChannels);

        // Holds each channel's events and placeholders in the order they were added. Only this
        // batch's events are compared, not those already cached.
        Map<String, List<Event>> mapEvents = new HashMap<>();

        for (Event event : requestedCastIds) {
            List<Event> eventList;

            if (mapEvents.containsKey(event.getChannelId())) {
                eventList = mapEvents.get(event.getChannelId());
                if (!eventList.isEmpty()) {
                    Event lastEvent = eventList.get(eventList.size() - 1);
                    // The last entry is always the channel's previous input event, because any
                    // placeholder is added before the event that follows it.
                    if (lastEvent != null && lastEvent.getStopTimestamp() < event.getStartTimestamp()) {
                        Event unavailableEvent = Event.createUnavailable(lastEvent.getStopDate(), event.getStartDate(), lastEvent.getChannelId());
                        logEvent(lastEvent, event);
                        eventList.add(unavailableEvent);

                        putEvent(unavailableEvent);
                    }
                }
            } else {
                eventList = new ArrayList<>();
                // For a period 08:00–12:00 with events 09:00–10:00 and 10:30–11:00, this step adds
                // 08:00–09:00, the gap step adds 10:00–10:30 and the trailing step below adds
                // 11:00–12:00.
                if (journalStartTimestamp < event.getStartTimestamp()) {
                    Event unavailableEvent = Event.createUnavailable(new Date(journalStartTimestamp), event.getStartDate(), event.getChannelId());
                    logEvent(journalStartTimestamp, event);
                    eventList.add(unavailableEvent);

                    putEvent(unavailableEvent);
                }

                // The new list is registered here; the event itself is appended after this if, for
                // both branches.
                mapEvents.put(event.getChannelId(), eventList);
            }

            eventList.add(event);
            putEvent(event);
            channelIdsPool.remove(event.getChannelId());
        }

        for (Map.Entry<String, List<Event>> entry : mapEvents.entrySet()) {

            List<Event> eventList = entry.getValue();
            if (eventList == null || eventList.isEmpty()) {
                continue;
            }
            Event lastEvent = eventList.get(eventList.size() - 1);

            // Adds a trailing placeholder when the channel's last event in the batch stops before
            // the period ends; an event running past the end adds none.
            if (lastEvent.getStopTimestamp() < journalEndTimestamp) {
                Event unavailableEvent = Event.createUnavailable(new Date(lastEvent.getStopTimestamp()), new Date(journalEndTimestamp), entry.getKey());
                logEvent(entry, lastEvent, journalEndTimestamp);
                eventList.add(unavailableEvent);

                putEvent(unavailableEvent);
            }
        }

        // Channels that received no events at all get one placeholder covering the whole period.
        for (String channelId : channelIdsPool) {
            logUnavaliableCastErrorCastsNotFound(channelId, journalStartTimestamp, journalEndTimestamp);
            Event event = Event.createUnavailable(new Date(journalStartTimestamp), new Date(journalEndTimestamp), channelId);
            putEvent(event);
        }
    }

    private void logUnavaliableCastErrorCastsNotFound(String channelId, long startTimestamp, long endTimestamp) {
        // Times are logged in the default-locale time format, without the date.
        LogTv.d(LOG_TAG, "Putting unavailable because no events for channel ",
                channelId, " start ", SimpleDateFormat.getTimeInstance().format(new Date(startTimestamp)),
                " end ", SimpleDateFormat.getTimeInstance().format(new Date(endTimestamp)));
    }

    private void logEvent(long startTimestamp, Event event) {
        // The logEvent overloads differ only in where the gap's start and end are read from; here
        // they are the period start and the event's start.
        LogTv.d(LOG_TAG, "Putting unavailable because break in casts, channel ",
                event.getChannelId(), " start ", SimpleDateFormat.getTimeInstance().format(new Date(startTimestamp)),
                " end ", SimpleDateFormat.getTimeInstance().format(event.getStartDate()));
    }

    private void logEvent(Event lastEvent, Event event) {
        LogTv.d(LOG_TAG, "Putting unavailable because break in casts, channel ",
                lastEvent.getChannelId(), " start ", SimpleDateFormat.getTimeInstance().format(lastEvent.getStopDate()),
                " end ", SimpleDateFormat.getTimeInstance().format(event.getStartDate()));
    }

    private void logEvent(Map.Entry<String, List<Event>> entry, Event lastEvent, long endTimestamp) {
        LogTv.d(LOG_TAG, "Putting unavailable because break in casts, channel ",
                entry.getKey(), " start ", SimpleDateFormat.getTimeInstance().format(new Date(lastEvent.getStopTimestamp())),
                " end ", SimpleDateFormat.getTimeInstance().format(new Date(endTimestamp)));
    }
}
