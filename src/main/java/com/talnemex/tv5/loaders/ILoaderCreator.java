package com.talnemex.tv5.loaders;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.Loader;

/**
 * Factory for loaders whose results are Bundles built from the given args.
 */
public interface ILoaderCreator {

    /**
     * Creates loader to job
     * @param context current application's context
     * @param args arguments for this loader
     * @return loader to job
     */
    Loader<Bundle> createLoader(Context context, Bundle args);
}
