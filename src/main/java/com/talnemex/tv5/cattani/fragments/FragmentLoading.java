package com.talnemex.tv5.cattani.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.fragment.base.BaseLibUiFragment;

/**
 * The page of actions such as "load_main_page" and the stand-in for "main_page" until the menu has
 * been loaded: a progress indicator while the main activity resolves the page to show. It loads
 * nothing itself.
 */
public class FragmentLoading extends BaseLibUiFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }

}
