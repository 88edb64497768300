// Stand-in for the native player's MediaPlayerNativeCommon: what a player shares with the app's
// bridge (the external interface, the audio output, the statistic) and a text summary of the
// player for error reports.
package com.mediaplayer;

public class MediaPlayerNativeCommon {

    private final MediaPlayerNative mPlayer;
    private final Audio mAudio = new Audio();
    private final MediaPlayerNativeStatistic mStatistic = new MediaPlayerNativeStatistic();
    private IMediaPlayerNativeExternal mInterface;

    MediaPlayerNativeCommon(MediaPlayerNative player) {
        mPlayer = player;
    }

    /**
     * This stand-in has no decoder of its own; it reports the platform (android) decoder family.
     */
    public static boolean isOMX() {
        return false;
    }

    public static boolean isVLC() {
        return false;
    }

    public static boolean isAND() {
        return true;
    }

    public void setInterface(IMediaPlayerNativeExternal external) {
        mInterface = external;
    }

    public IMediaPlayerNativeExternal getInterface() {
        return mInterface;
    }

    public IMediaPlayerNativeAudio getAudio() {
        return mAudio;
    }

    public MediaPlayerNativeStatistic getStatistic() {
        return mStatistic;
    }

    public String getNotifyMsg() {
        return mPlayer.describe();
    }

    /**
     * The platform output without post-processing: enabling it is not possible, and every request
     * is answered at once with the unchanged state.
     */
    private static final class Audio implements IMediaPlayerNativeAudio {
        private OnAudioListener mListener;

        @Override
        public void setListener(OnAudioListener listener) {
            mListener = listener;
        }

        @Override
        public boolean hasProcessing() {
            return false;
        }

        @Override
        public void getAudioPostprocess() {
            if (mListener != null) {
                mListener.onAudioInfo(info());
            }
        }

        @Override
        public void changeAudioPostprocess() {
            if (mListener != null) {
                mListener.onAudioProcessingChanged();
                mListener.onAudioInfo(info());
            }
        }

        private static Info info() {
            Info info = new Info();
            info.mEnableProcessing = false;
            info.mHasOutput = true;
            info.mName = "default output";
            return info;
        }
    }
}
