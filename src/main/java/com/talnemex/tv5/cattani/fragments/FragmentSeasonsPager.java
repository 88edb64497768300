/*
 * Hosts a ViewPager with one FragmentSeason page per season and a tab strip above it. The starting
 * page comes from saved state, or else from the selectedId matched in newInstance. When neither
 * gives one and there are at least two seasons, the last watched episode of the series is looked
 * up through the WATCHED_EPISODES loader, and the pager moves to that episode's season. The pager
 * is hidden behind a progress view during the lookup. onPageSelected keeps mSelectedPage current,
 * and it is saved for recreation.
 */
package com.talnemex.tv5.cattani.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.Episode;
import com.talnemex.tv5.cattani.data.Season;
import com.talnemex.tv5.cattani.data.Series;
import com.talnemex.tv5.cattani.data.WatchedEpisode;
import com.talnemex.tv5.fragment.base.BaseLibUiFragment;
import com.talnemex.tv5.view.FragmentStatePageAdapterTv5;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.widgets.PagerSlidingTabStrip;

import java.util.ArrayList;

import rx.Observable;

public class FragmentSeasonsPager extends BaseLibUiFragment
		implements ViewPager.OnPageChangeListener {
	private static final String KEY_SEASONS = "items";
	private static final String KEY_SERIES = "series";
	private static final String KEY_SELECTED = "selected";
	/**
	 * While no page is chosen, setCurrentItem receives -1, which ViewPager clamps to the first
	 * page.
	 */
	private static final int UNDEFINED= -1;

	protected ViewPager mPager;
	private PagerSlidingTabStrip mPagerSlidingTabStrip;
	protected FragmentPagerAdapter mAdapter;

	private ArrayList<Season> mSeasons;
	private Series mSeries;
	private int mSelectedPage = UNDEFINED;
	private View mPagerContainer;
	private View mProgress;

	private void initPager() {
		// Runs once per view. onDestroyView clears mAdapter, so each new view gets a new adapter
		// on the child fragment manager.
		if (mPager.getAdapter() == null) {
			if (mAdapter == null) {
				mAdapter = new FragmentPagerAdapter(getChildFragmentManager());
			}
			mPager.setAdapter(mAdapter);
			mPager.setAddStatesFromChildren(true);
			mPager.setCurrentItem(mSelectedPage);
			mPagerSlidingTabStrip.setViewPager(mPager);
			// With a single season the tabs are hidden, since there is nothing to switch between.
			if (mAdapter.getCount() == 1) {
				mPagerSlidingTabStrip.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The pager stays hidden behind the progress view until the lookup finishes and shows it again.
	 */
	private void loadSelectedPage() {
		mPagerContainer.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		subscribeTo(loadLastWatchedEpisode()
				.subscribe(new SetLastWatchedPageSubscriber()));
	}

	public static FragmentSeasonsPager newInstance(Series series,
			ArrayList<Season> seasons, String selectedId) {
		Bundle b = new Bundle();
		b.putParcelableArrayList(KEY_SEASONS, seasons);
		b.putParcelable(KEY_SERIES, series);
		// Every matching season overwrites KEY_SELECTED, so with duplicate ids the last index
		// wins; with no match the key is absent and onCreate keeps UNDEFINED.
		if (!TextUtils.isEmpty(selectedId)) {
			for (int i = 0; i < seasons.size(); i++) {
				if (TextUtils.equals(seasons.get(i).getId(), selectedId)) {
					b.putInt(KEY_SELECTED, i);
				}
			}
		}
		FragmentSeasonsPager fragment = new FragmentSeasonsPager();
		fragment.setArguments(b);
		return fragment;
	}

	/**
	 * Requests at most one watched episode of this series and returns the result as an Observable
	 * for the caller to subscribe to.
	 */
	protected Observable<Bundle> loadLastWatchedEpisode() {
		Bundle args = new Bundle();
		args.putInt("limit", 1);
		args.putString("series_id", mSeries.getId());
		return TvApplication.getInstance().getBundleFromLoader(
				Loaders.WATCHED_EPISODES, args
		);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSeasons = getArguments().getParcelableArrayList(KEY_SEASONS);
		mSeries = getArguments().getParcelable(KEY_SERIES);
		// Saved state takes priority over the argument so the user's current page survives
		// recreation; onSaveInstanceState always writes this key.
		if (savedInstanceState != null) {
			mSelectedPage = savedInstanceState.getInt(KEY_SELECTED);
		} else if (getArguments().containsKey(KEY_SELECTED)) {
			mSelectedPage = getArguments().getInt(KEY_SELECTED);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_seasons_pager, container,
				false);
		mPager = (ViewPager) v.findViewById(R.id.pager);
		mPagerContainer = v.findViewById(R.id.pager_container);
		mProgress = v.findViewById(R.id.progress);
		mPagerSlidingTabStrip = (PagerSlidingTabStrip) v
				.findViewById(R.id.pager_indicator);
		mPager.addOnPageChangeListener(this);
		initPager();
		// The lookup runs only when no page was chosen and there are at least two seasons; with
		// zero or one season there is nothing to pick.
		if (mSelectedPage == UNDEFINED && mSeasons != null && mSeasons.size() > 1) {
			loadSelectedPage();
		}
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mAdapter = null;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mSelectedPage = position;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_SELECTED, mSelectedPage);
	}

	private class FragmentPagerAdapter extends FragmentStatePageAdapterTv5 {

		public FragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// mSeasons must be non-null once the pager has this adapter, because the count reads
			// it directly.
			return mSeasons.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Pages are built through newInstance so each FragmentSeason receives the series and
			// its season as arguments.
			return FragmentSeason.newInstance(mSeries, mSeasons.get(position));
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String name = mSeasons.get(position).getName();
			// An unnamed season is titled with the season string, a space and its number; number 3
			// gives the label followed by " 3".
			return TextUtils.isEmpty(name) ? String.format("%s %d",
					getString(R.string.season),
					mSeasons.get(position).getNumber()) : name;
		}
	}

	/**
	 * The page is the matching season's position in the season list. mSelectedPage is
	 * stored even when that index is outside the adapter; the pager moves only for an index within
	 * range.
	 */
	private class SetLastWatchedPageSubscriber extends LogErrorSubscriber<Bundle> {
		/**
		 * onCompleted and onError both reveal the pager, so it reappears however the lookup ends,
		 * even with no result.
		 */
		@Override
		public void onCompleted() {
			super.onCompleted();
			showPager();
		}

		@Override
		public void onError(Throwable e) {
			super.onError(e);
			showPager();
		}

		private void showPager() {
			mPagerContainer.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
		}

		@Override
		public void onNext(Bundle bundle) {
			showPager();

			// The watched list is read under the "items" key, and only its first entry is used,
			// matching the limit of 1 in the request.
			ArrayList<WatchedEpisode> episodes = bundle.getParcelableArrayList(KEY_SEASONS);
			if (episodes != null && episodes.size() > 0) {
				Episode episode = (Episode) episodes.get(0).getItem();
				if (episode != null) {
					String seasonId = episode.getSeasonId();
					if (mSeasons != null) {
						// The loop continues after a match, so duplicate season ids leave the last
						// matching index selected.
						for (int i = 0; i < mSeasons.size(); i++) {
							Season season = mSeasons.get(i);
							if (TextUtils.equals(seasonId, season.getId())) {
								mSelectedPage = i;
								if (mPager != null && mPager.getAdapter() != null
										&& mSelectedPage >= 0
										&& mSelectedPage < mPager.getAdapter().getCount()) {
									mPager.setCurrentItem(mSelectedPage);
								}
							}
						}
					}
				}
			}
		}
	}
}
