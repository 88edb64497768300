/*
 * Shows details for a broadcast event in a two-page tab pager, with a description page and a
 * nearest-broadcast-times page, under a header above the player. The event, schedule, program and
 * channel arrive in the arguments. onCreateView then starts a reactive load that replaces the
 * program and schedule with fresh data, and a progress bar shows while it runs. The pager is
 * attached only after that load completes or fails, so its pages are built from whichever data is
 * current then. The selected page is tracked by the page listener and kept across re-creation in
 * saved state.
 */
package com.talnemex.tv5.cattani.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.talnemex.baselib.parcelables.ParcelableCollection;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Channel;
import com.talnemex.tv5.cattani.data.Program;
import com.talnemex.tv5.cattani.utils.CastsHelper;
import com.talnemex.tv5.cattani.utils.ClickThroughToPlayerFragment;
import com.talnemex.tv5.cattani.utils.PlayerDetailsUtils;
import com.talnemex.tv5.cattani.utils.ScrollViewTouchListener;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.tv5.view.FragmentStatePageAdapterTv5;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.LogTv;
import com.talnemex.widgets.PagerSlidingTabStrip;

import java.util.ArrayList;

import rx.Subscription;

public class FragmentCastDetails extends BasePageFragment implements
        ViewPager.OnPageChangeListener, ClickThroughToPlayerFragment {

    public static final String TAG = "fragmentCastDetails";
    public static final String KEY_SELECTED_PAGE = "selectedPage";
    private Event mEvent;
    private ArrayList<Event> mScheduledEvents;
    private Program mProgram;
    private Channel mChannel;

    private ViewPager mPager;
    private FragmentPagerAdapter mAdapter;
    private ProgressBar mProgressBar;
    /**
     * -1 means no page has been selected or restored yet.
     */
    private int mSelectedPage = -1;
    private View mAspectView;
    /**
     * Must be set through setPlayerTouchCallback before onCreateView, because its value at that
     * moment is handed to the touch listener there.
     */
    private ClickThroughToPlayerFragment.PlayerTouchReceivingFragment mPlayerCallback;
    private Subscription mSubscription;

    /**
     * Any earlier load is unsubscribed before a new one starts, so only one subscription feeds the
     * pager at a time.
     */
    private void fillData(LayoutInflater inflater) {
        if (mEvent != null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setTitle(mEvent.getTitle());
            }
        }
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        mSubscription = loadData();
    }

    private void initViewPager(View view) {
        final PagerSlidingTabStrip indicator = (PagerSlidingTabStrip) view.findViewById(R.id.pager_indicator);
        mPager.addOnPageChangeListener(this);
        // The adapter is set up only once per pager; later calls just rebind the tab strip and
        // keep the current adapter and page.
        if (mPager.getAdapter() == null) {
            if (mAdapter == null) {
                mAdapter = new FragmentPagerAdapter(getChildFragmentManager());
            }
            mPager.setAdapter(mAdapter);
            mPager.setAddStatesFromChildren(true);
            // Uses the page restored from saved state, or -1 on a first show.
            mPager.setCurrentItem(mSelectedPage);
        }
        indicator.setViewPager(mPager);
        // With a single page the tab strip is hidden.
        if (mAdapter != null && mAdapter.getCount() == 1) {
            indicator.setVisibility(View.GONE);
        }
    }

    /**
     * Program and events from onNext overwrite the argument values. On error the argument values
     * are kept and the pager is still shown.
     */
    private Subscription loadData() {
        mProgressBar.setVisibility(View.VISIBLE);
        return CastsHelper.loadProgramWithEvents(mEvent.getProgramId()).subscribe(new LogErrorSubscriber<Bundle>() {
                    @Override
                    public void onCompleted() {
                        showPager();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        showPager();
                    }

                    private void showPager() {
                        View view = getView();
                        // The callback may arrive after the view is destroyed; then nothing is
                        // touched.
                        if (view == null) {
                            return;
                        }
                        initViewPager(view);
                        mProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(final Bundle bundle) {
                        mProgram = (Program) bundle.getParcelable("program");
                        mScheduledEvents = ParcelableCollection.getParcelableArrayList(bundle, "events");
                    }
                });
    }

    /**
     * All four values go into the arguments bundle so they are restored if the system re-creates
     * the fragment.
     */
    public static final FragmentCastDetails newInstance(Event event,
                                                        ArrayList<Event> events, Program program, Channel channel) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("event", event);
        bundle.putParcelableArrayList("events", events);
        bundle.putParcelable("program", program);
        bundle.putParcelable("channel", channel);

        FragmentCastDetails fragment = new FragmentCastDetails();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Phones re-apply the player offset on each configuration change; tablets keep their
        // layout.
        if (!isTablet()) {
            PlayerDetailsUtils.updatePlayerOffset(getActivity(), mAspectView, R.dimen.player_info_landscape_offset);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mEvent = (Event) bundle.getParcelable("event");
            mScheduledEvents = bundle.getParcelableArrayList("events");
            mProgram = (Program) bundle.getParcelable("program");
            mChannel = (Channel) bundle.getParcelable("channel");
            LogTv.d(this, "onCreate: mScheduledEvents = ", mScheduledEvents, " mProgram = ", mProgram);
        }
        // A saved page overrides the default -1, so the pager returns to the tab the user left.
        if (savedInstanceState != null) {
            mSelectedPage = savedInstanceState.getInt(KEY_SELECTED_PAGE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cast_details, container, false);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mAspectView = view.findViewById(R.id.aspect_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);

        if (!isTablet()) {
            PlayerDetailsUtils.updatePlayerOffset(getActivity(), mAspectView, R.dimen.player_info_landscape_offset);
        }

        View headerContainer = view.findViewById(R.id.header_container);
        // The touch listener ties the player area, header and root view together, and it receives
        // the player callback as it is at this moment.
        mAspectView.setOnTouchListener(new ScrollViewTouchListener(getActivity(), mAspectView, headerContainer, view, mPlayerCallback));
        // Loading starts only after mProgressBar and mPager are found, since loadData and its
        // callbacks use both.
        fillData(inflater);
        return view;
    }

    @Override
    public void onDetach() {
        // Stops the pending load so its callbacks do not run against a detached fragment.
        mSubscription.unsubscribe();
        mSubscription = null;
        super.onDetach();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int page) {
        mSelectedPage = page;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_PAGE, mSelectedPage);
    }

    @Override
    public void setPlayerTouchCallback(ClickThroughToPlayerFragment.PlayerTouchReceivingFragment callback) {
        mPlayerCallback = callback;
    }

    /**
     * Builds pages on demand from the outer fragment's fields, so a page created after the load
     * sees the refreshed program and schedule.
     */
    private final class FragmentPagerAdapter extends FragmentStatePageAdapterTv5 {
        public FragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the description page and 1 the schedule; getCount keeps positions
            // within these two.
            if (position == 0) {
                return FragmentCastDetailsDescription.newInstance(mEvent, mChannel, mProgram);
            } else if (position == 1) {
                return FragmentCastDetailsSchedule.newInstance(mScheduledEvents, mChannel);
            } else {
                return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getResources().getString(R.string.cast_description);
            } else if (position == 1) {
                return getResources().getString(R.string.nearest_broadcasting_times);
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
