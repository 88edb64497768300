/*
 * Main screen base. onCreate inflates the layout that getContentResource names, then finds the
 * loading view and root container and builds a fade-out for the loading view. A tagged
 * events-handler fragment is added once, and a mini controller fragment is added when the app
 * supplies one. A loading indicator appears only after a delay: startLoading posts a runnable,
 * stopLoading cancels it and fades the view out, and mShowingLoading is shared with the fade's end
 * listener. Activity results go to listeners registered by request code, and back presses pass
 * through a fixed chain of handlers before the default.
 */
package com.talnemex.tv5.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.R;
import com.talnemex.tv5.actions.Actions;
import com.talnemex.tv5.activity.base.ActivityResultRegisterable;
import com.talnemex.tv5.activity.base.ILoadingListener;
import com.talnemex.tv5.activity.base.OnActivityResultListener;
import com.talnemex.tv5.app.ApplicationInit;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.utils.UserInactivityManager;

public class ActivityMainBase extends BasePageContainerActivity implements ILoadingListener,
        ActivityResultRegisterable {

    /**
     * Default tag for the events-handler fragment; subclasses supply their own through
     * getTagEventsHandler.
     */
    public static final String FR_TAG_MAIN_EVENTS_HANDLER = "main_events_handler";

    /**
     * Set in onCreate from container_root, so getRootContainerPaddingTop and the padding setters
     * in subclasses need the layout to contain that view.
     */
    protected View mRootContainer;

    /**
     * Action mode started through startActionMode; cleared when the mode is destroyed or stopped
     * so stopActionMode reports correctly.
     */
    private ActionMode mActionMode;
    /**
     * Listeners keyed by request code. SparseArray.append falls back to put for a key that is not
     * larger than the last, so a second registration for the same code replaces the first.
     */
    private SparseArray<OnActivityResultListener> mActivityResultListeners = new SparseArray<>();
    /**
     * Built only when the layout has a loading view; internalHideLoading checks the view before
     * using it.
     */
    private AlphaAnimation mLoadingFadeOut;
    /**
     * Gets the first look at each key press in onKeyDown; null means no listener.
     */
    private OnKeyDownListener mKeyListener;

    private View mLoadingView;
    /**
     * True from startLoading until stopLoading. It stops repeated posts, and the fade's end
     * listener reads it to decide whether to hide the view.
     */
    private boolean mShowingLoading;
    /**
     * Created without a looper argument, so it binds to the looper of the thread that builds the
     * activity.
     */
    protected Handler mHandler = new Handler();

    private Runnable mShowLoading = new Runnable() {

        @Override
        public void run() {
            internalShowLoading();
        }
    };


    /**
     * Both values are in milliseconds. If stopLoading comes within 500 ms of startLoading, the
     * runnable is removed and the indicator never appears; a hide fades over 700 ms.
     */
    public static final int SHOW_LOADING_TIMEOUT = 500;
    public static final int HIDE_LOADING_TIMEOUT = 700;


    /**
     * Caps the search text length with the value from resources. A value of 0 or less leaves the
     * field unfiltered, and setFilters replaces any filters already on the text view.
     */
    private void setLengthFilter(SearchView searchView) {
        if (searchView != null) {
            final TextView textView = (TextView) searchView.findViewById(R.id.search_src_text);
            final int maxLength = getResources().getInteger(R.integer.search_view_max_length);
            if (textView != null && maxLength > 0) {
                final InputFilter[] FilterArray = {new InputFilter.LengthFilter(maxLength)};
                textView.setFilters(FilterArray);
            }
        }
    }

    @Override
    protected void addNoUiFragments(FragmentManager fragmentManager) {
        super.addNoUiFragments(fragmentManager);

        // Looked up by tag first because the fragment manager restores tagged fragments after
        // recreation; without this check a second handler would be added.
        if (fragmentManager.findFragmentByTag(getTagEventsHandler()) == null) {
            Fragment fragment = TvApplication.getSupportFragment(getTagEventsHandler(), this);
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(fragment, getTagEventsHandler());
            ft.commit();
        }
    }

    @Override
    protected void addUiFragments(FragmentManager fragmentManager) {
        super.addUiFragments(fragmentManager);
        // The mini controller goes into mini_controller_container only when the application
        // returns a fragment for this route tag.
        Fragment fragment = TvApplication.getSupportFragment("tag_route_mini_controller", this);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().add(R.id.mini_controller_container, fragment).commit();
        }
    }


    @Override
    public void finish() {
        // After closing, if the launching intent carried a CALL_WHEN_CLOSED action, that action is
        // sent as a local broadcast so another component learns the screen closed.
        super.finish();
        Intent intent = getIntent();
        if (intent != null) {
            String afterCloseAction = intent.getStringExtra(Actions.CALL_WHEN_CLOSED);
            if (null != afterCloseAction) {
                sendLocalBroadcast(new Intent(afterCloseAction));
            }
        }
    }

    /**
     * Layout inflated in onCreate; subclasses override this to pick their own screen layout.
     */
    protected int getContentResource() {
        return R.layout.activity_main;
    }

    protected String getTagEventsHandler() {
        return FR_TAG_MAIN_EVENTS_HANDLER;
    }

    public int getRootContainerPaddingTop() {
        return mRootContainer.getPaddingTop();
    }

    /**
     * Override this method to inflate your own menu for activity
     * Also you can add custom items buttons on actionbar here
     */
    protected void inflateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main, menu);
        // The profile menu is added on top of the main menu only when the resource flag is set.
        if (getApplicationContext().getResources().getBoolean(R.bool.is_profile_action_bar_menu_item_needed)) {
            menuInflater.inflate(R.menu.profile, menu);
        }
    }

    /**
     * The fade runs only when the view is visible; the fade's end listener then sets it to GONE. A
     * view that is already hidden is left as it is.
     */
    protected void internalHideLoading() {
        if (mLoadingView != null) {
            if (mLoadingView.getVisibility() == View.VISIBLE) {
                mLoadingView.startAnimation(mLoadingFadeOut);
            }
        }
    }

    protected void internalShowLoading() {
        if (mLoadingView != null) {
            // Clearing the animation cancels a fade still running, so a show that follows a hide
            // does not end up hidden.
            mLoadingView.clearAnimation();
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The parent is called first. Request codes with no registered listener are ignored.
        final OnActivityResultListener listener = mActivityResultListeners.get(requestCode);
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        final OnBackPressedListener backPressedListener = findFragmentById(R.id.container, OnBackPressedListener.class);
        // Short-circuit order matters: drawer, then search view, then action mode, then the
        // fragment in the container. The first that handles the press stops the chain, and default
        // back runs only if none of them does.
        if (!hideDrawerMenuIfNeeded() && !collapseSearchView() && !stopActionMode()
                && (backPressedListener == null || !backPressedListener.onBackPressed())) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before the findViewById calls below, or they return null.
        setContentView(getContentResource());
        mLoadingView = findViewById(R.id.loading_progress);
        mRootContainer = findViewById(R.id.container_root);

        if (mLoadingView != null) {
            // Fades the loading view from fully opaque to transparent over HIDE_LOADING_TIMEOUT.
            mLoadingFadeOut = new AlphaAnimation(1.0F, 0.0F);
            mLoadingFadeOut.setDuration(HIDE_LOADING_TIMEOUT);
            mLoadingFadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {}

                @Override
                public void onAnimationRepeat(Animation arg0) {}

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // On a device clearAnimation delivers this end later, after a show.
                    if (!mShowingLoading) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                }
            });

            // The title view is found by its platform id name. This step sits inside the
            // loading-view check, so layouts without loading_progress skip it.
            final TextView actionBarTitle =
                    (TextView) findViewById(getResources().getIdentifier("action_bar_title", "id", "android"));
            if (actionBarTitle != null) {
                // Give the initial focus to the action bar title
                actionBarTitle.setFocusable(true);
                actionBarTitle.requestFocus();
                actionBarTitle.requestFocusFromTouch();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        inflateOptionsMenu(menu);
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null) {
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            setLengthFilter(searchView);
            // OR-ing the flag keeps any IME options the search view already had and adds the
            // search action.
            searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_ACTION_SEARCH);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback, so a delayed show cannot run after the
        // activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // When a listener consumes the key, true is returned at once. Otherwise the menu key also
        // broadcasts the preferences launch intent, and the key still reaches super.
        if (mKeyListener == null || !mKeyListener.onKeyDown(keyCode, event)) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                sendLocalBroadcast(new Intent(ApplicationInit.INTENT_LAUNCH_PREFERENCES));
            }
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The drawer closes before the new intent is handled, so the next screen is not shown
        // behind an open menu.
        hideDrawerMenuIfNeeded();
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The drawer gets the item first and returns true if it handles it. With analytics on, the
        // search item only logs an event and then goes to super; with analytics off, it skips
        // straight to super.
        if (!handleDrawerOptionItemSelected(item)) {
            if (getResources().getBoolean(R.bool.send_cattani_analytics) && item.getItemId() == R.id.menu_search) {
                Analytics.sendAction("search", "opened", "", 0L);
            } else {
                if (item.getItemId() == android.R.id.home) {
                    onToolbarBackButtonClick();
                    return true;
                } else if (item.getItemId() == R.id.menu_profile) {
                    sendLocalBroadcast(new Intent(ApplicationInit.INTENT_LAUNCH_PROFILE));
                    return true;
                }
            }
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPageChange() {
        super.onPageChange();
        // Any loading indicator from the previous page is cancelled or faded out on a page switch.
        stopLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The menu is rebuilt on each resume, so onCreateOptionsMenu runs again with the current
        // resource flags.
        invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The toolbar back button follows homeAsUpEnabled each time the activity starts.
        updateBackButton();
    }

    protected void onToolbarBackButtonClick() {
        final OnHomePressedListener onHomePressedListener = findFragmentById(R.id.container, OnHomePressedListener.class);
        // When fragment transactions are not allowed, the press is ignored. Otherwise the
        // container fragment may consume it, and if it does not, it is handled as a back press.
        if (isFragmentTransactionAllowed()) {
            if (onHomePressedListener == null || !onHomePressedListener.onHomePressed()) {
                onBackPressed();
            }
        }
    }

    @Override
    public void onUserInteraction() {
        // Any user interaction restarts the inactivity countdown.
        UserInactivityManager.getInstance().resetTimer();
    }

    @Override
    public void registerActivityResultListener(int requestCode, OnActivityResultListener listener) {
        mActivityResultListeners.append(requestCode, listener);
    }

    public void setOnKeyDownListener(final OnKeyDownListener listener) {
        mKeyListener = listener;
    }

    public ActionMode startActionMode(final ActionMode.Callback callback) {
        // Returns null when there is no support action bar; callers must handle that.
        if (getSupportActionBar() == null)
            return null;

        // The callback is wrapped so that mActionMode is cleared however the mode ends, including
        // when the user closes it.
        mActionMode = getSupportActionBar().startActionMode(new ActionMode.Callback() {

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return callback.onCreateActionMode(mode, menu);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                callback.onDestroyActionMode(mode);
                mActionMode = null;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(mode, menu);
            }
        });
        return mActionMode;
    }

    @Override
    public void startLoading() {
        // The guard keeps repeated calls from restarting the delay. For example, calls at 0 ms and
        // 300 ms still show the indicator at 500 ms.
        if (!mShowingLoading) {
            mShowingLoading = true;
            mHandler.removeCallbacks(mShowLoading);
            mHandler.postDelayed(mShowLoading, SHOW_LOADING_TIMEOUT);
        }
    }

    /**
     * Returns true only when a mode was active and is now finished; the back chain uses this to
     * consume the press.
     */
    public boolean stopActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
            return true;
        }
        return false;
    }

    @Override
    public void stopLoading() {
        // The flag is cleared before the hide so the fade's end listener sets the view to GONE.
        mShowingLoading = false;
        mHandler.removeCallbacks(mShowLoading);
        internalHideLoading();
    }

    @Override
    public void unregisterActivityResultListener(int requestCode) {
        mActivityResultListeners.remove(requestCode);
    }

    protected void updateBackButton() {
        setToolbarBackButtonEnabled(homeAsUpEnabled());
    }

    /**
     * Default is true; subclasses return false when content must not sit under the action bar.
     */
    public boolean hasActionbarOverlay() {
        return true;
    }

    protected boolean homeAsUpEnabled() {
        return false;
    }

    /**
     * Implemented by the fragment in R.id.container; returning true consumes the back press.
     */
    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    /**
     * Implemented by the fragment in R.id.container; returning true stops the toolbar home press
     * from becoming a back press.
     */
    public interface OnHomePressedListener {
        boolean onHomePressed();
    }

    /**
     * Set through setOnKeyDownListener; returning true consumes the key before any default
     * handling.
     */
    public interface OnKeyDownListener {
        boolean onKeyDown(final int keyCode, final KeyEvent event);
    }
}
