/*
 * Turns player callbacks into telemetry events for one playback session at a time. initialize
 * resets the per-session state, each callback updates buffering, pause, quality or bitrate state,
 * and most of them end in sendEvent. sendEvent builds content, playback and event blocks from
 * pooled VigoBinaryBuffer objects and joins them into one buffer. sendVigoEvent turns that buffer
 * into a request URI and queues it on a sender thread that every instance shares. Heartbeats go
 * out from onBufferingUpdate once send_timeout has passed since the last event, so initialize must
 * run first to set watchId and the start times.
 */
package vigo.sdk;

import android.net.TrafficStats;
import android.net.Uri;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.UUID;

public class VigoDelegate
{
    private static final String TAG = "vigo.delegate";

    // Event tags written into the playback event block
    private static final byte EVENT_START = 1;
    private static final byte EVENT_BUFFERING_START = 2;
    private static final byte EVENT_BUFFERING_STOP = 3;
    private static final byte EVENT_PAUSE_START = 4;
    private static final byte EVENT_PAUSE_END = 5;
    private static final byte EVENT_SEEK = 6;
    private static final byte EVENT_HEARTBEAT = 7;
    private static final byte EVENT_BITRATE_CHANGE = 8;
    private static final byte EVENT_END = 9;
    private static final byte EVENT_ERROR_END = 10;

    /**
     * Random UUID string created in initialize; it goes into the playback block and is also passed
     * when the request URI is built.
     */
    private String watchId;
    private short height;
    private String contentId;
    private boolean isError;
    /**
     * Wall-clock start in milliseconds, sent as an absolute timestamp.
     */
    private long playbackStartTs;
    /**
     * elapsedRealtime at initialize, the base for every event's relative time offset.
     */
    private long playbackStartTime;
    /**
     * UTC offset in minutes at playback start, for example +3 hours gives 180.
     */
    private int timeZone;
    private int seqNum;
    private int bufNum;
    private int instantBitrate;
    private String host;
    /**
     * elapsedRealtime when the current buffering period began; 0 means no period is open, which
     * makes onBufferingEnd ignore the call.
     */
    private long bufStartTime;
    /**
     * Last buffer fill percentage from onBufferingUpdate, or null when unknown (after init, seek
     * or buffering start), which is encoded as -1.
     */
    private Integer bufferPct;
    private byte quality;
    private boolean isQualityAdviserSupported = true;
    private static final EventSender sender;
    /**
     * elapsedRealtime of the last sendEvent; setting it to 0 makes the next onBufferingUpdate send
     * a heartbeat at once.
     */
    private long lastSent = 0;
    /**
     * True once a heartbeat was sent at 100%, so a full buffer triggers an extra heartbeat only
     * once until a timed heartbeat below 100% clears it.
     */
    private boolean notified_when_100p;
    private static final Thread sender_thread;
    private boolean is_paused;
    private boolean heartbeat_in_pause;
    private final static int HEARTBEAT_TIMEOUT_ON_PAUSE_VALUE = 120 * 1000; // in milliseconds
    private final static int HEARTBEAT_TIMEOUT_VALUE = 30 * 1000; // in milliseconds
    /**
     * Minimum gap in milliseconds between timed heartbeats: 30 s while playing, 120 s while paused
     * with heartbeat_in_pause set.
     */
    private int send_timeout;

    /**
     * One EventSender and its thread are started when the class loads and are shared by every
     * delegate instance.
     */
    static
    {
        sender = new EventSender();
        sender_thread = new Thread(sender);
        sender_thread.start();
    }

    public VigoDelegate()
    {
        seqNum = 0;
        send_timeout = HEARTBEAT_TIMEOUT_VALUE;
        notified_when_100p = false;
        is_paused = false;
        heartbeat_in_pause = true;
    }

    /**
     * Same as the full initialize, with an empty contentId.
     */
    @Deprecated
    public void initialize(String contentUrl, int ctw, int instantBitrate, boolean heartbeatInPause)
    {
        initialize(contentUrl, "", ctw, instantBitrate, heartbeatInPause);
    }

    /**
     * Builds the request URI with the session parameters and the encoded buffer, then queues it
     * with a wall-clock timestamp for the sender thread. Failures are logged, so callers never see
     * an exception.
     */
    private void sendVigoEvent( VigoBinaryBuffer vbb )
    {
        try
        {
            Uri.Builder uriBuilder = Uri.parse("https://api.telemetry.example/uxzoom/3/notify").buildUpon();
            uriBuilder = config.vigo_2.fillPlaybackUrlParams(uriBuilder, config.svcid, watchId, vbb);
            Uri uri = uriBuilder.build();
            DefferedEvent evt = new DefferedEvent();
            evt.URI = uri;
            evt.timestamp = System.currentTimeMillis();
            sender.addEvent(evt);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Error sending vigo event", e);
        }
    }

    /**
     * sendEvent passes host as videoId. Null strings are written as empty strings, and bitrate and
     * duration are cut to int.
     */
    private VigoBinaryBuffer setupContentInformation(byte videoQuality, short ctw, long instantBitrate, long duration, String videoId, String contentId)
    {
        VigoBinaryBuffer ret = VigoBinaryBuffer.getObject();
        ret.setTag((short) 2);
        try
        {
            ret.addByteToBuffer((byte)1)
                    .addByteToBuffer(videoQuality)
                    .addIntToBuffer((int) instantBitrate)
                    .addIntToBuffer((int) duration)
                    .addStringToBuffer(videoId == null ? "" : videoId)
                    .addShortToBuffer(ctw)
                    .addStringToBuffer(contentId == null ? "" : contentId)
                    .updateLength();
            Log.d(TAG, "setupContentInformation: duration " + duration + " bitrate " + (int)instantBitrate + " quality " + videoQuality);
        }
        catch (Exception e)
        {
            // Any failure while writing resets the buffer, but it is still returned so the caller
            // can combine and release it as usual.
            ret.reset();
        }

        return ret;
    }

    /**
     * Holds the per-session identity: watchId, start timestamp, time-zone offset and a fixed
     * platform string.
     */
    private VigoBinaryBuffer setupPlaybackInfo()
    {
        VigoBinaryBuffer ret = VigoBinaryBuffer.getObject();
        ret.setTag((short)3);
        try
        {
            ret.addStringToBuffer(watchId)
                    .addLongToBuffer(playbackStartTs)
                    .addShortToBuffer((short) timeZone)
                    .addStringToBuffer("AndroidCustom")
                    .updateLength();
        }
        catch (Exception e)
        {
            ret.reset();
        }

        return ret;
    }

    /**
     * The common fields are followed by optional trailing fields that depend on the event type,
     * and updateLength runs only after all of them are added.
     */
    private VigoBinaryBuffer setupPlaybackEventInformation(byte eventTag, long timestamp, long playbackPositionSeconds)
    {
        VigoBinaryBuffer ret = VigoBinaryBuffer.getObject();
        ret.setTag((short) 4);
        try
        {
            ret.addByteToBuffer(eventTag)
                    .addIntToBuffer(++seqNum)
                    .addIntToBuffer((int) (timestamp - playbackStartTime))
                    .addIntToBuffer((int) playbackPositionSeconds)
                    .addIntToBuffer(bufferPct != null ? bufferPct * 1000000 : -1)
                    .addLongToBuffer(TrafficStats.getTotalRxBytes())
                    .addIntToBuffer(instantBitrate)
                    .addByteToBuffer(bufStartTime != 0 ? (byte) 1 : 0);
            Log.d(TAG, "setupPlaybackEventInformation: position " + playbackPositionSeconds
                    + " bytes " + TrafficStats.getTotalRxBytes()
                    + " bitrate " + instantBitrate);
            if (EVENT_BUFFERING_STOP == eventTag)
            {
                // The stop event reuses the current bufNum and adds the period length, for example
                // a start at 8000 and a stop at 9200 gives 1200 ms.
                ret.addIntToBuffer(bufNum).addIntToBuffer((int) (timestamp - bufStartTime));
                Log.d(TAG, "setupPlaybackEventInformation: buffering duration " + (int) (timestamp - bufStartTime));
            }
            else if (EVENT_BUFFERING_START == eventTag)
            {
                // Each buffering start takes the next number, so the first one in a session is 1.
                ret.addIntToBuffer(++bufNum);
                Log.d(TAG, "setupPlaybackEventInformation: buffering number " + bufNum);
            }
            ret.updateLength();
        }
        catch (Exception e)
        {
            ret.reset();
        }

        return ret;
    }

    /**
     * An unparsable URI leaves the previous host unchanged.
     */
    private void setHost(Uri uri)
    {
        try
        {
            host = uri.getHost();
        }
        catch (Exception ignored) { }
    }

    /**
     * A heartbeat at the old position is sent before the seek event, and bufferPct is cleared in
     * between so the seek event reports -1. The seek event carries the percent, truncated, where
     * the position would go (37.8 becomes 37).
     */
    public void onSeek(float percent, long videoDuration, long videoPosition)
    {
        Log.d(TAG, "onSeek: offset " + percent + " bufferPct " + bufferPct + ", duration " + videoDuration + ", position " + videoPosition + ", host " + host);
        if (!isQualityAdviserSupported)
            return;

        sendEvent(EVENT_HEARTBEAT, videoPosition, videoDuration);
        bufferPct = null;
        sendEvent(EVENT_SEEK, (long)percent, videoDuration);
    }

    /**
     * Resets every per-session field, so a delegate can be reused for the next video. It also
     * registers this instance as config.delegate.
     */
    public void initialize(final String contentUrl, final String contentId, final int ctw, final int bitrate, final boolean heartbeatInPause)
    {
        config.delegate = this;
        quality = getQuality(ctw);
        height = (short) ctw;
        this.contentId = contentId;
        isError = false;

        lastSent = 0;

        heartbeat_in_pause = heartbeatInPause;

        watchId = UUID.randomUUID().toString();
        playbackStartTime = SystemClock.elapsedRealtime();
        seqNum = 0;
        bufNum = 0;
        bufStartTime = 0;
        bufferPct = null;

        playbackStartTs = System.currentTimeMillis();
        Calendar now = Calendar.getInstance();
        timeZone = now.getTimeZone().getOffset(playbackStartTs) / (1000 * 60);
        instantBitrate = bitrate;
        notified_when_100p = false;

        // A null URL keeps the host from the previous session.
        if (contentUrl != null)
            setHost(Uri.parse(contentUrl));
    }

    /**
     * Maps a picture height to a quality code, for example 720 gives 5 and 1080 gives 6. Heights
     * not listed, such as 600, give 0, which onManualBitrateChange treats like the initial state.
     */
    private static byte getQuality(int ctw)
    {
        Log.d(TAG, "picture height: " + ctw);
        byte ret = 0;
        switch (ctw)
        {
            case -1:
                ret = 100;
                break;
            case 90:
                ret = 101;
                break;
            case 144:
            case 180:
                ret = 1;
                break;
            case 240:
            case 270:
                ret = 2;
                break;
            case 360:
                ret = 3;
                break;
            case 480:
            case 540:
                ret = 4;
                break;
            case 720:
                ret = 5;
                break;
            case 1080:
                ret = 6;
                break;
            case 1440:
                ret = 7;
                break;
            case 2160:
                ret = 8;
                break;
            case 3072:
                ret = 9;
                break;
            case -2:
                ret = -1;
                break;
            default:
                break;
        }
        Log.d(TAG, "picture quality: "+ret);
        return ret;
    }

    /**
     * Only the first error of a session sends an event, with position and duration -1; isError is
     * cleared again only by initialize.
     */
    public void onError(int what, int extra)
    {
        Log.d(TAG, "onError: "+what);
        if (!isQualityAdviserSupported)
            return;

        if (!isError)
        {
            isError = true;
            sendEvent(EVENT_ERROR_END, -1, -1);
            // Clearing lastSent makes the next buffering update send a heartbeat immediately.
            lastSent = 0;
        }
    }

    /**
     * Repeated pause calls send only one pause-start event.
     */
    public void onPausePlayback(long videoDuration, long videoPosition)
    {
        if (!isQualityAdviserSupported)
            return;

        if (!is_paused)
        {
            Log.d(TAG, "onPausePlayback: " + videoPosition + " bufferPct = " + bufferPct + " isQualityAdviserSupported " + isQualityAdviserSupported);
            sendEvent(EVENT_PAUSE_START, videoPosition, videoDuration);
        }

        is_paused = true;
        // Either the heartbeat interval is stretched while paused, or lastSent is cleared so the
        // next buffering update reports at once.
        if (heartbeat_in_pause) {
            send_timeout = HEARTBEAT_TIMEOUT_ON_PAUSE_VALUE;
        }
        else {
            lastSent = 0;
        }
    }

    /**
     * A pause-end is sent only after a recorded pause, but the pause flag and the 30 s interval
     * are reset in any case.
     */
    public void onResumePlayback(long videoDuration, long videoPosition)
    {
        if (isQualityAdviserSupported && is_paused)
        {
            Log.d(TAG, "onResumePlayback: " + videoPosition + " bufferPct " + bufferPct);
            sendEvent(EVENT_PAUSE_END, videoPosition, videoDuration);
        }

        is_paused = false;
        send_timeout = HEARTBEAT_TIMEOUT_VALUE;
    }

    /**
     * Turns on change collection from the session start time, then sends the start event with
     * position -1 and duration 0.
     */
    public void onPlaybackStart()
    {
        if (!isQualityAdviserSupported)
            return;

        Log.d(TAG, "onPlaybackStart: isQualityAdviserSupported = "+ isQualityAdviserSupported);
        config.vigo_2.collectPlaybackChangesON(playbackStartTime);
        sendEvent(EVENT_START, -1, 0);
        // Set after sending, so the start event carries the flag as set by initialize, while the
        // first onBufferingEnd measures the initial load from this point.
        bufStartTime = SystemClock.elapsedRealtime();
    }

    public void onBufferingUpdate(int percent, long videoDuration, long videoPosition)
    {
        if(!isQualityAdviserSupported)
            return;
        bufferPct = percent;
        long now = SystemClock.elapsedRealtime();
        // Sends when more than send_timeout ms have passed since the last event (always true when
        // lastSent is 0), or when the buffer first reaches 100%.
        if (send_timeout < now - lastSent || (!notified_when_100p && 100 == percent))
        {
            // A timed heartbeat below 100% clears the flag, so a later return to 100% reports
            // again.
            notified_when_100p = (100 == percent);
            Log.d(TAG, "onBufferingUpdate: percent " + percent + "%, pos = " + videoPosition + ", bufferPct " + bufferPct + ", seqNum " + seqNum +" isQualityAdviserSupported "+isQualityAdviserSupported);
            sendEvent(EVENT_HEARTBEAT, videoPosition, videoDuration);
        }
    }

    public void onHeartbeat(long videoDuration, long videoPosition)
    {
        if (!isQualityAdviserSupported)
            return;

        Log.d(TAG, "onHeartbeat: position " + videoPosition + ", bufferPct " + bufferPct);
        sendEvent(EVENT_HEARTBEAT, videoPosition, videoDuration);
    }

    public void onBufferingStart(long videoDuration, long videoPosition)
    {
        if (!isQualityAdviserSupported)
            return;

        // The fill level is unknown until the next buffering update.
        bufferPct = null;
        Log.d(TAG, "onBufferingStart: " + videoPosition + " bufferPct " + bufferPct);
        bufStartTime = SystemClock.elapsedRealtime();
        sendEvent(EVENT_BUFFERING_START, videoPosition, videoDuration);
    }

    public void onBufferingEnd(long videoDuration, long videoPosition)
    {
        // Without an open buffering period there is nothing to measure, so duplicate or unmatched
        // ends are dropped.
        if (!isQualityAdviserSupported || bufStartTime == 0)
            return;

        Log.d(TAG, "onBufferingEnd: " + videoPosition + " bufferPct " + bufferPct);
        sendEvent(EVENT_BUFFERING_STOP, videoPosition, videoDuration);
        bufStartTime = 0;
    }

    public void onManualBitrateChange(int newCtw, int instantBitrate, long duration, long playbackPosition, String newManifestUrl)
    {
        // The host is updated even when the event is skipped later.
        byte newQuality = getQuality(newCtw);
        if (null != newManifestUrl)
            setHost(Uri.parse(newManifestUrl));
        if (!isQualityAdviserSupported)
            return;
        if (newQuality == quality)
            return;

        // Bitrate and height are stored before the branch, so both event kinds report the new
        // values.
        this.instantBitrate = instantBitrate;
        height = (short) newCtw;
        // Quality 0 (unlisted height) or -1 (height -2) means no real quality was known yet, so
        // the change is reported as a heartbeat and not as a bitrate change.
        if (0 == quality || -1 == quality)
        {//initialization when a player start
            Log.d(TAG, "UpdateQuality: newBitrate "+ instantBitrate + " bufferPct " + bufferPct + ", quality = " + (int)newQuality);
            quality = newQuality;
            sendEvent(EVENT_HEARTBEAT, playbackPosition, duration);
        }
        else
        {
            Log.d(TAG, "onManualBitrateChange bitrate_change: newBitrate "+ instantBitrate + " bufferPct " + bufferPct + ", quality = " + (int)newQuality);
            quality = newQuality;
            sendEvent(EVENT_BITRATE_CHANGE, playbackPosition, duration);
        }
    }

    public void onAutoBitrateChange(int newBitrate, long duration, long playbackPosition, String newManifestUrl)
    {
        if(!isQualityAdviserSupported)
            return;
        // An unchanged bitrate returns before the host is updated.
        if (instantBitrate == newBitrate) {
            return;
        }
        Log.d(TAG, "onAutoBitrateChange: oldBitrate " + instantBitrate + " newBitrate " + newBitrate + " bufferPct " + bufferPct + ", quality = " + (int)quality);

        instantBitrate = newBitrate;
        if (null != newManifestUrl)
            setHost(Uri.parse(newManifestUrl));

        sendEvent(EVENT_HEARTBEAT, playbackPosition, duration);
    }

    /**
     * Sends the end event, forces the next heartbeat and stops change collection; later callbacks
     * still send until initialize starts a new session.
     */
    public void onPlaybackStop(long videoDuration, long videoPosition)
    {
        Log.d(TAG, "onPlaybackStop: duration "+videoDuration+", position "+videoPosition+", bufferPct "+bufferPct);
        if (!isQualityAdviserSupported)
            return;

        sendEvent(EVENT_END, videoPosition, videoDuration);
        lastSent = 0;
        config.vigo_2.collectPlaybackChangesOFF();
    }

    public void sendEvent(byte eventTag, long playbackPosition, long duration)
    {
        long now = SystemClock.elapsedRealtime();
        // Recorded before building, so failures still restart the heartbeat timer.
        lastSent = now;
        try
        {
            VigoBinaryBuffer playbackInfo = this.setupPlaybackInfo();
            VigoBinaryBuffer videoInfo = this.setupContentInformation(quality, height, instantBitrate, duration, host, contentId);
            VigoBinaryBuffer playbackEventInfo = this.setupPlaybackEventInformation(eventTag, now, playbackPosition);

            try
            {
                VigoBinaryBuffer to_send = VigoBinaryBuffer.getObject();
                // Blocks are joined in the order content, playback, event.
                to_send.addBuffer(videoInfo)
                        .addBuffer(playbackInfo)
                        .addBuffer(playbackEventInfo);
                sendVigoEvent(to_send);
            }
            finally
            {
                // The three part buffers go back to the pool even if combining or queuing throws.
                videoInfo.returnObject();
                playbackInfo.returnObject();
                playbackEventInfo.returnObject();
            }
        } catch (Exception ignore){}
    }

}
