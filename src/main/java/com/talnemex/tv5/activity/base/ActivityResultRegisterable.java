package com.talnemex.tv5.activity.base;

/**
 * An object that allows to register listener for onActivityResult event
 */
public interface ActivityResultRegisterable {
    /**
     * Register specified listener for specified request code
     * @param requestCode request code of call for an activity
     * @param listener listener that will process the activity result
     */
    void registerActivityResultListener(int requestCode, OnActivityResultListener listener);

    /**
     * Unregister listener for specified request code
     * @param requestCode request code of call for an activity
     */
    void unregisterActivityResultListener(int requestCode);
}
