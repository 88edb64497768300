/*
 * A gallery-style player control that lists content items and, when one is picked, announces the
 * pick as a local broadcast with action "player_item_selected" instead of starting playback
 * itself. newInstance packs the items, selected index, optional events and a progress bundle into
 * the fragment arguments. onAttach unpacks them into fields, so createAdapter and playSelected
 * depend on onAttach having run first.
 */
package com.talnemex.tv5.cattani.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.utils.PlayerContentAdapter;
import com.talnemex.tv5.data.Event;
import com.talnemex.tv5.fragment.player.FragmentGaleryControl;
import com.talnemex.tv5.utils.CurrentEventsHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentListPlayerControl extends FragmentGaleryControl {
    private List<IContent> mItems;
    private CurrentEventsHelper mCurrentEvents;
    private Bundle mProgresses;

    public static FragmentListPlayerControl newInstance(final ArrayList<IContent> items,
                                                        final ArrayList<Event> events,
                                                        final int selected,
                                                        final Bundle progresses) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("items", items);
        args.putInt("selected", selected);
        // Events are stored only when given; without them onAttach leaves mCurrentEvents null, and
        // that null is what the adapter receives.
        if (events != null) args.putParcelableArrayList("events", events);
        args.putBundle("progresses", progresses);

        FragmentListPlayerControl result = new FragmentListPlayerControl();
        result.setArguments(args);
        return result;
    }


    @Override
    protected BaseAdapter createAdapter() {
        // Built from the fields set in onAttach; if the fragment had no arguments, mItems and
        // mProgresses are still null at this point.
        return new PlayerContentAdapter(LayoutInflater.from(getActivity()), mCurrentEvents,
                mItems, mProgresses, ConfigManager.getTimestampDiff());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle args = getArguments();
        if (args != null) {
            mItems = args.getParcelableArrayList("items");
            // mSelectedItemIndex is inherited; getInt yields 0 when the key is absent.
            mSelectedItemIndex = args.getInt("selected");
            mProgresses = args.getBundle("progresses");

            ArrayList<Event> events = args.getParcelableArrayList("events");
            if (events != null) mCurrentEvents = new CurrentEventsHelper(events);
        }
    }

    @Override
    protected void playSelected(int selected) {
        // The index is recorded before broadcasting, and mItems.get throws if selected is outside
        // the list, so the index must come from the same item list.
        mSelectedItemIndex = selected;
        Intent intent = new Intent("player_item_selected");
        intent.putExtra("selected", selected);
        intent.putExtra("item", mItems.get(selected));
        sendLocalBroadcast(intent);
    }

    /**
     * Left empty, so the selected index changes only through onAttach and playSelected.
     */
    @Override
    protected void updateSelectedItemIndex() {
        //do nothing
    }
}
