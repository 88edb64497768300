/*
 * Runs a launch sequence of three modes, EULA, then NEW_FEATURES, then MAIN, in the main_container
 * of the launcher layout. onCreate calls moveToNextMode, which asks nextActivityMode for the mode.
 * It then shows the EULA fragment or NewFeaturesFragment, or finishes and launches the main
 * activity. NewFeaturesFragment calls onFeaturesShown when done, which advances again. For
 * example, with the defaults and no new features, mode goes EULA, then NEW_FEATURES, then MAIN,
 * and the activity finishes at once.
 */
package com.talnemex.tv5.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talnemex.libcommonutils.parcel.ParcelUtil;
import com.talnemex.tv5.R;
import com.talnemex.tv5.activity.base.BaseSupportActivity;
import com.talnemex.tv5.fragment.NewFeaturesFragment;
import com.talnemex.tv5.utils.FeaturesUtil;

public abstract class EulaActivityBase extends BaseSupportActivity implements NewFeaturesFragment.NewFeaturesCallback {
    public final static int MAIN = 0;
    public final static int NEW_FEATURES = 1;
    public final static int EULA = 2;

    protected ViewGroup mMainLayout;

    protected int mMode = EULA;

    protected boolean skipEulaActivity() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes every menu item without acting on it.
        return true;
    }

    @Override
    protected void addUiFragments(FragmentManager frManager) {
    }

    @Override
    protected void addNoUiFragments(FragmentManager frManager) {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing 0 for both animations turns off the transition animation.
        overridePendingTransition(0, 0);

        ParcelUtil.setClassLoader(getClassLoader());

        setContentView(R.layout.activity_launcher);

        mMainLayout = (ViewGroup) findViewById(R.id.main_container);

        moveToNextMode();
    }

    public void moveToNextMode() {
        Fragment fragment = null;
        int nextMode = nextActivityMode();

        switch (nextMode) {
            case EULA:
                fragment = createEulaFragment();
                break;
            case NEW_FEATURES:
                // Not recreated if one is already shown, for example after recreation restored it.
                if (findFragmentById(R.id.main_container, NewFeaturesFragment.class) == null) {
                    fragment = new NewFeaturesFragment();
                }
                break;
            case MAIN:
                finish();
                overridePendingTransition(0, 0);
                launchMainActivity();
                break;
        }

        if (fragment != null) {
            // The fragment receives the launch intent's extras as its arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
        }
    }

    protected abstract void launchMainActivity();

    protected Fragment createEulaFragment() {
        // With this default, EULA mode shows nothing.
        return null;
    }

    @Override
    public void onFeaturesShown() {
        moveToNextMode();
    }

    protected int nextActivityMode() {
        // While skipEulaActivity() is false, the mode stays at EULA until mMode is changed
        // elsewhere.
        if (mMode == EULA && skipEulaActivity()) {
            mMode = NEW_FEATURES;
        }
        if (mMode == NEW_FEATURES && !FeaturesUtil.get(this).hasNewFeatures()) {
            mMode = MAIN;
        }
        return mMode;
    }
}
