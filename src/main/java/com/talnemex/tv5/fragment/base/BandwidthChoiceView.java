/*
 * Shows the video tracks of a player as a vertical list of radio buttons, lets the user pick one,
 * and draws a triangle progress indicator beside the list that marks the track now playing.
 * setTracks filters the source array down to video tracks in mIndexedTracks, works out the
 * preselected entry from the stored bandwidth preference, and then rebuilds the buttons. Each
 * button id is its list index plus ID_SHIFT, so a check change maps back to a list index, and the
 * listener is given the matching index in the source array. setActualBandwidth maps a measured
 * bitrate to a list entry and moves the indicator; only that playing index is kept across a save
 * and restore of view state.
 */
package com.talnemex.tv5.fragment.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.libmediaplayercommon.base.player.PlayerTrackInfo;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerPreferencesHelper;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.tv5.R;
import com.talnemex.utils.LogTv;
import com.talnemex.widgets.BandwidthProgressView;

import java.util.ArrayList;

public class BandwidthChoiceView extends FrameLayout {
    /**
     * Marker for "no entry", shared by all three index fields below and compared against the
     * result of PlayerUtils.findClosestBandwidthIndex.
     */
    public static final int UNDEFINED = -1;
    /**
     * Offset between list indices and radio button ids. For example, entry 0 gets id 100, and a
     * checked id of 102 maps back to index 2; a cleared check (-1) maps to -101, which getTrack
     * rejects.
     */
    public static final int ID_SHIFT = 100;
    private OnBandwidthSelectedListener mOnBandwidthSelectedListener;
    private RadioGroup mRadioGroup;
    private BandwidthProgressView mTriangleProgress;
    private ViewGroup mTriangleLayout;
    /**
     * Index in mIndexedTracks of the playing track. initIndexes only fills it while it is
     * UNDEFINED and never resets it, so a value that was set or restored survives later setTracks
     * calls.
     */
    private int mActualItemIndex = UNDEFINED;
    /**
     * Index in mIndexedTracks of the chosen entry, whether chosen by preference or by the user;
     * selectElement compares against it to drop repeat selections.
     */
    private int mSelectedItemIndex = UNDEFINED;
    /**
     * Index in mIndexedTracks of the first auto track, used as the fallback selection when no
     * bitrate can be matched.
     */
    private int mAutoItemIndex = UNDEFINED;
    /**
     * Array last passed to setTracks; while it is null, most public and event methods return
     * without doing anything.
     */
    private PlayerTrackInfo[] mSourceTracks;
    /**
     * Video tracks only, in source order; each entry's position here equals its getIndex().
     */
    private final ArrayList<Track> mIndexedTracks = new ArrayList<>();

    /**
     * Every constructor ends in init, so the child layout and the radio listener exist however the
     * view is created.
     */
    public BandwidthChoiceView(@NonNull final Context context) {
        super(context);
        init();
    }

    public BandwidthChoiceView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BandwidthChoiceView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BandwidthChoiceView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // The layout is inflated without attaching and then added at the end, so the views are
        // looked up before the root joins this view.
        final View root = LayoutInflater.from(getContext()).inflate(R.layout.bandwidth_choice_view, this, false);
        mRadioGroup = (RadioGroup) root.findViewById(R.id.bandwidths_radio_group);
        mTriangleProgress = (BandwidthProgressView) root.findViewById(R.id.triangle_progress);
        mTriangleLayout = (ViewGroup) root.findViewById(R.id.triangle_layout);

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                // Turns the button id back into a list index; checks made by code also arrive
                // here.
                selectElement(checkedId - ID_SHIFT);
            }
        });
        addView(root);
    }

    private void fillViews() {
        // Old buttons are always removed first, so a null track array leaves an empty list.
        mRadioGroup.removeAllViews();

        if (mSourceTracks == null) {
            return;
        }

        for (final Track item : mIndexedTracks) {
            final RadioButton radioElement = (RadioButton) LayoutInflater.from(mRadioGroup.getContext())
                    .inflate(R.layout.item_bandwidth_radio, mRadioGroup, false);
            radioElement.setText(item.getTrackInfo().getName());
            radioElement.setId(item.getIndex() + ID_SHIFT);
            mRadioGroup.addView(radioElement);
        }

        // Row heights are only known after layout, so the indicator is sized from a global layout
        // callback. The callback stays registered while updateProgress returns false, meaning it
        // has just changed the indicator's margins and another pass is needed, and removes itself
        // once it returns true.
        mRadioGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LogTv.d(this, "onGlobalLayout");
                final boolean isSuccess = updateProgress();
                if (!isSuccess) {
                    return;
                }
                // removeOnGlobalLayoutListener exists from API 16; older platforms only have the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= 16) {
                    mRadioGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mRadioGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        if (mSelectedItemIndex >= 0) {
            // Checking fires onCheckedChanged, but selectElement sees the same index and returns,
            // so restoring the preselection does not notify the listener or send analytics.
            mRadioGroup.check(mSelectedItemIndex + ID_SHIFT);
        }
    }

    /**
     * Takes a list index, not a source index, and returns null when out of range.
     */
    public Track getTrack(final int index) {
        if (index >= 0 && index < mIndexedTracks.size()) {
            return mIndexedTracks.get(index);
        } else {
            return null;
        }
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        final SavedState savedState = (SavedState) state;
        // Only the playing index is restored; the selection is rebuilt from the preference on the
        // next setTracks.
        mActualItemIndex = savedState.mActualItemState;
        super.onRestoreInstanceState(savedState.getSuperState());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState savedState = new SavedState(superState);
        savedState.mActualItemState = mActualItemIndex;
        return savedState;
    }

    /**
     * Sets actual (currently playing) bandwidth of the video track.
     * @param bitrate current video track bitrate
     */
    public void setActualBandwidth(final int bitrate) {
        LogTv.d(this, "setActualBandwidth, bitrate = ", bitrate);
        if (mSourceTracks == null) {
            return;
        }

        // The result is treated as an index into mSourceTracks. When no video entry has that
        // origin index, including UNDEFINED, the indicator is left unchanged.
        final int index = PlayerUtils.findClosestBandwidthIndex(mSourceTracks, bitrate);
        final Track track = findTrackBySourceIndex(index);
        if (track != null) {
            updateActualIndex(track.getIndex());
        }
    }

    /**
     * Linear search from a source index to its list entry; it returns null for non-video sources.
     */
    private Track findTrackBySourceIndex(final int index) {
        for (final Track item : mIndexedTracks) {
            if (item.getOriginIndex() == index) {
                return item;
            }
        }
        return null;
    }

    public void setOnBandwidthSelectedListener(final OnBandwidthSelectedListener listener) {
        mOnBandwidthSelectedListener = listener;
    }

    public void setTracks(final PlayerTrackInfo[] tracks) {
        mSourceTracks = tracks;
        // Cleared before the rebuild; the callback it fires is overridden because initIndexes then
        // resets mSelectedItemIndex.
        mRadioGroup.clearCheck();
        initIndexes(mSourceTracks, PlayerPreferencesHelper.getBandwidthValue());
        fillViews();
    }

    /**
     * Example: sources [audio, auto video, video 800 playing, video 1500] with preference 1500
     * give list entries with origin indices 1, 2 and 3, auto index 0, actual index 1 and selected
     * index 2.
     */
    private void initIndexes(final PlayerTrackInfo[] tracks, final int bandwidth) {
        mAutoItemIndex = UNDEFINED;
        mSelectedItemIndex = UNDEFINED;
        mIndexedTracks.clear();

        if (tracks == null || tracks.length == 0) {
            return;
        }

        LogTv.d(this, "received selected bandwidth: " + bandwidth);

        for (int trackIndex = 0; trackIndex < tracks.length; ++trackIndex) {
            final PlayerTrackInfo track = tracks[trackIndex];
            LogTv.d(this, "has track with bandwidth: ", track.getBitrate());
            if (track.isVideoTrack()) {
                final int size = mIndexedTracks.size();

                if (!track.isAuto()) {
                    // Only the first playing non-auto track counts, and only while no playing
                    // index is known.
                    if (mActualItemIndex == UNDEFINED && track.isPlayback()) {
                        mActualItemIndex = size;
                    }
                } else if (mAutoItemIndex == UNDEFINED) {
                    mAutoItemIndex = size;
                }

                // An exact bitrate match wins, and among duplicates the first one does.
                if (mSelectedItemIndex == UNDEFINED && track.getBitrate() == bandwidth) {
                    mSelectedItemIndex = size;
                }

                mIndexedTracks.add(new Track(track, size, trackIndex));
            }
        }

        // With no video tracks, the selection stays UNDEFINED.
        if (!mIndexedTracks.isEmpty()) {
            resolveSelectedTrackIfNeeded(tracks, bandwidth);
        }
    }

    /**
     * Runs only when no exact match was found. The closest source bitrate is used if it is a video
     * entry; if the helper returns UNDEFINED, the auto entry is used; otherwise the selection
     * stays UNDEFINED.
     */
    private void resolveSelectedTrackIfNeeded(final PlayerTrackInfo[] tracks, final int bandwidth) {
        if (mSelectedItemIndex == UNDEFINED) {
            final int bestTrackIndex = PlayerUtils.findClosestBandwidthIndex(tracks, bandwidth);
            if (bestTrackIndex != UNDEFINED) {
                final Track item = findTrackBySourceIndex(bestTrackIndex);
                if (item != null) {
                    mSelectedItemIndex = item.getIndex();
                }
            } else if (mAutoItemIndex != UNDEFINED) {
                mSelectedItemIndex = mAutoItemIndex;
            }
        }
    }

    private void selectElement(final int index) {
        if (mSourceTracks == null || index == mSelectedItemIndex) {
            return;
        }
        // Stored before the null checks, so the selection moves even without a listener or a valid
        // track.
        mSelectedItemIndex = index;

        final Track track = getTrack(index);
        if (track != null && mOnBandwidthSelectedListener != null) {
            final PlayerTrackInfo trackInfo = track.getTrackInfo();
            if (trackInfo != null) {
                Analytics.sendAction("Player", "Set bandwidth", trackInfo.getName(), 0L);
            }
            // The listener gets the source array index, not the list index.
            mOnBandwidthSelectedListener.onBandwidthSelected(track.getOriginIndex());
        }
    }

    private void updateActualIndex(final int index) {
        mActualItemIndex = index;
        updateProgress();
    }

    /**
     * Returns true when nothing can be measured (not attached, no tracks or no rows), which also
     * lets the layout callback remove itself.
     */
    private boolean updateProgress() {
        if (!ViewCompat.isAttachedToWindow(BandwidthChoiceView.this) || mSourceTracks == null
                || mRadioGroup == null || mRadioGroup.getChildAt(0) == null) {
            return true;
        }
        final int elementHeight = mRadioGroup.getChildAt(0).getHeight();
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTriangleLayout.getLayoutParams();
        // Example: rows 60 px high and 5 entries give total = 60 × 3 = 180, top margin = 90 +
        // padding and bottom margin = 30; with exactly 2 entries the total is 0 and progress stays
        // 0.
        final int progressBarTotalHeight = (int) (elementHeight * (mIndexedTracks.size() - 1.5f - 0.5f));
        final int topMargin = (int) (elementHeight * 1.5f) +
                getResources().getDimensionPixelSize(R.dimen.bandwidth_select_padding);
        final int bottomMargin = (int) (elementHeight * 0.5f);

        // When the margins still differ, they are applied and false is returned so that progress
        // is computed on the next layout pass with the new size. Only topMargin is compared
        // because all three values come from the same row height.
        if (topMargin != params.topMargin) {
            params.topMargin = topMargin;
            params.bottomMargin = bottomMargin;
            params.height = progressBarTotalHeight;
            mTriangleLayout.setLayoutParams(params);
            return false;
        }
        // Continuing the example, actual index 2 gives 60 px, so progress = 1 − 60/180 ≈ 0.667 and
        // setProgress receives 66. Index 1 gives 100 and index 4 gives 0.
        final int progressBarActiveHeight = (mActualItemIndex - 1) * elementHeight;

        LogTv.d(this, " firstChildHeight = ", elementHeight,
                "progressBarTotalHeight = ", progressBarTotalHeight,
                " progressBarActiveHeight = ", progressBarActiveHeight);

        float progress = 0;
        if (progressBarTotalHeight != 0) {
            progress = 1 - (float) progressBarActiveHeight / progressBarTotalHeight;
        }
        mTriangleProgress.setProgress((int) (progress * 100.0f));

        return true;
    }

    public interface OnBandwidthSelectedListener {
        /**
         * Called when a bandwidth is selected.
         * @param selectedTrack track index in source tracks array
         */
        public void onBandwidthSelected(final int selectedTrack);
    }

    /**
     * Pairs a video track with its position in mIndexedTracks, which is also its button id minus
     * ID_SHIFT, and with its position in the source array.
     */
    private static final class Track {
        private final PlayerTrackInfo mTrackInfo;
        private final int mIndex;
        private final int mOriginIndex;

        public int getIndex() {
            return mIndex;
        }

        public int getOriginIndex() {
            return mOriginIndex;
        }

        public PlayerTrackInfo getTrackInfo() {
            return mTrackInfo;
        }

        private Track(final PlayerTrackInfo trackInfo, final int index, final int originIndex) {
            mTrackInfo = trackInfo;
            mIndex = index;
            mOriginIndex = originIndex;
        }
    }

    /**
     * Carries the playing index alongside the superclass state; the parcel reads and writes it
     * after the superclass part, in the same order.
     */
    private static final class SavedState extends BaseSavedState {
        private int mActualItemState;

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        public SavedState(final Parcel source) {
            super(source);
            mActualItemState = source.readInt();
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mActualItemState);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild the state from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(final int len) {
                return new SavedState[len];
            }
        };
    }
}
