/*
 * Lets the user rate a channel, movie or series. On attach it loads the item's existing rating,
 * and on save it sends a new one. Both requests run as loaders keyed by Loaders.RATING_GET and
 * Loaders.RATING_ADD, and each loader is destroyed once its result arrives. The fetched rating is
 * both the shown value and the baseline saveRate compares against, so an unchanged rating sends
 * nothing; a finished add closes the dialog.
 */
package com.talnemex.tv5.cattani.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.utils.dialogs.BaseDialogRate;

/**
 * Dialog for rating a channel, movie or series.
 */
public class DialogRate extends BaseDialogRate implements LoaderManager.LoaderCallbacks<Bundle> {
    public static final String TAG = "dialog_rate";
    public static final String TYPE_MOVIE = "movies";
    public static final String TYPE_CHANNEL = "channels";
    public static final String TYPE_SERIES = "series";
    public static final String KEY_REVIEW = "review";
    public static final String KEY_MAX_REVIEW = "maxreview";
    private static final float STEP_SIZE = 1.0f;
    private int mType;
    /**
     * Stays 0 until a fetch returns a non-negative value, and is compared with mRating to skip
     * saving an unchanged rating.
     */
    private float mInitialRating = 0;
    private String mId;
    private static final int MIN_RATING = 1;
    private static final int MAX_RATING = 5;

    /**
     * The id and int type travel in the arguments bundle so they survive fragment re-creation;
     * onAttach reads them back.
     */
    public static DialogRate newInstance(String id, int type) {
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putInt("type", type);
        DialogRate f = new DialogRate();
        f.setArguments(args);
        return f;
    }

    private void startAddRatingLoader() {
        Bundle params = new Bundle();
        params.putString("id", mId);
        params.putInt("type", mType);
        // The float rating is truncated and sent as a string, e.g. 4.0 becomes "4".
        params.putString("rating", Integer.toString((int) mRating));
        getLoaderManager().restartLoader(Loaders.RATING_ADD, params, this).forceLoad();
    }

    private void startGetRatingLoader() {
        Bundle params = new Bundle();
        params.putString("id", mId);
        params.putInt("type", mType);
        getLoaderManager().restartLoader(Loaders.RATING_GET, params, this).forceLoad();
    }

    @Override
    protected String getTitle() {
        switch (mType) {
            case IBase.TYPE_CHANNEL: {
                return getString(R.string.rate_channel);
            }
            case IBase.TYPE_MOVIE: {
                return getString(R.string.rate_movie);
            }
            case IBase.TYPE_SERIES: {
                return getString(R.string.rate_series);
            }
        }
        // Unknown types get an empty title.
        return "";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mMaxRating = MAX_RATING;
        mStepSize = STEP_SIZE;
        Bundle args = getArguments();
        mId = args.getString("id");
        mType = args.getInt("type");
        // Fetching starts here, so mId and mType must be read first; the result arrives in
        // onLoadFinished.
        startGetRatingLoader();

    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        return TvApplication.getInstance().createLoader(id, getActivity(), args);
    }

    @Override
    protected void saveRate() {
        // Clamps into MIN_RATING..mMaxRating before comparing, e.g. 0 becomes 1 and 7 becomes 5; a
        // clamped value equal to the fetched rating sends no request.
        if (mRating > mMaxRating) {
            mRating = mMaxRating;
        } else if (mRating < MIN_RATING) {
            mRating = MIN_RATING;
        }
        if (mInitialRating != mRating) {
            startAddRatingLoader();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Skips showing when a fragment with this tag is already present, so repeated taps do not
        // stack dialogs.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        if (loader.getId() == Loaders.RATING_ADD) {
            // Dismissal is posted to the main looper's queue, so it runs on the UI thread after
            // this callback returns.
            new Handler(getActivity().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DialogRate.this.dismiss();
                }
            });
        } else if (loader.getId() == Loaders.RATING_GET) {
            float rating = data.getFloat("item");
            // A negative value leaves the dialog at its default rating and the baseline at 0.
            if (rating >= 0) {
                mInitialRating = rating;
                setRating(rating);
            }
        }
        // Destroying the finished loader keeps its result from being delivered again.
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {
    }
}
