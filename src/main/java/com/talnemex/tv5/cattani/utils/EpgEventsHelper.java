/*
 * Caches EPG events in one process-wide instance, keyed by channel id. Each entry stores the event
 * list, the time the events were requested for, and the index of the event current at that time.
 * setEvents creates an entry or appends to an existing one. currentEventExpired compares a new
 * time's current index with the stored index, and clearEvents then drops the entry. The current
 * time is stored separately and read by the adapter when binding. Only getInstance is
 * synchronized, and the map is a plain HashMap.
 */
package com.talnemex.tv5.cattani.utils;

import com.talnemex.tv5.data.Event;
import com.talnemex.utils.LogTv;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EpgEventsHelper {

    public static final String LOG_TAG = "EventLoadTest";
    private static EpgEventsHelper instance;
    /**
     * Because this is true, clearEvents removes the whole entry. The other branch would keep the
     * entry with an empty list and a load time of 0.
     */
    private static final boolean CLEAR_COLLECTIONS = true;

    private long mCurrentTime;
    private Map<String, EventData> mEvents = new HashMap<>();

    public static synchronized EpgEventsHelper getInstance() {
        if (null == instance) {
            instance = new EpgEventsHelper();
        }
        return instance;
    }

    public long getCurrentTime() {
        return mCurrentTime;
    }

    public void setCurrentTime(long currentTime) {
        mCurrentTime = currentTime;
    }

    /**
     * Returns the first index for which isCurrent(time) is true, or -1 when the data or its list
     * is null or nothing matches.
     */
    private static int getEventIndexForTime(EventData eventData, long time) {
        if (eventData != null && eventData.events != null) {
            for (int i = 0; i < eventData.events.size(); i++) {
                Event event = eventData.events.get(i);
                if (event.isCurrent(time)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns false for an unknown channel. Otherwise it returns true whenever the index differs
     * from the one stored at load, including when no event is current now. Example: stored index 2
     * and current index 3 give true.
     */
    public boolean currentEventExpired(String channelId, long time) {
        EventData eventData = mEvents.get(channelId);
        if (eventData == null) {
            return false;
        }
        int eventForTime = getEventIndexForTime(eventData, time);
        return (eventForTime != eventData.currentEventIndex);
    }

    public void clearEvents(String channelId) {
        if (CLEAR_COLLECTIONS) {
            mEvents.remove(channelId);
        } else {
            clearEventsFromList(channelId);
        }
    }

    /**
     * An existing entry gets the new events appended and its load time replaced. A new entry
     * copies the list. In both cases the current index is computed at requestStartTime.
     */
    public void setEvents(String channelId, ArrayList<Event> events, long requestStartTime) {
        if (mEvents.containsKey(channelId)) {
            mEvents.get(channelId).setData(events, requestStartTime);
        } else {
            EventData eventData = new EventData(events, requestStartTime);
            mEvents.put(channelId, eventData);
        }
        LogTv.d(LOG_TAG, "put lastLoadTime: ", SimpleDateFormat.getTimeInstance().format(new Date(requestStartTime)), " channelId ", channelId);
    }

    /**
     * Returns the cached list itself, so later appends through setEvents show up in it.
     */
    public ArrayList<Event> getEvents(String channelId) {
        EventData eventData = mEvents.get(channelId);
        if (eventData != null) {
            return eventData.events;
        }
        return null;
    }

    public long getLastLoadTime(String channelId) {
        LogTv.d(LOG_TAG, "getlastLoadTime for channel ", channelId);
        EventData eventData = mEvents.get(channelId);
        if (eventData != null) {
            LogTv.d(LOG_TAG, "getlastLoadTime for channel ", channelId, " it is ", SimpleDateFormat.getTimeInstance().format(new Date(eventData.lastLoadTime)));
            return eventData.lastLoadTime;
        }
        LogTv.d(LOG_TAG, "getlastLoadTime for channel ", channelId, " not found");
        // An unknown channel reports 0.
        return 0;
    }

    private void clearEventsFromList(String channelId) {
        EpgEventsHelper.EventData eventData = mEvents.get(channelId);
        if (eventData != null) {
            eventData.events.clear();
            eventData.lastLoadTime = 0;
        }
    }

    /**
     * Returns null for an unknown channel or when no event is current at the given time.
     */
    public Event getCurrentEvent(String channelId, long time) {
        EventData eventData = mEvents.get(channelId);
        int eventForTime = getEventIndexForTime(eventData, time);
        if (eventForTime == -1) {
            return null;
        } else {
            return eventData.events.get(eventForTime);
        }
    }

    public boolean isCurrentTime(long time) {
        return time == mCurrentTime;
    }

    public void clear() {
        mEvents.clear();
    }

    private static class EventData {
        /**
         * Time the events were requested for, as passed to setEvents.
         */
        long lastLoadTime;
        /**
         * Index of the event current at lastLoadTime, or -1 when none is.
         */
        int currentEventIndex;
        ArrayList<Event> events;

        EventData() {
            events = new ArrayList<>();
            lastLoadTime = 0;
            currentEventIndex = -1;
        }

        /**
         * Copies the events so later changes to the caller's list do not reach the cache.
         */
        EventData(ArrayList<Event> events, long time) {
            this.events = new ArrayList<>();
            this.events.addAll(events);
            this.lastLoadTime = time;
            currentEventIndex = getEventIndexForTime(this, time);
        }

        private void setData(ArrayList<Event> events, long time) {
            // Appends rather than replaces, so repeated loads add to the list, and the index is
            // recomputed over the combined list.
            this.events.addAll(events);
            this.lastLoadTime = time;
            currentEventIndex = getEventIndexForTime(this, time);
        }
    }
}
