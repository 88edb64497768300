/*
 * A single walkthrough page that inflates whatever layout id its arguments carry and wires the two
 * buttons that layout may contain. The layout id is stored under Intent.EXTRA_TEXT and an is-last
 * flag under LAST; setArguments copies the flag into mIsLast, and saved state restores it on
 * recreation. next_button takes click and key listeners from the parent fragment, but only when
 * the parent implements those interfaces, and is hidden on the last page. next_button_last ends
 * the walkthrough through the activity's NewFeaturesCallback.
 */
package com.talnemex.tv5.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.R;

public class NewFeaturesPageFragment extends Fragment {

    private static final String ANALYTICS_CATEGORY = "welcome";
    private static final String LAST = "last";
    /**
     * Set from the arguments and from saved state. It decides button visibility and whether a
     * click is reported as finish or skip.
     */
    protected boolean mIsLast;

    /**
     * The one-argument form always builds a non-last page.
     */
    public static NewFeaturesPageFragment newInstance(int layout) {
        return newInstance(layout, false);
    }

    public static NewFeaturesPageFragment newInstance(int layout, boolean is_last) {
        final NewFeaturesPageFragment fragment = new NewFeaturesPageFragment();

        Bundle args = new Bundle();
        // The layout id travels under the Intent.EXTRA_TEXT key, which onCreateView reads back
        // with getInt.
        args.putInt(Intent.EXTRA_TEXT, layout);
        args.putBoolean(LAST, is_last);
        fragment.setArguments(args);

        return fragment;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(getArguments().getInt(Intent.EXTRA_TEXT), container, false);
        @SuppressLint("CutPasteId")
        Button textView = (Button) v.findViewById(R.id.next_button);
        if (textView != null) {

            Fragment parent = getParentFragment();
            if (parent != null) {
                // Each listener is attached only if the parent implements that interface;
                // otherwise the button keeps whatever the layout gives it.
                if (parent instanceof View.OnClickListener) {
                    textView.setOnClickListener((View.OnClickListener) parent);
                }
                if (parent instanceof View.OnKeyListener) {
                    textView.setOnKeyListener((View.OnKeyListener) parent);
                }
            }

            // GONE rather than INVISIBLE, so on the last page the hidden button also takes no
            // space.
            if (mIsLast) {
                textView.setVisibility(View.GONE);
            }
        }
        textView = (Button) v.findViewById(R.id.next_button_last);
        if (textView != null) {
            textView.setOnKeyListener(mSkipKeyListener);
            textView.setOnClickListener(mSkipClickListener);
            // On a non-last page this button keeps the visibility set in the layout.
            if (mIsLast) {
                textView.setVisibility(View.VISIBLE);
            }
        }
        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setArguments has already set mIsLast; the saved value replaces it only on recreation.
        if (savedInstanceState != null) {
            mIsLast = savedInstanceState.getBoolean(LAST, false);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(LAST, mIsLast);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mIsLast = args.getBoolean(LAST, false);
    }



    /**
     * These are inner-class instances bound to this fragment, so getResources and getActivity are
     * resolved when the event arrives, not at construction.
     */
    protected final SkipClickListener mSkipClickListener = new SkipClickListener();
    protected final SkipKeyListener mSkipKeyListener = new SkipKeyListener();

    protected class SkipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (getResources().getBoolean(R.bool.send_cattani_analytics)) {
                // A click is reported as finish on the last page and as skip on any other page.
                Analytics.sendAction(ANALYTICS_CATEGORY, mIsLast ? "finish" : "skip", "", 0L);
            }
            setNewFeaturesShown(getActivity());
        }
    }

    protected class SkipKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Notifies on key down for centre or enter and consumes the event, so the button's
            // click path, including its analytics action, does not run.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                setNewFeaturesShown(getActivity());
                return true;
            }
            return false;
        }
    }

    /**
     * A null activity, as when the fragment is detached, or an activity without the callback makes
     * this call do nothing.
     */
    protected static void setNewFeaturesShown(@Nullable Activity activity) {
        if (activity != null && activity instanceof NewFeaturesFragment.NewFeaturesCallback) {
            ((NewFeaturesFragment.NewFeaturesCallback)activity).onFeaturesShown();
        }
    }
}
