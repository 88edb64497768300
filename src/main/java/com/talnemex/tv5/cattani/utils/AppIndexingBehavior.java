/*
 * Registers a deeplink index entry for the channel, movie or series a page shows, for as long as
 * the page is started. The item comes from the fragment arguments, from saved state, or later
 * through setData. The enable flag comes from a boolean resource read in onCreate. onStart
 * remembers the fragment, and onStop forgets it and stops the indexer; tryStartIndexer builds an
 * indexer only when all of these are in place.
 */
package com.talnemex.tv5.cattani.utils;

import android.app.Activity;
import android.os.Bundle;

import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.indexer.DeeplinkIndexer;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.data.BaseData;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.tv5.fragment.behaviors.SimplePageBehavior;

public class AppIndexingBehavior extends SimplePageBehavior {
    private BaseData mData;
    private String mSavedStateItemKey;
    private DeeplinkIndexer mDeeplinkIndexer;
    private boolean mAppIndexingEnabled = false;
    private BasePageFragment mFragmentWithCreatedView;

    public AppIndexingBehavior() {
    }

    public AppIndexingBehavior(String savedStateItemKey) {
        mSavedStateItemKey = savedStateItemKey;
    }

    /**
     * Called from onStart and setData, so the indexer starts on whichever of fragment and data
     * arrives last. The early returns make repeat calls do nothing while an indexer exists, so
     * data set during that time is not re-indexed.
     */
    private void tryStartIndexer() {
        if (!mAppIndexingEnabled) {
            return;
        }

        if (mDeeplinkIndexer != null) {
            return;
        }

        if (mFragmentWithCreatedView == null) {
            return;
        }

        if (mData == null) {
            return;
        }

        String title = null;
        String path = null;
        Activity context = mFragmentWithCreatedView.getActivity();

        final int contentType = mData.describeContents();
        // Only these three content types are indexed; for any other type the method returns
        // without creating an indexer. For a movie with id 42 the path is movie/42.
        switch (contentType) {
            case IBase.TYPE_CHANNEL: {
                title = context.getString(R.string.channel_with_name, mData.getName());
                path = "channel/" + mData.getId();
                break;
            }
            case IBase.TYPE_MOVIE: {
                title = context.getString(R.string.movie_with_name, mData.getName());
                path = "movie/" + mData.getId();
                break;
            }
            case IBase.TYPE_SERIES: {
                title = context.getString(R.string.serial_with_name, mData.getName());
                path = "serial/" + mData.getId();
                break;
            }
            default:
                return;
        }

        mDeeplinkIndexer = new DeeplinkIndexer.Builder(context)
                .setTitle(title)
                .setPath(path)
                .build();
        mDeeplinkIndexer.start();
    }

    @Override
    public void onCreate(BasePageFragment fragment, Bundle savedInstanceState) {
        super.onCreate(fragment, savedInstanceState);
        mAppIndexingEnabled = fragment.getResources().getBoolean(R.bool.appindexing_enabled);

        Bundle args = fragment.getArguments();
        if (args != null) {
            // Saved state is read only when arguments exist but carry no item and a key was given
            // to the constructor.
            mData = args.getParcelable("item");

            // check if restored & available
            if (mData == null && mSavedStateItemKey != null && savedInstanceState != null) {
                mData = savedInstanceState.getParcelable(mSavedStateItemKey);
            }
        }
    }

    @Override
    public void onStart(BasePageFragment fragment) {
        super.onStart(fragment);
        mFragmentWithCreatedView = fragment;
        tryStartIndexer();
    }

    @Override
    public void onStop(BasePageFragment fragment) {
        super.onStop(fragment);
        mFragmentWithCreatedView = null;
        // Clearing the reference lets the next onStart build a fresh indexer.
        if (mDeeplinkIndexer != null) {
            mDeeplinkIndexer.stop();
            mDeeplinkIndexer = null;
        }
    }

    public void setData(BaseData data) {
        mData = data;
        tryStartIndexer();
    }
}
