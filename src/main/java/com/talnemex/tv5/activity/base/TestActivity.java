/*
 * Minimal activity built on BaseSupportActivity that wires a navigation drawer to the action bar
 * and inflates test_menu. onCreate runs the base first, sets the layout, then creates an
 * ActionBarDrawerToggle whose open and close callbacks rebuild the options menu. onPostCreate
 * syncs the toggle's indicator and onConfigurationChanged forwards to it. Menu clicks reach the
 * toggle before the base class. Both fragment hooks are empty, so the base onCreate adds no
 * fragments.
 */
package com.talnemex.tv5.activity.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.talnemex.tv5.R;

public class TestActivity extends BaseSupportActivity implements OnShowMessageListener {

    private static final String TAG = "TestActivity";
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mDrawerToggle is created in onCreate, so this relies on onCreate having run first.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, which otherwise finds no drawer view.
        setContentView(R.layout.activity_test);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open_link, R.string.close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Invalidating makes the system call onPrepareOptionsMenu again, so the menu
                // follows the drawer's open or closed state.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.test_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerLayout != null) {
            // The toggle consumes the home button click to open or close the drawer; other items
            // go to the base class, which broadcasts any item intent.
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the indicator with the drawer's open state once the view state has been restored.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void addNoUiFragments(FragmentManager frManager) {
    }

    @Override
    protected void addUiFragments(FragmentManager frManager) {
    }

}
