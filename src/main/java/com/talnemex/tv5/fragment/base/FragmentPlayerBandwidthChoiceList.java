package com.talnemex.tv5.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.libmediaplayercommon.base.player.PlayerTrackInfo;
import com.talnemex.tv5.R;
import com.talnemex.tv5.fragment.player.fragments.BaseHidablePlayerControl;

public class FragmentPlayerBandwidthChoiceList extends BaseHidablePlayerControl implements BandwidthChoiceView
		.OnBandwidthSelectedListener {

	/**
	 * @brief Interface for bandwidth choosing
	 * @details Implement this interface to get notified when user chooses bandwidth variant
	 */
	public interface BandwidthChoiceListener {
		/**
		 * @brief get notification when the user chooses bandwidth variant
		 * @param bandwidth variant selected by user
		 */
		void onChooseBandwidth(int bandwidth);
	}

	public static final String TRACK_BANDWIDTH_KEY = "trackBandwidth";

	private BandwidthChoiceView mBandwidthView;

	private BandwidthChoiceListener mChoiceListener;

	/**
	 * @brief Constructs FragmentPlayerBandwidthChoiceList intance
	 *
	 * @param tracksInfo object with broadcasting information
	 * @param listener - callback to get choice
	 * @return fragment
	 */
	public static FragmentPlayerBandwidthChoiceList newInstance(PlayerTrackInfo[]
																											tracksInfo,
																									BandwidthChoiceListener listener) {
		final FragmentPlayerBandwidthChoiceList lst = new FragmentPlayerBandwidthChoiceList();
		final Bundle b = new Bundle();
		// The track array goes into the arguments bundle, so it is restored with the fragment. The
		// listener lives only in a field, so it is null after re-creation until
		// setBandwidthListener is called again.
		b.putSerializable(TRACK_BANDWIDTH_KEY, tracksInfo);
		lst.setArguments(b);
		lst.setBandwidthListener(listener);
		return lst;
	}

	@Override
	public void onBandwidthSelected(final int bandwidth) {
		// The list hides before notifying, so a choice always closes the UI, even when no listener
		// is set.
		hideUserUi();
		if (mChoiceListener != null) {
			mChoiceListener.onChooseBandwidth(bandwidth);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
											 final Bundle savedInstanceState) {
		mBandwidthView = (BandwidthChoiceView) inflater.inflate(R.layout.bandwidth_option_list,
																													container, false);

		mBandwidthView.setOnTouchListener(this);
		mBandwidthView.setOnBandwidthSelectedListener(this);

		final Bundle args = getArguments();
		if (args != null) {
			// A bundle without this key yields null here, which is passed to setTracks unchanged.
			final PlayerTrackInfo[] tracksInfo = (PlayerTrackInfo[]) args.getSerializable(TRACK_BANDWIDTH_KEY);
			mBandwidthView.setTracks(tracksInfo);
		}
		return mBandwidthView;
	}


	/**
	 * @brief sets current bandwidth
	 * @details passes the value to the bandwidth view, if it has been created
	 * @param bandwidth current bandwidth
	 */
	public void setActualBandwidth(final int bandwidth) {
		// Calls made before onCreateView are dropped, because the value is not kept for later.
		if (mBandwidthView != null) {
			mBandwidthView.setActualBandwidth(bandwidth);
		}
	}

	/**
	 * @brief sets bandwidth listener
	 * @details listener will be called when user chooses bandwidth variant
	 * @param listener callback to get choice
	 */
	public void setBandwidthListener(final BandwidthChoiceListener listener) {
		this.mChoiceListener = listener;
	}
}
