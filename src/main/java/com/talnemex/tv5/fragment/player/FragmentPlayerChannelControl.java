/*
 * Player overlay with a single stop button. Tapping it hides the button and asks the enclosing
 * FragmentPlayer to release playback. The parent is looked up once in onCreate and may be null, in
 * which case only the button is hidden.
 */
package com.talnemex.tv5.fragment.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.tv5.R;
import com.talnemex.tv5.fragment.FragmentPlayer;
import com.talnemex.tv5.fragment.player.fragments.BaseHidablePlayerControl;

public class FragmentPlayerChannelControl extends BaseHidablePlayerControl implements View.OnClickListener {

	private FragmentPlayer mFragmentPlayer;
	private View mStopButton;

	public static FragmentPlayerChannelControl newInstance() {
		return new FragmentPlayerChannelControl();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.stop:
				// The button is hidden even without a parent player, and nothing in this class
				// makes it visible again.
				mStopButton.setVisibility(View.GONE);
				if (mFragmentPlayer != null) {
					mFragmentPlayer.releasePlayerByUser();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFragmentPlayer = castParent(FragmentPlayer.class);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
											 final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.item_player_channel_control, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Click handling depends on this id matching the case in onClick.
		mStopButton = view.findViewById(R.id.stop);
		mStopButton.setOnClickListener(this);
	}
}
