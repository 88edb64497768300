package com.talnemex.libmediaplayercommon.base.player.info;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.widget.Toast;

import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libcommonutils.PreferenceUtil;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.libmediaplayercommon.R;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.List;

/**
 * The player extras: settings of the players for this device. They come from the server's player
 * filters (PlayerInfo), are saved by PlayerInfoPreferenceUpdater under PREFERENCE_PREFIX + key, and
 * fall back to the defaults here.
 */
public final class PlayerInfoUtils
{
	public static final String PREFERENCE_PREFIX = "player_extra_";

	/** int: the player type of the device (see PlayerUtils) */
	public static final String KEY_PLAYER_TYPE = "player_type";
	/** int: the player type for protected (DASH, storage, DRM) sources */
	public static final String KEY_DRM_PLAYER_TYPE = "drm_player_type";
	/** String: the player types the device may use, e.g. "0,1,2,3" */
	public static final String KEY_PLAYER_TYPES = "player_types";
	/** int: 0 renders into a SurfaceView, 1 into a TextureView */
	public static final String KEY_PLAYER_RENDER = "player_render";
	/** String: the preferred protocol, "hls" or "dash" */
	public static final String KEY_PROTOCOL = "protocol";
	/** boolean: DASH may be played */
	public static final String KEY_DASH_ENABLED = "dash_enabled";
	/** boolean: the platform player plays HLS */
	public static final String KEY_HLS_SUPPORTED = "hls_supported";
	/** boolean: the native player ignores the adaptive bandwidth switching */
	public static final String KEY_ADAPTIVE_IGNORE = "adaptive_ignore";
	/** String: proxies for the native player, "host:port,host:port" */
	public static final String KEY_PROXY = "proxy";
	/** boolean: QOS reports may be sent */
	public static final String KEY_QOS_ENABLED = "qos_enabled";
	/** int: seconds of buffering per hour from which a playback is reported */
	public static final String KEY_QOS_BUFFERING_THRESHOLD = "qos_buffering_threshold";
	/** int: the highest bitrate the player may choose by itself, 0 for none */
	public static final String KEY_BANDWIDTH_LIMIT = "bandwidth_limit";
	/** boolean (saved only): the settings came from a filter naming this device */
	public static final String KEY_HAS_PLAYER_INFO = "has_player_info";

	private static final String[] INT_KEYS = { KEY_PLAYER_TYPE, KEY_DRM_PLAYER_TYPE, KEY_PLAYER_RENDER,
			KEY_QOS_BUFFERING_THRESHOLD, KEY_BANDWIDTH_LIMIT };
	private static final String[] BOOLEAN_KEYS = { KEY_DASH_ENABLED, KEY_HLS_SUPPORTED, KEY_ADAPTIVE_IGNORE,
			KEY_QOS_ENABLED };
	private static final String[] STRING_KEYS = { KEY_PLAYER_TYPES, KEY_PROTOCOL, KEY_PROXY };

	private static Bundle sDefaultExtras;

	private PlayerInfoUtils()
	{
	}

	/**
	 * The settings for a device no filter names. The player types come from the resources
	 * player_default_type and player_default_drm_type.
	 */
	public static synchronized Bundle getDefaultExtras()
	{
		if (sDefaultExtras == null)
		{
			final Bundle extras = new Bundle();
			int playerType = PlayerUtils.PLAYER_TYPE_NATIVE;
			int drmPlayerType = PlayerUtils.PLAYER_TYPE_NATIVE;
			try
			{
				playerType = ApplicationBase.getInstance().getResources().getInteger(R.integer.player_default_type);
				drmPlayerType = ApplicationBase.getInstance().getResources().getInteger(R.integer.player_default_drm_type);
			} catch (Throwable e)
			{
				LogTv.e("PlayerInfoUtils", e);
			}
			extras.putInt(KEY_PLAYER_TYPE, playerType);
			extras.putInt(KEY_DRM_PLAYER_TYPE, drmPlayerType);
			extras.putString(KEY_PLAYER_TYPES, "0,1,2,3");
			extras.putInt(KEY_PLAYER_RENDER, PlayerUtils.PLAYER_RENDER_SURFACE);
			extras.putString(KEY_PROTOCOL, "hls");
			extras.putBoolean(KEY_DASH_ENABLED, Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
			extras.putBoolean(KEY_HLS_SUPPORTED, Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
			extras.putBoolean(KEY_ADAPTIVE_IGNORE, false);
			extras.putString(KEY_PROXY, "");
			extras.putBoolean(KEY_QOS_ENABLED, false);
			extras.putInt(KEY_QOS_BUFFERING_THRESHOLD, 0);
			extras.putInt(KEY_BANDWIDTH_LIMIT, 0);
			sDefaultExtras = extras;
		}
		return new Bundle(sDefaultExtras);
	}

	public static int getExtraInt(String key)
	{
		return PreferenceUtil.getInt(PREFERENCE_PREFIX + key, getDefaultExtras().getInt(key));
	}

	public static boolean getExtraBool(String key)
	{
		return PreferenceUtil.getBool(PREFERENCE_PREFIX + key, getDefaultExtras().getBoolean(key));
	}

	public static String getExtraString(String key)
	{
		return PreferenceUtil.getString(PREFERENCE_PREFIX + key, getDefaultExtras().getString(key));
	}

	public static boolean hasPlayerInfo()
	{
		return PreferenceUtil.getBool(PREFERENCE_PREFIX + KEY_HAS_PLAYER_INFO, false);
	}

	/**
	 * Saves the extras of a filter; a setting the extras lack goes back to its default. When the
	 * filter differs from the one saved before, the player types saved by fallbacks are forgotten,
	 * so the new settings apply.
	 */
	static void saveExtras(Bundle extras)
	{
		final String hashKey = PREFERENCE_PREFIX + Filter.KEY_FILTER_HASH;
		final int hash = extras.getInt(Filter.KEY_FILTER_HASH, Filter.DEFAULT.hashCode());
		if (PreferenceUtil.hasKey(hashKey) && PreferenceUtil.getInt(hashKey, 0) != hash)
			PlayerUtils.resetPlayerType();
		PreferenceUtil.setInt(hashKey, hash);
		PreferenceUtil.putBool(PREFERENCE_PREFIX + KEY_HAS_PLAYER_INFO, hash != Filter.DEFAULT.hashCode());

		for (String key : INT_KEYS)
		{
			final Object value = extras.get(key);
			if (value instanceof Number)
				PreferenceUtil.setInt(PREFERENCE_PREFIX + key, ((Number) value).intValue());
			else
				PreferenceUtil.removeKey(PREFERENCE_PREFIX + key);
		}
		for (String key : BOOLEAN_KEYS)
		{
			final Object value = extras.get(key);
			if (value instanceof Boolean)
				PreferenceUtil.putBool(PREFERENCE_PREFIX + key, (Boolean) value);
			else
				PreferenceUtil.removeKey(PREFERENCE_PREFIX + key);
		}
		for (String key : STRING_KEYS)
		{
			final Object value = extras.get(key);
			if (value != null)
				PreferenceUtil.setString(PREFERENCE_PREFIX + key, String.valueOf(value));
			else
				PreferenceUtil.removeKey(PREFERENCE_PREFIX + key);
		}
	}

	/**
	 * Offers the player types this device may use in the preference (values are the type numbers),
	 * with the one in use selected. With a single type there is nothing to choose, and the
	 * preference is taken out of its group.
	 */
	public static void setupPlayersPreferences(Context context, ListPreference preference, PreferenceGroup group)
	{
		if (preference == null)
			return;
		final List<Integer> types = new ArrayList<>();
		for (Integer type : PlayerUtils.getAvailablePlayerTypes())
		{
			if (PlayerUtils.canChangePlayerType(type))
				types.add(type);
		}
		if (types.size() < 2)
		{
			if (group != null)
				group.removePreference(preference);
			return;
		}

		final String[] names = context.getResources().getStringArray(R.array.player_type_names);
		final CharSequence[] entries = new CharSequence[types.size()];
		final CharSequence[] values = new CharSequence[types.size()];
		for (int i = 0; i < types.size(); i++)
		{
			final int type = types.get(i);
			entries[i] = type < names.length ? names[type] : String.valueOf(type);
			values[i] = String.valueOf(type);
		}
		preference.setEntries(entries);
		preference.setEntryValues(values);
		preference.setValue(String.valueOf(PlayerUtils.getPlayerType()));
		preference.setSummary(preference.getEntry());
	}

	/**
	 * Applies the player type the viewer chose in the preference to the players created from now
	 * on, and tells so.
	 */
	public static void handlePlayerPrefSelect(ListPreference preference, Activity activity)
	{
		if (preference == null || TextUtils.isEmpty(preference.getValue()))
			return;
		final int type;
		try
		{
			type = Integer.parseInt(preference.getValue());
		} catch (NumberFormatException e)
		{
			LogTv.e("PlayerInfoUtils", e);
			return;
		}
		if (!PlayerUtils.canChangePlayerType(type))
		{
			preference.setValue(String.valueOf(PlayerUtils.getPlayerType()));
			return;
		}
		PlayerUtils.setPlayerType(type);
		preference.setSummary(preference.getEntry());
		if (activity != null && !activity.isFinishing())
			Toast.makeText(activity, activity.getString(R.string.player_type_selected, preference.getEntry()),
					Toast.LENGTH_SHORT).show();
	}
}
