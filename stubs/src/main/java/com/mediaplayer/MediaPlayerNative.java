// Stand-in for the proprietary native video player MediaPlayerNative. It decodes and renders
// nothing. It reads what the platform's MediaMetadataRetriever can tell about the data source
// (duration, video size, bitrate, which streams exist) and moves through a player's states with the
// same listeners: prepared (posted through a Handler on the calling thread's Looper for
// prepareAsync, called at once for prepare), playing, paused, seek complete, completed and error.
// The position advances with the elapsed playing time. A source whose duration cannot be read (a
// stream the retriever cannot open, or no metadata at all) is reported as NOMINAL_DURATION_MS long.
// An HTTP source that is an HLS master playlist gives its variants as video tracks (the bandwidth
// choice) and its audio and subtitle renditions as tracks to choose by language; the cues of the
// chosen WebVTT subtitles go to the subtitle listener as the position reaches them.
// A URI source is read on the thread that prepares it, so on a device the preparing thread waits
// for the retriever, the playlist and the subtitle segments. Downloads ("storage") are records kept
// in memory for the process; nothing is written to disk.
package com.mediaplayer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaPlayerNative {

    /**
     * Length reported for a source that does not tell its own duration.
     */
    public static final int NOMINAL_DURATION_MS = 60 * 60 * 1000;

    private static final String TAG = "MediaPlayerNative";
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;
    /**
     * Info code of the storage download progress; extra is the percent done.
     */
    private static final int MEDIA_INFO_STORAGE_PROGRESS = -1200;
    private static final long STATISTIC_PERIOD_MS = 1000;
    private static final long SUBTITLE_PERIOD_MS = 250;
    private static final int HTTP_TIMEOUT_MS = 5000;
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, STOPPED, ERROR, END }

    /**
     * Saved downloads by storage id, shared by all players of the process.
     */
    private static final Map<String, StorageInfo> sStorage = new LinkedHashMap<>();
    private static final List<InetAddress> sDnsServers = new ArrayList<>();

    private final MediaPlayerNativeCommon mCommon = new MediaPlayerNativeCommon(this);
    private final List<TrackInfo> mTracks = new ArrayList<>();
    private final Runnable mCompletion = this::onPlaybackEnd;
    private final Runnable mStatisticTick = this::reportStatistic;
    private final Runnable mSubtitleTick = this::showSubtitle;

    private Handler mHandler = new Handler(currentLooper());
    private State mState = State.IDLE;

    private int mDrmType;
    private String mUri;
    private FileDescriptor mFileDescriptor;
    /**
     * What was read from a file descriptor when it was given; null when it could not be read.
     */
    private SourceInfo mFileSourceInfo;
    private String mSourceId;
    private String mLanguage;
    private String mStorageId;
    private int mSeekOnPrepareMs;
    private int mBandwidthOnPrepare;
    private int mBandwidthLimitOnPrepare;

    private SourceInfo mSourceInfo;
    private int mPositionMs;
    private long mPlayingSinceMs;
    private boolean mLooping;
    private boolean mStatisticEnabled;
    private boolean mScreenOnWhilePlaying;
    private SurfaceHolder mSurfaceHolder;

    private OnPreparedListener mOnPreparedListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnCompletionListener mOnCompletionListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnSubtitleListener mOnSubtitleListener;

    /**
     * The segments (their URIs) of the chosen subtitles, the cues of the one last read, and the
     * text last shown.
     */
    private String mSubtitleUri;
    private final List<Timed> mSubtitleSegments = new ArrayList<>();
    private String mCueSegment;
    private final List<Timed> mCues = new ArrayList<>();
    private String mSubtitleText = "";

    /**
     * Remembers the DNS servers of the connected networks; they appear in the notify message.
     */
    public static void updateDNSServers(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        synchronized (sDnsServers) {
            sDnsServers.clear();
            for (Network network : manager.getAllNetworks()) {
                LinkProperties properties = manager.getLinkProperties(network);
                if (properties != null) {
                    sDnsServers.addAll(properties.getDnsServers());
                }
            }
        }
    }

    public MediaPlayerNativeCommon getCommon() {
        return mCommon;
    }

    /**
     * Every DRM type is accepted; the type is reported back in the QOS statistic.
     */
    public boolean setContext(Context context, int drmType) {
        mDrmType = drmType;
        return true;
    }

    public boolean setContext(Context context) {
        return setContext(context, 0);
    }

    /**
     * The licence server is not used: nothing is decrypted.
     */
    public void setDataSourceAndSelect(String uri, int seekPositionMs, String language, String id,
            String licenseServer) {
        setSource(uri, null);
        mSeekOnPrepareMs = seekPositionMs;
        mLanguage = language;
        mSourceId = id;
    }

    /**
     * The descriptor is read at once, since the caller may close it right after this call.
     */
    public void setDataSource(FileDescriptor fd) {
        setSource(null, fd);
        mFileSourceInfo = readSource(null, fd);
    }

    public void setDataSourceStorage(String storageId, String uri) {
        setSource(uri, null);
        mStorageId = storageId;
    }

    private void setSource(String uri, FileDescriptor fd) {
        mUri = uri;
        mFileDescriptor = fd;
        mFileSourceInfo = null;
        mSourceId = null;
        mLanguage = null;
        mStorageId = null;
        mSeekOnPrepareMs = 0;
        mBandwidthOnPrepare = 0;
        mBandwidthLimitOnPrepare = 0;
        mState = State.INITIALIZED;
    }

    public void prepare() throws IOException {
        checkPreparable();
        SourceInfo info = loadSourceInfo();
        if (info == null) {
            mState = State.ERROR;
            throw new IOException("cannot read the data source");
        }
        onSourcePrepared(info);
    }

    public void prepareAsync() {
        checkPreparable();
        Looper looper = currentLooper();
        if (mHandler.getLooper() != looper) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = new Handler(looper);
        }
        mState = State.PREPARING;
        mHandler.post(() -> {
            if (mState != State.PREPARING) {
                return;
            }
            SourceInfo info = loadSourceInfo();
            if (info == null) {
                reportError(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
            } else {
                onSourcePrepared(info);
            }
        });
    }

    public void prepareAcyncStorage() throws IOException {
        if (mStorageId == null) {
            throw new IOException("no storage source set");
        }
        prepareAsync();
    }

    private void checkPreparable() {
        if (mState != State.INITIALIZED && mState != State.STOPPED) {
            throw new IllegalStateException("prepare called in state " + mState);
        }
    }

    /**
     * A descriptor that could not be read gives null; a URI the retriever cannot open is taken as
     * a stream it knows nothing about.
     */
    private SourceInfo loadSourceInfo() {
        if (mFileDescriptor != null) {
            return mFileSourceInfo;
        }
        SourceInfo info = readPlaylist(mUri);
        if (info == null) {
            info = readSource(mUri, null);
        }
        return info != null ? info : new SourceInfo();
    }

    private void onSourcePrepared(SourceInfo info) {
        mSourceInfo = info;
        buildTracks(info);
        mPositionMs = Math.max(0, Math.min(mSeekOnPrepareMs, info.mDurationMs));
        mState = State.PREPARED;
        log(Log.INFO, "prepared " + describe());
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(this);
        }
        if (info.mWidth > 0 && info.mHeight > 0 && mOnVideoSizeChangedListener != null) {
            mOnVideoSizeChangedListener.onVideoSizeChanged(this, info.mWidth, info.mHeight);
        }
        // Nothing is loaded over time: the whole source counts as available.
        if (mOnBufferingUpdateListener != null) {
            mOnBufferingUpdateListener.onBufferingUpdate(this, 100);
        }
    }

    private void buildTracks(SourceInfo info) {
        mTracks.clear();
        for (Rendition rendition : info.mRenditions) {
            long size = (long) rendition.mBitrate * info.mDurationMs / 8000;
            TrackInfo track = new TrackInfo(rendition.mType, String.valueOf(mTracks.size()), rendition.mName,
                    rendition.mLanguage, rendition.mBitrate, rendition.mWidth, rendition.mHeight, size);
            track.mPlayback = rendition.mDefault;
            track.mUri = rendition.mUri;
            mTracks.add(track);
        }
        if (!info.mRenditions.isEmpty()) {
            selectBandwidth(mBandwidthOnPrepare, mBandwidthLimitOnPrepare);
            setLanguage(mLanguage);
            return;
        }
        if (info.mHasVideo) {
            long size = (long) info.mBitrate * info.mDurationMs / 8000;
            String name = info.mHeight > 0 ? info.mHeight + "p" : "video";
            mTracks.add(new TrackInfo(TrackInfo.TYPE_VIDEO, String.valueOf(mTracks.size()), name, null,
                    info.mBitrate, info.mWidth, info.mHeight, size));
        }
        if (info.mHasAudio) {
            String name = mLanguage != null ? mLanguage : "audio";
            mTracks.add(new TrackInfo(TrackInfo.TYPE_AUDIO, String.valueOf(mTracks.size()), name, mLanguage,
                    0, 0, 0, 0));
        }
    }

    public void start() {
        if (mState == State.COMPLETED) {
            mPositionMs = 0;
        } else if (mState != State.PREPARED && mState != State.PAUSED) {
            return;
        }
        mState = State.STARTED;
        mPlayingSinceMs = SystemClock.uptimeMillis();
        scheduleCompletion();
        mHandler.removeCallbacks(mStatisticTick);
        mHandler.postDelayed(mStatisticTick, STATISTIC_PERIOD_MS);
        showSubtitle();
        updateScreenOn();
    }

    public void pause() {
        if (mState != State.STARTED) {
            return;
        }
        mPositionMs = getCurrentPosition();
        mState = State.PAUSED;
        stopTimers();
        updateScreenOn();
    }

    public void stop() {
        if (mState != State.PREPARED && mState != State.STARTED && mState != State.PAUSED
                && mState != State.COMPLETED) {
            return;
        }
        mPositionMs = getCurrentPosition();
        mState = State.STOPPED;
        stopTimers();
        updateScreenOn();
    }

    /**
     * Before preparation the position is kept for it; afterwards onSeekComplete is posted.
     */
    public void seekTo(int msec) {
        switch (mState) {
            case IDLE:
            case INITIALIZED:
            case PREPARING:
            case STOPPED:
                mSeekOnPrepareMs = msec;
                return;
            case PREPARED:
            case STARTED:
            case PAUSED:
            case COMPLETED:
                break;
            default:
                return;
        }
        mPositionMs = Math.max(0, Math.min(msec, mSourceInfo.mDurationMs));
        if (mState == State.STARTED) {
            mPlayingSinceMs = SystemClock.uptimeMillis();
            scheduleCompletion();
        } else if (mState == State.COMPLETED) {
            mState = State.PAUSED;
        }
        mHandler.post(() -> {
            if (mOnSeekCompleteListener != null && mState != State.END) {
                mOnSeekCompleteListener.onSeekComplete(this);
            }
        });
    }

    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
        mUri = null;
        mFileDescriptor = null;
        mFileSourceInfo = null;
        mSourceId = null;
        mLanguage = null;
        mStorageId = null;
        mSeekOnPrepareMs = 0;
        mBandwidthOnPrepare = 0;
        mBandwidthLimitOnPrepare = 0;
        mSourceInfo = null;
        mTracks.clear();
        mSubtitleUri = null;
        mSubtitleText = "";
        mPositionMs = 0;
        mState = State.IDLE;
        updateScreenOn();
    }

    public void release() {
        reset();
        mState = State.END;
    }

    public boolean isPlaying() {
        return mState == State.STARTED;
    }

    public int getCurrentPosition() {
        if (mState != State.STARTED) {
            return mPositionMs;
        }
        long position = mPositionMs + SystemClock.uptimeMillis() - mPlayingSinceMs;
        return (int) Math.min(position, mSourceInfo.mDurationMs);
    }

    /**
     * -1 until the source is prepared.
     */
    public int getDuration() {
        switch (mState) {
            case PREPARED:
            case STARTED:
            case PAUSED:
            case COMPLETED:
            case STOPPED:
                return mSourceInfo.mDurationMs;
            default:
                return -1;
        }
    }

    /**
     * There is no audio output, so there is no audio session.
     */
    public int getAudioSessionId() {
        return 0;
    }

    public TrackInfo[] getTracks() {
        return mTracks.toArray(new TrackInfo[0]);
    }

    /**
     * Plays the video track whose bitrate is closest to the given one (bits per second); 0 lets the
     * player choose: the highest bitrate within the limit (0 = no limit). Before preparation the
     * choice is kept for it.
     */
    public void selectBandwidth(int bitrate, int limit) {
        if (mSourceInfo == null) {
            mBandwidthOnPrepare = bitrate;
            mBandwidthLimitOnPrepare = limit;
        }
        TrackInfo selected = null;
        for (TrackInfo track : mTracks) {
            if (track.mTrackType != TrackInfo.TYPE_VIDEO) {
                continue;
            }
            if (bitrate > 0) {
                if (selected == null || Math.abs(track.mBitrate - bitrate) < Math.abs(selected.mBitrate - bitrate)) {
                    selected = track;
                }
            } else if ((limit <= 0 || track.mBitrate <= limit) && (selected == null || track.mBitrate > selected.mBitrate)) {
                selected = track;
            }
        }
        play(selected);
    }

    /**
     * Plays the audio track of this language, if there is one.
     */
    public void setLanguage(String language) {
        play(find(TrackInfo.TYPE_AUDIO, language));
    }

    /**
     * The second language picks the subtitle track, if there is one in it; "und" is the track
     * that turns subtitles off.
     */
    public void setLanguage(String audioLanguage, String subtitleLanguage) {
        setLanguage(audioLanguage);
        if (play(find(TrackInfo.TYPE_TIMED_TEXT, subtitleLanguage))) {
            showSubtitle();
        }
    }

    private TrackInfo find(int type, String language) {
        for (TrackInfo track : mTracks) {
            if (track.mTrackType == type && Objects.equals(track.mLanguage, language)) {
                return track;
            }
        }
        return null;
    }

    /**
     * Plays this track (if any) instead of the others of its type.
     */
    private boolean play(TrackInfo selected) {
        if (selected == null) {
            return false;
        }
        for (TrackInfo track : mTracks) {
            if (track.mTrackType == selected.mTrackType) {
                track.mPlayback = track == selected;
            }
        }
        return true;
    }

    public int getPlayerType() {
        IMediaPlayerNativeExternal external = mCommon.getInterface();
        return external != null ? external.getPlayerType() : 0;
    }

    public void setStatistic(boolean enable) {
        mStatisticEnabled = enable;
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        mScreenOnWhilePlaying = screenOn;
        updateScreenOn();
    }

    public void setDisplay(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        updateScreenOn();
    }

    /**
     * A bare surface has no holder to keep the screen on with.
     */
    public void setSurface(Surface surface) {
        mSurfaceHolder = null;
    }

    public boolean setSurfaceView(SurfaceView surfaceView) {
        setDisplay(surfaceView.getHolder());
        return true;
    }

    /**
     * Nothing is rendered, so surface changes need no work.
     */
    public void onSurfaceChanged() {
    }

    public void onSurfaceChangePrepare() {
    }

    public void setSurfaceSize(int width, int height) {
    }

    public void setVideoScalingMode(int mode) {
    }

    /**
     * Nothing is played out, so stream type and volume have no effect.
     */
    public void setAudioStreamType(int streamType) {
    }

    public void setVolume(float leftVolume, float rightVolume) {
    }

    /**
     * A stable id for this app on this device.
     */
    public String getContentAuthoritySystemId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] name = (context.getPackageName() + '/' + androidId).getBytes(StandardCharsets.UTF_8);
        return UUID.nameUUIDFromBytes(name).toString();
    }

    public boolean isExistDownload(String storageId) {
        synchronized (sStorage) {
            return sStorage.containsKey(storageId);
        }
    }

    public void removeStorage(String storageId) {
        synchronized (sStorage) {
            sStorage.remove(storageId);
        }
    }

    /**
     * Nothing is transferred, so there is no network timeout to apply.
     */
    public void setStorage(int internetTimeout) {
    }

    /**
     * Records the prepared storage source as downloaded and reports the download as complete.
     * Nothing is written, so the space limit is not checked. The record has no expiration date (0).
     */
    public void saveStorage(int maxSpace) {
        if (mStorageId == null || mSourceInfo == null) {
            return;
        }
        StorageInfo info = new StorageInfo(mStorageId, mSourceInfo.mDurationMs, 0);
        synchronized (sStorage) {
            sStorage.put(info.mId, info);
        }
        log(Log.INFO, "saved storage " + info.mId);
        mHandler.post(() -> {
            if (mOnInfoListener != null && mState != State.END) {
                mOnInfoListener.onInfo(this, MEDIA_INFO_STORAGE_PROGRESS, 100);
            }
        });
    }

    /**
     * All saved downloads for a null id, otherwise the one with this id (if saved).
     */
    public StorageInfo[] getStorageTracks(String storageId) {
        synchronized (sStorage) {
            if (storageId == null) {
                return sStorage.values().toArray(new StorageInfo[0]);
            }
            StorageInfo info = sStorage.get(storageId);
            return info != null ? new StorageInfo[] { info } : new StorageInfo[0];
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnSubtitleListener(OnSubtitleListener listener) {
        mOnSubtitleListener = listener;
    }

    String describe() {
        String source = mFileDescriptor != null ? "file descriptor" : String.valueOf(mUri);
        String dns;
        synchronized (sDnsServers) {
            dns = sDnsServers.toString();
        }
        return "source " + source + ", id " + mSourceId + ", state " + mState + ", position "
                + getCurrentPosition() + " of " + getDuration() + " ms, drm type " + mDrmType
                + ", dns " + dns;
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mCompletion);
        mHandler.postDelayed(mCompletion, mSourceInfo.mDurationMs - getCurrentPosition());
    }

    private void stopTimers() {
        mHandler.removeCallbacks(mCompletion);
        mHandler.removeCallbacks(mStatisticTick);
        mHandler.removeCallbacks(mSubtitleTick);
    }

    /**
     * Shows the cue of the chosen subtitles at the position (none: an empty text), reading their
     * playlist once and each segment as the position reaches it; while playing it looks again
     * each SUBTITLE_PERIOD_MS.
     */
    private void showSubtitle() {
        mHandler.removeCallbacks(mSubtitleTick);
        String uri = null;
        for (TrackInfo track : mTracks) {
            if (track.mTrackType == TrackInfo.TYPE_TIMED_TEXT && track.mPlayback) {
                uri = track.mUri;
            }
        }
        String text = "";
        if (uri != null) {
            int position = getCurrentPosition();
            try {
                if (!uri.equals(mSubtitleUri)) {
                    readSubtitleSegments(uri);
                }
                for (Timed segment : mSubtitleSegments) {
                    if (segment.covers(position) && !segment.mText.equals(mCueSegment)) {
                        readCues(segment.mText);
                    }
                }
            } catch (IOException | RuntimeException e) {
                log(Log.WARN, "cannot read the subtitles: " + e);
                mSubtitleUri = null;
            }
            for (Timed cue : mCues) {
                if (cue.covers(position)) {
                    text = cue.mText;
                }
            }
            if (mState == State.STARTED) {
                mHandler.postDelayed(mSubtitleTick, SUBTITLE_PERIOD_MS);
            }
        }
        if (!text.equals(mSubtitleText)) {
            mSubtitleText = text;
            if (mOnSubtitleListener != null) {
                mOnSubtitleListener.onSubtitle(text);
            }
        }
    }

    private void readSubtitleSegments(String uri) throws IOException {
        mSubtitleSegments.clear();
        mCues.clear();
        mCueSegment = null;
        long start = 0;
        List<String> lines = fetch(uri);
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("#EXTINF:")) {
                String duration = lines.get(i).substring(8).split(",")[0];
                long end = start + (long) (Double.parseDouble(duration) * 1000);
                mSubtitleSegments.add(new Timed(start, end, new URL(new URL(uri), lines.get(i + 1)).toString()));
                start = end;
            }
        }
        mSubtitleUri = uri;
    }

    /**
     * The cues of a WebVTT segment; their times are on the timeline of the playlist.
     */
    private void readCues(String uri) throws IOException {
        mCues.clear();
        mCueSegment = uri;
        List<String> lines = fetch(uri);
        for (int i = 0; i < lines.size(); i++) {
            String[] times = lines.get(i).split(" --> ");
            if (times.length == 2) {
                StringBuilder text = new StringBuilder();
                for (i++; i < lines.size() && !lines.get(i).isEmpty(); i++) {
                    text.append(text.length() > 0 ? "\n" : "").append(lines.get(i));
                }
                mCues.add(new Timed(vttMs(times[0]), vttMs(times[1].split(" ")[0]), text.toString()));
            }
        }
    }

    /**
     * hh:mm:ss.ttt or mm:ss.ttt in ms.
     */
    private static long vttMs(String time) {
        long ms = 0;
        for (String part : time.trim().split(":")) {
            ms = ms * 60 + (long) (Double.parseDouble(part) * 1000);
        }
        return ms;
    }

    private void onPlaybackEnd() {
        if (mState != State.STARTED) {
            return;
        }
        if (mLooping) {
            mPositionMs = 0;
            mPlayingSinceMs = SystemClock.uptimeMillis();
            scheduleCompletion();
            return;
        }
        mPositionMs = mSourceInfo.mDurationMs;
        mState = State.COMPLETED;
        stopTimers();
        updateScreenOn();
        log(Log.INFO, "completed " + describe());
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(this);
        }
    }

    /**
     * As with the platform player, an error the listener does not handle ends in onCompletion.
     */
    private void reportError(int what, int extra) {
        mState = State.ERROR;
        stopTimers();
        updateScreenOn();
        log(Log.ERROR, "error " + what + "/" + extra + ", " + describe());
        boolean handled = mOnErrorListener != null && mOnErrorListener.onError(this, what, extra);
        if (!handled && mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(this);
        }
    }

    /**
     * While playing: the QOS record goes to the external interface each period, and with
     * statistics on a text line is collected as well. The rest of the source counts as buffered.
     */
    private void reportStatistic() {
        if (mState != State.STARTED) {
            return;
        }
        int position = getCurrentPosition();
        MediaPlayerNativeStatistic.QOSStatistic qos = new MediaPlayerNativeStatistic.QOSStatistic();
        qos.mBufferLengthMsec = mSourceInfo.mDurationMs - position;
        qos.mBufferLengthBytes = (long) mSourceInfo.mBitrate * qos.mBufferLengthMsec / 8000;
        qos.mBufferLengthPercents = 100;
        qos.mStreamBandwidth = mSourceInfo.mBitrate;
        qos.mResolutionWidth = mSourceInfo.mWidth;
        qos.mResolutionHeight = mSourceInfo.mHeight;
        qos.mDRMType = mDrmType;
        qos.mNetLocalIP = "";
        qos.mNetPrimaryIP = "";
        IMediaPlayerNativeExternal external = mCommon.getInterface();
        if (external != null) {
            external.OnStatistic(qos);
        }
        if (mStatisticEnabled) {
            mCommon.getStatistic().add(String.format(Locale.US, "position %d of %d ms, %dx%d, %d bps",
                    position, mSourceInfo.mDurationMs, mSourceInfo.mWidth, mSourceInfo.mHeight,
                    mSourceInfo.mBitrate));
        }
        mHandler.postDelayed(mStatisticTick, STATISTIC_PERIOD_MS);
    }

    private void updateScreenOn() {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mState == State.STARTED);
        }
    }

    private void log(int level, String message) {
        IMediaPlayerNativeExternal external = mCommon.getInterface();
        if (external != null && external.isLogEnable()) {
            external.OnLog(level, TAG, message);
        }
    }

    private static Looper currentLooper() {
        Looper looper = Looper.myLooper();
        return looper != null ? looper : Looper.getMainLooper();
    }

    /**
     * What the retriever tells about a URI or a descriptor; null when it cannot open it.
     */
    private static SourceInfo readSource(String uri, FileDescriptor fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (fd != null) {
                retriever.setDataSource(fd);
            } else {
                retriever.setDataSource(uri, new HashMap<>());
            }
            return SourceInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * The tracks an HLS master playlist lists; null when the URI is no HTTP URI, cannot be read or
     * is no master playlist. Audio muxed into the variants gives one audio track.
     */
    private static SourceInfo readPlaylist(String uri) {
        if (uri == null || !uri.startsWith("http")) {
            return null;
        }
        try {
            List<String> lines = fetch(uri);
            SourceInfo info = new SourceInfo();
            boolean video = false;
            boolean audio = false;
            boolean subtitles = false;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                Map<String, String> attributes = attributes(line);
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    String[] resolution = attributes.getOrDefault("RESOLUTION", "0x0").split("x");
                    boolean first = !video;
                    video = true;
                    Rendition variant = new Rendition(TrackInfo.TYPE_VIDEO, null, null, parseInt(attributes.get("BANDWIDTH")),
                            parseInt(resolution[0]), parseInt(resolution[1]), new URL(new URL(uri), lines.get(i + 1)).toString(), first);
                    info.mRenditions.add(variant);
                    if (first) {
                        info.mWidth = variant.mWidth;
                        info.mHeight = variant.mHeight;
                        info.mBitrate = variant.mBitrate;
                    }
                } else if (line.startsWith("#EXT-X-MEDIA:") && ("AUDIO".equals(attributes.get("TYPE"))
                        || "SUBTITLES".equals(attributes.get("TYPE")))) {
                    int type = "AUDIO".equals(attributes.get("TYPE")) ? TrackInfo.TYPE_AUDIO : TrackInfo.TYPE_TIMED_TEXT;
                    if (type == TrackInfo.TYPE_TIMED_TEXT && !subtitles) {
                        subtitles = true;
                        info.mRenditions.add(new Rendition(type, "off", "und", 0, 0, 0, null, true));
                    }
                    audio |= type == TrackInfo.TYPE_AUDIO;
                    String rendition = attributes.get("URI");
                    info.mRenditions.add(new Rendition(type, attributes.get("NAME"), attributes.get("LANGUAGE"), 0, 0, 0,
                            rendition != null ? new URL(new URL(uri), rendition).toString() : null,
                            type == TrackInfo.TYPE_AUDIO && "YES".equals(attributes.get("DEFAULT"))));
                }
            }
            if (!video) {
                return null;
            }
            if (!audio) {
                info.mRenditions.add(new Rendition(TrackInfo.TYPE_AUDIO, "audio", null, 0, 0, 0, null, true));
            }
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The attributes of a playlist tag line: NAME=value or NAME="value", comma separated.
     */
    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            attributes.put(m.group(1), m.group(2).replace("\"", ""));
        }
        return attributes;
    }

    private static List<String> fetch(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(HTTP_TIMEOUT_MS);
        connection.setReadTimeout(HTTP_TIMEOUT_MS);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            List<String> lines = new ArrayList<>();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line.trim());
            }
            return lines;
        } finally {
            connection.disconnect();
        }
    }

    private static int parseInt(String value) {
        return value != null ? Integer.parseInt(value) : 0;
    }

    /**
     * release(), not close(): close() only exists from API 29 on.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            Log.w(TAG, "cannot release the metadata retriever", e);
        }
    }

    /**
     * A source the retriever knows nothing about has both a video and an audio stream of unknown
     * size and bitrate, and the nominal duration.
     */
    private static final class SourceInfo {
        int mDurationMs = NOMINAL_DURATION_MS;
        boolean mHasVideo = true;
        boolean mHasAudio = true;
        int mWidth;
        int mHeight;
        int mBitrate;
        /**
         * The tracks a master playlist lists, in its order.
         */
        final List<Rendition> mRenditions = new ArrayList<>();

        static SourceInfo from(MediaMetadataRetriever retriever) {
            SourceInfo info = new SourceInfo();
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null) {
                return info;
            }
            info.mDurationMs = (int) Math.min(Long.parseLong(duration), Integer.MAX_VALUE);
            info.mHasVideo = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
            info.mHasAudio = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            info.mWidth = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.mHeight = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            info.mBitrate = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            return info;
        }
    }

    /**
     * A text (a cue, or the URI of a subtitle segment) for a span of the timeline, in ms.
     */
    private static final class Timed {
        final long mStart;
        final long mEnd;
        final String mText;

        Timed(long start, long end, String text) {
            mStart = start;
            mEnd = end;
            mText = text;
        }

        boolean covers(long position) {
            return position >= mStart && position < mEnd;
        }
    }

    /**
     * A variant or a rendition of a master playlist; mDefault: played at first.
     */
    private static final class Rendition {
        final int mType;
        final String mName;
        final String mLanguage;
        final int mBitrate;
        final int mWidth;
        final int mHeight;
        final String mUri;
        final boolean mDefault;

        Rendition(int type, String name, String language, int bitrate, int width, int height, String uri,
                boolean isDefault) {
            mType = type;
            mName = name != null ? name : height > 0 ? height + "p" : "video";
            mLanguage = language;
            mBitrate = bitrate;
            mWidth = width;
            mHeight = height;
            mUri = uri;
            mDefault = isDefault;
        }
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayerNative mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayerNative mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayerNative mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayerNative mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayerNative mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayerNative mp, int what, int extra);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayerNative mp, int width, int height);
    }

    public interface OnSubtitleListener {
        void onSubtitle(String text);
    }

    /**
     * One stream of the source. Types: 1 video, 2 audio, 3 timed text. The id is the index in getTracks(); the
     * size is the estimated byte size of the stream (bitrate times duration), 0 when unknown.
     */
    public static class TrackInfo {
        static final int TYPE_VIDEO = 1;
        static final int TYPE_AUDIO = 2;
        static final int TYPE_TIMED_TEXT = 3;

        private final int mTrackType;
        private final String mId;
        private final String mName;
        private final String mLanguage;
        private final int mBitrate;
        private final int mWidth;
        private final int mHeight;
        private final long mSize;
        private boolean mPlayback = true;
        private String mUri;

        TrackInfo(int trackType, String id, String name, String language, int bitrate, int width,
                int height, long size) {
            mTrackType = trackType;
            mId = id;
            mName = name;
            mLanguage = language;
            mBitrate = bitrate;
            mWidth = width;
            mHeight = height;
            mSize = size;
        }

        public int getTrackType() {
            return mTrackType;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getLanguage() {
            return mLanguage;
        }

        public int getBitrate() {
            return mBitrate;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public long getSize() {
            return mSize;
        }

        public boolean isPlayback() {
            return mPlayback;
        }
    }

    /**
     * A saved download: its storage id, its duration in ms and its expiration time in epoch ms
     * (0 for none).
     */
    public static class StorageInfo {
        public final String mId;
        public final int mDuration;
        public final long mExpirationDate;

        StorageInfo(String id, int duration, long expirationDate) {
            mId = id;
            mDuration = duration;
            mExpirationDate = expirationDate;
        }
    }
}
