/*
 * Base for fragments that declare their broadcast receivers once, in initBroadcasts during
 * onCreate, and have them registered on every onStart and unregistered on every onStop. Global
 * receivers are registered with the activity after mCategory is added to their filter, so only
 * intents carrying that category match. Local receivers go to the local broadcast manager from
 * BaseFragment. The category defaults to the app name when the fragment attaches, unless
 * setCategory supplied one earlier.
 */
package com.talnemex.tv5.fragment.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.tv5.R;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBehaveFragmentBroadcast extends BaseBehaveFragment {
    public static final String KEY_CATEGORY = "category";
    private String mCategory;
    /**
     * Receivers registered with the activity, category-filtered.
     */
    private final List<BroadcastAction> mActions = new ArrayList<>();
    /**
     * Receivers registered with the local broadcast manager.
     */
    private final List<BroadcastAction> mLocalActions = new ArrayList<>();

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Only filled when empty, so a category set before attach is kept.
        if (TextUtils.isEmpty(mCategory)) {
            mCategory = activity.getString(R.string.app_name);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses only record receivers here; nothing is registered until onStart.
        initBroadcasts();
    }

    @Override
    public void onPause() {
        LogTv.d(this, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        LogTv.d(this, "onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        LogTv.d(this, "onStart");
        super.onStart();
        final Activity activity = getActivity();
        for (BroadcastAction action : mActions) {
            final IntentFilter filter = action.mFilter;
            // The category is added to the stored filter object itself, so it stays on it for
            // later starts.
            filter.addCategory(mCategory);
            activity.registerReceiver(action.mReciever, filter);
        }
        for (BroadcastAction action : mLocalActions) {
            mLocalBroadcast.registerReceiver(action.mReciever, action.mFilter);
        }
    }

    @Override
    public void onStop() {
        LogTv.d(this, "onStop");
        final Activity activity = getActivity();
        // Unregistering a receiver that is not registered throws; errors are ignored so the
        // remaining receivers are still removed.
        for (BroadcastAction action : mActions) {
            try {
                activity.unregisterReceiver(action.mReciever);
            } catch (final Throwable e) {
                /** do nothing **/
            }
        }
        for (BroadcastAction action : mLocalActions) {
            try {
                mLocalBroadcast.unregisterReceiver(action.mReciever);
            } catch (final Throwable e) {
                /** do nothing **/
            }
        }
        super.onStop();
    }

    /**
     * Only records the pair; it takes effect at the next onStart. The same holds for
     * registerReciever.
     */
    protected void registerLocalReciever(IntentFilter filter, BroadcastReceiver receiver) {
        mLocalActions.add(new BroadcastAction(filter, receiver));
    }

    protected void registerReciever(IntentFilter filter, BroadcastReceiver receiver) {
        mActions.add(new BroadcastAction(filter, receiver));
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    protected void unregisterReciever(BroadcastReceiver receiver) {
        // actions are compared by receiver only
        if (mActions.remove(new BroadcastAction(null, receiver)) && getActivity() != null) {
            try {
                getActivity().unregisterReceiver(receiver);
            } catch (final IllegalArgumentException e) {
                // not registered while the fragment is stopped
            }
        }
    }

    protected abstract void initBroadcasts();

    /**
     * Equality and hash use the receiver only, so a probe built with a null filter finds the
     * stored entry. Exact class comparison means subclasses never match.
     */
    private static class BroadcastAction {
        public final IntentFilter mFilter;
        public final BroadcastReceiver mReciever;

        public BroadcastAction(IntentFilter filter, BroadcastReceiver reciever) {
            mFilter = filter;
            mReciever = reciever;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null)
                return false;
            if (!o.getClass().equals(BroadcastAction.class))
                return false;
            BroadcastAction other = (BroadcastAction) o;

            if (mReciever == null) {
                if (other.mReciever != null)
                    return false;
            } else if (!mReciever.equals(other.mReciever))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mReciever == null) ? 0 : mReciever.hashCode());
            return result;
        }
    }
}
