// Stand-in for the Cast Companion Library 1.x VideoCastConsumerImpl: an IVideoCastConsumer that
// ignores every callback, for consumers to override the ones they need.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.ConnectionResult;

import java.util.Locale;

public class VideoCastConsumerImpl implements IVideoCastConsumer {

    @Override
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
    }

    @Override
    public boolean onApplicationConnectionFailed(int errorCode) {
        return false;
    }

    @Override
    public void onApplicationDisconnected(int errorCode) {
    }

    @Override
    public void onApplicationStatusChanged(String appStatus) {
    }

    @Override
    public void onApplicationStopFailed(int errorCode) {
    }

    @Override
    public void onCastAvailabilityChanged(boolean castPresent) {
    }

    @Override
    public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public boolean onConnectionFailed(ConnectionResult result) {
        return false;
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onReconnectionStatusChanged(int status) {
    }

    @Override
    public void onDeviceSelected(CastDevice device) {
    }

    @Override
    public void onConnectivityRecovered() {
    }

    @Override
    public void onUiVisibilityChanged(boolean visible) {
    }

    @Override
    public void onRemoteMediaPlayerStatusUpdated() {
    }

    @Override
    public void onRemoteMediaPlayerMetadataUpdated() {
    }

    @Override
    public void onFailed(int resourceId, int statusCode) {
    }

    @Override
    public void onDataMessageReceived(String message) {
    }

    @Override
    public void onDataMessageSendFailed(int errorCode) {
    }

    @Override
    public void onRemovedNamespace() {
    }

    @Override
    public void onVolumeChanged(double value, boolean isMute) {
    }

    @Override
    public void onTextTrackEnabledChanged(boolean isEnabled) {
    }

    @Override
    public void onTextTrackStyleChanged(TextTrackStyle style) {
    }

    @Override
    public void onTextTrackLocaleChanged(Locale locale) {
    }
}
