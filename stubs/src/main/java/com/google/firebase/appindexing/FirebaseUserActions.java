// Stand-in for Firebase App Indexing's FirebaseUserActions: records in memory which actions have
// been started and not yet ended. Nothing leaves the device.
package com.google.firebase.appindexing;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {

    private static final FirebaseUserActions sInstance = new FirebaseUserActions();

    private final List<Action> mActive = new ArrayList<>();

    private FirebaseUserActions() {
    }

    public static FirebaseUserActions getInstance() {
        return sInstance;
    }

    public synchronized void start(Action action) {
        mActive.add(action);
    }

    public synchronized void end(Action action) {
        mActive.remove(action);
    }

    /**
     * The started actions not yet ended, oldest first.
     */
    public synchronized List<Action> getActiveActions() {
        return new ArrayList<>(mActive);
    }
}
