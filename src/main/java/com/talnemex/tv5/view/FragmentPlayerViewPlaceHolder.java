/*
 * Lays out each visible child so a video of a known size is centred and fitted or cropped inside
 * this frame, like an image scale type. setVideoSize, setScaleType and setExpanded only store
 * state that onLayout reads. In expanded mode the layout area grows to the largest right and
 * bottom edges seen, those sizes are saved to preferences, and children are shifted by the view's
 * on-screen offset.
 */
package com.talnemex.tv5.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talnemex.utils.DisplayUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;

public class FragmentPlayerViewPlaceHolder extends FrameLayout {

    /**
     * Shared result of getGlobalOffset when not expanded; callers must not modify it, or every
     * later non-expanded layout would shift.
     */
    private static final Point ZERO_POINT = new Point(0, 0);

    private int         mVideoWidth;
    private int         mVideoHeight;
    /**
     * Largest right and bottom edges seen while expanded; they only grow, and they replace r and b
     * in onLayout.
     */
    private int         mDisplayW, mDisplayH;
    private boolean     mIsExpanded = false;
    private ImageView.ScaleType   mScaleType = ImageView.ScaleType.CENTER_INSIDE;

    public FragmentPlayerViewPlaceHolder(final Context context) {
        this(context, null);
    }

    public FragmentPlayerViewPlaceHolder(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FragmentPlayerViewPlaceHolder(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * On API 11 and later the rectangle is returned unchanged; on older versions left and top are
     * clamped at zero, right at the display's longer side and bottom at its shorter side, e.g. a
     * 720x1280 display caps right at 1280 and bottom at 720.
     */
    private Rect checkLayoutSize(final int l, final int t, final int r, final int b) {
        // constrain to make sure video width/height does not exceed the bounds of the surface area
        if(Build.VERSION.SDK_INT >= 11) {
            return new Rect(l, t, r, b);
        }

        int _l = l, _t = t, _r = r, _b = b;
        if(_l < 0) {
            _l = 0;
        }
        if(_t < 0) {
            _t = 0;
        }

        Point size = DisplayUtils.getDisplaySize(getContext());
        int w = size.x, h = size.y;
        int surfaceWidth = w > h ? h : w;
        int surfaceHeight = w > h ? w : h;

        if(_r > surfaceHeight)
            _r = surfaceHeight;
        if(_b > surfaceWidth)
            _b = surfaceWidth;
        return new Rect(_l, _t, _r, _b);
    }

    /**
     * Saves the larger value under "dispWv2" and the smaller under "dispHv2" whatever their order,
     * so 720 and 1280 store 1280 and 720.
     */
    private void saveSizePreferences(int w, int h) {
        int wv = Math.max(w,h);
        int hv = Math.min(w, h);

        PreferenceUtil.setInt("dispHv2", hv);
        PreferenceUtil.setInt("dispWv2", wv);
    }

    /**
     * When expanded, reports where this view's visible area starts on screen.
     */
    public Point getGlobalOffset() {
        if(mIsExpanded) {
            final Point point = new Point();
            getGlobalVisibleRect(new Rect(), point);
            return point;
        } else {
            return ZERO_POINT;
        }
    }

    public ImageView.ScaleType getScaleType() {
        return mScaleType;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        LogTv.d(this, "onLayout: ", l, " ", t, " ", r, " ", b);

        // skip layouts taller than they are wide
        if(b - t > r - l) {
            return;
        }

        // Each growth is saved at once; afterwards r and b are the largest edges seen, so a
        // smaller pass does not shrink the area.
        if(mIsExpanded) {
            if(b > mDisplayH) {
                mDisplayH = b;
                saveSizePreferences(mDisplayW, mDisplayH);
            }

            if(r > mDisplayW) {
                mDisplayW = r;
                saveSizePreferences(mDisplayW, mDisplayH);
            }

            b = mDisplayH;
            r = mDisplayW;
        }

        Point globalOffset = getGlobalOffset();
        int count = getChildCount();
        int widthCur = r - l;
        int heightCur = b - t;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            final int childVisibility = child.getVisibility();
            if (childVisibility != GONE) {
                int widthNew = widthCur;
                int heightNew = heightCur;
                // With no video width set, each child fills the whole area. CENTER_INSIDE fits the
                // side where the video is relatively wider, CENTER_CROP the other: 1920x1080 video
                // in a 1000x800 area gives 1000x562 inside and 1422x800 cropped.
                if (mVideoWidth > 0) {
                    float childRatio = mVideoWidth / (float) mVideoHeight;
                    float parentRatio = widthCur / (float) heightCur;
                    switch (mScaleType) {
                        case CENTER_INSIDE:
                        case CENTER_CROP:
                            if (childRatio < parentRatio && mScaleType == ImageView.ScaleType.CENTER_CROP ||
                                    childRatio >= parentRatio && mScaleType == ImageView.ScaleType.CENTER_INSIDE) {
                                heightNew = mVideoHeight * widthCur / mVideoWidth;
                            } else {
                                widthNew = mVideoWidth * heightCur / mVideoHeight;
                            }
                            break;
                        // These scale types leave the child at the full area size.
                        case FIT_CENTER:
                        case FIT_END:
                        case FIT_START:
                        case FIT_XY:
                        case MATRIX:
                            break;
                    }
                }

                int dx;
                int dy;

                // Centres the child; a cropped child gets negative offsets, e.g. (1000-1422)/2 =
                // -211.
                dx = (widthCur - widthNew) / 2;
                dy = (heightCur - heightNew) / 2;

                // Subtracting the on-screen offset places an expanded child relative to the
                // screen's origin rather than this view's.
                dx -= globalOffset.x;
                dy -= globalOffset.y;

                LogTv.d(this, "parent: ", widthCur, "x", heightCur, " child: ", widthNew, "x", heightNew
                        , " offset: ", globalOffset.x, "x", globalOffset.y, " position: ", dx, "x", dy
                        , " expanded: ", mIsExpanded
                    );
                Rect rect = checkLayoutSize(dx, dy, dx + widthNew, dy + heightNew);
                LogTv.d(this, "checked layout rect - ", rect);
                child.layout(rect.left, rect.top, rect.right, rect.bottom);
            }
        }
    }

    /**
     * The setters here do not request layout themselves; this applies their state and skips the
     * request if one is already pending.
     */
    public void requestLayoutIfNeeded() {
        if(!isLayoutRequested()) {
            requestLayout();
        }
    }

    public void setExpanded(boolean expanded) {
        this.mIsExpanded = expanded;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.mScaleType = scaleType;
    }

    public void setVideoSize(int w, int h) {
        mVideoWidth = w;
        mVideoHeight = h;
    }
}
