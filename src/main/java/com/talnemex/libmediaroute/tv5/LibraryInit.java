/*
 * Turns app broadcasts into Cast playback requests. When the receiver gets its broadcast and
 * Google Play services is available, it sets up the media route manager. It also registers a local
 * receiver that merges media extras from stream intents into one Bundle and builds a MediaInfo
 * from it, with metadata, images, JSON custom data and a track list. The tracks come from a
 * manifest downloaded on a background task and read by an XML pull parser. If Play services is
 * missing, setup is retried once, five seconds later, through the last started activity.
 */
package com.talnemex.libmediaroute.tv5;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.ImageView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.images.WebImage;
import com.google.gson.Gson;
import com.google.sample.castcompanionlibrary.utils.Utils;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.baselib.app.TvVideoCastControllerActivity;
import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.libcommonutils.ThreadUtils;
import com.talnemex.libmediaremote.fragments.FragmentCastMiniController;
import com.talnemex.libmediaremote.utils.CastLauncherReceiver;
import com.talnemex.libmediaremote.utils.MediaRouteManagerImpl;
import com.talnemex.libmediaroute.tv5.fragments.FragmentCastPlayerBehaveTv5;
import com.talnemex.tv5.app.ApplicationInit;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.data.interfaces.IMediaInfo;
import com.talnemex.utils.ApiHelper;
import com.talnemex.utils.DisplayUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.Util;
import com.talnemex.utils.lifecycle.ActivityLifecycleCompat;
import com.talnemex.utils.lifecycle.ForegroundBackgroundSwitchHandler;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Entry receiver; all cast setup starts in onReceive, and the helpers below run only from that
 * path or from the local receiver it registers.
 */
public class LibraryInit extends BroadcastReceiver {
    /**
     * Delay before the single retry of cast setup when Play services is unavailable at receive
     * time.
     */
    private static final int CAST_DIALOG_DELAY_IN_SECONDS = 5;

    /**
     * Intent extra keys read in this order into one shared Bundle, so a later extra that writes a
     * key an earlier one wrote replaces that value.
     */
    private static final String[] MEDIA_INFO_KEYS =
            new String[]{
                    "item",
                    "meta",
                    "stream",
                    "video"
            };

    /**
     * Copies every non-null bundle entry into JSON, except empty text. When a "series" key exists,
     * the subtitle moves to "seriesSubtitle" and is not copied again; otherwise "seriesSubtitle"
     * is "". Example: {title:"A", series:"S", subtitle:"E1", url:""} gives seriesSubtitle "E1",
     * title "A", series "S" and services, with url dropped as empty. Any exception is logged and
     * the partly filled object is returned.
     */
    private JSONObject getCustomData(Bundle meta, Parcelable service) {
        JSONObject customData = new JSONObject();
        // A copy, so removing "subtitle" does not change the caller's Bundle.
        Set<String> keys = new HashSet<>(meta.keySet());
        String subtitle = "";
        if (keys.contains("series")) {
            subtitle = meta.getString("subtitle");
            keys.remove("subtitle");
        }
        try {
            customData.put("seriesSubtitle", subtitle);
            for (String key : keys) {
                Object obj = meta.get(key);
                if (obj != null) {
                    // Non-text values are always kept; text values only when non-empty.
                    if (!(obj instanceof CharSequence) || !TextUtils.isEmpty((CharSequence) obj)) {
                        customData.put(key, obj);
                    }
                }
            }
            // The loop has already put the raw "services" Parcelable from the bundle; this
            // replaces it with its Gson JSON form. If the JSON is not an object, the JSONObject
            // constructor throws and the catch logs it.
            String json = new Gson().toJson(service);
            customData.put("services", new JSONObject(json));
        } catch (Exception e) {
            LogTv.e(this, e);
        }
        return customData;
    }


    /**
     * Builds Cast metadata from the merged bundle and adds one to three images in a fixed order: a
     * square logo-sized image, a landscape poster and a portrait poster. Example: a 1080x1920
     * display gives maxSize 1920 and minSize 1080, so the poster is requested at 1920x1080 and the
     * vertical poster at 1080x1920.
     */
    private MediaMetadata getMediaMetaData(final int mediaType, final Bundle meta, final LastActivityFoundCallback lastActivityFoundCallback) {
        final MediaMetadata metaData = new MediaMetadata(mediaType);

        String title = meta.getString("title");
        int episode = meta.getInt("episode", 0);
        int season = meta.getInt("season", 0);
        String series = meta.getString("series");
        String subtitle = meta.getString("subtitle");

        IImage logo = meta.getParcelable("logo");
        IImage poster = meta.getParcelable("poster");
        IImage verticalPoster = meta.getParcelable("v_poster");

        // Poster falls back to the logo only when null; the vertical poster also falls back when
        // it is empty.
        if (poster == null) poster = logo;
        if (verticalPoster == null || verticalPoster.isEmpty()) verticalPoster = poster;
        // Sizes come from the activity the lifecycle callback last saw start; max/min make the
        // result independent of orientation.
        Point displaySize = DisplayUtils.getDisplaySize(lastActivityFoundCallback.getLastStartedActivity());
        int maxSize = Math.max(displaySize.x, displaySize.y);
        int minSize = Math.min(displaySize.x, displaySize.y);

        final Resources resources = ApplicationBase.getInstance().getResources();
        int logoSizePx = resources.getDimensionPixelSize(R.dimen.media_info_logo_size);

        metaData.putString(MediaMetadata.KEY_TITLE, title);

        if (!TextUtils.isEmpty(subtitle)) {
            metaData.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        }
        // Zero is the getInt default, so it is treated as "not set" and omitted.
        if (episode != 0) {
            metaData.putInt(MediaMetadata.KEY_EPISODE_NUMBER, episode);
        }
        if (season != 0) {
            metaData.putInt(MediaMetadata.KEY_SEASON_NUMBER, season);
        }
        if (!TextUtils.isEmpty(series)) {
            metaData.putString(MediaMetadata.KEY_SERIES_TITLE, series);
        }

        // The first image is always added, even with no logo or poster, because makeImage turns
        // null into an empty-Uri image; this keeps the logo in the first slot.
        if (logo != null && (!logo.isEmpty())) {
            metaData.addImage(makeImage(logo, logoSizePx, logoSizePx));
        } else {
            metaData.addImage(makeImage(poster, logoSizePx, logoSizePx));
        }

        if (poster != null) {
            metaData.addImage(makeImage(poster, maxSize, minSize));
        }

        if (verticalPoster != null) {
            metaData.addImage(makeImage(verticalPoster, minSize, maxSize));
        }

        return metaData;
    }

    /**
     * Order matters: the connection flag is reset, the manager is initialised before the launcher
     * receiver that uses it, and the disconnect handler is registered for both
     * foreground/background switches and activity lifecycle events.
     */
    private void initCastInternal(final Context context) {
        PreferenceUtil.putBool("castConnected", false);
        initCastManager(context);
        initCastLauncherReceiver();
        TvApplication.registerSupportFragment("tag_route_mini_controller", FragmentCastMiniController.class);
        TvApplication.registerSupportFragment("tag_route_player_behavior", FragmentCastPlayerBehaveTv5.class);

        LaunchContentOnDisconnect launchContentOnDisconnection = new LaunchContentOnDisconnect(context);
        ForegroundBackgroundSwitchHandler.getInstance().addCallback(launchContentOnDisconnection);
        ActivityLifecycleCompat.registerActivityLifecycleCallbacks(ApplicationBase.getInstance(), launchContentOnDisconnection);
    }

    /**
     * Null gives a WebImage with Uri.EMPTY and no size; otherwise the image URL is requested at
     * the exact size with centre crop and then path-encoded.
     */
    private WebImage makeImage(IImage image, int width, int height) {
        if (image == null) return new WebImage(Uri.EMPTY);
        Uri imageUri = Util.pathEncode(Uri.parse(image.getImageUrl(width, height, ImageView.ScaleType.CENTER_CROP)));
        return new WebImage(imageUri, width, height);
    }

    protected IntentFilter buildIntentFilter(int priority, final String... actions) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.setPriority(priority);
        for (String action : actions) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }

    /**
     * The lifecycle tracker is registered first so getMediaMetaData can read the last started
     * activity when a broadcast arrives. The anonymous receiver converts each matching intent into
     * MediaInfo.
     */
    protected void initCastLauncherReceiver() {
        final LastActivityFoundCallback activity = new LastActivityFoundCallback();
        ActivityLifecycleCompat.registerActivityLifecycleCallbacks(ApplicationBase.getInstance(), activity);

        CastLauncherReceiver castLauncherReceiver = new CastLauncherReceiver() {
            @Override
            protected MediaInfo getMediaInfo(Intent intent) {
                // One bundle collects data from every present extra in MEDIA_INFO_KEYS.
                Bundle bundle = new Bundle();
                for (String key : MEDIA_INFO_KEYS) {
                    IMediaInfo parcelable = intent.getParcelableExtra(key);
                    if (parcelable != null) {
                        parcelable.writeToMediaInfoBundle(bundle);
                    }
                }

                // Without a stream URL no MediaInfo is built and null is returned.
                String url = bundle.getString("url");
                if (TextUtils.isEmpty(url)) {
                    return null;
                }

                final boolean isLive = bundle.getBoolean("is_live");
                Parcelable service = bundle.getParcelable("services");

                // The "item" extra is read again as a plain Parcelable so its content kind can
                // choose the media type.
                final Parcelable item = intent.getParcelableExtra("item");
                // Stays generic when there is no item or its kind is not movie, series or episode.
                int mediaType = MediaMetadata.MEDIA_TYPE_GENERIC;

                List<MediaTrack> tracks = Collections.emptyList();
                if (item != null) {
                    // describeContents() carries the content kind of the item
                    switch (item.describeContents()) {
                        case IBase.TYPE_MOVIE:
                            mediaType = MediaMetadata.MEDIA_TYPE_MOVIE;
                            break;
                        case IBase.TYPE_SERIES:
                        case IBase.TYPE_EPISODE:
                            mediaType = MediaMetadata.MEDIA_TYPE_TV_SHOW;
                            break;
                    }

                    try {
                        // get() makes this thread wait for the manifest download. Tracks are only
                        // fetched when an item is present. A failure, including an exception
                        // thrown inside the task, is logged and leaves the empty list.
                        tracks = new ObtainManifestTask().execute(url).get();
                    } catch (Exception e) {
                        LogTv.e(this, e);
                    }
                }

                // Custom data is built only when the bundle carries a "services" Parcelable;
                // otherwise the MediaInfo has none.
                JSONObject staticCustomData = null;
                if (service != null) {
                    staticCustomData = getCustomData(bundle, service);
                }

                // Live streams get the live stream type; everything else is buffered.
                int streamType = (isLive) ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;
                MediaInfo.Builder builder = new MediaInfo.Builder(url)
                        .setStreamType(streamType)
                        .setContentType("application/x-mpegURL")
                        .setMetadata(getMediaMetaData(mediaType, bundle, activity));

                if (staticCustomData != null) {
                    builder.setCustomData(staticCustomData);
                }

                // Tracks are attached only when the manifest yielded at least one.
                if (tracks != null && !tracks.isEmpty()) {
                    builder.setMediaTracks(tracks);
                }

                return builder.build();
            }

            @Override
            protected void startControlActivity(Activity activity, MediaInfo mediaInfo, int flags, boolean startActivityForResult) {
                super.startControlActivity(activity, mediaInfo, flags, startActivityForResult);

                JSONObject customData = mediaInfo.getCustomData();
                if (customData != null && customData.has("title")) {
                    try {
                        String vodName = customData.getString("title");
                        Analytics.sendAction("chromecast", "Play", vodName, 0);
                    } catch (JSONException e) {
                        LogTv.e(this, e);
                    }
                }
            }
        };

        // Priority 20 and three actions; the same receiver handles every one of them.
        IntentFilter intentFilter = buildIntentFilter(20, ApplicationInit.ACTION_STREAMS,
                ApplicationInit.ACTION_STREAMS_FRAGMENT, "CastLauncherRecieverAction");
        TvLocalBroadcastManager.getInstance().registerReceiver(castLauncherReceiver, intentFilter);
    }

    /**
     * Protected so a subclass can change how the manager is initialised; the controller activity
     * class is passed to it.
     */
    protected void initCastManager(Context context) {
        MediaRouteManagerImpl.getInstance().init(context, TvVideoCastControllerActivity.class);
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Nothing happens when the cast manager API flag is off.
        if (ApiHelper.HAS_CAST_MANAGER) {
            // The manager is attached to the application before the Play services check, so it is
            // set even if cast setup never runs.
            TvApplication.getInstance().setMediaRouteManger(MediaRouteManagerImpl.getInstance());
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                initCastInternal(context);
            } else {
                // Retry later, once a started activity can check Google Play services
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unavailable GMS, ask to install it
                        final Activity lastStartedActivity = LastStartedActivityLink.getActivity();
                        // With no live activity, or a failed check, setup is skipped, and there is
                        // no further retry.
                        if (lastStartedActivity == null || lastStartedActivity.isFinishing() || !Utils.checkGooglePlayServices(lastStartedActivity)) {
                            return;
                        }
                        initCastInternal(context);
                    }
                }, TimeUnit.SECONDS, CAST_DIALOG_DELAY_IN_SECONDS);
            }
        }
    }

    /**
     * Shared base for manifest parsers; ns is a null namespace for require calls, and mIndex
     * numbers tracks in document order.
     */
    private static abstract class StreamParser {
        protected static final String ns = null;
        protected int mIndex = 0;

        public abstract List<MediaTrack> parse(InputStream in) throws XmlPullParserException, IOException;

        /**
         * Precondition: the parser is on a START_TAG. Skips that element and its whole subtree by
         * depth counting. Example <a><b/></a>: on a depth is 1, start b makes 2, end b makes 1,
         * end a makes 0 and stops on a's end tag.
         */
        protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }
    }

    /**
     * Reads a Smooth Streaming manifest: each StreamIndex directly under the SmoothStreamingMedia
     * root becomes one track, and all other children are skipped.
     */
    private static final class SmoothStreamingTrackParser extends StreamParser {
        private SmoothStreamingTrackParser() {
            super();
        }

        /**
         * Exact, case-sensitive match on four-letter codes; null or any other value gives
         * SUBTYPE_UNKNOWN.
         */
        private int getSubtype(String subtypeString) {
            if ("SUBT".equals(subtypeString)) {
                return MediaTrack.SUBTYPE_SUBTITLES;
            } else if ("CHAP".equals(subtypeString)) {
                return MediaTrack.SUBTYPE_CHAPTERS;
            } else if ("DESC".equals(subtypeString)) {
                return MediaTrack.SUBTYPE_DESCRIPTIONS;
            } else if ("CAPT".equals(subtypeString)) {
                return MediaTrack.SUBTYPE_CAPTIONS;
            } else if ("DATA".equals(subtypeString)) {
                return MediaTrack.SUBTYPE_METADATA;
            } else {
                return MediaTrack.SUBTYPE_UNKNOWN;
            }
        }

        /**
         * Exact, case-sensitive match; a null or missing Type attribute gives TYPE_UNKNOWN.
         */
        private int getType(String typeString) {
            if ("video".equals(typeString)) {
                return MediaTrack.TYPE_VIDEO;
            } else if ("audio".equals(typeString)) {
                return MediaTrack.TYPE_AUDIO;
            } else if ("text".equals(typeString)) {
                return MediaTrack.TYPE_TEXT;
            } else {
                return MediaTrack.TYPE_UNKNOWN;
            }
        }

        /**
         * Attributes must be read while the parser is on the StreamIndex start tag, before its
         * children are skipped. The track id is the current mIndex, which readFeed advances.
         */
        private MediaTrack readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "StreamIndex");
            int type = getType(parser.getAttributeValue(null, "Type"));
            String language = parser.getAttributeValue(null, "Language");
            String name = parser.getAttributeValue(null, "Name");
            // Zero is used only as a placeholder; the subtype is set again below for every type.
            int subtype = 0;

            if (type == MediaTrack.TYPE_TEXT) {
                subtype = getSubtype(parser.getAttributeValue(null, "Subtype"));
            }

            MediaTrack.Builder builder = new MediaTrack.Builder(mIndex, type);
            if (!TextUtils.isEmpty(language)) {
                // With a language the visible name is that locale's display name in the device
                // locale, first letter upper-cased; otherwise the Name attribute is used.
                Locale locale = new Locale(language);
                builder.setLanguage(locale);
                String n = locale.getDisplayName();
                n = n.substring(0, 1).toUpperCase(Locale.getDefault()) + n.substring(1);
                builder.setName(n);
            } else {
                builder.setName(name);
            }
            if (type == MediaTrack.TYPE_TEXT) {
                builder.setSubtype(subtype).setContentType("application/ttml+xml");
            } else {
                // Unknown types get no content type but still get SUBTYPE_NONE.
                if (type == MediaTrack.TYPE_AUDIO) {
                    builder.setContentType("audio/mp4");
                } else if (type == MediaTrack.TYPE_VIDEO) {
                    builder.setContentType("video/mp4");
                }
                builder.setSubtype(MediaTrack.SUBTYPE_NONE);
            }
            // Every track gets the content id "0".
            builder.setContentId(0 + "");

            // Child elements are skipped whole; the loop stops at the StreamIndex end tag, which
            // require then checks.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                skip(parser);
            }
            parser.require(XmlPullParser.END_TAG, null, "StreamIndex");
            return builder.build();
        }

        /**
         * Track ids follow document order, 0, 1, 2 and so on, because mIndex rises after each
         * entry is read.
         */
        private List<MediaTrack> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
            List<MediaTrack> tracks = new ArrayList<>();

            parser.require(XmlPullParser.START_TAG, ns, "SmoothStreamingMedia");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("StreamIndex")) {
                    tracks.add(readEntry(parser));
                    mIndex++;
                } else {
                    skip(parser);
                }
            }
            return tracks;
        }

        @Override
        public List<MediaTrack> parse(InputStream in) throws XmlPullParserException, IOException {
            // Resets numbering so each parse starts at id 0; the stream is closed in finally even
            // when parsing throws.
            mIndex = 0;
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, names are matched as written in the document.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parser.nextTag();
                return readFeed(parser);
            } finally {
                in.close();
            }
        }

    }

    /**
     * Reads a DASH manifest: only AdaptationSet elements that are direct children of the MPD root
     * become tracks; every other child is skipped with its subtree.
     */
    private static final class DashTrackParser extends StreamParser {

        private DashTrackParser() {
            super();
        }

        /**
         * Maps role strings to subtitle or caption subtypes; anything else is SUBTYPE_UNKNOWN.
         */
        private int getSubtype(String subtypeString) {
            if ("subtitle".equals(subtypeString)) {
                return MediaTrack.SUBTYPE_SUBTITLES;
            } else if ("caption".equals(subtypeString)) {
                return MediaTrack.SUBTYPE_CAPTIONS;
            } else {
                return MediaTrack.SUBTYPE_UNKNOWN;
            }
        }

        /**
         * Substring match, so "video" and "video/mp4" are both video; anything that is neither
         * video nor audio counts as text.
         */
        private int getType(String typeString) {
            if (typeString.contains("video")) {
                return MediaTrack.TYPE_VIDEO;
            } else if (typeString.contains("audio")) {
                return MediaTrack.TYPE_AUDIO;
            } else {
                return MediaTrack.TYPE_TEXT;
            }
        }

        private MediaTrack readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "AdaptationSet");
            // The contentType attribute is preferred, and the mimeType attribute is used when it
            // is absent or empty.
            String mimeType = parser.getAttributeValue(null, "contentType");
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = parser.getAttributeValue(null, "mimeType");
            }
            int type = getType(mimeType);
            String language = parser.getAttributeValue(null, "lang");
            int subtype = 0;

            // Text tracks from DASH are always marked as subtitles.
            if (type == MediaTrack.TYPE_TEXT) {
                subtype = MediaTrack.SUBTYPE_SUBTITLES;
            }

            MediaTrack.Builder builder = new MediaTrack.Builder(mIndex, type);
            if (!TextUtils.isEmpty(language)) {
                Locale locale = new Locale(language);
                builder.setLanguage(locale);
                String n = locale.getDisplayName();
                n = n.substring(0, 1).toUpperCase(Locale.getDefault()) + n.substring(1);
                builder.setName(n);
            } else {
                // Without a lang attribute the track is named by its content or mime type string.
                builder.setName(mimeType);
            }

            if (type == MediaTrack.TYPE_TEXT) {
                // A text track keeps the attribute value it was typed from as its content type.
                builder.setSubtype(subtype).setContentType(mimeType);
            } else {
                if (type == MediaTrack.TYPE_AUDIO) {
                    builder.setContentType("audio/mp4");
                } else if (type == MediaTrack.TYPE_VIDEO) {
                    builder.setContentType("video/mp4");
                }
                builder.setSubtype(MediaTrack.SUBTYPE_NONE);
            }
            builder.setContentId(0 + "");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                skip(parser);
            }
            // Confirms the loop ended on this AdaptationSet's own end tag.
            parser.require(XmlPullParser.END_TAG, null, "AdaptationSet");
            return builder.build();
        }

        private List<MediaTrack> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
            List<MediaTrack> tracks = new ArrayList<>();
            // The document must start with an MPD element, or require throws.
            parser.require(XmlPullParser.START_TAG, ns, "MPD");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("AdaptationSet")) {
                    tracks.add(readEntry(parser));
                    mIndex++;
                } else {
                    skip(parser);
                }
            }
            return tracks;
        }

        @Override
        public List<MediaTrack> parse(InputStream in) throws XmlPullParserException, IOException {
            mIndex = 0;
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parser.nextTag();
                return readFeed(parser);
            } finally {
                in.close();
            }
        }
    }

    /**
     * Downloads the manifest at the first URL argument and returns its tracks; the result is an
     * empty list on any non-200 status or caught error.
     */
    private static class ObtainManifestTask extends AsyncTask<String, Void, List<MediaTrack>> {
        @Override
        protected List<MediaTrack> doInBackground(String... urlStrings) {
            List<MediaTrack> tracks = Collections.emptyList();
            try {
                // A new OkHttp client is created per call; OkUrlFactory exposes it through the
                // HttpURLConnection API.
                OkHttpClient client = new OkHttpClient();
                OkUrlFactory okUrlFactory = new OkUrlFactory(client);
                URL url = new URL(urlStrings[0]);
                HttpURLConnection connection = okUrlFactory.open(url);
                try {

                if (connection.getResponseCode() == 200) {
                    String contentType = connection.getContentType();
                    StreamParser parser;
                    // The manifest body is read by the Smooth Streaming parser.
                    contentType = contentType.toLowerCase(Locale.US);
                    parser = new SmoothStreamingTrackParser();

                    // parse closes the input stream itself.
                    tracks = parser.parse(connection.getInputStream());
                }
                } finally {
                    // Runs whether or not parsing succeeds, releasing the connection.
                    connection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            return tracks;
        }
    }
}
