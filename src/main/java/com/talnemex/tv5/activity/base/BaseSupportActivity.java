/*
 * Base activity that tracks its own start/stop state and routes fragment swaps, dialogs and
 * messages through guards built on that state. onCreate caches the support FragmentManager and, on
 * a fresh start only, calls the addUiFragments and addNoUiFragments hooks. onStart and onStop flip
 * the mStopped and mFragmentTransactionsAllowed flags, which setContainerFragment, showDialog and
 * showMessage check before touching fragments. Every lifecycle callback is forwarded to
 * ActivityLifecycleDispatcher after the superclass runs. One dialog slot is kept under
 * FR_TAG_DIALOG, and each new dialog or message first dismisses whatever sits there.
 */
package com.talnemex.tv5.activity.base;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talnemex.libbugsnag.AppBugsnag;
import com.talnemex.libcommonutils.parcel.ParcelUtil;
import com.talnemex.tv5.R;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.fragment.base.DrawerMenuFragment;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.dialogs.DialogMessageActivity;
import com.talnemex.utils.lifecycle.ActivityLifecycleDispatcher;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public abstract class BaseSupportActivity extends ActionBarFragmentSupportActivity implements DialogInterface.OnClickListener,
        OnShowMessageListener, IStackSupport {

    /**
     * Tag of the progress fragment; while it exists, dialog button clicks are treated as back
     * presses.
     */
    public static final String FR_TAG_PROGRESS = "frProgress";
    /**
     * Tag of the single dialog slot; dismissOldDialog clears it before a new dialog is shown.
     */
    public static final String FR_TAG_DIALOG = "frDialog";
    private static final String TAG = "BaseActivity";
    private final TvApplication mApplication = TvApplication.getInstance();
    protected FragmentManager mFrManager;
    protected Thread mUiThread;
    /**
     * Set true in onStop and false in onStart; showDialog and showMessage do nothing while it is
     * true.
     */
    private boolean mStopped = false;
    /**
     * Cleared in onStop and set again in onStart; setContainerFragment silently skips its
     * transaction while it is false, since commit() after state has been saved throws
     * IllegalStateException.
     */
    private boolean mFragmentTransactionsAllowed = true;
    /**
     * Starts as an empty SoftReference so get() returns null without a null check;
     * setOnUserInteractionListener swaps in a WeakReference, so the listener must be held strongly
     * elsewhere to keep receiving calls.
     */
    private Reference<OnUserInteractionListener> mUserInteractionListener = new SoftReference<>(null);

    private void dispatchOnUserInteractionListener(BaseSupportActivity activity) {
        OnUserInteractionListener userInteractionListener = mUserInteractionListener.get();
        if (userInteractionListener != null) {
            userInteractionListener.onUserInteraction(activity);
        }
    }

    /**
     * Dismisses the fragment under FR_TAG_DIALOG without a saved-state check and detaches it. A
     * fragment under that tag that is not a DialogFragment throws ClassCastException, which, like
     * any other failure here, is only logged.
     */
    public void dismissOldDialog() {
        try {
            Fragment commonDialog = mFrManager.findFragmentByTag(FR_TAG_DIALOG);
            if (commonDialog != null) {
                ((DialogFragment) commonDialog).dismissAllowingStateLoss();
                mFrManager.beginTransaction().detach(commonDialog).commit();
            }
        } catch (Throwable e) {
            LogTv.e(this, e);
        }
    }

    /**
     * Disable save instance state for this activity
     */
    protected void doNotSaveInstanceState(Bundle outState) {
        // Only notifies the lifecycle dispatcher; the superclass is never asked to save, so
        // fragment and view state are not written to outState.
        ActivityLifecycleDispatcher.dispatchActivitySaveInstanceStateCompat(this, outState);
    }

    @Override
    public <T> T findFragmentById(int id, Class<T> clazz) {
        return ActivityUtils.findFragmentById(mFrManager, id, clazz);
    }

    @Override
    public <T> T findFragmentByTag(String tag, Class<T> clazz) {
        return ActivityUtils.findFragmentByTag(mFrManager, tag, clazz);
    }

    protected boolean handleDrawerOptionItemSelected(MenuItem item) {
        return DrawerMenuFragment.handleOptionItemSelected(this, item);
    }

    public void hideDrawerMenu() {
        DrawerMenuFragment.hide(this);
    }

    protected boolean hideDrawerMenuIfNeeded() {
        return DrawerMenuFragment.hideIfNeeded(this);
    }

    @Override
    public boolean isActivityStopped() {
        return mStopped;
    }

    public boolean isFragmentTransactionAllowed() {
        return mFragmentTransactionsAllowed;
    }

    /**
     * Buttons of any dialog using this activity as listener are ignored unless a progress fragment
     * is showing.
     */
    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        // Пока показан диалог прогресса, обрабатываем как нажатие "назад"
        if (mFrManager.findFragmentByTag(FR_TAG_PROGRESS) != null) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate so the field is already valid if anything called from the
        // superclass's onCreate uses it.
        mFrManager = getSupportFragmentManager();
        super.onCreate(savedInstanceState);
        // Records the thread running onCreate, which is the main thread.
        mUiThread = Thread.currentThread();
        ParcelUtil.setClassLoader(getClassLoader());
        // Fragments are added only on a fresh start; on recreation the FragmentManager restores
        // the ones added earlier, and adding them again would duplicate them.
        if (savedInstanceState == null) {
            addUiFragments(mFrManager);
            addNoUiFragments(mFrManager);
        }
        ActivityLifecycleDispatcher.dispatchActivityCreatedCompat(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityLifecycleDispatcher.dispatchActivityDestroyedCompat(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item carrying an Intent is handled by broadcasting that Intent locally and consuming
        // the click; other items fall through to the superclass.
        Intent itemIntent = item.getIntent();
        if (itemIntent != null) {
            sendLocalBroadcast(itemIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityLifecycleDispatcher.dispatchActivityPausedCompat(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLifecycleDispatcher.dispatchActivityResumedCompat(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Puts one fixed entry into outState before the superclass saves, so the bundle is never
        // empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
        ActivityLifecycleDispatcher.dispatchActivitySaveInstanceStateCompat(this, outState);
    }

    @Override
    protected void onStart() {
        // The flag is restored and the FragmentManager re-fetched before super.onStart runs.
        mFragmentTransactionsAllowed = true;
        mFrManager = getSupportFragmentManager();
        super.onStart();
        mStopped = false;
        ActivityLifecycleDispatcher.dispatchActivityStartedCompat(this);
    }

    @Override
    protected void onStop() {
        // Both flags are set before super.onStop, so calls arriving while the superclass stops
        // already see the activity as stopped.
        mStopped = true;
        mFragmentTransactionsAllowed = false;
        super.onStop();
        ActivityLifecycleDispatcher.dispatchActivityStoppedCompat(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        dispatchOnUserInteractionListener(this);
    }

    protected void sendLocalBroadcast(Intent intent) {
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    @Override
    public void setContainerFragment(final Bundle savedInstanceState, String name, int idContainer) {
        // Builds the fragment from its name via TvApplication.getSupportFragment and places it
        // with a normal commit, using the name as tag.
        Fragment fragment = TvApplication.getSupportFragment(name, this, savedInstanceState);
        setContainerFragment(fragment, name, idContainer);
    }

    @Override
    public void setContainerFragment(Fragment fragment, String name, int idContainer) {
        setContainerFragment(fragment, name, false, idContainer);
    }

    @Override
    public void setContainerFragment(Fragment fragment, String name, boolean commitAllowingState, int idContainer) {
        try {
            // Транзакции фрагментов не выполняются, пока activity остановлено
            if (mFragmentTransactionsAllowed) {
                // Example: a null fragment with an empty container returns at once; a null
                // fragment with an occupied container removes the old one with no animation; a
                // non-null fragment replaces whatever is there, tagged with name, using the open
                // transition.
                Fragment oldFragment = mFrManager.findFragmentById(idContainer);
                // если просято установить в контейнер null, но никакого фрагмента там и так нет, то выходим из
                // обработчика
                if (oldFragment == null && fragment == null) {
                    return;
                }
                LogTv.d(this, "set container. Tag - ", name, ". old fragment - ", oldFragment);
                FragmentTransaction ft = mFrManager.beginTransaction();
                if (fragment == null) {
                    ft.remove(oldFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                } else {
                    ft.replace(idContainer, fragment, name);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }
                // commitAllowingStateLoss skips the saved-state check; only this four-argument
                // overload can request it.
                if (commitAllowingState) {
                    ft.commitAllowingStateLoss();
                } else {
                    ft.commit();
                }
            }
        } catch (Throwable e) {
            // Failures are reported to Bugsnag and swallowed, so callers never see an exception.
            AppBugsnag.bugsnagNotify(e, null);
        }
    }

    /**
     * Passing true hides the home/up arrow and disables the drawer toggle; false restores both.
     */
    protected void setDrawerMenuLocked(boolean isOpen) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!isOpen);
        }
        DrawerMenuFragment.setDrawerToggleEnabled(this, !isOpen);
    }

    public void setOnUserInteractionListener(OnUserInteractionListener userInteractionListener) {
        mUserInteractionListener = new WeakReference<>(userInteractionListener);
    }

    public void setToolbarBackButtonEnabled(boolean enable) {
        DrawerMenuFragment.enableBackButtonInActionbar(this, enable);
    }

    /**
     * Returns true only when the dialog was shown. Returns false while stopped, finishing or, from
     * Honeycomb on, changing configuration, and also for a null dialog, though the old dialog is
     * still dismissed in that case.
     */
    @SuppressLint("NewApi")
    public boolean showDialog(DialogFragment dialog) {
        try {
            if (mStopped) {
                return false;
            }
            if (isFinishing()) {
                return false;
            }
            // isChangingConfigurations exists only from Honeycomb, hence the version check and the
            // NewApi suppression.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (isChangingConfigurations()) {
                    return false;
                }
            }
            dismissOldDialog();
            if (dialog != null) {
                dialog.show(mFrManager, FR_TAG_DIALOG);
                return true;
            }
        } catch (Throwable e) {
            AppBugsnag.bugsnagNotify(e, null);
        }
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    public void showMessage(final String message, final boolean isDialog) {
        if (mStopped) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (isChangingConfigurations()) {
                return;
            }
        }

        // The old dialog is dismissed before the empty check, so an empty or null message still
        // clears it.
        dismissOldDialog();
        LogTv.d(TAG, "on message recieved - " + message);
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (isDialog) {
            // The bundle carries the app name, the message, the OK label and the app icon under
            // the short keys passed to DialogMessageActivity.show.
            Bundle bundle = new Bundle();
            bundle.putInt("t", R.string.app_name);
            bundle.putString("m", message);
            bundle.putInt("b1", android.R.string.ok);
            bundle.putInt("i", R.drawable.icon);
            DialogMessageActivity.show(bundle, mFrManager);
        } else {
            // The toast uses the application object as context and is shown centred for the long
            // duration.
            Toast toast = Toast.makeText(mApplication, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Hook for fragments without UI, called from onCreate only when there is no saved state.
     */
    protected void addNoUiFragments(final FragmentManager frManager) {
    }

    /**
     * Переопределить этот метод, чтобы добавить UI фрагменты при первом создании activity
     */
    protected void addUiFragments(final FragmentManager frManager) {
    }

    /**
     * Receives each onUserInteraction of the activity, after the superclass handler has run.
     */
    public interface OnUserInteractionListener {
        void onUserInteraction(BaseSupportActivity activity);
    }
}
