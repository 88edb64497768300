/*
 * Singleton that owns the bound HudPlayerService and the current HudContext, opens and closes the
 * HUD, and either releases the player or hands it back. showHUD closes any previous HUD, stores
 * the new context, then binds the service on first use or opens the view at once; after binding,
 * the connection callback opens it. The service reports open and close through OnHUDListener,
 * which feeds a BehaviorSubject that starts as CLOSED. At init it registers for
 * foreground/background switches so an active HUD is made visible when the app goes to background.
 */
package com.talnemex.libhud

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import com.talnemex.libapplication.ApplicationBase
import com.talnemex.libcommonutils.Analytics
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils
import com.talnemex.utils.LogTv
import com.talnemex.utils.lifecycle.ForegroundBackgroundSwitchHandler
import com.talnemex.utils.lifecycle.LastStartedActivityLink
import rx.Observable
import rx.subjects.BehaviorSubject

object HudPlayer : HudPlayerService.OnHUDListener, ForegroundBackgroundSwitchHandler.Callback {
    /**
     * Seeded with CLOSED so a new subscriber gets the current state at once.
     */
    private val hudStateSubject = BehaviorSubject.create(HudState.CLOSED)
    private var hud: HudPlayerService? = null
    private var hudContext: HudContext? = null

    val isHudActive: Boolean
        get() = hud?.isOpened ?: false

    init {
        ForegroundBackgroundSwitchHandler.getInstance().addCallback(this)
    }

    val sourceId: String?
        get() = hudContext?.source?.id

    private fun getHudId(): String? {
        val mediaId = sourceId
        // Returns the id only while the context still holds a player; after capturePlayer it is
        // null.
        return if (mediaId != null && hasHudPlayer) mediaId else null
    }

    val hasHudPlayer: Boolean
        get() = hudContext?.player != null

    val isOpenTimeoutActive: Boolean
        get() = hud?.let { it.isOpened && it.isOpenTimeoutActive } ?: false

    private fun bindHud(context: Context) {
        val appContext = context.applicationContext
        // Binds through the application context so the binding does not depend on an activity;
        // BIND_AUTO_CREATE starts the service if needed.
        appContext.bindService(Intent(appContext, HudPlayerService::class.java), hudConnection, Context.BIND_AUTO_CREATE)
    }

    fun showHUD(newHudContext: HudContext) {
        LogTv.d(this, "showHUD")
        // Release the resource
        closeHudAndReleasePlayer()
        // If the view still reports opened after closing, the new context is dropped and nothing
        // opens.
        if (isHudActive) return
        hudContext = newHudContext
        // When not yet bound, opening waits for onServiceConnected.
        if (hud == null) bindHud(ApplicationBase.getInstance()) else activateHud()
    }

    private val hudConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            try {
                LogTv.d(this, "HUD service connected")
                val binder = service as? HudPlayerService.HUDBinder
                // A binder of another type throws here; the catch below swallows it, so hud stays
                // null and nothing opens.
                val hudService = binder?.service ?: error("null cannot be cast to non-null type com.talnemex.libhud.HudPlayerService")
                hudService.setListener(this@HudPlayer)
                hud = hudService
                activateHud()
            } catch (t: Throwable) {
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            LogTv.d(this, "onServiceDisconnected")
            // Clearing hud makes the next showHUD bind again.
            hud = null
        }

    }

    fun activateHud() {
        hudContext?.let { context ->
            try {
                // A failure to open is only logged; analytics and minimizing still run.
                hud?.openView(context)
            } catch (e: Throwable) {
                LogTv.e(this, e)
            }
            val analyticsId = sourceId
            Analytics.sendAction("Player", "Show HUD", analyticsId, 0)
            if (context.needMinimizeApplicationOnHudStart) {
                LastStartedActivityLink.getActivity()?.let {
                    it.startActivity(
                        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    )
                }
            }
        }
    }

    @Throws(RemoteException::class)
    fun bindSessionToActivityIfNeeded(activity: Activity) {
        // Does nothing while no service is bound or it has no token.
        getSessionToken()?.let {
            MediaControllerCompat.setMediaController(
                activity, MediaControllerCompat(activity, it)
            )
        }
    }

    fun closeHudAndReleasePlayer() {
        LogTv.d(this, "closeHudAndReleasePlayer")
        try {
            hud?.closeView()
        } catch (t: Throwable) {
        }
        // capturePlayer empties the context so the player is released once; hudContext itself
        // stays set.
        PlayerUtils.releasePlayerInstance(hudContext?.capturePlayer())
    }


    /**
     * Closes without the default close argument, then takes the player. Example: HUD plays "a"; id
     * "b" releases the player and returns null, while id null or "a" returns it. The context is
     * cleared in both cases.
     */
    fun closeHudAndCapturePlayer(id: String? = null): TalneMexMediaPlayer? {
        if (isHudActive) {
            try {
                hud?.closeView(false)
            } catch (t: Throwable) {
            }
        }
        hudContext?.let { hCtx ->
            val hudId = getHudId()
            var player = hCtx.capturePlayer()
            if (id != null && id != hudId) {
                // Если передан id не соответствующий текущему проигрываемому в HUD то освобождаем ресурсы
                PlayerUtils.releasePlayerInstance(player)
                player = null
            }
            hudContext = null
            return player
        }
        return null
    }

    fun getSessionToken(): MediaSessionCompat.Token? = hud?.sessionToken

    override fun onCloseHud(hudContext: HudContext?) {
        // A null context is ignored and no CLOSED state is sent.
        if (hudContext == null) return

        this.hudContext = hudContext
        // Saves only with a known position and duration; for example, position 30000 with duration
        // 0 is not saved.
        if (hudContext.playbackPosition >= 0 && hudContext.vodDuration > 0) {
            PlayerUtils.putPlaybackToStorage(
                hudContext.source.id,
                hudContext.playbackPosition,
                hudContext.vodDuration,
                PlayerUtils.isStorageSource(hud?.streamUrl)
            )
        }
        hudStateSubject.onNext(HudState.CLOSED)
    }

    override fun onOpenHud() {
        hudStateSubject.onNext(HudState.OPENED)
    }

    override fun onBackground() {
        if (isHudActive) {
            // Only acts while the view reports opened.
            hud?.setVisible()
        }
    }

    override fun onForeground(activity: Activity) {
    }

    fun returnToPlayback() {
        hud?.returnToPlayback()
    }

    /**
     * distinctUntilChanged drops repeats, so two closes in a row emit CLOSED once.
     */
    fun observeHudState(): Observable<HudState> = hudStateSubject.asObservable().distinctUntilChanged()

}
