package com.talnemex.tv5.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.talnemex.tv5.R;
import com.talnemex.utils.dialogs.DialogProgress;

/**
 * The activity that performs system search and processes the search intent dispatched to it.
 */
public abstract class BaseSearchableSupportActivity extends BaseSupportActivity {

    /**
     * The progress dialog appears only if the launch is not cancelled within 500 ms; the dialog
     * itself gets a 2000 ms timeout.
     */
    private static final int SEARCH_PROGRESS_LAUNCH_DELAY_MS = 500;
    private static final int SEARCH_PROGRESS_TIMEOUT_MS = 2000;

    private Handler mHandler;

    private final Runnable mLaunchProgress = new Runnable() {

        @Override
        public void run() {
            showDialog(DialogProgress.newInstance(SEARCH_PROGRESS_TIMEOUT_MS));
        }
    };

    /**
     * Handle incoming intent. If search intent was dispatched provide an extra hook for
     * search intent subclasses may want to handle
     *
     * @param intent the incoming intent
     * @param createDialog a value indicating whether the search view should be collapsed first
     */
    private void handleIntent(Intent intent, boolean createDialog) {

        // Intents other than ACTION_SEARCH are ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            // True only from onNewIntent, when a new search was started from this activity's own
            // action bar. On first creation no menu exists yet.
            if (createDialog) {
                collapseSearchView();
            }
            onSearchIntent(intent);
        }
    }

    /**
     * In case we're inside the search activity the options menu may be available
     *
     * @return true if there was option menu on the screen
     */
    public boolean collapseSearchView() {

        if (mOptionsMenu != null) {
            final MenuItem item = mOptionsMenu.findItem(R.id.menu_search);
            if (item != null) {
                final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
                // The query is cleared before collapsing, so reopening the search view starts
                // empty.
                searchView.setQuery("", false);
                return MenuItemCompat.collapseActionView(item);
            }
        }
        return false;
    }

    /**
     * Cancel the pending progress dialog launch
     */
    public void hideProgress() {

        // Only cancels a launch that is still pending; a dialog already shown is not dismissed
        // here.
        mHandler.removeCallbacks(mLaunchProgress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        handleIntent(getIntent(), false);
    }

    /**
     * This is necessary in case there was already started search and user started new search
     * from actionbar
     *
     * @param intent the new intent
     */
    @Override
    protected void onNewIntent(Intent intent) {

        // Cancels the previous search's pending launch, so at most one is queued.
        mHandler.removeCallbacks(mLaunchProgress);
        handleIntent(intent, true);
    }

    /**
     * Base implementation passes the search intent to registered local broadcast receivers
     * and schedules the progress dialog, unless the intent was launched from history
     */
    protected void onSearchIntent(Intent intent) {

        // Intents replayed from recents carry this flag; they are not broadcast again and show no
        // progress.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            sendLocalBroadcast(intent);
            showProgressDialog();
        }
    }

    protected void showProgressDialog() {

        // A hideProgress call within 500 ms means the dialog is never shown.
        mHandler.postDelayed(mLaunchProgress, SEARCH_PROGRESS_LAUNCH_DELAY_MS);
    }
}
