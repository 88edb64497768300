/*
 * A process-wide singleton that keeps the latest Event per channel id from loader results. A later
 * request for those ids can then be answered at once with a result flagged as temporary. Finished
 * events are evicted lazily, when a lookup finds them.
 */
package com.talnemex.tv5.loaders;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.tv5.data.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CastsPreloadCache implements PreloadCache {

    private final Map<String, Event> mCachedEvents;
    private static CastsPreloadCache mInstance;

    private CastsPreloadCache() {
        mCachedEvents = new HashMap<>();
    }

    @Override
    public void cacheData(Bundle result) {
        ArrayList<Event> events = result.getParcelableArrayList("items");
        if (events != null) {
            for (Event event : events) {
                // Keyed by channel id, so a newer event for the same channel replaces the older
                // one.
                mCachedEvents.put(event.getChannelId(), event);
            }
        }
    }

    @Override
    public Bundle getData(Bundle args) {
        ArrayList<String> ids = getIds(args);
        ArrayList<Event> cached = getEventsFromCache(ids);
        // An empty match returns null, meaning the cache has no answer for these ids.
        if (cached.size() > 0) {
            Bundle result = new Bundle();
            result.putParcelableArrayList("items", cached);
            result.putBoolean("is_temporary_result", true);
            return result;
        }
        return null;
    }

    /**
     * "ids" may be a string list or a single string. If neither is present, or the string is
     * empty, the list is empty and getData returns null.
     */
    protected ArrayList<String> getIds(Bundle args) {
        ArrayList<String> ids = args.getStringArrayList("ids");
        if (ids == null) {
            ids = new ArrayList<>();
            String id = args.getString("ids");
            if (!TextUtils.isEmpty(id))
                ids.add(id);
        }
        return ids;
    }

    private ArrayList<Event> getEventsFromCache(List<String> ids) {
        ArrayList<Event> result = new ArrayList<>(ids.size());
        long time = System.currentTimeMillis();
        for (String id : ids) {
            Event event = mCachedEvents.get(id);
            if (event != null) {
                // Checked against the current time in milliseconds. A finished event is removed
                // rather than returned.
                if (event.isFinished(time)) {
                    mCachedEvents.remove(id);
                } else {
                    result.add(event);
                }
            }
        }
        return result;
    }

    public static CastsPreloadCache getInstance() {
        // Created on the first call and shared afterwards, with no locking.
        if (mInstance == null) {
            mInstance = new CastsPreloadCache();
        }
        return mInstance;
    }
}
