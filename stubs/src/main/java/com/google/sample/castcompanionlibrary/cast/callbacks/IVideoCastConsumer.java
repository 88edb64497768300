// Stand-in for the Cast Companion Library 1.x IVideoCastConsumer: the callbacks of the video cast
// manager's consumers.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.ConnectionResult;

import java.util.Locale;

public interface IVideoCastConsumer {

    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

    boolean onApplicationConnectionFailed(int errorCode);

    void onApplicationDisconnected(int errorCode);

    void onApplicationStatusChanged(String appStatus);

    void onApplicationStopFailed(int errorCode);

    void onCastAvailabilityChanged(boolean castPresent);

    void onCastDeviceDetected(MediaRouter.RouteInfo info);

    void onConnected();

    void onConnectionSuspended(int cause);

    boolean onConnectionFailed(ConnectionResult result);

    void onDisconnected();

    void onReconnectionStatusChanged(int status);

    void onDeviceSelected(CastDevice device);

    void onConnectivityRecovered();

    void onUiVisibilityChanged(boolean visible);

    void onRemoteMediaPlayerStatusUpdated();

    void onRemoteMediaPlayerMetadataUpdated();

    void onFailed(int resourceId, int statusCode);

    void onDataMessageReceived(String message);

    void onDataMessageSendFailed(int errorCode);

    void onRemovedNamespace();

    void onVolumeChanged(double value, boolean isMute);

    void onTextTrackEnabledChanged(boolean isEnabled);

    void onTextTrackStyleChanged(TextTrackStyle style);

    void onTextTrackLocaleChanged(Locale locale);
}
