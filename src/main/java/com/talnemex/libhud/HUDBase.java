/*
 * Runs a background service that owns a floating overlay window drawn over other apps, and lets
 * the user drag, resize and fling that window away by touch. onCreate fetches the window manager
 * and status bar height. openView then builds the window's layout params from the display size, a
 * saved width preference and the last remembered position. HUDViewBase, an inner ViewGroup, edits
 * those same params as touch events arrive and pushes them to the window manager. Dragging the
 * window mostly below the bottom edge starts a one-second slide-out that ends in closeHud.
 */
package com.talnemex.libhud;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libcommonutils.PreferenceUtil;

public class HUDBase extends Service {
    public static final String TAG = "HUD";
    public static final String VIEW_WIDTH_PREF = "HUD_WIDTH";
    /**
     * HUD view width to display width ratio
     */
    private static final int WIDTH_RATIO = ApplicationBase.getInstance().getResources().getInteger(R.integer.hud_width_to_display_width_ratio);
    /**
     * Default HUD position: HUD left position and display left position distance ratio
     */
    private static final int PADDING_RATIO = ApplicationBase.getInstance().getResources().getInteger(R.integer.hud_padding_to_display_width_ratio);
    /* Gravity settings */
    private  static final boolean GRAVITY_BOTTOM = ApplicationBase.getInstance().getResources().getBoolean(R.bool.hud_gravity_align_bottom);
    private static final boolean GRAVITY_END = ApplicationBase.getInstance().getResources().getBoolean(R.bool.hud_gravity_align_end);
    protected static final int DENSITY_BASE = 100;
    protected static final int BUTTONS_HEIGHT = 48;
    /**
     * Lets in-process clients that bind to the service reach the running instance directly through
     * getService.
     */
    public class LocalBinder extends Binder {
        public HUDBase getService() {
            return HUDBase.this;
        }
    }
    public void openView() {
        openView(false);
    }
    /**
     * Prepares the HUD window layout params
     * @param maximize flag is set if HUD should fill the display
     */
    public void openView(boolean maximize) {
        // Only one view is kept at a time, so any earlier one is removed first; this method builds
        // mLayoutParams only and adds no view to mWindowMng.
        if(mHUDView != null) {
            closeView();
        }

        // The first metrics read is forced to landscape by swapping sides, so width is always the
        // longer side when sizing.
        updateDisplayMetrics();
        int widthPixels = mDspMetrics.widthPixels;
        int heightPixels = mDspMetrics.heightPixels;
        if (widthPixels < heightPixels) {
            mDspMetrics.widthPixels = heightPixels;
            mDspMetrics.heightPixels = widthPixels;
        }

        // With a 1920x1080 landscape display and a ratio of 3, the default width is 640 and the
        // height 1080*640/1920 = 360, keeping the display's aspect ratio; a saved HUD_WIDTH value
        // replaces the default width.
        int width = maximize ? mDspMetrics.widthPixels  : PreferenceUtil.getInt(VIEW_WIDTH_PREF, mDspMetrics.widthPixels / WIDTH_RATIO);
        int height = maximize ? mDspMetrics.heightPixels  : mDspMetrics.heightPixels * width / mDspMetrics.widthPixels;

        // Re-reads the real, unswapped metrics so that the clamping below uses the display as it
        // is now.
        updateDisplayMetrics();

        int type;
        // Overlay windows need TYPE_SYSTEM_ALERT before API 26 and TYPE_APPLICATION_OVERLAY from
        // then on.
        if (Build.VERSION.SDK_INT < 26) type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        else type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // A negative value means no position has been saved yet, so x and y both start at the same
        // padding taken from the display width.
        if (mLastPosX < 0) {
            mLastPosX = mLastPosY = mDspMetrics.widthPixels/PADDING_RATIO;
        }
        // Not focusable and not touch-modal means key input stays with the app underneath and
        // touches outside the window pass through to it.
        mLayoutParams = new WindowManager.LayoutParams(
                width,
                height,
                mLastPosX,
                mLastPosY,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        normalisePosition();

        // The gravity picks the corner that x and y are measured from, so with END or BOTTOM the
        // offsets count from the right or bottom edge.
        int gravity = GRAVITY_BOTTOM ? Gravity.BOTTOM : Gravity.TOP;
        gravity |= GRAVITY_END ? Gravity.END : Gravity.START;
        mLayoutParams.gravity = gravity;
        mLayoutParams.setTitle(TAG);
    }
    /**
     * Removal errors are swallowed so that closing can run from any state, including after a
     * failed layout update.
     */
    public void closeView() {
        if (mHUDView != null) {
            try {
                mWindowMng.removeView(mHUDView);
            } catch (Throwable ignored) {}
            mHUDView = null;
        }
    }
    /**
     * Here it only logs; the close animation calls it once the window has slid off, so an override
     * can react to the user dismissing the HUD.
     */
    public void closeHud(){
        Log.i(TAG, "closeHud");
    }
    /**
     * Looks up the platform dimension by name and returns 0 when the resource cannot be found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    /**
     * Clamps the window so that x is at least 0, y is at least minus the status bar height, and
     * its right and bottom edges stay on the display. For example, with a 1920 width, a 600-wide
     * window at x 1500 moves to x 1320. The right and bottom checks run last, so they win when the
     * window is larger than the display.
     */
    void normalisePosition() {
        if(mLayoutParams.x < 0) mLayoutParams.x = 0;
        if(mLayoutParams.y < -mStatusBarHeight ) mLayoutParams.y = -mStatusBarHeight;
        if(mLayoutParams.x + mLayoutParams.width > mDspMetrics.widthPixels) {
            mLayoutParams.x = mDspMetrics.widthPixels - mLayoutParams.width;
        }
        if(mLayoutParams.y + mLayoutParams.height > mDspMetrics.heightPixels) {
            mLayoutParams.y = mDspMetrics.heightPixels - mLayoutParams.height;
        }
    }
    /**
     * Hook called after every successful resize in scale; it does nothing here.
     */
    protected void onScale() {
    }
    protected final IBinder mBinder = new LocalBinder();
    protected WindowManager mWindowMng;
    protected ViewGroup mHUDView;
    protected DisplayMetrics mDspMetrics = new DisplayMetrics();
    protected WindowManager.LayoutParams mLayoutParams;
    protected int mDensity;
    protected int mStatusBarHeight;
    /**
     * Static, so the last dragged position outlives a single view and service instance within the
     * process.
     */
    protected static int mLastPosX = -1;
    protected static int mLastPosY = -1;
    /**
     * A plain view that fills its bounds with one colour unless set invisible; the HUD uses it as
     * a fade layer whose alpha rises as the window is pushed off the bottom.
     */
    public static class BackView extends View {
        public BackView(Context context, int color ) {
            super(context);
            mColor = color;
        }
        @Override
        protected void onDraw(Canvas canvas) {
            if (!mInvisible) canvas.drawColor(mColor);
        }
        public void setInvisible(boolean b) {
            mInvisible = b;
        }
        private boolean mInvisible = false;
        private int mColor = Color.BLACK;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The window manager and status bar height must be set here before openView or
        // updateDisplayMetrics runs, since both depend on them.
        mWindowMng = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mStatusBarHeight = getStatusBarHeight();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        closeView();
    }
    /**
     * getMetrics overwrites every field, so subtracting the status bar from the height cannot pile
     * up over repeated calls. mDensity is the density times 100 as an integer, for example 2.75
     * gives 275, falling back to 100 when the density is not positive.
     */
    void updateDisplayMetrics() {
        mWindowMng.getDefaultDisplay().getMetrics(mDspMetrics);
        mDensity = (mDspMetrics.density <= 0) ? DENSITY_BASE : (int)(DENSITY_BASE * mDspMetrics.density);
        mDspMetrics.heightPixels  -= mStatusBarHeight;
    }

    /**
     * The touch-driven root view of the HUD. It moves the window while dragging, resizes it in
     * scale mode or with a second finger, and fades and dismisses it when it is dropped far enough
     * below the bottom edge.
     */
    public class HUDViewBase extends ViewGroup {
        public final static int ACTION_CLICK = 0;
        protected static final int ACTION_MOVE = 1;
        protected static final int ACTION_SCALE = 2;
        protected static final int ACTION_CLOSE = 3;

        // the window's params (View has a field of this name that would hide HUDBase's)
        protected WindowManager.LayoutParams mLayoutParams = HUDBase.this.mLayoutParams;
        /**
         * The zoom icon is created here but is only added to the view once scale mode starts. The
         * Handler binds to the constructing thread's looper, so the view must be built on a thread
         * that has one.
         */
        public HUDViewBase(Context context) {
            super(context);
            mScaleView = new View(context);
            mScaleView.setBackgroundResource(android.R.drawable.ic_menu_zoom);
            mFadeView = new BackView(context, Color.BLACK);
            setAlpha(mFadeView, 0.f);
            mHandler = new Handler();
            // Posting delays adding the fade layer until the next pass of the looper, after
            // construction has finished.
            mHandler.post(new Runnable() {
                @Override
                public void run() { addView(mFadeView); }
            });
        }
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            Log.v(TAG, "onKeyUp keyCode:"+keyCode + " ScanCode: " + event.getScanCode());
            return super.onKeyUp(keyCode, event);
        }
        /**
         * Gesture state: the current action, the window position and size when the touch began,
         * and the reference distance used for scaling.
         */
        protected int mAction;
        protected Point mPosStart;
        protected Point mSizeStart = new Point();
        protected float mDistanceStart;
        protected float mTouchStartX;
        protected float mTouchStartY;
        protected int[] mInitPos = null;
        /**
         * Returns how far the view has moved on screen since its first layout; it relies on
         * mInitPos having been set in onLayout.
         */
        protected Point getPosition() {
            Point p = new Point();
            int xy[] = new int[2];
            getLocationOnScreen(xy);
            p.x = xy[0] - mInitPos[0];
            p.y = xy[1] - mInitPos[1];
            return p;
        }
        @Override
        @SuppressLint("InlinedApi")
        public boolean onTouchEvent(MotionEvent event) {
            boolean result = true;
            // Gestures with three or more pointers are left to the default handling.
            if(event.getPointerCount() > 2)
                return super.onTouchEvent(event);
            int actionCode = (event.getAction() & MotionEvent.ACTION_MASK);
            // For a pointer-down event this extracts which pointer went down; index 0 means the
            // first finger.
            int pointerIndex = (Build.VERSION.SDK_INT >= 8) ? (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT : 0;

            switch (actionCode) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                    Log.v(TAG, "onTouchEvent ACTION_DOWN x:" + (int)event.getX() + " y: " + (int)event.getY() + " count:"+event.getPointerCount() + " pointerIndex:" + pointerIndex);
                    // The size at touch start is the base that scale resizes from.
                    mSizeStart.x = getWidth();
                    mSizeStart.y = getHeight();
                    if(pointerIndex == 0) {
                        mAction = ACTION_CLICK;
                        mActionDownTime = System.currentTimeMillis();
                        mTouchStartX = (int) event.getRawX();
                        mTouchStartY = (int) event.getRawY();
                        mPosStart = new Point(mLayoutParams.x, mLayoutParams.y);
                        mScaleMode = false;
                        // The distance from the window's x,y to the finger is the reference that
                        // scale-mode drags are measured against.
                        int dx = (int) (mTouchStartX - mPosStart.x);
                        int dy = (int) (mTouchStartY - mPosStart.y);
                        mDistanceStart = (float) Math.sqrt(dx * dx + dy * dy);
                        // Holding the first finger still for 1.5 s enters scale mode, and a new
                        // touch cancels any close animation already running.
                        mHandler.postDelayed(mScaleTimer, 1500);
                        mHandler.removeCallbacks(mCloseAnimation);
                    } else {
                        mAction = ACTION_SCALE;
                        // Converts the second pointer to screen coordinates by applying pointer
                        // 0's offset between its view and raw positions, then measures the
                        // distance between the two fingers.
                        float trX = event.getX(pointerIndex) - (event.getX() - event.getRawX());
                        float trY = event.getY(pointerIndex) - (event.getY() - event.getRawY());
                        float dx = event.getRawX() - trX;
                        float dy = event.getRawY() - trY;
                        mDistanceStart = (float) Math.sqrt(dx * dx + dy * dy);
                        Log.v(TAG, "onTouchEvent ACTION_DOWN x:" + trX + " y:" + trY + " d:" + mDistanceStart);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(mAction == ACTION_CLICK || mAction == ACTION_MOVE) {
                        int dx = (int) (event.getRawX() - mTouchStartX);
                        int dy = (int) (event.getRawY() - mTouchStartY);
                        // Moving more than 1 pixel on either axis turns the click into a move,
                        // which also stops the scale timer from acting.
                        if (Math.abs(dx) > 1 || Math.abs(dy) > 1) {
                            mAction = ACTION_MOVE;
                        }

                        // In scale mode, dragging changes the distance from the window origin, and
                        // that distance drives the resize. Nothing happens while either delta is
                        // exactly zero.
                        if (mScaleMode) {
                            if (dx != 0 && dy != 0) {
                                dx = (int) (event.getRawX() - mPosStart.x);
                                dy = (int) (event.getRawY() - mPosStart.y);
                                scale((float) Math.sqrt(dx * dx + dy * dy));
                            }
                        }
                        else {
                            // With END or BOTTOM gravity the offsets grow toward the left or up,
                            // so the finger's delta is negated to keep the window under the
                            // finger.
                            mLayoutParams.x = mPosStart.x + (GRAVITY_END ? -dx : dx);
                            mLayoutParams.y = mPosStart.y+ (GRAVITY_BOTTOM ? -dy : dy);
                            if (mLayoutParams.x < 0) {
                                mLayoutParams.x = 0;
                            }

                            if (mLayoutParams.y < -mStatusBarHeight) {
                                mLayoutParams.y = -mStatusBarHeight;
                            }
                            if (mLayoutParams.x + mLayoutParams.width > mDspMetrics.widthPixels) {
                                mLayoutParams.x = mDspMetrics.widthPixels - mLayoutParams.width;
                            }
                            // Only the bottom edge is left unclamped, so the window can sink below
                            // the screen while the fade darkens. With a height of 400 and 140
                            // pixels hidden, alpha is (140-40)/200*2/3 ≈ 0.33, and it is capped at
                            // 2/3.
                            float alpha = 0;
                            if (mLayoutParams.y + mLayoutParams.height > mDspMetrics.heightPixels) {
                                int hiden = (mLayoutParams.y + mLayoutParams.height - mDspMetrics.heightPixels);
                                if (hiden > mLayoutParams.height / 10) {
                                    alpha = (hiden - mLayoutParams.height / 10) / (mLayoutParams.height / 2f) * 0.6666667f;
                                    if (alpha > 0.6666667f) alpha = 0.6666667f;
                                }
                            }
                            setAlpha(mFadeView, alpha);
                            updateLayout();
                        }
                        Log.v(TAG, "onTouchEvent ACTION_MOVE x:" + (int) event.getX() + " y: " + (int) event.getY() + " dx:" + dx + " dy:" + dy + " pointerIndex:" + pointerIndex + " count:" + event.getPointerCount());
                    } else if (mAction == ACTION_SCALE) {
                        // A two-finger scale always reads pointer 1 as the second finger.
                        if (event.getPointerCount() > 1) {
                            int id = 1;
                            float trX = event.getX(id) - (event.getX() - event.getRawX());
                            float trY = event.getY(id) - (event.getY() - event.getRawY());
                            float dx = event.getRawX() - trX;
                            float dy = event.getRawY() - trY;
                            scale((float) Math.sqrt(dx * dx + dy * dy));
                        }
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:

                    // A move that ends within 200 ms of touch-down counts as a click.
                    if(mAction == ACTION_MOVE && (System.currentTimeMillis() - mActionDownTime ) < 200) {
                        mAction = ACTION_CLICK;
                    }
                    // On release, a window that was dragged more than half below the bottom slides
                    // out and closes; otherwise it snaps back to sit on the bottom edge with no
                    // fade.
                    if(mLayoutParams.y + mLayoutParams.height > mDspMetrics.heightPixels) {
                        int hiden;
                        if( ( hiden = (mLayoutParams.y +mLayoutParams.height - mDspMetrics.heightPixels)) > mLayoutParams.height/2 && mAction == ACTION_MOVE){
                            mAnimStartPos = mLayoutParams.y;
                            mAnimStatTime = System.currentTimeMillis();
                            mHandler.post(mCloseAnimation);
                            mAction = ACTION_CLOSE;
                        }
                        else {
                            mLayoutParams.y = mDspMetrics.heightPixels - mLayoutParams.height;
                            setAlpha(mFadeView, 0);
                        }
                    }
                    // Only a finished drag updates the static position that openView reuses.
                    if(mAction == ACTION_MOVE) {
                        mLastPosX = mLayoutParams.x;
                        mLastPosY = mLayoutParams.y;
                    }

                    // Ending any gesture cancels a pending scale timer and removes the zoom icon.
                    mHandler.removeCallbacks(mScaleTimer);
                    mScaleView.setVisibility(INVISIBLE);
                    removeView(mScaleView);
                    updateLayout();
                    break;
                default:
                    Log.v(TAG, "onTouchEvent x:" + (int) event.getX() + " y: " + (int) event.getY() + " act:" + event.getAction() + " count:" + event.getPointerCount() + " x " + mLayoutParams.x + " y " + mLayoutParams.y);
                    break;
            }
            return result;
        }
        /**
         * Sets the width to the start width plus the change in distance, clamped between the
         * display width and 140 density units. For example, at density 2 the minimum is 280 px.
         * The height follows the start aspect ratio: a 600x338 start that grows by 200 becomes
         * 800x450.
         */
        protected void scale(float distance) {
            if(mHUDView == null)
                return;
            try {
                mLayoutParams.width = mSizeStart.x + (int) (distance - mDistanceStart);
                if (mLayoutParams.width > mDspMetrics.widthPixels) {
                    mLayoutParams.width = mDspMetrics.widthPixels;
                } else if (mLayoutParams.width < 140 * mDensity / DENSITY_BASE)
                    mLayoutParams.width = 140 * mDensity / DENSITY_BASE;

                // If the height would exceed the display, the height is capped and the width is
                // recomputed from it so the aspect ratio is kept.
                mLayoutParams.height = mSizeStart.y * mLayoutParams.width / mSizeStart.x;
                if (mLayoutParams.height > mDspMetrics.heightPixels) {
                    mLayoutParams.height = mDspMetrics.heightPixels;
                    mLayoutParams.width = mSizeStart.x * mLayoutParams.height / mSizeStart.y;
                }
                // Resizing keeps the position from touch start, then clamps it back onto the
                // display.
                mLayoutParams.x = mPosStart.x;
                mLayoutParams.y = mPosStart.y;
                normalisePosition();
                mWindowMng.updateViewLayout(mHUDView, mLayoutParams);
                onScale();
                // Saving the width means the next openView without maximize opens at this size;
                // any failure along the way closes the view.
                PreferenceUtil.setInt(VIEW_WIDTH_PREF, mLayoutParams.width);
            } catch (Throwable ignored) {
                closeView();
            }

            Log.v(TAG, "onTouchEvent RESIZE d:" + (int) (distance - mDistanceStart));
        }
        /**
         * Wraps View.setAlpha and swallows any error it throws.
         */
        public void setAlpha(View v, float a) {
            try {
                v.setAlpha(a);
            }
            catch (Throwable ignored) {}
        }
        @Override
        protected void onLayout(boolean b, int i, int i1, int i2, int i3) {

            // Metrics are refreshed on each layout, while the first screen location is recorded
            // only once as the origin for getPosition.
            updateDisplayMetrics();
            if(mInitPos == null) {
                mInitPos = new int[2];
                getLocationOnScreen(mInitPos);
            }
            // The zoom icon is a 55-unit square centred in the view, for example 110 px at density
            // 2; the fade layer covers the whole view.
            int w = 55 * mDensity / DENSITY_BASE;
            int l = (getWidth() - w)/2;
            int t = (getHeight() - w)/2;
            mScaleView.layout(l, t , l + w, t + w);
            mFadeView.layout(0, 0, getWidth(), getHeight());
        }
        /**
         * Pushes the current params to the window; if that throws, the view is closed and dropped.
         */
        public void updateLayout() {
            if(mHUDView == null)
                return;
            if(mHUDView != null) {
                try {
                    mWindowMng.updateViewLayout(mHUDView, mLayoutParams);
                    requestLayout();
                    invalidate();
                } catch (Throwable ignored) {
                    closeView();
                }
            }
        }

        /**
         * The close animation steps every 100 ms over 1000 ms, about ten steps in all.
         */
        protected static final int ANIMATION_PERIOD = 100;
        protected static final int ANIMATION_DURATION = 1000;

        private long mAnimStatTime;
        private int mAnimStartPos;
        private long mActionDownTime = 0;
        private boolean mScaleMode = false;
        /**
         * Enters scale mode only if the touch is still a click when the timer fires, meaning the
         * finger has not moved.
         */
        private final Runnable mScaleTimer = new Runnable() {
            @Override
            public void run() {
                if(mAction == ACTION_CLICK ) {
                    mScaleMode = true;
                    mScaleView.setVisibility(VISIBLE);
                    addView(mScaleView);
                    requestLayout();
                    invalidate();
                }
            }

        };
        private final Runnable mCloseAnimation = new  Runnable() {
            @Override
            public void run() {
                // Moves y linearly from the start position to the display height over the
                // duration. Starting at 900 with a height of 1000, at 500 ms y is 900 +
                // 100*500/1000 = 950. After that, the fade is cleared and closeHud runs.
                long time = System.currentTimeMillis() - mAnimStatTime;
                if(time < ANIMATION_DURATION) {
                    int realDelta = (int) ((outerHud().mDspMetrics.heightPixels - mAnimStartPos) * time / ANIMATION_DURATION);
                    outerHud().mLayoutParams.y = mAnimStartPos + realDelta;
                    updateLayout();
                    mHandler.postDelayed(this, ANIMATION_PERIOD);
                }
                else {
                    setAlpha(mFadeView, 0);
                    closeHud();
                }
            }
        };
        private View mScaleView;
        private BackView mFadeView;
        private Handler mHandler;
        /**
         * Gives explicit access to the enclosing service, whose mLayoutParams is hidden by this
         * class's field of the same name.
         */
        final HUDBase outerHud() { return  HUDBase.this; }
    }

}
