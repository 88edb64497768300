/*
 * A floating overlay panel hosted by the window manager that the user can drag, long-press into a
 * resize mode, pinch to resize, or drag off the bottom edge to dismiss. Construction reads the
 * status-bar height, display metrics, the saved width and the last position into hudLayoutParams.
 * Touch events go through onTouchEvent to the down, move and up handlers, which share the gesture
 * state (action, posStart, sizeStart, distanceStart), edit hudLayoutParams and push them through
 * updateLayout. Dismissal and layout failures end in hud.closeView, and the companion keeps the
 * position and status-bar height across instances.
 */
package com.talnemex.libhud

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.talnemex.libapplication.ApplicationBase
import com.talnemex.libcommonutils.PreferenceUtil
import com.talnemex.libhud.HUDBase.BackView
import com.talnemex.utils.LogTv

open class BaseView(protected val hud: HudPlayerService, context: Context) : ViewGroup(context) {
    /**
     * Gesture state: it is set to Click on the primary down, becomes Move after a drag of more
     * than 1 px, Scale when a second pointer goes down, and Close while the dismiss animation
     * runs.
     */
    enum class TouchAction {
        ActionClick,
        ActionMove,
        ActionScale,
        ActionClose
    }

    /**
     * The single set of window parameters that every handler edits; x and y are offsets from the
     * corner chosen by the gravity set in init.
     */
    protected val hudLayoutParams = WindowManager.LayoutParams()

    private lateinit var viewHandler: Handler

    private var displayMetrics = DisplayMetrics()

    /**
     * Display density in fixed point, for example 2.0 gives 200; dp sizes are converted as density
     * * dp / densityBase.
     */
    protected var density: Int = 0

    private var animationStartPos: Int = 0
    private var animationStartTime: Long = 0
    private var actionDownTime: Long = 0
    protected var windowMng: WindowManager? = null

    /**
     * Screen location recorded on the first layout pass; position subtracts it.
     */
    private var initialPosition: IntArray? = null
    private var scaleMode: Boolean = false
    private var touchStartX: Float = 0.toFloat()
    private var touchStartY: Float = 0.toFloat()
    private var posStart = Point()
    private var sizeStart = Point()
    private var distanceStart: Float = 0.toFloat()
    private var scaleView: View? = null
    private lateinit var fadeView: BackView
    protected var action = TouchAction.ActionClick
    /**
     * get window position of the callout and adjust it for the difference
     * between local view coordinates and actual window coordinates
     *
     * @return screen position
     */
    protected val position: Point
        get() {
            val result = Point()
            val location = IntArray(2)
            this.getLocationOnScreen(location)
            // Before the first layout initialPosition is still null, so the result stays (0, 0).
            if (initialPosition != null) {
                result.x = location[0] - initialPosition!![0]
                result.y = location[1] - initialPosition!![1]
            }
            return result
        }

    /**
     * Posted 1500 ms after a primary down. Scale mode starts only if the finger has not moved
     * (action is still Click); handleActionUp removes this callback, so a short press never
     * reaches it.
     */
    private val scaleTimer = Runnable {
        if (action == TouchAction.ActionClick) {
            scaleMode = true
            scaleView?.visibility = View.VISIBLE
            this@BaseView.addView(scaleView)
            this@BaseView.requestLayout()
            invalidate()
        }
    }

    /**
     * Each tick moves y linearly from animationStartPos toward heightPixels and reposts itself
     * every animationPeriod. For example, a start of 600, a height of 1000 and 500 ms elapsed give
     * y = 600 + 400 * 500 / 1000 = 800. Once animationDuration has passed, it clears the fade and
     * closes the HUD.
     */
    private val closeAnimation: Runnable = object : Runnable { override fun run() {
        val elapsed = System.currentTimeMillis() - animationStartTime
        if (elapsed < animationDuration) {
            hudLayoutParams.y = (animationStartPos + (displayMetrics.heightPixels - animationStartPos) * elapsed / animationDuration).toInt()
            updateLayout()
            viewHandler.postDelayed(this, animationPeriod)
        } else {
            setAlpha(fadeView, 0f)
            hud.closeView()
        }
    } }

    init {
        run {
            // The height is looked up once and cached in the companion; if the resource is missing
            // it stays 0 and is looked up again by the next instance.
            if (statusBarHeight == 0) {
                val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
                BaseView.statusBarHeight = if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
            }
            windowMng = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            updateDisplayMetrics()
            // Swaps the values so that widthPixels holds the longer side, and the sizes below are
            // computed as if in landscape.
            if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
                val w = displayMetrics.widthPixels
                displayMetrics.widthPixels = displayMetrics.heightPixels
                displayMetrics.heightPixels = w
            }
        }

        run {
            // Width comes from the saved preference or else display width / widthRatio, and height
            // keeps the display aspect. For example, 1920x1080 with a ratio of 4 gives 480 and
            // then 1080 * 480 / 1920 = 270.
            hudLayoutParams.width = PreferenceUtil.getInt(viewWidthPreferenceTag, displayMetrics.widthPixels / widthRatio)
            hudLayoutParams.height = displayMetrics.heightPixels * hudLayoutParams.width / displayMetrics.widthPixels
            hudLayoutParams.x = lastXPosition
            hudLayoutParams.y = lastYPosition
            // TYPE_APPLICATION_OVERLAY is required from API 26 on; older releases use
            // TYPE_SYSTEM_ALERT.
            hudLayoutParams.type = if (Build.VERSION.SDK_INT < 26) WindowManager.LayoutParams.TYPE_SYSTEM_ALERT else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            // Not focusable and not touch-modal, so touches outside the panel reach the windows
            // below it; no-limits lets y go above the top edge down to -statusBarHeight.
            hudLayoutParams.flags = (WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
            hudLayoutParams.format = PixelFormat.TRANSLUCENT
            // On the first instance lastXPosition is -1, so this clamps x to 0.
            normalisePosition()
            val hudGravity = (if (gravityBottom) Gravity.BOTTOM else Gravity.TOP) or if (gravityEnd) Gravity.END else Gravity.START
            hudLayoutParams.gravity = hudGravity
            hudLayoutParams.setTitle("HUD")
            // The default padding is stored only after x and y were already assigned, so it takes
            // effect for later instances.
            if (lastXPosition < 0) {
                lastXPosition = displayMetrics.widthPixels / paddingRatio
                lastYPosition = lastXPosition
            }
        }

        run {
            scaleView = View(context)
            scaleView?.setBackgroundResource(android.R.drawable.ic_menu_zoom)
            // A black layer covering the panel; it stays transparent until the panel is dragged
            // past the bottom edge.
            fadeView = BackView(context, 0xFF000000.toInt())
            setAlpha(fadeView, 0f)

            viewHandler = Handler()
            // The fade layer is added on a later handler turn rather than directly in the
            // constructor.
            viewHandler.post { this@BaseView.addView(fadeView) }
        }
    }

    /**
     * Detaches the panel window; any failure, such as the view not being attached, is ignored.
     */
    fun onClose() {
        try {
            windowMng?.removeView(this)
        } catch (e: Throwable) {
            //nothing
        }

    }

    /**
     * Metrics are refreshed on every pass. The zoom icon is 55 dp and centred: density 200 gives
     * 110 px, and a 480x270 panel gives offsets (185, 80). The fade layer fills the whole panel.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        updateDisplayMetrics()
        if (initialPosition == null) {
            val location = IntArray(2)
            this@BaseView.getLocationOnScreen(location)
            initialPosition = location
        }
        val scaleViewDim = density * 55 / densityBase
        val scaleViewPaddingX = (right - left - scaleViewDim) / 2
        val scaleViewPaddingY = (bottom - top - scaleViewDim) / 2
        scaleView?.layout(scaleViewPaddingX, scaleViewPaddingY, scaleViewPaddingX + scaleViewDim, scaleViewPaddingY + scaleViewDim)
        fadeView.layout(0, 0, right - left, bottom - top)
    }

    /**
     * More than two pointers are handed to the superclass. The pointer index is taken from the
     * action bits and is 0 for the primary down. Returning true keeps the rest of the gesture
     * coming to this view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.pointerCount > 2) return super.onTouchEvent(event)
        val curParams = hudLayoutParams
        val action = event.action
        val actionCode = action and MotionEvent.ACTION_MASK
        val actionPointerIndex = if (Build.VERSION.SDK_INT >= 8) action and MotionEvent.ACTION_POINTER_ID_MASK shr MotionEvent.ACTION_POINTER_ID_SHIFT else 0
        when (actionCode) {
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_DOWN -> handleActionDown(event, actionPointerIndex, curParams)
            MotionEvent.ACTION_MOVE -> handleActionMove(event, curParams)
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> handleActionUp(curParams)
        }
        return true
    }

    /**
     * A primary down resets the gesture: it records the raw touch point, the window position and
     * the size, arms scaleTimer and cancels a running close animation.
     */
    private fun handleActionDown(event: MotionEvent, actionPointerIndex: Int, layoutParams: WindowManager.LayoutParams) {
        LogTv.v(this, "onTouchEvent ACTION_DOWN x:" + event.x + " y: " + event.y + " count:" + event.pointerCount + " pointerIndex: " + actionPointerIndex)
        sizeStart.x = width
        sizeStart.y = height
        if (actionPointerIndex == 0) {
            action = TouchAction.ActionClick
            actionDownTime = System.currentTimeMillis()
            touchStartX = event.rawX.toInt().toFloat()
            touchStartY = event.rawY.toInt().toFloat()
            posStart = Point(layoutParams.x, layoutParams.y)
            scaleMode = false
            // The distance from the touch to the window's x/y origin is the baseline for
            // scale-mode drags, which measure from posStart in the same way.
            distanceStart = Math.sqrt(((touchStartX - posStart.x) * (touchStartX - posStart.x) + (touchStartY - posStart.y) * (touchStartY - posStart.y)).toDouble()).toFloat()
            viewHandler.postDelayed(scaleTimer, 1500)
            viewHandler.removeCallbacks(closeAnimation)
        } else {
            action = TouchAction.ActionScale
            // The second pointer's local coordinates are turned into raw screen coordinates using
            // the primary pointer's local-to-raw offset, so distanceStart is the distance between
            // the two fingers.
            val x2 = event.getX(actionPointerIndex) - (event.x - event.rawX)
            val y2 = event.getY(actionPointerIndex) - (event.y - event.rawY)
            val x = event.rawX - x2
            val y = event.rawY - y2
            distanceStart = Math.sqrt((x * x + y * y).toDouble()).toFloat()
            LogTv.v(this, "onTouchEvent ACTION_DOWN x:" + x2 + " y:" + y2 + " d:" + distanceStart)
        }
    }

    private fun handleActionMove(event: MotionEvent, layoutParams: WindowManager.LayoutParams) {
        when (action) {
            TouchAction.ActionClick, TouchAction.ActionMove -> {
                val xDiff = (event.rawX - touchStartX).toInt()
                val yDiff = (event.rawY - touchStartY).toInt()
                // Movement of more than 1 px on either axis turns a click into a move, which also
                // stops scaleTimer from entering scale mode.
                if (Math.abs(xDiff) > 1 || Math.abs(yDiff) > 1) {
                    action = TouchAction.ActionMove
                }
                if (scaleMode) {
                    // In scale mode the distance from the window origin to the finger drives the
                    // size; the step is skipped while either axis difference is zero.
                    if (xDiff != 0 && yDiff != 0) {
                        val xDist = (event.rawX - posStart.x).toInt()
                        val yDist = (event.rawY - posStart.y).toInt()
                        scale(Math.sqrt((xDist * xDist + yDist * yDist).toDouble()).toFloat())
                    }
                } else {
                    // The drag keeps the start position plus the finger delta, clamped on the
                    // left, top and right but not the bottom, so the panel can hang over the
                    // bottom edge.
                    layoutParams.x = posStart.x + xDiff
                    layoutParams.y = posStart.y + yDiff
                    if (layoutParams.x < 0) layoutParams.x = 0
                    if (layoutParams.y < -statusBarHeight) layoutParams.y = -statusBarHeight
                    if (layoutParams.x + layoutParams.width > displayMetrics.widthPixels) layoutParams.x = displayMetrics.widthPixels - layoutParams.width
                    var alpha = 0f
                    // The fade grows once the overhang passes a tenth of the height. For height
                    // 270 and overhang 162, (162 - 27) / 135 * 2/3 gives about 0.67, and it is
                    // capped at 2/3.
                    if (layoutParams.y + layoutParams.height > displayMetrics.heightPixels) {
                        val delta = layoutParams.y + layoutParams.height - displayMetrics.heightPixels
                        if (delta > layoutParams.height / 10) {
                            alpha = ((delta - layoutParams.height / 10) / (layoutParams.height.toFloat() / 2) * (2f / 3)).toFloat()
                            if (alpha > 2f / 3) alpha = 2f / 3
                        }
                    }
                    setAlpha(fadeView, alpha)

                    updateLayout()
                }
            }
            TouchAction.ActionScale -> {
                // The pinch distance is measured between the primary raw point and pointer 1
                // converted to raw coordinates, as in handleActionDown.
                if (event.pointerCount > 1) {
                    val actionPointerIndex2 = 1
                    val x1 = event.getX(actionPointerIndex2) - (event.x - event.rawX)
                    val y1 = event.getY(actionPointerIndex2) - (event.y - event.rawY)
                    scale(Math.sqrt(((event.rawX - x1) * (event.rawX - x1) + (event.rawY - y1) * (event.rawY - y1)).toDouble()).toFloat())
                }
            }
            else -> {
            }
        }
    }

    /**
     * This runs for cancel, up and pointer-up, so lifting the second finger also ends the gesture.
     * A move shorter than 200 ms counts as a click.
     */
    private fun handleActionUp(layoutParams: WindowManager.LayoutParams) {
        if (action === TouchAction.ActionMove && System.currentTimeMillis() - actionDownTime < ACTION_CLICK_WINDOW)
            action = TouchAction.ActionClick

        if (layoutParams.y + layoutParams.height > displayMetrics.heightPixels) {
            val delta = layoutParams.y + layoutParams.height - displayMetrics.heightPixels
            // Only a real move that leaves more than half the height below the screen starts the
            // dismiss animation. A smaller overhang, or a click, snaps the panel back to the
            // bottom edge and clears the fade.
            if (action === TouchAction.ActionMove && delta > layoutParams.height / 2) {
                animationStartPos = layoutParams.y
                animationStartTime = System.currentTimeMillis()
                viewHandler.post(closeAnimation)
                action = TouchAction.ActionClose
            } else {
                layoutParams.y = displayMetrics.heightPixels - layoutParams.height
                setAlpha(fadeView, 0f)
            }
        }
        // Only a drag updates the position that later instances start from.
        if (action === TouchAction.ActionMove) {
            lastXPosition = layoutParams.x
            lastYPosition = layoutParams.y
        }
        viewHandler.removeCallbacks(scaleTimer)
        scaleView?.visibility = View.INVISIBLE
        this@BaseView.removeView(scaleView)
        updateLayout()
    }

    /**
     * New width = starting width + change in distance, clamped between the display width and 140
     * dp (280 px at density 200). Height keeps the starting aspect, and if it exceeds the display,
     * width is recomputed from height. Example: 480x270 with distances 200 to 300 gives 580x326.
     * Any failure closes the HUD.
     */
    fun scale(distance: Float) {
        try {
            val l = hudLayoutParams
            l.width = sizeStart.x + (distance - distanceStart).toInt()
            if (l.width > displayMetrics.widthPixels)
                l.width = displayMetrics.widthPixels
            else if (l.width < density * hudMinWidth / densityBase)
                l.width = density * hudMinWidth / densityBase
            l.height = l.width * sizeStart.y / sizeStart.x
            if (l.height > displayMetrics.heightPixels) {
                l.height = displayMetrics.heightPixels
                l.width = l.height * sizeStart.x / sizeStart.y
            }
            // Resizing keeps the top-left corner from the start of the gesture and then clamps it
            // back into the display.
            l.x = posStart.x
            l.y = posStart.y
            normalisePosition()

            windowMng?.updateViewLayout(this@BaseView, l)
            onScale()
            PreferenceUtil.setInt(viewWidthPreferenceTag, l.width)
        } catch (ex: Throwable) {
            hud.closeView()
        }

        LogTv.v(this, "onTouchEvent RESIZE d:" + (distance - distanceStart).toInt())
    }

    /**
     * Hook for subclasses; it is called after each successful resize.
     */
    open fun onScale() {}

    /**
     * Sets the view's alpha and ignores any exception.
     */
    fun setAlpha(view: View, alpha: Float) {
        try {
            view.alpha = alpha
        } catch (e: Throwable) {
            //nothing
        }

    }

    /**
     * Clamps all four edges into the display; the top may go up to -statusBarHeight.
     */
    private fun normalisePosition() {
        if (hudLayoutParams.x < 0) hudLayoutParams.x = 0
        if (hudLayoutParams.y < -statusBarHeight) hudLayoutParams.y = -statusBarHeight
        if (hudLayoutParams.x + hudLayoutParams.width > displayMetrics.widthPixels) hudLayoutParams.x = displayMetrics.widthPixels - hudLayoutParams.width
        if (hudLayoutParams.y + hudLayoutParams.height > displayMetrics.heightPixels) hudLayoutParams.y = displayMetrics.heightPixels - hudLayoutParams.height
    }


    /**
     * Later calls, made on each layout pass, overwrite the sizes without the longer-side swap that
     * init does.
     */
    internal fun updateDisplayMetrics() {
        windowMng?.defaultDisplay?.getMetrics(displayMetrics)
        // A non-positive density falls back to densityBase, a factor of 1.
        density = if (!(displayMetrics.density <= 0f)) (displayMetrics.density * densityBase).toInt() else densityBase
        displayMetrics.heightPixels -= statusBarHeight
    }

    /**
     * Pushes hudLayoutParams to the window manager; if that fails, for example because the view is
     * detached, the HUD is closed.
     */
    fun updateLayout() {
        try {
            windowMng?.updateViewLayout(this@BaseView, hudLayoutParams)
            this@BaseView.requestLayout()
            invalidate()
        } catch (ex: Throwable) {
            hud.closeView()
        }

    }

    /**
     * State shared by all instances; init reads configuration from the application singleton's
     * resources.
     */
    companion object {

        private var statusBarHeight: Int = 0

        private const val viewWidthPreferenceTag = "HUD_WIDTH"
        private val gravityBottom: Boolean
        private val gravityEnd: Boolean
        private val widthRatio: Int
        private val paddingRatio: Int

        /**
         * -1 means that no position has been stored yet.
         */
        internal var lastXPosition = -1
        internal var lastYPosition = -1
        internal var progressUpdatePeriod = 400
            private set

        const val controlsHidePeriod = 4000
        /**
         * Milliseconds: the click window, then the close animation's length and tick, which give
         * about ten steps.
         */
        private const val ACTION_CLICK_WINDOW = 200
        private const val animationDuration = 1000
        private const val animationPeriod: Long = 100
        /**
         * Fixed-point scale for density: dp values are multiplied by density and divided by this.
         */
        const val densityBase = 100
        private const val hudMinWidth = 140
        const val buttonsHeight = 48

        init {
            progressUpdatePeriod = 400
            gravityBottom = ApplicationBase.getInstance().resources.getBoolean(R.bool.hud_gravity_align_bottom)
            gravityEnd = ApplicationBase.getInstance().resources.getBoolean(R.bool.hud_gravity_align_end)
            widthRatio = ApplicationBase.getInstance().resources.getInteger(R.integer.hud_width_to_display_width_ratio)
            paddingRatio = ApplicationBase.getInstance().resources.getInteger(R.integer.hud_padding_to_display_width_ratio)
            lastXPosition = -1
            lastYPosition = -1
            progressUpdatePeriod = 400
        }
    }
}
