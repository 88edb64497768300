package com.talnemex.libmediaplayercommon.base.player.utils;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.talnemex.libcommonutils.PreferenceUtil;
import com.talnemex.libmediaplayercommon.MediaPlayerCreationHelper;
import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.PlayerTrackInfo;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.info.PlayerInfoUtils;
import com.talnemex.libmediaplayercommon.base.states.MediaPlayerEventsLogger;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Which player plays what on this device, and helpers around players.
 * <p>
 * Player types: 0 is the platform player (AndroidMediaPlayer); 1, 2 and 3 are decoders of the
 * native player (1 its own decoder, 2 the device's MediaCodec for video, 3 MediaCodec for video and
 * audio). The type in use is, in this order: the DRM player type while forced, a temporary type set
 * after a decoder failure (until the process ends), the type saved by the user or by an earlier
 * fallback, and finally the device default from the player extras (see PlayerInfo).
 */
public final class PlayerUtils
{
	public static final int PLAYER_TYPE_ANDROID = 0;
	public static final int PLAYER_TYPE_NATIVE = 1;
	public static final int PLAYER_TYPE_NATIVE_MEDIACODEC = 2;
	public static final int PLAYER_TYPE_NATIVE_MEDIACODEC_AUDIO = 3;

	public static final int PLAYER_RENDER_SURFACE = 0;
	public static final int PLAYER_RENDER_TEXTURE = 1;

	/**
	 * Sources saved in the native player storage are played through this pseudo URL.
	 */
	public static final String STORAGE_CONTENT = "http://uri.storage";

	private static final String KEY_PLAYER_TYPE = "player_type";
	private static final String KEY_DRM_PLAYER_TYPE = "drm_player_type";
	private static final String KEY_PLAYER_RENDER = "player_render";

	private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
	private static final UUID PLAYREADY_UUID = new UUID(0x9A04F07998404286L, 0xAB92E65BE0885F95L);
	private static final UUID CLEARKEY_UUID = new UUID(0xE2719D58A985B3C9L, 0x781AB030AF78D30EL);

	private static volatile int sTemporaryPlayerType = -1;
	private static volatile boolean sForceDrmPlayer;
	private static volatile boolean sNeedReport;

	private PlayerUtils()
	{
	}

	/* Player extras (device settings from PlayerInfo) */

	private static int getExtraInt(String key)
	{
		return PlayerInfoUtils.getExtraInt(key);
	}

	private static boolean getExtraBool(String key)
	{
		return PlayerInfoUtils.getExtraBool(key);
	}

	private static String getExtraString(String key)
	{
		return PlayerInfoUtils.getExtraString(key);
	}

	/**
	 * Whether the server's player settings name this device (not only the defaults).
	 */
	public static boolean hasPlayerInfo()
	{
		return PlayerInfoUtils.hasPlayerInfo();
	}

	/* Player types */

	public static int getPlayerType()
	{
		return getPlayerType(getExtraInt(PlayerInfoUtils.KEY_PLAYER_TYPE));
	}

	/**
	 * @param defaultType the type used when neither a temporary nor a saved type is set
	 */
	public static int getPlayerType(int defaultType)
	{
		if (sForceDrmPlayer)
			return getDRMPlayerType();
		final int temporary = sTemporaryPlayerType;
		if (temporary >= 0)
			return temporary;
		return PreferenceUtil.getInt(KEY_PLAYER_TYPE, defaultType);
	}

	/**
	 * Saves the type for all later players; a temporary type is dropped.
	 */
	public static void setPlayerType(int type)
	{
		LogTv.i("PlayerUtils", "set player type ", type);
		sTemporaryPlayerType = -1;
		PreferenceUtil.setInt(KEY_PLAYER_TYPE, type);
	}

	/**
	 * Uses the type until the process ends, without saving it.
	 */
	public static void setTemporaryPlayerType(int type)
	{
		LogTv.i("PlayerUtils", "set temporary player type ", type);
		sTemporaryPlayerType = type;
	}

	/**
	 * Drops the saved and the temporary type, so the device default applies again.
	 */
	public static void resetPlayerType()
	{
		sTemporaryPlayerType = -1;
		PreferenceUtil.removeKey(KEY_PLAYER_TYPE);
		PreferenceUtil.removeKey(KEY_DRM_PLAYER_TYPE);
	}

	/**
	 * The player type for protected (DASH, storage, DRM) sources.
	 */
	public static int getDRMPlayerType()
	{
		return PreferenceUtil.getInt(KEY_DRM_PLAYER_TYPE, getExtraInt(PlayerInfoUtils.KEY_DRM_PLAYER_TYPE));
	}

	public static void setDRMPlayerType(int type)
	{
		LogTv.i("PlayerUtils", "set DRM player type ", type);
		PreferenceUtil.setInt(KEY_DRM_PLAYER_TYPE, type);
	}

	/**
	 * While forced, getPlayerType() answers the DRM player type. The player creation clears it.
	 */
	public static void forceDrmPlayer(boolean force)
	{
		sForceDrmPlayer = force;
	}

	public static boolean isNative(int playerType)
	{
		return playerType > PLAYER_TYPE_ANDROID;
	}

	/**
	 * Whether the player plays through a native decoder; false for null.
	 */
	public static boolean isNative(IMediaPlayer player)
	{
		return player != null && isNative(player.getPlayerType());
	}

	public static boolean isNativeSelected()
	{
		return isNative(getPlayerType());
	}

	/**
	 * Whether this device may use the type: it is one of the device's player types and the system
	 * has what it needs (MediaCodec from Jelly Bean).
	 */
	public static boolean canChangePlayerType(int type)
	{
		if (type < PLAYER_TYPE_ANDROID || type > PLAYER_TYPE_NATIVE_MEDIACODEC_AUDIO)
			return false;
		if (type >= PLAYER_TYPE_NATIVE_MEDIACODEC && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			return false;
		return getAvailablePlayerTypes().contains(type);
	}

	/**
	 * The player types of this device (player extras "player_types", e.g. "0,1,2,3").
	 */
	public static List<Integer> getAvailablePlayerTypes()
	{
		final ArrayList<Integer> result = new ArrayList<>();
		final String types = getExtraString(PlayerInfoUtils.KEY_PLAYER_TYPES);
		if (!TextUtils.isEmpty(types))
		{
			for (String item : types.split(","))
			{
				try
				{
					result.add(Integer.parseInt(item.trim()));
				} catch (NumberFormatException ignored)
				{
				}
			}
		}
		if (!result.contains(PLAYER_TYPE_ANDROID))
			result.add(0, PLAYER_TYPE_ANDROID);
		return result;
	}

	/* Rendering */

	public static int getPlayerRender()
	{
		return PreferenceUtil.getInt(KEY_PLAYER_RENDER, getExtraInt(PlayerInfoUtils.KEY_PLAYER_RENDER));
	}

	public static void setPlayerRender(int render)
	{
		PreferenceUtil.setInt(KEY_PLAYER_RENDER, render);
	}

	/* Settings handed to the native player */

	public static boolean isAdaptiveIgnore()
	{
		return getExtraBool(PlayerInfoUtils.KEY_ADAPTIVE_IGNORE);
	}

	/**
	 * Proxies ("host:port") for the player: those of the player extras, else the system's HTTP
	 * proxy, else none.
	 */
	public static String[] getProxy()
	{
		final String proxy = getExtraString(PlayerInfoUtils.KEY_PROXY);
		if (!TextUtils.isEmpty(proxy))
		{
			final ArrayList<String> result = new ArrayList<>();
			for (String item : proxy.split(","))
			{
				if (!TextUtils.isEmpty(item.trim()))
					result.add(item.trim());
			}
			return result.toArray(new String[0]);
		}
		final String host = System.getProperty("http.proxyHost");
		if (!TextUtils.isEmpty(host))
		{
			final String port = System.getProperty("http.proxyPort");
			return new String[] { TextUtils.isEmpty(port) ? host : host + ":" + port };
		}
		return new String[0];
	}

	/* Reports */

	public static boolean isQOSEnabled()
	{
		return getExtraBool(PlayerInfoUtils.KEY_QOS_ENABLED);
	}

	/**
	 * Whether a playback that buffered this long (seconds per hour) is worth a QOS report.
	 */
	public static boolean isQOSEnabled(int bufferingTimeSec)
	{
		final int threshold = getQOSBufferingThreshold();
		return isQOSEnabled() && threshold > 0 && bufferingTimeSec >= threshold;
	}

	/**
	 * Seconds of buffering per hour from which a playback is reported; 0 for never.
	 */
	public static int getQOSBufferingThreshold()
	{
		return getExtraInt(PlayerInfoUtils.KEY_QOS_BUFFERING_THRESHOLD);
	}

	/**
	 * A report of the next playback was asked for (e.g. from the dev console).
	 */
	public static boolean isNeedReport()
	{
		return sNeedReport;
	}

	public static void needReport(boolean need)
	{
		sNeedReport = need;
	}

	/* Sources and protocols */

	public static String getProtocol()
	{
		return getExtraString(PlayerInfoUtils.KEY_PROTOCOL);
	}

	/**
	 * Whether the platform player of this device plays HLS.
	 */
	public static boolean isDeviceHlsSupported()
	{
		return getExtraBool(PlayerInfoUtils.KEY_HLS_SUPPORTED);
	}

	/**
	 * Whether one of the offered streams is DASH that the players of this app and the device can
	 * play.
	 */
	public static boolean isDashEnabled(List<IMediaPlayer.Stream> availableTypes)
	{
		if (!getExtraBool(PlayerInfoUtils.KEY_DASH_ENABLED))
			return false;
		return findPlayable(availableTypes, IMediaPlayer.StreamType.STREAM_TYPE_MPEG_DASH) != null;
	}

	public static boolean isHlsEnabled(List<IMediaPlayer.Stream> availableTypes)
	{
		return findPlayable(availableTypes, IMediaPlayer.StreamType.STREAM_TYPE_HLS) != null;
	}

	private static IMediaPlayer.Stream findPlayable(List<IMediaPlayer.Stream> streams, IMediaPlayer.StreamType type)
	{
		if (streams == null || streams.isEmpty())
			return null;
		final List<IMediaPlayer.Stream> supported = MediaPlayerCreationHelper.createMediaPlayer().getSupportedProtocols();
		for (IMediaPlayer.Stream stream : streams)
		{
			if (stream == null || stream.getType() != type)
				continue;
			boolean typeSupported = false;
			for (IMediaPlayer.Stream item : supported)
			{
				if (item.getType() == type)
				{
					typeSupported = true;
					if (item.getDrmType() == stream.getDrmType())
						return stream;
				}
			}
			if (typeSupported && isDrmSupported(stream.getDrmType()))
				return stream;
		}
		return null;
	}

	/**
	 * Whether the device itself decrypts this protection (MediaDrm, from Jelly Bean MR2).
	 */
	public static boolean isDrmSupported(IMediaPlayer.DRMType drmType)
	{
		if (drmType == null || drmType == IMediaPlayer.DRMType.DRM_TYPE_NONE)
			return true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return false;
		final UUID uuid;
		switch (drmType)
		{
			case DRM_TYPE_WIDEVINE:
			case DRM_TYPE_CENC:
				uuid = WIDEVINE_UUID;
				break;
			case DRM_TYPE_PLAYREADY:
				uuid = PLAYREADY_UUID;
				break;
			case DRM_TYPE_CLEARKEY:
				uuid = CLEARKEY_UUID;
				break;
			default:
				return false;
		}
		try
		{
			return MediaDrm.isCryptoSchemeSupported(uuid);
		} catch (Throwable e)
		{
			return false;
		}
	}

	private static String getScheme(String uri)
	{
		if (TextUtils.isEmpty(uri))
			return null;
		final String scheme = Uri.parse(uri).getScheme();
		return scheme != null ? scheme.toLowerCase(Locale.US) : null;
	}

	private static String getPath(String uri)
	{
		if (TextUtils.isEmpty(uri))
			return "";
		final String path = Uri.parse(uri).getPath();
		return path != null ? path.toLowerCase(Locale.US) : "";
	}

	public static boolean isHttp(String uri)
	{
		final String scheme = getScheme(uri);
		return "http".equals(scheme) || "https".equals(scheme);
	}

	public static boolean isDASHSource(String uri)
	{
		return getPath(uri).endsWith(".mpd");
	}

	public static boolean isStorageSource(String uri)
	{
		return uri != null && uri.startsWith(STORAGE_CONTENT);
	}

	/**
	 * UDP/RTP streams and streams from a multicast address (224.0.0.0/4).
	 */
	public static boolean isMulticastSource(String uri)
	{
		final String scheme = getScheme(uri);
		if ("udp".equals(scheme) || "rtp".equals(scheme))
			return true;
		if (scheme == null)
			return false;
		final String host = Uri.parse(uri).getHost();
		if (host == null)
			return false;
		final String[] parts = host.split("\\.");
		if (parts.length != 4)
			return false;
		try
		{
			final int first = Integer.parseInt(parts[0]);
			return first >= 224 && first <= 239;
		} catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Whether a player of the type can open the source: the platform player takes HTTP(S), RTSP,
	 * files and content URIs; the native player takes HTTP(S), files, UDP/RTP and its storage.
	 */
	public static boolean isSupportedSource(String uri, int playerType)
	{
		final String scheme = getScheme(uri);
		if (scheme == null)
			return !TextUtils.isEmpty(uri) && uri.startsWith("/");
		if (isNative(playerType))
			return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
					|| "udp".equals(scheme) || "rtp".equals(scheme);
		return "http".equals(scheme) || "https".equals(scheme) || "rtsp".equals(scheme)
				|| "file".equals(scheme) || "content".equals(scheme);
	}

	/* Tracks */

	/**
	 * @return the index of the video track (not the automatic one) whose bitrate is closest to the
	 * given one, the lower on a tie; -1 when there is none or the bitrate is 0 (automatic)
	 */
	public static int findClosestBandwidthIndex(PlayerTrackInfo[] tracks, int bitrate)
	{
		if (tracks == null || bitrate <= 0)
			return -1;
		int best = -1;
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < tracks.length; i++)
		{
			final PlayerTrackInfo track = tracks[i];
			if (track == null || !track.isVideoTrack() || track.isAuto())
				continue;
			final long distance = Math.abs((long) track.getBitrate() - bitrate);
			if (distance < bestDistance || (distance == bestDistance && track.getBitrate() < tracks[best].getBitrate()))
			{
				best = i;
				bestDistance = distance;
			}
		}
		return best;
	}

	/**
	 * Whether the track played now is an audio-only variant.
	 */
	public static boolean isAudioSelected(PlayerTrackInfo[] tracks)
	{
		if (tracks == null)
			return false;
		for (PlayerTrackInfo track : tracks)
		{
			if (track != null && track.isPlayback() && track.isAudio())
				return true;
		}
		return false;
	}

	/* Player lifecycle */

	/**
	 * Common setup of each new player: event logging while logging is on, and statistics while a
	 * report may be sent.
	 */
	public static void onSpbPlayerCreated(TalneMexMediaPlayer player)
	{
		if (player == null)
			return;
		if (LogTv.isLogEnabled())
			player.addMediaPlayerEventsListener(new MediaPlayerEventsLogger());
		player.setStatistic(isQOSEnabled() || isNeedReport() || hasPlayerInfo());
	}

	/**
	 * Releases the player; null is ignored, failures are logged.
	 */
	public static void releasePlayerInstance(TalneMexMediaPlayer player)
	{
		if (player == null)
			return;
		try
		{
			player.release();
		} catch (Throwable e)
		{
			LogTv.e("PlayerUtils", e);
		}
	}

	/**
	 * Makes the view build a new surface: it is taken out of its parent and put back in the same
	 * place, on the UI thread. The callback gets surfaceDestroyed and then surfaceCreated.
	 */
	public static void recreateSurfaceHolder(final Activity activity, final SurfaceView view,
			final SurfaceHolder.Callback callback)
	{
		if (activity == null || view == null)
			return;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final ViewGroup parent = (ViewGroup) view.getParent();
				if (parent == null)
					return;
				if (callback != null)
				{
					view.getHolder().removeCallback(callback);
					view.getHolder().addCallback(callback);
				}
				final ViewGroup.LayoutParams params = view.getLayoutParams();
				final int index = parent.indexOfChild(view);
				parent.removeView(view);
				parent.addView(view, index, params);
			}
		});
	}

	/**
	 * Sets the stream volume within 0..max; a refusal of the system (do not disturb) is logged.
	 */
	public static void setAudioManagerVolume(AudioManager audioManager, int streamType, int value)
	{
		if (audioManager == null)
			return;
		final int max = audioManager.getStreamMaxVolume(streamType);
		try
		{
			audioManager.setStreamVolume(streamType, Math.max(0, Math.min(value, max)), 0);
		} catch (SecurityException e)
		{
			LogTv.e("PlayerUtils", e);
		}
	}

	/* Playback positions */

	/**
	 * Saves where the content was left, for resuming it later.
	 *
	 * @param offline whether the content was played from the player storage (a download)
	 */
	public static void putPlaybackToStorage(String id, int position, int duration, boolean offline)
	{
		PlayerPreferencesHelper.putVodPosition(id, position, duration, offline);
	}
}
