/*
 * Base fragment that caches its host activity as a BaseSupportActivity on attach, tracks whether
 * its view currently exists, and remembers every receiver registered through the local broadcast
 * manager. onDestroy unregisters all of them in one call and drops every pending message on
 * mHandler. The toolbar and drawer helpers null-check the cached activity before delegating to it.
 * castParent looks at the parent fragment first and falls back to castActivity.
 */
package com.talnemex.tv5.fragment.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.MessageQueue;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.talnemex.libdeviceutils.DeviceType;
import com.talnemex.tv5.activity.base.ActivityUtils;
import com.talnemex.tv5.activity.base.BaseSupportActivity;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class BaseLibUiFragment extends BaseBroadcastFragment implements MessageQueue.IdleHandler {
    /**
     * Handler() binds to the looper of the thread that constructs the fragment; onDestroy clears
     * everything posted to it.
     */
    protected Handler mHandler = new Handler();
    private BaseSupportActivity mSupportActivity;
    private TvLocalBroadcastManager mLocalManager;
    /**
     * Every receiver passed to registerLocal is added here, duplicates included, so onDestroy can
     * unregister the whole list at once.
     */
    private final List<BroadcastReceiver> mRecs = new ArrayList<>();
    private boolean mIsViewCreated;

    public BaseLibUiFragment() {
        mIsViewCreated = false;
    }

    /**
     * use for get parent Activity or Fragment
     * 1. check parent of fragment
     * 2. if not found cast from activity
     *
     * @param clazz class to cast parent
     * @return instance of parent
     */
    protected <T> T castParent(final Class<T> clazz) {
        // try find parent fragments
        final Fragment parent = getParentFragment();
        // A null parent or a parent of another type falls through to the activity cast.
        if ((parent != null) && clazz.isInstance(parent)) {
            return clazz.cast(parent);
        }
        // cast to activity
        return castActivity(clazz);

    }

    public <T> T findFragmentByTag(String tag, Class<T> clazz) {
        return ActivityUtils.findFragmentByTag(getChildFragmentManager(), tag, clazz);
    }

    @Override
    public void onAttach(Activity activity) {
        // registerLocal dereferences mLocalManager, so calling it before onAttach throws a
        // NullPointerException.
        mLocalManager = TvLocalBroadcastManager.getInstance();
        super.onAttach(activity);
        // May stay null; the helpers below check it before using it.
        mSupportActivity = castActivity(BaseSupportActivity.class);
    }

    public boolean isTablet() {
        return DeviceType.calculate(getActivity()).isTablet();
    }

    @Override
    public void onDestroy() {
        // Guards against a destroy without a preceding attach, when the manager was never fetched.
        if (mLocalManager != null) {
            mLocalManager.unregisterReceiver(mRecs);
        }
        mRecs.clear();
        // A null token removes all callbacks and messages, so nothing posted earlier runs after
        // destroy.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void registerLocal(final BroadcastReceiver rec, IntentFilter filter) {
        mRecs.add(rec);
        // Registration is recorded first so the receiver is released in onDestroy.
        mLocalManager.registerReceiver(rec, filter);
    }

    public void registerLocal(final BroadcastReceiver rec, IntentFilter filter, int flags) {
        mRecs.add(rec);
        mLocalManager.registerReceiver(rec, filter, flags);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after super so isViewCreated stays true while subclasses tear the view down.
        mIsViewCreated = false;
    }

    protected boolean isViewCreated() {
        return mIsViewCreated;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIsViewCreated = true;
    }

    protected void setToolbarBackButtonEnabled(Boolean onOff) {
        BaseSupportActivity activity = getSupportActivity();
        if (activity != null) {
            activity.setToolbarBackButtonEnabled(onOff);
        }
    }

    protected void hideDrawerMenu() {
        BaseSupportActivity activity = getSupportActivity();
        if (activity != null) {
            activity.hideDrawerMenu();
        }
    }

    protected ActionBar getSupportActionBar() {
        if (mSupportActivity == null) {
            return null;
        }
        return mSupportActivity.getSupportActionBar();
    }

    protected BaseSupportActivity getSupportActivity() {
        return mSupportActivity;
    }

    protected boolean isActivityStopped() {
        // With no cached activity this counts as stopped.
        return mSupportActivity == null || mSupportActivity.isActivityStopped();
    }

    @Override
    public boolean queueIdle() {
        // Returning false tells the message queue to remove this idle handler after its first run;
        // subclasses override it to stay registered.
        return false;
    }

    /**
     * if this fragment has an options menu - its parent fragment should have one too
     *
     * @param hasMenu member parameter (hasOptionsMenu)
     */
    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
        final Fragment parent = getParentFragment();
        // Only turning the menu on is passed upward; setting false here leaves the parent's flag
        // as it was.
        if (parent != null && hasMenu) {
            parent.setHasOptionsMenu(true);
        }
    }
}
