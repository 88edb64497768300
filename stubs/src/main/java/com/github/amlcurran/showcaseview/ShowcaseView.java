// Stand-in for ShowcaseView: a plain overlay over the whole activity window that dims it, draws a
// ring round the target and shows a title and a text; a tap anywhere hides it. build() puts the
// overlay up (the app shows one showcase with build() alone); show() puts it up again after it was
// hidden.
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

public class ShowcaseView extends FrameLayout {

    private static final int DIM_COLOR = 0xB3000000;
    private static final float RING_RADIUS_DP = 48;
    private static final float RING_WIDTH_DP = 4;
    private static final float PADDING_DP = 24;

    private final Activity mActivity;
    private final Target mTarget;
    private final boolean mHideOnOrientationChange;
    private final int mOrientation;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRingRadius;

    private ShowcaseView(Activity activity, Target target, int titleRes, int textRes, boolean hideOnOrientationChange) {
        super(activity);
        mActivity = activity;
        mTarget = target;
        mHideOnOrientationChange = hideOnOrientationChange;
        mOrientation = activity.getResources().getConfiguration().orientation;
        mRingRadius = dp(RING_RADIUS_DP);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(dp(RING_WIDTH_DP));
        mRingPaint.setColor(Color.WHITE);
        setWillNotDraw(false);
        // A tap anywhere hides the overlay here. In the library, a tap outside hides it only when
        // hideOnTouchOutside was set, and an OK button dismisses it; this stub draws no such
        // button.
        setOnClickListener(view -> hide());

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) dp(PADDING_DP);
        texts.setPadding(padding, padding, padding, padding);
        if (titleRes != 0) {
            texts.addView(newText(titleRes, 22));
        }
        if (textRes != 0) {
            texts.addView(newText(textRes, 16));
        }
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private TextView newText(int textRes, float sizeSp) {
        TextView view = new TextView(mActivity);
        view.setText(textRes);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        return view;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void show() {
        if (getParent() == null) {
            ViewGroup window = (ViewGroup) mActivity.getWindow().getDecorView();
            window.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * This hide() is private and removes the view at once, whereas the library's hide() is public
     * and fades the showcase out before removing it.
     */
    private void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(DIM_COLOR);
        if (mTarget != null) {
            Point point = mTarget.getPoint();
            int[] origin = new int[2];
            getLocationInWindow(origin);
            canvas.drawCircle(point.x - origin[0], point.y - origin[1], mRingRadius, mRingPaint);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mHideOnOrientationChange && newConfig.orientation != mOrientation) {
            hide();
        }
    }

    public static class Builder {
        private final Activity mActivity;
        private Target mTarget;
        private int mTitleRes;
        private int mTextRes;
        private boolean mHideOnOrientationChange;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setTarget(Target target) {
            mTarget = target;
            return this;
        }

        public Builder setContentTitle(int titleRes) {
            mTitleRes = titleRes;
            return this;
        }

        public Builder setContentText(int textRes) {
            mTextRes = textRes;
            return this;
        }

        public Builder hideOnOrientationChange() {
            mHideOnOrientationChange = true;
            return this;
        }

        public ShowcaseView build() {
            ShowcaseView view = new ShowcaseView(mActivity, mTarget, mTitleRes, mTextRes, mHideOnOrientationChange);
            view.show();
            return view;
        }
    }
}
