/*
 * Shows log messages in a translucent overlay window with a black-on-white scrolling text view and
 * two radio-style buttons that pick which numbered stream is displayed. The add methods keep only
 * messages for the current stream and post each one to the handler, so the TextView is changed
 * only from the handler's thread. Each message gets a timestamp in seconds since openView, is
 * appended with striping or colour, and then the view scrolls to the end unless the user has
 * scrolled by hand. A tap shows the buttons and copies the log to the clipboard; a drag scrolls
 * the text; the buttons hide again after four seconds.
 */
package com.talnemex.tools.dev.hud;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnemex.libcommonutils.PreferenceUtil;
import com.talnemex.libhud.HUDBase;

public class HudDebugService extends HUDBase {
    public static final String AUTO_ERASE = "AUTO_ERASE";
    private static final int BUTTON_SIZE = 50;
    private static final String LOG_ID_PREF = "HUD_LOG_ID";
    private static final String NEW_LINE = "\n";
    /**
     * A translucent background colour placed behind every other default or coloured message to
     * stripe the log.
     */
    private static final int EVAN_COLOR = 0x5AFFFFA0;
    /**
     * The character cap that applies only when auto-erase is non-zero.
     */
    private static final int MAX_LOG_SIZE = 3000;
    private final Handler mHandler = new Handler();

    private boolean mEven = false;
    /**
     * Holds the text scroll offset captured at touch-down; while it is above zero, moveScrollToEnd
     * leaves the view where the user put it.
     */
    private int mScrollStart = 0;
    /**
     * The index of the displayed stream, which is also the index of the selected button.
     */
    private int mStream = 0;
    private TextView mTextView;
    private int mAutoErase;
    /**
     * Set in openView; every timestamp is measured from it.
     */
    private long mTime = 0;

    /**
     * Returns early if the text has not been laid out yet. When trimming, it deletes from the
     * front so that 250 characters fewer than the cap remain: a length of 3100 deletes 350 and
     * leaves 2750. The scroll target is the top of the last line minus the view height, for
     * example 1200 - 800 = 400, and it is clamped to 0 when the text is shorter than the view.
     */
    private void moveScrollToEnd() {
        final Layout layout = mTextView.getLayout();
        if (layout == null || mScrollStart > 0) {
            return;
        }
        if (mAutoErase != 0 && (mTextView.getText().length() > MAX_LOG_SIZE)) {
        	mTextView.getEditableText().delete(0, mTextView.getText().length() - MAX_LOG_SIZE + 250);
        }
        int scrollY = layout.getLineTop(mTextView.getLineCount() - 1) - mTextView.getHeight();
        if (scrollY > 0) {
            mTextView.scrollTo(0, scrollY);
        } else {
            mTextView.scrollTo(0, 0);
        }
    }

    private class HUDView extends HUDViewBase {
        private static final int CONTROLS_HIDE_PERIOD = 4000;
        private Button mStreamButtons[] = new Button[2];
        private BackView mBackView;
        private int mVisible = View.INVISIBLE;
        /**
         * When the width changes, the text is set again so that it is wrapped for the new width.
         */
        private int mLastWidth = 0;

        private class StreamButtonListener implements View.OnClickListener {
            private int mValue;

            StreamButtonListener(int v) {
                mValue = v;
            }

            /**
             * The text is cleared because it holds only the old stream's messages; the choice is
             * saved so a new HUDView starts on the same stream.
             */
            @Override
            public void onClick(View v) {
                mTextView.setText("");
                mStream = mValue;
                for (Button btn : mStreamButtons) {
                    btn.setBackgroundResource(android.R.drawable.radiobutton_off_background);
                }
                mStreamButtons[mValue].setBackgroundResource(android.R.drawable.radiobutton_on_background);
                PreferenceUtil.setInt(LOG_ID_PREF, mValue);
            }
        }

        /**
         * Resetting mScrollStart to 0 lets moveScrollToEnd follow new messages again once the
         * controls hide.
         */
        private final Runnable mHideCotrols = new Runnable() {
            @Override
            public void run() {
                for (Button b : mStreamButtons) {
                    b.setVisibility(View.INVISIBLE);
                }
                mVisible = View.INVISIBLE;
                mScrollStart = 0;
                requestLayout();
                invalidate();
            }
        };

        @SuppressLint("NewApi")
		public HUDView(Context context) {
            super(context);
            // Restores the saved stream and falls back to 0 if the saved value is past the button
            // array.
            mStream = PreferenceUtil.getInt(LOG_ID_PREF, 0);
            if (mStream >= mStreamButtons.length) {
                mStream = 0;
            }
            mBackView = new BackView(getContext(), Color.WHITE);
            mTextView = new TextView(getContext());
            mTextView.setTextColor(Color.BLACK);
            // Each listener keeps its button index, which becomes the stream value when it is
            // clicked.
            for (int i = mStreamButtons.length - 1; i >= 0; i--) {
                mStreamButtons[i] = new Button(getContext());
                mStreamButtons[i].setVisibility(View.INVISIBLE);
                mStreamButtons[i].setBackgroundResource(android.R.drawable.radiobutton_off_background);
                mStreamButtons[i].setOnClickListener(new StreamButtonListener(i));
            }
            mStreamButtons[mStream].setBackgroundResource(android.R.drawable.radiobutton_on_background);
            try {
            	// may fail on old API levels
            	mBackView.setAlpha(0.7f);
            } catch (Throwable t) {
            	
            }
            addView(mBackView);
            addView(mTextView);
            for (Button b : mStreamButtons) {
                addView(b);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int w = getWidth(), h = getHeight();
            if (mBackView != null) {
                mBackView.layout(0, 0, w, h);
            }
            if (mTextView != null) {
                mTextView.layout(0, 0, w, h);
            }
            if (mLastWidth != w) {
                mLastWidth = w;
                if (mTextView != null) {
                    mTextView.setText(mTextView.getText());
                }
            }
            for (int i = mStreamButtons.length - 1; i >= 0; i--) {
                // Square buttons sit side by side from the left edge, each BUTTON_SIZE scaled by
                // mDensity / DENSITY_BASE; at a ratio of 2, button 1 spans x from 100 to 200.
                mStreamButtons[i].layout(i * BUTTON_SIZE * mDensity / DENSITY_BASE, 0, (i + 1) * BUTTON_SIZE * mDensity / DENSITY_BASE, BUTTON_SIZE * mDensity / DENSITY_BASE);
            }
        }

        @SuppressLint("InlinedApi")
		@Override
        public boolean onTouchEvent(MotionEvent event) {
            // While the controls are hidden, the base handling runs but its result is ignored, and
            // handling below still goes on.
            if (mVisible == View.INVISIBLE) {
                super.onTouchEvent(event);
            }
            // Gestures with more than two pointers are left to the base class.
            if (event.getPointerCount() > 2) {
                return super.onTouchEvent(event);
            }

            final int action = (event.getAction() & MotionEvent.ACTION_MASK);
            // The pointer id comes from the action bits; below API 8 it is taken as 0.
            int id = ((Build.VERSION.SDK_INT < 8) ? 0 :
                ((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT));
            if (mVisible == View.VISIBLE) {
                // Any touch while the controls are visible restarts the four-second hide timer.
                mHandler.removeCallbacks(mHideCotrols);
                mHandler.postDelayed(mHideCotrols, CONTROLS_HIDE_PERIOD);
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the first pointer records the start point; mAction 0 marks a tap until
                    // movement is seen.
                    if (id == 0) {
                        mAction = 0;
                        mTouchStartX = (int) event.getRawX();
                        mTouchStartY = (int) event.getRawY();
                        mPosStart = getPosition();
                        mScrollStart = mTextView.getScrollY();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int dx = (int) (event.getRawX() - mTouchStartX);
                    final int dy = (int) (event.getRawY() - mTouchStartY);
                    // Movement of more than one pixel on either axis counts as a drag, and the
                    // text scrolls by the vertical offset from the start scroll position.
                    if (Math.abs(dx) > 1 || Math.abs(dy) > 1) {
                        mAction = 1;
                        mTextView.scrollTo(0, mScrollStart + dy);
                    }
                    break;
                }
            }
            switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // A tap without a drag toggles the controls; showing them also copies the whole
                // log to the clipboard.
                if (mAction == 0) {
                    mHandler.removeCallbacks(mHideCotrols);
                    if (mVisible == View.VISIBLE) {
                        mVisible = View.INVISIBLE;
                        mHandler.post(mHideCotrols);
                    } else {
                        mVisible = View.VISIBLE;
                        for (Button b : mStreamButtons) {
                            b.setVisibility(View.VISIBLE);
                        }
                        requestLayout();
                        invalidate();
                        mHandler.postDelayed(mHideCotrols, CONTROLS_HIDE_PERIOD);
                        HudDebugService.this.copyToClipboard(mTextView.getText());
                    }
                }
                break;
            default:
                // request layout of the text view
                mTextView.requestLayout();
                break;
            }
            // Every event is consumed, so touches never pass through to windows underneath.
            return true;
        }
    }

    /**
     * Runs on the handler's thread, so all TextView changes for a message happen there.
     */
    private class LogMessage implements Runnable {
        String mMessage;
        // -1: message is html, 0: default color with alternating background
        int mColor;

        LogMessage(String message) {
            mMessage = message;
            mColor = 0;
        }

        LogMessage(String message, int color) {
            mMessage = message;
            mColor = color;
        }

        @Override
        public void run() {
            // The view may have been closed after this message was posted.
            if (mTextView == null) {
                return;
            }
            // Flips for every message of every colour mode, so stripes alternate across the whole
            // log.
            mEven = !mEven;
            // Adding 50 ms rounds to the nearest tenth of a second: 12395 ms is shown as "12.3"
            // and 12350 ms as "12.4".
            long currTime = (System.currentTimeMillis() - mTime + 50);
            String costHTML = "<b>" + currTime / 1000 + "." + (currTime % 1000) / 100 + "</b> ";
            mTextView.append(Html.fromHtml(costHTML));
            // -1 parses the message as HTML, 0 uses the default colour with striping, and any
            // other value is used as a text colour.
            switch (mColor) {
            case -1:
                mTextView.append(TextUtils.concat(Html.fromHtml(mMessage), NEW_LINE));
                moveScrollToEnd();
                break;
            case 0:
                if (mEven) {
                    mTextView.append(mMessage + NEW_LINE);
                } else {
                    Spannable sp = new SpannableString(mMessage + NEW_LINE);
                    // The span stops before the newline, so the stripe covers only the message
                    // text.
                    sp.setSpan(new BackgroundColorSpan(EVAN_COLOR), 0, mMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mTextView.append(sp);
                }
                moveScrollToEnd();
                break;
            default:
                Spannable sp = new SpannableString(mMessage + NEW_LINE);
                // Setting the alpha byte to opaque lets callers pass plain RGB values such as
                // 0xFF0000.
                sp.setSpan(new ForegroundColorSpan(mColor | 0xFF000000), 0, mMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!mEven) {
                    sp.setSpan(new BackgroundColorSpan(EVAN_COLOR), 0, mMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                mTextView.append(sp);
                moveScrollToEnd();
                break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The auto-erase setting comes from the bind intent; HudDebug always puts this extra.
        mAutoErase = intent.getExtras().getInt(AUTO_ERASE, 0);
        return mBinder;
    }

    @Override
    public void openView() {
        super.openView();
        // Timestamps restart from zero each time the view opens.
        mTime = System.currentTimeMillis();
        mHUDView = new HUDView(this);
        mWindowMng.addView(mHUDView, mLayoutParams);
    }
    @Override
    public void closeView() {
        if (mHUDView != null) {
        	mWindowMng.removeView(mHUDView);
        	mHUDView = null;
        	// Nulling mTextView makes any LogMessage still queued return without touching the
        	// view.
        	mTextView = null;
        }
    }
    
    /**
     * Empty text is skipped; below API 11 the older text clipboard is used, and any exception is
     * swallowed.
     */
    @SuppressLint({ "ServiceCast", "NewApi" })
	public void copyToClipboard(CharSequence text) {
    	try {
	    	if (TextUtils.isEmpty(text)) return;
	    	if (Build.VERSION.SDK_INT < 11) {
	    		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	    		clipboard.setText(text);
	    	} else {
	    		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	    		ClipData clip = ClipData.newPlainText("HUD", text);
	    		clipboard.setPrimaryClip(clip);
	    	}
    	} catch (Exception e) {
    		
    	}
    }

    /**
     * Messages for other streams are discarded rather than kept, so switching streams shows only
     * what arrives afterwards.
     */
    public void add(int id, String message) {
        if (id == mStream) {
            mHandler.post(new LogMessage(message));
        }
    }

    /**
     * Colour -1 tells LogMessage to parse the message as HTML.
     */
    public void addHtml(int id, String message) {
        if (id == mStream) {
            mHandler.post(new LogMessage(message, -1));
        }
    }

    public void addColor(int id, int color, String message) {
        if (id == mStream) {
            mHandler.post(new LogMessage(message, color));
        }
    }

    /**
     * Passes plain RGB red; LogMessage adds the opaque alpha.
     */
    public void addRed(int id, String message) {
        if (id == mStream) {
            mHandler.post(new LogMessage(message, 0xFF0000));
        }
    }
}
