package com.talnemex.tv5.api;

import android.os.Bundle;

/**
 * A parsed answer held as a Bundle; the loaders hand this Bundle on as their result.
 */
public class BundleWrapper {

    private final Bundle mBundle;

    public BundleWrapper(Bundle bundle) {
        mBundle = bundle;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + mBundle;
    }
}
