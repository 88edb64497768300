/*
 * Headless retained fragment that, once its view exists, checks whether a remote route is
 * connected and, if so, resends the hosting activity's intent extras as a local broadcast. The
 * base connection hook is overridden so that a cast application connecting through the consumer
 * triggers the same broadcast. Both paths end in showOnChromecast.
 */
package com.talnemex.libmediaremote.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.libmediaremote.utils.MediaRouteManagerImpl;

public class FragmentCastPlayerBehave extends FragmentCastBase {

    /**
     * Makes the view-created path fire at most once per instance; the consumer path through
     * onCastApplicationConnected does not set it.
     */
    private boolean mCastConnectionCalled;

    private void callback() {
        if (mCastConnectionCalled) {
            return;
        }
        
        if (MediaRouteManagerImpl.getInstance().isConnected()) {
            onCastApplicationConnected();
            mCastConnectionCalled = true;
        }
    }

    @Override
    protected void onCastApplicationConnected() {
        super.onCastApplicationConnected();
        tryShowOnChromecast();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps this flag across configuration changes, because onCreate is
        // not called again for it.
        setRetainInstance(true);
        mCastConnectionCalled = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // An empty placeholder view, returned so that onViewCreated and its connection check still
        // run.
        return new View(inflater.getContext());
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        callback();
    }

    protected void showOnChromecast(final Bundle extras) {
        final Intent intent = new Intent("CastLauncherRecieverAction");
        // When extras are null, the broadcast is sent with the action alone.
        if (extras != null) {
            intent.putExtras(extras);
        }
        sendLocalBroadcast(intent);
    }

    protected void tryShowOnChromecast() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        
        final Bundle extras = activity.getIntent().getExtras();
        showOnChromecast(extras);
    }
}
