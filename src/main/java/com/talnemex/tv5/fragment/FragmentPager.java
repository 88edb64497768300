/*
 * Hosts a ViewPager of child fragments described by Page entries. The page list may arrive before
 * or after the view exists: setPages and onViewCreated both call tryShowPages, which installs an
 * adapter only once the view and a page list both exist and no adapter is set yet. cleanPages
 * drops the list and detaches the adapter, so a later setPages can install a new one. Child
 * fragments are created by reflection in the child fragment manager, with each Page's args as
 * their arguments.
 */
package com.talnemex.tv5.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.talnemex.tv5.R;
import com.talnemex.tv5.fragment.base.BaseLibUiFragment;
import com.talnemex.tv5.view.FragmentStatePageAdapterTv5;
import com.talnemex.widgets.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements pager with fragments
 */
public class FragmentPager extends BasePageFragment implements ViewPager.OnPageChangeListener {
    protected ViewPager mPager;
    protected PagerSlidingTabStrip mIndicator;

    private ArrayList<Page> mPages;

    protected void cleanPages() {
        mPages = null;
        // mPager is only assigned in onViewCreated, so the adapter is detached only once the view
        // exists.
        if (isViewCreated()) {
            if (mPager != null && mPager.getAdapter() != null) {
                mPager.setAdapter(null);
            }
        }
    }

    /**
     * The returned layout must contain a ViewPager with id pager; the pager_indicator tab strip is
     * optional.
     */
    protected int getLayoutRes() {
        return R.layout.fragment_pager;
    }

    protected ArrayList<Page> getPages() {
        return mPages;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        // The three page change callbacks below are empty, for subclasses to override.
        mPager.setOnPageChangeListener(this);
        View vi = view.findViewById(R.id.pager_indicator);
        if (vi != null && vi instanceof PagerSlidingTabStrip) {
            mIndicator = (PagerSlidingTabStrip) vi;
        }
        tryShowPages();
    }

    protected void setCurrentItem(int index) {
        // Expects pages to be set; an index outside the list is ignored. Example: with 3 pages,
        // index 3 does nothing.
        if (index >= 0 && index < mPages.size()) {
            mPager.setCurrentItem(index);
        }
    }

    protected void setPages(ArrayList<Page> pages) {
        mPages = pages;
        tryShowPages();
    }

    protected void tryShowPages() {
        // The adapter null check keeps an installed adapter in place, so a new page list shows
        // only after cleanPages.
        if (isViewCreated() && mPages != null && mPager.getAdapter() == null) {
            mPager.setAdapter(
                    new FragmentPagerAdapter(getChildFragmentManager(), mPages));
            mPager.setAddStatesFromChildren(true);
            // The starting page comes from the getCurrentItem hook, 0 unless overridden.
            mPager.setCurrentItem(getCurrentItem());
            if (mIndicator != null) {
                mIndicator.setViewPager(mPager);
                mIndicator.setOnPageChangeListener(this);
            }
        }
    }

    /**
     * Override to choose the initially shown page; tryShowPages reads it once when the adapter is
     * installed.
     */
    protected int getCurrentItem() {
        return 0;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int scrollState) {

    }

    /**
     * Immutable description of one tab: the fragment class, its title and optional arguments.
     */
    public static final class Page {
        public final Class<? extends BaseLibUiFragment> fragmentClass;
        public final CharSequence title;
        public final Bundle args;

        public Page(Class<? extends BaseLibUiFragment> cl, CharSequence title) {
            this(cl, title, null);
        }

        public Page(Class<? extends BaseLibUiFragment> cl, CharSequence title, Bundle args) {
            fragmentClass = cl;
            this.title = title;
            this.args = args;
        }
    }

    private final class FragmentPagerAdapter extends FragmentStatePageAdapterTv5 {
        private final List<Page> pages;

        public FragmentPagerAdapter(FragmentManager fm, List<Page> elements) {
            super(fm);
            pages = elements;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            try {
                Page p = pages.get(position);
                // newInstance needs a public no-argument constructor; if that fails, the stack
                // trace is printed and null is returned for the position.
                Fragment item = p.fragmentClass.newInstance();
                if (p.args != null) {
                    item.setArguments(p.args);
                }
                return item;
            } catch (java.lang.InstantiationException
                    | IllegalAccessException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Uses the same positions as getItem, so each title matches its fragment.
            return pages.get(position).title;
        }
    }
}
