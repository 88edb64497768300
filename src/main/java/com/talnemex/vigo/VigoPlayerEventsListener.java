/*
 * Forwards media player lifecycle events to a VigoDelegate as playback-quality reports, adding the
 * duration and position read from the attached player. createIfEnabled builds a listener only when
 * Utils.isVigoEnabled() is true and returns null otherwise. onSetDataSource starts each stream: it
 * initializes the delegate with a masked URL and an id taken from the path, then resets the
 * remembered auto flag, position, bitrate and track. Bandwidth info events refresh mLastTrack from
 * the player's track list and report manual or automatic bitrate changes. Until a track is known,
 * most reports send position -1, and most overrides call the base method after reporting.
 */
package com.talnemex.vigo;

import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talnemex.heartbeat.HeartbeatServiceBase;
import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.PlayerTrackInfo;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerEventsListener;
import com.talnemex.utils.LogTv;

import vigo.sdk.VigoDelegate;

public class VigoPlayerEventsListener extends HeartbeatServiceBase {

    /**
     * 30 * 1000 = 30000, handed to the base constructor by the only constructor.
     */
    protected static final int HEARTBEAT_INTERVAL = 30 * 1000;

    protected VigoDelegate mVigo;
    /**
     * Auto flag of the playback track seen at the last bandwidth event; set to true for each new
     * data source.
     */
    protected boolean mLastAuto;
    /**
     * Position at the last heartbeat report; -1 after a new data source.
     */
    protected int mLastPosition;
    /**
     * Raw bandwidth value from the last reported bandwidth event; -1 after a new data source.
     */
    int mLastBitrate;
    /**
     * Stays null until a bandwidth event finds a playback track; while null, several reports send
     * position -1 instead of the real one.
     */
    PlayerTrackInfo mLastTrack;
    /**
     * Masked stream URL from encodePath, sent with every bitrate report.
     */
    protected String mUrl;

    /**
     * Set in onAttachMediaPlayer; most callbacks check it for null before reading position or
     * duration.
     */
    protected IMediaPlayer mPlayer;

    /**
     * Private, so instances come only from createIfEnabled.
     */
    private VigoPlayerEventsListener(VigoDelegate vigo) {
        super(HEARTBEAT_INTERVAL);
        mVigo = vigo;
    }

    /**
     * Callers must handle null when the feature is disabled.
     */
    public static IMediaPlayerEventsListener createIfEnabled() {
        if (Utils.isVigoEnabled()) {
            return new VigoPlayerEventsListener(new VigoDelegate());
        }
        return null;
    }

    @Override
    public void onAttachMediaPlayer(IMediaPlayer player) {
        mPlayer = player;
        super.onAttachMediaPlayer(player);
    }

    @Override
    public void onBufferingUpdate(int percent) {
        if (null != mPlayer) {
            Log.d("vigo", "U# percent - " + percent);
            int position = -1;

            // Reports only once a track is known; the first argument sent is always -1.
            if (null != mLastTrack) {
                int duration = mPlayer.getDuration();
                position = mPlayer.getCurrentPosition();
                mVigo.onBufferingUpdate(-1, duration, position);
            }
		}
        super.onBufferingUpdate(percent);
    }

    @Override
    public void onCompletion() {
        if (null != mPlayer) {
            int currentPosition = mPlayer.getCurrentPosition();
            int duration = mPlayer.getDuration();
            // Position 0 with duration 0 means nothing was played, so it is reported as -1.
            if (currentPosition == 0 && duration == 0) {
                currentPosition = -1;
            }
            mVigo.onPlaybackStop(duration, currentPosition);
        }
        super.onCompletion();
    }

    @Override
    public void onError(int what, int extra) {
        mVigo.onError(what, extra);
        super.onError(what, extra);
    }

    @Override
    protected void onHeartBeat() {
        int currentPosition = mPlayer.getCurrentPosition();
        // Reports only when the position has moved or is stuck at -1; for example 5000 at two
        // heartbeats in a row sends nothing the second time.
        if (currentPosition != mLastPosition || currentPosition == -1) {
            mLastPosition = currentPosition;
            if (null == mLastTrack) {
                currentPosition = -1;
            }

            mVigo.onBufferingUpdate(-1, mPlayer.getDuration(), currentPosition);
        }
    }

    @Override
    public void onInfo(int what, int extra) {
        LogTv.d("vigo", "I# what: ", what, ", extra: ", extra);
        if (null != mPlayer) {
            // -1101: playback bandwidth info, extra holds the bitrate
            if (TalneMexMediaPlayer.MEDIA_INFO_BANDWIDTH_PLAYBACK == what) {
                // && binds tighter than ||, so an unchanged bitrate still reports when the
                // remembered track is no longer the playback track.
                if (mLastBitrate != extra || null != mLastTrack && !mLastTrack.isPlayback()) {
                    mLastBitrate = extra;
                    // mLastTrack is reset to null per data source, so this is true on the first
                    // bandwidth event of each stream.
                    boolean firstBitrateDetectionEvent = mLastTrack == null;
                    boolean auto = false;
                    boolean wasAuto = false;
                    // The cast requires the attached player to be a TalneMexMediaPlayer. The first
                    // playback track wins. If there is none, mLastTrack keeps its old value and
                    // auto stays false.
                    PlayerTrackInfo[] sdkTracks = ((TalneMexMediaPlayer) mPlayer).getTracks();
                    for (PlayerTrackInfo sdkTrack : sdkTracks) {
                        if (sdkTrack.isPlayback()) {
                            auto = sdkTrack.isAuto();
                            wasAuto = mLastAuto;
                            mLastTrack = sdkTrack;
                            break;
                        }
                    }

                    // A manual report is skipped only when both this and the previous event were
                    // auto and this is not the first event; on the first event in auto mode it
                    // goes out with height -1 and bitrate 0.
                    if (!auto || !wasAuto || firstBitrateDetectionEvent) {
                        int height = mLastTrack != null ? mLastTrack.getHeight() : -1;
                        // Bytes to kilobits by division, e.g. 2048000 gives 2000; any extra below
                        // 1024 gives 0 and falls back to the track's bitrate.
                        int bitrateKbps = extra / 1024;
                        if (bitrateKbps == 0 && mLastTrack != null) {
                            bitrateKbps = mLastTrack.getBitrate();
                        }
                        if (auto) {
                            // Auto mode is reported as height -1 and bitrate 0.
                            height = -1;
                            bitrateKbps = 0;
                        }
                        mVigo.onManualBitrateChange(height, bitrateKbps, mPlayer.getDuration(), mPlayer.getCurrentPosition(), mUrl);
                    }
                    if (auto) {
                        // Skipped on the first event because the manual report above already
                        // covered it; a computed bitrate of 0 is not sent.
                        if (!firstBitrateDetectionEvent) {
                            int bitrateKbps = extra / 1024;
                            if (bitrateKbps == 0 && mLastTrack != null) {
                                bitrateKbps = mLastTrack.getBitrate();
                            }
                            if (bitrateKbps != 0) {
                                mVigo.onAutoBitrateChange(bitrateKbps, mPlayer.getDuration(), mPlayer.getCurrentPosition(),
                                        mUrl);
                            }
                        }
                    }
                    // Becomes wasAuto at the next bandwidth event.
                    mLastAuto = auto;
                }
                LogTv.d(this, "onInfo, what = MEDIA_INFO_BANDWIDTH_PLAYBACK, bandwidth = ", extra);
            }
            // Runs for every info code, not only bandwidth events.
            int currentPosition = mPlayer.getCurrentPosition();

            if (null == mLastTrack) {
                currentPosition = -1;
            }

            if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                mVigo.onBufferingStart(mPlayer.getDuration(), currentPosition);
            }

            if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                mVigo.onBufferingEnd(mPlayer.getDuration(), currentPosition);
            }
        }
        super.onInfo(what, extra);
    }

    @Override
    public void onPause() {
        if (null != mPlayer) {
            int currentPosition = mPlayer.getCurrentPosition();
            if (null == mLastTrack) {
                currentPosition = -1;
            }
            mVigo.onPausePlayback(mPlayer.getDuration(), currentPosition);
        }
        super.onPause();
    }

    @Override
    public void onPrepareAsync() {
        super.onPrepareAsync();
    }

    @Override
    public void onPrepared() {
        if (null != mPlayer) {
            ((TalneMexMediaPlayer) mPlayer).getTracks();
        }
        super.onPrepared();
    }

    @Override
    public void onRelease() {
        if (null != mPlayer) {
            int currentPosition = mPlayer.getCurrentPosition();
            int duration = mPlayer.getDuration();
            // Same zero-position rule as in onCompletion.
            if (currentPosition == 0 && duration == 0) {
                currentPosition = -1;
            }
            mVigo.onPlaybackStop(duration, currentPosition);
        }
        super.onRelease();
    }

    @Override
    public void onSeek(int offset) {
        if (null != mPlayer) {
            int currentPosition = mPlayer.getCurrentPosition();
            mVigo.onSeek(offset, mPlayer.getDuration(), currentPosition);
        }
        super.onSeek(offset);
    }

    @Override
    public void onSetDataSource(String source, int streamSource) {
        // The masked URL is used both for initialization and for later bitrate reports.
        mUrl = encodePath(source);
        mVigo.initialize(mUrl, getId(source), -2, 0, true);
        mVigo.onPlaybackStart();

        // Reset after starting playback so that the next bandwidth event counts as the first and
        // the next heartbeat always reports.
        mLastAuto = true;
        mLastPosition = -1;
        mLastBitrate = -1;
        mLastTrack = null;
        super.onSetDataSource(source, streamSource);
    }

    @Override
    public void onStart() {
        if (null != mPlayer) {
            int currentPosition = mPlayer.getCurrentPosition();
            if (null == mLastTrack) {
                currentPosition = -1;
            }
            mVigo.onResumePlayback(mPlayer.getDuration(), currentPosition);
        }
        super.onStart();
    }

    @Override
    protected void onStartWatchingStream() {
    }

    @Override
    protected void onEndWatchingStream() {
    }

    private String encodePath(String src) {
        Uri uri = Uri.parse(src);

        return uri.getScheme() + "://" + uri.getHost() + "/XXXX/" + uri.getLastPathSegment();
    }

    private String getId(String src) {
        Uri uri = Uri.parse(src);
        if (null == uri)
            return null;

        // For example a last segment ch1.m3u8 with b_stream_type=live gives live/ch1, and without
        // that parameter gives ch1.
        String b_type = uri.getQueryParameter("b_stream_type");
        String segment = uri.getLastPathSegment();
        if (!TextUtils.isEmpty(segment)) {
            int extensionIndex = segment.lastIndexOf(".");
            // Requiring index > 0 keeps a segment that starts with its only dot, such as .m3u8,
            // whole.
            String filename = extensionIndex > 0 ? segment.substring(0, extensionIndex) : segment;
            return !TextUtils.isEmpty(b_type)
                    ? new StringBuilder().append(b_type).append("/").append(filename).toString() : filename;
        }
        // An empty or missing last segment gives a null id.
        return null;
    }

}
