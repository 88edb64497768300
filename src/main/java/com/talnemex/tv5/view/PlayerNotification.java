/*
 * Drives two optional overlays on a player screen: an audio-only panel with a logo, title and
 * reason, and a buffering panel with a progress bar and a low-connection message. setPlayer
 * supplies the player and track list, setSelectedBandwidth records the chosen stream bitrate and
 * shows or hides the audio-only panel from the matching track, and showBuffering compares the
 * player position across one posted message before revealing the buffering panel. The selected
 * bandwidth is shared by both panels: it picks the audio-only track and is the divisor for
 * buffering progress. A pre-draw listener pads the buffering panel so it sits above a sibling
 * bottom panel.
 */
package com.talnemex.tv5.view;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.parcelables.SimpleUrlImage;
import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libmediaplayercommon.base.player.PlayerQOS;
import com.talnemex.libmediaplayercommon.base.player.PlayerTrackInfo;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerPreferencesHelper;
import com.talnemex.tv5.R;
import com.talnemex.widgets.BaseImageView;

public class PlayerNotification {
    @Nullable
    private final View mAudioOnlyView;
    @Nullable
    private final View mBufferingView;
    @Nullable
    private final TextView mMode;
    @Nullable
    private final TextView mModeReason;
    @Nullable
    private final ProgressBar mBufferingProgressBar;
    @Nullable
    private final TextView mBuffering;
    @Nullable
    private final BaseImageView mLogo;

    @Nullable
    private TalneMexMediaPlayer mPlayer;
    /**
     * Set only through setPlayer; while it is null the audio-only check finds nothing and always
     * returns false.
     */
    private PlayerTrackInfo[] mTrackInfo;

    /**
     * Last value shown on the buffering bar, kept between 0 and 100; hideBuffering resets it so
     * the next episode starts from the measured ratio.
     */
    private int mLastBufferingProgress;
    private BufferingOnPreDrawListener mBufferingOnPreDrawListener;
    private int mStreamBandwidth;
    /**
     * Bitrate set by setSelectedBandwidth; 0 or less disables both the audio-only track match and
     * the buffering progress calculation.
     */
    private int mSelectedStreamBandwidth;
    /**
     * URL currently loaded into the logo, kept so the same URL is not reloaded on every call.
     */
    private String mLogoUrl;

    public PlayerNotification(View audioOnlyView, View bufferingView) {
        mAudioOnlyView = audioOnlyView;
        mBufferingView = bufferingView;
        if (mAudioOnlyView != null) {
            //noinspection ConstantConditions
            mLogo = (BaseImageView) mAudioOnlyView.findViewById(R.id.logo);
            mMode = (TextView) mAudioOnlyView.findViewById(R.id.mode);
            mModeReason = (TextView) mAudioOnlyView.findViewById(R.id.mode_reason);
        } else {
            mLogo = null;
            mMode = null;
            mModeReason = null;
        }
        if (mBufferingView != null) {
            mBufferingProgressBar = (ProgressBar) mBufferingView.findViewById(R.id.buffering_progress);
            mBuffering = (TextView) mBufferingView.findViewById(R.id.buffering);
        } else {
            mBuffering = null;
            mBufferingProgressBar = null;
        }
    }

    /**
     * Removing the existing listener before adding it again keeps a single registration, since the
     * listener removes itself after one pre-draw and may or may not still be attached. The caller
     * must already have checked that the buffering view is not null.
     */
    private void attachPredrawListener() {
        if (mBufferingOnPreDrawListener != null) {
            mBufferingView.getViewTreeObserver().removeOnPreDrawListener(mBufferingOnPreDrawListener);
        } else {
            mBufferingOnPreDrawListener = new BufferingOnPreDrawListener(mBufferingView);
        }
        mBufferingView.getViewTreeObserver().addOnPreDrawListener(mBufferingOnPreDrawListener);
    }

    /**
     * Acts only while the buffering view is visible: it drops the listener so a later attach
     * creates a fresh one, then hides the view.
     */
    private void detachPredrawListener() {
        if (mBufferingView != null && mBufferingView.getVisibility() == View.VISIBLE) {
            if (mBufferingOnPreDrawListener != null) {
                mBufferingView.getViewTreeObserver().removeOnPreDrawListener(mBufferingOnPreDrawListener);
                mBufferingOnPreDrawListener = null;
            }
            mBufferingView.setVisibility(View.INVISIBLE);
        }
    }

    @NonNull
    private String getReasonAudioOnly() {
        // A reason is shown only when the bandwidth preference is 0; any other value gives an
        // empty reason line.
        return PlayerPreferencesHelper.getBandwidthValue() == 0 ?
                ApplicationBase.getInstance().getString(R.string.stream_audio_only_reason) :
                "";
    }

    @NonNull
    private String getReasonBuffering(int currentBitrate) {
        // The bitrate is divided by 1024 for display, so 2048000 yields " (2000 kbps)"; a bitrate
        // of 0 or less leaves the bracket out. A positive bandwidth preference appends the advice
        // to switch to auto.
        String reason = ApplicationBase.getInstance().getString(R.string.low_connection) + (currentBitrate > 0 ? " (" + currentBitrate / 1024 + " kbps)" : "");
        if (PlayerPreferencesHelper.getBandwidthValue() > 0) {
            reason += ", ";
            reason += ApplicationBase.getInstance().getString(R.string.recommend_switch_to_auto);
        }
        return reason;
    }

    @NonNull
    private String getTitleAudioOnly() {
        return ApplicationBase.getInstance().getString(R.string.stream_audio_only);
    }

    /**
     * The first track whose bitrate equals the selected bandwidth and that reports a video track
     * decides the result: the panel is shown when that track also reports audio, otherwise false
     * is returned. No track list, a non-positive selection or no match also return false.
     */
    private boolean showAudioOnlyIfNeeded(String logoUrl) {
        if (mTrackInfo != null && mSelectedStreamBandwidth > 0) {
            for (PlayerTrackInfo info : mTrackInfo) {
                if (info.getBitrate() == mSelectedStreamBandwidth && info.isVideoTrack()) {
                    if (info.isAudio()) {
                        showAudioOnlyLogo(logoUrl, getTitleAudioOnly(), getReasonAudioOnly());
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    private void showAudioOnlyLogo(String logoUrl, @NonNull String title, @NonNull String reason) {
        if (mAudioOnlyView == null) {
            return;
        }
        // TextUtils.equals treats two nulls as equal, so the image is reset only when the URL
        // really changes; a null or empty URL clears it with a null entity.
        if (mLogo != null && !TextUtils.equals(logoUrl, mLogoUrl)) {
            mLogoUrl = logoUrl;
            mLogo.setImageEntity(TextUtils.isEmpty(logoUrl) ? null : new SimpleUrlImage(logoUrl));
            mLogo.requestLayout();
        }
        if (mMode != null) {
            mMode.setText(title);
        }
        if (mModeReason != null) {
            mModeReason.setText(reason);
        }
        mAudioOnlyView.setVisibility(View.VISIBLE);
    }

    public void hideAudioOnlyLogo() {
        if (mAudioOnlyView != null) {
            mAudioOnlyView.setVisibility(View.INVISIBLE);
        }
    }

    public void hideBuffering() {
        // Progress restarts from 0 so the next buffering episode is not held at the previous
        // value.
        mLastBufferingProgress = 0;
        if (mBufferingView != null && mBufferingView.getVisibility() == View.VISIBLE) {
            mBufferingView.setVisibility(View.INVISIBLE);
        }
        detachPredrawListener();
    }

    public void setPlayer(TalneMexMediaPlayer player, PlayerTrackInfo[] trackInfos) {
        mTrackInfo = trackInfos;
        mPlayer = player;
    }

    public void setQOS(PlayerQOS playerQOS) {
        mStreamBandwidth = playerQOS.mStreamBandwidth;
    }

    public void setSelectedBandwidth(int bandwidth, String logoUrl) {
        mSelectedStreamBandwidth = bandwidth;
        // Whenever the audio-only panel is not shown it is hidden, so switching to a non-audio
        // track clears a panel left from before.
        if (!showAudioOnlyIfNeeded(logoUrl)) {
            hideAudioOnlyLogo();
        }
    }

    public void showBuffering(final int bandwidth) {
        if (mBufferingView == null) {
            return;
        }
        if (mPlayer == null) {
            return;
        }

        // Position is sampled now and again in the posted runnable; the panel is shown only if
        // playback has not moved in between, so a stall that ends before the message runs shows
        // nothing.
        final int startBufferingPosition = mPlayer.getCurrentPosition();

        mBufferingView.post(new Runnable() {
            @Override
            public void run() {
                // The player may have been cleared through setPlayer before this message runs.
                if (mPlayer == null) {
                    return;
                }
                boolean positionUnchanged = startBufferingPosition == mPlayer.getCurrentPosition();
                if (positionUnchanged) {
                    // Attach pre-draw listener to adjust bufferingView bottom padding to bottomPanel height
                    attachPredrawListener();
                    if (mBufferingProgressBar != null && bandwidth > 0 && mSelectedStreamBandwidth > 0) {
                        // Progress is the reported bandwidth as a percentage of the selected one,
                        // for example 500 of 2000 gives 25.
                        int currentProgress = bandwidth * 100 / mSelectedStreamBandwidth;
                        // if the measured progress did not grow, still advance by one
                        // so the progress bar keeps moving
                        if (currentProgress > mLastBufferingProgress) {
                            mLastBufferingProgress = currentProgress;
                        } else {
                            // For example, with 25 shown and a new measurement of 20, the bar
                            // moves to 26.
                            mLastBufferingProgress++;
                        }
                        // The cap keeps repeated increments, and bandwidths above the selection,
                        // from passing 100.
                        mLastBufferingProgress = Math.min(mLastBufferingProgress, 100);
                        mBufferingProgressBar.setProgress(mLastBufferingProgress);
                        mBufferingProgressBar.setEnabled(true);
                    }
                    if (mBuffering != null) {
                        mBuffering.setText(getReasonBuffering(bandwidth));
                    }
                    mBufferingView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * One-shot pre-draw listener that sets the view's bottom padding to the height of a sibling
     * found by id in the view's parent.
     */
    private static class BufferingOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        private final View view;

        private BufferingOnPreDrawListener(View view) {
            this.view = view;
        }

        @Override
        public boolean onPreDraw() {
            ViewGroup parent = (ViewGroup) view.getParent();
            // Unregistering first makes the adjustment run once per attach.
            view.getViewTreeObserver().removeOnPreDrawListener(this);
            if (parent != null) {
                View bottomPanel = parent.findViewById(R.id.bottom_panel);
                // Without a bottom panel in the parent the bottom padding becomes 0.
                int bottomView = 0;
                if (bottomPanel != null) {
                    bottomView = bottomPanel.getHeight();
                }
                view.setPadding(view.getPaddingLeft(),
                        view.getPaddingTop(),
                        view.getPaddingRight(),
                        bottomView);
            }
            // Returning false cancels this drawing pass, so the frame is drawn again with the new
            // padding instead of once with the old one.
            return false;
        }
    }
}
