/*
 * Deprecated fragment that hosts a DrawerLayout and fills it from layout ids given as XML
 * attributes when the fragment is inflated. onCreateView inflates the main layout, builds an
 * ActionBarDrawerToggle and inflates the menu layout into the drawer panel and the content layout
 * into the container. When hiding the action bar on drawer open is enabled, the toggle fades the
 * action bar container as the drawer slides, and the visibility is saved and restored across
 * instance state. Static helpers find the fragment by FRAGMENT_ID in the activity's support
 * fragment manager to close the drawer, lock it or route menu items. init runs from onInflate, and
 * onAttach reads the flag that init sets.
 */
package com.talnemex.tv5.fragment.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.talnemex.libbugsnag.AppBugsnag;
import com.talnemex.tv5.R;
import com.talnemex.tv5.activity.base.ActivityUtils;
import com.talnemex.utils.Util;

@Deprecated
public class DrawerMenuFragment extends BaseFragment {
    /**
     * The static helpers look the fragment up by this id, so it must be added to the activity
     * under it.
     */
    public static final int FRAGMENT_ID = R.id.main_activity_menu;
    public static final String ACTION_DRAWER_CLOSED = "action_drawer_closed";
    private static final String ACTION_BAR_VISIBILITY_KEY = "action_bar_visibility";
    public DrawerLayout mDrawerLayout;
    public ActionBarDrawerToggle mDrawerToggle;
    /**
     * Zero means no menu layout was given, and onCreateView then skips inflating one;
     * mLayoutContent works the same way.
     */
    private int mLayoutMenu = 0;
    private int mLayoutContent = 0;
    private View mActionBarContextView;
    /**
     * Last action bar visibility written to or read from the saved state.
     */
    private int mActionBarVisibility;
    private int mLayoutMain = R.layout.activity_menu_content;
    private boolean mHideActionBarOnDrawerOpen;
    /**
     * Set in onCreateOptionsMenu; stays null until the menu has been created.
     */
    private MenuItem mSearchItem;

    private static DrawerMenuFragment findDrawerMenu(FragmentActivity activity) {
        return ActivityUtils.findFragmentById(activity.getSupportFragmentManager(), FRAGMENT_ID, DrawerMenuFragment.class);
    }

    @Deprecated
    public static boolean hideifNeeded(FragmentActivity activity) {
        return hideIfNeeded(activity);
    }

    public static boolean hideIfNeeded(FragmentActivity activity) {
        if (activity == null) {
            return false;
        }
        final DrawerMenuFragment fragment = findDrawerMenu(activity);
        // True only when a drawer fragment was found and its drawer was open, so the call actually
        // closed it.
        return (fragment != null) && fragment.closeIfNeeded();
    }

    private void collapseSearchView() {
        if (mSearchItem != null) {
            // The action view is assumed to be a SearchView; if there is none, only the collapse
            // is done.
            final SearchView view = (SearchView) MenuItemCompat.getActionView(mSearchItem);
            if (view != null) {
                // The query is cleared without submitting (false) before the view collapses, so
                // reopening shows an empty field.
                view.setQuery("", false);
            }
            MenuItemCompat.collapseActionView(mSearchItem);
        }
    }

    public boolean handleOptionitemSelected(final MenuItem item) {
        if (null == mDrawerLayout) {

            return false;
        }
        final View drawerPanel = mDrawerLayout.findViewById(R.id.main_activity_switcher);
        // The toggle gets the item only while the drawer is unlocked; after
        // setDrawerToggleEnabled(false) locks it closed, this returns false and the caller must
        // handle the home item.
        if (mDrawerToggle != null && (mDrawerLayout.getDrawerLockMode(drawerPanel) == DrawerLayout.LOCK_MODE_UNLOCKED)) {

            // The toggle consumes only the home item, opening or closing the drawer.
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    public static boolean handleOptionItemSelected(FragmentActivity activity, final MenuItem item) {
        final DrawerMenuFragment fragment = findDrawerMenu(activity);
        // Returns false when no drawer fragment is found in the activity.
        return (fragment != null) && fragment.handleOptionitemSelected(item);
    }

    private boolean isDrawerOpen() {
        if (mDrawerLayout == null) {
            return false;
        }
        final View drawerPanel = mDrawerLayout.findViewById(R.id.main_activity_switcher);
        // False when there is no layout yet or the panel is missing.
        return (drawerPanel != null) && (mDrawerLayout.isDrawerOpen(drawerPanel));
    }

    private void initDrawer(final DrawerLayout drawerLayout) {
        if (null == drawerLayout) {
            return;
        }
        // The two string resources are the accessibility descriptions for the open and close
        // actions.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.open_link, R.string.close) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // mActionBarContextView is non-null only when hiding on drawer open is enabled, so
                // otherwise the action bar is left alone.
                if (mActionBarContextView != null) {
                    updateVisibility(View.VISIBLE);
                    Util.setAlpha(mActionBarContextView, 1f);
                }
                if (getActivity() != null) {
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                }

                // Lets other components react to the drawer closing through a local broadcast with
                // ACTION_DRAWER_CLOSED.
                sendLocalBroadcast(new Intent(ACTION_DRAWER_CLOSED));
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (mActionBarContextView != null) {
                    updateVisibility(View.INVISIBLE);
                    Util.setAlpha(mActionBarContextView, 0f);
                }
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    ActivityCompat.invalidateOptionsMenu(activity);
                }
                // An expanded search field is cleared and collapsed so it does not stay open
                // behind the drawer.
                collapseSearchView();
                drawerView.requestFocus();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (mActionBarContextView != null) {
                    updateVisibility(View.VISIBLE);
                    // Alpha fades inversely with the slide: slideOffset 0 is closed and 1 is open,
                    // so 0.25 gives alpha 0.75.
                    Util.setAlpha(mActionBarContextView, 1 - slideOffset);
                }
            }
        };
        // Registers the toggle as the drawer's only listener, replacing any set before.
        drawerLayout.setDrawerListener(mDrawerToggle);
    }

    private void updateVisibility(int visibility) {
        if (mActionBarContextView != null) {
            mActionBarContextView.setVisibility(visibility);
        }
    }

    public void close() {
        if (null == mDrawerLayout) {
            return;
        }
        final View drawerPanel = mDrawerLayout.findViewById(R.id.main_activity_switcher);
        if (null == drawerPanel) {
            return;
        }
        // The close is posted through runOnUiThread so this method can be called from any thread;
        // closeIfNeeded instead runs on the caller's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDrawerLayout.closeDrawer(drawerPanel);
            }
        });
    }

    public boolean closeIfNeeded() {
        if (null == mDrawerLayout) {
            return false;
        }
        final View drawerPanel = mDrawerLayout.findViewById(R.id.main_activity_switcher);
        if (null == drawerPanel) {
            return false;
        }
        // The open state is read before closing so the return value tells the caller whether
        // anything changed.
        boolean isopen = mDrawerLayout.isDrawerOpen(drawerPanel);
        if (isopen) {
            mDrawerLayout.closeDrawer(drawerPanel);
        }
        return isopen;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (mDrawerToggle != null) {
            // The toggle needs the new configuration to refresh its indicator.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    private void init(final Context activity, final AttributeSet attrs) {
        // A TypedArray must be recycled after use; the finally block makes sure this happens even
        // if a read throws.
        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.DrawerMainMenu);
        // The resource value is the default, and the XML attribute below can override it per
        // fragment.
        mHideActionBarOnDrawerOpen = activity.getResources().getBoolean(R.bool.action_bar_hides_on_drawer_opens);
        try {
            mLayoutMenu = a.getResourceId(R.styleable.DrawerMainMenu_layout_menu, 0);
            mLayoutContent = a.getResourceId(R.styleable.DrawerMainMenu_layout_content, 0);
            // Without this attribute the default main layout is kept.
            mLayoutMain = a.getResourceId(R.styleable.DrawerMainMenu_layout_main, R.layout.activity_menu_content);

            mHideActionBarOnDrawerOpen =
                    a.getBoolean(R.styleable.DrawerMainMenu_hide_action_bar_on_drawer_open, mHideActionBarOnDrawerOpen);
        } finally {
            a.recycle();
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (mHideActionBarOnDrawerOpen) {
            // The container is captured only when hiding is enabled; the drawer callbacks skip
            // their alpha changes while it is null.
            mActionBarContextView = Util.getActionBarContainer(activity);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity's view so the fragment does not keep it after
        // detaching.
        mActionBarContextView = null;
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        // Forwards to the Activity overload; the cast throws ClassCastException if the context is
        // not an Activity.
        onInflate((Activity) context, attrs, savedInstanceState);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        init(activity, attrs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes sure onCreateOptionsMenu is called, which is where mSearchItem is captured.
        setHasOptionsMenu(true);
        // onAttach runs before onCreate, so the container is already known here; without hiding
        // enabled nothing is restored.
        if (savedInstanceState != null && mActionBarContextView != null) {
            // Falls back to VISIBLE when no value was saved.
            mActionBarVisibility = savedInstanceState.getInt(ACTION_BAR_VISIBILITY_KEY, View.VISIBLE);
            updateVisibility(mActionBarVisibility);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the container's current visibility so onCreate can restore it after recreation.
        if (outState != null && mActionBarContextView != null) {
            mActionBarVisibility = mActionBarContextView.getVisibility();
            outState.putInt(ACTION_BAR_VISIBILITY_KEY, mActionBarVisibility);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (menu != null) {
            mSearchItem = menu.findItem(R.id.menu_search);
        }
    }

    /*
     * returns the inflated main layout with the menu and content layouts inflated into it
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With a non-null container, inflate attaches the layout to it and returns the container,
        // so the lookups below search the whole container.
        ViewGroup res = (ViewGroup) inflater.inflate(mLayoutMain, container);
        if (res == null) {
            return null;
        }
        mDrawerLayout = res.findViewById(R.id.drawer_layout);

        // initDrawer does nothing if the layout has no drawer_layout view.
        initDrawer(mDrawerLayout);
        if (mLayoutMenu != 0) {
            initMenu(inflater, res, mLayoutMenu);
        }
        if (mLayoutContent != 0) {
            initContent(LayoutInflater.from(getActivity()), res, mLayoutContent);
        }

        return res;
    }

    private void initContent(final LayoutInflater inflater, final ViewGroup container, final int resource) {
        try {
            // Content goes into the view with id container and is attached directly to it.
            final ViewGroup fl_container = container.findViewById(R.id.container);
            if (null != fl_container) {
                inflater.inflate(resource, fl_container, true);
            }
        } catch (Throwable t) {
            // Inflation failures are reported to Bugsnag and swallowed, so the view is still
            // returned, just without content.
            AppBugsnag.bugsnagNotify(t, null);
        }

    }

    private void initMenu(final LayoutInflater inflater, final ViewGroup container, final int resource) {

        // The menu goes into the drawer panel; unlike initContent, inflation errors here are not
        // caught.
        final ViewGroup fl_container = container.findViewById(R.id.main_activity_switcher);
        if (null != fl_container) {
            inflater.inflate(resource, fl_container, true);
        }

    }

    public static void enableBackButtonInActionbar(AppCompatActivity activity, boolean enabled) {
        final DrawerMenuFragment fragDrawer = ActivityUtils.findFragmentById(activity.getSupportFragmentManager(), FRAGMENT_ID, DrawerMenuFragment.class);
        final ActionBar bar = activity.getSupportActionBar();
        if (null != bar) {
            // With a drawer toggle the home button always shows, and enabled switches between the
            // back arrow (true turns the drawer indicator off) and the drawer icon (false).
            if (fragDrawer != null && fragDrawer.mDrawerToggle != null) {

                bar.setDisplayHomeAsUpEnabled(true);
                bar.setHomeButtonEnabled(true);
                fragDrawer.mDrawerToggle.setDrawerIndicatorEnabled(!enabled);
            } else {
                // Without a toggle, enabled directly shows or hides the home/up button.
                bar.setDisplayHomeAsUpEnabled(enabled);
                bar.setHomeButtonEnabled(enabled);
            }
        }
    }

    public static void setDrawerToggleEnabled(FragmentActivity activity, boolean enabled) {
        final DrawerMenuFragment fragment = ActivityUtils.findFragmentById(activity.getSupportFragmentManager(), FRAGMENT_ID, DrawerMenuFragment.class);
        if (fragment != null && fragment.mDrawerLayout != null) {
            if (enabled) {
                // Unlocked lets the user swipe the drawer and lets the home item toggle it.
                fragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                // Locked closed closes the drawer and keeps it shut, and handleOptionitemSelected
                // then returns false.
                fragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            // Brings the indicator in line with the drawer's open state restored by the layout.
            mDrawerToggle.syncState();
        }
    }

    public static void hide(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        final DrawerMenuFragment fragment = findDrawerMenu(activity);
        if (fragment != null) {
            fragment.close();
        }
    }

    public void setHideActionBarOnDrawerOpen(boolean hideActionBarOnDrawerOpen) {
        mHideActionBarOnDrawerOpen = hideActionBarOnDrawerOpen;

        // Turning hiding on captures the container and, if the drawer is already open, hides it at
        // once.
        if (mHideActionBarOnDrawerOpen) {
            mActionBarContextView = Util.getActionBarContainer(getActivity());
            if (isDrawerOpen()) {
                updateVisibility(View.INVISIBLE);
                Util.setAlpha(mActionBarContextView, 0f);
            }
        } else {
            // Turning hiding off restores the action bar first if the drawer is open, then drops
            // the container reference, in that order, so the restore still has a view to act on.
            if (isDrawerOpen()) {
                updateVisibility(View.VISIBLE);
                Util.setAlpha(mActionBarContextView, 1f);
            }
            mActionBarContextView = null;
        }
    }
}
