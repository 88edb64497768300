// Stand-in for the native player's IMediaPlayerNativeAudio: the audio output and its
// post-processing, reported through OnAudioListener.
package com.mediaplayer;

public interface IMediaPlayerNativeAudio {

    void setListener(OnAudioListener listener);

    boolean hasProcessing();

    /**
     * Answers through OnAudioListener.onAudioInfo.
     */
    void getAudioPostprocess();

    /**
     * Toggles post-processing; answers through onAudioProcessingChanged and then onAudioInfo.
     */
    void changeAudioPostprocess();

    interface OnAudioListener {

        void onAudioProcessingChanged();

        void onAudioInfo(Info info);
    }

    class Info {
        public boolean mEnableProcessing;
        public boolean mHasOutput;
        public String mName;
    }
}
