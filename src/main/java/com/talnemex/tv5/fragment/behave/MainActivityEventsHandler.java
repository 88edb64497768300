/*
 * Behave fragment that keeps its instance across configuration changes and overrides broadcast
 * setup with an empty body.
 */
package com.talnemex.tv5.fragment.behave;

import android.os.Bundle;

public class MainActivityEventsHandler extends Tv5BaseBehaveFragment {

    public MainActivityEventsHandler() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    protected void initBroadcasts() {
    }

}
