/*
 * Adds audio-track and subtitle-track selection and on-screen timed text to the player fragment.
 * Once the player is prepared, tracks matching the stored default languages are chosen, the
 * options menu is refreshed so the audio-select item reflects the tracks, and this fragment
 * registers for timed text, each text event being posted to the subtitles view. Every choice,
 * whether automatic or made in the choice control, updates the current index, applies both
 * languages through selectPlayerLanguage and stores the chosen language as the new default.
 * Fullscreen swaps the subtitle padding between a bottom inset for the soft buttons bar and the
 * padding from the layout.
 */
package com.talnemex.tv5.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.PlayerTrackInfo;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerPreferencesHelper;
import com.talnemex.tv5.R;
import com.talnemex.utils.LogTv;

public class FragmentPlayerWithSubtitles extends FragmentPlayer implements
        AudioAndSubtitlesChoiceControl.AudioTrackChoiceListener, IMediaPlayer.OnTimedTextListener {
    private TextView mSubtitlesView;
    private int mSoftButtonsBarHeight;
    /**
     * The subtitles view's padding from the layout, put back when leaving fullscreen.
     */
    private final Rect mSubtitlesPadding = new Rect();
    /**
     * Indices into mTrackInfo, handed to the choice control as its preselection; the audio index
     * resets to 0 for each new media player, the subtitle index does not.
     */
    private int mCurrentAudioTrackIndex = 0;
    private int mCurrentSubtitleTrackIndex = 0;

    /**
     * Choose audio track or subtitles track by type and language.
     */
    private void chooseTrackByLanguageAndType(String language, int type) {
        // An empty or null language skips the search. The first track matching both language and
        // type wins and the loop stops there. Example: tracks [video, audio "en", audio "fr"] with
        // "fr" and type 2 select index 2 through onChooseAudioTrack.
        if (!TextUtils.isEmpty(language)) {
            for (int i = 0; i < mTrackInfo.length; i++) {
                if (TextUtils.equals(mTrackInfo[i].getLanguage(), language)
                        && mTrackInfo[i].getTrackType() == type) {
                    if (mTrackInfo[i].isAudioTrack()) {
                        onChooseAudioTrack(i);
                    } else if (mTrackInfo[i].isTimedTextTrack()) {
                        onChooseSubtitlesTrack(i);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Starts from an empty arguments bundle; the overload below replaces it.
     */
    public static FragmentPlayerWithSubtitles newInstance() {
        FragmentPlayerWithSubtitles f = new FragmentPlayerWithSubtitles();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    public PlayerTrackInfo getPlayerTrackSafely(final int index) {
        // Returns null for an out-of-range index; a null entry is logged and returned as is, so
        // callers check for null in both cases. mTrackInfo must not be null here.
        if (index < 0 || index >= mTrackInfo.length) {
            LogTv.d(this, "index is out of bounds: ", index);
            return null;
        }

        final PlayerTrackInfo track = mTrackInfo[index];
        if (track == null) {
            LogTv.d(this, "track info null");
        }
        return track;
    }

    @Override
    public void onChooseAudioTrack(final int index) {
        final PlayerTrackInfo track = getPlayerTrackSafely(index);
        if (track == null) {
            return;
        }

        if (!track.isAudioTrack()) {
            LogTv.w(this, "track isn't audio");
            return;
        }

        final String lang = track.getLanguage();
        // The subtitle language stays at its stored default while the audio language changes, and
        // the audio language becomes the stored default.
        selectPlayerLanguage(lang, PlayerPreferencesHelper.getTimedTextTrackDefaultLanguage());

        mCurrentAudioTrackIndex = index;
        PlayerPreferencesHelper.setAudioTrackDefaultLanguage(lang);
        LogTv.d(this, "Audio track selected with index ", index);
    }

    @Override
    public void onChooseSubtitlesTrack(final int index) {
        final PlayerTrackInfo track = getPlayerTrackSafely(index);
        if (track == null) {
            return;
        }

        if (!track.isTimedTextTrack()) {
            LogTv.w(this, "track isn't subtitles");
            return;
        }

        final String lang = track.getLanguage();
        // The audio language stays at its stored default while the subtitle language changes.
        selectPlayerLanguage(PlayerPreferencesHelper.getAudioTrackDefaultLanguage(), lang);

        mCurrentSubtitleTrackIndex = index;
        PlayerPreferencesHelper.setTimedTextTrackDefaultLanguage(lang);
        LogTv.d(this, "Subtitles track selected with index ", index);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The audio item's visibility is adjusted only in expanded mode; otherwise it stays as the
        // superclass set it.
        if (isExpanded()) {
            MenuItem menuItem = menu.findItem(R.id.menu_select_audio);
            if (menuItem != null) {
                menuItem.setVisible(hasAudioTrackSelect());
            } else {
                LogTv.d("no select audio menu item");
            }
        }
    }

    @Override
    protected void onMediaPlayerCreated(TalneMexMediaPlayer mediaPlayer, String url) {
        // Each new player starts with the first audio index as preselected; the subtitle index is
        // kept.
        mCurrentAudioTrackIndex = 0;
        super.onMediaPlayerCreated(mediaPlayer, url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_select_audio) {
            selectAudio();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        super.onPrepared(mp);

        // Automatic selection runs only with more than one track. Audio is applied first, so the
        // subtitle pass passes along the audio language just stored.
        if (mTrackInfo != null && mTrackInfo.length > 1) {
            // track types: 2 - audio, 3 - timed text
            chooseTrackByLanguageAndType(PlayerPreferencesHelper.getAudioTrackDefaultLanguage(),
                    2);
            chooseTrackByLanguageAndType(
                    PlayerPreferencesHelper.getTimedTextTrackDefaultLanguage(),
                    3);
        } else {
            LogTv.d(this, "mTrackInfo ", mTrackInfo);
        }

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }

        // Timed text arrives only after this registration on the prepared player.
        mp.setOnTimedTextListener(this);
    }

    @Override
    public void onTimedText(final IMediaPlayer mp, final String text) {
        // Posting makes setText run on the UI thread, whatever thread delivers the text.
        mSubtitlesView.post(new Runnable() {
            @Override
            public void run() {
                mSubtitlesView.setText(text);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSubtitlesView = (TextView) view.findViewById(R.id.subtitle_text_view);
        // The padding from the layout is captured once and restored when fullscreen ends.
        mSubtitlesPadding.set(mSubtitlesView.getPaddingLeft(), mSubtitlesView.getPaddingTop(),
                mSubtitlesView.getPaddingRight(), mSubtitlesView.getPaddingBottom());
        // The soft buttons inset is used only on tablets; on phones the fullscreen padding is all
        // zero.
        mSoftButtonsBarHeight =
                isTablet() ? FragmentPlayer.getSoftButtonsBarHeight(
                        getActivity()) : 0;
    }

    @Override
    public void resetItem() {
        super.resetItem();
        // Clears any subtitle text left over from the previous item.
        mSubtitlesView.setText(null);
    }

    public void selectAudio() {
        if (mTrackInfo == null) {
            LogTv.e(this, "Track info is null");
            return;
        }

        LogTv.d(this, "Tracks:");
        for (PlayerTrackInfo track : mTrackInfo) {
            if (track.isAudioTrack()) {
                LogTv.d(this, "lang: " + track.getLanguage());
            }
        }

        // The choice control opens with the current indices and calls back into this fragment when
        // a track is chosen.
        setControlsFragment(AudioAndSubtitlesChoiceControl
                .newInstance(mTrackInfo, mCurrentAudioTrackIndex, mCurrentSubtitleTrackIndex, this));
    }

    @Override
    protected void setFullscreen(boolean fullscreen) {
        super.setFullscreen(fullscreen);
        // When the fragment is not added, only the superclass change applies and the subtitle
        // padding is left alone.
        if (!isAdded()) return;
        LogTv.d(this, "setFullscreen() ", fullscreen);

        if (mSubtitlesView != null) {
            if (fullscreen) {
                // Fullscreen drops the layout padding and keeps only the bottom inset. Example: on
                // a tablet with a 48 px bar, the padding becomes (0, 0, 0, 48).
                mSubtitlesView.setPadding(0, 0, 0, mSoftButtonsBarHeight);
            } else {
                mSubtitlesView.setPadding(mSubtitlesPadding.left, mSubtitlesPadding.top,
                        mSubtitlesPadding.right, mSubtitlesPadding.bottom);
            }

        }
    }

    /**
     * Creates instance of player fragment
     *
     * @param autoSwitchOrientation auto switch orientation
     * @return instance {@code FragmentPlayerWithSubtitles}
     */
    public static FragmentPlayerWithSubtitles newInstance(boolean autoSwitchOrientation, boolean
            reuseInstance) {
        FragmentPlayerWithSubtitles fragment = newInstance();
        // The arguments from FragmentPlayer.buildArguments replace the empty bundle set by
        // newInstance().
        Bundle args = FragmentPlayer.buildArguments(autoSwitchOrientation, reuseInstance, true);
        fragment.setArguments(args);
        return fragment;
    }
}
