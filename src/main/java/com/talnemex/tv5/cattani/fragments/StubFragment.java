/*
 * Supplies an empty placeholder page: onCreateView returns a new, bare View on the host activity,
 * with no layout or state.
 */
package com.talnemex.tv5.cattani.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.tv5.fragment.base.BaseLibUiFragment;

public class StubFragment extends BaseLibUiFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }

}
