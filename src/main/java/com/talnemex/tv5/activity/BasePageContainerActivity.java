/*
 * Shows pages in R.id.container through a PageStack, with back presses popping that stack before
 * falling back to default handling. showFragmentPage runs on the UI thread and calls onPageChange.
 * It then shows dialog fragments over the current page, or pushes a normal page unless the same
 * tag with equal arguments is already shown. On resume, PageManager gets one chance to show an
 * initial page from the intent. mInitialPageShowed is saved across recreation and reset when a new
 * intent carries one of this activity's page actions.
 */
package com.talnemex.tv5.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.talnemex.libcommonutils.ThreadUtils;
import com.talnemex.tv5.R;
import com.talnemex.tv5.fragment.base.FragmentPageContainer;
import com.talnemex.tv5.pages.PageManager;
import com.talnemex.tv5.utils.FragmentHelper;
import com.talnemex.tv5.utils.PageStack;

import java.util.Set;

public class BasePageContainerActivity extends ActivityBaseTv5 implements FragmentPageContainer {
    private static final String KEY_STATE_INITIAL_PAGE_SHOWED = "key_state_initial_sended";

    private PageStack mPageStack = new PageStack(this, R.id.container);
    /**
     * Becomes true only once PageManager reports it handled the intent, so showInitialPage retries
     * on each later resume until then.
     */
    protected boolean mInitialPageShowed = false;

    private void changePageFragment(@NonNull Class<? extends Fragment> fragment, @NonNull String tag, boolean allowStateLoss, @NonNull Bundle args) {
        final Fragment currentFragment = mFrManager.findFragmentById(R.id.container);
        // Re-showing the page already on screen with equal arguments does nothing, unless args
        // sets "PageStack_FORCE_SHOW" to true.
        if (currentFragment != null && TextUtils.equals(currentFragment.getTag(), tag) && equalsBundles(currentFragment.getArguments(), args) && !args.getBoolean("PageStack_FORCE_SHOW")) {
        } else {
            //hide keyboard. It is not sure that it will be left page if currentFragment == null
            if (currentFragment != null) {
                hideKeyboard();
            }
            // Hook before the push, so subclasses can adjust args for the given tag.
            preparePageArgs(tag, args);
            mPageStack.push(fragment, tag, allowStateLoss, args);
        }
    }

    protected void preparePageArgs(String tag, Bundle args) {
    }

    /**
     * Every key of outside must be in first, and every key of first must map to equal values. For
     * example, {a:1,b:2} against {a:1} fails on b because 2 differs from null. {a:null} against {}
     * passes because both lookups give null. Values are compared with equals.
     */
    public static boolean equalsBundles(Bundle first, Bundle outside) {
        Set<String> keys = first.keySet();
        if (!keys.containsAll(outside.keySet())) {
            return false;
        }
        for (String k : keys) {
            Object v1 = first.get(k);
            Object v2 = outside.get(k);
            if (!(v1 == null && v2 == null || v1 != null && v1.equals(v2))) {
                return false;
            }
        }
        return true;
    }

    private boolean isDialogFragment(@NonNull Class<? extends Fragment> fragment) {
        return DialogFragment.class.isAssignableFrom(fragment);
    }

    private void showDialogFragment(@NonNull Class<? extends Fragment> fragment, @NonNull String tag, @NonNull Bundle args) {
        final Fragment currentFragment = mFrManager.findFragmentById(R.id.container);

        // Dialog pages open over the current page in its child manager, or in mFrManager when the
        // container is empty. They do not replace it or go onto mPageStack.
        final DialogFragment dialog = (DialogFragment) FragmentHelper.createFragment(fragment, args);

        // With an empty container, the dialog falls back to the activity's own fragment manager.
        dialog.show(currentFragment != null ? currentFragment.getChildFragmentManager() : mFrManager, tag);
    }

    private void showInitialPage() {
        if (!mInitialPageShowed && PageManager.getInstance().showIfMy(this, getIntent().getAction(), getIntent().getExtras())) {
            mInitialPageShowed = true;
        }
    }

    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            // When nothing has focus, a new View stands in so the call still gets a view.
            view = new View(this);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        if (mPageStack.pop()) {
            // Runs only when a page was popped; otherwise the default back handling runs.
            onPageChange();
            hideKeyboard();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            if (PageManager.getInstance().isMyPage(this, intent.getAction())) {
                //opening from intent
                setIntent(intent);
                // Allows the new intent's initial page to be shown on the next resume.
                mInitialPageShowed = false;
            }
        }
    }

    @Override
    public void showFragmentPage(@NonNull final Class<? extends Fragment> fragment, @NonNull final String tag, final boolean allowStateLoss, @NonNull final Bundle args) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPageChange();

                if (isDialogFragment(fragment)) {
                    showDialogFragment(fragment, tag, args);
                } else {
                    changePageFragment(fragment, tag, allowStateLoss, args);
                }
            }
        });
    }

    @Override
    public String getDefaultAction() {
        return null;
    }

    protected void onPageChange() {
        hideProgress();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mPageStack.restoreInstanceState(savedInstanceState);
        // Restored so a page already shown from the intent is not shown again after recreation.
        mInitialPageShowed = savedInstanceState.getBoolean(KEY_STATE_INITIAL_PAGE_SHOWED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted rather than called directly, so the page is shown after onResume has returned.
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInitialPage();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mPageStack.saveInstanceState(outState);
        outState.putBoolean(KEY_STATE_INITIAL_PAGE_SHOWED, mInitialPageShowed);
    }

}
