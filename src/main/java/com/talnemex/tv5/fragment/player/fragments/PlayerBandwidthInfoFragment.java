package com.talnemex.tv5.fragment.player.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnemex.libmediaplayercommon.base.player.PlayerQOS;
import com.talnemex.libmediaplayercommon.base.player.PlayerTrackInfo;
import com.talnemex.tv5.fragment.base.BaseFragment;

import java.util.Locale;

/**
 * Overlay with what PlayerBandwidthCollector feeds it from a native player: the video tracks with
 * their bitrates (the one playing marked), the stream and network bandwidth from the QOS report,
 * and the video size. Values set before the view exists are shown once it is created.
 */
public class PlayerBandwidthInfoFragment extends BaseFragment {

    private PlayerTrackInfo[] mTracks;
    private PlayerQOS mQOS;
    private int mWidth;
    private int mHeight;
    private TextView mText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mText = new TextView(inflater.getContext());
        mText.setTextColor(Color.WHITE);
        mText.setBackgroundColor(0x80000000);
        mText.setGravity(Gravity.START | Gravity.TOP);
        mText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        update();
        return mText;
    }

    @Override
    public void onDestroyView() {
        mText = null;
        super.onDestroyView();
    }

    public void setPlayerInfo(PlayerTrackInfo[] tracks) {
        mTracks = tracks;
        update();
    }

    /**
     * Keeps a copy: the player goes on filling its own report.
     */
    public void setQOS(PlayerQOS qos) {
        if (qos == null) {
            mQOS = null;
        } else {
            if (mQOS == null) {
                mQOS = new PlayerQOS();
            }
            mQOS.set(qos);
        }
        update();
    }

    public void setResolutuion(int width, int height) {
        mWidth = width;
        mHeight = height;
        update();
    }

    /**
     * The text the overlay shows, one line each: tracks, bandwidth, size.
     */
    public String getInfoText() {
        final StringBuilder builder = new StringBuilder();
        if (mTracks != null) {
            for (PlayerTrackInfo track : mTracks) {
                if (track != null && track.isVideoTrack()) {
                    builder.append(track.isPlayback() ? "> " : "  ")
                            .append(String.format(Locale.US, "%d kbps", track.getBitrate() / 1024))
                            .append('\n');
                }
            }
        }
        if (mQOS != null) {
            builder.append(String.format(Locale.US, "stream %d kbps, net %d kbps, buffer %d ms\n",
                    mQOS.mStreamBandwidth / 1024, mQOS.mNetworkBandwidth / 1024, mQOS.mBufferLengthMsec));
        }
        if (mWidth > 0 && mHeight > 0) {
            builder.append(mWidth).append('x').append(mHeight);
        }
        return builder.toString().trim();
    }

    private void update() {
        if (mText != null) {
            mText.setText(getInfoText());
        }
    }
}
