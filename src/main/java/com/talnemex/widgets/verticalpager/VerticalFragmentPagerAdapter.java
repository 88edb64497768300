/*
 * Serves pager pages as fragments held in a FragmentManager, tagging each by container id and item
 * id so that a fragment already there is reattached instead of rebuilt. Calls between startUpdate
 * and finishUpdate share one lazily begun transaction: instantiateItem adds or attaches,
 * destroyItem removes, and finishUpdate commits and runs it. Subclasses supply new fragments
 * through getItem, and getItemId defaults to the position. No adapter state is saved or restored.
 */
package com.talnemex.widgets.verticalpager;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Same as FragmentPagerAdapter, but with vertical scroll support.
 */
public abstract class VerticalFragmentPagerAdapter extends PagerAdapter{

    private static final String TAG = "VFPagerAdapter";
    private static final boolean DEBUG = false;
    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;
    private Fragment mCurrentPrimaryItem = null;


    public VerticalFragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager= fm;
    }


    /**
     * With container id 5 and item id 2 the tag is android:switcher:5:2, so tags differ per
     * container and per item.
     */
    private static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }


    /**
     * Tags are built from this id, so by default position 3 always looks up the fragment tagged
     * with item 3.
     */
    public long getItemId(int position) {
        return position;
    }


    @Override
    public void startUpdate(ViewGroup container) {
    }


    public abstract Fragment getItem(int position);


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Created on first need and reused by later add, attach and remove calls until
        // finishUpdate commits it.
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        final long itemId = getItemId(position);
        final String name = makeFragmentName(container.getId(), itemId);
        // A fragment found under the tag is still in the manager, so it is attached again and
        // getItem is not called.
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment, makeFragmentName(container
                    .getId(), itemId));
        }
        fragment.setMenuVisibility(true);
        fragment.setUserVisibleHint(true);
        return fragment;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Removal, not detach, drops the fragment from the manager, so a later instantiateItem for
        // this position calls getItem again.
        mCurTransaction.remove((Fragment) object);
    }


    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }


    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Commits even after state was saved, clears the field so the next update starts a new
            // transaction, then executes pending transactions before returning.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page view belongs to a fragment only when it is that fragment's own root view.
        return ((Fragment) object).getView() == view;
    }


    @Override
    public Parcelable saveState() {
        return null;
    }


    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
