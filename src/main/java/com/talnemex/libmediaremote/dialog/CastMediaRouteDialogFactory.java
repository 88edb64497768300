/*
 * Picks the controller dialog the media route button opens: the cast library's video controller
 * dialog when a cast manager exists and reports a connection, and the plain controller dialog
 * otherwise.
 */
package com.talnemex.libmediaremote.dialog;

import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

import com.google.sample.castcompanionlibrary.cast.BaseCastManager;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.dialog.video.VideoMediaRouteControllerDialogFragment;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;

public class CastMediaRouteDialogFactory extends MediaRouteDialogFactory{

    @Override
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        try {
            // If getInstance throws CastException, the exception is swallowed and the plain dialog
            // below is returned.
            BaseCastManager castManager = VideoCastManager.getInstance();
            if (castManager != null && castManager.isConnected()) {
                return new VideoMediaRouteControllerDialogFragment();
            }
        } catch (CastException e) {
        }
        return new MediaRouteControllerDialogFragment();
    }
}
