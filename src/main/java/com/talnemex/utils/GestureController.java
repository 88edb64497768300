/*
 * Touch listener that sends each gesture to one handler chosen by direction. On down it records
 * the start point and clears the handler. Moves are then measured from that point, and once the
 * distance passes the precision, the subclass picks a handler from the horizontal-to-vertical
 * ratio. After that, moves and the up event go to that handler, which turns offsets into scaled
 * progress and reports deltas to handleChanges. An up with no handler goes to onUnhandledEvent.
 */
package com.talnemex.utils;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.talnemex.baselib.R;

public abstract class GestureController implements View.OnTouchListener {

	public static final String TAG = GestureController.class.getName();

	/**
	 * Null between gestures and until a handler is chosen; it is reset on every down and every up.
	 */
	private GestureTouchHandler mCurrentTouchHandler;

	private float mTouchPrecision;

	/**
	 * Holds the point of the last down event, and touchMove measures from it rather than from the
	 * previous move.
	 */
	protected float mTouchX, mTouchY;

	public GestureController(Activity activity) {
		float touchPrecision = activity. getResources().
				getDimensionPixelSize(R.dimen.player_touch_precision);
		// The precision is squared because it is compared with a squared distance. For
		// example, 10 px gives 100.
		mTouchPrecision = touchPrecision * touchPrecision;
	}
	private void touchMove(final float x, final float y) {
		float dX = mTouchX - x;
		float dY = mTouchY - y;
		// The threshold uses the squared distance, so a move along only one axis also picks a
		// handler.
		float cross = dX * dX + dY * dY;
		// Below the threshold nothing changes, so the next move is measured again from the down
		// point. For example, with precision 100, dX 6 and dY 8 give 100 and pass.
		if (Math.abs(cross) >= mTouchPrecision) {
			// dY may be zero here, which gives an infinite ratio for a purely horizontal move. A
			// larger ratio means more horizontal movement; for example, dX 30 and dY 10 give 3.
			float angle = Math.abs(dX / dY);
			LogTv.d(TAG, String.format("points x/y - %f/%f||%f/%f", mTouchX, mTouchY, x, y));
			LogTv.d(TAG, String.format("angle - %f", angle));
			GestureTouchHandler touchHandler = getTouchHandler(angle);
			// A null from the subclass leaves the gesture unhandled, so later moves keep
			// re-evaluating, and an up then reaches onUnhandledEvent.
			if (touchHandler != null) {
				mCurrentTouchHandler = touchHandler;
			}
		}
	}

	private void touchStart(final float x, final float y) {
		mTouchX = x;
		mTouchY = y;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		LogTv.d(TAG, "on touch. event-" + event);
		switch (Util.getActionMasked(event)) {
			case MotionEvent.ACTION_DOWN: {
				mCurrentTouchHandler = null;
				touchStart(event.getX(), event.getY());
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (mCurrentTouchHandler != null) {
					mCurrentTouchHandler.onTouch(v, event);
				} else {
					onUnhandledEvent(event);
				}
				mCurrentTouchHandler = null;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (mCurrentTouchHandler != null) {
					mCurrentTouchHandler.onTouch(v, event);
				} else {
					touchMove(event.getX(), event.getY());
				}
				break;
			}
		}
		// Returns true for every action, including those outside the switch, so the listener
		// consumes the whole gesture.
		return true;
	}

	abstract protected void onUnhandledEvent(MotionEvent event);

	abstract protected GestureTouchHandler getTouchHandler(float angle);

	protected abstract class GestureTouchHandler implements View.OnTouchListener {

		private final float mScaleX;
		private final float mScaleY;
		protected float mStartPointX;
		protected float mStartPointY;
		private float mPrevProgresX;
		private float mPrevProgresY;
		protected boolean mMultiTouch;

		public GestureTouchHandler(float scaleX, float scaleY) {
			this.mScaleX = scaleX;
			this.mScaleY = scaleY;
		}

		/**
		 * Receives the previous progress minus the current progress. Returning false keeps the old
		 * previous values, so the next delta accumulates the skipped change.
		 */
		abstract protected boolean handleChanges(float changeX, float changeY);

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (Util.getActionMasked(event)) {
				case MotionEvent.ACTION_MOVE: {
					move(event.getX(), event.getY());
					return true;
				}
				case MotionEvent.ACTION_UP: {
					move(event.getX(), event.getY());
					return true;
				}
			}
			return false;
		}

		private void move(final float eventX, final float eventY) {
			// Progress is the offset from the start point divided by the scale. For example, start
			// x 100, event x 160 and scaleX 30 give progressX 2, and from 0 handleChanges gets -2.
			// A zero scale with zero offset gives NaN, which becomes 0.
			float progressX = (eventX - mStartPointX) / mScaleX;
			float progressY = (eventY - mStartPointY) / mScaleY;
			if (Float.isNaN(progressX)) {
				progressX = 0;
			}
			if (Float.isNaN(progressY)) {
				progressY = 0;
			}
			// Skips handleChanges when neither progress value moved.
			if ((mPrevProgresX != progressX ||
					mPrevProgresY != progressY)
					&& handleChanges(
					mPrevProgresX - progressX,
					mPrevProgresY - progressY)) {

				mPrevProgresX = progressX;
				mPrevProgresY = progressY;
			}
		}

		/**
		 * Resets the origin, both progress values and the multi-touch flag for a new gesture, and
		 * returns this so it can be chained.
		 */
		public GestureTouchHandler start(final float firstX, final float firstY) {
			mStartPointX = firstX;
			mStartPointY = firstY;
			this.mPrevProgresX = 0;
			this.mPrevProgresY = 0;
			mMultiTouch = false;
			return this;
		}
	}
}
