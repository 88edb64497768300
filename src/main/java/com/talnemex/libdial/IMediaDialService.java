package com.talnemex.libdial;

/**
 * The service that follows playback on a selected DIAL device (the "beacon"). DialManager tells it
 * which channel is playing there, and takes the data it produces through {@link Callback}.
 */
public interface IMediaDialService {

    /**
     * The id of the channel or video now playing on the selected device; null when nothing plays
     * there (stopped, unselected, or a remote-control search).
     */
    void setPlaybackChannelId(String channelId);

    /**
     * Receives what the service produces for the selected device, e.g. the playback position.
     */
    interface Callback {
        void onData(String data);
    }
}
