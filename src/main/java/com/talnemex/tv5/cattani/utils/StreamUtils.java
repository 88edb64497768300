/*
 * Loads playback stream descriptions for media items through RxJava loader calls and keeps a
 * time-limited cache of live channel streams keyed by id. The public getStream combines a region
 * (kept in static fields for two hours) with the item's stream types, builds a request bundle,
 * loads the stream and maps the reply into a StreamWithMeta. StreamHandler inspects each emitted
 * result: an empty stream wipes the cache and broadcasts STREAM_URL_IS_ROTTEN, while a live
 * channel result is stored. For authorized channel playback inside a collection, the channels
 * before and after the current one are prefetched into the cache. All of this state is static and
 * shared by every caller.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.talnemex.baselib.mediacontent.BaseItemsCollection;
import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.baselib.mediacontent.MultiMedia;
import com.talnemex.baselib.mediacontent.StreamWithMeta;
import com.talnemex.libcommonutils.ThreadUtils;
import com.talnemex.libcommonutils.time.DateFormatHelper;
import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.ApplicationCattani;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.cattani.data.Stream;
import com.talnemex.tv5.cattani.data.StreamType;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.tv5.fragment.FragmentPlayer;
import com.talnemex.tv5.utils.DateUtils;
import com.talnemex.utils.DisplayUtils;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.MediaRouteConnectionHelper;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

public class StreamUtils {

	public static final String TAG = "StreamUtils";
	public static final String STREAM_URL_IS_ROTTEN = "STREAM_URL_IS_ROTTEN";

	/**
	 * The region is reused for two hours (7,200,000 ms) after it was last loaded; see
	 * isRegionFresh.
	 */
	private static final long REGION_CACHE_INTERVAL = TimeUnit.MILLISECONDS.convert(2, TimeUnit.HOURS);
	/**
	 * A cached stream is valid for 60 minutes, and neighbor prefetching refreshes it once it is
	 * older than half that, 30 minutes; see CacheItem.
	 */
	private static final long STREAM_CACHE_INTERVAL = TimeUnit.MILLISECONDS.convert(60, TimeUnit.MINUTES);

	/**
	 * Equals 1000 and turns millisecond durations into seconds for logs and date shifts, for
	 * example 2500 ms / 1000 = 2 with integer division.
	 */
	private static final long TIME_FACTOR = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);

	/**
	 * Keyed by an item's id, or by its channel id for events. Only StreamHandler writes to it.
	 * Being concurrent, handler writes and getStream reads can overlap without extra locking.
	 */
	private static Map<String,CacheItem> sStreamsCache = new ConcurrentHashMap<>();

	/**
	 * Last region from the MSISDN loader, or empty when that loader emitted null; it is read
	 * together with the time below through isRegionFresh.
	 */
	private static String sRegion;
	private static long sLastCachedTimeForRegion;

	private static final int STREAM_SHIFT_SECONDS = 120;

	/**
	 * Forces every later getStream to go to the loader. It runs whenever any loaded stream comes
	 * back empty.
	 */
	public static void clearCache() {
		sStreamsCache.clear();
	}

	/**
	 * Loads the region and, on each emission, stores it with the current time so that requests
	 * within the next two hours skip this loader.
	 */
	@SuppressWarnings("ConstantConditions")
	private static Observable<String> getRegionObservable() {
		final long startTime = System.currentTimeMillis();
		return TvApplication.getInstance().getBundleFromLoader(Loaders.MSISDN, null)
				.map(new Func1<Bundle, String>() {
					@Override
					public String call(Bundle bundle) {
						LogTv.d(TAG, "Get region delay", (System.currentTimeMillis() - startTime) / TIME_FACTOR);
						// The time is stamped even for an empty region, so the empty value is
						// reused until it goes stale; the request builder then leaves the region
						// out.
						sRegion = bundle == null ? "" : bundle.getString("region");
						sLastCachedTimeForRegion = System.currentTimeMillis();
						return sRegion;
					}
				});
	}

	/**
	 * Builds the loading observable first. For live playback, meaning a null startDate, a valid
	 * cached result is returned instead, while the loader chain is still subscribed separately so
	 * StreamHandler stores a fresh result. With a startDate, results are never cached.
	 */
	public static Observable<StreamWithMeta<Stream,Meta>> getStream(MultiMedia item, BaseItemsCollection relatedTo, Date startDate, Date endDate) {
		Observable<StreamWithMeta<Stream,Meta>> observable = getStream(item, relatedTo, false, startDate, endDate);
		// Only startDate decides timeshift here; a null startDate with a non-null endDate is still
		// treated as live.
		final boolean isTimeShift = startDate != null;
		if(startDate == null) {
			String id;
			// events are looked up by their channel
			if(item.describeContents() == IBase.TYPE_EVENT) {
				id = ((Event)item).getChannelId();
			} else {
				id = item.getId();
			}
			// With no id there is nothing to look up or cache, but the handler still runs, so an
			// empty result still clears the cache and broadcasts.
			if (TextUtils.isEmpty(id)) {
				return observable.doOnNext(new StreamHandler(false));
			}
			// Neighbor prefetching happens only for channels shown within a collection to an
			// authorized user.
			if (relatedTo != null && item.describeContents() == IBase.TYPE_CHANNEL && UserAuthProvider.getInstance().isAuthorized()) {
				int currentIndex = -1;
				List<MultiMedia> items = relatedTo.getItems();
				int itemsSize = items != null ? items.size() : 0;
				// determine current item index
				for (int i = 0; i < itemsSize; ++i) {
					MultiMedia itemIterator = items.get(i);
					if (itemIterator != null && TextUtils.equals(itemIterator.getId(), id)) {
						currentIndex = i;
						break;
					}
				}
				if (currentIndex >= 0) {
					// Indices wrap around: with 5 items and currentIndex 4, next is 0 and prev is
					// 3; with currentIndex 0, prev is 4.
					int nextIndex = (currentIndex + 1) % itemsSize;
					int prevIndex = (currentIndex + itemsSize - 1) % itemsSize;
					toCacheNeighbor(items.get(nextIndex), relatedTo);
					// With 2 items both neighbors are the same index, so it is prefetched once;
					// with 1 item both equal the current index.
					if (prevIndex != nextIndex) {
						toCacheNeighbor(items.get(prevIndex), relatedTo);
					}
				}
			}

			CacheItem cachedStreamWithMeta = sStreamsCache.get(id);
			if (cachedStreamWithMeta != null) {
				if (cachedStreamWithMeta.isValid()) {
					// The cached args bundle is changed in place, so the returned result carries
					// the caller's collection.
					if(relatedTo != null && cachedStreamWithMeta.mStreamWithMeta.getArgs() != null) {
						cachedStreamWithMeta.mStreamWithMeta.getArgs().putParcelable("related_to",relatedTo);
					}
					LogTv.d(TAG,"Get stream for channel `"+id+"` from cache");
					observable.subscribe(new StreamHandler(false), LogErrorSubscriber.emptyAction());
					return Observable.just(cachedStreamWithMeta.mStreamWithMeta);
				}
			}
		}
		// Timeshift requests, misses and stale entries all reach the loader; the handler caches
		// only live channel results.
		return observable.doOnNext(new StreamHandler(isTimeShift));
	}

	private static boolean isRegionFresh() {
		// Zero means the region was never loaded, so the first request always goes to the loader.
		return sLastCachedTimeForRegion != 0 && System.currentTimeMillis() - sLastCachedTimeForRegion <= REGION_CACHE_INTERVAL;
	}

	/**
	 * Side effect applied to every emitted result. The flag only stops timeshift results from
	 * being cached; empty streams are handled either way.
	 */
	private static class StreamHandler implements Action1<StreamWithMeta<Stream,Meta>> {

		private final boolean isTimeShift;

		public StreamHandler(boolean isTimeShift) {
			this.isTimeShift = isTimeShift;
		}

		@Override
		public void call(StreamWithMeta<Stream, Meta> streamWithMeta) {
			Stream stream = streamWithMeta.getStream();
			if(stream == null || Stream.EMPTY.equals(stream)) {
				clearCache();
				TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent(STREAM_URL_IS_ROTTEN));
			} else if(!isTimeShift) {
				// Only results whose args carry a channel item are cached. Args without an "item"
				// entry, such as Bundle.EMPTY, cache nothing.
				Parcelable itemType = streamWithMeta.getArgs().getParcelable("item");
				if(itemType != null && itemType.describeContents() == IBase.TYPE_CHANNEL) {
					sStreamsCache.put(streamWithMeta.getArgs().getString("id"), new CacheItem(streamWithMeta));
				}
			}
		}
	}

	/**
	 * Resolves the id the same way getStream does and prefetches only when the entry is missing or
	 * older than 30 minutes. The load passes ignoreInHistory true, which becomes the request's
	 * no_recent flag.
	 */
	private static void toCacheNeighbor(MultiMedia item, BaseItemsCollection relatedTo) {
		if(item == null) {
			return;
		}
		String id;
		if(item.describeContents() == IBase.TYPE_EVENT) {
			id = ((Event)item).getChannelId();
		} else {
			id = item.getId();
		}
		if(TextUtils.isEmpty(id)) {
			return;
		}
		CacheItem cachedItem = sStreamsCache.get(id);
		if(cachedItem == null || cachedItem.isNeedUpdate()) {
			getStream(item,relatedTo,true,null,null).subscribe(new StreamHandler(false), LogErrorSubscriber.emptyAction());
		}
	}

	/**
	 * Holds a result with its load time. Ages are checked against two thresholds: at 45 minutes
	 * isNeedUpdate and isValid are both true, and at 61 minutes isValid is false.
	 */
	private static class CacheItem {
		public StreamWithMeta<Stream,Meta> mStreamWithMeta;
		public long mCachedTime;

		public CacheItem(StreamWithMeta<Stream,Meta> streamWithMeta) {
			mStreamWithMeta = streamWithMeta;
			mCachedTime = System.currentTimeMillis();
		}

		public boolean isNeedUpdate() {
			return System.currentTimeMillis() - mCachedTime > STREAM_CACHE_INTERVAL / 2;
		}

		public boolean isValid() {
			return System.currentTimeMillis() - mCachedTime <= STREAM_CACHE_INTERVAL;
		}
	}

	/**
	 * Maps protocol names to player stream and DRM pairs and drops unknown names: ["hls", "xyz",
	 * "dash"] gives two entries. A null input gives null, and no matches give an empty list.
	 */
	private static ArrayList<IMediaPlayer.Stream> toStreams(ArrayList<StreamType> streamTypes) {
		if(streamTypes == null) {
			return null;
		}
		ArrayList<IMediaPlayer.Stream> streams = new ArrayList<>();
		for (StreamType streamType : streamTypes) {
			if (TextUtils.equals(streamType.getProtocol(), "hls")) {
				streams.add(new IMediaPlayer.Stream(IMediaPlayer.StreamType.STREAM_TYPE_HLS, IMediaPlayer.DRMType.DRM_TYPE_VMX));
			} else if (TextUtils.equals(streamType.getProtocol(), "dash")) {
				streams.add(new IMediaPlayer.Stream(IMediaPlayer.StreamType.STREAM_TYPE_MPEG_DASH, IMediaPlayer.DRMType.DRM_TYPE_WIDEVINE));
			} else if (TextUtils.equals(streamType.getProtocol(), "rtsp")) {
				streams.add(new IMediaPlayer.Stream(IMediaPlayer.StreamType.STREAM_TYPE_RTSP, IMediaPlayer.DRMType.DRM_TYPE_NONE));
			} else if (TextUtils.equals(streamType.getProtocol(), "h264")) {
				streams.add(new IMediaPlayer.Stream(IMediaPlayer.StreamType.STREAM_TYPE_VIDEO_H264, IMediaPlayer.DRMType.DRM_TYPE_NONE));
			} else if (TextUtils.equals(streamType.getProtocol(), "mp4a")) {
				streams.add(new IMediaPlayer.Stream(IMediaPlayer.StreamType.STREAM_TYPE_AUDIO_MP4A, IMediaPlayer.DRMType.DRM_TYPE_NONE));
			}
		}
		return streams;
	}

	/**
	 * Events are requested as their channel. combineLatest turns each pairing of region and stream
	 * types into a request, and concatMap loads those requests one after another in order.
	 */
	@NonNull
	private static Observable<StreamWithMeta<Stream,Meta>> getStream(MultiMedia item, final BaseItemsCollection relatedTo, boolean ignoreInHistory, final Date startDate, final Date endDate) {
		final long startTime = System.currentTimeMillis();
		Bundle params = new Bundle();
		if (item.describeContents() == IBase.TYPE_EVENT) {
			params.putString("id", ((Event) item).getChannelId());
			params.putInt("type",IBase.TYPE_CHANNEL);
		} else {
			params.putString("id", item.getId());
			params.putInt("type",item.describeContents());
		}

		Observable<Bundle> bundleObservable = TvApplication.getInstance().getBundleFromLoader(Loaders.STREAM_TYPES, params);
		// A fresh region is emitted at once; otherwise the region loader runs alongside the stream
		// types loader.
		return Observable.combineLatest(isRegionFresh() ? Observable.just(sRegion) : getRegionObservable(), bundleObservable,
				new RegionAndStreamTypesToStreamRequest(startTime, item, relatedTo, startDate, endDate, ignoreInHistory))
				.concatMap(new Func1<Bundle, Observable<StreamWithMeta<Stream,Meta>>>() {
			@Override
			public Observable<StreamWithMeta<Stream,Meta>> call(Bundle streamRequest) {
				// An empty request means no supported stream type. It becomes an empty stream
				// without any load, which StreamHandler treats as rotten.
				if (streamRequest == null || streamRequest.isEmpty()) {
					return Observable.just(new StreamWithMeta<Stream,Meta>(Stream.EMPTY, Meta.EMPTY, new Bundle()));
				} else {
					boolean isChromecastConnected = MediaRouteConnectionHelper.getInstance().isChromecastConnected();
					// The loader id depends on the media-route connection helper's state; both
					// loaders receive the same request.
					return TvApplication.getInstance().getBundleFromLoader(isChromecastConnected ? 53 : 8, streamRequest)
							.map(new BundleToStreamWithMetaMap(startTime))
							.retryWhen(ThreadUtils.retryFunc(1, TimeUnit.SECONDS, 5))
							.onErrorReturn(new Func1<Throwable, StreamWithMeta<Stream, Meta>>() {
								@Override
								public StreamWithMeta<Stream, Meta> call(Throwable throwable) {
									return new StreamWithMeta<>(Stream.EMPTY, null, Bundle.EMPTY);
								}
							});
				}
			}
		});
	}

	/**
	 * Joins the region and the stream types page into the request bundle for the stream loader. It
	 * returns an empty bundle when no supported protocol exists.
	 */
	private static class RegionAndStreamTypesToStreamRequest implements Func2<String, Bundle, Bundle> {
		private final long mStartTime;
		private final MultiMedia mItem;
		private final BaseItemsCollection mItemsCollection;
		private final Date mStartDate;
		private final Date mEndDate;
		private final boolean mIgnoreInHistory;

		public RegionAndStreamTypesToStreamRequest(long startTime, MultiMedia item, BaseItemsCollection itemsCollection, Date startDate, Date endDate, boolean ignoreInHistory) {
			mStartTime = startTime;
			mItem = item;
			mItemsCollection = itemsCollection;
			mStartDate = startDate;
			// The end date is extended by the configured catch-up time in seconds: 300000 ms adds
			// 300 s.
			if(endDate != null) {
				mEndDate = DateUtils.addSecondsToDate(endDate, (int) (ConfigManager.getInstance().getClientConfig().getAdditionalCatchupTime() / TIME_FACTOR));
			} else {
				mEndDate = null;
			}
			mIgnoreInHistory = ignoreInHistory;
		}

		@Override
		public Bundle call(String region, Bundle streamTypesPage) {
			LogTv.d(TAG, "Stream TYPES", (System.currentTimeMillis() - mStartTime) / TIME_FACTOR, "\"" + mItem.getId() + "\"");

			// calculating start and end time for timeshift
			Date startDate = mStartDate;
			Date endDate = mEndDate;
			// The live offset shifts both dates only when both are set; an offset of 30000 ms
			// moves each date 30 s later.
			if(startDate != null && endDate != null) {
				int liveStreamTimeOffsetSecons = (int) (ConfigManager.getInstance().getClientConfig().getLiveStreamTimeOffset() / TIME_FACTOR);
				endDate = DateUtils.addSecondsToDate(endDate, liveStreamTimeOffsetSecons);
				startDate = DateUtils.addSecondsToDate(startDate, liveStreamTimeOffsetSecons);
			}

			ArrayList<StreamType> streamTypes = BasePageFragment.getArrayListFromPage(streamTypesPage, "item");
			List<IMediaPlayer.Stream> streams = StreamUtils.toStreams(streamTypes);
			if(streams == null) {
				streams = Collections.emptyList();
			}
			// An empty bundle tells the caller to skip the load and emit an empty stream.
			if (streams.isEmpty()) {
				return new Bundle();
			}

			Bundle bundle = new Bundle();

			bundle.putParcelable("item", mItem);
			bundle.putParcelable("related_to", mItemsCollection);

			if (mItem.describeContents() == IBase.TYPE_EVENT) {
				bundle.putString("id", ((Event)mItem).getChannelId());
				bundle.putInt("type",IBase.TYPE_CHANNEL);
			} else {
				bundle.putString("id", mItem.getId());
				bundle.putInt("type",mItem.describeContents());
			}
			if( startDate != null && endDate != null) {
				bundle.putString("start_date", DateFormatHelper.formatDateString(startDate.getTime()));
				bundle.putString("end_date", DateFormatHelper.formatDateString(endDate.getTime()));
			}
			// A stored quality of 0 forces rtsp. Otherwise FragmentPlayer picks from the supported
			// streams, with the flag set for any item that is not a channel.
			bundle.putString("protocol"
					, PreferenceUtil.getInt("videoQuality", ApplicationCattani.getInstance().getResources().getInteger(com.talnemex.tv5.cattani.R.integer.default_quality)) == 0 ? "rtsp" : FragmentPlayer.getAvailableStreamProtocol(mItem.describeContents() != IBase.TYPE_CHANNEL, streams));
			bundle.putBoolean("no_recent", mIgnoreInHistory);

			if (!TextUtils.isEmpty(region)) {
				bundle.putString("region", region);
			}
			Point displaySizeForPlayer = DisplayUtils.getDisplaySizeForPlayer(ApplicationCattani.getInstance());
			// The larger side is always sent as the width, so a 1080x1920 display gives width 1920
			// and height 1080 in either orientation.
			bundle.putInt("screen_width", Math.max(displaySizeForPlayer.x, displaySizeForPlayer.y));
			bundle.putInt("screen_height", Math.min(displaySizeForPlayer.x, displaySizeForPlayer.y));
			return bundle;
		}
	}

	/**
	 * Turns a loader reply into a StreamWithMeta, replacing missing args, meta or stream with
	 * empty values so that later steps never see null.
	 */
	private static class BundleToStreamWithMetaMap implements Func1<Bundle, StreamWithMeta<Stream,Meta>> {
		private final long mStartTime;

		BundleToStreamWithMetaMap(long startTime) {
			mStartTime = startTime;
		}

		@Override
		public StreamWithMeta<Stream,Meta> call(Bundle page) {
			LogTv.d(TAG, "Stream HREF + Steam TYPES", (System.currentTimeMillis() - mStartTime) / TIME_FACTOR);

			Bundle args = page.getBundle("args");
			if (args == null) {
				args = Bundle.EMPTY;
			}
			Meta meta = page.getParcelable("meta");
			// The 502 check comes before the other fields, so the exception reaches retryWhen and
			// the request is tried again.
			if (page.getInt("http_status_code", 200) == 502) {
				throw new BadGatewayException();
			}
			if (meta == null) {
				meta = Meta.EMPTY;
			}
			Stream stream = page.getParcelable("item");
			if (stream == null) {
				stream = Stream.EMPTY;
			}
			return new StreamWithMeta<>(stream, meta, args);
		}
	}

	/**
	 * Marks a 502 reply as an error so the retry logic in getStream handles it.
	 */
	private static class BadGatewayException extends RuntimeException {
	}

}
