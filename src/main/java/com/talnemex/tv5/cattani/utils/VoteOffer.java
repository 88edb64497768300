/*
 * Inline rating prompt with three steps that share one message and two buttons. At the
 * like-the-app question, yes moves to a rating request and no moves to a feedback request. In
 * either later step, yes opens the store page or the feedback view, and both buttons hide the view
 * and return it to the first question. Answers to the first two steps go to Analytics, and the
 * step and visibility survive recreation through SavedState.
 */
package com.talnemex.tv5.cattani.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.activity.base.ActivityAbout;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.utils.TransitionManagerCompat;

public class VoteOffer extends FrameLayout {
    /**
     * Step constants; onStateChanged maps each one to its message and button texts.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_VOTE = 1;
    private static final int STATE_FEEDBACK = 2;

    private TextView mMessage;
    private TextView mPositive;
    private TextView mNegative;

    private int mState = STATE_INIT;

    public VoteOffer(Context context) {
        super(context);
        init();
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VoteOffer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public VoteOffer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public VoteOffer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void doAnalytics(boolean isPositive) {
        // Answers in the feedback step are not reported.
        if (mState == STATE_FEEDBACK) {
            return;
        }

        // This runs before the state changes, so the label names the question just answered:
        // vote_q1 for the first step, vote_q2 for the rating step.
        Analytics.sendAction(
                "vote",
                mState == STATE_INIT ? "vote_q1" : "vote_q2",
                isPositive ? "yes" : "no",
                0L
        );
    }

    private void init() {
        // With attachToRoot true, the returned view is this FrameLayout, so the lookups search its
        // inflated children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.vote_offer, this, true);
        mMessage = (TextView) view.findViewById(R.id.message);
        mPositive = (TextView) view.findViewById(R.id.positive);
        mNegative = (TextView) view.findViewById(R.id.negative);

        mPositive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositive();
            }
        });

        mNegative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegative();
            }
        });

        // Sets the first-step texts directly, because setState skips onStateChanged while the
        // state is already INIT.
        onStateChanged();
    }

    private void onNegative() {
        doAnalytics(false);
        // No in the first step asks for feedback; no in the rating or feedback step dismisses the
        // prompt.
        if (mState == STATE_INIT) {
            setState(STATE_FEEDBACK);
        } else {
            resetView();
        }
    }

    private void onPositive() {
        doAnalytics(true);
        switch (mState) {
            case STATE_INIT:
                setState(STATE_VOTE);
                break;
            case STATE_VOTE:
                showGooglePlay();
                break;
            case STATE_FEEDBACK:
                showFeedback();
                break;
        }
    }

    private void onStateChanged() {
        switch (mState) {
            case STATE_INIT:
                mMessage.setText(R.string.do_you_like_app_question);
                mPositive.setText(R.string.yes);
                mNegative.setText(R.string.no);
                break;
            case STATE_VOTE:
                mMessage.setText(R.string.rate_us_on_google_play);
                mPositive.setText(R.string.fine);
                mNegative.setText(R.string.no_thanks);
                break;
            case STATE_FEEDBACK:
                mMessage.setText(R.string.tell_us_what_you_dont_like);
                mPositive.setText(R.string.fine);
                mNegative.setText(R.string.no_thanks);
                break;
        }
    }

    private void resetView() {
        // Hiding and then returning to INIT means the next showAnimated starts at the first
        // question.
        setVisibility(View.GONE);
        setState(STATE_INIT);
    }

    private void setState(int newState) {
        // An unchanged state skips the text refresh.
        if (mState != newState) {
            mState = newState;

            onStateChanged();
        }
    }

    private void showFeedback() {
        // The prompt is hidden and reset before the feedback view is shown.
        resetView();
        TvApplication.getInstance().showFeedbackView();
    }

    private void showGooglePlay() {
        resetView();
        ActivityAbout.showGooglePlay(getContext());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState saved = (SavedState) state;
        // Assigned directly and followed by onStateChanged, because setState would skip the
        // refresh when the saved step equals the current one.
        mState = saved.mState;
        onStateChanged();
        // Restores GONE after a finished vote, so the prompt does not reappear.
        setVisibility(saved.mVisibility);
        super.onRestoreInstanceState(saved.getSuperState());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return new SavedState(super.onSaveInstanceState(), mState, getVisibility());
    }

    /**
     * Animate becoming visible
     */
    public void showAnimated() {
        setVisibility(VISIBLE);
        TransitionManagerCompat.beginDelayedTransition((ViewGroup) getParent());
    }

    private static final class SavedState extends BaseSavedState {
        private int mState;
        private int mVisibility;

        SavedState(Parcel parcel) {
            super(parcel);
            mState = parcel.readInt();
            mVisibility = parcel.readInt();
        }
        SavedState(Parcelable cls, int state, int visibility) {
            super(cls);
            mState = state;
            mVisibility = visibility;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Fields are written after the superclass data and read back in the same order by the
            // Parcel constructor.
            super.writeToParcel(out, flags);
            out.writeInt(mState);
            out.writeInt(mVisibility);
        }

        /**
         * Parcelable requires this creator to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcelable) {
                return new SavedState(parcelable);
            }

            @Override
            public SavedState[] newArray(int length) {
                return new SavedState[length];
            }
        };
    }
}
