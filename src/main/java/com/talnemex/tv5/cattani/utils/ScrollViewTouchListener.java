/*
 * Forwards taps that land over the player placeholder in a scrolling layout to the player
 * fragment. Touches above a cutoff pass through a gesture detector, which replays a single tap as
 * a synthetic down and up pair to the callback. All other touches are reported as unhandled, so
 * the scroll view handles them normally.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.talnemex.utils.LogTv;

public class ScrollViewTouchListener implements View.OnTouchListener {

	View mPlayerDummy;
	View mDummyContainer;
	View mScrollView;
	Context mContext;
	private GestureDetectorCompat mGestureDetector;
	ClickThroughToPlayerFragment.PlayerTouchReceivingFragment mPlayerCallback;
	public ScrollViewTouchListener(Context context, View playerDummy, View dummyContainer, View scrollView,
                                   ClickThroughToPlayerFragment.PlayerTouchReceivingFragment playerCallback){
		mContext = context;
		mPlayerDummy = playerDummy;
		mScrollView = scrollView;
		mPlayerCallback = playerCallback;
		mDummyContainer = dummyContainer;

	    mGestureDetector = new GestureDetectorCompat(mContext,
				new GestureDetector.SimpleOnGestureListener(){
					// Returning true reports the down event as handled, so this view keeps
					// receiving the rest of the gesture and the tap can be detected.
					@Override
					public boolean onDown(MotionEvent e) {
						// Don't do anything special when the user touches the screen
                        return true;
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						if (mPlayerCallback != null) {
							// Copies of the tap event are sent so the detector's own event is left
							// unchanged. Each copy is recycled right after the callback returns,
							// so the callback must not keep it.
							final MotionEvent down = MotionEvent.obtain(e);
							down.setAction(MotionEvent.ACTION_DOWN);
							mPlayerCallback.onTouchPlayer(down);
							down.recycle();
							final MotionEvent up = MotionEvent.obtain(e);
							up.setAction(MotionEvent.ACTION_UP);
							mPlayerCallback.onTouchPlayer(up);
							up.recycle();
						}
						return true;
					}
				}, null);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The cutoff is the dummy's height plus the container's top, compared with y relative to
		// the touched view. For example, a container top of 0 and a dummy 300 px tall handle
		// touches with y up to 300.
		if (mPlayerDummy.getHeight() + mDummyContainer.getTop() >= event.getY()) {
			try {
				return mGestureDetector.onTouchEvent(event);
			} catch (Exception e) {
				LogTv.e(this, e);
				return false;
			}
		}
		return false;
	}

}
