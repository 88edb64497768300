/*
 * Shows two radio groups for picking an audio track and a subtitle track from a player's track
 * list, and reports each new choice to a listener. newInstance packs the track array and the
 * selected indices into the fragment arguments and sets the listener directly. onCreate then
 * splits the array into audio and subtitle lists with display labels. Finally onCreateView turns
 * those lists into radio buttons, whose ids are positions in the original array, and checks the
 * preselected ones. onCreate must run before onCreateView, since the groups are filled only when
 * the lists exist.
 */
package com.talnemex.tv5.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.talnemex.libmediaplayercommon.base.player.PlayerTrackInfo;
import com.talnemex.tv5.R;
import com.talnemex.tv5.fragment.player.fragments.BaseHidablePlayerControl;

import java.util.ArrayList;
import java.util.List;

public class AudioAndSubtitlesChoiceControl extends BaseHidablePlayerControl {

    public static final String TRACK_INFO_KEY = "trackInfo";
    public static final String SELECTED_AUDIO_INDEX_KEY = "selectedAudioIndex";
    public static final String SELECTED_SUBTITLES_INDEX_KEY = "selectedSubtitlesIndex";
    
    private RadioGroup mAudioGroup;
    private RadioGroup mSubtitlesGroup;

    /**
     * These are compared with radio button ids, which are positions in the full track array, so
     * callers must pass indices in that same space.
     */
    private int mSelectedAudioIndex = 0;
    private int mSelectedSubtitlesIndex = 0;

    private List<TrackInfoData> mAudioTracks;
    private List<TrackInfoData> mSubtitlesTracks;

    AudioTrackChoiceListener mAudioTrackChoiceListener;
    
    private static final int RADIO_BUTTON_VERTICAL_MARGIN_DP = 2;

    /**
     * Pairs a track with its display label and its position in the array passed to newInstance.
     */
    public static class TrackInfoData {
        PlayerTrackInfo trackInfo;
        String language;
        int index;

        TrackInfoData(PlayerTrackInfo trackInfo, String language, int index) {
            this.trackInfo = trackInfo;
            this.language = language;
            this.index = index;
        }
    }

    private RadioButton buildButtonFromTrackInfo(final TrackInfoData trackInfo) {
        FragmentActivity activity = getActivity();
        RadioButton radioButton = new RadioButton(activity);
        radioButton.setText(trackInfo.language);
        // The id is the position in the track array, which is what the change listeners receive
        // and forward.
        radioButton.setId(trackInfo.index);

        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(activity, null);
        // Density is truncated to an int, so a density of 1.5 gives a 2px margin and a density of
        // 3.0 gives 6px.
        int dpiCoefficient = (int) getResources().getDisplayMetrics().density;
        int margin = RADIO_BUTTON_VERTICAL_MARGIN_DP * dpiCoefficient;
        layoutParams.setMargins(0, margin, 0, margin);
        radioButton.setLayoutParams(layoutParams);

        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_medium));

        return radioButton;
    }

    private void buildButtonsFromTrackInfo(final List<TrackInfoData> trackInfo, final RadioGroup radioGroup) {
        for (TrackInfoData data : trackInfo) {
            radioGroup.addView(buildButtonFromTrackInfo(data));
        }
    }
    
    /**
     * Lowercases the track's language and name, then tests each for the given prefix, so the code
     * passed in must be lowercase. For example, a language of ENG or a name of English matches
     * eng. A null track gives false.
     */
    private boolean checkTrackHaveGivenLanguage(final PlayerTrackInfo trackInfo, final String languageCode) {
        String language = trackInfo != null ? trackInfo.getLanguage() : null;
        String trackName = trackInfo != null ? trackInfo.getName() : null;
        boolean languagesCodeExistsAndContainsCode = (!TextUtils.isEmpty(language)) && (language.toLowerCase().startsWith(languageCode));
        boolean trackNameExistsAndContainsCode = (!TextUtils.isEmpty(trackName)) && (trackName.toLowerCase().startsWith(languageCode));
        return trackInfo != null && ((languagesCodeExistsAndContainsCode) || (trackNameExistsAndContainsCode));
    }

    /**
     * Uses the localized English or Russian label when the track matches eng or rus, and otherwise
     * the raw track name, which may be null. A null track yields an empty string.
     */
    private String getLanguageName(PlayerTrackInfo trackInfo) {
        String language = "";
        if (trackInfo != null) {
            language = checkTrackHaveGivenLanguage(trackInfo, "eng")
                    ? getString(R.string.english)
                    : checkTrackHaveGivenLanguage(trackInfo, "rus") ? getString(R.string.russian) : trackInfo.getName();
        } 
        return language;
    }

    /**
     * Keeps each audio track's position in the array: for [video, audio, text, audio] the entries
     * get indices 1 and 3.
     */
    private List<TrackInfoData> getAudioTracks(final PlayerTrackInfo[] trackInfo) {
        List<TrackInfoData> audio = new ArrayList<>();
        for (int i = 0; i < trackInfo.length; i++) {
            if (trackInfo[i].isAudioTrack()) {
                audio.add(new TrackInfoData(trackInfo[i], getLanguageName(trackInfo[i]), i));
            }
        }
        return audio;
    }

    private List<TrackInfoData> getSubtitlesTracks(final PlayerTrackInfo[] trackInfo) {
        List<TrackInfoData> subtitles = new ArrayList<>();
        int disableIndex = -1;
        for (int i = 0; i < trackInfo.length; i++) {
            if (trackInfo[i].isTimedTextTrack()) {
                // A track with language und becomes the Disable entry. If several exist,
                // disableIndex ends at the last one.
                if ("und".equals(trackInfo[i].getLanguage())) {
                    subtitles.add(new TrackInfoData(trackInfo[i], getString(R.string.disable), i));
                    disableIndex = subtitles.size() - 1;
                } else {
                    String trackLanguage;
                    if (checkTrackHaveGivenLanguage(trackInfo[i], "eng")) {
                        trackLanguage = getString(R.string.english);
                    } else {
                        trackLanguage = getLanguageName(trackInfo[i]);
                    }
                    subtitles.add(new TrackInfoData(trackInfo[i], trackLanguage, i));
                }
            }
        }
        
        // Swaps rather than shifts, so [eng, rus, und] becomes [und, rus, eng]. A Disable entry
        // already in first place, or none at all (-1), leaves the order alone.
        if (disableIndex > 0) {
            //Move "Disable" to first position
            TrackInfoData disable = subtitles.get(disableIndex);
            subtitles.set(disableIndex, subtitles.get(0));
            subtitles.set(0, disable);
        }
        return subtitles;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View screenRoot = inflater.inflate(R.layout.audio_and_subtitles_groups, container, false);

        mAudioGroup = (RadioGroup) screenRoot.findViewById(R.id.audio_languages);
        mSubtitlesGroup = (RadioGroup) screenRoot.findViewById(R.id.subtitles_languages);

        // The lists are null when the arguments held no track array, which leaves the groups
        // empty.
        if (mAudioTracks != null) {
            initAudioTrackChoice();
        }
        
        if (mSubtitlesTracks != null) {
            initSubtitlesTrackChoice();
        }

        screenRoot.setOnTouchListener(this);
        return screenRoot;
    }

    private void initAudioTrackChoice() {
        buildButtonsFromTrackInfo(mAudioTracks, mAudioGroup);
        mAudioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectAudio(checkedId);
            }
        });
        // The change listener is set before check, so check fires selectAudio. That call returns
        // early because the index equals the stored one, so no callback is sent for the initial
        // state.
        mAudioGroup.check(mSelectedAudioIndex);
    }

    private void selectAudio(int checkedIndex) {
        // Ignores a repeat of the current index, so the listener hears only real changes.
        if (mSelectedAudioIndex == checkedIndex)
            return;
        
        mSelectedAudioIndex = checkedIndex;
        if (null != mAudioTrackChoiceListener) {
            mAudioTrackChoiceListener.onChooseAudioTrack(checkedIndex);
        }
    }

    private void initSubtitlesTrackChoice() {
        buildButtonsFromTrackInfo(mSubtitlesTracks, mSubtitlesGroup);
        mSubtitlesGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectSubtitles(checkedId);
            }
        });
        mSubtitlesGroup.check(mSelectedSubtitlesIndex);
    }

    private void selectSubtitles(int checkedIndex) {
        if (mSelectedSubtitlesIndex == checkedIndex)
            return;
        mSelectedSubtitlesIndex = checkedIndex;
        // Subtitle changes go to the same listener, through onChooseSubtitlesTrack.
        if (null != mAudioTrackChoiceListener) {
            mAudioTrackChoiceListener.onChooseSubtitlesTrack(checkedIndex);
        }
    }

    /**
     * The listener is kept in a field rather than in the arguments. A fragment recreated from its
     * arguments therefore has no listener until setAudioTrackListener is called again.
     */
    public static AudioAndSubtitlesChoiceControl newInstance(final PlayerTrackInfo[] trackInfo, int selectedAudioIndex, int selectedSubtitlesIndex, AudioTrackChoiceListener listener) {
        AudioAndSubtitlesChoiceControl audioAndSubtitlesChoiceControl = new AudioAndSubtitlesChoiceControl();
        Bundle args = new Bundle();
        args.putSerializable(TRACK_INFO_KEY, trackInfo);
        args.putInt(SELECTED_AUDIO_INDEX_KEY, selectedAudioIndex);
        args.putInt(SELECTED_SUBTITLES_INDEX_KEY, selectedSubtitlesIndex);
        audioAndSubtitlesChoiceControl.setArguments(args);
        audioAndSubtitlesChoiceControl.setAudioTrackListener(listener);

        return audioAndSubtitlesChoiceControl;
    }

    public void setAudioTrackListener(AudioTrackChoiceListener audioTrackChoiceListener) {
        mAudioTrackChoiceListener = audioTrackChoiceListener;

    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        Bundle args = getArguments();

        // Expects the arguments set by newInstance. A missing track array leaves both lists null
        // and the stored indices at 0.
        final PlayerTrackInfo[] trackInfo = (PlayerTrackInfo[]) args.getSerializable(TRACK_INFO_KEY);

        if (trackInfo == null) {
            return;
        }

        mSelectedAudioIndex = args.getInt(SELECTED_AUDIO_INDEX_KEY);
        mSelectedSubtitlesIndex = args.getInt(SELECTED_SUBTITLES_INDEX_KEY);
        mAudioTracks = getAudioTracks(trackInfo);
        mSubtitlesTracks = getSubtitlesTracks(trackInfo);
    }

    public interface AudioTrackChoiceListener {

        void onChooseAudioTrack(int trackIndex);
        void onChooseSubtitlesTrack(int trackIndex);
    }
}
