package com.talnemex.tv5.activity.base;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.talnemex.tv5.R;
import com.talnemex.utils.ApiHelper;
import com.talnemex.utils.OnOptionsItemsHandler;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 * Base activity that wires the search action view and the refresh progress item into the options
 * menu. It also lets an optional handler take part in menu creation.
 */
public abstract class ActionBarFragmentSupportActivity extends AppCompatActivity {

    protected Menu mOptionsMenu;
    private View mRefreshIndeterminateProgressView = null;
    private boolean mIsRefreshing = false;

    /**
     * Starts as an empty reference, so get() returns null and nothing is dispatched until a
     * handler is set. setOnOptionsItemsHandler swaps in a weak reference, so this activity does
     * not keep the handler alive.
     */
    private Reference<OnOptionsItemsHandler> mOptionsItemsHandler =
            new SoftReference<OnOptionsItemsHandler>(null);


    /**
     * Invoke options items handler, if specified
     *
     * @param menu the options menu
     */
    private void dispatchOnOptionItemHandler(Menu menu) {

        // The handler may have been collected already; it is read once so the check and the call
        // see the same object.
        final OnOptionsItemsHandler h = mOptionsItemsHandler.get();
        if (h == null) {
            return;
        }
        h.onCreateOptionsMenu(menu);
    }

    /**
     * Handle search interface in the actionbar
     *
     * @param item the menu item with search interface
     */
    @SuppressLint("NewApi")
    private void handleSearchView(MenuItem item) {

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        if (searchView == null) {
            return;
        }

        searchView.setQueryHint(getString(R.string.search_hint_market));

        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                final ActionBar actionBar = getSupportActionBar();
                CharSequence title = null;
                if (actionBar != null) {
                    title = actionBar.getTitle();
                } else {
                    title = getTitle();
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the item expand; the collapse callback above also returns
                // true, so collapsing is always allowed.
                return true;
            }
        });

        final SearchManager searchManager =
                (SearchManager) getSystemService(SEARCH_SERVICE);
        // The query hint and expand listener are already set at this point; only the searchable
        // info depends on the service and the platform flag.
        if (searchManager == null || !ApiHelper.HAS_SEARCHABLE_INFO) {
            return;
        }

        final SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
        if(info != null) {
            searchView.setSearchableInfo(info);

        }
    }

    /**
     * Check if the input string is null, has zero length or contains only whitespaces.
     */
    private boolean isEmptyString(CharSequence str) {

        // Whitespace-only text counts as empty, e.g. "  " trims to length 0.
        return TextUtils.isEmpty(str) || str.toString().trim().length() == 0;
    }

    /**
     * Get actionbar title
     */
    public CharSequence getBarTitle() {

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            return actionBar.getTitle();
        }
        return super.getTitle();
    }

    /**
     * Use the framework invalidateOptionsMenu when available, otherwise the support one
     *
     */
    @SuppressLint("NewApi")
    @Override
    public void invalidateOptionsMenu() {

        if (ApiHelper.HAS_INVALIDATE_OPTIONS_MENU) {

            super.invalidateOptionsMenu();
        } else {

            supportInvalidateOptionsMenu();
        }
    }

    /**
     * On back pressed collapse search view if expanded
     */
    @Override
    public void onBackPressed () {

        // mOptionsMenu stays null until onCreateOptionsMenu has run; until then back goes straight
        // to the default handling.
        if (mOptionsMenu != null) {
            final MenuItem item = mOptionsMenu.findItem(R.id.menu_search);
            // If the search view is expanded, collapse it
            if (item != null && MenuItemCompat.isActionViewExpanded(item)) {
                MenuItemCompat.collapseActionView(item);
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Handle search action view in the options menu
     *
     * @param menu the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The handler runs before the search item is looked up, so a search item it adds to the
        // menu is configured too.
        dispatchOnOptionItemHandler(menu);

        mOptionsMenu = menu;

        // Associate search view configuration with the SearchView
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null) {
            handleSearchView(searchItem);
        }
        // A rebuilt menu has new items, so a progress view cached for the old menu is dropped and
        // inflated again when needed.
        mRefreshIndeterminateProgressView = null;
        if (mIsRefreshing) {
            setRefreshActionItemState(menu, true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This method allows to store a reference to the OnOptionsItemsHandler instance
     *
     * @param handler the handler instance
     */
    public ActionBarFragmentSupportActivity setOnOptionsItemsHandler(OnOptionsItemsHandler handler) {

        mOptionsItemsHandler = new WeakReference<OnOptionsItemsHandler>(handler);
        return this;
    }

    /**
     * Toggle the refresh progress action item.
     */
    public void setRefreshActionItemState(boolean refreshing) {
        // The menu is rebuilt only on a real change; the rebuild reapplies the state through
        // onCreateOptionsMenu.
        if (mIsRefreshing != refreshing) {
            mIsRefreshing = refreshing;
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Set the activity title on actionbar
     *
     * @param title title to set
     */
    @Override
    public void setTitle(CharSequence title) {

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            super.setTitle(title);
        }
    }

    /**
     * Replace the progress wheel item with a refresh item.
     *
     * @param menu a reference to the options menu
     * @param refreshing if true progress wheel is shown
     */
    public void setRefreshActionItemState(Menu menu, boolean refreshing) {
        // The state is stored even without a menu, so the next onCreateOptionsMenu applies it.
        mIsRefreshing = refreshing;
        if (menu == null) {
            return;
        }

        final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        if (refreshItem != null) {
            if (refreshing) {
                // The item is made visible only when a new progress view is inflated; clearing the
                // action view leaves visibility unchanged.
                if (mRefreshIndeterminateProgressView == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    mRefreshIndeterminateProgressView =
                            inflater.inflate(R.layout.actionbar_indeterminate_progress, null);
                    refreshItem.setVisible(true);
                }

                MenuItemCompat.setActionView(refreshItem, mRefreshIndeterminateProgressView);
            } else {
                MenuItemCompat.setActionView(refreshItem, null);
            }
        }
    }
}
