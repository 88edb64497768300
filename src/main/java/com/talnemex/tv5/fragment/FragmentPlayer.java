/*
 * Hosts video playback on a SurfaceView. The host supplies a stream through playStream, and a
 * player is created only once a URL, a surface and the resumed state are all present. The new
 * player waits in mCreatedPlayer until onPrepared promotes it to mPlayer, and pause, error,
 * completion or a HUD handoff release it. Playback position, URL, source id, duration and last
 * error live in the static mPlayerData, so position survives stream switches, HUD round trips and
 * recreation through local storage, stream extras and saved state. The hosting activity decides
 * expanded or small mode; each change updates system UI, brightness, action bar, the controls
 * child fragment and video scaling. The host is reached through Callback.
 */
package com.talnemex.tv5.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.talnemex.baselib.app.DefaultSystemUiVisibilityChangeHandler;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.libhud.HudContext;
import com.talnemex.libhud.HudPlayer;
import com.talnemex.libmediaplayercommon.MediaPlayerCreationHelper;
import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.PlayerData;
import com.talnemex.libmediaplayercommon.base.player.PlayerQOS;
import com.talnemex.libmediaplayercommon.base.player.PlayerTrackInfo;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.StreamSource;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerPreferencesHelper;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerEventsListener;
import com.talnemex.tv5.R;
import com.talnemex.tv5.activity.ActivityMainBase;
import com.talnemex.tv5.activity.ActivityMainPlayerBase;
import com.talnemex.tv5.activity.base.BaseSupportActivity;
import com.talnemex.tv5.app.StreamOnPausePingService;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.fragment.base.BaseLibUiFragment;
import com.talnemex.tv5.fragment.base.FragmentPlayerBandwidthChoiceList;
import com.talnemex.tv5.fragment.player.FragmentPlayerControlPort;
import com.talnemex.tv5.fragment.player.fragments.PlayerControlsBase;
import com.talnemex.tv5.fragment.player.fragments.TvSystemUiVisibilityController;
import com.talnemex.tv5.utils.PlayerBandwidthCollector;
import com.talnemex.tv5.utils.PlayerErrorsHandler;
import com.talnemex.tv5.view.FragmentPlayerViewPlaceHolder;
import com.talnemex.tv5.view.ImageViewTv5;
import com.talnemex.tv5.view.PlayerNotification;
import com.talnemex.utils.ApiHelper;
import com.talnemex.utils.ApiUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PlayerGestureController;
import com.talnemex.utils.PlayerPreferenceViewHolder;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.SubscriptionsQueue;
import com.talnemex.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements the player, surface, controls, bandwidth-list and system-UI callback interfaces, so
 * every source of events reports back to this one object and its shared fields.
 */
public class FragmentPlayer extends BaseLibUiFragment
		implements IMediaPlayer.OnVideoSizeChangedListener, IMediaPlayer.OnPreparedListener,
		SurfaceHolder.Callback, IMediaPlayer.OnErrorListener, ActivityMainBase.OnKeyDownListener,
		IMediaPlayer.OnCompletionListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnBufferingUpdateListener,
		IMediaPlayer.OnSeekCompleteListener, View.OnClickListener, PlayerControlsBase.OnControlsListener,
		TvSystemUiVisibilityController.OnTvSystemUiVisibilityChangeListener,
		DefaultSystemUiVisibilityChangeHandler.OnSystemUiChangeCallbacks,
		FragmentPlayerBandwidthChoiceList.BandwidthChoiceListener, PlayerQOS.IMediaPlayerQOSListener {
	public static final String ACTION_STOP_REMOTE_PLAYING = "action_stop_remote_playing";
	public static final String FR_TAG_PLAYER = "fr_tag_player";
	public static final String FR_TAG_PLAYER_WITH_DETAILS = "fr_tag_player_with_details";
	/**
	 * Argument keys are read only in onCreate. The set...Argument methods below write into the
	 * same bundle, so their values take effect on a later onCreate, such as after recreation.
	 */
	public static final String KEY_TITLE = "key_title";
	public static final String KEY_ANALYTIC_TITLE = "key_analytic_title";
	public static final String KEY_DURATION = "key_duration";
	public static final String KEY_CATEGORY = "key_category";
	/**
	 * Serves two roles: the saved-instance-state key for the playback position, and the
	 * stream-extra key whose presence means the host supplied a start position in
	 * initPlayerInternal.
	 */
	public static final String KEY_TIMESTAMP = "timestamp";

	/**
	 * Request code that onActivityResult matches to recognise the return from the
	 * overlay-permission settings screen.
	 */
	private static final int OVERLAY_PERMISSION_REQ_CODE = 1234;
	/**
	 * Bit flags OR'ed together in onControllShow and passed to Callback.createControlFragment;
	 * expanded plus scroll gives 0x03.
	 */
	public static final int FLAG_EXPANDED = 0x01;
	public static final int FLAG_PICTURE_IN_PICTURE = 0x02;

	private static final String TAG = "FragmentPlayer";
	private static final String FR_TAG_CONTROLS = "tag_controls";
	/**
	 * Key under which gesture brightness is stored in the activity's private preferences, read
	 * back on entering expanded mode.
	 */
	private static final String KEY_BRIGHTNESS_PREFERENCE = "key_brightness_preference_v2";
	public static final String KEY_USE_LOCAL_PLAYBACK_STORAGE = "use_local_playback_storage";
	private static final String KEY_RESTART_WHEN_COMPLETE = "restart_when_complete";

	/**
	 * The floor keeps the brightness gesture from setting the window brightness to zero.
	 */
	private static final float BRIGHTNESS_MIN = 0.04f;
	private static final float BRIGHTNESS_MAX = 1f;
	/**
	 * Divisor that maps the system brightness setting (0..255) onto the window's 0..1
	 * screenBrightness scale.
	 */
	private static final float MAX_SYSTEM_BRIGHTNESS = 255f;

	/**
	 * True only on API 14 and 15. On those levels the expanded controls stop fitting system
	 * windows and get explicit margins from updateExpandedControlOffset instead.
	 */
	private static final boolean USE_FIT_SYSTEM_WINDOWS_HACK = Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15;
	/**
	 * Static, so every FragmentPlayer instance shares it and it outlives any one fragment. A
	 * playback position of -1 means no known position.
	 */
	protected static PlayerData mPlayerData = new PlayerData();

	public static final String EXTRA_HUD = "extra_hud";

	/**
	 * Relative tolerance: the two aspect ratios count as different when they differ by more than
	 * 1% of the video ratio, e.g. more than 0.0178 for 16:9.
	 */
	private static final float ASPECT_DIFF_RATIO = 0.01f;

	/**
	 * Defaults to no forced start and restarting on completion.
	 */
	public static FragmentPlayer newInstance(boolean useLocalPlaybackStorage) {
		return newInstance(useLocalPlaybackStorage, false);
	}

	public static FragmentPlayer newInstance(boolean useLocalPlaybackStorage, boolean forceStart) {
		return newInstance(useLocalPlaybackStorage, forceStart, true);
	}

	public static FragmentPlayer newInstance(boolean useLocalPlaybackStorage, boolean forceStart,
																					 boolean restartWhenComplete) {
		FragmentPlayer fragment = new FragmentPlayer();
		fragment.setArguments(buildArguments(useLocalPlaybackStorage, forceStart, restartWhenComplete));
		return fragment;
	}

	/**
	 * An empty bundle makes onCreate fall back to every default: no local position storage, no
	 * forced start, restart on completion.
	 */
	public static FragmentPlayer newInstance() {
		FragmentPlayer fragment = new FragmentPlayer();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	protected static Bundle buildArguments(boolean useLocalPlaybackStorage, boolean forceStart, boolean restartWhenComplete) {
		Bundle args = new Bundle();
		args.putBoolean(KEY_USE_LOCAL_PLAYBACK_STORAGE, useLocalPlaybackStorage);
		// The literal "force_start" key must match the one read in onCreate.
		args.putBoolean("force_start", forceStart);
		args.putBoolean(KEY_RESTART_WHEN_COMPLETE, restartWhenComplete);
		return args;
	}


	/**
	 * OWN VARIABLES
	 */
	// from activity
	private ActivityMainPlayerBase mMainActivity;

	// views
	private SurfaceView mVideoView;
	private ImageViewTv5 mPreview;
	protected ProgressBar mProgress;

	private View mPlayIcon;
	private View mControlExpanded;
	private View mLoading;
	private PlayerPreferenceViewHolder mPreferenceHolder;
	private PlayerNotification mNotifyView;

	// media player
	private TalneMexMediaPlayer mPlayer;
	/**
	 * Player that is still preparing. onPrepared moves it into mPlayer, and initPlayerInternal
	 * will not build another while this is non-null.
	 */
	private TalneMexMediaPlayer mCreatedPlayer;
	private SurfaceHolder mSurfaceHolder;
	private Toast mToast;
	/**
	 * User-chosen scale mode cycled by changeScaleType. In small mode resizeVideoView may apply
	 * CENTER_CROP without changing this field.
	 */
	private ImageView.ScaleType mScaleType = ImageView.ScaleType.CENTER_INSIDE;

	private String mTitle;
	private String mAnalyticTitle;
	private String mCategoryName;
	protected PlayerTrackInfo[] mTrackInfo;
	/**
	 * Wall-clock start of the current playing span; 0 means no span is open. updateWatchedTime
	 * adds each span to mWatchedTime.
	 */
	private long mLastStartTime;
	/**
	 * Accumulates across every playback of this fragment instance, because updateWatchedTime only
	 * adds to it.
	 */
	private long mWatchedTime;
	/**
	 * A positive value marks a VOD item: it adds the pause ping listener, enables progress display
	 * and is the fallback for getDuration.
	 */
	private int mItemDuration;
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Latest buffer length from QOS or info events. onSeekTo resets it to 0, and
	 * getCurrentBuffering reports it.
	 */
	protected int mLatestBufferLengthMsec = 0;
	/**
	 * Whether the crop menu item is shown, recomputed by resizeVideoView from the aspect-ratio
	 * comparison in expanded mode.
	 */
	private boolean mIsCropVisible = false;

	protected boolean mUseLocalPlaybackStorage = false;
	private boolean mRestartWhenComplete = true;
	/**
	 * Set by restart after the player was reset and given its source again. The next
	 * onControlsPlay must call prepareAsync instead of resuming.
	 */
	private boolean mIsRestarting = false;
	/**
	 * Honoured only on first creation, and cleared once onResume uses it.
	 */
	private boolean mForceStart = false;
	/**
	 * Set when the HUD was requested while the fragment was not resumed; onResume then opens it.
	 */
	private boolean mForceHudWhenResume;
	private Callback mCallback;
	private ArrayList<IMediaPlayer.Stream> mAvailableTypes;
	private FragmentPlayerViewPlaceHolder mPlayerPlaceHolder;
	private IMediaPlayerEventsListener mPlayerEventsListener;
	/**
	 * Host-supplied stream bundle. It feeds analytics factories, the logo URL, the
	 * content_encoding DRM hint and an optional start position under KEY_TIMESTAMP.
	 */
	private Bundle mStreamExtra;
	private boolean mIsControlsVisible;
	private AudioManager mAudioManager;
	/**
	 * Last brightness set by gesture. saveBrightnessPreference persists it only when positive, so
	 * 0 means it was never adjusted.
	 */
	private float mBrightness;
	private final SubscriptionsQueue delegate = new SubscriptionsQueue();

	/* ****************************************************************************************** *
	 *                                       LIFECYCLE                                            *
	 * ****************************************************************************************** */
	private final Runnable mSetProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isExpanded()) {
				if (PreferenceUtil.getBool(TvApplication.getInstance().getResources().getString(
						R.string.preferences_fullscreen_play), false)) {
					lockFullscreen();
				} else {
					showControl(false);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showFullscreenTutorialIfNeeded();
						}
					}, 300);
				}
			}
			if (mItemDuration > 0) {
				// A position of -1 (unknown) is clamped to 0 before it reaches the controls.
				int pos = mPlayerData.mPlaybackPosition >= 0 ? mPlayerData.mPlaybackPosition : 0;
				setProgressToControl(mItemDuration, pos, isPaused());
			}
		}
	};

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		Fragment parent = getParentFragment();
		// Uses the parent fragment when nested, otherwise the activity. Whichever is chosen must
		// implement Callback, or this cast throws ClassCastException.
		mCallback = (Callback) ((parent == null) ? activity : parent);
		mMainActivity = castActivity(ActivityMainPlayerBase.class);
		mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(final Bundle savedInstance) {
		super.onCreate(savedInstance);
		Bundle args = getArguments();
		if (args != null) {
			mPlayerData.mSourceId = args.getString("id");
			mUseLocalPlaybackStorage = args.getBoolean(KEY_USE_LOCAL_PLAYBACK_STORAGE, false);

			mItemDuration = args.getInt(KEY_DURATION);
			mTitle = args.getString(KEY_TITLE);
			mAnalyticTitle = args.getString(KEY_ANALYTIC_TITLE, mTitle);
			mCategoryName = args.getString(KEY_CATEGORY);
			// Only a fresh creation may auto-start, so recreation after rotation does not restart
			// loading.
			mForceStart = savedInstance == null && args.getBoolean("force_start", false);
			mRestartWhenComplete = args.getBoolean(KEY_RESTART_WHEN_COMPLETE, true);
		}

		if (savedInstance != null) {
			// mPlayer is still null here, so the fallback from getCurrentPosition is 0.
			mPlayerData.mPlaybackPosition = savedInstance.getInt(KEY_TIMESTAMP, getCurrentPosition());
		}
	}

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_player, container, false);
		mVideoView = (SurfaceView) view.findViewById(R.id.video);
		// The layout must nest the SurfaceView directly inside a FragmentPlayerViewPlaceHolder;
		// resizeVideoView sizes the video through that parent.
		mPlayerPlaceHolder = (FragmentPlayerViewPlaceHolder) mVideoView.getParent();

		mPlayIcon = view.findViewById(R.id.play_icon);
		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		mControlExpanded = view.findViewById(R.id.control_expanded);
		if (USE_FIT_SYSTEM_WINDOWS_HACK) {
			mControlExpanded.setFitsSystemWindows(false);
		}
		if (mProgress != null) {
			mProgress.setVisibility(View.INVISIBLE);
		}
		mLoading = view.findViewById(R.id.loading);
		mPreview = (ImageViewTv5) view.findViewById(R.id.preview);
		mPreview.setOnClickListener(this);

		mPreferenceHolder = new PlayerPreferenceViewHolder(view.findViewById(R.id.preference_view));
		mNotifyView = new PlayerNotification(view.findViewById(R.id.audio_view),
		                                     view.findViewById(R.id.buffering_view));

		mPreview.setImageEntity(mCallback.getPreview());
		if (mPlayIcon != null) {
			// Type 0 is Callback.STREAM_TYPE_PLAYBACK: the play icon appears only when the host
			// can provide a playback stream.
			mPlayIcon.setVisibility(mCallback.hasStream(0) ? View.VISIBLE : View.INVISIBLE);
			mPlayIcon.setOnClickListener(this);
		}

		setOnSystemUiVisibilityChangeListener();
		// Brightness and volume gestures act only in expanded mode. A false return leaves the
		// gesture unhandled.
		mVideoView.setOnTouchListener(new PlayerGestureController(getActivity()) {
			@Override
			protected boolean onSetBrightness(float brightness) {
				return isExpanded() && changeBrightness(brightness);
			}

			@Override
			protected boolean onSetVolume(float volume) {
				return isExpanded() && changeVolume(volume);
			}

			@Override
			protected void onShowChannels() {
				if (isExpanded()) {
					showControl(true);
				}
			}

			@Override
			protected void onUnlock() {
			}

			// A tap toggles the controls, and showing them also requires an existing player.
			@Override
			protected void onUnhandledEvent(MotionEvent event) {
				if (mIsControlsVisible) {
					hideControl();
				} else if (mPlayer != null) {
					showControl(false);
				}
			}
		});
		SurfaceHolder holder = mVideoView.getHolder();
		// Registering the callback makes surfaceCreated start or resume playback once the surface
		// exists.
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		return view;
	}

	public void restoreOrientation() {
		if (mMainActivity != null) {
			mMainActivity.restoreOrientation();
		}
		updateExpanded();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The activity's expanded state may follow orientation, so every configuration change
		// refreshes the fullscreen, brightness and controls layout.
		updateExpanded();
	}

	@Override
	public void onDestroy() {
		// Many methods test mMainActivity for null to detect a detached fragment, so it is cleared
		// at both teardown points.
		mMainActivity = null;
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		delegate.cleanup();
		mMainActivity = null;
		super.onDetach();
	}

	@Override
	public boolean onError(IMediaPlayer mp, int what, int extra) {
		// A nonzero mError stops saveCurrentPlaybackPosition from reading the player's position
		// until onPrepared resets it to 0.
		mPlayerData.mError = what;
		boolean doRelease = false;
		switch (what) {
		case -1004: // DRM offline failure
			if (mp != null && PlayerUtils.isNative(mp)) {
				BaseSupportActivity activity = ((BaseSupportActivity) getActivity());
				if (activity != null) {
					activity.showMessage(getString(R.string.spbtvmp_drm_offline_error), false);
				}
			}
			doRelease = true;
			break;
		case 100: // media server died
			LogTv.e(TAG, "Media player was died in playback position=", extra, " (msec) ", mPlayer);
			if (mp != null && PlayerUtils.isNative(mp)) {
				// For a native player the position reported in extra is saved, to storage and to
				// stream extras when they carry a timestamp, before release. URL and duration are
				// copied first because releasePlayerInternal nulls the URL. Recreating the surface
				// then drives surfaceCreated and initPlayer to reopen the same stream.
				String url = mPlayerData.mUrl;
				int duration = mPlayerData.mVodDuration;
				mPlayerData.mPlaybackPosition = extra;
				savePlaybackPosition();
				releasePlayerInternal();
				mPlayerData.mUrl = url;
				mPlayerData.mVodDuration = duration;
				PlayerUtils.recreateSurfaceHolder(mMainActivity, mVideoView, this);
			} else {
				doRelease = true;
			}
			break;
		default:
			doRelease = true;
		}

		if (doRelease) {
			// Clearing the URL before the posted release keeps initPlayerInternal from reopening
			// the failed stream in the meantime.
			mPlayerData.mUrl = null;
			releasePlayer();
		}
		// Every error is reported as handled, so the player does not fall through to its own
		// completion handling.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isExpanded()) {
			// Volume keys are consumed only in expanded mode. The int literals select the int
			// overload of changeVolume, so each press moves one volume step.
			final int eventCode = event.getKeyCode();
			switch (eventCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				changeVolume(1);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				changeVolume(-1);
				return true;
			default:
				break;
			}
		}
		return false;
	}

	@Override
	public void onCompletion(IMediaPlayer mp) {
		savePlaybackPosition();
		// The host gets the first chance; returning true from its onCompletion leaves the player
		// untouched.
		if (mCallback == null || !mCallback.onCompletion()) {
			if (mRestartWhenComplete) {
				restart();
			} else {
				releasePlayer();
			}
		}
	}

	@Override
	public boolean onInfo(IMediaPlayer mp, int what, int extra) {
		if (what == TalneMexMediaPlayer.MEDIA_INFO_BANDWIDTH_PLAYBACK) { // bandwidth of the playback
			LogTv.d(this, "onInfo, what = MEDIA_INFO_BANDWIDTH_PLAYBACK, bandwidth = ", extra);
			updateBandwidthToChoiceFragment(extra);
		} else if (what == TalneMexMediaPlayer.MEDIA_INFO_BUFFERING && mTrackInfo != null) { // buffering start / end
			if (extra >= 0) {
				LogTv.v(TAG, "MEDIA_INFO_BUFFERING start (" + (extra / 1024) + " kbps)");
				mNotifyView.showBuffering(extra);
				return true;
			} else {
				LogTv.v(TAG, "MEDIA_INFO_BUFFERING end");
				mNotifyView.hideBuffering();
			}
		} else if (TalneMexMediaPlayer.MEDIA_INFO_BUFFER_LENGTH == what) { // current buffer length
			mLatestBufferLengthMsec = extra;
		}
		return false;
	}


	@Override
	public void onNotify(PlayerQOS qos) {
		mLatestBufferLengthMsec = qos.mBufferLengthMsec;
		mNotifyView.setQOS(qos);
	}

	@Override
	public void onBufferingUpdate(IMediaPlayer mp, int percent) {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The findItem checks prevent inflating the same menu resource twice when several
		// fragments contribute or the menu is rebuilt. The HUD item needs both a playback stream
		// and a loaded URL.
		if (menu.findItem(R.id.menu_hud) == null && hasPlaybackStream() && !TextUtils.isEmpty(mPlayerData.mUrl)) {
			inflater.inflate(R.menu.hud, menu);
		}
		if (isExpanded() && menu.findItem(R.id.menu_crop) == null) {
			inflater.inflate(R.menu.fragment_fullscreen_player, menu);
			MenuItem crop = menu.findItem(R.id.menu_crop);
			// The crop item appears only when the video's ratio differs from the screen's, and its
			// icon depends on the scale type currently applied.
			if (crop != null && mIsCropVisible) {
				crop.setVisible(true);
				crop.setIcon(getNextScaleTypeIcon());
			}
		}
		MenuItem bandwidth = menu.findItem(R.id.menu_select_bandwidth);
		if (bandwidth != null) {
			bandwidth.setVisible(hasBandwidthSelect());
		} else {
			LogTv.d("no select bandwidth menu item", new Object[0]);
		}
		if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
			invalidateExpandMenuItems(getActivity(), menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!isAdded()) {
			return super.onOptionsItemSelected(item);
		}
		Analytics.sendActionMenuItem("Main", "Open Menu", item, getResources(), 0);
		int id = item.getItemId();
		if (id == R.id.menu_rotate || id == R.id.menu_scale) {
			lockSmallScreen();
			return true;
		} else if (id == R.id.menu_pip) {
			showChannels();
			return true;
		} else if (item.getItemId() == R.id.menu_hud) {
			onHudButtonClick();
		} else if (id == R.id.menu_crop) {
			changeScaleType();
		} else if (id == R.id.menu_select_bandwidth) {
			// selectBandwidth returns false without a player, letting the item fall through to
			// super.
			if (selectBandwidth()) {
				return true;
			}
		} else if (id == R.id.fullscreen) {
			lockFullscreen();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		mForceHudWhenResume = false;

		LogTv.d(this, "onPause called");
		// Position is saved before the release below, which discards the player.
		savePlaybackPosition();

		mHandler.removeCallbacks(mSetProgressRunnable);
		saveBrightnessPreference();
		// While the HUD overlay is active the local player is not released here; openHudInternal
		// has already released it.
		if (!hudOpened()) {
			releasePlayer();
		}

		if (mMainActivity != null) {
			mMainActivity.setOnKeyDownListener(null);
		}
	}

	@Override
	public void onPrepared(IMediaPlayer mp) {
		// A successful prepare clears the error recorded by onError, letting position reads
		// resume.
		mPlayerData.mError = 0;
		if (mCreatedPlayer != null) {
			mPlayer = mCreatedPlayer;
			mCreatedPlayer = null;
		}

		if (mPlayer != null) {
			mTrackInfo = mPlayer.getTracks();
			// Non-native players are seeked explicitly to the saved position, except file sources,
			// which received their position through StreamSource in initPlayerInternal.
			if (!PlayerUtils.isNative(mPlayer)) {
				String schema = Util.getUriScheme(mPlayerData.mUrl);
				boolean setPosition = TextUtils.isEmpty(schema) || !schema.contentEquals("file");
				if (setPosition) {
					mPlayer.seekTo(mPlayerData.mPlaybackPosition);
				}
			}
			mNotifyView.setPlayer(mPlayer, mTrackInfo);
			mPlayer.setOnQOSListener(this);
		}

		startPlayer();
		mPlayerData.mVodDuration = getDuration();

		// The bandwidth collector is attached only for native players that expose player info, and
		// only when a fragment transaction is allowed.
		if (PlayerUtils.hasPlayerInfo() && PlayerUtils.isNative(mPlayer)) {
			BaseSupportActivity activity = castActivity(BaseSupportActivity.class);
			if (activity != null && activity.isFragmentTransactionAllowed()) {
				new PlayerBandwidthCollector(activity, R.id.container_root, mPlayer);
			}
		}

		notifyExpandedStateChanged();
		if (!isExpanded()) {
			// Pending child transactions run first so the controls fragment is findable when the
			// progress runnable fires.
			getChildFragmentManager().executePendingTransactions();
			mHandler.postDelayed(mSetProgressRunnable, 100);
		}

		updateExpanded();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			super.onPrepareOptionsMenu(menu);
		} else {
			invalidateExpandMenuItems(activity, menu);
			super.onPrepareOptionsMenu(menu);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LogTv.d(this, "onResume called");
		if (mMainActivity != null) {
			mMainActivity.setOnKeyDownListener(this);
		}
		// Any overlay HUD is closed and its player released, so returning to the app always plays
		// locally.
		HudPlayer.INSTANCE.closeHudAndReleasePlayer();
		mHudLoadWaiting = false;
		Intent intent = getActivity().getIntent();
		// EXTRA_HUD is set on the return intent built in openHudInternal. It is cleared before
		// reloading so later resumes do not reload again. The branches are exclusive, and a HUD
		// return takes priority.
		if (intent.getBooleanExtra(EXTRA_HUD, false)) {
			intent.putExtra(EXTRA_HUD, false);
			loadStream();
		} else if (mForceHudWhenResume) {
			showHUD();
		} else if (mForceStart) {
			mForceStart = false;
			loadStream();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores whatever the shared position holds at this moment; onCreate reads it back under
		// KEY_TIMESTAMP.
		outState.putInt(KEY_TIMESTAMP, mPlayerData.mPlaybackPosition);
	}

	@Override
	public void onSeekComplete(IMediaPlayer mp) {
		PlayerControlsBase controlsFragment = findFragmentByTag(FR_TAG_CONTROLS,
		                                                        PlayerControlsBase.class);
		if (controlsFragment != null) {
			controlsFragment.onSeekComplete();
		}
	}

	@Override
	public void onTvSystemUiVisibilityChange(int visibility) {
		// Visible system UI means the user revealed the bars, so the controls follow, and hiding
		// the bars hides the controls.
		if (visibility == View.VISIBLE) {
			showControl(false);
		} else {
			hideControl();
		}
	}

	@Override
	public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		resizeVideoView();
	}

	protected void onVolumeChanged(float volume) {
		if (mCallback != null) {
			// Preference UI type 1 is volume; onBrightnessChanged uses 0.
			showPreferenceUi(1, volume);
		}
	}

	/* ****************************************************************************************** *
	 *                                      ON CLICK                                              *
	 * ****************************************************************************************** */

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.play_icon:
			loadStream();
			break;

		case R.id.preview:
			// A tap on the preview starts loading only while the play icon is visible, that is,
			// when a stream is available and nothing is loading.
			if (mPlayIcon != null && mPlayIcon.getVisibility() == View.VISIBLE) {
				loadStream();
			}
			break;
		}
	}

	/* ****************************************************************************************** *
	 *                                  CONTROLS LISTENERS                                        *
	 * ****************************************************************************************** */

	@Override
	public void hideControls() {
		hideControl();
	}

	@Override
	public boolean isFullscreen() {
		// Fullscreen is judged by whether the action bar is hidden.
		return !getSupportActionBar().isShowing();
	}

	@Override
	public int getCurrentPosition() {
		return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		int duration = mPlayer != null ? mPlayer.getDuration() : 0;
		// Falls back to the argument duration when there is no player or it reports 0; with no
		// player and KEY_DURATION 5400000 this returns 5400000.
		return duration == 0 ? mItemDuration : duration;
	}

	public int getTimestamp() {
		// Gives the live position while playing; otherwise the stored position for the current
		// source, or -1 when none is stored.
		if (mPlayer != null && mPlayer.isPlaying()) {
			return mPlayer.getCurrentPosition();
		}
		return getPlaybackFromStorage(mPlayerData.mSourceId);
	}

	public boolean isPaused() {
		return mPlayer == null || !mPlayer.isPlaying();
	}

	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	@Override
	public void onControlsPause() {
		if (mPlayer != null) {
			// The position is captured before pausing, so storage and stream extras hold the pause
			// point.
			saveCurrentPlaybackPosition();
			mPlayer.pauseAsync();
		}
	}

	@Override
	public void onControlsPlay() {
		if (mPlayer != null) {
			// After restart the player was reset and needs prepareAsync; onPrepared then starts
			// it. The bandwidth preference is applied again to the re-prepared source.
			if (mIsRestarting) {
				try {
					mIsRestarting = false;
					mPlayer.prepareAsync();
					mPlayer.selectBandwidth(PlayerPreferencesHelper.getBandwidthValue(),
					                        PlayerPreferencesHelper.getBandwidthLimit());
				} catch (IllegalStateException | IOException e) {
					LogTv.e(this, e);
				}
			} else if (isResumeAllowed()) {
				mPlayer.resumeAsync();
			}
		}
	}

	@Override
	public void onSeekTo(int position) {
		mLatestBufferLengthMsec = 0;
		if (mPlayer != null) {
			// A seek exactly to the VOD duration is handled as completion instead of being sent to
			// the player.
			if (position != mPlayerData.mVodDuration) {
				mPlayer.seekToAsync(position);
			} else {
				onCompletion(mPlayer);
			}
		}
	}

	/* ****************************************************************************************** *
	 *                                 BANDWIDTH LISTENERS                                        *
	 * ****************************************************************************************** */

	@Override
	public void onChooseBandwidth(int selected) {
		// The index must fall within mTrackInfo. The chosen bitrate is stored as a preference, so
		// later players start with it. The toast shows bitrate / 1024, e.g. 2097152 becomes "2048
		// kbps"; auto tracks show the name only.
		if (selected < 0 || selected >= mTrackInfo.length) {
			LogTv.d(this, "index is out of bounds: ", selected);
		} else {
			PlayerTrackInfo track = mTrackInfo[selected];
			int bandwidthValue = track.getBitrate();
			selectPlayerBandwidth(bandwidthValue);
			PlayerPreferencesHelper.setBandwidthValue(bandwidthValue);
			String title = getString(R.string.stream_quality_selected) + " " + track.getName()
					+ (track.isAuto() ? "" :
					" (" + bandwidthValue / 1024 + " kbps)");
			Toast.makeText(getActivity(), title, Toast.LENGTH_SHORT).show();
		}
	}

	/* ****************************************************************************************** *
	 *                                   TV LISTENERS                                             *
	 * ****************************************************************************************** */

	public void onStreamAvailabilityChanged() {
		// May be called from any thread, so the view work is posted to the UI thread. The play
		// icon shows only when no player exists and a playback stream is available.
		if (!isViewCreated()) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean show = mPlayer == null && mCallback != null && mCallback.hasStream(0);
				if (mPlayIcon != null) {
					mPlayIcon.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
				}
			}
		});
	}

	public void onStreamLoaded(String url, String hash, Bundle streamExtra) {
		onStreamLoaded(url, hash, streamExtra, null);
	}

	public void onStreamLoaded(String url, String hash, Bundle streamExtra,
	                           IMediaPlayerEventsListener listener) {
		playStream(url, hash, streamExtra, listener);
	}

	public void onSilentLoadStreamSuccess() {
		showLoadingState(true);
	}

	public void loadStream() {
		// The host is asked to load with silently=true and answers through onStreamLoaded, which
		// reaches playStream.
		showLoadingState(true);
		loadStreamInternal();
	}

	protected void loadStreamInternal() {
		mCallback.loadStream(true);
	}

	private void showLoadingState(boolean loading) {
		mLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		mPreview.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		if (mPlayIcon != null) {
			mPlayIcon.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/* ****************************************************************************************** *
	 *                                      HELPER METHODS                                        *
	 * ****************************************************************************************** */

	/**
	 * Allows to control, whether resume is allowed
	 * By default, returns true. For example, if stream is live, then we should not use resume.
	 *
	 * @return true, if resume is allowed, else returns false
	 */

	protected boolean isResumeAllowed() {
		return true;
	}

	public boolean canCrop() {
		return mIsCropVisible;
	}

	protected void hideLoading() {
		mLoading.setVisibility(View.INVISIBLE);
	}

	protected void updateBandwidthToChoiceFragment(int bandwidth) {
		Fragment fr = getChildFragmentManager().findFragmentByTag(FR_TAG_CONTROLS);
		if (fr instanceof FragmentPlayerBandwidthChoiceList) {
			((FragmentPlayerBandwidthChoiceList) fr).setActualBandwidth(bandwidth);
		}
		// The notification view gets the new bandwidth whether or not the choice list is showing.
		mNotifyView.setSelectedBandwidth(bandwidth, getStreamLogoUrl());
	}

	private void restart() {
		try {
			// Stop only applies while playing. Reset then sets the same source again from position
			// 0, leaving the player unprepared until onControlsPlay sees mIsRestarting. If either
			// call throws, the flag stays unset.
			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			if (mPlayer != null) {
				mPlayer.reset();
				mPlayer.setDataSourceAndSelect(mPlayerData.mUrl, 0,
				                               PlayerPreferencesHelper.getAudioTrackDefaultLanguage(),
				                               mPlayerData.mSourceId);
			}
			mIsRestarting = true;
		} catch (IllegalStateException | IOException e) {
			LogTv.e(this, e);
		}
		// The player is no longer playing, so getTimestamp here reads the stored position.
		refreshControlsState();
	}

	private void refreshControlsState() {
		setProgressToControl(getDuration(), getTimestamp(), isPaused());
	}

	private void setProgressToControl(int duration, int position, boolean paused) {
		// Both lookups use the same tag. The portrait controls get progress only for a positive
		// duration, the generic controls for any duration.
		FragmentPlayerControlPort portControls = findFragmentByTag(FR_TAG_CONTROLS,
		                                                           FragmentPlayerControlPort.class);
		LogTv.d(this, "setProgressToControl, duration = ", duration, "position = ", position, " ",
		        "fragment = ", portControls);
		if (portControls != null && duration > 0) {
			portControls.setProgress(position, duration, paused);
		}
		PlayerControlsBase controls = findFragmentByTag(FR_TAG_CONTROLS, PlayerControlsBase.class);
		if (controls != null) {
			controls.setProgress(position, duration, paused);
		}
	}

	protected void showLoading() {
		mLoading.setVisibility(View.VISIBLE);
	}

	protected void hidePreview() {
		mPreview.setVisibility(View.INVISIBLE);
	}

	protected void selectPlayerBandwidth(int selectedBandwidth) {
		if (mPlayer != null) {
			mPlayer.selectBandwidth(selectedBandwidth,
			                        PlayerPreferencesHelper.getBandwidthLimit());
		}
	}

	/**
	 * Only changes the margins; the caller relies on a later layout pass to apply them.
	 */
	public void setPlayButtonOffset(int bottomOffset) {
		if (mPlayIcon != null) {
			((FrameLayout.LayoutParams) mPlayIcon.getLayoutParams()).bottomMargin = bottomOffset;
		}
		((FrameLayout.LayoutParams) mLoading.getLayoutParams()).bottomMargin = bottomOffset;
	}

	@TargetApi(16)
	protected void showSystemUi(boolean show) {
		LogTv.d(this, "showSystemUi - ", show);
		// Only acts on devices with layout-stable flags and no hardware navigation bar. When
		// expanded with the navigation bar already hidden, it leaves the flags alone.
		if (ApiHelper.HAS_VIEW_SYSTEM_UI_FLAG_LAYOUT_STABLE && !ApiHelper.HAS_HARDWARE_NAVIGATION_BAR) {
			if ((mVideoView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					&& isExpanded()) {
				return;
			}
			try {
				if (isExpanded()) {
					int flags = 0;
					// Expanded and showing clears all flags. Expanded and hiding asks for
					// fullscreen with hidden navigation, plus immersive mode on API 19 and above.
					if (!show) {
						flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
						if (Build.VERSION.SDK_INT >= 19) {
							flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
						}
					}
					mVideoView.setSystemUiVisibility(flags);
				} else {
					mVideoView.setSystemUiVisibility(0);
					// In small mode an action bar left hidden is hidden and shown again in a
					// posted step, after the flag change is processed, which brings it back.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							ActionBar a = getSupportActionBar();
							if (!a.isShowing() && !isExpanded()) {
								hideActionBar(a);
								showActionBar(a);
							}
						}
					});
				}
			} catch (Exception e) {
				LogTv.e(this, e);
			}
		}

	}

	@TargetApi(8)
	private void cleanBrightness() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		Window window = activity.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// A negative screenBrightness makes the window follow the system brightness again.
		params.screenBrightness = -1f;
		getActivity().getWindow().setAttributes(params);
	}

	protected boolean changeBrightness(float deltaPercent) {
		Window window = getActivity().getWindow();
		WindowManager.LayoutParams windowParams = window.getAttributes();
		float current = windowParams.screenBrightness;
		// A negative window value means it follows the system, so the system setting is scaled to
		// 0..1; a setting of 128 gives about 0.502, and with delta 0.1 the result is about 0.602.
		// If the setting cannot be read, current stays negative and the sum is clamped to the
		// floor.
		if (current < 0) {
			try {
				current = Settings.System.getInt(getActivity().getContentResolver(),
				                                 Settings.System.SCREEN_BRIGHTNESS) /
						MAX_SYSTEM_BRIGHTNESS;
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		float brightness = current + deltaPercent;
		if (brightness > BRIGHTNESS_MAX) {
			brightness = BRIGHTNESS_MAX;
		} else if (brightness < BRIGHTNESS_MIN) {
			brightness = BRIGHTNESS_MIN;
		}
		if (current != brightness) {
			windowParams.screenBrightness = brightness;
			window.setAttributes(windowParams);
		}
		mBrightness = brightness;
		onBrightnessChanged(brightness);
		// Returns true whenever a change was requested, even if clamping left the value the same,
		// so the gesture counts as consumed.
		return deltaPercent != 0;
	}

	protected boolean changeVolume(float delta) {
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Converts a fraction of full scale into whole steps, rounding half away from zero. With
		// 15 steps, 0.1 gives 2, -0.1 gives -2, and 0.02 gives 0, which returns false.
		return changeVolume((int) ((delta < 0) ? (delta * maxVolume - 0.5f)
				: (delta * maxVolume + 0.5f)));
	}

	private void doReleasePlayerInternal(IMediaPlayer player) {
		mIsRestarting = false;
		if (player != null) {
			// Each of stop, reset and release has its own try, so a failure in one still lets the
			// later steps run.
			try {
				if (player.isPlaying()) {
					player.stop();
					LogTv.d(this, "doReleasePlayerInternal(): player.stop() ");
				}
			} catch (Throwable e) {
				LogTv.e(this, e);
			}
		}

		if (player != null) {
			try {
				player.reset();
				LogTv.d(this, "doReleasePlayerInternal(): player.reset() ");
			} catch (Throwable e) {
				LogTv.e(this, e);
			}
		}
		if (player != null) {
			try {
				player.release();
				LogTv.d(this, "doReleasePlayerInternal(): player.release() ");
			} catch (Throwable e) {
				LogTv.e(this, e);
			}
		}

		// Closes any open watch span before the finish event. Only the non-category path reports
		// the accumulated watch time, in seconds.
		updateWatchedTime();
		if (!TextUtils.isEmpty(mAnalyticTitle)) {
			if (!TextUtils.isEmpty(mCategoryName)) {
				Analytics.sendAction(mCategoryName, "playback/finish", mAnalyticTitle, 0);
			} else {
				Analytics.sendAction("Player", "playback/finish", mAnalyticTitle, TimeUnit.MILLISECONDS.toSeconds(mWatchedTime));
			}
		}
	}

	/**
	 * Set when the HUD is requested before a URL exists. The next playStream opens the HUD instead
	 * of a local player, and showHUD and onResume clear it.
	 */
	private boolean mHudLoadWaiting = false;

	private void invalidateExpandMenuItems(Activity activity, Menu menu) {
		if (activity == null) {
			return;
		}

		// when true, both expand and rotate items are hidden
		boolean forExpanded;
		// Three outcomes. Both items are hidden when the screen is locked while expanded but not
		// locked in expanded, or when the activity does not support expanding. Only rotate is
		// hidden when not locked in expanded. Only fullscreen is hidden when locked in expanded. A
		// detached fragment skips the first case.
		if (Util.isScreenLocked(activity) && isExpanded() && !isLockedInExpandedState()) {
			forExpanded = true;
		} else {
			forExpanded = mMainActivity != null && !mMainActivity.supportExpanding();
		}

		if (forExpanded) {
			MenuItem item = menu.findItem(R.id.fullscreen);
			if (item != null) {
				item.setVisible(false);
			}
			item = menu.findItem(R.id.menu_rotate);
			if (item != null) {
				item.setVisible(false);
			}
		} else if (!isLockedInExpandedState()) {
			MenuItem item = menu.findItem(R.id.menu_rotate);
			if (item != null) {
				item.setVisible(false);
			}
		} else {
			MenuItem item = menu.findItem(R.id.fullscreen);
			if (item != null) {
				item.setVisible(false);
			}
		}
	}

	private void loadBrightnessPreference() {
		SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
		if (preferences.contains(KEY_BRIGHTNESS_PREFERENCE)) {
			Window window = getActivity().getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			// The 0.5 default is never used, because the contains check above guarantees a stored
			// value.
			float brightness = preferences.getFloat(KEY_BRIGHTNESS_PREFERENCE, 0.5f);
			params.screenBrightness = brightness;
			getActivity().getWindow().setAttributes(params);
		}
	}

	private void onHudButtonClick() {
		// From API 23 the overlay permission is required. Without it the user is sent to the
		// settings screen, and onActivityResult continues the flow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(getActivity())) {
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				                                  Uri.parse("package:" + getActivity().getPackageName())),
				                       OVERLAY_PERMISSION_REQ_CODE);
				return;
			}
		}
		showHudAfterPermissions();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Only a granted permission continues to the HUD. A refusal or any other request
				// falls through to super.
				if (Settings.canDrawOverlays(getActivity())) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							showHudAfterPermissions();
						}
					});
					return;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showHudAfterPermissions() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Returning from settings can arrive before resume. In that case the HUD is
				// deferred to onResume through mForceHudWhenResume.
				if (isResumed()) {
					showHUD();
				} else {
					mForceHudWhenResume = true;
				}
			}
		});
	}

	private void openHudInternal() {
		try {
			if (getActivity() == null) {
				return;
			}
			// The URL is copied because releasePlayerInternal nulls it. Forcing local storage
			// makes later loadPlaybackPosition calls read the position just saved.
			String url = mPlayerData.mUrl;
			mUseLocalPlaybackStorage = true;
			if (mPlayer != null) {
				saveCurrentPlaybackPosition();
				releasePlayerInternal();
			} else {
				loadPlaybackPosition();
			}
			if (mStreamExtra != null)
			{
				// Dropping the host timestamp means that on return initPlayerInternal takes the
				// position from storage, not the stream's original start point.
				mStreamExtra.remove(KEY_TIMESTAMP);
			}
			mPlayerData.mUrl = url;
			// The return intent copies the current intent and flags EXTRA_HUD, which onResume uses
			// to reload the stream locally.
			Intent data = new Intent(getActivity().getIntent());
			data.putExtra(EXTRA_HUD, true);

			ArrayList<IMediaPlayerEventsListener> events = new ArrayList<>();

			IMediaPlayerEventsListener heartbeatService = TvApplication.getInstance()
			                                                           .createHeartbeatService(
					                                                           getPlayerStatArgs());

			if (heartbeatService != null) {
				events.add(heartbeatService);
			}

			IMediaPlayerEventsListener statService = TvApplication.getInstance()
			                                                      .createAnalyticsV2Service(
					                                                      getPlayerStatArgs());

			if (statService != null) {
				events.add(statService);
			}
			StreamSource streamSource = new StreamSource(mPlayerData.mUrl, mPlayerData.mPlaybackPosition, PlayerPreferencesHelper.getAudioTrackDefaultLanguage(), mPlayerData.mSourceId);

			// The HUD receives the same heartbeat and analytics listeners a local player would
			// get, plus the saved position and duration.
			HudPlayer.INSTANCE.showHUD(new HudContext(streamSource)
					                           .setReturnIntent(data)
					                           .setVodDuration(mPlayerData.mVodDuration)
					                           .setPlaybackPosition(mPlayerData.mPlaybackPosition)
					                           .setEventsListeners(events)
					                           .needMinimizeApplicationOnHudStart(true)
					                           .setUiMode(HudContext.HudUiMode.Default)
					                           .setTitle(mTitle));
		} catch (Throwable t) {
			LogTv.e(this, t);
		}
	}

	private String getStreamLogoUrl() {
		return mStreamExtra != null ? mStreamExtra.getString("logo") : null;
	}


	protected boolean hasPlaybackStream() {
		return mCallback != null && mCallback.hasStream(Callback.STREAM_TYPE_PLAYBACK);
	}

	private void saveBrightnessPreference() {
		// Persists only after a gesture has set brightness, since the initial 0 means it was never
		// adjusted.
		if (mBrightness > 0) {
			if (getActivity() == null) {
				return;
			}
			getActivity().getPreferences(Context.MODE_PRIVATE).edit()
					.putFloat(KEY_BRIGHTNESS_PREFERENCE, mBrightness).apply();
		}
	}

	@TargetApi(11)
	private void setOnSystemUiVisibilityChangeListener() {
		// The handler is installed only on API levels that support hiding the navigation bar.
		if (!ApiHelper.HAS_VIEW_SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
			return;
		}
		mVideoView.setOnSystemUiVisibilityChangeListener(
				new DefaultSystemUiVisibilityChangeHandler(this));
	}

	protected void showActionBar(ActionBar a) {
		a.show();
	}

	/**
	 * Type 0 is brightness and type 1 is volume.
	 */
	protected void showPreferenceUi(final int type, final float param) {
		mPreferenceHolder.show(type, param);
	}

	protected void setFullscreen(final boolean fullscreen) {
		Activity activity = getActivity();
		if (activity != null) {
			if (fullscreen) {
				activity.getWindow()
						.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				hideActionBar(getSupportActionBar());
			} else {
				activity.getWindow()
						.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				showActionBar(getSupportActionBar());
			}
			// Window flag, action bar, tablet status bar and system UI switch together. The
			// closing layout request makes the surface re-measure for the new window bounds.
			ApiUtils.tabletStatusBar(activity.findViewById(android.R.id.content), fullscreen);
			showSystemUi(!fullscreen);
			if (!mVideoView.isLayoutRequested()) {
				mVideoView.requestLayout();
			}
		}
	}

	private void showFullscreenTutorialIfNeeded() {
		final String fullScreenTutorialShownKey = TvApplication.getInstance().getResources().getString(R.string.preferences_fullscreen_play_tutorial);
		// Shown at most once: the flag is written inside the posted step just before display. If
		// the controls view or its fullscreen button is missing, nothing happens and the flag
		// stays unset for a later attempt.
		boolean tutorialShowed = PreferenceUtil.getBool(fullScreenTutorialShownKey, false);
		if (!tutorialShowed) {
			final Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				FragmentPlayerControlPort controlsFragment = findFragmentByTag(FR_TAG_CONTROLS,
				                                                               FragmentPlayerControlPort.class);
				View tmp = null;
				if (controlsFragment != null && controlsFragment.getView() != null) {
					tmp = controlsFragment.getView().findViewById(R.id.fullscreen);
				}
				final View view = tmp;
				if (view != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							PreferenceUtil.putBool(fullScreenTutorialShownKey, true);
							new ShowcaseView.Builder(activity).setTarget(new ViewTarget(view)).
									setContentText(R.string.touch_to_expand).
									hideOnOrientationChange().
									build().
									show();
						}
					});
				}
			}
		}
	}

	public void lockFullscreen() {
		// mMainActivity must be non-null, so call this only while attached.
		mMainActivity.lockFullscreen();
		updateExpanded();
	}

	public void lockSmallScreen() {
		mMainActivity.lockSmallScreen();
		updateExpanded();
	}

	protected void updateExpanded() {
		// Entering expanded mode restores saved brightness. Leaving it saves the gesture value and
		// hands brightness back to the system.
		if (isExpanded()) {
			loadBrightnessPreference();
		} else {
			saveBrightnessPreference();
			cleanBrightness();
		}
		hideControl();
		setFullscreen(isExpanded());
		if (USE_FIT_SYSTEM_WINDOWS_HACK && isExpanded()) {
			updateExpandedControlOffset();
		}
		// In small mode with a playing player and a hideable action bar, the bar starts hidden.
		if (!isExpanded() && isControlsHiddable() && mPlayer != null) {
			hideActionBar(getSupportActionBar());
		}
		notifyExpandedStateChanged();
		if (mVideoView != null) {
			// Resizing is posted so it runs after layout has applied the new expanded dimensions.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					resizeVideoView();
				}
			});
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Menu invalidation is posted and skipped if the activity has finished or stopped
				// by then.
				if (mMainActivity != null && !mMainActivity.isFinishing()
						&& !mMainActivity.isActivityStopped()) {
					mMainActivity.supportInvalidateOptionsMenu();
				}
			}
		});
	}


	protected void notifyExpandedStateChanged() {
		if (mCallback != null) {
			mCallback.onExpandedStateChanged();
		}
	}

	@Override
	public boolean isLocked() {
		// Always false for this fragment.
		return false;
	}

	public boolean isControlsHiddable() {
		return mMainActivity != null && mMainActivity.isActionbarHiddable();
	}

	public boolean isExpanded() {
		// A detached fragment counts as not expanded.
		return mMainActivity != null && mMainActivity.isInExpandedState();
	}

	public boolean isLockedInExpandedState() {
		return mMainActivity != null && mMainActivity.isLockedInExpanded();
	}

	private int getDimension(int index) {
		TypedValue typedValue = new TypedValue();
		// Resolves the resource following references. A result of TYPE_ATTRIBUTE means a theme
		// attribute, which is resolved against the activity's theme.
		getResources().getValue(index, typedValue, true);
		if (typedValue.type == TypedValue.TYPE_ATTRIBUTE) {
			TypedArray a = getActivity().getTheme().obtainStyledAttributes(new int[]{typedValue.data});
			int ret = a.getDimensionPixelOffset(0, 0);
			a.recycle();
			return ret;
		} else {
			return getResources().getDimensionPixelOffset(index);
		}

	}

	protected static int getSoftButtonsBarHeight(Context context) {
		int h = 0;
		if (Build.VERSION.SDK_INT >= 14) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			display.getMetrics(metrics);
			// The bar height is the real display height minus the usable height; for example, 1920
			// real and 1800 usable give 120. Before API 17 the real height comes from getRawHeight
			// by reflection, and any failure leaves the two heights equal, giving 0.
			int usableHeight = metrics.heightPixels;
			int realHeight = usableHeight;
			if (Build.VERSION.SDK_INT >= 17) {
				display.getRealMetrics(metrics);
				realHeight = metrics.heightPixels;
			} else {
				try {
					realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);

				} catch (Exception e) {
					LogTv.e(TAG, e);
				}
			}

			if (realHeight > usableHeight) {
				h = realHeight - usableHeight;
			}
		}
		return h;
	}

	private void updateExpandedControlOffset() {
		if (!USE_FIT_SYSTEM_WINDOWS_HACK) {
			return;
		}
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mControlExpanded.getLayoutParams();
		// Applies only with the API 14/15 workaround. The top margin comes from a dimension that
		// may be a theme attribute, and the bottom margin clears a soft navigation bar.
		params.topMargin = getDimension(R.dimen.control_expanded_margin_top);
		if (!ApiHelper.HAS_HARDWARE_NAVIGATION_BAR) {
			params.bottomMargin = getSoftButtonsBarHeight(mControlExpanded.getContext());
		}
		LogTv.d(this, "updateExpandedControlOffset: top margin is " + params.topMargin, " bottom margin is ", params.bottomMargin);
		mControlExpanded.setLayoutParams(params);

	}

	protected void hideActionBar(ActionBar a) {
		a.hide();
	}

	protected void onBrightnessChanged(float value) {
		if (mCallback != null) {
			showPreferenceUi(0, value);
		}
	}

	private void showToast(int id) {
		showToast(id, Toast.LENGTH_SHORT);
	}

	protected void showBlackPreview() {
		// Shows a black frame in place of the preview, hides loading and play indicators, and
		// tells the host playback started.
		mPreview.setImageResource(android.R.color.black);
		mPreview.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.INVISIBLE);
		if (mPlayIcon != null) {
			mPlayIcon.setVisibility(View.INVISIBLE);
		}
		if (mProgress != null) {
			mProgress.setVisibility(View.INVISIBLE);
		}
		if (mCallback != null) {
			mCallback.onPlayerStarted();
		}
	}

	private void showToast(int id, int duration) {
		Activity fragmentActivity = getActivity();
		if (fragmentActivity == null || fragmentActivity.isFinishing()) {
			return;
		}
		LayoutInflater inflater = fragmentActivity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast,
		                               (ViewGroup) fragmentActivity.findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(id);

		// The previous toast is cancelled so rapid scale changes replace the message instead of
		// queueing.
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = new Toast(fragmentActivity);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.setDuration(duration);
		mToast.setView(layout);
		mToast.show();
	}

	private void updateWatchedTime() {
		// A start time of 0 means no open span, so repeated calls do not double-count.
		if (mLastStartTime > 0) {
			mWatchedTime += System.currentTimeMillis() - mLastStartTime;
			mLastStartTime = 0;
		}
	}

	protected void selectPlayerLanguage(String languageTarget) {
		// A local copy of mPlayer keeps the null check and call on the same reference. The
		// one-argument form passes the same language as target and origin.
		TalneMexMediaPlayer player = mPlayer;
		if (player != null) {
			player.selectLanguage(languageTarget, languageTarget);
		}
	}

	protected void selectPlayerLanguage(String languageTarget, String languageOrigin) {
		TalneMexMediaPlayer player = mPlayer;
		if (player != null) {
			player.selectLanguage(languageTarget, languageOrigin);
		}
	}

	public void playStream(String url, String hash, Bundle streamExtra,
	                       IMediaPlayerEventsListener listener) {
		this.mPlayerEventsListener = listener;

		// The outgoing player's position is saved before release, so switching streams keeps
		// progress for the old source.
		if (mPlayer != null) {
			savePlaybackPosition();
			releasePlayerInternal();
		}
		Activity activity = getActivity();
		// Source and URL are recorded only while the activity is alive. The menu is invalidated
		// because the HUD item depends on having a URL.
		if (activity != null && !activity.isFinishing()) {
			mPlayerData.mSourceId = hash;
			mPlayerData.mUrl = url;
			getActivity().supportInvalidateOptionsMenu();

			mStreamExtra = streamExtra;
			if (mHudLoadWaiting) {
				showHUD();
			} else {
				LogTv.d(this, "playStream: activity not null, not finishing; initializing player");
				initPlayer();
			}
		}
	}

	public void releasePlayer() {
		// Posted to the UI thread. onPlayerReleased calls mMainActivity without a null check, so
		// this must run while attached.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				releasePlayerInternal();
				onPlayerReleased();
			}
		});
	}

	public void releasePlayerByUser() {
		releasePlayer();
	}

	private void initPlayerInternal() {
		// Needs a URL, a surface, no player already preparing and the resumed state.
		// surfaceCreated and playStream both call in, and whichever arrives second creates the
		// player.
		if (!TextUtils.isEmpty(mPlayerData.mUrl) && mSurfaceHolder != null && mCreatedPlayer == null
				&& isResumed()) {
			// A host timestamp sets the start, but an offline position stored for this source
			// overrides it. Without a timestamp, storage is read when local storage is on;
			// otherwise the position is -1.
			if (mStreamExtra != null && mStreamExtra.containsKey(KEY_TIMESTAMP)) {
				mPlayerData.mPlaybackPosition = mStreamExtra.getInt(KEY_TIMESTAMP);
				if (!TextUtils.isEmpty(mPlayerData.mSourceId)
						&& PlayerPreferencesHelper.hasOfflinePlaybackPosition(mPlayerData.mSourceId)) {
					int position = getPlaybackFromStorage(mPlayerData.mSourceId);
					LogTv.d("WatchProgressTag", "initPlayerInternal setting position to offline ", position);
					mPlayerData.mPlaybackPosition = position;
				}
			} else {
				loadPlaybackPosition();

			}
			try {
				boolean isDrmPlayer = getActivity().getResources().getBoolean(R.bool.drm_player_only);
				// The DRM-capable player is forced by the resource flag, or when the stream extra
				// names a content encoding.
				PlayerUtils.forceDrmPlayer(isDrmPlayer ? true :
				                                   (mStreamExtra != null ? !TextUtils.isEmpty(
						                                   mStreamExtra.getString("content_encoding")) : false));
				mCreatedPlayer = MediaPlayerCreationHelper.createMediaPlayer();
				final String schema = Util.getUriScheme(mPlayerData.mUrl);
				// File sources go through StreamSource carrying the position. Other sources get a
				// DRM type and data source plus track selection.
				boolean isFileSource = !TextUtils.isEmpty(schema) && schema.contentEquals("file");
				if (isFileSource) {
					mCreatedPlayer.setDataSource(new StreamSource(mPlayerData.mUrl, mPlayerData.mPlaybackPosition, PlayerPreferencesHelper.getAudioTrackDefaultLanguage(), mPlayerData.mSourceId));
				} else {
					mCreatedPlayer.setDrmType(getSuggestedDrmType());

					LogTv.d("WatchProgressTag", "initPlayerInternal mPlayerData.mPlaybackPosition ", mPlayerData.mPlaybackPosition);
					mCreatedPlayer.setDataSourceAndSelect(mPlayerData.mUrl,
					                                      mPlayerData.mPlaybackPosition,
					                                      PlayerPreferencesHelper.getAudioTrackDefaultLanguage(),
					                                      mPlayerData.mSourceId);
				}
				mCreatedPlayer.setOnVideoSizeChangedListener(this);
				mCreatedPlayer.setOnPreparedListener(this);
				mCreatedPlayer.setOnCompletionListener(this);
				mCreatedPlayer.setOnErrorListener(this);
				mCreatedPlayer.setSurfaceView(mVideoView);
				mCreatedPlayer.setScreenOnWhilePlaying(true);
				mCreatedPlayer.setOnSeekCompleteListener(this);
				mCreatedPlayer.setOnInfoListener(this);
				mCreatedPlayer.setOnBufferingUpdateListener(this);
				mCreatedPlayer.setOnQOSListener(this);

				IMediaPlayerEventsListener heartbeatService = TvApplication.getInstance()
				                                                           .createHeartbeatService(
						                                                           getPlayerStatArgs());
				if (heartbeatService != null) {
					mCreatedPlayer.addMediaPlayerEventsListener(heartbeatService);
				}
				IMediaPlayerEventsListener statService = TvApplication.getInstance()
				                                                      .createAnalyticsV2Service(
						                                                      getPlayerStatArgs());
				if (statService != null) {
					mCreatedPlayer.addMediaPlayerEventsListener(statService);
				}
				// Only VOD items, those with a known duration, get the pause ping listener.
				if (mItemDuration > 0) {
					//for vod case ping is requested
					mCreatedPlayer.addMediaPlayerEventsListener(new StreamOnPausePingService());
				}
				if (mPlayerEventsListener != null) {
					mCreatedPlayer.addMediaPlayerEventsListener(mPlayerEventsListener);
				}
				PlayerUtils.onSpbPlayerCreated(mCreatedPlayer);
				IMediaPlayerEventsListener statistics = TvApplication.getInstance().createStatistics(
						getPlayerStatArgs());
				if (statistics != null) {
					mCreatedPlayer.addMediaPlayerEventsListener(statistics);
				}
				onMediaPlayerCreated(mCreatedPlayer, mPlayerData.mUrl);

				// Preparation is asynchronous and onPrepared starts playback. Any failure while
				// building the player releases it and restores the idle UI.
				mCreatedPlayer.prepareAsync();
				mCreatedPlayer.selectBandwidth(PlayerPreferencesHelper.getBandwidthValue(),
				                               PlayerPreferencesHelper.getBandwidthLimit());
			} catch (Throwable t) {
				LogTv.e(this, t);
				releasePlayer();
			}

		}
	}

	protected void onMediaPlayerCreated(TalneMexMediaPlayer mediaPlayer, String sourceUri) {
		// Subclasses overriding this without calling super lose the error handler listener.
		if (mediaPlayer != null) {
			mediaPlayer.addMediaPlayerEventsListener(new PlayerErrorsHandler(getActivity()));
		}
	}

	protected int getSuggestedDrmType() {
		return TalneMexMediaPlayer.MEDIA_PLAYER_DRM_TYPE_UNKNOWN;
	}

	private void releasePlayerInternal() {
		// mPlayer is preferred over mCreatedPlayer. Both references and the URL are cleared
		// afterwards, so initPlayerInternal cannot restart this stream until a new URL arrives.
		if (mPlayer != null) {
			doReleasePlayerInternal(mPlayer);
		} else if (mCreatedPlayer != null) {
			doReleasePlayerInternal(mCreatedPlayer);
		}
		mPlayer = null;
		mCreatedPlayer = null;
		mPlayerData.mUrl = null;
	}

	protected void saveCurrentPlaybackPosition() {
		if (mPlayer != null) {
			// After an error the player's position is not read, so a position set elsewhere (as in
			// onError) is kept.
			if (mPlayerData.mError == 0) {
				mPlayerData.mPlaybackPosition = mPlayer.getCurrentPosition();
				mPlayerData.mVodDuration = getDuration();
			}
			if (mPlayerData.mPlaybackPosition != -1) {
				// Stream extras are updated only when they already carry a start position.
				if (mStreamExtra != null && mStreamExtra.containsKey(KEY_TIMESTAMP)) {
					mStreamExtra.putInt(KEY_TIMESTAMP, mPlayerData.mPlaybackPosition);
				}
			}
			// Persisting needs a known position, a positive duration and a source id; for example,
			// position 60000, duration 3600000 and id "abc" are stored.
			if (mPlayerData.mPlaybackPosition >= 0 && mPlayerData.mVodDuration > 0
					&& mPlayerData.mSourceId != null &&
					!TextUtils.isEmpty(mPlayerData.mSourceId)) {
				PlayerUtils.putPlaybackToStorage(mPlayerData.mSourceId,
				                                 mPlayerData.mPlaybackPosition,
				                                 mPlayerData.mVodDuration,
				                                 PlayerUtils.isStorageSource(mPlayerData.mUrl));
			}
		}
	}

	protected void savePlaybackPosition() {
		saveCurrentPlaybackPosition();
		LogTv.i(this, "savePlaybackPosition playback= " + mPlayerData.mPlaybackPosition +
				" duration= " + mPlayerData.mVodDuration);
		// After saving, the shared position becomes -1, so the next player takes its start from
		// storage or extras instead of this value.
		mPlayerData.mPlaybackPosition = -1;
	}

	protected void loadPlaybackPosition() {
		String id = mPlayerData.mSourceId;
		mPlayerData.mPlaybackPosition = -1;
		// Without local storage or a source id the position stays -1, meaning none.
		if (mUseLocalPlaybackStorage && id != null && !TextUtils.isEmpty(id)) {
			mPlayerData.mPlaybackPosition = getPlaybackFromStorage(mPlayerData.mSourceId);
		}
	}

	protected int getPlaybackFromStorage(final String id) {
		int playbackPosition = -1;
		// The first element of the stored array is the position; an empty array leaves -1.
		int[] playback = PlayerPreferencesHelper.getVodPosition( id, -1, 0);
		if (playback.length > 0) {
			playbackPosition = playback[0];
		}
		return playbackPosition;
	}

	protected void initPlayer() {
		runOnUiThread(mInitPlayerRunnable);
	}

	protected void startPlayer() {
		// Playback starts only with a player, a live surface and permission to resume. The layout
		// request lets the surface pick up the video size.
		if (mPlayer != null && mSurfaceHolder != null && isResumeAllowed()) {
			mPlayer.resumeAsync();
			if (!mVideoView.isLayoutRequested()) {
				mVideoView.requestLayout();
			}
			onPlayerStarted();
		}
	}

	protected void onPlayerStarted() {
		if (mMainActivity != null && !mMainActivity.isFinishing()) {
			mMainActivity.setIsPlaying(true);
			mPreview.setVisibility(View.INVISIBLE);
			mLoading.setVisibility(View.INVISIBLE);
			if (mPlayIcon != null) {
				mPlayIcon.setVisibility(View.INVISIBLE);
			}
			if (mProgress != null) {
				mProgress.setVisibility(View.INVISIBLE);
			}
			if (mCallback != null) {
				mCallback.onPlayerStarted();
			}
			// Opens a watch span that updateWatchedTime closes.
			mLastStartTime = System.currentTimeMillis();

			if (!TextUtils.isEmpty(mAnalyticTitle)) {
				if (!TextUtils.isEmpty(mCategoryName)) {
					Analytics.sendAction(mCategoryName, "playback/start", mAnalyticTitle, 0);
				} else {
					Analytics.sendAction("Player", "playback/start", mAnalyticTitle, 0);
				}
			}
		}
	}

	protected void onPlayerReleased() {
		// Closes the watch span, restores orientation and UI to the idle preview, and shows the
		// play icon again only if a playback stream remains.
		updateWatchedTime();
		mNotifyView.hideAudioOnlyLogo();
		mMainActivity.setIsPlaying(false);
		restoreOrientation();
		hideControl();

		if (mProgress != null) {
			mProgress.setVisibility(View.INVISIBLE);
		}
		mLoading.setVisibility(View.INVISIBLE);
		mPreview.setVisibility(View.VISIBLE);
		if (mPlayIcon != null && mCallback != null && mCallback.hasStream(0)) {
			mPlayIcon.setVisibility(View.VISIBLE);
		}
		if (mCallback != null) {
			mCallback.onPlayerReleased();
		}
	}

	public void onProgressLoaded(int timeShift, int duration) {
		LogTv.d(this, "onProgressLoaded(): progress = ", timeShift, " duration = ", duration);
		if (mProgress != null) {
			// Progress is shown as a percentage only when both values are positive; 1800 of 3600
			// gives 50.
			if (duration > 0 && timeShift > 0) {
				int progress = timeShift * 100 / duration;
				mProgress.setProgress(progress);
				mProgress.setVisibility(View.VISIBLE);
			} else {
				mProgress.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Resizing waits until the video size is known.
		if (mVideoWidth > 0) {
			resizeVideoView();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		// A new surface either creates the player, if there is none yet, or restarts the existing
		// one.
		if (mPlayer == null) {
			initPlayer();
		} else {
			startPlayer();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A null holder makes initPlayerInternal and startPlayer wait for the next surface.
		mSurfaceHolder = null;
	}


	private void resizeVideoView() {
		boolean cropChanged = false;
		// The bounds are the placeholder size plus its global offset. A 1920x1080 video in
		// 2340x1080 bounds compares 1.778 with 2.167, a gap above 0.0178, so they count as
		// different.
		Point offset = mPlayerPlaceHolder.getGlobalOffset();
		int maxX = mPlayerPlaceHolder.getWidth() + offset.x;
		int maxY = mPlayerPlaceHolder.getHeight() + offset.y;
		ImageView.ScaleType newScaleType = mScaleType;
		ImageView.ScaleType vpScaleType = mPlayerPlaceHolder.getScaleType();

		if (maxX != 0 && maxY != 0) {
			float videoRatio = (float) mVideoWidth / mVideoHeight;
			float placeRatio = (float) maxX / maxY;
			boolean isDifferent = Math.abs(videoRatio - placeRatio) > ASPECT_DIFF_RATIO * videoRatio;
			boolean cropVisible = isDifferent && isExpanded();
			// In small mode differing ratios force CENTER_CROP to fill the slot. In expanded mode
			// they show the crop menu item instead, leaving mScaleType in use.
			if (!isExpanded() && isDifferent) {
				newScaleType = ImageView.ScaleType.CENTER_CROP;
			}
			if (mIsCropVisible != cropVisible) {
				mIsCropVisible = cropVisible;
				LogTv.d("CROP", cropVisible, " ", maxX, "x", maxY, " ", mVideoWidth, "x",
				        mVideoHeight, " ", mScaleType, " ", videoRatio, " ", placeRatio, " ", isDifferent);
				cropChanged = true;
			}
		} else {
			mIsCropVisible = false;
		}

		mPlayerPlaceHolder.setExpanded(isExpanded());
		mPlayerPlaceHolder.setScaleType(newScaleType);
		mPlayerPlaceHolder.setVideoSize(mVideoWidth, mVideoHeight);
		// The menu is rebuilt when crop availability changes, or when the applied scale type
		// changes while expanded. A scale toast is cancelled once crop is unavailable or the view
		// is small.
		if (cropChanged || vpScaleType != newScaleType && isExpanded() && getActivity() !=null) {
			getActivity().supportInvalidateOptionsMenu();
			if (!mIsCropVisible || !isExpanded()) {
				if (mToast != null) {
					mToast.cancel();
				}
			}
		}
		mPlayerPlaceHolder.requestLayoutIfNeeded();
	}

	public boolean hasAudioTrackSelect() {
		// True if any track is an audio track.
		if (mTrackInfo == null) {
			return false;
		}
		for (PlayerTrackInfo track : mTrackInfo) {
			if (track.isAudioTrack()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasBandwidthSelect() {
		// Bandwidth choice needs more than one video track.
		int videoTracks = 0;
		if (mTrackInfo != null) {
			for (PlayerTrackInfo track : mTrackInfo) {
				if (track.isVideoTrack()) {
					videoTracks++;
				}
			}
		}
		return videoTracks > 1;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTitleArgument(String title) {
		// Requires an arguments bundle, which every factory method sets; onCreate reads the value.
		final Bundle arguments = getArguments();
		arguments.putString(KEY_TITLE, title);
		setArguments(arguments);
	}

	public void setAvailableStreams(ArrayList<IMediaPlayer.Stream> availableTypes) {
		mAvailableTypes = availableTypes;
	}

	public ArrayList<IMediaPlayer.Stream> getAvailableStreams() {
		return mAvailableTypes;
	}

	public void changeScaleType() {
		// Cycles CENTER_INSIDE, CENTER_CROP, FIT_XY and back to CENTER_INSIDE. Any other value is
		// left unchanged.
		if (mScaleType == ImageView.ScaleType.CENTER_INSIDE) {
			mScaleType = ImageView.ScaleType.CENTER_CROP;
		} else if (mScaleType == ImageView.ScaleType.CENTER_CROP) {
			mScaleType = ImageView.ScaleType.FIT_XY;
		} else if (mScaleType == ImageView.ScaleType.FIT_XY) {
			mScaleType = ImageView.ScaleType.CENTER_INSIDE;
		}
		resizeVideoView();
		// The toast names the type the placeholder actually applies, which in small mode may be
		// CENTER_CROP whatever was chosen.
		showToast(getScaleTypeDescription());

	}

	private static final String PREFER_DASH = "dash";
	private static final String PREFER_HLS = "hls";
	private static final String PREFER_RTSP = "rtsp";

	public String getAvailableStreamProtocol(boolean preferDash) {
		return getAvailableStreamProtocol(preferDash, mAvailableTypes);
	}

	public static String getAvailableStreamProtocol(boolean preferDash, List<IMediaPlayer.Stream> availableTypes) {
		if (availableTypes != null && !availableTypes.isEmpty()) {
			boolean isDashEnabled = PlayerUtils.isDashEnabled(availableTypes);
			// DASH wins when enabled and either requested or set as the global protocol. HLS
			// follows when enabled. Otherwise, including with a null or empty list, device HLS
			// support picks HLS over RTSP.
			if (isDashEnabled && (preferDash || TextUtils.equals(PlayerUtils.getProtocol(), PREFER_DASH))) {
				return PREFER_DASH;
			} else if (PlayerUtils.isHlsEnabled(availableTypes)) {
				return PREFER_HLS;
			}
		}
		return !PlayerUtils.isDeviceHlsSupported() ? PREFER_RTSP : PREFER_HLS;
	}

	private int getScaleTypeDescription() {
		// Reads the placeholder's applied type, so the text matches what is on screen.
		ImageView.ScaleType type = mPlayerPlaceHolder.getScaleType();
		if (type == ImageView.ScaleType.CENTER_INSIDE) {
			return R.string.original;
		} else if (type == ImageView.ScaleType.CENTER_CROP) {
			return R.string.zoom;
		} else if (type == ImageView.ScaleType.FIT_XY) {
			return R.string.full_wide;
		} else {
			return R.string.original;
		}
	}

	private int getNextScaleTypeIcon() {
		// The crop item's icon is chosen from the scale type the placeholder currently applies.
		ImageView.ScaleType type = mPlayerPlaceHolder.getScaleType();
		if (type == ImageView.ScaleType.CENTER_INSIDE) {
			return R.drawable.ic_action_overscan;
		} else if (type == ImageView.ScaleType.CENTER_CROP) {
			return R.drawable.ic_action_fitscan;
		} else if (type == ImageView.ScaleType.FIT_XY) {
				return R.drawable.ic_action_noscan;
		} else {
			return R.drawable.ic_action_noscan;
		}
	}

	public boolean hudOpened() {
		return HudPlayer.INSTANCE.isHudActive();
	}

	public void showHUD() {
		mForceHudWhenResume = false;
		// Without a URL the stream is requested first, and mHudLoadWaiting makes playStream call
		// back here once it arrives.
		if (TextUtils.isEmpty(mPlayerData.mUrl)) {
			mHudLoadWaiting = true;
			loadStream();
		} else {
			LogTv.d(this, "showHUD");
			mHudLoadWaiting = false;
			runOnUiThread(mOpenHudRunnable);
		}
	}

	public void setControlsFragment(Fragment fr) {

		BaseSupportActivity activity = castActivity(BaseSupportActivity.class);

		// Skipped when the activity cannot take a fragment transaction.
		if (activity == null || !activity.isFragmentTransactionAllowed()) {
			return;
		}

		Fragment old = getChildFragmentManager().findFragmentById(R.id.control);
		Fragment oldExpanded = getChildFragmentManager().findFragmentById(R.id.control_expanded);
		if (old == null && oldExpanded == null && fr == null) {
			return;
		}

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// Both containers are cleared, so controls from the other mode do not linger. A null
		// fragment only hides the controls.
		if (old != null) {
			ft.remove(old);
		}
		if (oldExpanded != null) {
			ft.remove(oldExpanded);
		}
		if (fr != null) {
			ft.replace(getControlId(), fr, FR_TAG_CONTROLS);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}
		ft.commitAllowingStateLoss();
	}

	private int getControlId() {
		if (isExpanded()) {
			LogTv.d(this, "Replacing fragment in R.id.control_expanded");
		} else {
			LogTv.d(this, "Replacing fragment in R.id.control");
		}
		// The controls go into the container that matches the current expanded state.
		return isExpanded() ? R.id.control_expanded : R.id.control;
	}

	public Bundle getPlayerStatArgs() {
		// The stream extra bundle is handed to the analytics and heartbeat factories and may be
		// null.
		return mStreamExtra;
	}

	public void setCategoryArgument(String category) {
		final Bundle arguments = getArguments();
		arguments.putString(KEY_CATEGORY, category);
		setArguments(arguments);
	}

	public void setAnalyticTitleArgument(String title) {
		final Bundle arguments = getArguments();
		arguments.putString(KEY_ANALYTIC_TITLE, title);
		setArguments(arguments);
	}

	public void setDurationArgument(int duration) {
		final Bundle arguments = getArguments();
		arguments.putInt(KEY_DURATION, duration);
		setArguments(arguments);
	}

	public void setAnalyticTitle(String title) {
		this.mAnalyticTitle = title;
	}

	public void setCategory(String categoryName) {
		this.mCategoryName = categoryName;
	}

	public boolean selectBandwidth() {
		if (mPlayer != null) {

			// Track info is refreshed from the player before the choice list replaces the
			// controls. True whenever a player exists, even if it has no tracks.
			mTrackInfo = mPlayer.getTracks();
			if (mTrackInfo != null) {
				Fragment fr = FragmentPlayerBandwidthChoiceList.newInstance(mTrackInfo, FragmentPlayer.this);
				setControlsFragment(fr);
			} else {
				LogTv.e(this, "Track info is null");
			}
			return true;
		}
		return false;
	}

	public void resetItem() {
		// mCallback must be non-null. With a player the stream is released, reloaded and given a
		// fresh surface; without one only the idle UI is restored.
		mPreview.setImageEntity(mCallback.getPreview());
		hideControl();
		if (mPlayer != null) {
			releasePlayerInternal();
			loadStream();
			PlayerUtils.recreateSurfaceHolder(getActivity(), mVideoView, FragmentPlayer.this);
		} else {
			onPlayerReleased();
		}
	}

	@Override
	public void showChannels() {
		showControl(true);
	}

	@Override
	public boolean isComplete() {
		// mPlayer must be non-null when the controls ask.
		return mPlayer.isComplete();
	}

	@Override
	public int getCurrentBuffering() {
		return mLatestBufferLengthMsec;
	}

	protected void setVolume(float leftVolume, float rightVolume) {
		if (mPlayer != null) {
			mPlayer.setVolume(leftVolume, rightVolume);
		}
	}

	protected Fragment createControlsFragment(int flags) {
		return mCallback.createControlFragment(flags);
	}

	public void hideControl() {
		mIsControlsVisible = false;
		// In expanded mode hiding controls means returning to fullscreen. In small mode the action
		// bar is hidden only when hideable and a player exists.
		if (isExpanded()) {
			setFullscreen(true);
		} else if (isControlsHiddable() && mPlayer != null) {
			ActionBar a = getSupportActionBar();
			hideActionBar(a);
		}
		onControlHide();
	}

	protected void onControlHide() {
		setControlsFragment(null);
	}

	@Override
	public void showControls() {
		if (isExpanded()) {
			showControl(false);
		}
	}

	public void showControl(boolean scroll) {
		// Leaving fullscreen in expanded mode reveals the system UI along with the controls.
		mIsControlsVisible = true;
		if (isExpanded()) {
			setFullscreen(false);
		} else if (isControlsHiddable()) {
			ActionBar a = getSupportActionBar();
			showActionBar(a);
		}
		onControllShow(scroll);
	}

	protected void onControllShow(boolean scroll) {
		TalneMexMediaPlayer player = mPlayer;
		// With no player the controls slot is left untouched.
		if (player != null) {
			Fragment controlsFr;
			if (mCallback != null) {
				int flag = 0;
				if (isExpanded()) {
					LogTv.d(this, "Creating control fragment with expanded flag");
					flag |= FLAG_EXPANDED;
				}
				if (scroll) {
					flag |= FLAG_PICTURE_IN_PICTURE;
				}
				controlsFr = createControlsFragment(flag);
			} else {
				controlsFr = null;
			}
			setControlsFragment(controlsFr);
		}
	}

	protected boolean changeVolume(int delta) {
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Only the lower bound is clamped here. The reported fraction is read back from
		// AudioManager, so with 15 steps, a current level of 7 and delta 2, it shows 9/15 = 0.6.
		int value = delta + current;
		if (value < 0) {
			value = 0;
		}
		PlayerUtils.setAudioManagerVolume(mAudioManager, AudioManager.STREAM_MUSIC, value);
		float fraction = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) max;
		onVolumeChanged(fraction);
		return delta != 0;
	}

	/**
	 * Implemented by the parent fragment or the activity, as chosen in onAttach.
	 */
	public interface Callback {
		public static final int STREAM_TYPE_PLAYBACK = 0;
		public static final int STREAM_TYPE_DOWNLOAD = 1;

		public IImage getPreview();

		public void loadStream(boolean silently);

		public boolean hasStream(int type);

		Fragment createControlFragment(int flags);

		public void restoreOrientation();

		public void onExpandedStateChanged();

		/**
		 * Returning true means the host handled completion, and the player is neither restarted
		 * nor released.
		 */
		public boolean onCompletion();

		public void onPlayerStarted();

		public void onPlayerReleased();

		public void resetItem();

	}

    /**
     * Single reusable instances, so runOnUiThread always posts the same objects.
     */
    private final Runnable mOpenHudRunnable = new Runnable() {
        @Override
        public void run() {
        	openHudInternal();
        }
    };

    private final Runnable mInitPlayerRunnable = new Runnable() {
        @Override
        public void run() {
            initPlayerInternal();
        }
    };
}
