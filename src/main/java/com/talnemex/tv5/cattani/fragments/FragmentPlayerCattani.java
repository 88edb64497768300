/*
 * Extends the subtitle-capable player fragment with content-provider and studio logos, a preroll
 * image sequence shown before playback starts, a trailer button, and audio focus handling that is
 * active only on some devices. The provider id and studio come from saved state or arguments in
 * onCreate, or from setData, and showData draws them once the view exists. onStreamLoaded shows
 * each preroll image for its duration and then calls itself again, handing over to playStream when
 * no images remain. The audio focus path links requestAudioFocus, the focus listener,
 * isResumeAllowed and the player pause listener through the shared mLastAudioFocusChange field.
 * Each created player gets a fresh watch listener, registered with ConnectionManager and removed
 * on release or stop.
 */
package com.talnemex.tv5.cattani.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.libcommonutils.managers.ConnectionManager;
import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.PlayerQOS;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.VigoEventsListenerWrapper;
import com.talnemex.libmediaplayercommon.base.states.AbstractMediaPlayerEventsListener;
import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerEventsListener;
import com.talnemex.tv5.cattani.ApplicationCattani;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.ContentProvider;
import com.talnemex.tv5.cattani.data.Image;
import com.talnemex.tv5.cattani.data.PrerollImage;
import com.talnemex.tv5.cattani.data.Studio;
import com.talnemex.tv5.cattani.utils.PlayerWatchListener;
import com.talnemex.tv5.cattani.utils.StreamUtils;
import com.talnemex.tv5.fragment.FragmentPlayer;
import com.talnemex.tv5.fragment.FragmentPlayerWithSubtitles;
import com.talnemex.tv5.view.ImageViewTv5;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Player fragment
 */
public class FragmentPlayerCattani extends FragmentPlayerWithSubtitles {
    public static final String KEY_CONTENT_PROVIDER_ID = "content_provider_id";
    public static final String KEY_STUDIO = "studio";
    public static final String AUDIO_FOCUS_TAG = "AudioFocusCattani";
    private static final int TIME_BEFORE_PLAYER_STOP_ON_FOCUS_LOSS = 30; // seconds
    /**
     * Computed once when the class loads: true only when the application-level check in
     * ApplicationCattani passes and the device runs below API 26. Every focus and volume method
     * returns early when it is false, so on other devices focus is never requested and volume is
     * never changed here.
     */
    private static final boolean sIsAudioFocusSupported = ApplicationCattani.getInstance().isYandexAuto()
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    /**
     * A player-volume factor, not a system stream level; duckVolume doubles it to 0.4 when the
     * system music volume is at or below half.
     */
    private static final float VOLUME_DUCKED_LEVEL = 0.2f;

    /**
     * Pausing gives up audio focus, except after a transient loss, where the focus request is kept
     * so the later gain resumes playback. Resuming otherwise goes through isResumeAllowed, which
     * asks for focus again.
     */
    private IMediaPlayerEventsListener mPlayerEventsForAudioFocusListener = new AbstractMediaPlayerEventsListener() {
        @Override
        public void onPause() {
            LogTv.d(AUDIO_FOCUS_TAG, "onPause(): player paused");
            // The focus listener stores the new focus value before it calls pausePlayback, so a
            // pause caused by a transient loss sees AUDIOFOCUS_LOSS_TRANSIENT here and keeps the
            // focus request.
            if (mLastAudioFocusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                abandonAudioFocusIfNeeded();
            }
        }
    };
    private String mContentProviderId;
    private Studio mStudio;
    private ImageViewTv5 mContentProviderLabel;
    private ImageViewTv5 mPreroll;
    private ImageViewTv5 mStudioLabel;
    private ImageViewTv5 mStudioBackgroundLabel;
    private TextView mTrailerButton;
    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;
    private PlayerCattaniCallback mPlayerCattaniCallback;
    private Runnable mShowPrerollRunnable;
    private PlayerWatchListener mPlayerWatchListener;
    private View mContentProviderLabelContainer;
    /**
     * Posted only after a permanent focus loss. Any later focus change cancels it, and so does
     * onPause.
     */
    private Runnable mDelayedStopRunnable = new Runnable() {
        @Override
        public void run() {
            LogTv.d(AUDIO_FOCUS_TAG, "mDelayedStopRunnable releasing player");
            releasePlayer();
        }
    };

    /**
     * Active only between onResume and onPause, listening on the local broadcast manager for the
     * "STREAM_URL_IS_ROTTEN" action. Any such broadcast releases the player.
     */
    private BroadcastReceiver mStreamUrlIsRotten = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            releasePlayer();
        }
    };

    /**
     * Holds AUDIOFOCUS_NONE when no focus is held, AUDIOFOCUS_GAIN after a granted request, or
     * else the latest value passed to the focus listener.
     */
    private int mLastAudioFocusChange = AudioManager.AUDIOFOCUS_NONE;

    /**
     * Does nothing if focus was never requested (listener still null) or the state is already
     * NONE. The state is reset only when the system grants the abandon, so a failed abandon is
     * tried again on the next pause or release.
     */
    private void abandonAudioFocusIfNeeded() {
        LogTv.d(AUDIO_FOCUS_TAG, "abandonAudioFocusIfNeeded() called, mLastAudioFocusChange=", mLastAudioFocusChange);
        if (!audioFocusSupported() || mOnAudioFocusChangeListener == null ||
                mLastAudioFocusChange == AudioManager.AUDIOFOCUS_NONE) return;
        int result = mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        LogTv.d(AUDIO_FOCUS_TAG, "abandonAudioFocus() called, result=", result);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mLastAudioFocusChange = AudioManager.AUDIOFOCUS_NONE;
        }
    }

    private boolean audioFocusSupported() {
        return sIsAudioFocusSupported;
    }

    /**
     * A no-op when no listener exists, so onMediaPlayerCreated, onPlayerReleased and onStop can
     * all call it in any order.
     */
    private void cleanPlayerWatchListener() {
        if (mPlayerWatchListener != null) {
            ConnectionManager.getInstance().removeCallback(mPlayerWatchListener);
            mPlayerWatchListener = null;
        }
    }

    /**
     * Lowers only the player's volume. Integer math gives the percent: a current level of 9 out of
     * 15 gives 60, which is above 50, so the factor is 0.2; 7 out of 15 gives 46, so the factor is
     * 0.4. A louder system volume therefore gets the deeper cut.
     */
    private void duckVolume() {
        LogTv.d(AUDIO_FOCUS_TAG, "duckVolume()");
        if (!audioFocusSupported()) return;
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int percent = currentVolume * 100 / maxVolume;
        float volume = percent > 50 ? VOLUME_DUCKED_LEVEL : VOLUME_DUCKED_LEVEL * 2;
        setVolume(volume, volume);
    }

    /**
     * Runs on phones only. It switches the trailer button's bottom margin between the landscape
     * offset and the portrait margin, and runs on view creation and on every configuration change.
     */
    private void fixTrailerButtonMargin() {
        Activity activity = getActivity();
        if (isTablet() || activity == null) {
            return;
        }
        Resources resources = activity.getResources();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mTrailerButton.getLayoutParams();
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.bottomMargin = (int) resources.getDimension(R.dimen.player_info_landscape_offset);
        } else {
            layoutParams.bottomMargin = (int) resources.getDimension(R.dimen.trailer_button_margin);

        }
        mTrailerButton.setLayoutParams(layoutParams);
    }

    /**
     * The provider id and studio are not set here. setContentProviderIdArgument and
     * setStudioArgument add them later to this same arguments bundle.
     */
    public static FragmentPlayerCattani newInstance(boolean loading, boolean sourcesSelectable, boolean showBackButton) {
        FragmentPlayerCattani fragment = new FragmentPlayerCattani();
        fragment.setArguments(FragmentPlayer.buildArguments(loading, sourcesSelectable, showBackButton));
        return fragment;
    }

    private void pausePlayback() {
        onControlsPause();
    }

    /**
     * Creates the listener lazily, once, and then reuses it, so abandonAudioFocus receives the
     * same instance that requested focus. Returns FAILED without touching the state when focus is
     * unsupported.
     */
    private int requestAudioFocus() {
        LogTv.d(AUDIO_FOCUS_TAG, "requestAudioFocus() called");
        if (!audioFocusSupported()) {
            return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        }
        if (mOnAudioFocusChangeListener == null) {
            mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Every focus change first cancels a pending delayed release, so regaining
                    // focus within 30 seconds keeps the player.
                    mHandler.removeCallbacks(mDelayedStopRunnable);
                    mLastAudioFocusChange = focusChange;
                    LogTv.d(AUDIO_FOCUS_TAG, "onAudioFocusChange() called, focusChange=", focusChange);
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                            pausePlayback();
                            // 30 seconds becomes 30000 ms. The player stays paused for that long
                            // and is then released, unless another focus change arrives first.
                            mHandler.postDelayed(mDelayedStopRunnable, TimeUnit.SECONDS.toMillis(TIME_BEFORE_PLAYER_STOP_ON_FOCUS_LOSS));
                            break;
                        // Only pauses. The player's onPause listener sees this value and keeps the
                        // focus request, so a later AUDIOFOCUS_GAIN resumes playback.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            pausePlayback();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            duckVolume();
                            break;
                        // Undoes any ducking and resumes through the play control.
                        case AudioManager.AUDIOFOCUS_GAIN:
                            restoreVolumeIfNeeded();
                            onControlsPlay();
                            break;
                    }
                }
            };
        }
        // Asks for long-term focus on the music stream. A granted request records GAIN, so
        // isResumeAllowed does not ask again.
        int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mLastAudioFocusChange = AudioManager.AUDIOFOCUS_GAIN;
        }
        return result;
    }

    /**
     * Resets the player volume to the full factor of 1.0, not to whatever level was in use before
     * ducking.
     */
    private void restoreVolumeIfNeeded() {
        LogTv.d(AUDIO_FOCUS_TAG, "restoreVolumeIfNeeded()");
        if (!audioFocusSupported()) return;
        float maxVolume = 1f;
        setVolume(maxVolume, maxVolume);
    }

    /**
     * Does nothing until the view is created. The provider is looked up in ConfigManager by id,
     * and its "logo" image sets the provider label. Image.EMPTY is compared by reference and
     * treated like null, which clears the label.
     */
    private void showData() {
        if (!isViewCreated()) return;
        ContentProvider contentProvider = null;
        IImage contentProviderLogo = null;
        if (!TextUtils.isEmpty(mContentProviderId) && (mContentProviderLabel != null)) {
            contentProvider = ConfigManager.getInstance().getContentProvider(mContentProviderId);
            if (contentProvider != null) {
                contentProviderLogo = contentProvider.getImages().getImage("logo");
            }
        }
        if (contentProviderLogo != null && contentProviderLogo != Image.EMPTY) {
            mContentProviderLabel.setImageEntity(contentProviderLogo);
        } else {
            mContentProviderLabel.setImageEntity(null);
        }
        // Returning here leaves the studio views showing whatever images they held before, for
        // example when the provider's show-studio-logo flag is off.
        if (contentProvider == null || !contentProvider.getShowStudioLogo() || mStudioLabel == null || mStudioBackgroundLabel == null) {
            return;
        }
        IImage studioLogo = null;
        IImage studioBackground = null;
        // The studio logo comes from the studio ("logo_gs"), while the background comes from the
        // provider ("studio_background"). Both are cleared when the studio is null or equal to
        // Studio.EMPTY.
        if (mStudio != null && !Studio.EMPTY.equals(mStudio)) {
            studioLogo = mStudio.getImages().getImage("logo_gs");
            studioBackground = contentProvider.getImages().getImage("studio_background");
        }
        if (studioLogo != null && studioLogo != Image.EMPTY) {
            mStudioLabel.setImageEntity(studioLogo);
        } else {
            mStudioLabel.setImageEntity(null);
        }
        if (studioBackground != null && studioBackground != Image.EMPTY) {
            mStudioBackgroundLabel.setImageEntity(studioBackground);
        } else {
            mStudioBackgroundLabel.setImageEntity(null);
        }
    }

    /**
     * INVISIBLE keeps the labels' layout space. Loading, player start and the black preview hide
     * the labels. View creation shows them, and so does a release while a stream remains.
     */
    private void showLabels(boolean show) {
        mContentProviderLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mStudioLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mStudioBackgroundLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Also counts as expanded on a phone in landscape while a preroll step is pending, so the
     * preroll layout follows the expanded state.
     */
    @Override
    public boolean isExpanded() {
        return super.isExpanded()
                ||
                (
                        (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                                &&
                                !isTablet()
                                &&
                                isShowingPrerollImage()
                );
    }

    /**
     * When focus is supported but not held, resuming depends on a fresh request. For example,
     * after AUDIOFOCUS_LOSS the field holds LOSS, so focus is requested and resume is blocked if
     * the request is denied. Resume is always allowed on unsupported devices.
     */
    @Override
    protected boolean isResumeAllowed() {
        LogTv.d(AUDIO_FOCUS_TAG, "isResumeAllowed() mLastAudioFocusChange=", mLastAudioFocusChange);
        if (audioFocusSupported() && mLastAudioFocusChange != AudioManager.AUDIOFOCUS_GAIN) {
            int audioFocusResult = requestAudioFocus();
            LogTv.d(AUDIO_FOCUS_TAG, "resumePlayer() requested audio focus, result=", audioFocusResult);
            return (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }
        return true;
    }

    /**
     * True from posting a preroll step until that step runs or onPause cancels it.
     */
    public boolean isShowingPrerollImage() {
        return mShowPrerollRunnable != null;
    }

    @Override
    public void loadStream() {
        super.loadStream();
        showLabels(false);
    }

    /**
     * Calls loadStreamInternal directly, skipping the loadStream override, so the labels keep
     * their current visibility.
     */
    public void loadStreamSilently() {
        loadStreamInternal();
    }

    /**
     * The parent fragment is cast to PlayerCattaniCallback, so a parent of any other type throws
     * ClassCastException here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPlayerCattaniCallback = (PlayerCattaniCallback) getParentFragment();
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * A trailer click goes only to the parent. A play click notifies the parent and then still
     * runs the base handling.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.trailer_button) {
            mPlayerCattaniCallback.onTrailerClick();
        } else if (v.getId() == R.id.play_icon) {
            mPlayerCattaniCallback.onPlayClick();
            super.onClick(v);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        fixTrailerButtonMargin();
    }

    /**
     * Saved state takes precedence over arguments, so values passed to setData survive recreation
     * through onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mContentProviderId = savedInstanceState.getString(KEY_CONTENT_PROVIDER_ID);
            mStudio = savedInstanceState.getParcelable(KEY_STUDIO);
        } else if (getArguments() != null) {
            Bundle arguments = getArguments();
            mContentProviderId = arguments.getString(KEY_CONTENT_PROVIDER_ID);
            mStudio = arguments.getParcelable(KEY_STUDIO);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mTrailerButton = (TextView) v.findViewById(R.id.trailer_button);
        mContentProviderLabelContainer = v.findViewById(R.id.content_provider_label_container);
        mContentProviderLabel = (ImageViewTv5) v.findViewById(R.id.content_provider_label);
        mStudioLabel = (ImageViewTv5) v.findViewById(R.id.studio_label);
        mStudioBackgroundLabel = (ImageViewTv5) v.findViewById(R.id.studio_background_label);
        mPreroll = (ImageViewTv5) v.findViewById(R.id.preroll);
        // The preroll view stays hidden until onStreamLoaded finds preroll images.
        mPreroll.setVisibility(View.INVISIBLE);
        mTrailerButton.setOnClickListener(this);
        return v;
    }

    @Override
    public boolean onError(IMediaPlayer player, int what, int extra) {
        // Clears the stream cache on every player error before the base handling runs.
        StreamUtils.clearCache();
        return super.onError(player, what, extra);
    }

    @Override
    protected void onMediaPlayerCreated(TalneMexMediaPlayer player, String categoryTitle) {
        super.onMediaPlayerCreated(player, categoryTitle);
        // Removes the previous watch listener from ConnectionManager first, so only the current
        // player's listener stays registered.
        cleanPlayerWatchListener();
        mPlayerWatchListener = new PlayerWatchListener();
        ConnectionManager.getInstance().addCallback(mPlayerWatchListener);
        player.addMediaPlayerEventsListener(mPlayerWatchListener);
        // The focus pause listener is attached only where focus is supported. The wrapper's
        // listener is attached only when getListener returns non-null.
        if (audioFocusSupported()) {
            player.addMediaPlayerEventsListener(mPlayerEventsForAudioFocusListener);
        }
        IMediaPlayerEventsListener vigoListener = VigoEventsListenerWrapper.getListener();
        if (vigoListener != null) {
            player.addMediaPlayerEventsListener(vigoListener);
        }
    }

    @Override
    public void onNotify(PlayerQOS qos) {
        super.onNotify(qos);
        if (mPlayerWatchListener != null) {
            mPlayerWatchListener.handleQos(qos);
        }
    }

    /**
     * Cancels any pending delayed release and preroll step. Nulling mShowPrerollRunnable ends
     * isShowingPrerollImage, and nothing here restarts the preroll sequence.
     */
    @Override
    public void onPause() {
        super.onPause();
        TvLocalBroadcastManager.getInstance().unregisterReceiver(mStreamUrlIsRotten);
        if (audioFocusSupported()) {
            mHandler.removeCallbacks(mDelayedStopRunnable);
        }
        if (mShowPrerollRunnable != null) {
            mHandler.removeCallbacks(mShowPrerollRunnable);
            mShowPrerollRunnable = null;
        }
    }

    @Override
    protected void onPlayerReleased() {
        super.onPlayerReleased();
        if (hasPlaybackStream()) {
            showLabels(true);
        }
        LogTv.d(AUDIO_FOCUS_TAG, "onPlayerReleased() called");
        if (audioFocusSupported()) {
            restoreVolumeIfNeeded();
            abandonAudioFocusIfNeeded();
        }

        cleanPlayerWatchListener();
    }

    @Override
    protected void onPlayerStarted() {
        super.onPlayerStarted();
        showLabels(false);
        mTrailerButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again on every resume, paired with the unregister call in onPause.
        TvLocalBroadcastManager.getInstance().registerReceiver(mStreamUrlIsRotten, new IntentFilter("STREAM_URL_IS_ROTTEN"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT_PROVIDER_ID, mContentProviderId);
        outState.putParcelable(KEY_STUDIO, mStudio);
    }

    @Override
    public void onStop() {
        super.onStop();
        cleanPlayerWatchListener();
    }

    /**
     * Each pass removes the first image from the preroll list read from extra and shows it for
     * getDuration milliseconds, so a duration of 3000 shows it for three seconds. It then calls
     * itself with the same arguments. Playback starts once the list read from extra is null or
     * empty. The isAdded check stops the chain if the fragment has been detached.
     */
    @Override
    public void onStreamLoaded(final String url, final String categoryTitle, final Bundle extra, final IMediaPlayerEventsListener playerEventsListener) {
        ArrayList<PrerollImage> prerollImages = null;
        if (extra.containsKey("preroll")) {
            prerollImages = extra.getParcelableArrayList("preroll");
        }
        if (prerollImages != null && !prerollImages.isEmpty()) {
            hideLoading();
            mPreroll.setVisibility(View.VISIBLE);
            hidePreview();
            PrerollImage prerollImage = prerollImages.remove(0);
            mPreroll.setImageEntity(prerollImage.getImage());
            mShowPrerollRunnable = new Runnable() {
                @Override
                public void run() {
                    mShowPrerollRunnable = null;
                    if (isAdded()) {
                        onStreamLoaded(url, categoryTitle, extra, playerEventsListener);
                    }
                }
            };
            // Runs after mShowPrerollRunnable is set, so on a phone in landscape isExpanded
            // already reports true and the layout updates for the preroll.
            if (isExpanded()) {
                updateExpanded();
            }
            mHandler.postDelayed(mShowPrerollRunnable, prerollImage.getDuration());
        } else {
            mPreroll.setVisibility(View.INVISIBLE);
            showLoading();
            playStream(url, categoryTitle, extra, playerEventsListener);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters: showData fills the logos before showLabels makes them visible.
        super.onViewCreated(view, savedInstanceState);
        showData();
        showLabels(true);
        fixTrailerButtonMargin();
    }

    @Override
    public void releasePlayerByUser() {
        // The watch listener is notified before the base release runs, while the listener still
        // exists.
        if (mPlayerWatchListener != null) {
            mPlayerWatchListener.handleStoppedByUser();
        }
        super.releasePlayerByUser();
    }

    /**
     * Writes into the existing arguments bundle, so arguments must already be set, as newInstance
     * does. The value only takes effect in a later onCreate; setData updates the current fields.
     */
    public void setContentProviderIdArgument(String value) {
        Bundle args = getArguments();
        args.putString(KEY_CONTENT_PROVIDER_ID, value);
        setArguments(args);
    }

    /**
     * Updates the fields and redraws at once. Before the view exists showData does nothing, and
     * onViewCreated draws the data later.
     */
    public void setData(String contentProviderId, Studio studio) {
        mContentProviderId = contentProviderId;
        mStudio = studio;
        showData();
    }

    public void setStudioArgument(Studio studio) {
        Bundle args = getArguments();
        args.putParcelable(KEY_STUDIO, studio);
        setArguments(args);
    }

    /**
     * The null check lets callers use this before the view exists, in which case it has no effect.
     */
    public void setTrailerButtonVisibility(int visibility) {
        if (mTrailerButton != null) {
            mTrailerButton.setVisibility(visibility);
        }
    }

    @Override
    protected void showBlackPreview() {
        super.showBlackPreview();
        showLabels(false);
    }

    /**
     * Sets the provider label container's top margin to content_info_margin_top each time the
     * expanded state is updated.
     */
    @Override
    protected void updateExpanded() {
        super.updateExpanded();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mContentProviderLabelContainer.getLayoutParams();
        layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.content_info_margin_top), 0, 0);
        mContentProviderLabelContainer.setLayoutParams(layoutParams);
    }

    /**
     * Implemented by the parent fragment, which onAttach casts to this type.
     */
    public interface PlayerCattaniCallback {
        void onPlayClick();

        void onTrailerClick();
    }
}
