/*
 * Builds a text playback report for the native player. init creates a buffer only when the native
 * player is selected and some report is wanted. The event methods then append timestamped lines
 * with elapsed times, and onNotify records QOS samples: the first twenty go straight into the
 * text, and later ones go into a queue of at most twenty rows that makeReport appends once. send
 * or onError passes the text to NetworkTest and Bugsnag according to PlayerUtils and then drops
 * the buffer, so init must run again before the next session records anything.
 */
package com.talnemex.libtvmediaplayer;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.mediaplayer.MediaPlayerNativeException;
import com.talnemex.libbugsnag.BugsnagBase;
import com.talnemex.libmediaplayercommon.base.player.PlayerQOS;
import com.talnemex.libmediaplayercommon.base.player.PlayerTrackInfo;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.libtvmediaplayer.verification.network.NetworkTest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

@SuppressLint("SimpleDateFormat")
public class TalneMexMediaPlayerReport {
    private static final int REPORT_CAPACITY = 1024;
    private static final int REPORT_QOS_CAPACITY = 20;
    /**
     * Static, so the five-minute QOS notification throttle is shared by every report instance.
     */
    private static long mQOSExpirationTime = 0;
    private static final long PLAYER_QOS_EXPIRATION_TIME_MS = 5 * 60 * 1000;         // 5min

    /**
     * The hh pattern is a 12-hour clock with no AM/PM marker.
     */
    private final SimpleDateFormat mTimestampFormat = new SimpleDateFormat("[hh:mm:ss.SSS] ");
    private StringBuilder mBuffer = null;
    private long mMeasureTime = 0;
    private long mStartTime = 0;
    private long mQOSCounter = 0;
    /**
     * Running total of downloaded megabytes across all samples in the session.
     */
    private float mTrafficMb = 0;
    private LinkedList<QOSRow> mQOSQueue = new LinkedList<>();
    private boolean mReportDone = false;

    /**
     * Holds the latest sample's buffering time, which send passes on; it is replaced each time,
     * not summed.
     */
    private int mBufferingTimeSecPerHour = 0;

    public TalneMexMediaPlayerReport() {
        // The queue always starts with one row because onNotify's getFirst needs a row to fill.
        mQOSQueue.add(new QOSRow());
    }

    private class QOSRow {
        private PlayerQOS mValue = new PlayerQOS();
        private String mTimestamp;
        private float mTrafficMb = 0;
        private long mIndex = 0;

        public void append(final StringBuilder builder) {
            if (mValue != null) {
                builder.append(mTimestamp);
                builder.append(String.format("qos[%d]", mIndex));
                builder.append(String.format(" %.2f (mb) ", mTrafficMb));
                mValue.append(builder);
            }
        }

        public void set(@NonNull final PlayerQOS v, final long idx, final float traffic) {
            mValue.set(v);
            mIndex = idx;
            mTrafficMb = traffic;
            mTimestamp = mTimestampFormat.format(new Date());
        }
    }

    private void appendTimestamp() {
        if (mBuffer != null) {
            mBuffer.append(mTimestampFormat.format(new Date()));
        }
    }

    private boolean isNeedReport() {
        return PlayerUtils.hasPlayerInfo() || PlayerUtils.isQOSEnabled() || PlayerUtils.isNeedReport();
    }

    private void makeReport() {
        // Runs at most once per session, and only when at least one QOS sample has arrived.
        if (mBuffer == null || mReportDone || mQOSQueue.isEmpty() || mQOSCounter == 0) {
            return;
        }

        mBuffer.append("...................\n");
        for (final QOSRow row: mQOSQueue) {
            row.append(mBuffer);
        }
        mReportDone = true;
    }

    private void sendImpl(int bufferingTimeSec) {
        if (mBuffer == null) {
            return;
        }

        mBuffer.append("\nHas player info: " + String.valueOf(PlayerUtils.hasPlayerInfo()));
        mBuffer.append("\nBuffering time: " + String.valueOf(bufferingTimeSec) + "(sec per hour)\n");
        String body = mBuffer.toString();

        // The network test runs when a positive buffering threshold is set and isQOSEnabled
        // accepts the buffering time, or whenever a report has been requested.
        if ((PlayerUtils.getQOSBufferingThreshold() > 0 && PlayerUtils.isQOSEnabled(bufferingTimeSec))
            || PlayerUtils.isNeedReport())
        {
            NetworkTest.start(body, PlayerUtils.isNeedReport());
        }

        // A requested report or player info is sent as a report exception. Otherwise a QOS
        // exception is sent, at most once per five minutes across all instances.
        if (PlayerUtils.isNeedReport() || PlayerUtils.hasPlayerInfo()) {
            LibraryInit.bugsnagNotify(MediaPlayerNativeException.report(), body, BugsnagBase.Severity.INFO, true);
        }
        else if (PlayerUtils.isQOSEnabled(bufferingTimeSec) && System.currentTimeMillis() > mQOSExpirationTime) {
            LibraryInit.bugsnagNotify(MediaPlayerNativeException.qos(), body, BugsnagBase.Severity.INFO, true);
            mQOSExpirationTime = System.currentTimeMillis() + PLAYER_QOS_EXPIRATION_TIME_MS;
        }

        // Clearing the buffer makes every later event a no-op until init builds a new one.
        PlayerUtils.needReport(false);
        mBuffer = null;
    }

    private void setReady() {
        mStartTime = System.currentTimeMillis();
    }

    public void init() {
        mBuffer = null;
        mBufferingTimeSecPerHour = 0;
        mReportDone = false;
        mQOSCounter = 0;
        mTrafficMb = 0;
        mQOSQueue.clear();
        mQOSQueue.add(new QOSRow());
        // Without a buffer, every recording method does nothing, except that onInfo still sets the
        // start time.
        if (PlayerUtils.isNativeSelected() && isNeedReport()) {
            mBuffer = new StringBuilder();
            mBuffer.ensureCapacity(REPORT_CAPACITY);
        }
    }

    public void send() {
        makeReport();
        sendImpl(mBufferingTimeSecPerHour);
    }

    public void setDataSource(final String url) {
        if (mBuffer != null) {
            appendTimestamp();
            mBuffer.append("setDataSource: " + url + "\n");
            mMeasureTime = System.currentTimeMillis();
        }
    }

    public void onError(final int what, final int extra, final StringBuilder message, boolean reset) {
        if (mBuffer != null) {
            if (reset) {
                // With reset, the earlier history is discarded and only the error message is sent.
                mBuffer.setLength(0);
            }
            mBuffer.append(message);
            mBuffer.append("\nError: (what: " + what + " extra: " + extra + ")\n");
            // The error path skips makeReport, so queued QOS rows are not included, and passes -1
            // as the buffering time.
            sendImpl(-1);
        }
    }

    public void onPrepared(TalneMexMediaPlayerNative player) {
        if (mBuffer == null) {
            return;
        }

        // For player type 1 the start time is set at prepare; otherwise only a decoder success in
        // onInfo sets it.
        if (player.getPlayerType() == 1)
            setReady();

        appendTimestamp();
        // The elapsed time is measured since setDataSource. The measure then restarts, so later
        // decoder and size lines count from prepare.
        mBuffer.append("Prepared + " + (System.currentTimeMillis() - mMeasureTime) + "(ms)\n");
        mMeasureTime = System.currentTimeMillis();

        PlayerTrackInfo [] tracks = player.getTracks();

        for (PlayerTrackInfo e : tracks) {
            appendTimestamp();
            mBuffer.append(e.toString() + "\n");
        }
    }

    public void onInfo(int what, int extra) {
        if (what == TalneMexMediaPlayer.MEDIA_INFO_DEVICE_DECODER_SUCCESS) {
            setReady();
            if (mBuffer != null) {
                appendTimestamp();
                // An extra of 0 is logged as video, and any other value as audio.
                mBuffer.append("Decoder ").append(extra == 0 ? "video" : "audio")
                        .append(" success + ").append((System.currentTimeMillis() - mMeasureTime) + "(ms)\n");
            }
        }
    }

    public void onVideoSizeChanged(int w, int h) {
        if (mBuffer == null) {
            return;
        }

        appendTimestamp();
        mBuffer.append("VideoSizeChanged + " + (System.currentTimeMillis() - mMeasureTime) + "(ms) " +
                w + "x" + h + " \n");
    }

    public void onNotify(@NonNull final PlayerQOS v) {
        if (mBuffer == null || mReportDone) {
            return;
        }

        // Buffering time is taken from the latest sample.
        mBufferingTimeSecPerHour = v.mBufferingTimeSec;
        // Bytes are converted to megabytes and added to the total; for example, 3145728 bytes add
        // 3.00.
        mTrafficMb += (float)v.mNetDownloadBytes / 1024 / 1024;
        // Example: samples 1 to 20 each overwrite the single first row and are appended at once.
        // Sample 21 adds a second row without appending anything. Once the queue holds 20 rows,
        // each new sample recycles the oldest row, so makeReport prints only the latest 20
        // samples.
        if (mQOSCounter++ < REPORT_QOS_CAPACITY) {
            QOSRow row = mQOSQueue.getFirst();
            row.set(v, mQOSCounter, mTrafficMb);
            row.append(mBuffer);
        }
        else {
            QOSRow row;

            if (mQOSQueue.size() >= REPORT_QOS_CAPACITY) {
                row = mQOSQueue.poll();
            }
            else {
                row = new QOSRow();
            }

            row.set(v, mQOSCounter, mTrafficMb);
            mQOSQueue.add(row);
        }
    }

    @Override
    public String toString() {
        // Calling toString appends the QOS rows and marks the report done, so any later samples
        // are ignored.
        makeReport();
        return mBuffer != null ? mBuffer.toString() : null;
    }
}
