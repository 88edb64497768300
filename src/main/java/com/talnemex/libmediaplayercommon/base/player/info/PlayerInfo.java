package com.talnemex.libmediaplayercommon.base.player.info;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.StringRes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libcommonutils.PreferenceUtil;
import com.talnemex.libmediaplayercommon.base.player.utils.BundleDeserializer;
import com.talnemex.libokhttp.OkHttp;
import com.talnemex.utils.LogTv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * The server's player filters: a JSON array of Filter objects (device criteria and the player
 * extras for the devices that fit them), or an object holding that array under "filters". The
 * first filter this device fits gives its extras; with none, the defaults (Filter.DEFAULT) apply.
 * The last list received is kept, for the launches when the server cannot be reached.
 */
public class PlayerInfo
{
	private static final String KEY_FILTERS_JSON = "player_filters_json";
	private static final PlayerInfo INSTANCE = new PlayerInfo();

	private final Gson mGson = new GsonBuilder().registerTypeAdapter(Bundle.class, new BundleDeserializer()).create();
	private volatile String mFiltersUrl;
	private List<Filter> mFilters;

	private PlayerInfo()
	{
	}

	public static PlayerInfo getInstance()
	{
		return INSTANCE;
	}

	/**
	 * @param url        where the filters are, from the app config
	 * @param defaultUrl string resource with the address used when url is empty (may be empty)
	 */
	public PlayerInfo setPlayerFiltersUrl(String url, @StringRes int defaultUrl)
	{
		if (TextUtils.isEmpty(url) && defaultUrl != 0)
			url = ApplicationBase.getInstance().getString(defaultUrl);
		if (!TextUtils.equals(url, mFiltersUrl))
		{
			synchronized (this)
			{
				mFiltersUrl = url;
				mFilters = null;
			}
		}
		mFiltersUrl = url;
		return this;
	}

	public String getPlayerFiltersUrl()
	{
		return mFiltersUrl;
	}

	/**
	 * Emits the extras for this device once, loading the filters on the io scheduler unless they
	 * are loaded already and no reload is asked for.
	 */
	public Observable<Bundle> getPlayerExtras(final boolean forceReload)
	{
		return Observable.fromCallable(new Callable<Bundle>()
		{
			@Override
			public Bundle call()
			{
				final Device device = Device.init();
				for (Filter filter : getFilters(forceReload))
				{
					if (filter != null && filter.deviceFits(device))
					{
						LogTv.d(PlayerInfo.this, "filter fits ", device, " ", filter);
						return filter.getExtras();
					}
				}
				return Filter.DEFAULT.getExtras();
			}
		}).subscribeOn(Schedulers.io());
	}

	private synchronized List<Filter> getFilters(boolean forceReload)
	{
		if (mFilters != null && !forceReload)
			return mFilters;

		// A downloaded list is stored only once it parses; else the stored one is read.
		List<Filter> filters = null;
		final String url = mFiltersUrl;
		if (!TextUtils.isEmpty(url))
		{
			try
			{
				final String json = download(url);
				filters = parse(json);
				PreferenceUtil.setString(KEY_FILTERS_JSON, json);
			} catch (Exception e)
			{
				LogTv.e(this, e);
			}
		}
		if (filters == null)
		{
			filters = Collections.emptyList();
			final String json = PreferenceUtil.getString(KEY_FILTERS_JSON, null);
			if (json != null)
			{
				try
				{
					filters = parse(json);
				} catch (RuntimeException e)
				{
					LogTv.e(this, e);
				}
			}
		}
		mFilters = filters;
		return filters;
	}

	private static String download(String url) throws IOException
	{
		final Request request = new Request.Builder().url(url).build();
		try (Response response = OkHttp.getDefaultOkHttpClient().newCall(request).execute())
		{
			if (!response.isSuccessful() || response.body() == null)
				throw new IOException("player filters: HTTP " + response.code());
			return response.body().string();
		}
	}

	private List<Filter> parse(String json)
	{
		JsonElement root = new JsonParser().parse(json);
		if (root.isJsonObject())
		{
			final JsonObject object = root.getAsJsonObject();
			root = object.has("filters") ? object.get("filters") : new JsonArray();
		}
		final ArrayList<Filter> result = new ArrayList<>();
		if (!root.isJsonArray())
			throw new JsonParseException("player filters: not an array");
		for (JsonElement item : root.getAsJsonArray())
		{
			if (item.isJsonObject())
				result.add(mGson.fromJson(item, Filter.class));
		}
		return result;
	}
}
