// Stand-in for Firebase App Indexing's FirebaseAppIndex: an in-memory index of the process, one
// entry per URL (a later update of a URL replaces the earlier one). Nothing leaves the device.
package com.google.firebase.appindexing;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAppIndex {

    private static final FirebaseAppIndex sInstance = new FirebaseAppIndex();

    private final Map<String, Indexable> mIndexed = new LinkedHashMap<>();

    private FirebaseAppIndex() {
    }

    public static FirebaseAppIndex getInstance() {
        return sInstance;
    }

    public synchronized void update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            mIndexed.put(indexable.getUrl(), indexable);
        }
    }

    /**
     * The indexed items by URL, in the order first indexed.
     */
    public synchronized Map<String, Indexable> getIndexed() {
        return new LinkedHashMap<>(mIndexed);
    }
}
