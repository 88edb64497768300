/*
 * Back stack of page fragments shown in one container. push records the current fragment's tag,
 * arguments and saved state as a StackEntry before replacing it, and pop recreates the top entry
 * with that state. Stack levels from PageStackManager decide what is recorded. Going to a deeper
 * page, or one with level -1, records the current page. Going to a page whose action is already
 * stacked at its level unwinds the stack down to it and restores its state. The stack survives
 * recreation through saveInstanceState and restoreInstanceState.
 */
package com.talnemex.tv5.utils;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.talnemex.tv5.activity.BasePageContainerActivity;
import com.talnemex.tv5.activity.base.IStackSupport;
import com.talnemex.tv5.pages.PageStackManager;

import java.util.ArrayList;
import java.util.Stack;

public class PageStack {

    public static final int DEFAULT_LEVEL = -1;
    public static final String NO_HISTORY = "PageStack_NO_HISTORY";
    public static final String FORCE_SHOW = "PageStack_FORCE_SHOW";
    private static final String KEY_ITEMS = "PageStack_entries";

    /**
     * Entry 0 is the bottom and the last entry is the top of the stack.
     */
    private Stack<StackEntry> mStack = new Stack<>();
    private final IStackSupport mActivity;
    private final int mContainerResource;

    public PageStack(IStackSupport activity, int containerResource) {
        mActivity = activity;
        mContainerResource = containerResource;
    }

    private int getLevel(String action) {
        return PageStackManager.getInstance().getStackLevel(action);
    }

    private StackEntry getStackEntry(Fragment fragment) {
        final StackEntry item = new StackEntry();
        item.action = fragment.getTag();
        item.args = fragment.getArguments();
        item.state = mActivity.getSupportFragmentManager().saveFragmentInstanceState(fragment);
        return item;
    }

    /**
     * Pops entries from the top until it finds one with the same action and level, which is
     * removed and returned. It also stops at an entry with a lower nonnegative level, leaving that
     * entry in place. Entries popped on the way stay removed even when nothing matches. Example:
     * with stack [A(0), B(1), C(2)] and action B at level 1, C is dropped, B is returned, and [A]
     * remains. An action with level -1 returns null and leaves the stack alone.
     */
    protected StackEntry findInStack(String action) {
        final int level = getLevel(action);
        if (level >= 0) {
            while (!mStack.isEmpty()) {
                final StackEntry entry = mStack.peek();
                final int entryLevel = getLevel(entry.action);
                if (entryLevel == level && TextUtils.equals(action, entry.action)) {
                    return mStack.pop();
                } else if (entryLevel != -1 && entryLevel < level) {
                    break;
                }
                mStack.pop();
            }
        }
        return null;
    }

    protected boolean isNoHistory(Fragment fragment) {
        return fragment.getArguments() != null && fragment.getArguments().getBoolean(NO_HISTORY);
    }

    /**
     * The top entry is removed even when createPage returns null, in which case false is returned.
     */
    public boolean pop() {
        if (!mStack.isEmpty()) {
            final StackEntry item = mStack.pop();
            final Fragment fragment = FragmentHelper.createPage(item.action, item.args);
            if (fragment != null) {
                fragment.setInitialSavedState(item.state);
                mActivity.setContainerFragment(fragment, item.action, mContainerResource);
                return true;
            }
        }
        return false;
    }

    public void push(Class<? extends Fragment> clz, String action, boolean forceDefaultAnimationType, Bundle args) {
        if (args == null) {
            args = new Bundle();
        }

        final Fragment currentFragment = mActivity.findFragmentById(mContainerResource, Fragment.class);
        if (currentFragment != null) {
            if (isNoHistory(currentFragment)) {
                // A no-history page is never recorded; if the top entry has the target action, it
                // is dropped as well.
                if ((!mStack.isEmpty() && mStack.peek().action.equals(action))) {
                    mStack.pop();
                }
            } else {
                final String currentAction = currentFragment.getTag();
                final int oldLevel = getLevel(currentAction);
                final int level = getLevel(action);
                // The current page is recorded only when the target is unleveled or deeper.
                // Example: from level 1, a level 2 target records it, but another level 1 target
                // does not. The same action with equal arguments is never recorded.
                if (level == -1 || level > oldLevel) {
                    if (!TextUtils.equals(currentAction, action) || !BasePageContainerActivity.equalsBundles(currentFragment.getArguments(), args)) {
                        mStack.push(getStackEntry(currentFragment));
                    }
                }
            }
        }

        final Fragment fragment = FragmentHelper.createFragment(clz, args);
        // Runs even if fragment creation fails, so the unwinding in findInStack still happens.
        final StackEntry savedState = findInStack(action);
        if (fragment != null) {
            if (savedState != null) {
                fragment.setInitialSavedState(savedState.state);
            }
            mActivity.setContainerFragment(fragment, action, forceDefaultAnimationType, mContainerResource);
        }
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        // The stack is replaced only when the key is present; pushing in list order makes the last
        // saved entry the top again.
        final ArrayList<StackEntry> items = savedInstanceState.getParcelableArrayList(KEY_ITEMS);
        if (items != null) {
            mStack.clear();
            for (StackEntry item : items) {
                mStack.push(item);
            }
        }
    }

    public void saveInstanceState(Bundle outState) {
        // Copies the entries bottom to top, the order restoreInstanceState pushes them back.
        outState.putParcelableArrayList(KEY_ITEMS, new ArrayList<>(mStack));
    }
}
