/*
 * Installs the layout's toolbar as the support action bar and, when the layout has a drawer, wires
 * a DrawerToggle whose navigation button either opens the drawer or acts as a back button. It also
 * fills a header container with a view built by the fragment in the container. onCreate looks up
 * the views and builds the toggle, and onPostCreate syncs the toggle and builds the first header.
 * showFragmentPage clears the header before each page change, and invalidateHeader() rebuilds it
 * later. Every drawer method checks mDrawerToggle or mDrawerLayout for null, so layouts without a
 * drawer still work.
 */
package com.talnemex.tv5.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.talnemex.tv5.R;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.lang.ref.WeakReference;

public class ActivityToolbarBase extends ActivityMainBase {
    public interface IHeaderViewProvider {
        View onCreateHeaderView(Context context, ViewGroup container);
    }

    /**
     * Wraps the toggle's navigation click handling so one button serves two roles. While the
     * drawer indicator shows, the click goes to the listener the toggle held when this wrapper was
     * built; otherwise it goes to the activity's back handling.
     */
    private static final class NavigationButtonListener implements View.OnClickListener {
        private final DrawerToggle mDrawerToggle;
        private final View.OnClickListener mOriginListener;

        private NavigationButtonListener(DrawerToggle drawerToggle) {
            mDrawerToggle = drawerToggle;
            // Captured before initDrawer installs this wrapper, so it holds the toggle's earlier
            // listener rather than this object.
            mOriginListener = mDrawerToggle.getToolbarNavigationClickListener();
        }

        @Override
        public void onClick(View v) {
            if(mDrawerToggle.isDrawerIndicatorEnabled()) {
                mOriginListener.onClick(v);
            } else {
                mDrawerToggle.getActivity().onToolbarBackButtonClick();
            }
        }
    }

    private static final class DrawerToggle extends ActionBarDrawerToggle {
        /**
         * Held weakly so the toggle, kept by the drawer as its listener, does not keep the
         * activity reachable; getActivity() can therefore return null.
         */
        private final WeakReference<ActivityToolbarBase> mActivity;

        public DrawerToggle(ActivityToolbarBase activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
            mActivity = new WeakReference<>(activity);
        }

        protected ActivityToolbarBase getActivity() {
            return mActivity.get();
        }

        /** Called when a drawer has settled in a completely closed state. */
        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            AppCompatActivity activity = getActivity();
            if (activity != null) {
                // Rebuilds the options menu so it matches the closed-drawer state.
                activity.supportInvalidateOptionsMenu();
            }
            // Announces the close to local broadcast receivers under the action
            // "action_drawer_closed".
            TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent("action_drawer_closed"));
        }

        /** Called when a drawer has settled in a completely open state. */
        public void onDrawerOpened(final View drawerView) {
            super.onDrawerOpened(drawerView);
            ActivityToolbarBase activity = getActivity();
            if(activity != null) {
                activity.supportInvalidateOptionsMenu();
                // Closes any open search view so it does not remain expanded behind the drawer.
                activity.collapseSearchView();
            }
            // Moves focus into the drawer so key navigation starts inside it.
            drawerView.requestFocus();
        }
    }

    private DrawerLayout mDrawerLayout;
    private DrawerToggle mDrawerToggle;
    private CollapsingToolbarLayout mToolbarLayout;
    private Toolbar mToolbar;
    private FrameLayout mHeaderContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToolbar = (Toolbar) findViewById(R.id.action_bar);
        mToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mHeaderContainer = (FrameLayout) findViewById(R.id.header_container);

        setSupportActionBar(mToolbar);

        if (mDrawerLayout != null) {
            // initDrawer runs only when the layout contains a drawer, so mDrawerToggle stays null
            // otherwise.
            initDrawer(mDrawerLayout);
        }
    }

    @Override
    protected int getContentResource() {
        return R.layout.activity_collapsing_toolbar;
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            // Synced here, after state restore, so the indicator matches whether the drawer was
            // restored open or closed.
            mDrawerToggle.syncState();
        }
        invalidateHeader();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            // The toggle needs configuration changes forwarded to keep its indicator in step.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mToolbarLayout != null) {
            // Mirrored into the collapsing layout, which draws its own title.
            mToolbarLayout.setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean handleDrawerOptionItemSelected(MenuItem item) {
        return mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item);
    }

    @Override
    public void showFragmentPage(@NonNull Class<? extends Fragment> fragment, @NonNull String tag, boolean allowStateLoss, @NonNull Bundle args) {
        // Clears the old page's header before switching, since it belongs to the fragment being
        // replaced.
        invalidateHeader(null);
        super.showFragmentPage(fragment, tag, allowStateLoss, args);
    }

    @Override
    public void setToolbarBackButtonEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (mDrawerToggle != null) {
                // With a drawer, the home button stays visible and only its icon changes:
                // enabled=true hides the drawer indicator, so NavigationButtonListener routes
                // clicks to onToolbarBackButtonClick.
                mDrawerToggle.setDrawerIndicatorEnabled(!enabled);
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                // Without a drawer, the home button shows only while back is enabled.
                actionBar.setDisplayHomeAsUpEnabled(enabled);
            }
        }
    }

    @Override
    public void setDrawerMenuLocked(boolean locked) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Locking also hides the home button so the toolbar cannot open the drawer.
            actionBar.setDisplayHomeAsUpEnabled(!locked);
        }
        if (mDrawerLayout != null) {
            if (locked) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    @Nullable
    protected View findDrawerMenu() {
        if (mDrawerLayout == null) {
            return null;
        }
        // A non-null result implies mDrawerLayout is non-null, which the callers below rely on.
        return mDrawerLayout.findViewById(R.id.drawer_menu);
    }

    public void hideDrawerMenu() {
        final View drawerView = findDrawerMenu();
        if (drawerView != null) {
            // Posted to the UI thread so callers on other threads can close the drawer.
            runOnUiThread(new Runnable() {
                public void run() {
                    mDrawerLayout.closeDrawer(drawerView);
                }
            });
        }
    }

    @Override
    public boolean hideDrawerMenuIfNeeded() {
        View drawerMenu = findDrawerMenu();
        if (drawerMenu != null) {
            if (mDrawerLayout.isDrawerOpen(drawerMenu)) {
                mDrawerLayout.closeDrawer(drawerMenu);
                return true;
            }
        }
        return false;
    }

    private void initDrawer(DrawerLayout drawer) {
        if (drawer == null) {
            return;
        }
        mDrawerToggle = new DrawerToggle(this, drawer, mToolbar, R.string.open_link, R.string.close);
        // The toggle becomes the drawer's listener, which is how DrawerToggle receives
        // onDrawerOpened and onDrawerClosed.
        drawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.setToolbarNavigationClickListener(new NavigationButtonListener(mDrawerToggle));
    }

    public void invalidateHeader() {
        // Uses the fragment shown in R.id.container, looked up as an IHeaderViewProvider, as the
        // header source.
        invalidateHeader(findFragmentById(R.id.container, IHeaderViewProvider.class));
    }

    private void invalidateHeader(IHeaderViewProvider headerViewProvider) {
        if(mHeaderContainer != null) {
            // Cleared first, so the container holds at most one header; a null provider or a null
            // view leaves it empty.
            mHeaderContainer.removeAllViews();
            if(headerViewProvider != null) {
                View headerView = headerViewProvider.onCreateHeaderView(this, mHeaderContainer);
                if(headerView != null) {
                    mHeaderContainer.addView(headerView);
                }
            }
        }
    }
}
