/*
 * Runs a floating heads-up player: openView builds a HudView, takes over the player from the
 * HudContext or creates a new one, wires the player callbacks and a MediaSessionWrapper, and posts
 * a foreground media notification. closeView undoes this and either releases the player or hands
 * it back through the HudContext. The HudContext is the shared state between calls: it supplies
 * the source, metadata, an optional existing player and the return intent, and it is cleared on
 * close. Player events come back through the listener fields and turn into HudView and
 * notification updates. Notification buttons re-enter the service through onStartCommand.
 */
package com.talnemex.libhud

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import android.view.View

import androidx.annotation.RequiresApi

import com.talnemex.libapplication.ApplicationBase
import com.talnemex.libcommonutils.Analytics
import com.talnemex.libcommonutils.ThreadUtils
import com.talnemex.libmediaplayercommon.MediaPlayerCreationHelper
import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer
import com.talnemex.libmediaplayercommon.base.player.PlayerTrackInfo
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer
import com.talnemex.libmediaplayercommon.base.player.StreamSource
import com.talnemex.libmediaplayercommon.base.player.SurfaceAdapter
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerPreferencesHelper
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils
import com.talnemex.libmediaplayercommon.base.states.AbstractMediaPlayerEventsListener
import com.talnemex.utils.LogTv
import com.talnemex.widgets.BaseImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * Bound service: clients get the instance through HUDBinder and drive it with openView and
 * closeView.
 */
class HudPlayerService : Service() {

    private val binder = HUDBinder()

    private var hudContext: HudContext? = null
    private var hudListener: OnHUDListener? = null

    private var hudView: HudView? = null

    /**
     * Cached track list, refreshed by updateBandwidth and filled on demand by a bandwidth info
     * event; the screen-off receiver also reads it.
     */
    private var trackInfo: Array<PlayerTrackInfo>? = null

    private var player: TalneMexMediaPlayer? =  null
    /**
     * When true, returnToPlayback keeps the player for the parent app instead of releasing it. It
     * is set on the first rendered frame, on an audio-only track, or when a paused player is taken
     * over, and createPlayer resets it.
     */
    private var isReusePlayerEnabled = false

    private var mediaSessionWrapper: MediaSessionWrapper? = null

    /**
     * Time in milliseconds of the last open, used by the open timeout and by the timing sent to
     * analytics on close.
     */
    private var openTime = 0L
    private var opened = false
    /**
     * Set on the first info event while opened and never reset here, so from then on percent-based
     * buffering updates no longer drive the progress indicator.
     */
    private var ignoreBufferingUpdate = false
    /**
     * Large notification icon and session artwork; it starts as the decoded notification drawable
     * and is replaced by the loaded image.
     */
    private var stubImage: Bitmap? = null

    /**
     * True for the first 250 ms after opening; for example, opened at t=1000, it is true at t=1200
     * and false at t=1250.
     */
    val isOpenTimeoutActive: Boolean
        get() = System.currentTimeMillis() - openTime < openTimeoutMs

    /**
     * Counts as VOD only when the context reports a positive duration; a missing context or a
     * duration of 0 means live.
     */
    internal val isVod: Boolean
        get() = ((hudContext?.vodDuration ?: 0) > 0)

    val sessionToken: MediaSessionCompat.Token?
        get() = mediaSessionWrapper?.mediaSession?.sessionToken

    val streamUrl: String?
        get() = hudContext?.source?.uri

    /**
     * Returns -1 when there is no player, otherwise the context's duration, or 0 when there is no
     * context.
     */
    internal val vodDuration: Int
        get() = when {
            player == null -> -1
            else -> hudContext?.vodDuration ?: 0
        }

    /**
     * Any exception from the player while reading the position is swallowed and reported as -1,
     * the same value used when there is no player.
     */
    internal val currentPosition: Int
        get() = player?.let {
            try {
                it.currentPosition
            } catch (ignored: Throwable) {
                -1
            }
        } ?: -1

    /**
     * Listeners are kept as fields so the same instances can be detached in removeEventListeners;
     * each one only forwards to a private handler.
     */
    private val onVideoSizeChangedListener = IMediaPlayer.OnVideoSizeChangedListener { _, width, height -> onVideoSizeChanged(width, height) }
    private val onPreparedListener = IMediaPlayer.OnPreparedListener { onPrepared() }
    private val onInfoListener = IMediaPlayer.OnInfoListener { _, what, extra -> onInfo(what, extra) }
    private val onBufferingUpdateListener = IMediaPlayer.OnBufferingUpdateListener { _, percent -> onBufferingUpdate(percent) }
    private val onTimedTextListener = IMediaPlayer.OnTimedTextListener { _, text -> onTimedText(text) }
    /**
     * Start and pause refresh the notification and the play button; stop drops foreground state
     * and removes the notification.
     */
    private val onStatusListener = object : AbstractMediaPlayerEventsListener() {
        override fun onPause() {
            onPlaybackStatusChange(false)
        }

        override fun onStart() {
            onPlaybackStatusChange(true)
        }

        override fun onStop() {
            stopForegroundSafe()
        }
    }

    /**
     * A null bitmap is ignored and failures are only logged.
     */
    private val imageTarget = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
            bitmap?.let { onImageLoaded(it) }
        }

        override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
            LogTv.e(this, e)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

        }
    }

    /**
     * When the screen turns off, the HUD closes unless the selected track is audio, so audio
     * playback continues.
     */
    private val screenOffHandler = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!PlayerUtils.isAudioSelected(trackInfo)) {
                closeView()
            }
        }
    }

    interface OnHUDListener {
        fun onOpenHud()
        fun onCloseHud(hudContext: HudContext?)
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * The receiver registered here is unregistered in onDestroy, so the two must stay paired.
     */
    override fun onCreate() {
        super.onCreate()
        opened = false

        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        registerReceiver(screenOffHandler, filter)
    }

    /**
     * The listener is cleared first, so the closeView below does not report onCloseHud to it.
     */
    override fun onDestroy() {
        hudListener = null
        unregisterReceiver(screenOffHandler)
        closeView()
    }

    @Suppress("UNUSED_PARAMETER")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification buttons land here: pause toggles between pausing and resuming based on the
        // current state, and close shuts the HUD.
        when (intent?.action) {
            actionPause -> player?.run {
                if (isPlaying) onVodPause()
                else onVodPlay()
            }
            actionClose -> closeView()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    fun setListener(hudListener: OnHUDListener) {
        this.hudListener = hudListener
    }

    /**
     * With no context it counts as invisible; otherwise it is visible unless the context is
     * without GUI.
     */
    internal val isVisible: Boolean
        get() = if (hudContext != null) !hudContext!!.isWithoutGUI() else false

    /**
     * Receives the view's surface, or null in GUI-less mode from initPlayer. A newly created
     * player (not the one from the context) is given the source, prepared asynchronously and
     * limited by the stored bandwidth preferences. A reused player only gets the new surface and a
     * track refresh. Errors are printed and swallowed.
     */
    internal fun onSurfaceCreated(surfaceAdapter: SurfaceAdapter?) {
        val player = this.player ?: return
        try {
            surfaceAdapter?.setToPlayer(player)

            if (player != hudContext?.player) {
                hudContext?.let {
                    this.player?.run {
                        setDataSource(it.source)
                        prepareAsync()
                        selectBandwidth(PlayerPreferencesHelper.bandwidthValue, PlayerPreferencesHelper.bandwidthLimit)
                    }
                }
            } else {
                this.player?.onSurfaceChanged()
                updateBandwidth()
            }
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
        }
    }

    /**
     * The context must be set before the private openView, which reads it to choose the player and
     * the visibility.
     */
    fun openView(hudContext: HudContext) {
        this.hudContext = hudContext
        openView()
    }

    internal val isOpened: Boolean
        get() = opened

    internal val isPlaying: Boolean
        get() {
            val player = this.player
            return player != null && player.isPrepared && player.isPlaying
        }

    /**
     * The surface size is passed on only while playing.
     */
    internal fun onScale(width: Int, height: Int) {
        player?.takeIf { isPlaying }?.setSurfaceSize(width, height)
    }

    /**
     * Closes without launching the return intent and releases the player unless told otherwise.
     */
    internal fun closeView(needReleasePlayer: Boolean = true) {
        closeView(false, needReleasePlayer)
    }

    internal val uiMode: HudContext.HudUiMode?
        get() {
            return hudContext?.getUiMode()
        }

    /**
     * Closes and launches the context's return intent, keeping the player for reuse when
     * isReusePlayerEnabled is true.
     */
    internal fun returnToPlayback() {
        closeView(true, !isReusePlayerEnabled)
    }

    internal fun onVodPlay() {
        player?.resumeAsync()
    }

    internal fun onVodPause() {
        player?.pauseAsync()
    }

    fun setVisible() {
        hudView?.setVisible()
    }

    /**
     * Calling this while already opened does nothing. If building the HudView fails, the error is
     * rethrown only when the HUD should be visible; in GUI-less mode playback goes on without a
     * view. The view must exist before createPlayer, which updates it and attaches its surface.
     */
    private fun openView() {
        Log.i(channelId, "[np] open HUD view")
        if (opened) return

        try {
            val view = HudView(this, applicationContext)
            view.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
            view.hideProgress()
            view.hideImage()
            view.updateSubtitle(null)
            view.showControls(false)
            hudView = view
        } catch (ignored: Throwable) {
            if (isVisible) throw ignored
        }

        opened = true

        // opened is already true here, so callbacks fired during player setup are not dropped by
        // their opened checks.
        createPlayer()

        openTime = System.currentTimeMillis()
        stubImage = BitmapFactory.decodeResource(resources, R.drawable.hud_notification_icon)

        // On O and later the channel must exist before posting; any error is ignored.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nc = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(nc)
            }
        }
        // First post is without the large icon; onImageLoaded posts it again with the artwork.
        showNotification(isPlaying, false)

        hudContext?.imageUri?.let { BaseImageView.getPicasso(applicationContext).load(it).into(imageTarget) }
        hudView?.updateLayout()
        hudListener?.onOpenHud()
    }

    /**
     * The teardown runs once per open, but the view is closed and dropped even when already
     * closed. The order matters: the position is saved and the player released while hudContext
     * still exists, the listener receives the context before it is cleared, and the return intent
     * is read from it last.
     */
    private fun closeView(returnToParentApplication: Boolean, needReleasePlayer: Boolean) {
        if (opened) {
            Log.i(channelId, "[np] close HUD view")
            opened = false

            player?.takeIf{ isPlaying }?.setSurfaceSize(0, 0)
            releasePlayer(needReleasePlayer)
            hudListener?.onCloseHud(hudContext)
            hudView?.visibility = View.INVISIBLE
            // Duration is sent in whole seconds; for example, 90500 ms open gives 90.
            Analytics.sendTiming("Playback", (System.currentTimeMillis() - openTime) / 1000, "HUD", "")

            stopForegroundSafe()

            hudContext?.getReturnIntent()
                    ?.takeIf { returnToParentApplication }
                    ?.let {
                        runCatching {
                        // The flag is needed because the activity is started from the application
                        // context and not from an activity.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ApplicationBase.getInstance().startActivity(it)
                    } }

            hudContext = null
        }

        hudView?.onClose()
        hudView = null
    }

    /**
     * Finds the track whose bitrate equals the reported bandwidth; an unknown bitrate changes
     * nothing. An audio track shows the artwork and marks the player reusable, while a video track
     * hides the artwork only while playing.
     */
    private fun handleNewBandwidth(bandwidth: Int) {
        trackInfo?.find { it.bitrate == bandwidth }?.apply {
            if (isAudio) {
                isReusePlayerEnabled = true
                hudView?.showImage()
            } else if (this@HudPlayerService.isPlaying) {
                hudView?.hideImage()
            }
        }
    }

    /**
     * Without a player in the context, a new one is created and prepared later in
     * onSurfaceCreated. A player from the context is taken over and prepared for a surface change,
     * and the artwork is shown if it is paused.
     */
    private fun createPlayer() {
        isReusePlayerEnabled = false

        val player = hudContext?.player
        if (player == null) {
            this.player = MediaPlayerCreationHelper.createMediaPlayer()
        } else {
            this.player = player
            Log.i(channelId, "[np] reuse player ")
            player.onSurfaceChangePrepare()
            updateBandwidth()
            hudView?.updatePlayButton(isPlaying, true)
            if (!isPlaying) {
                isReusePlayerEnabled = true
                hudView?.showImage()
            }
        }

        initPlayer()
    }

    /**
     * Listeners and the media session are set up before the surface step because onSurfaceCreated
     * may start preparation, whose callbacks they handle.
     */
    private fun initPlayer() {
        player?.setLooping(false)

        setPlayerListeners()

        player?.let {
            mediaSessionWrapper = MediaSessionWrapper(player = it) {
                content, source -> switchToContent(content, source)
            }
            setMetadata()
            setExtras()
            setRelatedContent()
        }

        // GUI-less mode has no view surface, so the setup runs at once with null; otherwise it
        // waits for the view's surface.
        if (!isVisible) {
            onSurfaceCreated(null)
        } else {
            hudView?.attachSurface()
        }
    }

    /**
     * Saves the position into the context (-1 for live); errors while saving are ignored. The
     * player is destroyed when the player type is 1 or lower or when release is requested;
     * otherwise it is parked in the context for reuse. In both cases the listeners are detached
     * and the field is cleared.
     */
    private fun releasePlayer(needReleasePlayer: Boolean) {
        if (player == null) return

        kotlin.runCatching {
            hudContext?.let {
                it.setPlaybackPosition(if (isVod) currentPosition else -1)
            }
        }

        if (PlayerUtils.getPlayerType() <= 1 || needReleasePlayer) {
            hudContext?.setPlayer(null)
            PlayerUtils.releasePlayerInstance(player)
        } else {
            hudContext?.setPlayer(player)
            player?.onSurfaceChangePrepare()
        }

        mediaSessionWrapper?.release()
        mediaSessionWrapper = null

        removeEventListeners()
        player = null
    }

    /**
     * Called by the media session when other content is chosen. closeView clears hudContext, so
     * the context is captured first, then updated with the new metadata, extras and source, and
     * the view is reopened with a fresh player.
     */
    private fun switchToContent(content: HudPlayableContent, streamSource: StreamSource) {
        ThreadUtils.runOnUiThread {
            val context = hudContext
            closeView(true)

            hudContext = context?.apply {
                setMetadata(content.metadata)
                setExtras(content.extras ?: Bundle())
                setStreamSource(streamSource)
            }
            openView()
        }
    }

    private fun showNotification(isPlaying: Boolean, withImage: Boolean) {
        hudContext?.run { showNotification(isPlaying, title, subtitle, getReturnIntent(), withImage) }
    }

    /**
     * Builds and posts the foreground notification again on every call; failures are swallowed.
     * The compact view shows actions 0 and 1, which are the play/pause and close actions in the
     * order addNotificationActions adds them.
     */
    private fun showNotification(isPlaying: Boolean, title: String?, subtitle: String?, intent: Intent?, withImage: Boolean = true) {
        kotlin.runCatching {
            with(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { Notification.Builder(this, channelId) } else { Notification.Builder(this) }) {
                setContentTitle(title)
                setSmallIcon(R.drawable.hud_notification_icon)
                if (withImage) setLargeIcon(stubImage)
                setPriority(Notification.PRIORITY_MAX)
                setSubText(subtitle)

                intent?.let {
                    setContentIntent(PendingIntent.getActivity(this@HudPlayerService, 0, it, 0))
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    addNotificationActions(this, isPlaying)
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setVisibility(Notification.VISIBILITY_PUBLIC)

                    val mStyle = Notification.MediaStyle().setShowActionsInCompactView(0, 1)
                    mediaSessionWrapper?.setSessionToken(mStyle)
                    setStyle(mStyle)
                }

                startForeground(notificationId, build())
            }
        }
    }

    private fun stopForegroundSafe() {
        kotlin.runCatching {
            LogTv.d(this@HudPlayerService, "stopForeground")
            stopForeground(true)
        }
    }

    /**
     * Both PendingIntents use request code 0 but have different actions, so they stay distinct.
     * The first button always sends actionPause, and only its icon and label follow the current
     * state.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    internal fun addNotificationActions(bilder: Notification.Builder, isPlaying: Boolean) {
        var intent = Intent(this, HudPlayerService::class.java)
        intent.action = actionPause
        val pauseIntent = PendingIntent.getService(this, 0, intent, 0)

        bilder.addAction(if (isPlaying) Notification.Action(android.R.drawable.ic_media_pause, getString(R.string.cast_pause), pauseIntent) else Notification.Action(android.R.drawable.ic_media_play, getString(R.string.cast_play), pauseIntent))

        intent = Intent(this, HudPlayerService::class.java)
        intent.action = actionClose
        val closeIntent = PendingIntent.getService(this, 0, intent, 0)

        bilder.addAction(Notification.Action(android.R.drawable.ic_delete, getString(R.string.close), closeIntent))
    }

    /**
     * Refreshes the track cache. An active audio track turns subtitles on only when its language
     * is "eng", and each active video track's bitrate goes through handleNewBandwidth.
     */
    private fun updateBandwidth() {
        trackInfo = player?.tracks
        trackInfo?.let { trackInfo ->
            trackInfo.filter { it.isAudioTrack && it.isPlayback }
                .forEach {
                    hudView?.enableSubtitles(it.language == "eng")
                }
            trackInfo.filter { it.isVideoTrack && it.isPlayback }
                .forEach {
                    handleNewBandwidth(it.bitrate)
                }
        }
    }

    /**
     * A percentage of 100 or more hides the progress indicator; anything lower shows it.
     */
    private fun onBufferingUpdate(percent: Int) {
        if (!opened || ignoreBufferingUpdate) return

        if (percent >= 100) hudView?.hideProgress()
        else hudView?.showProgress()
    }

    /**
     * Ignored after close. Updates the session artwork and posts the notification again with the
     * image; the view shows the image only if it was already marked visible.
     */
    private fun onImageLoaded(bm: Bitmap) {
        if (!opened) return

        stubImage = bm
        setMetadata()
        showNotification(isPlaying, true)
        hudView?.setImageBitmap(bm)
        hudView?.takeIf { it.isImageVisible }?.showImage()
    }

    /**
     * Returns true for every event while opened, handled or not, and false after close.
     */
    private fun onInfo(what: Int, extra: Int): Boolean {
        if (!opened) return false

        ignoreBufferingUpdate = true

        when (what) {
            TalneMexMediaPlayer.MEDIA_INFO_BUFFERING_START -> hudView?.showProgress()
            TalneMexMediaPlayer.MEDIA_INFO_BUFFERING_END -> hudView?.hideProgress()
            TalneMexMediaPlayer.MEDIA_INFO_BANDWIDTH_PLAYBACK -> {

                if (trackInfo == null) {
                    trackInfo = player?.tracks
                }

                handleNewBandwidth(extra)
            }
            TalneMexMediaPlayer.MEDIA_INFO_FIRST_FRAME_RENDERED -> {
                Log.d(channelId, "[np] MEDIA_INFO_FIRST_FRAME_RENDERED")
                isReusePlayerEnabled = true
            }
            // An extra of 0 or more shows progress; a negative extra hides it.
            TalneMexMediaPlayer.MEDIA_INFO_BUFFERING -> if (extra >= 0) hudView?.showProgress() else hudView?.hideProgress()
        }
        return true
    }

    private fun onPlaybackStatusChange(value: Boolean) {
        showNotification(value, false)
        hudView?.updatePlayButton(value, false)
    }

    /**
     * Starts playback right after preparation, then refreshes the notification, tracks and
     * metadata now that the player reports a duration.
     */
    private fun onPrepared() {
        if (!opened) return

        hudView?.hideProgress()
        player?.resumeAsync()
        showNotification(true, false)
        updateBandwidth()
        setMetadata()
    }

    private fun onTimedText(text: String) {
        hudView?.updateSubtitle(text)
    }

    private fun onVideoSizeChanged(width: Int, height: Int) {
        hudView?.onVideoSizeChanged(width, height)
    }

    private fun setPlayerListeners() {
        player?.run {
            setOnVideoSizeChangedListener(onVideoSizeChangedListener)
            setOnPreparedListener(onPreparedListener)
            setOnBufferingUpdateListener(onBufferingUpdateListener)
            setOnInfoListener(onInfoListener)
            setOnTimedTextListener(onTimedTextListener)
            addMediaPlayerEventsListener(onStatusListener)
        }

        // The context's own event listeners are attached too, and removeEventListeners detaches
        // them the same way.
        hudContext?.getEventsListeners()?.forEach { player?.addMediaPlayerEventsListener(it) }
    }

    private fun removeEventListeners() {
        player?.run{
            setOnVideoSizeChangedListener(null)
            setOnPreparedListener(null)
            setOnBufferingUpdateListener(null)
            setOnInfoListener(null)
            setOnTimedTextListener(null)
            removeMediaPlayerEventsListener(onStatusListener)
        }
        hudContext?.getEventsListeners()?.forEach { player?.removeMediaPlayerEventsListener(it) }
    }

    /**
     * Track number and count default to 1 when the context has none.
     */
    private fun setMetadata() {
        hudContext?.let{ context: HudContext ->
            mediaSessionWrapper?.setMetadata(
                mediaId = context.mediaId,
                title = context.title,
                subtitle = context.subtitle,
                stubImage = stubImage,
                duration = getDuration().toLong(),
                author = context.author,
                trackNumber = context.trackNumber ?: 1,
                trackCount = context.numberTracks ?: 1
            )
        }
    }

    private fun setExtras() {
        hudContext?.getExtras()?.let{
            mediaSessionWrapper?.setExtras(it)
        }
    }

    private fun setRelatedContent() {
        hudContext?.relatedContent?.let {
            mediaSessionWrapper?.setRelatedContent(it)
        }
    }

    /**
     * Uses the player's duration when positive, otherwise the context's vodDuration, otherwise 0;
     * for example, a player reporting 0 with a context of 3600 gives 3600.
     */
    private fun getDuration(): Int {
        return (player?.duration ?: 0).takeIf { it > 0 } ?: hudContext?.vodDuration ?: 0
    }

    inner class HUDBinder : Binder() {
        val service: HudPlayerService
            get() = this@HudPlayerService
    }

    companion object {
        private const val notificationId = 1
        private const val channelName = "hud channel"
        private const val channelId = "hud_channel"

        const val actionPause = "action_pause"
        const val actionClose = "action_close"
        const val actionPauseId = 0
        const val actionCloseId = 1

        private const val openTimeoutMs = 250
    }
}
