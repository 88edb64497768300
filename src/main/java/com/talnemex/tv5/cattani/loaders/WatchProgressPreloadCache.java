/*
 * Keeps watch progress for media items in two layers, and all of it is static and shared by every
 * caller. The first layer is two raw bundles, which cacheData fills and getData serves to loader
 * requests for a list of ids. The second is an LRU map of percentage-and-timestamp pairs, which
 * getLastWatchProgress reads. loadWatchProgresses collects the ids found in a content list, leaves
 * out those stored less than 30 seconds ago, requests the rest through the WATCH_PROGRESSES
 * loader, writes the returned percentages into the map and emits the ids whose value changed.
 * clear empties both layers, and loadProgresses calls it before starting a fresh load.
 */
package com.talnemex.tv5.cattani.loaders;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.baselib.mediacontent.MultiMedia;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.IWatched;
import com.talnemex.tv5.cattani.data.ItemsCollection;
import com.talnemex.tv5.cattani.loaders.creators.WatchProgressLoaderCreator;
import com.talnemex.tv5.loaders.PreloadCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class WatchProgressPreloadCache implements PreloadCache {
	/**
	 * Raw progress values keyed by media id, merged in by cacheData and read by getData, always
	 * under the singleton's monitor.
	 */
	private static final Bundle CACHED_PROGRESSES = new Bundle();
	private static final Bundle CACHED_DURATIONS = new Bundle();
	/**
	 * Holds at most 200 ids; first is the progress as a percentage of duration, second the
	 * wall-clock time in milliseconds when it was stored.
	 */
	private static final LruCache<String, Pair<Float, Long>> PROGRESS_CACHE = new LruCache<>(200);
	/**
	 * Freshness window in milliseconds: an entry older than 30 seconds is requested again by
	 * loadWatchProgresses.
	 */
	private static final int PROGRESS_CACHE_TIME = 30000;

	/**
	 * Created lazily by getInstance; it is also the lock that clear shares with the synchronized
	 * instance methods.
	 */
	private static WatchProgressPreloadCache sInstance;

	private WatchProgressPreloadCache() {
	}

	/**
	 * After this, every id counts as not fresh, so the next loadWatchProgresses call requests all
	 * of them again.
	 */
	public static void clear() {
		synchronized (getInstance()) {
			CACHED_PROGRESSES.clear();
			CACHED_DURATIONS.clear();
		}
		PROGRESS_CACHE.evictAll();
	}

	/**
	 * Uses describeContents() as a type tag. Movies and episodes add their own id, watched entries
	 * add the id of their wrapped item, and collections recurse into their items; any other tag is
	 * ignored. A movie listed both directly and inside a collection yields one id.
	 */
	@NonNull
	private static HashSet<String> getDistinctIds(@NonNull List<? extends Parcelable> content) {
		HashSet<String> ids = new HashSet<>(content.size());
		for (Parcelable part : content) {
			// content type is reported by describeContents()
			switch (part.describeContents()) {
				case IBase.TYPE_MOVIE:
				case IBase.TYPE_EPISODE:
					ids.add(((MultiMedia) part).getId());
					break;
				case IBase.TYPE_COLLECTION:
					ids.addAll(getDistinctIds(((ItemsCollection) part).getItems()));
					break;
				case IBase.TYPE_WATCHED_MOVIE:
				case IBase.TYPE_WATCHED_EPISODE:
					ids.add(((IWatched) part).getItem().getId());
					break;
			}
		}
		return ids;
	}

	public static WatchProgressPreloadCache getInstance() {
		if (sInstance == null) {
			sInstance = new WatchProgressPreloadCache();
		}
		return sInstance;
	}

	/**
	 * Returns the stored percentage whatever its age, and 0 when the id was never stored or has
	 * been evicted from the 200-entry map.
	 */
	public static float getLastWatchProgress(@NonNull String mediaId) {
		Pair<Float, Long> progress = PROGRESS_CACHE.get(mediaId);
		if (progress != null) {
			return progress.first;
		} else {
			return 0;
		}
	}

	/**
	 * Keeps the distinct ids whose entry is missing or stale; for example, an entry stored 10 s
	 * ago is left out and one stored 45 s ago is included.
	 */
	@NonNull
	private static ArrayList<String> getNonActualIdsFromContent(@NonNull List<? extends Parcelable> content) {
		HashSet<String> ids = getDistinctIds(content);

		ArrayList<String> resultIds = new ArrayList<>(ids.size());
		// add ids with not actual progress
		for (String mediaId : ids) {
			if (!isProgressValid(PROGRESS_CACHE.get(mediaId))) {
				resultIds.add(mediaId);
			}
		}

		return resultIds;
	}

	public static long getProgress(@NonNull Bundle progressBundle, @NonNull String mediaId) {
		long progress = 0;
		if (progressBundle.containsKey(mediaId)) {
			progress = progressBundle.getLong(mediaId, 0);
			// getLong yields 0 both for a stored zero and when the key holds another type, so only
			// then is the string form tried. "1500" gives 1500, while "abc" or "5000000000" (past
			// int range) throws and leaves 0.
			if (progress == 0) {
				// the value may be stored as a string
				String value = progressBundle.getString(mediaId);
				if (!TextUtils.isEmpty(value)) {
					try {
						progress = Integer.parseInt(value);
					} catch (NumberFormatException ignored) {
					}
				}
			}
		}
		return progress;
	}

	private static boolean isProgressValid(@Nullable Pair<Float, Long> progressInfo) {
		// Null counts as stale; otherwise the entry is fresh while less than 30000 ms have passed
		// since its timestamp.
		return progressInfo != null && System.currentTimeMillis() - progressInfo.second < PROGRESS_CACHE_TIME;
	}

	/**
	 * On the main thread it creates a Loader and calls forceLoad; on any other thread it builds
	 * the loader task and calls its load method instead.
	 */
	public static void loadProgresses() {
		clear();

		if (Looper.myLooper() == Looper.getMainLooper()) {
			new WatchProgressLoaderCreator()
					.createLoader(TvApplication.getInstance().getApplicationContext(), null)
					.forceLoad();
		} else {
			new WatchProgressLoaderCreator()
					.createLoaderTask(TvApplication.getInstance(), null)
					.load(TvApplication.getInstance(), null);
		}
	}


	/**
	 * Emits null for null or empty content, when every id is fresh, or when the response lacks
	 * either bundle; otherwise it emits the ids whose percentage is new or changed.
	 */
	public static Observable<HashSet<String>> loadWatchProgresses(@Nullable List<? extends Parcelable> content) {
		if (content == null || content.isEmpty()) {
			return Observable.just(null);
		}

		ArrayList<String> ids = getNonActualIdsFromContent(content);


		if (ids.isEmpty()) {
			//noinspection unchecked
			return Observable.just(null);
		}

		Bundle args = new Bundle();
		// getData reads the request ids back under this same key.
		args.putStringArrayList("ids", ids);

		return TvApplication.getInstance().getBundleFromLoader(Loaders.WATCH_PROGRESSES, args)
				.map(new Func1<Bundle, HashSet<String>>() {

					 @Override
					 public HashSet<String> call(Bundle dataBundle) {
						 // getData stores its bundles with putParcelable under these keys, so a
						 // cached answer has the same shape as a network one.
						 Bundle progressesBundle = dataBundle.getParcelable("progresses");
						 Bundle durationsBundle = dataBundle.getParcelable("durations");
						 if (progressesBundle == null || progressesBundle.isEmpty() ||
								 durationsBundle == null || durationsBundle.isEmpty()) {
							 return null;
						 }

						 HashSet<String> changedProgressIds = new HashSet<>(progressesBundle.size());
						 for (String progressId : progressesBundle.keySet()) {
							 long progress = progressesBundle.getLong(progressId, -1);
							 long duration = durationsBundle.getLong(progressId, 0);
							 // Skips ids with no progress (the -1 default) or a non-positive
							 // duration, which also keeps the division below away from zero.
							 if (progress < 0 || duration <= 0) {
								 continue;
							 }

							 // For example, progress 1800 with duration 3600 gives 50.0F; the
							 // timestamp starts that id's 30-second freshness window.
							 Pair<Float, Long> progressTime = Pair.create(
									 progress * 100.0F / duration, System.currentTimeMillis());

							 /* check if previous data was not actual or it has changed */
							 Pair<Float, Long> cachedProgressData = PROGRESS_CACHE.get(progressId);
							 PROGRESS_CACHE.put(progressId, progressTime);
							 // The timestamp is refreshed either way, but the id is reported only
							 // when it is new or its percentage differs under Float.equals.
							 if (cachedProgressData == null || !cachedProgressData.first.equals(progressTime.first)) {
								 changedProgressIds.add(progressId);
							 }

						 }
						 return changedProgressIds;
					 }

				 }
				);

	}

	/**
	 * Dropping the entry makes the next loadWatchProgresses call request this id again.
	 */
	public static void purgeProgress(@NonNull String mediaId) {
		PROGRESS_CACHE.remove(mediaId);
	}

	/**
	 * Uses the same percentage formula as loadWatchProgresses, so 600 of 1200 stores 50.0, and
	 * marks the entry fresh as of now.
	 */
	public static void putProgress(String mediaId, long progress, long duration) {
		Pair<Float, Long> progressTime = Pair.create(
				progress * 100.0F / duration,
				System.currentTimeMillis()
		);
		PROGRESS_CACHE.put(mediaId, progressTime);
	}

	/**
	 * Existing ids are overwritten, and durations are merged only when a progresses bundle is
	 * present.
	 */
	@Override
	public synchronized void cacheData(Bundle cacheData) {
		Bundle newProgresses = cacheData.getBundle("progresses");
		Bundle newDurations = cacheData.getBundle("durations");
		if (newProgresses != null) {
			CACHED_PROGRESSES.putAll(newProgresses);
			CACHED_DURATIONS.putAll(newDurations);
		}
	}

	/**
	 * Returns null without an "ids" list; otherwise it builds a response from the static bundles
	 * in the shape loadWatchProgresses expects.
	 */
	@Override
	public synchronized Bundle getData(Bundle extraParam) {
		if (extraParam == null) {
			return null;
		}
		ArrayList<String> ids = extraParam.getStringArrayList("ids");
		if (ids == null) {
			return null;
		}
		Bundle progressesBundle = new Bundle();
		Bundle durationsBundle = new Bundle();
		for (String id : ids) {
			long progress = CACHED_PROGRESSES.getLong(id);
			// A zero progress counts as not cached, and a duration is copied only when it is
			// positive, so an id can appear without a duration.
			if (progress > 0) {
				progressesBundle.putLong(id, progress);
				long duration = CACHED_DURATIONS.getLong(id);
				if (duration > 0) {
					durationsBundle.putLong(id, duration);
				}
			}
		}
		// Returns null when no id matched; otherwise the is_from_cache flag marks the bundle as
		// served from memory.
		if (progressesBundle.size() > 0) {
			Bundle data = new Bundle();
			data.putParcelable("progresses", progressesBundle);
			data.putParcelable("durations", durationsBundle);
			data.putBoolean("is_from_cache", true);
			return data;
		}
		return null;
	}
}
