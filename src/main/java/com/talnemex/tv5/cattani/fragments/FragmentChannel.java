/*
 * Shows one channel's page: a list of the channel's casts with sticky headers, grouped by day,
 * under a header with the name, description, rating bar and vote offer. onAttach reads the channel
 * from the "item" argument and falls back to Channel.EMPTY. For that sentinel the header stays
 * unfilled and no casts are loaded. Casts come through an incremental-loading wrapper, which calls
 * back here. onLoadComplete expands the description when the list is empty, and onDetailsShow
 * broadcasts a request to open the player with that program. onResume reloads the casts once the
 * first one has finished, and on phones a configuration change rebuilds the header while keeping
 * its view state and the list position.
 */
package com.talnemex.tv5.cattani.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norvolin.tv.vote.UserVoteHelper;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.cattani.data.Rating;
import com.talnemex.tv5.cattani.dialog.LoginFullscreen;
import com.talnemex.tv5.cattani.utils.AppIndexingBehavior;
import com.talnemex.tv5.cattani.utils.CastsAdapter;
import com.talnemex.tv5.cattani.utils.CastsByDayAdapter;
import com.talnemex.tv5.cattani.utils.ClickThroughToPlayerFragment;
import com.talnemex.tv5.cattani.utils.IncrementalLoadingCastsAdapterWrapper;
import com.talnemex.tv5.cattani.utils.PlayerDetailsUtils;
import com.talnemex.tv5.cattani.utils.ScrollViewTouchListener;
import com.talnemex.tv5.cattani.utils.VoteOffer;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.tv5.utils.IncrementalLoadingAdapterWrapper;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FragmentChannel extends BasePageFragment
        implements ClickThroughToPlayerFragment,
                   IncrementalLoadingAdapterWrapper.OnLoadCompleteListener,
                   CastsAdapter.ShowDetailsCallback{

    /**
     * Collapsed line limits for the description: 2 on phones and 5 on tablets, used both when the
     * header is built and when the description is toggled back to collapsed.
     */
    private static final int DESCRIPTION_COLLAPSED_MAX_LINES = 2;
    private static final int DESCRIPTION_COLLAPSED_MAX_LINES_TABLET = 5;

    /**
     * Replaced on every createHeaderView call; the old instance is kept here so it can be removed
     * from the list first.
     */
    private View mHeaderView;

    private Channel mChannel;

    /**
     * Null until the first loadCasts; it survives header rebuilds, so a rebuild reattaches the
     * loaded casts instead of fetching them again.
     */
    private ListAdapter mCastsWrapper;
    private StickyListHeadersListView mCastsListView;

    //regular header views (from mHeaderView)
    private View mAspectView;
    private TextView mDescription;
    private VoteOffer mVoteOffer;

    /**
     * Set through setPlayerTouchCallback and handed to ScrollViewTouchListener when the header is
     * built; it is null if the header is built before the callback is set.
     */
    private ClickThroughToPlayerFragment.PlayerTouchReceivingFragment mPlayerCallback;

    private LayoutInflater mInflater;

    /**
     * Created on the first rating tap and reused for every later one.
     */
    private DialogRate mDialogRate;

    /**
     * creates header view and attaches it into casts list view.
     */
    private void createHeaderView() {
        // A rebuild after a configuration change must drop the old header first, or the list would
        // show two headers.
        if (mHeaderView != null) {
            mCastsListView.removeHeaderView(mHeaderView);
        }

        mHeaderView = mInflater.inflate(R.layout.fragment_channel_header, null, false);
        mVoteOffer = (VoteOffer) mHeaderView.findViewById(R.id.vote_offer);
        mCastsListView.addHeaderView(mHeaderView);
        View header = mHeaderView.findViewById(R.id.header_container);

        mAspectView = mHeaderView.findViewById(R.id.aspect_view);

        TextView name = (TextView) mHeaderView.findViewById(R.id.name);
        mDescription = (TextView) mHeaderView.findViewById(R.id.description);
        mDescription.setMaxLines(isTablet() ? DESCRIPTION_COLLAPSED_MAX_LINES_TABLET
                : DESCRIPTION_COLLAPSED_MAX_LINES);
        RatingBar ratingBar = (RatingBar) mHeaderView.findViewById(R.id.rating_bar);
        TextView voteNumber = (TextView) mHeaderView.findViewById(R.id.total_votes);

        // Identity check against the sentinel set in onAttach. For an empty channel the name,
        // description and rating stay unset, the list is not made visible and no casts are loaded.
        if (mChannel != Channel.EMPTY) {
            name.setText(mChannel.getName());
            if (!TextUtils.isEmpty(mChannel.getDescription())) {
                mDescription.setText(mChannel.getDescription());
            } else {
                mDescription.setVisibility(View.GONE);
            }

            Rating rating = mChannel.getRating();
            LogTv.d(this, "setting rating:  ", rating.getRate(), " ", rating.getTotalVotes());
            ratingBar.setRating(rating.getRate());
            voteNumber.setText("(" + rating.getTotalVotes() + ")");
            // Every touch event is consumed (returns true), so the RatingBar never changes its own
            // value. Only ACTION_UP acts: a user who is not signed in gets the login screen, and a
            // signed-in user gets the rate dialog.
            ratingBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!AuthManager.getInstance().isAuthorized()) {
                            LoginFullscreen.show();
                        } else {
                            showRateDialog();
                        }
                    }
                    return true;
                }
            });

            // On the first build this starts loading. On a rebuild the existing wrapper is
            // reattached, so casts already loaded are not fetched again.
            if (mCastsWrapper == null) {
                loadCasts();
            } else {
                mCastsListView.setAdapter((StickyListHeadersAdapter) mCastsWrapper);
            }

            mCastsListView.setVisibility(View.VISIBLE);
            mCastsListView.setOnTouchListener(new ScrollViewTouchListener(getActivity(),
                    mAspectView, header, mCastsListView, mPlayerCallback));
        }

        // toggle between collapsed and full description on click
        mDescription.setOnClickListener(new View.OnClickListener() {
            // Each new header gets a fresh listener, so after a rebuild the toggle starts
            // collapsed again, matching the setMaxLines call made while building.
            private boolean isCollapsed = true;
            @Override
            public void onClick(View view) {
                if (isCollapsed) {
                    mDescription.setMaxLines(Integer.MAX_VALUE);
                } else {
                    mDescription.setMaxLines(isTablet() ? DESCRIPTION_COLLAPSED_MAX_LINES_TABLET
                            : DESCRIPTION_COLLAPSED_MAX_LINES);
                }
                isCollapsed = !isCollapsed;
            }
        });
    }

    /**
     * Used when the channel has no casts: the full description is shown and its click toggle is
     * removed so it cannot collapse again.
     */
    private void expandDescription() {
        mDescription.setMaxLines(Integer.MAX_VALUE);
        mDescription.setOnClickListener(null);
    }

    @Override
    protected void initPageBehaviors(List<PageBehavior> behaviors) {
        super.initPageBehaviors(behaviors);
        behaviors.add(new AppIndexingBehavior());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment must be created with an arguments Bundle; a missing "item" becomes
        // Channel.EMPTY.
        mChannel = getArguments().getParcelable("item");
        if (mChannel == null) {
            mChannel = Channel.EMPTY;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tablets keep the same header. On phones the header's view state is saved into a
        // SparseArray keyed by view id, the header is rebuilt, and the state is restored. The
        // first visible position is read before the header is replaced and set again afterwards,
        // so the list returns to the same row.
        if (!isTablet()) {
            // rebuild the header for the new orientation, keeping its state and the list position
            final int firstVisibleItem = mCastsListView.getFirstVisiblePosition();
            final SparseArray<Parcelable> states = new SparseArray<>();
            if (mHeaderView != null) {
                mHeaderView.saveHierarchyState(states);
            }
            createHeaderView();
            if (mHeaderView != null) {
                mHeaderView.restoreHierarchyState(states);
            }
            PlayerDetailsUtils.updatePlayerOffset(getActivity(), mAspectView,
                    R.dimen.player_info_landscape_offset);

            mCastsListView.setSelection(firstVisibleItem);
            // Headers stay sticky only in portrait, as in onCreateView.
            mCastsListView.setAreHeadersSticky(getResources().getConfiguration()
                    .orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handles the "UserVoteHelper.action_show_vote_for_us" broadcast. The offer is animated,
        // and UserVoteHelper told it was shown, only while a header exists (mVoteOffer is
        // non-null).
        registerLocal(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mVoteOffer != null) {
                    mVoteOffer.showAnimated();
                    UserVoteHelper.getInstance().onVoteNotificationShown();
                }
            }
        }, new IntentFilter("UserVoteHelper.action_show_vote_for_us"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View view = mInflater.inflate(R.layout.fragment_channel, container, false);

        mCastsListView = (StickyListHeadersListView) view.findViewById(R.id.list);

        // On API 26 and above, autofill skips the list and all its descendants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mCastsListView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // Needs mInflater and mCastsListView, both set above.
        createHeaderView();

        if (!isTablet()) {
            // headers should only be sticky in portrait orientation
            mCastsListView.setAreHeadersSticky(getResources().getConfiguration()
                    .orientation == Configuration.ORIENTATION_PORTRAIT);
            PlayerDetailsUtils.updatePlayerOffset(getActivity(), mAspectView,
                    R.dimen.player_info_landscape_offset);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a vote broadcast arriving after the view is destroyed does not animate a
        // detached view.
        mVoteOffer = null;
    }

    @Override
    public void onDetailsShow(Event program, CastsAdapter.ShowDetailsCallback.OnShowCompleteCallback callback) {
        showProgram(program, mChannel);
    }

    @Override
    public void onLoadComplete(boolean success) {
        // Runs whether or not the load succeeded: if no rows were loaded, the description is shown
        // in full.
        if (mCastsWrapper.getCount() == 0) {
            expandDescription();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads stale casts on return, but never for the empty channel.
        if (mChannel != Channel.EMPTY && isCastsInvalid()) {
            loadCasts();
        }
    }

    @Override
    public void setPlayerTouchCallback(ClickThroughToPlayerFragment.PlayerTouchReceivingFragment playerCallback) {
        mPlayerCallback = playerCallback;
    }

    /**
     * Returns true when there is no wrapper yet, when the first item is not an Event, or when the
     * first Event has finished at the current timestamp. Returns false for an empty list, so a
     * channel without casts is not reloaded on every resume. Example: the first cast ended before
     * now, so this returns true and onResume replaces the wrapper.
     */
    private boolean isCastsInvalid() {
        if (mCastsWrapper == null) {
            return true;
        }
        if (mCastsWrapper.getCount() == 0) {
            return false;
        }
        Object item = mCastsWrapper.getItem(0);
        if (item instanceof Event) {
            return ((Event) item).isFinished(getCurrentTimestamp());
        } else {
            return true;
        }
    }

    private static long getCurrentTimestamp() {
        return ConfigManager.getCurrentTimestamp();
    }

    private void loadCasts() {
        LogTv.d(this, "init channel casts load. Channel - ", mChannel);
        // Each call builds a new adapter and wrapper for mChannel. This fragment is registered as
        // the details and load-complete listener, then the wrapper replaces any previous list
        // adapter.
        CastsByDayAdapter adapter = new CastsByDayAdapter(mInflater, null, R.layout.item_casts_header);
        mCastsWrapper = new IncrementalLoadingCastsAdapterWrapper(getActivity(), adapter, mChannel);
        ((IncrementalLoadingCastsAdapterWrapper) mCastsWrapper).setShowDetailsCallback(this);
        ((IncrementalLoadingCastsAdapterWrapper) mCastsWrapper).setOnLoadCompleteListener(this);
        mCastsListView.setAdapter((StickyListHeadersAdapter) mCastsWrapper);
    }

    private void showProgram(Event program, Channel channel) {
        // Sent through TvLocalBroadcastManager, with the channel under "item" and the program
        // under "event".
        Intent intent = new Intent("fr_tag_player_with_details");
        intent.putExtra("item", channel);
        intent.putExtra("event", program);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    private void showRateDialog() {
        if (mDialogRate == null) {
            // The channel id is fixed when the dialog is first created and reused afterwards.
            mDialogRate = DialogRate.newInstance(mChannel.getId(), mChannel.describeContents());
        }
        mDialogRate.show(getChildFragmentManager(), "dialog_rate");
    }
}
