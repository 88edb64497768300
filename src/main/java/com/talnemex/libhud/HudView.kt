/*
 * Builds the HUD window from stacked child views that it measures and lays out itself, and turns
 * their clicks into calls on the HUD service. The controls share one visibility flag and one
 * delayed hide task, so each show, click or toggle restarts the same timer. The video surface is
 * handed to the service once per view, either from the texture callback or at once when the
 * texture is already available. The service drives the rest through this view: it reports the play
 * state, progress, artwork, subtitles and video size, and the window height follows the video
 * aspect.
 */
package com.talnemex.libhud

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.talnemex.libmediaplayercommon.base.player.SurfaceAdapter
import com.talnemex.libmediaplayercommon.base.player.SurfaceAdapterTexture
import com.talnemex.utils.LogTv

/**
 * The window of the HUD player: the video (a TextureView), the artwork shown instead of it for
 * audio, the buffering progress, the subtitles, and controls (play/pause, back to the app, close)
 * that a click shows for a while. The window is added to the window manager when the view is
 * built; moving, scaling and closing by dragging come from BaseView.
 */
class HudView(hud: HudPlayerService, context: Context) : BaseView(hud, context) {

    /**
     * Built with no Looper argument, so it runs hideControls on the thread that builds the view.
     */
    private val controlsHandler = Handler()
    private val textureView = TextureView(context)
    private val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setBackgroundColor(Color.BLACK)
    }
    private val progress = ProgressBar(context)
    private val subtitleView = TextView(context).apply {
        setTextColor(Color.WHITE)
        setShadowLayer(2f, 1f, 1f, Color.BLACK)
        gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
    }
    private val playButton = createButton(android.R.drawable.ic_media_play)
    private val returnButton = createButton(android.R.drawable.ic_menu_revert)
    private val closeButton = createButton(android.R.drawable.ic_menu_close_clear_cancel)

    private var surfaceAdapter: SurfaceAdapter? = null
    private var subtitlesEnabled = true
    private var controlsVisible = false
    private var isPlaying = false

    /**
     * A single Runnable instance, so removeCallbacks can cancel whichever hide is still pending
     * before a new one is posted.
     */
    private val hideControls = Runnable { showControls(false) }

    val isImageVisible: Boolean
        get() = imageView.visibility == View.VISIBLE

    /**
     * The order of addView is the drawing order: the artwork covers the video, and the subtitles,
     * progress and buttons lie above both.
     */
    init {
        setBackgroundColor(Color.BLACK)
        addView(textureView)
        addView(imageView)
        addView(subtitleView)
        addView(progress)
        addView(playButton)
        addView(returnButton)
        addView(closeButton)

        // The toggle uses the state last passed to updatePlayButton, not a query of the player,
        // and restarts the hide timer so the controls stay up for a full period after each click.
        playButton.setOnClickListener {
            if (isPlaying) hud.onVodPause() else hud.onVodPlay()
            restartControlsTimer()
        }
        returnButton.setOnClickListener { hud.returnToPlayback() }
        closeButton.setOnClickListener { hud.closeView() }

        // When windowMng is null, the view is built but never added to a window.
        windowMng?.addView(this, hudLayoutParams)
    }

    /**
     * Buttons start hidden on a half-transparent black background; the literal is a Long in
     * Kotlin, so it needs toInt to become an ARGB colour.
     */
    private fun createButton(icon: Int) = ImageButton(context).apply {
        setImageResource(icon)
        setBackgroundColor(0x80000000.toInt())
        visibility = View.INVISIBLE
    }

    /**
     * Gives the video a surface; the HUD service gets it (onSurfaceCreated) once it exists.
     */
    fun attachSurface() {
        // A second call keeps the first adapter and does not notify the service again.
        if (surfaceAdapter != null) return
        val adapter = SurfaceAdapterTexture(textureView, object : SurfaceAdapterTexture.IPlayerSurfaceTextureCallback {
            override fun surfaceCreated() {
                hud.onSurfaceCreated(surfaceAdapter)
            }

            override fun surfaceChanged(width: Int, height: Int) {
            }

            override fun surfaceDestroyed() {
            }
        })
        surfaceAdapter = adapter
        // The texture may already be there when the view was laid out before.
        if (textureView.isAvailable) hud.onSurfaceCreated(adapter)
    }

    fun setVisible() {
        visibility = View.VISIBLE
    }

    fun showProgress() {
        progress.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progress.visibility = View.INVISIBLE
    }

    fun showImage() {
        imageView.visibility = View.VISIBLE
    }

    fun hideImage() {
        imageView.visibility = View.INVISIBLE
    }

    fun setImageBitmap(bitmap: Bitmap) {
        imageView.setImageBitmap(bitmap)
    }

    /**
     * Turning subtitles off also clears the line on screen; turning them on shows nothing until
     * the next updateSubtitle.
     */
    fun enableSubtitles(enabled: Boolean) {
        subtitlesEnabled = enabled
        if (!enabled) subtitleView.text = null
    }

    fun updateSubtitle(text: String?) {
        // While subtitles are off, incoming text is dropped rather than kept for later.
        subtitleView.text = if (subtitlesEnabled) text else null
    }

    /**
     * @param showControls also shows the controls for a while, so the viewer sees the state
     */
    fun updatePlayButton(isPlaying: Boolean, showControls: Boolean) {
        // Remembered for the play button's click, which sends pause or play based on this value.
        this.isPlaying = isPlaying
        playButton.setImageResource(if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        if (showControls) showControls(true)
    }

    fun showControls(show: Boolean) {
        controlsVisible = show
        val visibility = if (show) View.VISIBLE else View.INVISIBLE
        // The play button appears only for VOD content; return and close appear for any content.
        playButton.visibility = if (show && hud.isVod) View.VISIBLE else View.INVISIBLE
        returnButton.visibility = visibility
        closeButton.visibility = visibility
        // Cancelling before posting means repeated shows extend the timer rather than stacking
        // hides, and hiding also cancels a pending hide.
        controlsHandler.removeCallbacks(hideControls)
        if (show) controlsHandler.postDelayed(hideControls, controlsHidePeriod.toLong())
    }

    /**
     * Extends the visible time without changing which controls are shown.
     */
    private fun restartControlsTimer() {
        controlsHandler.removeCallbacks(hideControls)
        controlsHandler.postDelayed(hideControls, controlsHidePeriod.toLong())
    }

    /**
     * Keeps the window's width and gives it the height of the video's aspect.
     */
    fun onVideoSizeChanged(width: Int, height: Int) {
        // Skips zero sizes and a window width that is not yet a positive pixel count (MATCH_PARENT
        // and WRAP_CONTENT are negative). Example: width 640 and video 1920x1080 give
        // 640*1080/1920 = 360. Multiplying before dividing keeps the integer result exact to the
        // pixel.
        if (width <= 0 || height <= 0 || hudLayoutParams.width <= 0) return
        LogTv.d(this, "video size ", width, "x", height)
        hudLayoutParams.height = hudLayoutParams.width * height / width
        updateLayout()
    }

    /**
     * Reports the window size reached by scaling so the service can follow it.
     */
    override fun onScale() {
        hud.onScale(hudLayoutParams.width, hudLayoutParams.height)
    }

    /**
     * Dragging and scaling are left to super; only a lift that super classed as a click toggles
     * the controls, and super's result is returned unchanged.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val result = super.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP && action == TouchAction.ActionClick) {
            showControls(!controlsVisible)
        }
        return result
    }

    /**
     * Every child is measured to an exact size except the subtitles, which get at most the window
     * height; their measured height is their text height, and onLayout uses it to place them at
     * the bottom.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val height = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        val button = MeasureSpec.makeMeasureSpec(buttonSize(), MeasureSpec.EXACTLY)
        textureView.measure(width, height)
        imageView.measure(width, height)
        subtitleView.measure(width, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST))
        progress.measure(button, button)
        playButton.measure(button, button)
        returnButton.measure(button, button)
        closeButton.measure(button, button)
    }

    /**
     * Video and artwork fill the window, the progress sits in the centre, play sits bottom centre,
     * return top left and close top right. Example: 400x225 with buttons of 48 puts the progress
     * at (176, 88)-(224, 136).
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        val size = buttonSize()
        textureView.layout(0, 0, width, height)
        imageView.layout(0, 0, width, height)
        subtitleView.layout(0, height - subtitleView.measuredHeight, width, height)
        progress.layout((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2)
        playButton.layout((width - size) / 2, height - size, (width + size) / 2, height)
        returnButton.layout(0, 0, size, size)
        closeButton.layout(width - size, 0, width, size)
        // The zoom icon and the fade of the closing drag go on top.
        super.onLayout(changed, left, top, right, bottom)
    }

    /**
     * Integer arithmetic, multiplied before divided; for example, density 480, buttonsHeight 32
     * and densityBase 160 give 96.
     */
    private fun buttonSize() = density * buttonsHeight / densityBase
}
