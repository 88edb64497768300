/*
 * Gallery-based player control that subclasses supply with an adapter and a play action. The
 * selected position is tracked from Gallery selection events. It is stored in the host activity's
 * intent extras on pause and read back on attach, so it survives the fragment being recreated. An
 * index of -1 means nothing is stored, and updateGalerySelection then asks the subclass for one.
 * Clicking an item, or pressing D-pad center or Enter, calls playSelected.
 */
package com.talnemex.tv5.fragment.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.talnemex.tv5.R;
import com.talnemex.tv5.fragment.player.fragments.BaseHidablePlayerControl;

public abstract class FragmentGaleryControl extends BaseHidablePlayerControl implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	private static final String KEY_SELECTED_ITEM = "key_selected_item";
	private Gallery mGalery;
	protected BaseAdapter mAdapter;
	protected int mSelectedItemIndex;

	protected abstract BaseAdapter createAdapter();

	protected abstract void playSelected(int selectedItemIndex);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Reads back the index saved by onPause, and defaults to -1 when the extra is absent.
		mSelectedItemIndex = activity.getIntent().getIntExtra(KEY_SELECTED_ITEM, -1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_player_gallery, container, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		playSelected(position);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		mSelectedItemIndex = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		scheduleHide(-1);
	}

	@Override
	public void onPause() {
		// Only an index within 0..count-1 is saved; with 5 items, index 5 or -1 is skipped and any
		// earlier extra stays in place.
		if (mAdapter != null && mAdapter.getCount() > mSelectedItemIndex && mSelectedItemIndex >= 0) {
			getActivity().getIntent().putExtra(KEY_SELECTED_ITEM, mSelectedItemIndex);
		}
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mGalery = (Gallery) view.findViewById(R.id.gallery);
		mAdapter = createAdapter();
		mGalery.setAdapter(mAdapter);
		// Selection callbacks fire only once a fling settles, not for every item passed on the
		// way.
		mGalery.setCallbackDuringFling(false);
		mGalery.setOnItemClickListener(this);
		mGalery.setOnItemSelectedListener(this);
		mGalery.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
					playSelected(mSelectedItemIndex);
				}
				// Returning false lets the Gallery still handle the key, including moving its
				// selection.
				return false;
			}
		});

		updateGalerySelection();
		view.setOnTouchListener(this);
		mGalery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scheduleHide(-1);
				return false;
			}
		});
	}

	protected abstract void updateSelectedItemIndex();

	protected void updateGalerySelection() {
		// Needs onViewCreated to have run, since it uses mGalery; a negative index is replaced by
		// the subclass before selecting.
		if (mAdapter != null) {
			if (mSelectedItemIndex < 0) {
				updateSelectedItemIndex();
			}
			mGalery.setSelection(mSelectedItemIndex);
		}
	}
}
