/*
 * Base page fragment that forwards each lifecycle callback to a list of PageBehavior objects and
 * manages the page's action bar state: the title, optional list (spinner) navigation, the
 * home-as-up button and top padding under an overlay action bar. The behavior list is rebuilt in
 * onAttach through initPageBehaviors, and every later callback walks that list after its super
 * call. The arguments bundle supplies "title", KEY_HOME_AS_UP, KEY_PARENT_LOADING, "pageId" and
 * "key_page_tag". A page with no parent fragment sets the activity title and broadcasts
 * ACTION_PAGE_SHOWED on each start, while a nested page skips both. Loading start and stop go to
 * an ILoadingListener, which is the activity or, on request, the parent fragment.
 */
package com.talnemex.tv5.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.talnemex.tv5.R;
import com.talnemex.tv5.activity.ActivityMainBase;
import com.talnemex.tv5.activity.base.ILoadingListener;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.fragment.base.BaseLibUiFragment;
import com.talnemex.utils.TvBaseAdapter;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

import java.util.ArrayList;
import java.util.List;

/**
 * class {@code BasePageFragment} implements basic functionality of page (fragment)
 */
public class BasePageFragment extends BaseLibUiFragment implements LoaderManager.LoaderCallbacks<Bundle> {
    public static final String ACTION_PAGE_SHOWED = "action_page_showed";
    public static final String KEY_HOME_AS_UP = "key_nome_as_up";
    public static final String KEY_PARENT_LOADING = "key_parent_loading";

    protected String mTitle;
    /**
     * Tri-state: null means the KEY_HOME_AS_UP argument was absent, and onStart then leaves the
     * toolbar back button as it is.
     */
    protected Boolean mHomeAsUp;


    private TvBaseAdapter mSpinnerAdapter;
    private ILoadingListener mLoadingListener;
    /**
     * Set by finishAndShowNotAvailable and read in onStop, which then shows the "content not
     * available" dialog.
     */
    private boolean mShowContentNotAvailable;
    /**
     * While true (the default), onViewCreated adds no top padding; a subclass sets it to false
     * before its view is created to push content below an overlaying action bar.
     */
    protected boolean mUseActionbarOverlay = true;

    /**
     * Filled in onAttach; list order is the order in which behaviors receive each callback.
     */
    private final ArrayList<PageBehavior> mPageBehaviors = new ArrayList<>();

    /**
     * Never returns null: a null bundle or a missing key yields an empty list of capacity 0, so
     * callers can iterate without checks.
     */
    @NonNull
    public static <T extends Parcelable> ArrayList<T> getArrayListFromPage(
            Bundle arguments,
            String key) {
        ArrayList<T> list;
        if (arguments != null) {
            list = arguments.getParcelableArrayList(key);
        } else {
            list = null;
        }
        if (list == null) {
            list = new ArrayList<>(0);
        }
        return list;
    }

    /**
     * Shows error dialog of missing content
     */
    private void showContentNotAvailable() {
        // Uses the last started activity rather than getActivity, so the dialog can still appear
        // after this page's own activity was finished; if none is known, nothing is shown.
        Activity activity = LastStartedActivityLink.getActivity();
        if (activity != null) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.content_not_available)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Close current page
     */
    public void closePage() {
        // Closing is done as a simulated back press, and only while the activity is not stopped.
        if (!isActivityStopped()) {
            getSupportActivity().onBackPressed();
        }
    }

    /**
     * Disable spinner navigation {@see this#enableSpinnerNavigation}
     */
    protected void disableSpinnerNavigation() {
        // The adapter is cleared even when the activity is stopped, so hasSpinnerAdapter turns
        // false; only the action bar reset is skipped in that case.
        mSpinnerAdapter = null;
        if (!getSupportActivity().isActivityStopped()) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setListNavigationCallbacks(null, null);
        }
    }

    /**
     * Enable spinner (options) navigation for page
     * <i>title of current page will be not shown</i>
     *
     * @param adapter spinner adapter
     * @param index   start index
     */
    protected void enableSpinnerNavigation(TvBaseAdapter adapter, int index) {
        // Kept so that onDestroyView knows to restore standard navigation and
        // notifySpinnerAdapterDataSetChanged can reach the adapter.
        mSpinnerAdapter = adapter;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setListNavigationCallbacks(adapter,
                new ActionBar.OnNavigationListener() {
                    @Override
                    public boolean onNavigationItemSelected(int position, long id) {
                        // The adapter turns the selected position into an intent; a null intent
                        // means nothing is broadcast, and returning true marks the selection as
                        // handled either way.
                        Intent intent = mSpinnerAdapter.createClickIntent(position);
                        if (intent != null) {
                            sendLocalBroadcast(intent);
                        }
                        return true;
                    }
                });
        getSupportActionBar().setSelectedNavigationItem(index);
    }

    protected void finishAndShowNotAvailable() {
        // The dialog is not shown here but in onStop, which runs as the finishing activity stops.
        mShowContentNotAvailable = true;
        getActivity().finish();
    }

    public boolean hasParentFragment() {
        return getParentFragment() != null;
    }

    protected boolean hasSpinnerAdapter() {
        return mSpinnerAdapter != null;
    }

    protected void notifySpinnerAdapterDataSetChanged() {
        if (mSpinnerAdapter != null) {
            mSpinnerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        for (PageBehavior behaviour : mPageBehaviors) {
            behaviour.onActivityCreated(this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Cleared first so that attaching the same instance again does not register the behaviors
        // twice.
        mPageBehaviors.clear();
        initPageBehaviors(mPageBehaviors);

        final Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString("title");
        }

        for (PageBehavior behaviour : mPageBehaviors) {
            behaviour.onAttach(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // First choice of loading listener is the activity; with KEY_PARENT_LOADING the parent
        // fragment replaces it, and the cast is retried below if it is still null.
        mLoadingListener = castActivity(ILoadingListener.class);

        Bundle args = getArguments();
        if (args != null && args.containsKey(KEY_HOME_AS_UP)) {
            mHomeAsUp = args.getBoolean(KEY_HOME_AS_UP);
        } else {
            mHomeAsUp = null;
        }

        if (args != null) {
            // The parent fragment becomes the listener only if it implements ILoadingListener;
            // otherwise the activity listener stays.
            boolean parentLoading = args.getBoolean(KEY_PARENT_LOADING, false);
            if (parentLoading) {
                setParentAsLoadingListener();
            }

        }
        if (mLoadingListener == null) {
            mLoadingListener = castActivity(ILoadingListener.class);
        }
        // Behaviors see onCreate after mHomeAsUp and the loading listener are set.
        for (PageBehavior behaviour : mPageBehaviors) {
            behaviour.onCreate(this, savedInstanceState);
        }
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // Loader construction is delegated to the application, keyed by the loader id.
        return TvApplication.getInstance().createLoader(id, getActivity(), args);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only a page that enabled spinner navigation resets the action bar when its view goes
        // away.
        if (mSpinnerAdapter != null) {
            disableSpinnerNavigation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (PageBehavior behaviour : mPageBehaviors) {
            behaviour.onPause(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (PageBehavior behaviour : mPageBehaviors) {
            behaviour.onResume(this);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (PageBehavior behaviour : mPageBehaviors) {
            behaviour.onSaveInstanceState(this, outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning to a page restores its title.
        updateTitle();

        Bundle args = getArguments();
        // Only a top-level page with arguments touches the toolbar and broadcasts; a page hosted
        // in another fragment, such as a pager child, skips both.
        if (args != null && getParentFragment() == null) {
            if (mHomeAsUp != null) {
                setToolbarBackButtonEnabled(mHomeAsUp);
            }

            Intent intent = new Intent(ACTION_PAGE_SHOWED);
            intent.putExtra("pageId", args.getString("pageId"));
            intent.putExtra("key_page_tag", args.getString("key_page_tag"));
            sendLocalBroadcast(intent);
        }

        for (PageBehavior behaviour : mPageBehaviors) {
            behaviour.onStart(this);
        }
    }

    public void onStartLoading() {
        Fragment parent = getParentFragment();
        // The loading indicator is driven only for a top-level page or when the parent itself is
        // the listener. Example: a pager child created with KEY_PARENT_LOADING under a parent that
        // implements ILoadingListener has parent == mLoadingListener, so the call is forwarded.
        if (parent == null || parent == mLoadingListener) { // not pages in pager
            if (mLoadingListener != null) {
                mLoadingListener.startLoading();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        for (PageBehavior behaviour : mPageBehaviors) {
            behaviour.onStop(this);
        }

        // The dialog is shown after every behavior has received onStop.
        if (mShowContentNotAvailable) {
            showContentNotAvailable();
        }
    }

    public void onStopLoading() {
        Fragment parent = getParentFragment();
        if (parent == null || parent == mLoadingListener) { // not pages in pager
            if (mLoadingListener != null) {
                mLoadingListener.stopLoading();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActivityMainBase activityMain = castActivity(ActivityMainBase.class);

        if (activityMain != null && getParentFragment() == null) {
            boolean hasActionBarOverlay = activityMain.hasActionbarOverlay();
            int rootPaddingTop = activityMain.getRootContainerPaddingTop();
            // put padding if activity has overlay and no top padding of its own
            if (rootPaddingTop == 0 && hasActionBarOverlay && !mUseActionbarOverlay) {
                int left = view.getPaddingLeft();
                int top = getSupportActionBar().getHeight();
                int right = view.getPaddingRight();
                int bottom = view.getPaddingBottom();
                // getHeight gives 0 before the action bar is laid out, so the theme's
                // actionBarSize is read in pixels instead. Example: 56dp at density 2 gives a top
                // padding of 112.
                if (top == 0) {// action bar height not known yet, take it from theme
                    TypedArray sbHeight = getActivity().getTheme()
                            .obtainStyledAttributes(new int[]{R.attr.actionBarSize});
                    top = (int) sbHeight.getDimension(0, 0f);
                    // The TypedArray is recycled once the single dimension has been read.
                    sbHeight.recycle();
                }
                view.setPadding(left, top, right, bottom);
            }
        }
        for (PageBehavior behaviour : mPageBehaviors) {
            behaviour.onViewCreated(this);
        }
    }

    protected void setParentAsLoadingListener() {
        Fragment fragmentParent = getParentFragment();
        // With no parent, or a parent that is not an ILoadingListener, the current listener is
        // left unchanged.
        if (fragmentParent != null && fragmentParent instanceof ILoadingListener) {
            mLoadingListener = (ILoadingListener) fragmentParent;
        }
    }

    /**
     * Shows keyboard for specified {@param view}
     *
     * @param view view to connect softkeyboard
     */
    protected void showKeyboard(final View view) {
        if (view != null) {
            // Replaces any focus listener already on the view; the keyboard request is posted so
            // it runs after the focus change finishes, and it checks getActivity because the
            // fragment may have detached by then.
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, final boolean hasFocus) {
                    if (v != null) {
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                if (hasFocus) {
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        // Show soft keyboard
                                        InputMethodManager imm = (InputMethodManager) activity
                                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                }
                            }
                        });
                    }
                }
            });
            // Clearing before requesting forces a focus change event even when the view already
            // had focus, which is what triggers the listener above.
            view.clearFocus();
            view.requestFocus();
        }
    }

    /**
     * Updates title in activity action bar for current fragment.
     *
     * @see #mTitle
     */
    protected void updateTitle() {
        updateTitle(mTitle);
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle bundle) {
        if (getActivity() != null) {
            // Each loader is destroyed as soon as it delivers, so the next init with the same id
            // starts a fresh load; this is skipped while detached.
            getLoaderManager().destroyLoader(loader.getId());
        }
    }

    protected void updateTitle(CharSequence title) {
        // Only a top-level page sets the title, and an empty or null title is applied only when
        // the application allows empty page titles; otherwise the previous title stays.
        if (getParentFragment() == null && (!TextUtils.isEmpty(title)
                || TvApplication.getInstance().useEmptyPageTitles())) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Subclass hook that adds behaviors; called from onAttach on a cleared list, before any
     * behavior callback. The default adds none.
     */
    protected void initPageBehaviors(List<PageBehavior> behaviors) {

    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {

    }

    /**
     * Every method receives the page itself and is called after the fragment's own super call for
     * that lifecycle step.
     */
    public interface PageBehavior {

        void onAttach(BasePageFragment page);

        void onCreate(BasePageFragment page, Bundle savedInstanceState);

        void onSaveInstanceState(BasePageFragment page, Bundle outState);

        void onPause(BasePageFragment page);

        void onResume(BasePageFragment page);

        void onActivityCreated(BasePageFragment page);

        void onStart(BasePageFragment page);

        void onStop(BasePageFragment page);

        void onViewCreated(BasePageFragment page);
    }
}
