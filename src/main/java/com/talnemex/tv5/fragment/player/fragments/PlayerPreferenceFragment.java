/*
 * Inflates the player preference layout and forwards show calls, each with a preference id and a
 * float value, to a PlayerPreferenceViewHolder wrapping that layout.
 */
package com.talnemex.tv5.fragment.player.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.tv5.R;
import com.talnemex.tv5.fragment.base.BaseFragment;
import com.talnemex.utils.PlayerPreferenceViewHolder;

public class PlayerPreferenceFragment extends BaseFragment {
    PlayerPreferenceViewHolder mViewHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View res = inflater.inflate(R.layout.player_preference, container, false);
        mViewHandler = new PlayerPreferenceViewHolder(res);
        return res;
    }

    /**
     * Valid only after onCreateView has created the holder; before that, mViewHandler is null.
     */
    public void show(int preference, float value) {
        mViewHandler.show(preference, value);
    }
}
