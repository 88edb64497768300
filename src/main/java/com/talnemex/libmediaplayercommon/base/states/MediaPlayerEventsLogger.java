/*
 * Logs media player callbacks to the debug log in fixed-width columns, and passes attach, error,
 * prepared and non-empty data-source events on to the state machine adapter base. The constructor
 * gives the base a nested listener that logs each state transition by name, together with the
 * milliseconds since the previous transition. Buffering, info, seek-complete and video-size
 * callbacks only log and do not call super. onPrepared and onSeekComplete read the player stored
 * by onAttachMediaPlayer, so attach must come first.
 */
package com.talnemex.libmediaplayercommon.base.states;

import android.text.TextUtils;

import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer;
import com.talnemex.utils.LogTv;

public class MediaPlayerEventsLogger extends MediaPlayerStateMachineAdapter {
    public static final String TAG = "MediaPlayerLogger";

    /**
     * Null until onAttachMediaPlayer runs; onPrepared and onSeekComplete dereference it.
     */
    private IMediaPlayer mPlayer;

    public MediaPlayerEventsLogger() {
        super(new MediaPlayerStateLogger());
    }

    @Override
    public void onAttachMediaPlayer(IMediaPlayer mediaPlayer) {
        super.onAttachMediaPlayer(mediaPlayer);
        mPlayer = mediaPlayer;
    }

    @Override
    public void onBufferingUpdate(int percent) {
        // Right-aligns the percent to three characters, so 5 gives "  5", 42 gives " 42" and 100
        // gives "100".
        String percentStr = percent < 10 ? "  " + String.valueOf(percent) :
                percent < 100 ? " " + String.valueOf(percent) : String.valueOf(percent);
        LogTv.d(TAG, "on buffering complete( -", percentStr, "%");
    }

    @Override
    public void onError(int what, int extra) {
        LogTv.d(TAG, "on error. what(", getErrorWhatString(what), ";", getUserFriendlyNumber(what),
                "). extra(", getUserFriendlyNumber(extra), ")");
        // The event is logged before delegating, so this line precedes anything the base logs
        // while handling it.
        super.onError(what, extra);
    }

    @Override
    public void onInfo(int what, int extra) {
        LogTv.d(TAG,  "on info.  what(", getInfoWhatString(what), ";", getUserFriendlyNumber(what),
                "). extra(", getUserFriendlyNumber(extra), ")");
    }

    @Override
    public void onPrepared() {
        super.onPrepared();
        showPlayerType(mPlayer);
    }

    @Override
    public void onSeekComplete() {
        LogTv.d(TAG, "on seek complete. pos - ", mPlayer.getCurrentPosition());
    }

    @Override
    public void onSetDataSource(String source, int startFrom) {
        LogTv.d(TAG,  "on set data source(seek to ", startFrom, ") path - ", source);
        // TextUtils.isEmpty is true for both null and "", so such a source is logged but never
        // forwarded to the base.
        if (!TextUtils.isEmpty(source)) {
            super.onSetDataSource(source, startFrom);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        LogTv.d(TAG,  "on video size changed. ", width, " X ", height);
    }


    private static final String ZERO = String.valueOf(0);
    private static final int NUMBER_OF_CHARS_DEC = 5;
    private static final int NUMBER_OF_CHARS_IN_HEX = 4;

    /**
     * Right-aligns the decimal form in five characters, then appends the uppercase hex form
     * zero-padded to four digits; 701 becomes "  701 - 0x02BD". Negative values give the full
     * two's-complement hex, so -1004 becomes "-1004 - 0xFFFFFC14" with no padding, because a
     * negative diff skips both loops.
     */
    private static String getUserFriendlyNumber(int number) {
        StringBuilder builder = new StringBuilder();

        String numberStr = String.valueOf(number);
        int diff = NUMBER_OF_CHARS_DEC - numberStr.length();
        for (int i =0; i < diff; ++i) {
            builder.append(" ");
        }
        builder.append(numberStr);
        builder.append(" - 0x");

        String hexStr = Integer.toHexString(number);
        diff = NUMBER_OF_CHARS_IN_HEX - hexStr.length();
        for (int i = 0; i < diff; ++i) {
            builder.append(ZERO);
        }

        builder.append(hexStr.toUpperCase());

        return builder.toString();
    }

    /**
     * Names are padded to 15 characters to keep log columns aligned; unlisted codes return 15
     * spaces so the column width stays the same.
     */
    private static String getErrorWhatString(int what) {
        switch (what) {
            case 1: return "UNKNOWN        ";
            case 100: return "SERVER_DIED    ";
            case -2001: return "DEV_PROVISION  ";
            case -2002: return "DEV_NOT_SECURED";
            case -110: return "TIMED_OUT      ";
            case -1010: return "UNSUPPORTED    ";
            case -1004: return "ERROR_IO       ";
            case -1007: return "MALFORMED      ";
            case 201: return "CODEC_FAILED   ";
            case -1301: return "DEV_DEC_LAGG   ";

            default:return "               ";
        }
    }

    /**
     * Most names are padded to 19 characters, and unlisted codes return 19 spaces.
     */
    private static String getInfoWhatString(int what) {
        switch (what) {
            case 1: return "UNKNOWN            ";
            case 3: return "V_RENDERING_START  ";
            case 700: return "V_TRACK_LAGGING    ";
            case 701: return "BUFFERING_START    ";
            case 702: return "BUFFERING_END      ";
            case 703: return "NETWORK_BANDWIDTH  ";
            case 800: return "BAD_INTERLEAVING   ";
            case 801: return "NOT_SEEKABLE       ";
            case 802: return "METADATA_UPDATE    ";
            case -1301: return "DEVICE_DECODER_LAGGING";

            default:return "                   ";
        }
    }

    private static final void showPlayerType(final IMediaPlayer player) {
        LogTv.d(TAG, "Player type: ", player.getPlayerType());
    }

    /**
     * Passed to the base in the constructor; it records the latest state and measures the time
     * between consecutive transitions.
     */
    private static final class MediaPlayerStateLogger implements IMediaPlayerStateChangeListener {
        /**
         * Stays -1 until the first transition, so toString falls through to the default name.
         */
        private int mStateCode = -1;
        private long mLastStateChangeTime;

        public MediaPlayerStateLogger() {
            // Starting the clock at construction makes the first logged interval run from creation
            // to the first transition.
            mLastStateChangeTime = System.currentTimeMillis();
        }

        @Override
        public void onMediaPlayerStateChanged(int old, int newState) {
            mStateCode = newState;
            final long curTime = System.currentTimeMillis();
            // Wall-clock difference in milliseconds; the stored time is updated right after, so
            // each interval covers only the gap since the previous change.
            final long diff = curTime - mLastStateChangeTime;
            mLastStateChangeTime = curTime;
            LogTv.d("MediaPlayerLoggerState", "on state changed: from ", getCodeString(old), " to ",
                    getCodeString(newState), ". (ms)", diff);
        }

        @Override
        public String toString(){ return "State - " + getCodeString(mStateCode); }

        /**
         * Maps state codes 0 to 9 to padded names, and any other code to the default.
         */
        private static final String getCodeString(int state) {
            switch (state) {
                case 0: return "Idle       ";
                case 1: return "Initialized";
                case 2: return "Preparing  ";
                case 3: return "Prepared   ";
                case 4: return "Started    ";
                case 5: return "Stopped    ";
                case 6: return "Paused     ";
                case 7: return "Playback completed";
                case 8: return "End        ";
                case 9: return "Error      ";
                default: return "Uknown     ";
            }
        }
    }
}
